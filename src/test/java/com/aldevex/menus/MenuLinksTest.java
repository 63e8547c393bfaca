/*
 * Checks how the map activity acts on DeepLink values, and how removing the preferred agent runs
 * through the server's brand prompt. Each test starts the StandInServer and resets the bus, then
 * opens the map itself through openMap. So tearDown only destroys a controller that was actually
 * built. Links are built from the app's deep_link_scheme string. They are handed in through
 * DeepLinkHandlerActivity's intent or posted as sticky events, and the map must consume them.
 */
package com.aldevex.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.DeepLinkHandlerActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.events.AppEventBus;
import com.aldevex.fragments.AgentProfileFragment;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.BrandPromptFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.OnboardingTutorialOverlayFragment;
import com.aldevex.models.DeepLink;
import com.aldevex.server.StandInServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The map screen's deep links (tutorial, share, chat) and the brand prompt from the agent profile.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuLinksTest {
    private Application app;
    private StandInServer server;
    private ActivityController<MapActivity> controller;
    private MapActivity map;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppRunner.startServer();
        AppEventBus.resetBus();
    }

    @After
    public void tearDown() {
        try {
            // controller stays null when a test fails before openMap runs.
            if (controller != null) controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    private void openMap(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        map = controller.get();
        AppRunner.settle();
    }

    private <T extends BaseDialogFragment> T shownFragment(String tag) {
        T fragment = FragmentUtil.findFragment(map.getFragmentManager(), tag);
        assertNotNull(tag + " not shown", fragment);
        return fragment;
    }

    private static View content(BaseDialogFragment fragment) {
        // A fragment shown as a dialog has no view of its own, so its dialog window's decor view
        // is searched instead.
        return fragment.getView() != null ? fragment.getView() : fragment.getDialog().getWindow().getDecorView();
    }

    private void click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        AppRunner.settle();
    }

    private void waitFor(String path) throws Exception {
        for (int i = 0; i < 100 && server.lastRequest(path) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        AppRunner.settle();
        // Unlike the same helper in the menu tests this one returns nothing; callers only need the
        // request to have happened.
        assertNotNull(path + " not requested", server.lastRequest(path));
    }

    private Uri link(String path) {
        // For example, tutorial becomes the app's scheme followed by ://tutorial.
        return Uri.parse(app.getString(R.string.deep_link_scheme) + "://" + path);
    }

    @Test
    public void linksOpenTheTutorialShareAndChatFromTheMap() throws Exception {
        // The role is committed first because the tutorial's pages depend on it; under
        // listHubMember there are three.
        BaseApplication.getAppPreferences().edit().putString("role", "listHubMember").commit();
        // from outside: the link screen hands the link to the map it opens
        Robolectric.buildActivity(DeepLinkHandlerActivity.class, new Intent(Intent.ACTION_VIEW, link("tutorial"))).setup();
        AppRunner.settle();
        // The handler activity starts MapActivity rather than acting on the link itself, and that
        // started intent is then used to build the map.
        Intent mapIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), mapIntent.getComponent().getClassName());
        openMap(mapIntent);
        // Once the map has handled the link, no DeepLink is left as a sticky event, so a later
        // subscriber is not handed it again.
        assertNull(EventBus.getDefault().getStickyEvent(DeepLink.class));

        // three pages for the role; next walks them with the dots, the last one closes
        OnboardingTutorialOverlayFragment tutorial = shownFragment(OnboardingTutorialOverlayFragment.TAG);
        View root = content(tutorial);
        ViewPager pager = (ViewPager) root.findViewById(R.id.view_pager);
        TextView next = (TextView) root.findViewById(R.id.btn_next);
        assertEquals(3, pager.getAdapter().getCount());
        click(root, R.id.btn_next);
        // One tap moves to page index 1, whose dot is dot_2, so dots count from 1 while pages
        // count from 0.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.id.dot_2, ((RadioGroup) root.findViewById(R.id.indicator_container)).getCheckedRadioButtonId());
        TextView title = (TextView) pager.getChildAt(1).findViewById(R.id.title);
        assertEquals(map.getString(R.string.page_two_listhub_title), title.getText().toString());
        click(root, R.id.btn_next);
        // On the last page the next button reads start_searching, and one more tap closes the
        // tutorial.
        assertEquals(map.getString(R.string.start_searching), next.getText().toString());
        click(root, R.id.btn_next);
        assertNull(FragmentUtil.findFragment(map.getFragmentManager(), OnboardingTutorialOverlayFragment.TAG));

        // a chat on-boarding step posts its link while the map waits behind the chat
        AppEventBus.postSticky(new DeepLink(link("menu/shareapp")));
        AppRunner.settle();
        waitFor("/info/shareapp/");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(map).getNextStartedActivity().getAction());
        // The chat link is posted while the map is paused and must be acted on once it resumes,
        // which sticky delivery makes possible.
        controller.pause();
        AppEventBus.postSticky(new DeepLink(link("chat/conversation")));
        controller.resume();
        AppRunner.settle();
        assertEquals(ChatContainerActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removingThePreferredAgentAsksTheServersQuestionThenUnbrands() throws Exception {
        SharedPreferences prefs = BaseApplication.getAppPreferences();
        // The stored agent name must appear in the prompt's message, and agentId must be gone once
        // the user confirms.
        prefs.edit().putBoolean("loggedIn", true).putString("username", "pat.buyer@mail.sample")
                .putString("password", "house123").putString("agentId", "501").putString("agentName", "Dana Whitfield").commit();
        openMap(new Intent());
        map.findViewById(R.id.agent_picture).performClick();
        AppRunner.settle();
        click(content(shownFragment(AgentProfileFragment.TAG)), R.id.btn_remove_preferred_agent);

        // The prompt's text comes from the server, so the prompt fragment is looked up only after
        // that request is recorded.
        waitFor("/account/brandprompt/");
        View prompt = content(shownFragment(BrandPromptFragment.TAG));
        assertEquals("Remove Agent?", ((TextView) prompt.findViewById(R.id.prompt_title)).getText().toString());
        assertTrue(((TextView) prompt.findViewById(R.id.prompt_message)).getText().toString().contains("Dana Whitfield"));
        click(prompt, R.id.prompt_button_okay);
        waitFor("/account/brand/");
        // Confirming sends the brand request, removes agentId and stores search1001_idx as the
        // agent search context.
        assertTrue(!prefs.contains("agentId"));
        assertEquals("search1001_idx", prefs.getString("agentSearchContext", null));
    }
}
