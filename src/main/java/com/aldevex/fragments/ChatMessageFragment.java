/*
 * Shows one chat conversation as a RecyclerView of messages, with a contact bar for picking
 * recipients while the conversation is new, a message editor, a recent-contacts list and a contact
 * autocomplete list. The conversation comes from saved state or the arguments. A
 * ConversationLoadTask fetches its messages and hands them back through onConversationLoaded,
 * which refills messageAdapter and sets the scroll position. Typed text goes through onUserInput:
 * before the first message, recipients without names are checked by ContactVerificationFragment or
 * a NameCheckTask, and then a ChatMessage is built and sent by SendMessageTask. ChatStatusEvents
 * from the event bus trigger reloads, status updates or closing the screen. The shared
 * conversation field is replaced whenever participants change or a full load finishes, and
 * messageAdapter is kept in step with it, including a property draft taken from ChatManager's home
 * annotation.
 */
package com.aldevex.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatNotifier;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.adapters.ChatMessageAdapter;
import com.aldevex.chat.adapters.ChatMessageViewHolder;
import com.aldevex.chat.adapters.ContactsListAdapter;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatStatusEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.models.ContactVerification;
import com.aldevex.chat.push.PushManager;
import com.aldevex.chat.tasks.ConversationLoadTask;
import com.aldevex.chat.tasks.NameCheckTask;
import com.aldevex.chat.tasks.MarkMessageAsReadTask;
import com.aldevex.chat.tasks.SendMessageTask;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.models.Agent;
import com.aldevex.models.DeepLink;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.AgentLoadTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.DeepLinkHandler;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.Logger;
import com.aldevex.widgets.ChatContactBar;
import com.aldevex.widgets.ChatEditText;
import com.aldevex.widgets.NavigationBar;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment for both new and existing conversations to display the message adapter and edit
 * the recipient list if a conversation is a new one.
 */
