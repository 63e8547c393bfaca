package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.R;
import com.aldevex.activities.ChatContainerTabletActivity;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.chat.adapters.ConversationListAdapter;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.http.BaseHttpService;
import com.aldevex.fragments.ConversationListFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** On a tablet the chat screen shows the conversation list beside the conversation pane. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h600dp")
public class ChatTabletTest {
    /**
     * Created with the test instance; JUnit makes a new instance for each test, so each test gets
     * its own server.
     */
    private final StandInServer server = AppRunner.startServer();
    private ActivityController<ChatContainerTabletActivity> controller;

    @After
    public void tearDown() {
        // a chat screen left open would keep later tests' pushes from notifying
        controller.pause().stop().destroy();
        server.stop();
    }

    private ChatContainerTabletActivity open() throws Exception {
        controller = Robolectric.buildActivity(ChatContainerTabletActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatContainerTabletActivity.class)).setup().visible();
        AppRunner.settle();
        return controller.get();
    }

    @Test
    public void theListLoadsTheUsersConversations() throws Exception {
        // The chat state and cookies are cleared and the login done before open, so the list loads
        // this user's conversations.
        ChatManager.getInstance().reset();
        BaseHttpService.clearCookies();
        AgentSessionManager.getInstance().login("terry.trial@mail.sample", "trial123");
        ChatContainerTabletActivity chat = open();
        RecyclerView rows = (RecyclerView) chat.findViewById(R.id.chat_conversation_list_view);
        // This user has exactly one conversation, with id c-3.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("c-3", ChatManager.getInstance().getConversations().get(0).getId());
    }

    @Test
    public void conversationListOpensInItsPaneBesideTheConversation() throws Exception {
        ChatContainerTabletActivity chat = open();

        // If more than one list fragment is found, the last one wins.
        Fragment list = null;
        for (Fragment f : chat.getFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment) {
                list = f;
            }
        }
        assertNotNull(list);
        // The list fragment's view must be placed in the list container, not in the message
        // container.
        assertEquals(R.id.chat_list_container, ((View) list.getView().getParent()).getId());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_message_container).getVisibility());
    }

    /** The user signs in afresh to the app, whose chat then signs in with the same credentials. */
    private void signIn(String username, String password) throws Exception {
        ChatManager.getInstance().reset();
        BaseHttpService.clearCookies();
        ChatFlowTest.signIn(username, password);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.chat_title)).getText().toString();
    }

    @Test
    public void aLongPressBelowTheNewConversationRowSelectsThePressedConversation() throws Exception {
        signIn("pat.buyer@mail.sample", "house123");
        ChatContainerTabletActivity chat = open();
        // the list's "New Message" row at its top, above Lee and Dana
        ((ConversationListFragment) FragmentUtil.findFragment(chat.getFragmentManager(), ConversationListFragment.TAG)).scrollToTop();
        AppRunner.settle();
        RecyclerView rows = (RecyclerView) chat.findViewById(R.id.chat_conversation_list_view);
        // Child 0 is the "New Message" row, so child 1 is the first conversation.
        View lee = rows.getChildAt(1);
        assertEquals("Lee Neighbor", title(lee));
        lee.performLongClick();
        AppRunner.settle();

        ChatConversation[] selected = ((ConversationListAdapter) rows.getAdapter()).getSelectedConversations();
        // The long-pressed row's conversation must be the one selected, not one offset by the
        // header row.
        assertEquals("c-2", selected[0].getId());
    }

    @Test
    public void aMessageWrittenToAnOlderConversationMovesItsRowAboveTheOthers() throws Exception {
        signIn("pat.buyer@mail.sample", "house123");
        ChatContainerTabletActivity chat = open();
        RecyclerView rows = (RecyclerView) chat.findViewById(R.id.chat_conversation_list_view);
        rows.getChildAt(1).performClick(); // Dana
        AppRunner.settle();
        ((TextView) chat.findViewById(R.id.action_edit_text)).setText("Is the roof new?");
        chat.findViewById(R.id.send_button).performClick();
        AppRunner.settle();

        // After the send, the conversation just written to leads the list and the other one moves
        // down.
        assertEquals("Dana Whitfield", title(rows.getChildAt(0)));
        assertEquals("Lee Neighbor", title(rows.getChildAt(1)));
    }
}
