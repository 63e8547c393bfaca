/*
 * Runs the tablet chat screen, with a conversation list panel beside a message panel. In portrait
 * the list container is made INVISIBLE while a conversation is open, and a back icon brings it
 * back. That INVISIBLE state is also the saved state: onSaveInstanceState records it, and
 * restoreState replays it on the views while the fragment manager keeps the fragments. While
 * resumed, the activity is registered with AppEventBus. List events open conversations or toggle
 * the empty notice, and contact events chain the contact picker, the phone picker and adding a
 * participant. onResume and onPause hand PushManager's current conversation id back and forth
 * through pendingPushConversation.
 */
package com.aldevex.activities;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.WindowInsetsCompat;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushManager;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.ChatContactDetailsFragment;
import com.aldevex.fragments.ChatContactsFragment;
import com.aldevex.fragments.ChatMessageFragment;
import com.aldevex.fragments.ConversationListFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MessageAnyOneFragment;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.Logger;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.widgets.NavigationBar;

/**
 * Also serves as the navigation listener of every ChatMessageFragment it shows or finds on
 * restore, which is how onTitleChanged is reached.
 */
public class ChatContainerTabletActivity extends BaseActivity implements View.OnClickListener, NavigationBar.NavigationBarListener {
    public static final String TAG = com.aldevex.activities.ChatContainerTabletActivity.class.getSimpleName();

    /**
     * The conversation id PushManager held as current at the last onPause, handed back in
     * onResume; it is null until the first pause, so the first onResume passes null.
     */
    private String pendingPushConversation;
    /**
     * Stays true until refreshChatFragment runs once; it is passed negated, so the first load is
     * not forced and every later one is.
     */
    private boolean firstConversationLoad = true;

