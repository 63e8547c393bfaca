package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.aldevex.AppRunner;
import com.aldevex.R;
import com.aldevex.activities.ChatContainerTabletActivity;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.http.BaseHttpService;
import com.aldevex.fragments.ConversationListFragment;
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
     * An instance field, so JUnit's new instance per test gives every test its own server, which
     * tearDown stops.
     */
    private final StandInServer server = AppRunner.startServer();
    private ActivityController<ChatContainerTabletActivity> controller;

    @After
    public void tearDown() {
        // a chat screen left open would keep later tests' pushes from notifying
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * setup() and visible() take the activity through its start-up and attach its views. settle()
     * then lets the conversation loading finish before any assertions run.
     */
    private ChatContainerTabletActivity open() throws Exception {
        controller = Robolectric.buildActivity(ChatContainerTabletActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatContainerTabletActivity.class)).setup().visible();
        AppRunner.settle();
        return controller.get();
    }

    @Test
    public void theListLoadsTheUsersConversations() throws Exception {
        // Clearing the chat singleton and the cookies first means the list can only come from this
        // login, and not from state left by an earlier test.
        ChatManager.getInstance().reset();
        BaseHttpService.clearCookies();
        AgentSessionManager.getInstance().login("terry.trial@mail.sample", "trial123");
        ChatContainerTabletActivity chat = open();
        RecyclerView rows = (RecyclerView) chat.findViewById(R.id.chat_conversation_list_view);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("c-3", ChatManager.getInstance().getConversations().get(0).getId());
    }

    @Test
    public void conversationListOpensInItsPaneBesideTheConversation() throws Exception {
        ChatContainerTabletActivity chat = open();

        Fragment list = null;
        // Scans every attached fragment and keeps the last ConversationListFragment found. It
        // stays null if none is present.
        for (Fragment f : chat.getFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment) {
                list = f;
            }
        }
        assertNotNull(list);
        // The list view's parent must be the list container, which proves it sits in its own pane
        // and does not replace the message pane.
        assertEquals(R.id.chat_list_container, ((View) list.getView().getParent()).getId());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_message_container).getVisibility());
    }
}