public class ChatMessageFragment
    extends BaseDialogFragment
    implements ChatMessageViewHolder.OnItemClickListener,
        ConversationLoadTask.ConversationLoadListener,
        ContactVerificationFragment.ContactVerificationListener,
        ChatContactBar.ContactBarListener,
        ChatEditText.ChatEditTextListener {

    /**
     * Tag passed to every Logger call in this class and returned by getLogTag.
     */
    public static final String LOG_TAG = ChatMessageFragment.class.getSimpleName();

    /**
     * Argument key for the parcelled conversation. Saved state stores the conversation under
     * KEY_SELECTED_CONVERSATION instead, and createContentView prefers the saved key.
     */
    private static final String ARG_CONVERSATION_DETAILS = "conversations";
    private static final String ARG_RECENT_CONTACTS = "showRecentContacts";
    private static final String KEY_SELECTED_CONVERSATION = "selectedConversation";
    private static final String ARG_FROM_LDP = "fromLdp";
    /**
     * This key is written both to the arguments and to the saved-instance bundle, so share mode
     * survives recreation.
     */
    private static final String ARG_IS_SHARE_THIS_APP = "isShareThisApp";

    protected View rootView;
    protected ChatEditText messageEditText;
    protected ChatContactBar contactBar;
    protected View newMessageIndicator;
    protected ListView autocompleteList;

    protected RecyclerView messageList;
    protected LinearLayoutManager layoutManager;
    protected ChatMessageAdapter messageAdapter;

    /**
     * Last completely visible adapter position. It is recorded when the scroll state changes and
     * set by onConversationLoaded, and the layout-change listener compares it with the last index
     * to decide whether to stay pinned to the newest message.
     */
    protected int lastVisibleIndex;

    /**
     * Each new load replaces this task. Scroll and event handlers call TaskUtils.cancelTask with
     * false on it and start another load only when that call returns false. switchParticipants
     * cancels it with true before it reloads.
     */
    protected ConversationLoadTask conversationLoadTask;
    protected NameCheckTask contactVerifyTask;
    protected ChatManager chatManager;
    /**
     * The conversation being shown. It is replaced by recent-contact taps, onParticipantSelected,
     * onParticipantRemoved, switchParticipants and full (non-status) loads, and most methods read
     * it without a null check.
     */
    protected ChatConversation conversation;
    protected NavigationBar.NavigationBarListener navigationListener;
    /**
     * Read only from the arguments in onCreate. In updateHeader it stops a conversation without an
     * id from getting the new-message header.
     */
    protected boolean fromLdp;
    protected boolean isShareThisApp;
    protected boolean isAgentApp;

    /**
     * Cancelled before each new lookup and in onPause, so at most one agent lookup is tracked at a
     * time.
     */
    protected AgentLoadTask agentLookupTask;

    protected View agentInfoContainer;

    /**
     * Shortcut for the full factory, with fromLdp and isShareThisApp set to false.
     */
    public static ChatMessageFragment newInstance(ChatConversation conversation,
        boolean fromRecentContacts) {
        return newInstance(conversation, fromRecentContacts, false, false);
    }

    /**
     * Packs every flag into the arguments bundle. A null conversation is replaced with a new
     * placeholder conversation, so the arguments always carry a conversation for createContentView
     * to read.
     */
    public static ChatMessageFragment newInstance (ChatConversation conversation,
                                                   boolean fromRecentContacts,
                                                   boolean fromLdp,
                                                   boolean isShareThisApp) {

        ChatMessageFragment fragment = new ChatMessageFragment();
        if (conversation == null) {
            conversation = new ChatConversation();
            conversation.setIsPlaceHolderConversation(true);
        }

        Bundle args = new Bundle();
        args.putParcelable(ARG_CONVERSATION_DETAILS, conversation);
        args.putBoolean(ARG_RECENT_CONTACTS, fromRecentContacts);
        args.putBoolean(ARG_FROM_LDP, fromLdp);
        args.putBoolean(ARG_IS_SHARE_THIS_APP, isShareThisApp);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the listener that receives the header title changes.
     */
    public void setNavigationListener(NavigationBar.NavigationBarListener listener) {
        navigationListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatManager = ChatManager.getInstance();
        isAgentApp = BaseApplication.isTablet();

        Bundle args = getArguments();
        if (args != null) {
            fromLdp = args.getBoolean(ARG_FROM_LDP);
        }

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_chat_message, container, false);

        Bundle args = getArguments();

        // Defaults to true and is read only from the arguments, so after a restore the contact
        // input focus check uses true.
        boolean showRecentContacts = true;
        Context context = getActivity();

        // Saved state takes precedence over the arguments. On restore, isShareThisApp is read from
        // the saved state and showRecentContacts stays true, because it is read only from the
        // arguments.
        if (savedInstanceState != null) {
            conversation = savedInstanceState.getParcelable(KEY_SELECTED_CONVERSATION);
            isShareThisApp = savedInstanceState.getBoolean(ARG_IS_SHARE_THIS_APP);
        } else if (args != null) {
            conversation = args.getParcelable(ARG_CONVERSATION_DETAILS);
            isShareThisApp = args.getBoolean(ARG_IS_SHARE_THIS_APP);
            showRecentContacts = args.getBoolean(ARG_RECENT_CONTACTS);
        }

        // Must run after conversation is assigned and before the adapter is created, so the
        // property draft becomes one of the adapter's initial messages.
        addPendingDraftMessage();

        messageAdapter = createMessageAdapter(context);
        if (rootView != null) {

            layoutManager = createLayoutManager(context);
            // When a property draft is pending, stacking from the end opens the list at its
            // bottom. Other code in this class treats the draft as the last message.
            if (conversation.hasPendingPropertyDraft()) {
                layoutManager.setStackFromEnd(true);
            }

            messageList = (RecyclerView) rootView.findViewById(R.id.chat_message_list_view);
            messageList.setHasFixedSize(true);
            messageList.setItemAnimator(new DefaultItemAnimator());
            messageList.setLayoutManager(layoutManager);
            messageList.setAdapter(messageAdapter);

            // when the list is scrolled all the way to the top, load the next batch of messages
            messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {

                // Previous scroll state. A change from dragging to settling means the user flung
                // the list, and the keyboard is hidden then.
                private int scrollState;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    lastVisibleIndex = layoutManager.findLastCompletelyVisibleItemPosition();

                    if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING &&
                        newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        KeyboardHelper.hideKeyboard(recyclerView);
                    }

                    scrollState = newState;
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    // check to see if we need to animate the new message indicator
                    if ((layoutManager.findLastVisibleItemPosition() == getMessageCount() - 1)) {
                        animateNewMessageIndicator(false);
                    }

                    // check to see if we're at the top of the list. If so, and we have more messages
                    // to load, try to load more
                    if (getMessageCount() < conversation.getTotalMessages() &&
                        ((layoutManager.findFirstVisibleItemPosition() < 1) &&
                        !TaskUtils.cancelTask(conversationLoadTask, false))) {

                        View firstMessageInList = recyclerView.getChildAt(0);
                        int offset = firstMessageInList == null ? 0 : firstMessageInList.getTop();

                        conversationLoadTask = new ConversationLoadTask(getMessageCount(), offset, 1, ChatMessageFragment.this);
                        conversationLoadTask.execute(conversation);
                    }
                }
            });

            // keep the latest message in view when the list is resized
            messageList.addOnLayoutChangeListener(
                    new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Runs when the list is resized, for example when the keyboard opens. If the
                    // user was on the last message (lastVisibleIndex equals count minus 1), it
                    // scrolls back to it. The editor is hidden after a failed load, and that turns
                    // this off.
                    if ((messageEditText.getVisibility() == View.VISIBLE) &&
                            (lastVisibleIndex == getMessageCount() - 1)) {
                        scrollToLatest();
                    }
                }
            });

            // Uses chatManager's conversation list at the time the view is created.
            setupRecentContacts(context, rootView);


            messageEditText = (ChatEditText) rootView.findViewById(R.id.chat_edit_text);
            if (messageEditText != null) {
                messageEditText.setChatEditTextListener(this);
                // Puts the editor in action mode exactly when a property draft is waiting to be
                // sent.
                if (conversation != null) {
                    messageEditText.setActionMode(conversation.hasPendingPropertyDraft());
                }
            }


            newMessageIndicator = rootView.findViewById(R.id.new_message_indicator);
            newMessageIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageList != null) {
                        scrollToLatest();
                    }
                }
            });

            autocompleteList = (ListView) rootView.findViewById(R.id.autocomplete_contacts_list);
            if (autocompleteList != null) {
                autocompleteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ChatParticipant participant = (ChatParticipant) parent.getAdapter().getItem(position);
                        if (participant != null) {
                            onParticipantSelected(participant);
                        }
                        HsAnalytics.logEvent("chat", "select contact", "from autocomplete list");
                    }

                });
            }


            contactBar = (ChatContactBar) rootView.findViewById(R.id.chat_contact_bar);
            contactBar.setContactBarListener(this);
            showConversation(conversation);

            // A conversation with no id that came from recent contacts opens with the contact
            // input focused, so a recipient can be typed straight away.
            if (showRecentContacts && (conversation != null) && (conversation.getId() == null)) {
                contactBar.focusInput();
            }

            if (isAlertStyle() && conversation.isPlaceholderConversation()) {
                contactBar.setVisibility(View.VISIBLE);
            }

            // if we've got a saved instance state, don't reload the conversation
            if ((savedInstanceState != null) && (conversation != null)) {
                Logger.debug(LOG_TAG, "Restoring state and conversation has " + conversation.getMessages().size() + " messages");
            } else {

                // Loads only a real conversation that does not include the onboarding participant
                // and that has an id or more than one participant. It runs on
                // AsyncTask.THREAD_POOL_EXECUTOR instead of the default serial executor, and with
                // silent set to false.
                if (conversation != null && !conversation.isPlaceholderConversation() &&
                        !conversation.getParticipants().contains(ChatManager.getOnBoardingParticipant()) &&
                        ((conversation.getId() != null) || (conversation.getParticipants().size() > 1))) {
                    conversationLoadTask = new ConversationLoadTask(getMessageCount(), false, true, this);
                    conversationLoadTask.setSilent(false);
                    conversationLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conversation);
                }
            }

            agentInfoContainer = rootView.findViewById(R.id.chat_message_agent_info_container);
            // The share prefill reads getMessageCount, so it runs after the adapter has been
            // filled with any draft.
            if (isShareThisApp) {
                prefillShareMessage();
            }
        }

        return rootView;
    }

    @Override
    public int getTitleResId() {
        return R.string.chat_title;
    }

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Gets the current property from the chat manager. If it's not null, the user has
     * selected a property to be sent and it is added to the conversation as a draft message.
     */
    protected void addPendingDraftMessage() {
        // Does nothing while conversation is null. The draft message is built from the current
        // user and whatever annotation ChatManager holds.
        if (conversation != null) {
            HomeAnnotation annotation = chatManager.getHomeAnnotation();
            if (annotation != null) {
                conversation.addMessage(ChatMessage.getPropertyDraftMessage(chatManager.getCurrentUser(), annotation));
            }
        }
    }

    /**
     * Each adapter is built from the current conversation field, with this fragment as its click
     * listener. Recent-contact taps create a new one after replacing conversation.
     */
    public ChatMessageAdapter createMessageAdapter(Context context) {
        return new ChatMessageAdapter(context, conversation, this);
    }

    protected LinearLayoutManager createLayoutManager(Context context) {
        // autoScroll is false, so the manager's own auto-scroll hooks do nothing here, and
        // scrolling is driven by explicit scrollToLatest calls.
        return new AutoScrollLayoutManager(context, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (conversation != null) {
            PushManager.setCurrentConversationId(conversation.getId());
        }
        ChatNotifier.getInstance().start();
        PushManager.clearConversationNotification(getActivity(), conversation);
        PushManager.registerHandler(this, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        TaskUtils.cancelTask(agentLookupTask, true);
        PushManager.unregisterHandler(this, false);
        PushManager.setCurrentConversationId("");
        ChatNotifier.getInstance().stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the whole conversation, including its loaded messages, under its own key. This is
        // why createContentView logs the restored message count instead of starting a new load.
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_SELECTED_CONVERSATION, conversation);
        outState.putBoolean(ARG_IS_SHARE_THIS_APP, isShareThisApp);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // clear any remaining pending property
        ChatManager.getInstance().setHomeAnnotation((HomeAnnotation)null);
    }

    @Override
    public int getFallbackStyle() {
        return R.id.chat_message_container;
    }

    /**
     * Only DeepLink annotation events are handled. A null annotation shows an alert. Otherwise
     * ListingDetailsActivity opens with the property URL and the annotation as extras, if the
     * fragment is still attached to an activity.
     */
    public void onEventMainThread (AnnotationEvent event) {
        if (event.getType() == AnnotationEvent.Type.DeepLink) {
            if (event.getAnnotation() == null) {
                showAlertMessage("Property Unavailable",
                        "We're sorry. We cannot show you more details on this property at this time.",
                        false);
            } else if (getActivity() != null) {
                    HomeAnnotation annotation = event.getAnnotation();
                    Intent intent = new Intent(getActivity(), ListingDetailsActivity.class);
                    intent.putExtra("com.aldevex.URL", annotation.getPropertyUrl());
                    intent.putExtra("com.aldevex.ANNOTATION", annotation);
                    startActivityForResult(intent, 51);
            }
        }
    }

    /**
     * Routes a chat status event to one of three outcomes: a reload for read or update events,
     * closing the screen after a successful share-app send, or onMessageSent for any other send
     * result.
     */
    public void onEventMainThread(ChatStatusEvent messageEvent) {
        Logger.debug(LOG_TAG, "ChatMessageEvent was received in ChatMessageFragment");

        // restart the chat notifier on all non-read chat events
        if (!messageEvent.isRead()) {
            ChatNotifier.getInstance().stop();
            ChatNotifier.getInstance().start();
        }

        // ignore local-only events and events for a placeholder conversation
        if ((!messageEvent.isUpdate() && messageEvent.isLocal() && !messageEvent.isRead()) ||
                ((conversation != null) && conversation.isPlaceholderConversation())) {
            return;
        }

        if (messageEvent.isRead() || messageEvent.isUpdate()) {
            Logger.debug(LOG_TAG, "ChatMessageEvent is an update");

            // A reload needs a conversation with a non-empty id. When TaskUtils.cancelTask returns
            // true for the current load, no new reload is scheduled.
            if (conversation != null && !TextUtils.isEmpty(conversation.getId())) {
                if (TaskUtils.cancelTask(conversationLoadTask, false)) {
                    return;
                }

                // read-status updates reload the conversation right away, other updates after a delay
                int delay = !messageEvent.isRead() ? 1000 : 0;

                // The Handler is created on the main thread, because this handler runs there. The
                // runnable reads conversation and getMessageCount when it fires, so if the
                // conversation is switched during the delay, the new one is reloaded.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        conversationLoadTask = new ConversationLoadTask(getMessageCount(), true, false, ChatMessageFragment.this);
                        conversationLoadTask.execute(conversation);
                    }
                }, delay);
            }

        } else if (isShareThisApp &&
                messageEvent.getMessage() != null &&
                messageEvent.getConversation().getRecipients().size() > 1 &&
                messageEvent.isSent()) {

            // if this is a successful "share app" message, we need to just pop out.

            if (getActivity() != null) {
                Intent intent = new Intent();
                intent.putExtra("loadConversationList", true);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }

        } else {

            // handle all non-read/non-update ChatStatusEvents
            onMessageSent(messageEvent.isSent(), messageEvent.getMessage());
        }

    }

    /**
     * Shows a list of recent conversations the end-user has participated in and allows them to
     * reach out to a previous contact.
     */
    private void setupRecentContacts(Context context, View rootView) {
        ListView contactsListView = (ListView) rootView.findViewById(R.id.recent_contacts_list_view);
        final ContactsListAdapter contactsAdapter = new ContactsListAdapter(context, chatManager.getCurrentUser(), chatManager.getConversations());
        contactsListView.setAdapter(contactsAdapter);
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                conversation = (ChatConversation) contactsAdapter.getItem(position);
                messageAdapter = createMessageAdapter(context);
                messageList.setAdapter(messageAdapter);
                showConversation(conversation);
            }

        });
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "chat";
    }

    @Override
    public void onUserInput(CharSequence userInput, boolean hasValidMessage) {

        if (contactBar.submitInput()) {
            Logger.debug(LOG_TAG, "Adding participant from contact from bar");
        }

        if (checkParticipants()) {

            // Before the first message, a valid message triggers name verification instead of a
            // send. onVerificationComplete later calls back here with hasValidMessage false, which
            // takes the send branch below.
            if (hasValidMessage && (conversation.getLastMessage() == null)) {

                // verify the participants' names before the first message is sent
                List<ChatParticipant> participants = new ArrayList<>(conversation.getRecipients());
                boolean areUnverified = false;
                // A single recipient without a name is enough to open ContactVerificationFragment
                // for all recipients.
                for (ChatParticipant participant : participants) {
                    if (!participant.hasName()) {
                        areUnverified = true;
                        break;
                    }
                }

                if (areUnverified) {
                    ContactVerificationFragment fragment = ContactVerificationFragment.newInstance(participants, this);
                    FragmentUtil.showFragment(getFragmentManager(), fragment);
                } else if (!TaskUtils.cancelTask(contactVerifyTask, false)) {
                    onVerificationComplete(participants, false);
                }

            } else {

                setShareDescriptionVisible(false);

                // The editor is cleared before the empty-input check, so an empty send also leaves
                // the editor blank.
                messageEditText.setText("");

                ChatProperty annotation = conversation.getPendingPropertyDraft();

                // With no pending draft and empty or null input, nothing is sent. If a draft is
                // pending, an empty text is allowed and the property alone is sent.
                if (annotation == null && (userInput == null || TextUtils.isEmpty(userInput.toString()))) {
                    Logger.error(LOG_TAG, "Message was empty, not sending it to the server.");
                    return;
                }

                // The draft property is marked final, and the last message, which is the draft
                // row, is removed from both the conversation and the adapter, because the new
                // message carries the property instead.
                if (annotation != null) {
                    annotation.setDraft(false);

                    ChatMessage lastMessage = conversation.getLastMessage();
                    conversation.removeMessage(lastMessage);
                    messageAdapter.removeMessage(lastMessage);

                    HsAnalytics.logEvent("chat", "share property", null, null, null, chatManager.getHomeAnnotation());
                }

                // The message timestamp is set 1000 ms before the current time.
                Date now = new Date(Calendar.getInstance().getTimeInMillis() - 1000);
                ChatMessage message = new ChatMessage(
                        chatManager.getCurrentUser(),
                        userInput.toString(),
                        "",
                        annotation,
                        now,
                        null);

                // The analytics target depends on the role, for example "agent sharing - chat" for
                // an agent.
                if (isShareThisApp) {
                    message.setIsShareAppMessage(true);
                    String target = (AgentBranding.isAgentRole() ? "agent sharing" : "consumer sharing") + " - chat";
                    HsAnalytics.logEvent("menu", "send share this app", target);
                }

                // The send task starts before the message is added locally. The local copy is then
                // added to the conversation, saved through chatManager, appended to the adapter
                // and scrolled into view.
                submitMessage(message);

                boolean isNewConversation = conversation.isPlaceholderConversation();
                // The first send from a placeholder turns it into a real conversation and removes
                // the new-message placeholder participant, which is matched against a freshly
                // created placeholder through set equality.
                if (isNewConversation) {

                    // convert the placeholder conversation to a real conversation
                    conversation.setIsPlaceHolderConversation(false);

                    // remove the placeholder participant
                    Set<ChatParticipant> participants = conversation.getParticipants();
                    if (participants != null) {
                        participants.remove(ChatParticipant.createNewMessagePlaceholder());
                    }
                }

                conversation.addMessage(message);
                chatManager.updateConversation(conversation);

                messageAdapter.addMessage(message);
                scrollToLatest();
                messageEditText.setActionMode(false);

                // the first message of a new thread switches the header to the contact details
                if (isNewConversation) {
                    contactBar.setParticipants(conversation.getParticipants(), chatManager.getCurrentUser());
                    contactBar.setReadOnlyMode(true);
                    updateHeader(conversation, true);
                }

            }
        }
    }

    /**
     * Returns false whenever the conversation lacks valid participants. The alert is shown only
     * when an activity is attached, but the result does not depend on that.
     */
    protected boolean checkParticipants() {
        boolean isValid = true;

        // error-out if someone is sending a message without any valid recipients
        if (!conversation.hasValidParticipants()) {
            isValid = false;
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.missing_participants_title);
                builder.setMessage(R.string.missing_participants_message);
                builder.setNeutralButton(R.string.ok, null);
                builder.show();
            }
        }


        return isValid;
    }

    /**
     * Sets status state 5 for a group conversation and 0 otherwise, marks the message as read and
     * starts a SendMessageTask through saveMessage.
     */
    protected void submitMessage(ChatMessage chatMessage) {
        chatMessage.setStatusState(conversation.isGroupConversation() ? 5 : 0);

        chatMessage.setHasBeenRead(true);

        saveMessage(conversation, chatMessage);
    }

    @Override
    public void onLoadFailed(Exception e) {

        if ((e instanceof ChatAuthenticationException) && (getActivity() != null)) {
            ChatManager.startOnBoarding(getActivity(), (ChatAuthenticationException) e, true);
        } else {
            rootView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            messageEditText.setVisibility(View.GONE);
            messageList.setVisibility(View.GONE);
        }

    }

    /**
     * Callback for when a conversation has loaded.
     */
    @Override
    public void onConversationLoaded (ChatConversation conversation, int scrollOffsetY, int newMessageStartingIndex, boolean forStatusUpdateOnly) {
        Logger.debug(LOG_TAG, "Has unread messages? " + conversation.hasUnreadMessages() + " (" + conversation.getUnreadMessageCount() + ")");

        // mark the unread messages of the conversation as read
        if (conversation.hasUnreadMessages()) {
            new MarkMessageAsReadTask(new MarkMessageAsReadTask.ConversationReadCallback() {
                @Override
                public void onConversationRead(ChatConversation conversation) {
                    ChatManager.getInstance().postConversationsChanged();
                    AppEventBus.postEvent(new ChatStatusEvent(true, conversation));
                }
            }).execute(conversation);
        }

        setShareDescriptionVisible(false);
        messageAdapter.clearMessages();
        messageAdapter.addMessages(conversation.getMessages());

        // Scroll target example with 30 messages: newMessageStartingIndex 10 gives scrollToIndex
        // 20. Index 0 or 1 gives 29, and lastVisibleIndex is also set to 29.
        int scrollToEndOffset = getMessageCount() - 1;
        if (newMessageStartingIndex <= 1) {
            lastVisibleIndex = scrollToEndOffset;
        }
        int scrollToIndex = getMessageCount() - (newMessageStartingIndex == 0 ? 1 : newMessageStartingIndex);
        int scrollToOffset;

        if (forStatusUpdateOnly) {

            // For status-only loads, if the item just before the new messages was the last fully
            // visible row, the list follows to the newest message. If the user is further up, the
            // indicator slides in instead.
            if (newMessageStartingIndex - 1 == layoutManager.findLastCompletelyVisibleItemPosition()) {
                scrollToLatest();
            } else if (layoutManager.findLastCompletelyVisibleItemPosition() < scrollToEndOffset) {
                animateNewMessageIndicator(true);
            }
        } else {

            // After paging (index above 1), the offset is one item height. Otherwise it is the
            // offset passed to the load. Math.abs turns a negative child top into a positive
            // offset.
            scrollToOffset = newMessageStartingIndex > 1 ?
                    messageAdapter.getItemHeight() :
                    scrollOffsetY;

            layoutManager.scrollToPositionWithOffset(scrollToIndex, Math.abs(scrollToOffset));

            if (!conversation.isPlaceholderConversation()) {
                updateHeader(conversation, false);
            }

            // show the branded agent's info
            if (conversation.hasBrandedAgentId() && !AgentBranding.isAgentRole() && !AgentBranding.isAppBranded()) {
                lookupAgent(conversation.getBrandedAgentId());
            }

            // only set this conversation AFTER it's been refreshed
            this.conversation = conversation;

        }
    }

    /**
     * A successful send ends share mode. The first successful send on a conversation without an id
     * adopts the id from the message and saves the conversation. The header and the message's
     * status row are refreshed in every case.
     */
    protected void onMessageSent(boolean sent, ChatMessage sentMessage) {

        if (isShareThisApp) {
            isShareThisApp = !sent;
        }

        if (sent && (sentMessage != null) && (conversation != null)) {
            if (conversation.getId() == null) {
                conversation.setId(sentMessage.getConversationId());
                chatManager.updateConversation(conversation);
            }
        }

        updateHeader(conversation, false);
        messageAdapter.updateStatus(sentMessage);
    }

    private void saveMessage(ChatConversation conversation, ChatMessage message) {
        // A null conversation or message starts no task.
        if (conversation != null && message != null) {
            new SendMessageTask(conversation).execute(message);
        }
    }

    @Override
    public void onAddContactClicked() {
        // Posts an AddContact event on AppEventBus carrying the current conversation. Whatever
        // handles it is outside this fragment.
        AppEventBus.postEvent(new ChatContactEvent(null, conversation, ChatContactEvent.EventType.AddContact, null));
    }

    @Override
    public void onParticipantSelected(ChatParticipant participant) {
        if (participant != null) {
            boolean isPlaceholderConversation = conversation.isPlaceholderConversation();
            Set<ChatParticipant> participants = new HashSet<>(conversation.getParticipants());
            conversation = new ChatConversation();
            conversation.setIsPlaceHolderConversation(isPlaceholderConversation);
            conversation.setParticipants(participants);
            conversation.addParticipant(participant);
            contactBar.onParticipantChanged(participant, chatManager.getCurrentUser());
            switchParticipants(conversation.getParticipants());
        }
    }

    @Override
    public void onParticipantRemoved(String correlationId) {
        ChatParticipant participantToRemove = null;
        for (ChatParticipant participant : conversation.getParticipants()) {
            if (participant.getUuid().equals(correlationId)) {
                participantToRemove = participant;
                break;
            }
        }

        Set<ChatParticipant> remainingParticipants = new HashSet<>();
        remainingParticipants.addAll(conversation.getParticipants());

        if (participantToRemove != null) {
            remainingParticipants.remove(participantToRemove);
        }

        boolean isPlaceholderConversation = conversation.isPlaceholderConversation();
        conversation = chatManager.findConversationByParticipants(remainingParticipants);

        // a placeholder conversation stays a placeholder
        if (isPlaceholderConversation || (conversation == null)) {
            conversation = new ChatConversation();
            conversation.setParticipants(remainingParticipants);
            conversation.setIsPlaceHolderConversation(isPlaceholderConversation);
        }

        switchParticipants(remainingParticipants);
    }

    /**
     * Uses the parameter, not the field, for the contact bar and the header.
     */
    protected void showConversation(ChatConversation conversation) {
        if (contactBar != null) {
            contactBar.setParticipants(conversation.getParticipants(), chatManager.getCurrentUser());
            contactBar.setReadOnlyMode(conversation);
        }
        updateHeader(conversation, false);
    }

    /**
     * Resets the screen for a new participant set: cancels the running load, empties the adapter
     * and swaps it in to drop recycled views, then clears the current conversation's messages.
     */
    protected void switchParticipants(Set<ChatParticipant> participants) {
        TaskUtils.cancelTask(conversationLoadTask, true);

        messageAdapter.clearMessages();
        messageList.swapAdapter(messageAdapter, true);
        conversation.clearMessages();

        ChatConversation oldConversation = null;

        // An existing conversation is reused only for a conversation that is not a placeholder,
        // and only outside share mode or with at most 2 participants. For example, sharing with 3
        // participants always gets a new placeholder.
        if (!isShareThisApp || participants.size() <= 2) {
            if (!conversation.isPlaceholderConversation()) {
                oldConversation = chatManager.findConversationByParticipants(participants);
            }
        }

        if (oldConversation != null) {
            conversation = oldConversation;
        } else {
            conversation = ChatConversation.getNewConversationPlaceholder();
            conversation.setParticipants(participants);
        }

        // In share mode, the description is shown only when no existing conversation was found.
        if (isShareThisApp) {
            setShareDescriptionVisible(oldConversation == null);
        }

        // add the property draft message back in
        HomeAnnotation annotation = chatManager.getHomeAnnotation();
        // The draft is added to both the conversation and the adapter, as two separately built
        // messages, so both end with it.
        if (annotation != null) {
            conversation.addMessage(ChatMessage.getPropertyDraftMessage(chatManager.getCurrentUser(), annotation));
            messageAdapter.addMessage(ChatMessage.getPropertyDraftMessage(chatManager.getCurrentUser(), annotation));
        }

        // The silent load starts from the current count, which is 1 with a draft and 0 without.
        conversationLoadTask = new ConversationLoadTask(getMessageCount(), false, false, this);
        conversationLoadTask.setSilent(true);
        conversationLoadTask.execute(conversation);

    }

    /**
     * Updates the header only while a listener is set and the fragment is attached. Share mode, or
     * a new conversation not opened from a listing, gets an editable contact bar. Forced or
     * populated conversations get contact details.
     */
    private void updateHeader(ChatConversation conversation, boolean forceContactDetail) {

        if (navigationListener != null && getActivity() != null && isAdded()) {

            // case 0 - starting a new conversation
            if (!forceContactDetail && (isShareThisApp || ((conversation.getId() == null) && !fromLdp))) {
                contactBar.setVisibility(View.VISIBLE);
                contactBar.enableEditing();
                // Share mode uses a title that depends on the role. Outside share mode this case
                // always shows the new-message title.
                int titleId = AgentBranding.isAgentRole() ? R.string.share_app_desc_title_agent : R.string.share_this_app_title;

                if (!isShareThisApp) {
                    titleId = R.string.new_message;
                }

                navigationListener.onTitleChanged(getString(titleId), null);

            // case 1 - forcing the header in the case of a new message send from a placeholder conversation
            // or the header is not forced and we have a non-placeholder conversation with messages
            } else if (forceContactDetail || ((!conversation.isPlaceholderConversation() &&
                    conversation.getParticipants().size() > 1) &&
                    (conversation.getMessages().size() > 0))) {

                // case 2 - a two-participant conversation (so hide the editing widget)
                if (conversation.getParticipants().size() == 2) {
                    contactBar.setVisibility(View.GONE);
                    // The title is the "with" string followed by the conversation title for the
                    // current user. It is read from the conversation field, and the characters
                    // from 0 to 4 are set in italics.
                    String title = String.format("%s %s",
                            getString(R.string.with),
                            this.conversation.getConversationTitle(chatManager.getCurrentUser()));

                    String chat = getString(R.string.chat_title);

                    SpannableString string = new SpannableString(title);
                    string.setSpan(new StyleSpan(Typeface.ITALIC), 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    navigationListener.onTitleChanged(chat, string);

                    // case 3 - a group chat (so show the widget, but in a read-only format)
                } else {
                    contactBar.setVisibility(View.VISIBLE);
                    contactBar.enableReadOnly();
                    navigationListener.onTitleChanged (getString(R.string.group_chat), null);
                }
            }
        }
    }


    // move the focus to the root view and hide the keyboard
    @Override
    public void onBackPressed() {
        if (rootView != null) {
            rootView.requestFocus();
            KeyboardHelper.hideKeyboard(rootView);
        }
    }

    @Override
    public void onSearchTextChanged(CharSequence newValue) {

        if (TextUtils.isEmpty(newValue)) {
            autocompleteList.setVisibility(AdapterView.GONE);
        } else {


            List<ChatParticipant> contacts = ContactLookup.searchContacts(getActivity(), String.valueOf(newValue), false);
            if (contacts != null) {

                if (contacts.size() > 0) {
                    autocompleteList.setVisibility(AdapterView.VISIBLE);
                    autocompleteList.setAdapter(new ParticipantListAdapter(contacts));
                } else {
                    autocompleteList.setVisibility(AdapterView.GONE);
                }
            }
        }
    }

    @Override
    public void onAttachClicked() {
        removePendingPropertyDraft();
    }

    /**
     * Removes the draft from the conversation, saves the conversation through chatManager and
     * drops the adapter's last row to match, if the adapter has any rows.
     */
    private void removePendingPropertyDraft() {
        if (conversation != null && conversation.hasPendingPropertyDraft()) {
            conversation.removePendingPropertyDraft();
            chatManager.updateConversation(conversation);
            if (getMessageCount() > 0) {
                messageAdapter.removeMessageAt(getMessageCount() - 1);
            }
        }
    }

    /**
     * Returns 0 before the adapter exists, so scroll math and paging checks work during setup.
     */
    protected int getMessageCount() {
        return messageAdapter != null ? messageAdapter.getItemCount() : 0;
    }

    @Override
    public void onItemClick(View view, int position) {

        if (messageAdapter == null || position < 0) {
            return;
        }

        ChatMessage message = messageAdapter.getMessage(position);

        if (message != null) {
            boolean webImageTapped = view.getId() == R.id.web_image_pager;

            if (message.getStatusState() == 4) {
                message.resendMessage();
                messageAdapter.notifyItemChanged(position, "status_view_only_updates");
                saveMessage(conversation, message);
            } else if (!webImageTapped) {
                message.setShowStatusMessage(!message.showStatusMessage());
                messageAdapter.notifyItemChanged(position, "status_view_only_updates");
            }

            // if the image view is tapped, open the property's deep link
            if (webImageTapped && message.hasProperty() && getActivity() != null) {
                DeepLinkHandler.openDeepLink(DeepLink.fromChatProperty(message.getProperty()));
                Toast.makeText(BaseApplication.getInstance(), "Loading property data...", Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Passing true moves the indicator up by its height and false moves it down by the same
     * amount. For example, a 48-pixel view animates to -48 or 48.
     */
    protected void animateNewMessageIndicator(boolean visible) {
        if (newMessageIndicator != null) {
            float translation = (visible ? -1 : 1) * newMessageIndicator.getHeight();
            newMessageIndicator.animate().translationY(translation);
        }
    }

    /**
     * Animates the container's top margin from its current value to 0 (show) or to
     * set_agent_info_offset_margin_height (hide) over 425 ms. Each frame sets the margin and
     * requests a layout.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected void animateAgentInfo(final boolean show) {

        if (agentInfoContainer != null) {
            final int target = show ? 0 : getResources().getDimensionPixelSize(R.dimen.set_agent_info_offset_margin_height);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) agentInfoContainer.getLayoutParams();
            final ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, target);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int newMargin = (Integer) animation.getAnimatedValue();
                    params.topMargin = newMargin;
                    agentInfoContainer.requestLayout();

                    // if we're showing it, sync the list above the reveal
                    if (messageList != null && show) {
                        messageList.scrollBy(0, -newMargin);
                        messageList.requestLayout();
                    }
                }
            });

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The view is made visible when a show starts and invisible only when a hide
                    // ends, so it stays on screen for the whole animation.
                    if (show) {
                        agentInfoContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!show) {
                        agentInfoContainer.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            animator.setDuration(425L);
            animator.start();
        }
    }

    @Override
    public void onLoadStarted(String label) {

        if (messageAdapter != null) {
            messageAdapter.addHeader(label);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onLoadComplete() {

        if (messageAdapter != null) {
            messageAdapter.removeHeader();
        }
    }

    /**
     * Fills the agent photo, using an empty URL when none is given, and the button label, which
     * uses the first name when present. Tapping the button opens BrandPromptFragment and hides the
     * info. A failed prompt shows it again.
     */
    protected void showAgentInfo(final Agent agent) {
        if (agentInfoContainer != null && getActivity() != null) {

            WebImage photoView = (WebImage) agentInfoContainer.findViewById(R.id.chat_message_agent_info_image);
            if (photoView != null) {
                photoView.downloadImage(agent.getPhotoUrl() != null ? agent.getPhotoUrl() : "");
            }

            String defaultLabel = getActivity().getString(R.string.chat_message_set_as_agent);
            String label = defaultLabel;

            String firstName = agent.getFirstName();
            if (!TextUtils.isEmpty(firstName)) {
                label = String.format("Set %s as your agent", firstName);
            }

            ProgressButton textView = (ProgressButton)
                    agentInfoContainer.findViewById(R.id.chat_message_agent_info_text);

            if (textView != null) {
                textView.setText(label);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BrandPromptFragment promptFragment = BrandPromptFragment.newInstance(agent, new BrandPromptFragment.BrandPromptListener() {
                            @Override
                            public void onSuccess() {
                                HsAnalytics.logEvent("agent branding", "set branded agent from chat", AgentBranding.getAgentLabel(agent), "AgentBrandingViaChat");
                            }

                            @Override
                            public void onFailure() {
                                animateAgentInfo(true);
                            }
                        });
                        promptFragment.setCancelable(true);
                        promptFragment.show(getFragmentManager(), BrandPromptFragment.class.getSimpleName());
                        animateAgentInfo(false);
                    }
                });
            }
        }
    }

    /**
     * The description shows only while there are no messages. The prefill name comes from the
     * agentName preference, defaulting to the current user's full name, and is formatted into
     * share_app_pre_fill_message.
     */
    protected void prefillShareMessage() {
        setShareDescriptionVisible(getMessageCount() == 0);

        if (messageEditText == null || getActivity() == null) {
            return;
        }

        String sharingAgentName = BaseApplication.getAppPreferences().getString("agentName", chatManager.getCurrentUser().getFullName());
        if (sharingAgentName != null) {
            String label = getActivity().getResources().getString(R.string.share_app_pre_fill_message);
            messageEditText.setText(String.format(label, sharingAgentName));
        }
    }

    protected void setShareDescriptionVisible(boolean isVisible) {
        if (rootView != null) {
            View descriptionView = rootView.findViewById(R.id.share_this_app_description);
            if (descriptionView != null) {
                descriptionView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Does nothing when the list is empty, so position -1 is never requested.
     */
    protected void scrollToLatest() {
        if (getMessageCount() > 0) {
            messageList.smoothScrollToPosition(getMessageCount() - 1);
        }
    }

    /**
     * Cancels the previous lookup first. A loaded agent is shown and animated in only when the
     * mraDisableIdx flag is not set and the agent is not marked as IDX-disabled.
     */
    private void lookupAgent(String brandedAgentId) {
        TaskUtils.cancelTask(agentLookupTask, true);

        agentLookupTask = new AgentLoadTask(new AgentLoadTask.AgentLoadListener() {
            @Override
            public void onAgentLoaded(Agent agent) {
                if (!AppConfig.getInstance().isFlagSet("mraDisableIdx") && !agent.isIdxDisabled()) {
                    showAgentInfo(agent);
                    animateAgentInfo(true);
                }
            }

            @Override
            public void onAgentLoadFailed() {
                Toast.makeText(getActivity(), "ERROR FINDING AGENT", Toast.LENGTH_SHORT).show();
            }
        });

        agentLookupTask.execute(brandedAgentId);
    }

    @Override
    public void onVerificationComplete(List<ChatParticipant> participants, boolean hasBrokenArray) {

        contactBar.setParticipants(new HashSet<>(participants), ChatManager.getInstance().getCurrentUser());
        contactBar.setReadOnlyMode(conversation);

        if (hasBrokenArray) {
            conversation.updateParticipants(participants);
            onUserInput(messageEditText.getMessage(), false);
        } else {
            layoutManager.setStackFromEnd(true);
            onLoadStarted(getStringOrNull(R.string.verifying_names));
            contactVerifyTask = new NameCheckTask(participants, new NameCheckTask.NameCheckCallback() {
                @Override
                public void onNamesChecked(List<ContactVerification> verifiedContacts) {

                    onLoadComplete();

                    // After the check, stacking from the end is turned off unless a property draft
                    // is pending, which matches the rule in createContentView.
                    if (!conversation.hasPendingPropertyDraft()) {
                        layoutManager.setStackFromEnd(false);
                    }

                    ContactVerificationFragment fragment = ContactVerificationFragment.newInstance(participants, verifiedContacts, ChatMessageFragment.this);
                    FragmentUtil.showFragment(getFragmentManager(), fragment);
                }
            });

            contactVerifyTask.execute();
        }

        ContactVerificationFragment fragment = (ContactVerificationFragment)
                FragmentUtil.findFragment(getFragmentManager(), ContactVerificationFragment.TAG);

        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Layout manager that can scroll to the latest message whenever the list's layout changes.
     */
    class AutoScrollLayoutManager extends LinearLayoutManager {

        private boolean autoScroll;

        public AutoScrollLayoutManager(Context context, boolean autoScroll) {
            super(context);
            this.autoScroll = autoScroll;
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            if (autoScroll) {
                scrollToLatest();
            }
        }

        @Override
        public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsAdded(recyclerView, positionStart, itemCount);
            if (autoScroll) {
                scrollToLatest();
            }
        }

        @Override
        public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsUpdated(recyclerView, positionStart, itemCount);

            if (autoScroll) {
                scrollToLatest();
            }
        }
    }

    /**
     * Rows for the contact autocomplete list. Every item id is 0, and getView returns null when no
     * activity is attached.
     */
    class ParticipantListAdapter extends BaseAdapter {

        List<ChatParticipant> participants;

        public ParticipantListAdapter(List<ChatParticipant> participants) {
            this.participants = participants;
        }

        @Override
        public int getCount() {
            return participants.size();
        }

        @Override
        public Object getItem(int position) {
            return participants.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            View listItem;
            Activity activity = getActivity();
            if (activity == null) {
                listItem = null;
            } else {

                // Reuses convertView when one is given, and inflates the two-line generic item
                // otherwise.
                if (convertView == null) {
                    listItem = LayoutInflater.from(getActivity()).inflate(R.layout.list_generic_item_two_lines, viewGroup, false);
                } else {
                    listItem = convertView;
                }

                ChatParticipant participant = (ChatParticipant) getItem(position);

                if (participant != null) {

                    TextView name = (TextView) listItem.findViewById(android.R.id.text1);
                    if (name != null) {
                        name.setText(participant.getFullName());
                    }

                    TextView details = (TextView) listItem.findViewById(android.R.id.text2);
                    if (details != null) {
                        // Label and phone are joined with a space and trimmed, so an empty label
                        // leaves no leading space.
                        details.setText((participant.getPhoneLabel() + " " + participant.getFormattedPhone()).trim());
                    }
                }
            }

            return listItem;
        }
    }
}