    private KeyboardHelper chatMessageHelper;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView navigationIcon;
    private View emptyConversationsView;
    private View chatListContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_container_tablet);

        // Chat message keyboard helper
        View messageContainer = findViewById(R.id.chat_message_container);
        if (messageContainer != null) {
            // The helper exists only when the layout has a message container, which is why onStart
            // and onStop check it for null.
            chatMessageHelper = new KeyboardHelper(this, messageContainer);
            messageContainer.setVisibility(View.VISIBLE);
        }

        // Show Chat menu button
        NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(R.id.navigation_menu);
        if (navigationMenu != null) {
            navigationMenu.setSelectedButton(NavigationMenuView.MenuButton.Chat);
        }

        // Track the list container for viewing on portrait as a panel
        chatListContainer = findViewById(R.id.chat_list_container);
        if (chatListContainer != null) {
            // In portrait, INVISIBLE rather than GONE marks an open conversation:
            // onSaveInstanceState, onTitleChanged and onBackPressed all compare against INVISIBLE
            // or VISIBLE, so GONE would count as neither open nor listed.
            chatListContainer.setVisibility(View.VISIBLE); // Start list visible
        }

        // Setup empty notice text
        emptyConversationsView = findViewById(R.id.empty_conversations_list_view);
        if (emptyConversationsView != null) {
            TextView emptyTitle = (TextView) emptyConversationsView.findViewById(R.id.empty_list_title);
            TextView emptyText = (TextView) emptyConversationsView.findViewById(R.id.empty_list_text);

            // If IDX is disabled, show the alternate empty notice text
            if (AppConfig.getInstance().getBoolean("mraDisableIdx")) {
                emptyTitle.setText(R.string.no_conversations_title_no_idx);
                emptyText.setText(R.string.no_conversations_text_no_idx);
            }
        }

        // Title and subtitle views for portrait orientations
        titleView = (TextView) findViewById(R.id.chat_message_title);
        subtitleView = (TextView) findViewById(R.id.chat_message_subtitle);
        navigationIcon = (ImageView) findViewById(R.id.navigation_icon);
        if (navigationIcon != null) {
            // Set the tint
            int color = ContextCompat.getColor(this, R.color.default_title_text_color);
            Drawable tintedDrawable = DrawableUtil.getTintedDrawable(this, R.drawable.ic_navigation_back, color);
            navigationIcon.setImageDrawable(tintedDrawable);

            // Add click listener
            navigationIcon.setOnClickListener(this);
            // The icon starts hidden to match the visible list. It shares onClick with the title
            // container, and onClick hides the keyboard and then runs onBackPressed.
            navigationIcon.setVisibility(View.GONE); // Start list visible
        }

        // Mark the title container as clickable
        View title = findViewById(R.id.chat_message_title_container);
        if (title != null) {
            title.setOnClickListener(this);
        }

        // On a fresh start the list fragment is built from the intent. On recreation the fragment
        // manager already holds the fragments, so restoreState only fixes views and listeners.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            showConversationFromIntent(getIntent());
        }
        // On Lollipop and later the top system inset, the status bar height, is added to the
        // height and top padding of three headers and to the divider's top margin. For example, a
        // 56px header with a 24px inset becomes 80px tall with 24px more top padding, so its
        // content sits below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                    // Each pass adds to the current sizes instead of setting them, so a second
                    // pass would grow the headers again; that is why the listener clears itself at
                    // the end.
                    int statusBarHeight = windowInsets.getSystemWindowInsetTop();

                    /** Navigation Menu **/
                    NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(R.id.navigation_menu);
                    if (navigationMenu != null) {
                        navigationMenu.padAgentContainer(statusBarHeight);
                    }

                    /** Conversation List **/
                    View conversationHeader = findViewById(R.id.conversation_list_header);
                    if (conversationHeader != null) {
                        // Adjust container height to fill in status bar
                        ViewGroup.LayoutParams params = conversationHeader.getLayoutParams();
                        params.height += statusBarHeight;
                        conversationHeader.setLayoutParams(params);

                        // Offset inner contents by the height of the status bar
                        conversationHeader.setPadding(
                                conversationHeader.getPaddingLeft(),
                                conversationHeader.getPaddingTop() + statusBarHeight,
                                conversationHeader.getPaddingRight(),
                                conversationHeader.getPaddingBottom()
                        );
                    }

                    /** Conversation Message **/
                    View conversationMessageHeader = findViewById(R.id.conversation_message_header);
                    if (conversationMessageHeader != null) {
                        // Adjust container height to fill in status bar
                        ViewGroup.LayoutParams params = conversationMessageHeader.getLayoutParams();
                        params.height += statusBarHeight;
                        conversationMessageHeader.setLayoutParams(params);

                        // Offset inner contents by the height of the status bar
                        conversationMessageHeader.setPadding(
                                conversationMessageHeader.getPaddingLeft(),
                                conversationMessageHeader.getPaddingTop() + statusBarHeight,
                                conversationMessageHeader.getPaddingRight(),
                                conversationMessageHeader.getPaddingBottom()
                        );
                    }

                    /** Conversation Title Bar Container **/
                    View chatMessageTitleBarContainer = findViewById(R.id.chat_message_title_bar_container);
                    if (chatMessageTitleBarContainer != null) {
                        // Adjust container height to fill in status bar
                        ViewGroup.LayoutParams params = chatMessageTitleBarContainer.getLayoutParams();
                        params.height += statusBarHeight;
                        chatMessageTitleBarContainer.setLayoutParams(params);

                        // Offset inner contents by the height of the status bar
                        chatMessageTitleBarContainer.setPadding(
                                chatMessageTitleBarContainer.getPaddingLeft(),
                                chatMessageTitleBarContainer.getPaddingTop() + statusBarHeight,
                                chatMessageTitleBarContainer.getPaddingRight(),
                                chatMessageTitleBarContainer.getPaddingBottom()
                        );
                    }

                    View divider = findViewById(R.id.divider);
                    if(divider != null) {
                        // The cast requires the divider's parent to be a LinearLayout.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
                        params.topMargin = (statusBarHeight + params.topMargin);
                        divider.setLayoutParams(params);
                    }

                    // Only executed once and then remove the listener
                    android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener((View) findViewById(android.R.id.content), (OnApplyWindowInsetsListener) null);

                    // The insets are returned unchanged.
                    return windowInsets;
                }
            });
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Start listening for when the keyboard is shown
        if (chatMessageHelper != null) {
            // Attached here and detached in onStop, so the layout listener only runs while the
            // activity is visible.
            chatMessageHelper.attachLayoutListener();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // While visible the window resizes for the keyboard; onPause switches it to pan mode.
        applySoftInputMode(false);
        AppEventBus.register(this);
        // Restores the conversation id that onPause saved.
        PushManager.setCurrentConversationId(pendingPushConversation);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        applySoftInputMode(true);
        AppEventBus.unregister(this);
        // The current id is saved before being cleared to "", so PushManager has no current
        // conversation while this screen is paused, and onResume can restore it.
        pendingPushConversation = PushManager.getCurrentConversationId();
        PushManager.setCurrentConversationId("");
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Stop listening for when the keyboard is shown
        if (chatMessageHelper != null) {
            chatMessageHelper.detachLayoutListener();
        }
    }

    /**
     * Reads the optional "selectedConversation" string extra, which stays null when there are no
     * extras or no such key. It passes that to a new list fragment marked as home and refreshed,
     * and shows it with an empty array of pairs.
     */
    private void showConversationFromIntent(Intent intent) {
        // Pull the selected conversation out of the intent extras
        String selectedConversation = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("selectedConversation")) {
                selectedConversation = extras.getString("selectedConversation");
            }
        }

        ConversationListFragment fragment = ConversationListFragment.newInstance(selectedConversation);
        fragment.markAsHome();
        fragment.refresh();
        FragmentUtil.showFragment(getFragmentManager(), fragment, new Pair[0]);

        // If portrait, show an initial title/subtitle
        if (isPortrait()) {
            // The title is set with a null subtitle, so setTitleAndSubtitle hides the subtitle.
            setTitleAndSubtitle(getString(R.string.chat), null);
        }
    }

    /**
     * Both modes keep the keyboard hidden at first. false, used in onResume, resizes the window
     * for the keyboard; true, used in onPause, pans it instead.
     */
    public void applySoftInputMode(boolean completeSlide) {
        int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        if (completeSlide) {
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        }
        getWindow().setSoftInputMode(softInputMode);
    }

    // State management
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // true only when the container exists and is INVISIBLE; a missing container or a GONE one
        // saves false.
        outState.putBoolean("conversationOpen", chatListContainer != null && chatListContainer.getVisibility() == View.INVISIBLE);
    }

    /**
     * This method restores the state of the view
     */
    protected void restoreState(Bundle savedInstanceState) {
        // Portrait with a saved open conversation hides the list and shows the back icon;
        // otherwise it resets the title and hides the icon. Landscape only shows the empty notice
        // when an existing list fragment has no conversations. In portrait, chatListContainer and
        // navigationIcon are used without null checks, so the portrait layout must contain both.
        Logger.debug(TAG, "restoreInstanceState() was called");

        // Find the chat list
        ConversationListFragment chatList = findChatListFragment();
        if (isPortrait()) {
            if (savedInstanceState.getBoolean("conversationOpen")) {
                chatListContainer.setVisibility(View.INVISIBLE); // Hide the list
                navigationIcon.setVisibility(View.VISIBLE); // Show the navigation back icon
            } else {
                titleView.setText(getString(R.string.chat));
                navigationIcon.setVisibility(View.GONE);
            }
        } else {
            if (chatList != null && !chatList.hasConversations()) {
                setEmptyListVisible(true);
            }
        }

        // The message fragment survives recreation, but its navigation listener must point at this
        // new activity instance so title changes reach it.
        ChatMessageFragment fragment = findConversationFragment();
        if (fragment != null) {
            fragment.setNavigationListener(this);
        }
    }
    
    // Orientation helpers
    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
    
    // UI
    public void showConversation(ChatConversation conversation, boolean wasRestored) {
        // ChatListEvent passes its getSelected() value here, so a true value leaves the screen
        // untouched.
        if (wasRestored) {
            return;
        }

        // A null conversation means a new message: the title becomes new_message and the keyboard
        // is toggled so the user can type at once.
        if (conversation == null) {
            setTitleAndSubtitle(getString(R.string.new_message), null);
            KeyboardHelper.toggleKeyboard(findViewById(android.R.id.content));
        } else {
            setTitleAndSubtitle(getString(R.string.chat_title), null);
        }

        // Show the chat message
        showConversationFragments(conversation);

        if (isPortrait()) {
            // Hide list and show the back button
            chatListContainer.setVisibility(View.INVISIBLE);
            navigationIcon.setVisibility(View.VISIBLE);
        }

        ConversationListFragment listFragment = findChatListFragment();
        // The list is marked as showing a conversation only for a real one, not for a new message.
        if (listFragment != null && conversation != null) {
            listFragment.setShowingConversation(true);
        }
    }

    @Override
    public void onSearchClicked() {
        // Not to be implemented by this activity
    }

    @Override
    public void onContactClicked() {
        // Nothing to do here
    }

    @Override
    public void getInputView() {
        // Nothing to do here
    }
    
    @Override
    public void onTitleChanged(CharSequence title, CharSequence subtitle) {
        // In portrait with the list visible, fragment title changes are ignored, so the list keeps
        // its own title; landscape always takes them.
        if (!isPortrait() || chatListContainer.getVisibility() != View.VISIBLE) {
            // Landscape, or portrait with the list hidden: update the title and subtitle
            setTitleAndSubtitle(title, subtitle);
        }
    }


    // BUS Events
    public void onEvent(MenuButtonEvent e) {
        // Any button other than Chat closes this activity and passes the button back
        if (e.getButton() != NavigationMenuView.MenuButton.Chat) {
            // The pressed button travels back to the caller in the "navigationMenuButton" extra
            // with RESULT_OK; the Chat button itself is ignored.
            Intent data = new Intent();
            data.putExtra("navigationMenuButton", e.getButton());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public void onEventMainThread(ChatListEvent e) {
        // ConversationSelected opens the conversation. ListLoaded hides the empty notice when the
        // load was a refresh or the device is in portrait; otherwise it shows the notice, blanks
        // the titles and removes any message fragment.
        switch (e.getType()) {
            case ConversationSelected: {
                showConversation(e.getConversation(), e.getSelected());
                break;
            }
            case ListLoaded: {
                if (e.getRefreshed() || isPortrait()) {
                    // Hide the empty notice
                    setEmptyListVisible(false);
                    // Only a conversation carried by the event is opened, and getSelected() still
                    // decides through showConversation whether anything changes.
                    if (e.getConversation() != null) {
                        showConversation(e.getConversation(), e.getSelected());
                    }
                } else {
                    setEmptyListVisible(true);
                    // Both strings are non-null, so the subtitle is made visible with empty text
                    // rather than hidden.
                    setTitleAndSubtitle("", "");
                    FragmentUtil.removeFragmentByTag(getFragmentManager(), ChatMessageFragment.LOG_TAG);
                }
                break;
            }
        }
    }

    public void onEventMainThread(ChatContactEvent e) {
        // The three types form a chain: AddContact opens the contact dialog, ContactSelected opens
        // the phone dialog, and PhoneSelected closes both and adds the participant.
        switch (e.getType()) {
            case AddContact: {
                showContactPicker(e.getConversation());
                break;
            }
            case ContactSelected: {
                showPhonePicker(e.getParticipant(), e.getConversation());
                break;
            }
            case PhoneSelected: {
                onPhoneSelected(e.getParticipant(), e.getConversation());
                break;
            }
        }
    }

    // Fragment helpers
    private void setTitleAndSubtitle(CharSequence title, CharSequence subtitle) {
        // A null title changes nothing, not even the subtitle. Both set shows both, and a title
        // alone hides the subtitle but keeps its old text.
        if (title != null && subtitle != null) {
            if (titleView != null) {
                titleView.setText(title);
            }
            if (subtitleView != null) {
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }
        } else if (title != null) {
            if (titleView != null) {
                titleView.setText(title);
            }
            if (subtitleView != null) {
                subtitleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reached from onActivityResult for request 99 with RESULT_OK and from a granted permission
     * with request code 3; nothing happens if the list fragment is absent.
     */
    public void refreshChatFragment() {
        ConversationListFragment listFragment = findChatListFragment();
        if (listFragment != null) {
            if (PushManager.hasCurrentNotifications()) {
                // Pending push notifications mark the list as needing a server update before it
                // loads.
                listFragment.setRequiresServerUpdate(true);
            }

            // Force refresh the conversation list after the first load
            listFragment.loadConversations(!firstConversationLoad);
            firstConversationLoad = false;
        }
    }

    private void showConversationFragments(ChatConversation conversation) {
        // Show the chat message
        ChatMessageFragment chatFragment = ChatMessageFragment.newInstance(conversation, false);
        chatFragment.setNavigationListener(this);

        // Find the list and mark the selected conversation
        ConversationListFragment listFragment = findChatListFragment();
        if (listFragment != null) {
            if (conversation == null) {
                listFragment.selectConversation(null);
            } else {
                listFragment.selectConversation(conversation);
            }
        }
        FragmentUtil.showFragment(getFragmentManager(), chatFragment, new Pair[0]);

        // For a new or placeholder conversation, also show the message-anyone fragment when it is enabled
        if ((conversation == null || conversation.isPlaceholderConversation()) && MessageAnyOneFragment.shouldShow()) {
            MessageAnyOneFragment savedSearchFragment = MessageAnyOneFragment.newInstance();
            FragmentUtil.showFragment(getFragmentManager(), savedSearchFragment);
        }
    }

	@Override
	public void onBackPressed() {
        // In portrait with a conversation open, back returns to the list: it deselects and
        // refreshes the list fragment without forcing, shows the container, hides the icon and
        // resets the title. Every other case finishes the activity.
        if (isPortrait() && chatListContainer.getVisibility() == View.INVISIBLE) {
            // Clear the message fragment
            ConversationListFragment listFragment = findChatListFragment();
            if (listFragment != null) {
                listFragment.setListVisible(true);
                listFragment.selectConversation(null);
                listFragment.refreshList(false);
            }

            // Show the list
            chatListContainer.setVisibility(View.VISIBLE);
            navigationIcon.setVisibility(View.GONE);

            // Reset the title
            setTitleAndSubtitle(getString(R.string.chat), null);
        } else {
            finish();
        }
    }

    private boolean dismissDialogFragment(String tag) {
        // Returns true only when the tag finds a BaseDialogFragment that was dismissed; a missing
        // fragment or a fragment of another type returns false.
        Fragment fragment = FragmentUtil.findFragment(getFragmentManager(), tag);
        if (fragment != null && fragment instanceof BaseDialogFragment) {
            BaseDialogFragment dialog = (BaseDialogFragment)fragment;
            dialog.dismiss();
            return true;
        }
        return false;
	}

    private ChatMessageFragment findConversationFragment() {
        // The message fragment is looked up by its LOG_TAG, and the cast assumes that tag always
        // holds a ChatMessageFragment.
        return (ChatMessageFragment) FragmentUtil.findFragment(getFragmentManager(), ChatMessageFragment.LOG_TAG);
    }

    private ConversationListFragment findChatListFragment() {
        return (ConversationListFragment) FragmentUtil.findFragment(getFragmentManager(), ConversationListFragment.TAG);
    }

    private void setEmptyListVisible(boolean visible) {
        if (emptyConversationsView != null) {
            // Hidden with GONE, so the notice takes no space when off.
            emptyConversationsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void addParticipantToConversation(ChatParticipant participant) {
        ChatMessageFragment fragment = findConversationFragment();
        // With no open message fragment, the picked participant is dropped.
        if (fragment != null) {
            fragment.onParticipantSelected(participant);
        }
    }

	// Phone picker helpers
	public void showContactPicker(ChatConversation conversation) {
        // The tag given to show() is how onPhoneSelected dismisses this dialog and how
        // onRequestPermissionsResult refreshes its contacts.
        ChatContactsFragment fragment = ChatContactsFragment.newInstance(conversation);
        fragment.setAlertStyle(true);
        fragment.setTitle2("Select a Contact...");
        fragment.show(getFragmentManager(), ChatContactsFragment.TAG);
	}

    public void showPhonePicker(ChatParticipant participant, ChatConversation conversation) {
        // Shown on top of the contact dialog, with its own tag, so both can be dismissed
        // separately.
        ChatContactDetailsFragment fragment = ChatContactDetailsFragment.newInstance(participant, conversation);
        fragment.setAlertStyle(true);
        fragment.setTitle2("Select a Phone Number...");
        fragment.show(getFragmentManager(), ChatContactDetailsFragment.TAG);
    }

    public void onPhoneSelected(ChatParticipant participant, ChatConversation conversation) {
        // The phone dialog is dismissed first, then the contact dialog under it; only then is the
        // participant passed to the message fragment.
        dismissDialogFragment(ChatContactDetailsFragment.TAG);
        dismissDialogFragment(ChatContactsFragment.TAG);
        addParticipantToConversation(participant);
    }


    @Override
    public void onClick(View view) {
        // Used by both the back icon and the title container, so tapping either acts as back after
        // the keyboard closes.
        KeyboardHelper.hideKeyboard(view);
        onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For request 99, RESULT_CANCELED finishes this activity and RESULT_OK refreshes the
            // list; any other result code, or any other request, does nothing here.
            case 99: {
                if (resultCode == RESULT_CANCELED) {
                    // Close this activity as well
                    finish();
                    return;
                } else if (resultCode == RESULT_OK) {
                    refreshChatFragment();
                    return;
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The first granted entry decides: code 2 refreshes an open contact dialog, code 3
        // refreshes the chat list, and each returns at once. An empty result array, all denials or
        // any other code do nothing.
        for (int grantResultSlot : grantResults) {
            if (grantResultSlot == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 2: {
                        ChatContactsFragment contactsFragment = (ChatContactsFragment)FragmentUtil.findFragment(getFragmentManager(), ChatContactsFragment.TAG);
                        if (contactsFragment != null) {
                            contactsFragment.refreshContacts();
                        }
                        return;
                    }
                    case 3: {
                        refreshChatFragment();
                        return;
                    }
                }
            }
        }
    }
}
