/*
 * Drives a RecyclerView of the chat manager's conversations. It tracks one selected conversation
 * and, separately, a set of checked row positions used in multi-select mode. Row taps arrive from
 * ConversationViewHolder through onItemClick and onItemLongClick, which change the selection, post
 * ChatListEvent on the app event bus and call SelectionListener when multi-select mode flips. A
 * new-conversation placeholder row can be inserted at position 0 and is removed before a real row
 * is chosen. The selection highlight is drawn only when the adapter was built as selectable.
 */
package com.aldevex.chat.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.AppEventBus;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter for the list of chat conversations
 */
public class ConversationListAdapter extends RecyclerView.Adapter<ConversationViewHolder> implements ConversationViewHolder.ItemClickListener {
    public static final String TAG = ConversationListAdapter.class.getSimpleName();

    // data
    private Context context;
    /**
     * Taken from ChatManager at construction, so the rows follow whatever that list holds.
     */
    private List<ChatConversation> conversations;
    private ChatParticipant currentUser;

    // selectable
    private List<Integer> selectedPositions;
    private ChatConversation selectedConversation;
    private boolean multiSelectMode;
    private boolean selectable;
    /**
     * Set while the placeholder row sits at position 0; onBindViewHolder uses it to highlight that
     * row.
     */
    private boolean placeholderShown;

    private SelectionListener selectionListener;


    public interface SelectionListener {
        void onSelectionChanged(boolean multiSelectMode, int selectedItems);
    }

    public ConversationListAdapter(Context context, boolean selectable, SelectionListener selectionListener) {
        this.context = context;
        selectedPositions = new ArrayList<>();
        currentUser = ChatManager.getInstance().getCurrentUser();
        conversations = ChatManager.getInstance().getConversations();
        this.selectable = selectable;
        this.selectionListener = selectionListener;
    }

    public List<ChatConversation> getConversations() {
        return conversations;
    }

    public void addNewConversationPlaceholder() {

        // A second call while the placeholder is shown does nothing, so this method never adds two
        // placeholders.
        if (!placeholderShown) {
            ChatConversation conversation = ChatConversation.getNewConversationPlaceholder();

            int lastSelectedIndx = indexOfConversation(selectedConversation);
            // Clearing the field first makes setSelectedConversation find no old row, so it
            // refreshes only the placeholder row; the old row was already refreshed just above.
            selectedConversation = null;
            notifyItemChanged(lastSelectedIndx);

            // Inserted before setSelectedConversation so that indexOfConversation finds it at 0;
            // otherwise the index would be -1 and a selectable adapter would not select it.
            conversations.add(0, conversation);
            setSelectedConversation(conversation);
            placeholderShown = true;
            notifyItemInserted(0);
        }
    }

    public void removePlaceholderConversations() {
        Iterator<ChatConversation> it = conversations.iterator();
        int location = 0;
        while (it.hasNext()) {
            ChatConversation conversationTemp = it.next();
            if (conversationTemp.isPlaceholderConversation()) {
                it.remove();
                notifyItemRemoved(location);
            }
            location++;
        }
        // After removal the top row becomes the selection; when the list is empty the selection is
        // left as it was.
        if (conversations.size() > 0) {
            setSelectedConversation(conversations.get(0));
        }

        placeholderShown = false;
    }

    public boolean isPlaceholderShown() {
        return placeholderShown;
    }

    public void setPlaceholderShown(boolean placeholderShown) {
        this.placeholderShown = placeholderShown;
    }

    public boolean hasSelectedConversation() {
        return selectedConversation != null;
    }

    public void setSelectedConversation(ChatConversation conversation) {

        // In a selectable list, a conversation not in the list is ignored and the current
        // selection is kept. Both the old and the new row are refreshed so the highlight moves.
        // Without selectable, only the field is set, since no highlight is drawn.
        if (selectable) {
            int newIndex = indexOfConversation(conversation);
            int oldIndex = indexOfConversation(selectedConversation);
            if (newIndex > -1) {
                notifyItemChanged(oldIndex);
                selectedConversation = conversation;
                notifyItemChanged(newIndex);
            }
        } else {
            this.selectedConversation = conversation;
        }
    }

