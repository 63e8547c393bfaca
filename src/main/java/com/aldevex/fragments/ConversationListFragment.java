/*
 * Shows the user's chat conversations as a swipeable list inside a dialog or pane, and keeps its
 * loading, empty, error and list panels in step with each load. Every load runs through
 * ConversationLoadTask, which reads from ChatService when requiresServerUpdate is set and from the
 * ChatManager cache otherwise, then reports the outcome on AppEventBus as a ChatListEvent.
 * Deletions come from a left swipe with an undo snackbar or from multi-select with floating
 * buttons, and both end in deleteConversationsOnServer, which starts a fresh load. Each new load
 * cancels the one tracked in loadTask first. Saved instance state carries the selection,
 * placeholder and a pending-load flag into the next instance.
 */
package com.aldevex.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.adapters.touch.ItemSwipeCallback;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.ChatNotifier;
import com.aldevex.chat.adapters.ConversationListAdapter;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.events.ChatStatusEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.push.PushManager;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.Logger;

import java.util.List;

public class ConversationListFragment extends BaseDialogFragment implements ConversationListAdapter.SelectionListener {
    /**
     * Used as the log tag and returned by getFragmentTag.
     */
    public static final String TAG = ConversationListFragment.class.getSimpleName();

    /**
     * Created in onCreate, before any view exists; it holds the conversation rows, the selection
     * and the placeholder row, and most methods here check it for null before use.
     */
    protected ConversationListAdapter adapter;
    protected RecyclerView recyclerView;

    /**
     * Only the most recent load is tracked: every path that starts a load cancels the previous one
     * through TaskUtils first, and handleResult clears the field after a non-authentication
     * result.
     */
    protected ConversationLoadTask loadTask;

    protected View rootView;

    /**
     * Set in onCreate when saved state exists, read once by createContentView to show the list
     * without a spinner, then reset through setRestoring(false).
     */
    protected boolean restoring;
    /**
     * Starts from a resource flag. It is forced true by pull-to-refresh, by refresh events and by
     * the retry path, and cleared only in doInBackground after a server response with a non-null
     * value. It is read on the background thread and written on the main thread.
     */
    protected boolean requiresServerUpdate = BaseApplication.getAppResources().getBoolean(R.bool.chat_server_enabled);
    /**
     * Fixed once in onCreate; it decides whether the empty view may appear, whether an open
     * conversation hides the list, and whether a selection is kept.
     */
    protected boolean portrait;
    /**
     * Keeps the conversationId argument from being acted on more than once; it is set only when
     * the argument's conversation is actually found.
     */
    protected boolean argumentHandled;
    protected boolean home;

    private static final String EXTRA_TEMPORARY_CONVERSATION = "hasTemporaryConversation";
    private static final String EXTRA_SELECTED_CONVERSATION = "selectedConversation";
    private static final String EXTRA_LOAD_CONVERSATION_LIST = "loadConversationList";
    private static final String EXTRA_HAS_CONVERSATION_LIST = "hasConversationList";

