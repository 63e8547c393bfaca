package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.AnimationDrawable;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.accounts.Accounts;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.SplashActivity;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.ShareAppFragment;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.http.BaseHttpService;
import com.aldevex.server.StandInServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The onboarding bot as the splash starts it (request 99), driven by the chat server's scripts. */
@RunWith(RobolectricTestRunner.class)
public class ChatOnBoardingTest {

    /**
     * The application context that intents and string lookups are built from.
     */
    private Application app;
    private StandInServer server;
    /**
     * The bot's controller, set by open, signInAsDana or a test; tearDown destroys it only if a
     * test set it.
     */
    private ActivityController<ChatOnBoardingActivity> controller;
    /**
     * Set only by launch, so that tearDown destroys the splash whenever a test went through the
     * launcher.
     */
    private ActivityController<SplashActivity> splash;
    /**
     * Set only by openMap.
     */
    private ActivityController<HsMapActivity> map;

    /**
     * Each test gets its own server, and the chat singleton and the static cookies are cleared, so
     * a session or conversation left by an earlier test in the same JVM is not reused.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppRunner.startServer();
        ChatManager.getInstance().reset();
        BaseHttpService.clearCookies();
    }

    @After
    public void tearDown() {
        // The finally block runs even if a destroy throws, so the MLS clients are still reset and
        // the server is still stopped.
        try {
            // The bot is destroyed first, then the map, then the splash, so activities started
            // later are torn down before the ones that started them.
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            if (map != null) {
                map.pause().stop().destroy();
            }
            if (splash != null) {
                splash.pause().stop().destroy();
            }
        } finally {
            // the agents' MLS clients (MRA on) would outlive this app into later tests
            Accounts.resetMlsClients();
            server.stop();
        }
    }

    /** Lets the bot's delayed steps and the requests they make run. */
    private void run() throws Exception {
        // Five rounds of two simulated seconds each advance the clock ten seconds in all. Settling
        // after each round lets the requests a step started complete before the next delayed step
        // fires.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            AppRunner.settle();
        }
    }

    /** The bot's screen, shown, its first request answered and the bot's delayed steps not yet run. */
    private ChatOnBoardingActivity open() throws Exception {
        Intent intent = new Intent(app, ChatOnBoardingActivity.class);
        // Every test that goes through open or start relies on these arguments.
        intent.putExtras(ChatOnBoardingActivity.createNewUserArguments(true));
        // setup runs create, start and resume; visible attaches the window, so views are measured
        // and isShown can return true.
        controller = Robolectric.buildActivity(ChatOnBoardingActivity.class, intent).setup().visible();
        // Only settling happens here, with no idling of the looper, so the first request is
        // answered while the delayed steps stay queued; drawnTheBotIsTypingUntilItsMessageComes
        // relies on this.
        AppRunner.settle();
        return controller.get();
    }

    /**
     * Opens the bot and runs its delayed steps, so that the first prompt is on screen when the
     * server answers.
     */
    private ChatOnBoardingActivity start() throws Exception {
        open();
        run();
        return controller.get();
    }

    /**
     * Native graphics and a fixed 360x640 dp screen give the views real sizes, so the height
     * checks catch a list or button that laid out with zero height.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void drawnTheBotsMessagesAndButtonsShowAndATapGoesOn() throws Exception {
        ChatOnBoardingActivity activity = start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.chat_message_list_view);
        assertTrue(list.getHeight() > 0);
        // Row 0 of the list is the bot's greeting.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.chat_message)).getText().toString().startsWith("Hi! I'm your concierge."));

        type(activity, R.id.phone_number, "217-555-0166");
        activity.findViewById(R.id.submit_button).performClick();
        run();
        enterCode(activity, server.chat().sentCode("2175550166"));
        assertTrue(list.getHeight() > 0);
        // chatButton returns null when no shown button has this label, so getHeight would then
        // throw and fail the test.
        View login = chatButton(activity, "I have an account");
        assertTrue(login.getHeight() > 0);
        login.performClick();
        run();
        assertTrue(activity.findViewById(R.id.username_field).isShown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void drawnTheBotIsTypingUntilItsMessageComes() throws Exception {
        RecyclerView list = (RecyclerView) open().findViewById(R.id.chat_message_list_view);
        // Half a second of simulated time starts the typing indicator but does not reach the bot's
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS); // the bot's first message is on its way
        // The typing indicator sits in the last row of the list.
        View typing = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.chat_bubble_progress);
        assertTrue(((AnimationDrawable) typing.getBackground()).isRunning());
        run();
        // After run, the indicator is gone from the whole list, not merely hidden.
        assertNull(list.findViewById(R.id.chat_bubble_progress));
    }

    @Test
    public void aCancellableBotStillCancelsOnBackAfterItIsRecreated() throws Exception {
        Intent intent = new Intent(app, ChatOnBoardingActivity.class);
        intent.putExtras(ChatOnBoardingActivity.createArguments(null, null, true));
        controller = Robolectric.buildActivity(ChatOnBoardingActivity.class, intent).setup().visible();
        run();
        // recreate destroys the activity and rebuilds it from its saved state; the back handling
        // has to survive this.
        controller.recreate();
        run();

        ChatOnBoardingActivity activity = controller.get();
        activity.onBackPressed(); // closes the phone number sheet
        run();
        assertNull(activity.findViewById(R.id.phone_number));
        // The second back press, with no sheet left open, finishes the screen with
        // RESULT_CANCELED.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * Sets the text directly, with no key events. A ClassCastException means the id does not
     * belong to a TextView.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void phoneCodeAndLoginEndSignedInWithResultOk() throws Exception {
        ChatOnBoardingActivity activity = start();
        // The first request that start sends is the one to /chat/profile.
        assertNotNull(server.lastRequest("/chat/profile"));

        type(activity, R.id.phone_number, "(217) 555-0123");
        activity.findViewById(R.id.submit_button).performClick();
        run();
        // The server receives the number with its formatting as typed.
        assertEquals("(217) 555-0123", server.lastRequest("/chat/profile/sms").param("sms"));

        String code = server.chat().sentCode("2175550123");
        enterCode(activity, code);
        assertEquals(code, server.lastRequest("/chat/profile/sms/verify").param("code"));

        // The wrong password comes first: its error must show while the sheet stays open for the
        // second try. The correct password ends the screen, so reversing the order would break the
        // test.
        for (String password : new String[] {"wrong1", "house123"}) {
            logIn(activity, "pat.buyer@mail.sample", password);
            if (password.equals("wrong1")) {
                assertEquals("That email and password do not match.", text(activity, R.id.error_text));
            }
        }

        // After a successful login the app is logged in as the pushed user, sends the address push
        // and finishes with RESULT_OK.
        assertNotNull(server.lastRequest("/login/verify"));
        assertTrue(AgentSessionManager.isLoggedIn());
        assertEquals("p:pat", ChatManager.getInstance().getCurrentUser().getUuid());
        assertNotNull(server.lastRequest("/chat/profile/me/address/push"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** The bot's login sheet, filled in and sent. */
    private void logIn(Activity activity, String username, String password) throws Exception {
        type(activity, R.id.username_field, username);
        type(activity, R.id.password_field, password);
        activity.findViewById(R.id.login_button).findViewById(R.id.button).performClick();
        run();
    }

    /**
     * Each of the four fields takes one character. A code shorter than four characters throws
     * StringIndexOutOfBoundsException, and any characters after the fourth are ignored.
     */
    private void enterCode(Activity activity, String code) throws Exception {
        int[] fields = {R.id.confirmation_number_1, R.id.confirmation_number_2, R.id.confirmation_number_3, R.id.confirmation_number_4};
        for (int i = 0; i < 4; i++) {
            type(activity, fields[i], "" + code.charAt(i));
        }
        activity.findViewById(R.id.submit_button).performClick();
        run();
    }

    @Test
    public void aWrongCodeIsRefusedAndANewNumberCreatesAnAccount() throws Exception {
        ChatOnBoardingActivity activity = start();
        type(activity, R.id.phone_number, "217-555-0166");
        activity.findViewById(R.id.submit_button).performClick();
        run();
        String code = server.chat().sentCode("2175550166");
        // Adds one to the first digit and wraps 9 to 0, so the wrong code always differs in its
        // first character: 4821 becomes 5821, and 9821 becomes 0821.
        String wrong = (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
        enterCode(activity, wrong);
        assertEquals("That code doesn't match the one we sent.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A number that is not verified creates no account.
        assertNull(server.lastRequest("/chat/profile/create"));
        // The code sheet stays open, so the correct code can be entered next.
        assertNotNull(activity.findViewById(R.id.confirmation_number_1));
        assertFalse(activity.isFinishing());

        enterCode(activity, code);
        assertNotNull(chatButton(activity, "I have an account"));
        chatButton(activity, "Create an account").performClick();
        run();
        type(activity, R.id.first_name, "Robin");
        type(activity, R.id.last_name, "Newcomer");
        type(activity, R.id.email, "robin@mail.sample");
        type(activity, R.id.password, "robin123");
        type(activity, R.id.confirm_password, "robin123");
        activity.findViewById(R.id.submit_button).performClick();
        run();

        // The new account's email is then used to log in.
        assertEquals("robin@mail.sample", server.lastRequest("/login/verify").param("username"));
        assertTrue(AgentSessionManager.isLoggedIn());
        // a new account is a consumer's, not an agent's
        assertEquals("idxMember", BaseApplication.getAppPreferences().getString("role", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** The shown button with this label in the chat's rows of buttons, or null. */
    private static View chatButton(Activity activity, String label) {
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.chat_button_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                TextView button = (TextView) row.getChildAt(j);
                if (button.isShown() && button.getText().toString().equals(label)) {
                    return button;
                }
            }
        }
        return null;
    }

    @Test
    public void aFailedRequestOffersRetryAndRetryAsksAgain() throws Exception {
        // With the server stopped before start, the bot's first request fails.
        server.stop();
        ChatOnBoardingActivity activity = start();
        // Without the profile reply, no phone sheet appears.
        assertNull(activity.findViewById(R.id.phone_number));

        // Assigning the field makes tearDown stop this new server rather than the one already
        // stopped.
        server = AppRunner.startServer();
        chatButton(activity, app.getString(R.string.retry)).performClick();
        run();
        assertNotNull(server.lastRequest("/chat/profile"));
        assertNotNull(activity.findViewById(R.id.phone_number));
        // Once the retry succeeds, its button is no longer shown.
        assertNull(chatButton(activity, app.getString(R.string.retry)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anAgentsNumberChoosesAnMlsSignsInToItAndAsksForAPasswordResetBeforeLoggingIn() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        ChatOnBoardingActivity activity = start();
        type(activity, R.id.phone_number, "217-555-0101"); // Dana's office
        activity.findViewById(R.id.submit_button).performClick();
        run();
        enterCode(activity, server.chat().sentCode("2175550101"));

        // The MLS picker is a ListView that uses the platform's list id.
        ListView mlses = (ListView) activity.findViewById(android.R.id.list);
        int caar = -1;
        // Checks every row for text containing "Capital Area" together with view type 2. The last
        // matching row wins; if no row matches, caar stays -1 and the test fails at the mls
        // parameter check.
        for (int i = 0; i < mlses.getAdapter().getCount(); i++) {
            // getView builds a fresh row for each position, whatever is currently on screen.
            View row = mlses.getAdapter().getView(i, null, mlses);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().contains("Capital Area") && mlses.getAdapter().getItemViewType(i) == 2) {
                caar = i;
            }
        }
        // No view is passed; the item click listener gets the position only.
        mlses.performItemClick(null, caar, 0);
        run();
        assertEquals("1001", server.lastRequest("/chat/profile/mls").param("mls"));
        assertEquals("Sign in to CAAR", text(activity, R.id.fragment_title));
        // The wrong password comes first so that its error can be checked; the second password
        // completes the MLS sign-in.
        for (String password : new String[] {"agent123", "agent501"}) {
            type(activity, R.id.mls_id_field, "3101");
            type(activity, R.id.password_field, password);
            activity.findViewById(R.id.login_button).findViewById(R.id.button).performClick();
            run();
            if (password.equals("agent123")) {
                assertEquals("That agent ID and password don't match your MLS account.", text(activity, R.id.error_text));
            }
        }
        // The body of the MLS login must carry the MLS, the agent and the combined identifier in
        // this exact form.
        assertTrue(server.lastRequest("/chat/profile/mls/login").body.contains("{\"mls\":\"mls:1001\",\"agent\":\"a:3101\",\"mls-agent\":\"mls:1001.a:3101\"}"));

        activity.findViewById(R.id.forgot_password_button).performClick();
        run();
        type(activity, R.id.email_field, "dana@agents.sample");
        activity.findViewById(R.id.reset_password_button).findViewById(R.id.button).performClick();
        run();
        assertEquals("dana@agents.sample", server.lastRequest("/realtyhost/forgotPasswordPost/").param("username"));
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.success_message).getVisibility());
        // Back leaves the password reset sheet, and the test then logs in on the login sheet.
        activity.onBackPressed();
        run();

        logIn(activity, "dana@agents.sample", "agent501");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** The launcher's start-up; what it started for a result (with chat on and no session, the bot). */
    private ShadowActivity.IntentForResult launch() throws Exception {
        // Assigned to the field so that tearDown destroys the splash.
        splash = Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        AppRunner.settle();
        return shadowOf(splash.get()).getNextStartedActivityForResult();
    }

    /** Dana signs in through the bot: her cell phone, the code sent to it, her login. */
    private void signInAsDana(Intent bot) throws Exception {
        // Assigned to the field so that tearDown destroys the bot.
        controller = Robolectric.buildActivity(ChatOnBoardingActivity.class, bot).setup().visible();
        ChatOnBoardingActivity activity = controller.get();
        run();
        type(activity, R.id.phone_number, "217 555 0111");
        activity.findViewById(R.id.submit_button).performClick();
        run();
        enterCode(activity, server.chat().sentCode("2175550111"));
        logIn(activity, "dana@agents.sample", "agent501");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Checks that the intent targets the map before building it, so a wrong start fails with an
     * assertion message rather than a later error.
     */
    private HsMapActivity openMap(Intent intent) throws Exception {
        assertEquals(HsMapActivity.class.getName(), intent.getComponent().getClassName());
        map = Robolectric.buildActivity(HsMapActivity.class, intent).setup().visible();
        AppRunner.settle();
        return map.get();
    }

    /** With chat on and no session, the bot's sign-in downloads the agent's context; the map the splash starts then searches. */
    @Test
    public void theLaunchersBotSignsInAnAgentAndHerMapSettlesWithItsMarkers() throws Exception {
        // Turns on chat in the configuration before the splash starts, so that with no session the
        // splash starts the bot.
        Accounts.configure("chaton", "<bool name=\"mraEnableChat\">true</bool>");
        ShadowActivity.IntentForResult bot = launch();
        // The splash starts the bot with request code 99.
        assertEquals(99, bot.requestCode);
        signInAsDana(bot.intent);

        // Hands the bot's OK result back to the splash, which then starts the map.
        shadowOf(splash.get()).receiveResult(bot.intent, Activity.RESULT_OK, null);
        HsMapActivity agentMap = openMap(shadowOf(splash.get()).getNextStartedActivity());
        // Once the search settles, the map's left text must read 13.
        assertEquals("13", text(agentMap, R.id.left_text));
        assertTrue(agentMap.findViewById(R.id.btn_footer_chat).isShown());
    }

    /** README's agents' start: start-up downloads the saved context, whose chat makes the bot her sign-in; hers keeps chat on. */
    @Test
    public void theAgentsStartOpensTheBotAndHerSignInKeepsChatAndHerMlsTools() throws Exception {
        // commit writes the preference synchronously, so the splash reads the saved context as it
        // starts.
        BaseApplication.getAppPreferences().edit().putString("searchContext", "agents").commit();
        launch();
        assertNotNull(server.lastRequest("/customers/app_resource/sampleagency/agents.xml"));
        HsMapActivity agentMap = openMap(shadowOf(splash.get()).getNextStartedActivity());
        // On this path it is the map, not the splash, that starts the bot.
        Intent bot = shadowOf(agentMap).getNextStartedActivity();
        assertEquals(ChatOnBoardingActivity.class.getName(), bot.getComponent().getClassName());
        // The map is paused while the bot is in front, as it would be on a device, and resumed
        // after the result is delivered.
        map.pause();
        signInAsDana(bot);
        shadowOf(agentMap).receiveResult(bot, Activity.RESULT_OK, null); // the same map, back from the bot
        map.resume();
        AppRunner.settle();

        assertEquals("p:dana", ChatManager.getInstance().getCurrentUser().getUuid());
        agentMap.findViewById(R.id.btn_footer_chat).performClick(); // her conversations
        AppRunner.settle();
        // The chat footer button opens the conversations screen.
        assertEquals(ChatContainerActivity.class.getName(), shadowOf(agentMap).getNextStartedActivity().getComponent().getClassName());
        agentMap.findViewById(7001).performClick(); // Share this app
        AppRunner.settle();
        assertNotNull(FragmentUtil.findFragment(agentMap.getFragmentManager(), ShareAppFragment.TAG));
        // The share fragment is popped so that the next tap reaches the map.
        FragmentUtil.popAllBackStack(agentMap.getFragmentManager());
        // her MLS carts, whose MLS password prompt MRA's mlsapi answers
        agentMap.findViewById(R.id.btn_mls_carts).performClick();
        AppRunner.settle();
        MlsAuthenticationFragment auth = (MlsAuthenticationFragment) agentMap.getFragmentManager().findFragmentByTag(MlsAuthenticationFragment.TAG);
        // getRootView reaches the dialog's whole window, so the login button beside the password
        // field can be found.
        View prompt = auth.getDialog().findViewById(R.id.password).getRootView();
        ((TextView) prompt.findViewById(R.id.password)).setText("agent501");
        prompt.findViewById(R.id.login_button).findViewById(R.id.button).performClick();
        AppRunner.settle();
        // Requesting the carts proves the password prompt was answered.
        assertNotNull(server.lastRequest("/mlsapi/generalCarts/"));
    }
}