    /**
     * Returns null, not an empty array, when nothing is checked. Entries follow the order in which
     * rows were checked, until removeSelectedConversations sorts the positions.
     */
    public ChatConversation[] getSelectedConversations() {

        ChatConversation[] selected = null;

        if (selectedPositions.size() > 0) {
            selected = new ChatConversation[selectedPositions.size()];
            for (int position = 0; position < selectedPositions.size(); position++) {
                selected[position] = getConversationAt(selectedPositions.get(position));
            }
        }

        return selected;
    }

    public void removeConversation(ChatConversation conversation) {

        int position = indexOfConversation(conversation);
        if (position > -1) {

            // The selection moves before the row is removed so that indexes still match. With
            // three rows and the selected one at 2, nextIndex is 3, which is past the end, so row
            // 1 becomes selected and an event announces it.
            if (selectable
                && getItemCount() > 1
                && position == indexOfConversation(selectedConversation)) {
                int nextIndex = position + 1;
                if (nextIndex >= getItemCount()) {
                    nextIndex = position - 1;
                }
                ChatConversation nextConversation = getConversationAt(nextIndex);
                setSelectedConversation(nextConversation);
                // post event
                AppEventBus.postEvent(new ChatListEvent(nextConversation, false));
            }

            conversations.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void insertConversation(ChatConversation conversation, int atPosition) {
        // Negative positions and conversations already present are ignored; a position past the
        // end throws from List.add.
        if (atPosition > -1 && !conversations.contains(conversation)) {
            conversations.add(atPosition, conversation);
            notifyItemInserted(atPosition);
        }
    }

    public void moveConversation(ChatConversation conversation) {
        // Acts only in a selectable list, and only when both the moved and the selected
        // conversation are found.
        if (selectable) {
            int newIndex = indexOfConversation(conversation);
            int oldIndex = indexOfConversation(selectedConversation);
            // The shared list is already re-sorted, so its old position is gone: every row is
            // rebound.
            if (newIndex > -1 && oldIndex > -1) {
                notifyDataSetChanged();
            }
        }
    }

    public void refreshSelectedItem() {
        int position = indexOfConversation(selectedConversation);
        if (position > -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * Null maps to -1, so a missing selection is treated like a conversation not in the list;
     * matching uses the conversation's equals.
     */
    public int indexOfConversation(ChatConversation conversation) {
        return conversation != null ? conversations.indexOf(conversation) : -1;
    }

    public ChatConversation getSelectedConversation() {
        return selectedConversation;
    }

    public ChatConversation getConversationAt(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return index < conversations.size() && index >= 0 ? conversations.get(index) : null;
    }

    public void toggleMultiSelectMode(boolean clearAndSendCallback) {

        multiSelectMode = !multiSelectMode;
        Logger.debug(TAG, "Conversations size: " + conversations.size());

        // refresh visible views
        if (conversations.size() > 0) {
            // A non-empty payload routes these rows to the three-argument onBindViewHolder, which
            // updates only the checkbox instead of rebinding the text.
            List<Object> list = new ArrayList<>();
            list.add(true);
            notifyItemRangeChanged(0, conversations.size(), list);
        }

        int selectedCount = 0;

        if (clearAndSendCallback) {
            // Read before removal, so the listener hears how many rows were deleted; without
            // clearAndSendCallback it gets 0.
            selectedCount = selectedPositions.size();
            removeSelectedConversations();
        }

        // Leaving the mode forgets the checked rows; entering it keeps any already toggled, which
        // onItemLongClick relies on.
        if (!multiSelectMode) {
            selectedPositions.clear();
        }

        // fire the callback regardless
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(multiSelectMode, selectedCount);
        }
    }

    protected void removeSelectedConversations() {

        if (selectedPositions.size() > 0) {
            // Checked against the selected row's index before any row is removed.
            boolean removeCurrent = selectedPositions.contains(indexOfConversation(selectedConversation));

            // sort selected positions numerically
            Collections.sort(selectedPositions);
            // Removing from the highest index down keeps lower indexes valid: checked rows [4, 1]
            // sort to [1, 4], row 4 goes first, and row 1 still points at the same conversation.
            // position is an int, so List.remove removes by index.
            for (int loc = selectedPositions.size() - 1; loc >= 0; loc--) {
                int position = selectedPositions.get(loc);
                conversations.remove(position);
                notifyItemRemoved(position);
            }
            // When the open conversation was among those deleted, the new top row becomes selected
            // and is announced.
            if (selectable && removeCurrent && conversations.size() > 0) {
                ChatConversation nextConversation = conversations.get(0);
                setSelectedConversation(nextConversation);
                AppEventBus.postEvent(new ChatListEvent(nextConversation, false));
            }
        }
    }

    private void toggleSelection(int position) {
        // toggle selection
        if (selectedPositions.contains(position)) {
            // Boxed so that List.remove(Object) removes the value rather than the element at that
            // index.
            selectedPositions.remove(Integer.valueOf(position));
        } else {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_chat_item, viewGroup, false);
        return new ConversationViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder viewHolder, int position) {

        // latest chat
        ChatConversation conversation = conversations.get(position);
        // Unread conversations show their title, last message and timestamp in bold.
        int textStyle = conversation.hasUnreadMessages() ? Typeface.BOLD : Typeface.NORMAL;

        if (viewHolder.itemView != null) {
            // Row 0 is highlighted while the placeholder is shown, and any row whose conversation
            // equals the selected one.
            viewHolder.itemView.setSelected(selectable
                                            && (conversation.equals(selectedConversation)
                                                || (position == 0 && placeholderShown)));
        }

        TextView titleText = viewHolder.titleText;
        if (titleText != null) {
            titleText.setText(conversation.getConversationTitle(currentUser));
            titleText.setTypeface(null, textStyle);
        }

        TextView msgText = viewHolder.messageText;
        if (msgText != null) {
            msgText.setText(conversation.getLastMessageText());
            msgText.setTypeface(null, textStyle);
        }
        TextView timestampText = viewHolder.timestampText;
        if (timestampText != null) {
            timestampText.setText(conversation.getTimeStamp());
            timestampText.setTypeface(null, textStyle);
        }


        CheckBox checkbox = viewHolder.checkbox;
        if (checkbox != null) {
            checkbox.setVisibility(multiSelectMode ? View.VISIBLE : View.GONE);
            // The checked state comes from selectedPositions by row index, so it is reset on every
            // bind for recycled holders.
            checkbox.setChecked(selectedPositions.contains(position));
        }
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder viewHolder, int position, List payload) {
        // Any non-empty payload, such as the one from toggleMultiSelectMode, takes the
        // checkbox-only path; otherwise a full bind runs.
        if (payload != null && payload.size() > 0) {
            CheckBox checkbox = viewHolder.checkbox;
            if (checkbox != null) {
                checkbox.setVisibility(multiSelectMode ? View.VISIBLE : View.GONE);
                checkbox.setChecked(selectedPositions.contains(position));
            }
        } else {
            onBindViewHolder(viewHolder, position);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Logger.debug(TAG, "View was selected at position " + String.valueOf(position));
        ChatConversation conversation = getConversationAt(position);

        // In multi-select mode a tap only toggles the row's check.
        if (multiSelectMode) {
            toggleSelection(position);
        } else if (conversation != null
                   && !conversation.isPlaceholderConversation()
                   && (!selectable || !conversation.equals(selectedConversation))) {
            // A tap on a missing or placeholder row, or on the row already selected in a
            // selectable list, does nothing. Otherwise a shown placeholder is removed before the
            // tapped conversation is selected by object, so the index shift does not matter.
            if (isPlaceholderShown()) {
                removePlaceholderConversations();
            }

            setSelectedConversation(conversation);
            // Cached messages are dropped when chat is enabled.
            if (ChatManager.getInstance().isChatEnabled()) {
                conversation.setMessages(null);
            }
            // dismiss keyboard
            KeyboardHelper.hideKeyboard(view);
            // post event
            AppEventBus.postEvent(new ChatListEvent(conversation, false));

            // log analytics event
            HsAnalytics.logEvent("chat", "open a chat", "from conversation list");
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        Logger.debug(TAG, "View was long pressed at position " + String.valueOf(position));

        // remove placeholder as needed and update setting the correct selection as needed
        if (placeholderShown) {
            // Removing the placeholder also selects the new top row, and the event announces that
            // conversation, or null when none is left.
            removePlaceholderConversations();
            // The placeholder sat at row 0, so the pressed row has moved up by one.
            if (position > 0) {
                position--;
            }
            ChatConversation nextSelection = conversations.size() > 0
                                             ? conversations.get(0)
                                             :
                                             null;
            AppEventBus.postEvent(new ChatListEvent(nextSelection, false));
        }

        // toggle selection
        toggleSelection(position);

        // A long press outside multi-select mode enters it without clearing, so the pressed row
        // stays checked; inside the mode a long press only toggles the row.
        if (!multiSelectMode) {
            toggleMultiSelectMode(false);
        }
    }


}