    /**
     * The id is read back by getPendingConversationId after a load finishes. A null id is still
     * stored under the key, and TextUtils.isEmpty then skips the selection.
     */
    public static ConversationListFragment newInstance(String conversationId) {
        ConversationListFragment fragment = new ConversationListFragment();
        Bundle args = new Bundle();
        args.putString("conversationId", conversationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ChatConversation selected = null;
        boolean showTemp = false;

        Logger.debug(TAG, "onCreate() was called: " + (state != null));

        // A saved list with items means the next load can use the cache. For example, with 3 saved
        // rows EXTRA_HAS_CONVERSATION_LIST is true, requiresServerUpdate becomes false, and
        // doInBackground reads ChatManager instead of the server.
        if (state != null) {
            selected = state.getParcelable(EXTRA_SELECTED_CONVERSATION);
            requiresServerUpdate = !state.getBoolean(EXTRA_HAS_CONVERSATION_LIST, false);
            restoring = true;
            showTemp = state.getBoolean(EXTRA_TEMPORARY_CONVERSATION, false);

            Logger.debug(TAG, "Requires Server Update? " + requiresServerUpdate);
        }

        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The flag handed to the adapter is true only in landscape outside alert style, the same
        // layout in which shouldSelectFirst and shouldReselectCurrent can pass.
        adapter = new ConversationListAdapter(getActivity(), !portrait && !isAlertStyle(), this);
        adapter.setSelectedConversation(selected);
        adapter.setPlaceholderShown(showTemp);
    }

    @Override protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        rootView = inflater.inflate(R.layout.fragment_chat_list, parent, false);
        if (rootView != null) {
            View emptyView = rootView.findViewById(R.id.empty_list_view);
            if (emptyView != null) {
                TextView title = (TextView) emptyView.findViewById(R.id.empty_list_title);
                TextView text = (TextView) emptyView.findViewById(R.id.empty_list_text);

                // The same "mraDisableIdx" flag also hides the new-conversation button in
                // setNewButtonVisible.
                if (AppConfig.getInstance().isEnabled("mraDisableIdx")) {
                    title.setText(R.string.no_conversations_title_no_idx);
                    text.setText(R.string.no_conversations_text_no_idx);
                }
            }

            View errorRetry = rootView.findViewById(R.id.error_retry_view);
            if (errorRetry != null) {
                errorRetry.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Retry loads with refreshFromServer false, so onPreExecute may switch to
                        // the loading panel; whether it reaches the server still depends on
                        // requiresServerUpdate.
                        TaskUtils.cancelTask(loadTask, true);
                        loadTask = new ConversationLoadTask(false);
                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }

            SwipeRefreshLayout swiper = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            if (swiper != null) {
                swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override public void onRefresh() {
                        // Forcing the flag makes doInBackground call the server. Passing true
                        // skips the delayed loading panel, because the swipe layout shows its own
                        // indicator, which setLoadingVisible later stops.
                        requiresServerUpdate = true;
                        loadConversations(true);
                    }
                });
            }

            recyclerView = (RecyclerView) rootView.findViewById(R.id.chat_conversation_list_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);

