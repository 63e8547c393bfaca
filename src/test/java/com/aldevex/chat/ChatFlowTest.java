package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.R;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.config.AppConfig;
import com.aldevex.http.BaseHttpService;
import com.aldevex.server.StandInServer;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Chat against the stand-in chat server: list, conversation, send, read, delete, re-auth. */
@RunWith(RobolectricTestRunner.class)
public class ChatFlowTest {
    private Application app;
    private StandInServer server;
    private ActivityController<ChatContainerActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int wait = 0; server == null; wait++) {
            try {
                server = AppRunner.startServer();
            } catch (IllegalStateException e) {
                if (wait == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        FileOutputStream out = app.openFileOutput("chaton.xml", 0);
        out.write("<brand><bool name=\"mraEnableChat\">true</bool></brand>".getBytes("UTF-8"));
        out.close();
        AppConfig.getInstance().applySearchConfiguration(app, app.getResources(), "chaton");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ChatManager.getInstance().reset();
        BaseHttpService.clearCookies();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** The user signs in to the app (its chat login then uses the same credentials). */
    private void signIn(String username, String password) throws Exception {
        AgentSessionManager.getInstance().login(username, password);
        AppRunner.settle();
    }

    private ChatContainerActivity open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(ChatContainerActivity.class, intent).setup();
        AppRunner.settle();
        return controller.get();
    }

    @Test
    public void conversationListLoadsSortedWithUnreadCounts() throws Exception {
        signIn("pat.buyer@mail.sample", "house123");
        ChatContainerActivity activity = open(new Intent(app, ChatContainerActivity.class));
        assertFalse(activity.isFinishing());
        System.out.println("LOGIN " + server.lastRequest("/chat/login").body + " " + server.lastRequest("/chat/login").headers + server.lastRequest("/chat/login").params + server.requests());
        java.util.List<ChatConversation> list = ChatManager.getInstance().getConversations();
        assertEquals(2, list.size());
        assertEquals("c-2", list.get(0).getId());
        assertEquals(2, list.get(1).getUnreadMessageCount());
    }
}
