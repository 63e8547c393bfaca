/*
 * Runs the chat feature end to end under Robolectric against a local StandInServer, checking both
 * the screens and the HTTP requests the app sends. Each test signs in through signIn, opens
 * ChatContainerActivity or ListingDetailsActivity through a controller kept in a field, and then
 * lets background work finish with AppRunner.settle. After that it checks the views and the
 * requests the server recorded. setUp clears the singletons and cookies that persist across tests,
 * and tearDown destroys any open activities before stopping the server. The helpers lay out lists,
 * read row text, filter recorded requests, and replay pushes or messages the way another member or
 * Play services would.
 */
package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.RemoteInput;
import android.text.SpannableString;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.FilterCriteria;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.R;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.push.MessageBroadcastReceiver;
import com.aldevex.chat.push.PushManager;
import com.aldevex.config.AppConfig;
import com.aldevex.fragments.ContactVerificationFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.http.BaseHttpService;
import com.aldevex.server.StandInServer;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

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
    /**
     * Taken from Robolectric's runtime for each test, and used for files, preferences, broadcasts
     * and system services.
     */
    private Application app;
    /**
     * Started afresh in setUp and stopped in tearDown, so recorded requests never carry over from
     * one test to the next.
     */
    private StandInServer server;
    /**
     * Set by open, which lets tearDown destroy whichever container activity the test last opened.
     */
    private ActivityController<ChatContainerActivity> controller;
    /**
     * Set by openDetails. It stays null in tests that never open a listing page, and tearDown
     * checks for that.
     */
    private ActivityController<ListingDetailsActivity> details;

    /**
     * Order matters here: the chat flag must be written and applied before any activity reads the
     * configuration.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppRunner.startServer();
        // Writes a small branding file into the app's private files directory, turning the chat
        // flag on. applySearchConfiguration is then given the same name, without the extension.
        FileOutputStream out = app.openFileOutput("chaton.xml", 0);
        out.write("<brand><bool name=\"mraEnableChat\">true</bool></brand>".getBytes("UTF-8"));
        out.close();
        AppConfig.getInstance().applySearchConfiguration(app, app.getResources(), "chaton");
        // Contact screens query the provider registered on the next line. The permission is
        // granted first so those queries are not refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
        // ChatManager and the cookie jar are static, so they outlive a single test. Without this
        // reset, conversations or a chat session from an earlier test would leak into this one.
        ChatManager.getInstance().reset();
        BaseHttpService.clearCookies();
    }

    @After
    public void tearDown() {
        // The finally block makes sure the server stops even if destroying an activity throws, so
        // the next test's setUp is not affected.
        try {
            if (controller != null) {
                // The lifecycle is walked in order (pause, stop, destroy) so that the activity's
                // unregister logic runs.
                controller.pause().stop().destroy();
            }
            // Some tests destroy the details page themselves, and destroying it twice is avoided
            // by the isDestroyed check.
            if (details != null && !details.get().isDestroyed()) {
                details.pause().stop().destroy(); // it would take up every later chat event
            }
        } finally {
            server.stop();
        }
    }

    /** The user signs in to the app; start-up then logs in to chat with the same credentials. */
    static void signIn(String username, String password) throws Exception {
        AgentSessionManager.getInstance().login(username, password);
        // If the chat login fails, the test stops here instead of failing later on an empty list.
        assertFalse(ChatService.create().reauthenticate().hasError());
        AppRunner.settle();
    }

    private ChatContainerActivity open(Intent intent) throws Exception {
        // setup() drives create, start and resume, so the activity's first load has been requested
        // by the time settle runs.
        controller = Robolectric.buildActivity(ChatContainerActivity.class, intent).setup();
        AppRunner.settle();
        return controller.get();
    }

    /**
     * A RecyclerView only creates row views once it is laid out. Measuring and laying it out at a
     * fixed 1080 by 1920 makes getChildAt return real rows. Calling this again after the data
     * changes rebinds the rows.
     */
    private RecyclerView list(ChatContainerActivity activity, int id) {
        RecyclerView view = (RecyclerView) activity.findViewById(id);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /**
     * Throws a ClassCastException if the id is not a TextView, and a NullPointerException if the
     * row lacks the id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the bold bit from the typeface style. For example, BOLD_ITALIC is 3, and 3 & BOLD (1)
     * is 1, so it counts as bold. A null typeface counts as not bold.
     */
    private static boolean bold(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /**
     * Prefix matching, in the server's recording order. For example, "/chat/message/" with its
     * trailing slash matches ".../m-1030/read" but not the plain "/chat/message" send.
     */
    private List<StandInServer.Recorded> requests(String prefix) {
        List<StandInServer.Recorded> found = new ArrayList<StandInServer.Recorded>();
        for (StandInServer.Recorded r : server.requests()) {
            if (r.path.startsWith(prefix)) {
                found.add(r);
            }
        }
        return found;
    }

    /**
     * Turns an ISO-8601 UTC timestamp with milliseconds into epoch milliseconds, which is the form
     * the app sends in its "before" paging parameter. Locale.US keeps digit parsing independent of
     * the device locale, and setting the UTC zone keeps the literal Z from being read as local
     * time.
     */
    private static long time(String utc) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(utc).getTime();
    }

    /** Pat opens the list and starts a new conversation. */
    private ChatContainerActivity openNewConversation() throws Exception {
        signIn("pat.buyer@mail.sample", "house123");
        ChatContainerActivity activity = open(new Intent(app, ChatContainerActivity.class));
        // Opens the compose screen from the conversation list. Other tests then find its recipient
        // field, back_key_edit_text.
        activity.findViewById(R.id.btn_new_conversation).performClick();
        AppRunner.settle();
        return activity;
    }

    /** Opens the list and taps the row of the conversation with Dana (30 messages, 2 unread). */
    private ChatContainerActivity openDanaConversation() throws Exception {
        signIn("pat.buyer@mail.sample", "house123");
        ChatContainerActivity activity = open(new Intent(app, ChatContainerActivity.class));
        RecyclerView rows = list(activity, R.id.chat_conversation_list_view);
        // The list is sorted newest first, and this conversation is the older of the two, so it
        // sits at index 1.
        rows.getChildAt(1).performClick();
        AppRunner.settle();
        return activity;
    }

    @Test
    public void conversationListLoadsNewestFirstWithUnreadInBold() throws Exception {
        signIn("pat.buyer@mail.sample", "house123");
        ChatContainerActivity activity = open(new Intent(app, ChatContainerActivity.class));
        assertFalse(activity.isFinishing());

        // This depends on the server's fixture data: two conversations, the newer one fully read
        // and the older one with unread messages.
        RecyclerView rows = list(activity, R.id.chat_conversation_list_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Lee Neighbor", text(rows.getChildAt(0), R.id.chat_title));
        assertEquals("Yes, see you there.", text(rows.getChildAt(0), R.id.chat_message));
        assertFalse(bold(rows.getChildAt(0), R.id.chat_title));
        assertEquals("Dana Whitfield", text(rows.getChildAt(1), R.id.chat_title));
        assertTrue(bold(rows.getChildAt(1), R.id.chat_title));
        // Index 1 in ChatManager matches row 1 on screen, which shows the manager keeps the same
        // newest-first order the adapter displays.
        assertEquals(2, ChatManager.getInstance().getConversations().get(1).getUnreadMessageCount());
    }

    @Test
    public void openingAConversationShowsTheLast25AndMarksThemRead() throws Exception {
        ChatContainerActivity activity = openDanaConversation();
        // The first load has no "before" parameter and asks for 25 messages. Of 30 messages, that
        // covers the newest 25. The second request pages back from the oldest one loaded and
        // fetches the remaining 5.
        List<StandInServer.Recorded> loads = requests("/chat/conversation/c-1");
        assertEquals("25", loads.get(0).param("size"));
        assertNull(loads.get(0).param("before"));
        // the newest 25 reach back to m-1006; the list at its top asks for the page before it
        assertEquals(String.valueOf(time("2026-11-03T15:30:00.000Z")), loads.get(1).param("before"));
        RecyclerView messages = list(activity, R.id.chat_message_list_view);
        // 25 from the first page plus 5 from the older page gives all 30 in one adapter.
        assertEquals(30, messages.getAdapter().getItemCount());
        // the two unread messages, and only they, are marked read
        assertEquals(2, requests("/chat/message/").size());
        assertNotNull(server.lastRequest("/chat/message/m-1030/read"));
        assertNotNull(server.lastRequest("/chat/message/m-1029/read"));
        // Dana is a branded agent
        assertEquals("501", ChatManager.getInstance().findConversationById("c-1").getBrandedAgentId());
    }

    /** Another member writes through the chat server as their own app would. */
    private void postAs(String email, String password, String recipientSms, String text) throws Exception {
        // Holds the first Set-Cookie value so the second call runs inside the session the login
        // opened.
        String cookie = null;
        // Runs the calls in a fixed order, each a path paired with a JSON body: first the login,
        // then the message to the given recipient.
        for (String[] call : new String[][] {
                {"/chat/login", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}"},
                {"/chat/message", "{\"content\":[{\"type\":\"text/plain\",\"text\":\"" + text + "\"}],\"recipients\":[{\"sms\":\"" + recipientSms + "\"}]}"}}) {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + call[0]).openConnection();
            // With setDoOutput(true), HttpURLConnection sends a POST. Writing the body before
            // getResponseCode makes the request go out with that body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            c.getOutputStream().write(call[1].getBytes("UTF-8"));
            assertEquals(200, c.getResponseCode());
            if (cookie == null) {
                // Keeps only the name=value pair ahead of the first ';' and drops attributes such
                // as Path. For example, "name=value; Path=/" becomes "name=value".
                cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            }
        }
    }

    @Test
    public void sentMessageGetsTheServersIdAndPollingBringsTheReply() throws Exception {
        ChatContainerActivity activity = openDanaConversation();
        ((TextView) activity.findViewById(R.id.action_edit_text)).setText("Is the roof new?");
        activity.findViewById(R.id.send_button).performClick();
        AppRunner.settle();

        StandInServer.Recorded sent = server.lastRequest("/chat/message");
        assertEquals("POST", sent.method);
        assertTrue(sent.body.contains("\"recipients\":[{\"sms\":\"+12175550111\""));
        ChatConversation conversation = ChatManager.getInstance().findConversationById("c-1");
        ChatMessage mine = conversation.getLastMessage();
        assertEquals("Is the roof new?", mine.getText());
        // The local draft's id has been replaced by the id the server returned, which starts with
        // "m-".
        assertTrue(mine.getMessageId().startsWith("m-"));

        postAs("dana@agents.sample", "agent501", "2175550123", "Yes, from 2021.");
        // The notifier is called directly rather than waiting for its timer. Idling the main
        // looper for a second then runs any UI updates it posted after a delay.
        ChatNotifier.getInstance().run(); // the 30 s poll
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        AppRunner.settle();
        StandInServer.Recorded poll = server.lastRequest("/chat/conversation/c-1");
        // A poll asks only for messages newer than a point in time, so an "after" parameter must
        // be present.
        assertNotNull(poll.param("after"));
        assertEquals("Yes, from 2021.", conversation.getLastMessage().getText());
    }

    @Test
    public void anExpiredSessionIsRenewedOnceAndTheRequestRetried() throws Exception {
        signIn("pat.buyer@mail.sample", "house123");
        // The session cookie is dropped, so the next chat call is rejected as unauthenticated.
        BaseHttpService.clearCookies(); // the chat server forgot the session
        server.clearRequests();
        OperationResult<List<ChatConversation>> result = ChatService.create().getConversations();
        assertEquals(2, result.getValue().size());
        // The exact sequence shows one failed call, one login with the stored credentials, and one
        // retry that succeeds.
        assertEquals(Arrays.asList("/chat/conversation/list", "/chat/login", "/chat/conversation/list"), paths());

        // credentials the server refuses: one login attempt, then the error, no loop
        app.getSharedPreferences("APP_PREFS", 0).edit().putString("password", "changed").commit();
        BaseHttpService.clearCookies();
        server.clearRequests();
        result = ChatService.create().getConversations();
        assertTrue(result.hasError());
        // A login that fails is not retried, so exactly two requests are sent and the call returns
        // the error.
        assertEquals(Arrays.asList("/chat/conversation/list", "/chat/login"), paths());
    }

    /**
     * Lists every recorded path in order, without filtering, so whole request sequences can be
     * compared.
     */
    private List<String> paths() {
        List<String> paths = new ArrayList<String>();
        for (StandInServer.Recorded r : server.requests()) {
            paths.add(r.path);
        }
        return paths;
    }

    @Test
    public void multiSelectDeletesConversationsOnTheServer() throws Exception {
        signIn("pat.buyer@mail.sample", "house123");
        ChatContainerActivity activity = open(new Intent(app, ChatContainerActivity.class));
        RecyclerView rows = list(activity, R.id.chat_conversation_list_view);
        // A long press starts multi-select on the first row, which is the newer conversation.
        // Idling the looper lets the delete control appear before it is clicked.
        rows.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_delete_confirm).performClick();
        AppRunner.settle();

        assertTrue(server.lastRequest("/chat/conversation-delete").body.contains("c-2"));
        // The list is laid out again because the old child views were bound before the deletion.
        rows = list(activity, R.id.chat_conversation_list_view);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Dana Whitfield", text(rows.getChildAt(0), R.id.chat_title));
    }

    /**
     * Searches the outbox from its newest entry backward, so the latest push carrying the key
     * wins. Returns null when none carries it.
     */
    private JsonObject lastPush(String key) {
        List<JsonObject> outbox = server.chat().pushOutbox();
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).has(key)) {
                return outbox.get(i);
            }
        }
        return null;
    }

    /** The push as Play services broadcasts it to the app's package. */
    private void deliver(JsonObject push) throws Exception {
        // The receive action together with the app's package limits the broadcast to this app's
        // receivers.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        for (String key : push.keySet()) {
            // Each push field except "to", which only addresses the device, becomes a string
            // extra, the form in which data pushes reach the app.
            if (!key.equals("to")) {
                intent.putExtra(key, push.get(key).getAsString());
            }
        }
        app.sendBroadcast(intent);
        AppRunner.settle();
    }

    @Test
    public void pushTokenIsVerifiedAMessagePostsANotificationAndAnInlineReplyIsSent() throws Exception {
        signIn("pat.buyer@mail.sample", "house123");
        PushManager.register();
        AppRunner.settle();
        // The token is read from the app's own registration request, so the later push addressing
        // can be checked against it.
        String token = JsonParser.parseString(server.lastRequest("/chat/profile/me/address/push").body)
                .getAsJsonObject().getAsJsonObject("push").get("token").getAsString();
        // Delivering the verification push makes the app send that push's token back in its verify
        // request.
        deliver(lastPush("verification-token"));
        assertEquals(lastPush("verification-token").get("verification-token").getAsString(),
                server.lastRequest("/chat/profile/me/address/verify").param("token"));

        postAs("dana@agents.sample", "agent501", "2175550123", "New listing on Elm St.");
        JsonObject notice = lastPush("message");
        assertEquals(token, notice.get("to").getAsString());
        deliver(notice);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message notification is posted under the hash of its conversation id. The inline reply
        // later cancels it by that same id.
        Notification notification = shadowOf(manager).getNotification("c-1".hashCode());
        assertNotNull(notification);
        assertNotNull(shadowOf(manager).getNotification(500));
        assertEquals("Dana: New listing on Elm St.", PushManager.getNotifications("c-1")[0]);

        Intent reply = MessageBroadcastReceiver.createReplyIntent(app, "c-1");
        Bundle input = new Bundle();
        input.putCharSequence("key_inlineReply", new SpannableString("On my way"));
        // Attaches the typed reply under the key the receiver reads, the same way the system fills
        // in a notification's reply action.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("key_inlineReply").build()}, reply, input);
        // onReceive is called directly instead of broadcasting, so the reply goes out without the
        // receiver being registered.
        new MessageBroadcastReceiver().onReceive(app, reply);
        AppRunner.settle();
        assertTrue(server.lastRequest("/chat/message").body.contains("On my way"));
        assertNull(shadowOf(manager).getNotification("c-1".hashCode()));

        // Resetting push unregisters the device, and the same token must appear in the delete
        // call.
        PushManager.reset();
        AppRunner.settle();
        assertTrue(server.lastRequest("/chat/profile/me/address/push/delete").body.contains(token));
    }

    /**
     * Uses the fragment's own view when it has one, otherwise the decor view of its dialog, so
     * either way of building the dialog can be searched.
     */
    private static View verificationView(ChatContainerActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(ContactVerificationFragment.TAG);
        return fragment.getView() != null ? fragment.getView() : fragment.getDialog().getWindow().getDecorView();
    }

    @Test
    public void aFirstMessageToAnUnknownNumberAsksForTheNameAndChecksItOnTheServer() throws Exception {
        ChatContainerActivity activity = openNewConversation();

        ((TextView) activity.findViewById(R.id.back_key_edit_text)).setText("217-555-0199");
        ((TextView) activity.findViewById(R.id.action_edit_text)).setText("Hi Sam, it's Pat.");
        activity.findViewById(R.id.send_button).performClick();
        AppRunner.settle();
        // A number with no known contact holds the send back until a name is given, so no message
        // request exists yet.
        assertNull(server.lastRequest("/chat/message"));

        View verification = verificationView(activity);
        ((TextView) verification.findViewById(R.id.contact_full_name)).setText("Sam Seller");
        // The submit control wraps a nested view with the id button, and that inner view takes the
        // click.
        verification.findViewById(R.id.btn_submit).findViewById(R.id.button).performClick();
        AppRunner.settle();
        assertEquals("Sam Seller", server.lastRequest("/info/namecheck").param("full_name"));
        String sent = server.lastRequest("/chat/message").body;
        // The message is sent only after the name check, and it carries the entered name as the
        // recipient's display name.
        assertTrue(sent, sent.contains("\"displayname\":\"Sam Seller\""));
        assertTrue(sent, sent.contains("Hi Sam, it's Pat."));
    }

    /**
     * Runs the property search synchronously, with the listing number as the region name, and
     * takes the first result from page 1. The test fails if nothing is found.
     */
    private static HomeAnnotation listing(String mlsNumber) throws Exception {
        FilterCriteria criteria = FilterCriteria.create();
        criteria.setRegionName(mlsNumber);
        criteria.setPageOffset(1);
        return ((PropertySearchWebService.Results) new PropertySearchWebService().runSync(criteria)).mHomeAnnotations.get(0);
    }

    /**
     * Keeps the controller in details so tearDown can destroy the page if the test leaves it open.
     */
    private ActivityController<ListingDetailsActivity> openDetails(HomeAnnotation listing) throws Exception {
        details = Robolectric.buildActivity(ListingDetailsActivity.class,
                new Intent(app, ListingDetailsActivity.class).putExtra("com.aldevex.ANNOTATION", listing)).setup();
        AppRunner.settle();
        return details;
    }

    @Test
    public void aListingAttachedFromItsDetailsIsSentAsACardThatOpensTheListing() throws Exception {
        signIn("pat.buyer@mail.sample", "house123");
        // Loading conversations straight into ChatManager lets findConversationById succeed
        // without opening the list screen.
        ChatManager.getInstance().setConversations(ChatService.create().getConversations().getValue());
        HomeAnnotation listing = listing("CA240114");
        openDetails(listing);
        // The open details page handles this event by starting the chat screen, and that started
        // intent is what the next line opens.
        AppEventBus.postEvent(new ChatListEvent(ChatManager.getInstance().findConversationById("c-1"), false));
        ChatContainerActivity activity = open(shadowOf(details.get()).getNextStartedActivity());
        details.pause().stop().destroy(); // it would hand its listing to every later chat

        ((TextView) activity.findViewById(R.id.action_edit_text)).setText("What do you think?");
        activity.findViewById(R.id.send_button).performClick();
        AppRunner.settle();
        String sent = server.lastRequest("/chat/message").body;
        // The listing goes out in the message body as the "l:" prefix followed by the listing
        // number.
        assertTrue(sent, sent.contains("\"listing\":\"l:CA240114\""));
        RecyclerView messages = list(activity, R.id.chat_message_list_view);
        // The card is the last visible row, because the newest message is appended at the end.
        View card = messages.getChildAt(messages.getChildCount() - 1);
        assertTrue(text(card, R.id.address), text(card, R.id.address).contains(listing.getAddress()));
        ((android.view.ViewGroup) card.findViewById(R.id.web_image_pager)).getChildAt(0).performClick(); // a photo
        AppRunner.settle();
        assertEquals(ListingDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharingTheAppByChatSendsOneInviteToEachRecipient() throws Exception {
        signIn("pat.buyer@mail.sample", "house123");
        // The share extra puts the screen in invite mode, where the recipient field collects
        // several numbers before sending.
        ChatContainerActivity activity = open(new Intent(app, ChatContainerActivity.class).putExtra("isShareThisApp", true));
        TextView to = (TextView) activity.findViewById(R.id.back_key_edit_text);
        for (String phone : new String[] {"217-555-0111", "217-555-0177"}) {
            to.setText(phone);
            // Each DONE action commits the typed number as a recipient, so both numbers are queued
            // before the send.
            to.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        }
        // Requests made while loading are cleared, so only the sends that follow are counted.
        server.clearRequests();
        activity.findViewById(R.id.send_button).performClick();
        AppRunner.settle();

        List<StandInServer.Recorded> sent = requests("/chat/message");
        assertEquals(2, sent.size());
        for (StandInServer.Recorded invite : sent) {
            JsonObject body = JsonParser.parseString(invite.body).getAsJsonObject();
            assertEquals(1, body.getAsJsonArray("recipients").size());
            assertTrue(body.getAsJsonObject("tags").get("invite").getAsBoolean());
        }
        // Exactly one of the two bodies contains the first number, for example true != false, so
        // each recipient got a separate invite.
        assertTrue(sent.get(0).body.contains("+12175550111") != sent.get(1).body.contains("+12175550111"));
    }

    /** The row of a list that shows the text. */
    private static int row(android.widget.ListView list, String text) {
        // Compares the string form of each adapter item and returns the first index that contains
        // the text, or -1 if no item matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void recipientsComeFromTheDeviceContactsByAutocompleteOrByChoosingOneOfTheirPhones() throws Exception {
        ChatContainerActivity activity = openNewConversation();
        ((TextView) activity.findViewById(R.id.back_key_edit_text)).setText("lee");
        android.widget.ListView suggestions = (android.widget.ListView) activity.findViewById(R.id.autocomplete_contacts_list);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals(1, suggestions.getAdapter().getCount());
        // Picks the only suggestion, which adds that contact as a recipient before the contact
        // picker is opened.
        suggestions.performItemClick(null, 0, 0);
        AppRunner.settle();

        activity.findViewById(R.id.btn_add_contact).performClick();
        AppRunner.settle();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.view_pager);
        // The contacts list is the first child of the picker's pager.
        android.widget.ListView contacts = (android.widget.ListView) pager.getChildAt(0);
        int sam = row(contacts, "Sam Seller");
        // A real row view is passed, so the click handler sees the same view a tap would.
        contacts.performItemClick(contacts.getAdapter().getView(sam, null, contacts), sam, 0);
        AppRunner.settle();
        android.widget.ListView phones = (android.widget.ListView) activity.findViewById(R.id.contact_info_list);
        assertEquals(2, phones.getAdapter().getCount());
        // The contact has two numbers, and this picks the one whose text contains the given
        // digits.
        int work = row(phones, "0198");
        phones.performItemClick(phones.getAdapter().getView(work, null, phones), work, 0);
        AppRunner.settle();

        ((TextView) activity.findViewById(R.id.action_edit_text)).setText("Hello both");
        activity.findViewById(R.id.send_button).performClick();
        AppRunner.settle();
        String sent = server.lastRequest("/chat/message").body;
        // Both the suggested contact and the chosen phone are sent, and the contact's other number
        // is left out.
        assertTrue(sent, sent.contains("+12175550177") && sent.contains("+12175550198") && !sent.contains("0199"));
    }


    @Test
    public void aContactSearchWithAngleBracketsIsKeptAsTypedWhenTheScreenIsRecreated() throws Exception {
        ChatContainerActivity activity = openNewConversation();
        activity.findViewById(R.id.btn_add_contact).performClick();
        AppRunner.settle();
        ((android.widget.EditText) activity.findViewById(android.R.id.edit)).getText().append("Sam <Seller>");

        // recreate() destroys the activity and builds a new one from its saved state, so the text
        // is read from the new instance.
        controller.recreate();
        AppRunner.settle();
        assertEquals("Sam <Seller>", text(controller.get().findViewById(android.R.id.content), android.R.id.edit));
    }

    /** The texts a ProgressButton switches between. */
    private static String buttonTexts(View button) {
        // Joins the idle and loading labels with "|", so a single contains check finds a phrase in
        // either label.
        return text(button, R.id.original_text) + "|" + text(button, R.id.loading_text);
    }

    @Test
    public void aBrandedAgentInAThreadOffersACardThatBrandsTheAppAfterTheServersPrompt() throws Exception {
        signIn("terry.trial@mail.sample", "trial123");
        ChatContainerActivity activity = open(new Intent(app, ChatContainerActivity.class));
        // For this account, the first row is the thread with the branded agent.
        list(activity, R.id.chat_conversation_list_view).getChildAt(0).performClick(); // Terry and Dana
        AppRunner.settle();
        // The agent card appears only after a delayed post, so the looper is advanced by a second
        // before checking.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_message_agent_info_container).getVisibility());
        View card = activity.findViewById(R.id.chat_message_agent_info_text);
        assertTrue(buttonTexts(card).contains("Set Dana as your agent"));

        card.findViewById(R.id.button).performClick();
        AppRunner.settle();
        DialogFragment prompt = (DialogFragment) activity.getFragmentManager().findFragmentByTag("BrandPromptFragment");
        View dialog = prompt.getDialog().getWindow().getDecorView();
        // The server's prompt uses the agent's full name, while the card shows only the first
        // name.
        assertEquals("Set Dana Whitfield as your agent?", text(dialog, R.id.prompt_title));
        dialog.findViewById(R.id.prompt_button_okay).performClick();
        AppRunner.settle();
        assertEquals("501", server.lastRequest("/account/brand/").param("agent_id"));
        // Accepting the prompt both calls the brand endpoint and stores the agent id locally under
        // agentId.
        assertEquals("501", app.getSharedPreferences("APP_PREFS", 0).getString("agentId", null));
    }

    @Test
    public void aNewConversationShowsTheMessageAnyoneTipUntilItWasSeenThreeTimes() throws Exception {
        ChatContainerActivity activity = openNewConversation();
        DialogFragment tip = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MessageAnyOneFragment");
        View view = tip.getDialog().getWindow().getDecorView();
        // The tip's text is the first sibling of its close button, which lets it be found without
        // an id of its own.
        android.view.ViewGroup content = (android.view.ViewGroup) view.findViewById(android.R.id.closeButton).getParent();
        assertEquals(app.getString(R.string.message_any_one_tip), ((TextView) content.getChildAt(0)).getText().toString());
        view.findViewById(android.R.id.closeButton).performClick();
        AppRunner.settle();
        assertNull(activity.getFragmentManager().findFragmentByTag("MessageAnyOneFragment"));
        // Closing the tip raises its seen counter in preferences from 0 to 1.
        assertEquals(1, app.getSharedPreferences("APP_PREFS", 0).getInt("fragment_messageAnyOneSeenCount", 0));

        // Setting the counter to 3 directly shows that at this count a new conversation no longer
        // shows the tip.
        app.getSharedPreferences("APP_PREFS", 0).edit().putInt("fragment_messageAnyOneSeenCount", 3).commit();
        activity.onBackPressed();
        AppRunner.settle();
        // Going back returns to the conversation list, where the compose recipient field no longer
        // exists.
        assertNull(activity.findViewById(R.id.back_key_edit_text));
        activity.findViewById(R.id.btn_new_conversation).performClick();
        AppRunner.settle();
        assertNotNull(activity.findViewById(R.id.back_key_edit_text));
        assertNull(activity.getFragmentManager().findFragmentByTag("MessageAnyOneFragment"));
    }

    @Test
    public void theChatPanelOfAListingShowsThePeopleTheUserLastWroteToAndOpensTheirChat() throws Exception {
        signIn("pat.buyer@mail.sample", "house123");
        ListingDetailsActivity page = openDetails(listing("CA240114")).get();
        page.findViewById(R.id.btn_property_chat).performClick();
        AppRunner.settle();
        assertNotNull(server.lastRequest("/chat/contacts/recent"));
        RecyclerView people = (RecyclerView) page.findViewById(R.id.chat_recycler_view);
        // AT_MOST 400 limits the height, but three rows still fit and are laid out.
        people.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        people.layout(0, 0, 1080, 400);
        assertEquals(3, people.getAdapter().getItemCount());
        // A fixed "New" entry comes first, followed by the recent contacts in the order the server
        // returns them.
        assertEquals("New", text(people.getChildAt(0), R.id.title));
        assertEquals("Lee", text(people.getChildAt(1), R.id.title));
        assertEquals("Dana", text(people.getChildAt(2), R.id.title));

        people.getChildAt(2).performClick();
        // The click starts the chat screen and passes the chosen person as a query-like string in
        // the selectedConversation extra.
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(ChatContainerActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("profile=p:dana&sms=2175550111", chat.getStringExtra("selectedConversation"));
    }
}