            // Only left swipes are handled, and each swiped holder goes to onConversationSwiped.
            ItemSwipeCallback callback = new ItemSwipeCallback(0, ItemTouchHelper.LEFT,
                    R.color.primary_color_dark,
                    R.drawable.icv_delete_white_24dp, new ItemSwipeCallback.SwipeListener() {
                @Override public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    ConversationListFragment.this.onConversationSwiped(viewHolder);
                }
            });

            new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);

            FloatingActionButton cancelButton = (FloatingActionButton) rootView.findViewById(R.id.btn_delete_cancel);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if (adapter != null) {
                            adapter.toggleMultiSelectMode(false);
                        }
                    }
                });
            }

            FloatingActionButton confirmButton = (FloatingActionButton) rootView.findViewById(R.id.btn_delete_confirm);
            if (confirmButton != null) {
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if (adapter != null) {
                            // The selected rows are sent to the server first, then multi-select is
                            // left. The cancel button passes false to the same toggle, so the two
                            // buttons end selection differently.
                            deleteConversationsOnServer(adapter.getSelectedConversations());
                            adapter.toggleMultiSelectMode(true);
                            updateEmptyState();
                        }
                    }
                });
            }

            FloatingActionButton newConversation = (FloatingActionButton) rootView.findViewById(R.id.btn_new_conversation);
            if (newConversation != null) {
                newConversation.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Asks whatever listens on the bus to start a new conversation; no
                        // conversation is attached.
                        AppEventBus.postEvent(new ChatListEvent(null, false));
                    }
                });
            }

            // After recreation the adapter already holds its data, so the panels are set directly
            // without waiting for a load.
            if (restoring) {
                setEmptyVisible(!hasConversations());
                setErrorVisible(false);
                setLoadingVisible(false);
                setListVisible(hasConversations());
                setNewButtonVisible(true);
                setRestoring(false);
            }

            // Outside alert style, a recreated instance without rows shows the empty view, which
            // setEmptyVisible still limits to portrait.
            if (state != null && !hasConversations() && !isAlertStyle()) {
                setEmptyVisible(true);
                setListVisible(false);
            }

            // Restart a load that was still pending when the state was saved
            if (state != null && state.getBoolean(EXTRA_LOAD_CONVERSATION_LIST, false)) {
                loadConversations(false);
            }
        }
        return rootView;
    }

    @Override public void onResume() {
        super.onResume();
        KeyboardHelper.hideKeyboard(getView());

        // Registered here and unregistered in onPause, so this fragment handles pushes only while
        // resumed; notifications for conversations already in the list are cleared because the
        // user can see them.
        PushManager.registerHandler(this, true);
        if (adapter != null && getActivity() != null && PushManager.hasNotificationsFor(adapter.getConversations())) {
            PushManager.clearConversationNotifications(getActivity(), adapter.getConversations());
        }
    }

    @Override public void onPause() {
        super.onPause();
        PushManager.unregisterHandler(this, true);
    }

    @Override public void onStart() {
        super.onStart();
        HsAnalytics.sendScreenView("conversation list");
    }

    @Override public void onStop() {
        super.onStop();
        // Any load still running is cancelled on stop; a load pending at save time is recorded by
        // onSaveInstanceState and restarted when the view is created again.
        TaskUtils.cancelTask(loadTask, true);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug(TAG, "onSaveInstanceState() was called");
        outState.putParcelable(EXTRA_SELECTED_CONVERSATION, adapter.getSelectedConversation());
        outState.putBoolean(EXTRA_HAS_CONVERSATION_LIST, adapter != null && adapter.getItemCount() > 0);
        outState.putBoolean(EXTRA_TEMPORARY_CONVERSATION, adapter != null && adapter.isPlaceholderShown());

        // The pending-load flag is stored only when the list is empty; a list that already has
        // rows is shown as restored without a reload.
        if (!hasConversations()) {
            outState.putBoolean(EXTRA_LOAD_CONVERSATION_LIST, TaskUtils.cancelTask(loadTask, false));
        }
    }

    @Override public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the dialog clears the home annotation; onDismiss, which follows both cancel
        // and other dismissals, drops the placeholder row.
        ChatManager.getInstance().setHomeAnnotation((HomeAnnotation) null);
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        removeTemporaryConversation();
    }

    @Override public boolean onBackKeyPressed() {
        if (rootView != null) {
            // The delete-confirm button is visible only in multi-select, so back leaves that mode
            // and is consumed; otherwise it returns false and the caller handles back.
            View cancelButton = rootView.findViewById(R.id.btn_delete_confirm);
            if (cancelButton != null && cancelButton.getVisibility() == View.VISIBLE) {
                onSelectionChanged(false, 0);
                if (adapter != null) {
                    adapter.toggleMultiSelectMode(false);
                }
                return true;
            }
        }
        return false;
    }

    @Override public int getFallbackStyle() {
        return R.id.chat_list_container;
    }

    @Override public int getTitleResId() {
        return R.string.chat_title;
    }

    @Override public String getFragmentTag() {
        return TAG;
    }

    /**
     * Adapter callback for entering or leaving multi-select. The list's tag records the mode, the
     * confirm button shows, the new-conversation button rotates into a cancel button, and
     * pull-to-refresh is disabled while selecting.
     */
    @Override public void onSelectionChanged(boolean inMultiSelectMode, int itemsRemoved) {
        if (recyclerView != null) {
            recyclerView.setTag(inMultiSelectMode);
        }

        FloatingActionButton cancelButton = (FloatingActionButton) rootView.findViewById(R.id.btn_delete_confirm);
        if (cancelButton != null) {
            if (inMultiSelectMode) {
                cancelButton.show();
            } else {
                cancelButton.hide();
            }
        }

        animateFabRotation(inMultiSelectMode);

        View swiper = rootView.findViewById(R.id.swipe_refresh_layout);
        if (swiper != null) {
            swiper.setEnabled(!inMultiSelectMode);
        }

        // A count is reported only when leaving the mode after deletions; for example, leaving
        // with itemsRemoved 3 shows the plural message with 3 and then rechecks the empty state.
        if (!inMultiSelectMode && itemsRemoved > 0) {
            CharSequence message = toWhiteText(BaseApplication
                    .getAppResources()
                    .getQuantityString(R.plurals.conversation_deleted, itemsRemoved, itemsRemoved));
            Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
            updateEmptyState();
        }
    }

    /**
     * The row is removed locally at once, but the server delete waits until the snackbar closes
     * without undo. The position is read before removal so undo can put the row back in the same
     * place.
     */
    protected void onConversationSwiped(final RecyclerView.ViewHolder viewHolder) {
        if (adapter != null) {
            final Resources res = BaseApplication.getAppResources();
            final CharSequence message = toWhiteText(res.getText(R.string.conversation_deleted));
            final int position = viewHolder.getAdapterPosition();
            final ChatConversation deletedItem = adapter.getConversations().get(position);

            final Snackbar deleteSnackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
            deleteSnackbar.setCallback(new Snackbar.Callback() {
                @Override public void onShown(Snackbar snackbar) {
                    super.onShown(snackbar);
                    updateEmptyState();
                }

                @Override public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    // Timeout, being replaced by another snackbar, or a dismissal in code commits
                    // the delete. A snackbar that the user swipes away, or one closed by its
                    // action, sends nothing to the server.
                    if (event == DISMISS_EVENT_TIMEOUT || event == DISMISS_EVENT_CONSECUTIVE || event == DISMISS_EVENT_MANUAL) {
                        deleteConversationsOnServer(deletedItem);
                    }
                }
            })
            .setActionTextColor(ContextCompat.getColor(getActivity(), R.color.primary_color))
            .setAction(R.string.undo_delete, new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Clearing the callback before the snackbar closes after its action stops
                    // onDismissed from deleting the restored row.
                    deleteSnackbar.setCallback((Snackbar.Callback) null);

                    if (adapter != null) {
                        adapter.insertConversation(deletedItem, position);
                    }

                    showConversation(deletedItem);

                    // A row restored at the top is scrolled into view, since it may sit above the
                    // visible area.
                    if (recyclerView != null && position == 0) {
                        recyclerView.scrollToPosition(0);
                    }

                    CharSequence restored = res.getText(R.string.conversation_restored);
                    CharSequence undoMessage = toWhiteText(restored);
                    Snackbar.make(rootView, undoMessage, Snackbar.LENGTH_SHORT).show();
                }
            });
            deleteSnackbar.show();
            // Removal happens after show() is called, and the onShown callback then runs
            // updateEmptyState against the reduced count. With one row left, the count becomes 0:
            // portrait shows the empty view and hides the list, while landscape keeps the list
            // panel.
            adapter.removeConversation(deletedItem);
        }
    }

    /**
     * Acts only when the adapter has no items; making a non-empty list visible again is left to
     * showConversation.
     */
    protected void updateEmptyState() {
        boolean isEmpty = adapter.getItemCount() <= 0;
        if (isEmpty) {
            setListVisible(!portrait);
            setEmptyVisible(portrait);
            AppEventBus.postEvent(new ChatListEvent(true, false));
        }
    }

    /**
     * Mirror of updateEmptyState, used after an undo: with at least one item the list returns and
     * the restored conversation is announced on the bus.
     */
    protected void showConversation(ChatConversation deletedItem) {
        boolean isEmpty = adapter.getItemCount() <= 0;
        if (!isEmpty) {
            setListVisible(true);
            setEmptyVisible(false);
            AppEventBus.postEvent(new ChatListEvent(true, true, deletedItem));
        }
    }

    /**
     * A null or empty argument does nothing. The delete runs through execute(), the default serial
     * executor, and then starts a reload with refreshFromServer true. requiresServerUpdate is not
     * changed here, so that reload uses the server or the cache according to its current value.
     */
    protected void deleteConversationsOnServer(final ChatConversation... conversations) {
        if (conversations != null && conversations.length > 0) {
            Logger.debug(TAG, "Starting server delete request");
            new AsyncTask<Void, Void, Void>() {
                @Override protected Void doInBackground(Void... voids) {
                    ChatService.create().deleteConversations(conversations);
                    return null;
                }

                @Override protected void onPostExecute(Void aVoid) {
                    TaskUtils.cancelTask(loadTask, true);
                    loadTask = new ConversationLoadTask(true);
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }.execute();
        }
    }

    private void animateFabRotation(final boolean visible) {
        final View addButton = rootView.findViewById(R.id.btn_new_conversation);
        final View cancelButton = rootView.findViewById(R.id.btn_delete_cancel);
        if (addButton != null && cancelButton != null) {
            // Rotates the new-conversation button from 0 to 225 degrees over 300 ms when entering
            // multi-select, and back when leaving. The button swap happens at the end of the
            // animation when entering and at the start when leaving, so the add button is visible
            // while it turns.
            ObjectAnimator animator = ObjectAnimator.ofFloat(addButton, "rotation", visible ? 0f : 225f, visible ? 225f : 0f);
            animator.setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {
                    if (!visible) {
                        addButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.GONE);
                    }
                }

                @Override public void onAnimationEnd(Animator animation) {
                    if (visible) {
                        addButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override public void onAnimationCancel(Animator animation) { }
                @Override public void onAnimationRepeat(Animator animation) { }
            });
            animator.start();
        }
    }

    /**
     * Every snackbar message in this class passes through here; the text is inserted into the font
     * tag as it is and parsed as HTML.
     */
    protected CharSequence toWhiteText(CharSequence text) {
        return Html.fromHtml("<font color=\"#ffffff\">" + text + "</font>");
    }

    /*
     * Events
     */

    public void onEvent(ChatStatusEvent event) {
        Logger.debug(TAG, "ChatMessageEvent: " + event.isRefresh() + " " + event.isNewConversation() + " " + event.isUpdated());
        // Events are ignored while a placeholder row is shown. A refresh for a new or updated
        // conversation forces a server reload. A conversation marked read only refreshes the
        // selected row. Any other change that carries a conversation moves it in the adapter and
        // scrolls to the top.
        if (adapter == null || !adapter.isPlaceholderShown()) {
            if (event.isRefresh() && (event.isNewConversation() || event.isUpdated())) {
                requiresServerUpdate = true;
                TaskUtils.cancelTask(loadTask, true);
                loadTask = new ConversationLoadTask(true);
                loadTask.executeOnExecutor(ConversationLoadTask.THREAD_POOL_EXECUTOR);
            } else if (event.isConversationChanged()) {
                if (event.isMarkedAsRead()) {
                    Logger.debug(TAG, "Updating conversation after it was marked as read");
                    adapter.refreshSelectedItem();

                } else if (adapter.isPlaceholderShown()) {
                    adapter.removePlaceholderConversations();
                    adapter.notifyDataSetChanged();

                } else if (event.getConversation() != null) {
                    adapter.refreshSelectedItem();
                    adapter.moveConversation(event.getConversation());
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }
            }
        }
    }

    public boolean hasConversations() {
        // Counts the adapter's conversation list, while updateEmptyState and showConversation use
        // getItemCount instead.
        return adapter != null && adapter.getConversations().size() > 0;
    }

    public boolean isDeleteMode() {
        return adapter != null && adapter.hasSelectedConversation();
    }

    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    /**
     * Makes this list the screen's root: it is added to its container without a back stack
     * entry, so back does not pop it.
     */
    public void markAsHome() {
        home = true;
    }

    @Override public boolean isCancelableOnOutside() {
        // A home list can never be closed by a touch outside it, whatever the base class allows.
        return !home && super.isCancelableOnOutside();
    }

    /**
     * In portrait an open conversation covers the list, so the list panel is hidden while one is
     * shown; in landscape the list stays beside it.
     */
    public void setShowingConversation(boolean showingConversation) {
        if (portrait) {
            setListVisible(!showingConversation);
        }
    }

    public void setRequiresServerUpdate(boolean update) {
        requiresServerUpdate = update;
    }

    public void refresh() {
        loadConversations(false);
    }

    /**
     * Loads run on the thread pool executor, so they are not queued behind a delete task running
     * on the serial executor.
     */
    public void loadConversations(boolean refreshFromServer) {
        TaskUtils.cancelTask(loadTask, true);
        loadTask = new ConversationLoadTask(refreshFromServer);
        loadTask.executeOnExecutor(ConversationLoadTask.THREAD_POOL_EXECUTOR);
    }

    public void selectConversation(ChatConversation conversation) {
        // A selection is recorded only in landscape, where the list stays beside the open
        // conversation.
        if (!portrait && adapter != null) {
            adapter.setSelectedConversation(conversation);
        }
    }

    public void refreshList(boolean fromServer) {
        Logger.debug(TAG, "updateList(" + fromServer + ")");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void scrollToTop() {
        if (adapter != null) {
            // Adds the new-conversation placeholder row and then smooth-scrolls to the first row.
            adapter.addNewConversationPlaceholder();
            recyclerView.smoothScrollToPosition(0);
        }
    }

    public void removeTemporaryConversation() {
        if (adapter != null && adapter.isPlaceholderShown()) {
            adapter.removePlaceholderConversations();
            // After the placeholder is removed, the empty view and the list swap according to
            // whether any real conversations remain.
            setEmptyVisible(!hasConversations());
            setListVisible(hasConversations());
        }
    }

    protected void setLoadingVisible(boolean isVisible) {
        if (rootView != null) {
            View loading = rootView.findViewById(android.R.id.progress);
            if (loading != null) {
                animateVisibility(loading, isVisible);
            }

            SwipeRefreshLayout refresher = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            if (refresher != null) {
                // Every call stops the pull-to-refresh indicator, including calls that show the
                // loading panel.
                refresher.setRefreshing(false);
            }
        }
    }

    protected void setEmptyVisible(final boolean isVisible) {
        if (rootView != null) {
            View emptyView = rootView.findViewById(R.id.empty_list_view);
            if (emptyView != null) {
                // The empty view can appear only in portrait; in landscape every call hides it.
                animateVisibility(emptyView, isVisible && portrait);
            }
        }
    }

    public void setListVisible(final boolean isVisible) {
        if (rootView != null) {
            View listPanel = rootView.findViewById(R.id.swipe_refresh_layout);
            if (listPanel != null) {
                animateVisibility(listPanel, isVisible);
            }
        }
    }

    protected void setErrorVisible(boolean isVisible) {
        if (rootView != null) {
            View errorPanel = rootView.findViewById(R.id.error_retry_view);
            if (errorPanel != null) {
                animateVisibility(errorPanel, isVisible);
            }
        }
    }

    protected void setNewButtonVisible(boolean isVisible) {
        if (rootView != null) {
            FloatingActionButton newCard = (FloatingActionButton) rootView.findViewById(R.id.btn_new_conversation);
            if (newCard != null) {
                if (AppConfig.getInstance().isEnabled("mraDisableIdx")) {
                    newCard.setVisibility(View.GONE);
                } else {
                    if (isVisible) {
                        newCard.show();
                    } else {
                        newCard.hide();
                    }
                }
            }
        }
    }

    private void animateVisibility(final View view, final boolean isVisible) {
        // Fades alpha over 275 ms. A view being shown becomes VISIBLE when the fade starts, and a
        // view being hidden becomes GONE only when the fade ends. setListener replaces any
        // listener left on the view's animator from an earlier call.
        view.animate()
                .alpha(isVisible ? 1f : 0f)
                .setDuration(275)
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {
                        if (isVisible) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override public void onAnimationEnd(Animator animation) {
                        if (!isVisible) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    @Override public void onAnimationCancel(Animator animation) { }
                    @Override public void onAnimationRepeat(Animator animation) { }
                })
                .start();
    }

    /*
     * Protected
     */

    protected void handleAuthError(ChatAuthenticationException e) {
        // Onboarding starts only while the fragment still has a view and an activity.
        if (getView() != null && getActivity() != null) {
            ChatManager.startOnBoarding(getActivity(), e, true);
        }
    }

    /*
     * Inner classes
     */

    class ConversationLoadTask extends AsyncTask<Void, Void, List<ChatConversation>> {
        /**
         * Written on the background thread and read in handleResult on the main thread; it is set
         * only when the server response reports an error.
         */
        private Exception exception;
        private boolean refreshFromServer;

        public ConversationLoadTask(boolean refreshFromServer) {
            this.refreshFromServer = refreshFromServer;
        }

        @Override protected void onPreExecute() {
            Logger.debug(TAG, "Requires Server Update (Background)? " + requiresServerUpdate);
            // Loads that do not come from a pull-to-refresh switch to the loading panel after 250
            // ms, but only if TaskUtils.cancelTask(this, false) returns true. The same call
            // decides the pending-load flag saved in onSaveInstanceState.
            if (!refreshFromServer) {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        if (TaskUtils.cancelTask(ConversationLoadTask.this, false)) {
                            setEmptyVisible(false);
                            setErrorVisible(false);
                            setListVisible(false);
                            setLoadingVisible(true);
                        }
                    }
                }, 250);
            }
        }

        @Override protected List<ChatConversation> doInBackground(Void... voids) {
            List<ChatConversation> results = null;
            // There are three server outcomes: a value with no error returns the list and clears
            // the flag, an error sets exception and returns null, and no error with a null value
            // returns null without an exception. Both null cases lead to the error panel.
            if (requiresServerUpdate) {

                OperationResult<List<ChatConversation>> response = ChatService.create().getConversations();
                if (!response.hasError() && response.getValue() != null) {
                    requiresServerUpdate = false;
                    results = response.getValue();
                } else if (response.hasError()) {
                    exception = response.getError();
                }

            } else {
                results = ChatManager.getInstance().getConversations();
            }

            return results;
        }

        @Override protected void onPostExecute(List<ChatConversation> conversations) {
            handleResult(conversations);
        }

        protected void handleResult(List<ChatConversation> conversations) {
            setLoadingVisible(false);
            // An authentication failure starts onboarding and leaves the other panels and loadTask
            // untouched.
            if (exception != null && exception instanceof ChatAuthenticationException) {
                handleAuthError((ChatAuthenticationException) exception);
            } else {
                // In landscape outside alert style, with nothing selected and a non-empty result,
                // the first conversation is announced for selection.
                if (conversations != null && shouldSelectFirst(conversations)) {
                    AppEventBus.postEvent(new ChatListEvent(true, conversations.size() > 0, conversations.get(0)));
                    Logger.debug(TAG, "Selecting first conversation in list after successful load");
                } else {
                    // The event reports whether a list arrived and whether it has rows; for
                    // example, a failed load posts false and false.
                    AppEventBus.postEvent(new ChatListEvent(conversations != null, (conversations != null && conversations.size() > 0)));
                }

                if (conversations != null) {
                    setErrorVisible(false);
                    // With 0 rows in portrait outside alert style, the empty view shows and the
                    // list hides; in landscape the list panel stays, since the list sits beside a
                    // conversation pane.
                    setEmptyVisible(conversations.size() == 0 && !isAlertStyle());
                    setListVisible(conversations.size() > 0 || isAlertStyle() || !portrait);
                    setNewButtonVisible(true);
                    refreshList(refreshFromServer);

                    String conversationId = getPendingConversationId();
                    // A server refresh in landscape with a selection refreshes that row. Otherwise
                    // an unhandled conversationId argument is looked up in the ChatManager cache
                    // and selected.
                    if (shouldReselectCurrent()) {
                        adapter.refreshSelectedItem();
                        ChatNotifier.getInstance().requestRefresh(false);
                        Logger.debug(TAG, "Updating the currently selected conversation in list");
                    } else if (!TextUtils.isEmpty(conversationId)) {
                        selectPendingConversation(ChatManager.getInstance().findConversationById(conversationId));
                    }

                } else {
                    // A null result, from an error or a missing value, shows the retry panel in
                    // place of the list.
                    setListVisible(false);
                    setErrorVisible(true);
                }
                loadTask = null;
            }
        }

        private boolean shouldSelectFirst(List<ChatConversation> conversations) {
            // Auto-selection needs landscape, no alert style, no current selection and at least
            // one conversation.
            return !adapter.hasSelectedConversation() && conversations != null && conversations.size() > 0 && !portrait && !isAlertStyle();
        }

        private boolean shouldReselectCurrent() {
            return adapter.hasSelectedConversation() && refreshFromServer && !portrait;
        }

        private String getPendingConversationId() {
            // The argument keeps being returned on each load until a matching conversation has
            // been selected.
            if (!argumentHandled && getArguments() != null && getArguments().containsKey("conversationId")) {
                return getArguments().getString("conversationId");
            }
            return null;
        }

        private void selectPendingConversation(ChatConversation conversation) {
            if (conversation != null) {
                // The event says whether this conversation is already the selected one.
                // argumentHandled is set only here, so an id that is not yet in the cache is tried
                // again after the next load.
                AppEventBus.postEvent(new ChatListEvent(conversation, conversation.equals(adapter.getSelectedConversation())));
                selectConversation(conversation);
                argumentHandled = true;
            }
        }
    }
}
