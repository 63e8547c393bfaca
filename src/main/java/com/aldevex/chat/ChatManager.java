/*
 * Holds a single in-memory store of chat conversations and of the signed-in chat participant, and
 * tells listeners through the app event bus when the conversation list changes. The list stays
 * ordered by ChatConversation's natural ordering. Single adds go through a binary-search
 * insertion, bulk loads are sorted afterwards, and an entry that is already present is re-sorted
 * in place. The current user is cached in a field and mirrored as JSON in shared preferences under
 * the "currentUser" key, and is loaded lazily on first read. When the boolean resource
 * chat_server_enabled is false, the first getInstance call fills the store with generated sample
 * users and conversations, and getContacts returns sample contacts.
 */
package com.aldevex.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.parsers.ActionFactory;
import com.aldevex.chat.push.PushManager;
import com.aldevex.events.AppEventBus;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Obtained only through getInstance; the private constructor prevents other instances.
 */
public class ChatManager {

    /**
     * Empty marker event posted by postConversationsChanged; it carries no data, so subscribers
     * re-read getConversations to see the new state.
     */
    public class ConversationsChangedEvent {}

    /**
     * Set to true only by setConversations and back to false by reset; addConversation and
     * updateConversation leave it unchanged.
     */
    private boolean conversationsLoaded;
    /**
     * Cache of the stored user; null until getCurrentUser loads it or setCurrentUser assigns it.
     */
    private ChatParticipant currentUser;
    /**
     * Only stored and returned here; reset sets it back to null.
     */
    private HomeAnnotation homeAnnotation;

    // Keeps the list sorted by inserting at the binary-search position
    private List<ChatConversation> conversations = new ArrayList<ChatConversation>() {
        // Overrides only single-element add. ArrayList's addAll and add(index, element) bypass it,
        // so those paths do not keep the order by themselves.
        @Override
        public boolean add(ChatConversation chatConversation) {
            // Gives a correct position only while the list is already sorted. A negative result
            // encodes insertion point p as -(p + 1). For example, a new item that sorts between
            // the two items of a two-element list yields -2, and ~(-2) is 1. On a match the item
            // goes in at the matched index.
            int index = Collections.binarySearch(this, chatConversation);
            if (index < 0)
                index = ~index;
            super.add(index, chatConversation);
            // Always reports success because duplicates are not rejected here; addConversation
            // checks contains before calling this.
            return true;
        }
    };
    /**
     * Assigned on the first getInstance call, without locking, and never replaced; reset empties
     * the existing instance instead.
     */
    private static ChatManager instance;
    /**
     * Read once, when the class loads, from the boolean resource, so app resources must be
     * reachable before ChatManager is first used; the inverted flag switches on sample mode
     * everywhere below.
     */
    private static final boolean chatServerDisabled = !BaseApplication.getAppResources().getBoolean(R.bool.chat_server_enabled);
    /**
     * One shared object, so the contains and set lookups in hasUnreadMessages and
     * getDirectConversation compare against the same participant every time.
     */
    private static final ChatParticipant onBoardingParticipant = new ChatParticipant("homespotter", "Concierge", null, R.drawable.avatar_on_boarding);

    public static ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
            // instance is assigned before seeding. Seeding also writes the sample user to
            // preferences and posts a change event.
            if (chatServerDisabled)
                seedSampleData(instance);
        }
        return instance;
    }

    private ChatManager() {
    }

    /**
     * Removes the stored user from preferences as well as from the field. Posts no
     * ConversationsChangedEvent, so listeners see the empty list only once something else posts.
     */
    public void reset() {
        clearCurrentUser();
        conversations.clear();
        homeAnnotation = null;
        conversationsLoaded = false;
    }

    public boolean isChatEnabled() {
        return !chatServerDisabled;
    }

    /**
     * Outside sample mode there is no contact source here, so callers get a new empty list. In
     * sample mode each call builds new participant objects.
     */
    public List<ChatParticipant> getContacts() {
        if (chatServerDisabled) {
            return createSampleParticipants();
        } else {
            return new ArrayList<>();
        }
    }

    public HomeAnnotation getHomeAnnotation() {
        return homeAnnotation;
    }

    public void setHomeAnnotation(HomeAnnotation homeAnnotation) {
        this.homeAnnotation = homeAnnotation;
    }

    /**
     * contains relies on ChatConversation.equals. A conversation already present is not added a
     * second time. The list is re-sorted instead, because the stored object may have changed its
     * sort key, for instance after updateConversation merged new data into it. A change event is
     * posted in both branches.
     */
    public void addConversation(ChatConversation conversation) {
        if (!conversations.contains(conversation)) {
            conversations.add(conversation);
        } else {
            Collections.sort(conversations);
        }
        postConversationsChanged();
    }

    public void setConversations(List<ChatConversation> newConversations) {
        conversations.clear();
        // addAll keeps newConversations in the order given, so the list is sorted afterwards.
        conversations.addAll(newConversations);
        // Sorting is required here because the bulk add above does not go through the
        // binary-search insertion.
        Collections.sort(conversations);
        // Marks the first full load; no other method sets this to true.
        conversationsLoaded = true;
        postConversationsChanged();
    }

    /**
     * Each argument removes at most its first equal entry. Removal keeps the remaining entries in
     * order, so no re-sort is needed. A null or empty array does nothing, and no change event is
     * posted.
     */
    public void removeConversations(ChatConversation... conversationsToRemove) {
        if (conversationsToRemove != null && conversationsToRemove.length > 0) {
            for (ChatConversation conversation : conversationsToRemove)
                conversations.remove(conversation);
        }
    }

    /**
     * Unlike reset, this keeps the user, the annotation and the loaded flag, and posts no event.
     */
    public void clearConversations() {
        conversations.clear();
    }

    public void updateConversation(ChatConversation conversation) {
        // Ignores null. Also skips a conversation that has at most one message while it holds a
        // pending property draft, so such a draft-only conversation neither enters the list nor
        // updates a stored one.
        if (conversation == null || (conversation.getMessages().size() <= 1 && conversation.hasPendingPropertyDraft()))
            return;

        // On a match the new data is merged into the stored instance, and that instance is passed
        // on. addConversation then finds it through contains and re-sorts instead of adding a
        // second copy. Without a match the incoming object itself is inserted at its sorted
        // position.
        for (ChatConversation existingConversation : conversations) {
            if (existingConversation.equals(conversation)) {
                existingConversation.update(conversation);
                conversation = existingConversation;
                break;
            }
        }
        addConversation(conversation);
    }

    /**
     * Returns the live backing list, not a copy. Callers that add through it get sorted insertion,
     * while their other changes post no change event.
     */
    public List<ChatConversation> getConversations() {
        return conversations;
    }

    /**
     * Linear scan that returns the first conversation whose id equals the argument, or null when
     * none does.
     */
    public ChatConversation findConversationById(String id) {
        for (ChatConversation conversation : conversations) {
            if (conversation.getId().equals(id))
                return conversation;
        }
        return null;
    }

    /**
     * Matches when both sides have the same size and every participant of the conversation is in
     * the given set. For collections without duplicates, that means the same members in any order.
     * Returns the first such conversation in list order, or null.
     */
    public ChatConversation findConversationByParticipants(Set<ChatParticipant> participants) {
        for (ChatConversation conversation : conversations) {
            if (conversation.getParticipants().size() == participants.size() &&
                participants.containsAll(conversation.getParticipants())) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * Builds a conversation from the argument text of a chat link. Null or the literal
     * "newConversation" yields the placeholder from ChatConversation. Otherwise everything from
     * the first '?' on is dropped, and the rest goes to ActionFactory.parseParticipants.
     */
    public static ChatConversation conversationFromUrl(String optionalArgs) {
        ChatConversation conversation;
        if (optionalArgs == null || optionalArgs.equals("newConversation")) {
            conversation = ChatConversation.getNewConversationPlaceholder();
        } else {
            // For input "abc?x=1" the length is 3 and "abc" is parsed; without a '?' the whole
            // string is used.
            int length = optionalArgs.contains("?") ? optionalArgs.indexOf("?") : optionalArgs.length();
            Set<ChatParticipant> participants = ActionFactory.parseParticipants(optionalArgs.substring(0, length));
            // A new conversation holds only the parsed participants and is not added to the
            // manager. A null or empty parse result returns null.
            if (participants != null && participants.size() > 0) {
                conversation = new ChatConversation();
                for (ChatParticipant participant : participants)
                    conversation.addParticipant(participant);
            } else {
                conversation = null;
            }
        }
        return conversation;
    }

    /**
     * Unread messages in conversations that include the onboarding participant do not count. When
     * no other conversation has unread messages, the answer comes from PushManager's current
     * notifications.
     */
    public boolean hasUnreadMessages() {
        for (ChatConversation conversation : conversations) {
            if (conversation.hasUnreadMessages()) {
                if (!conversation.getParticipants().contains(getOnBoardingParticipant()))
                    return true;
            }
        }
        return PushManager.hasCurrentNotifications();
    }

    /**
     * Public so that callers who change conversations directly can notify listeners; each call
     * posts a new empty event.
     */
    public void postConversationsChanged() {
        AppEventBus.postEvent(new ConversationsChangedEvent());
    }

    /**
     * Reads the stored JSON only while the field is null. Saving through setCurrentUser writes the
     * same JSON back. If parsing gives null, the field stays null and the next call tries again.
     */
    public ChatParticipant getCurrentUser() {
        if (currentUser == null) {
            String preference = BaseApplication.getAppPreferences().getString("currentUser", "");
            if (!TextUtils.isEmpty(preference)) {
                ChatParticipant participant = ChatParticipant.fromJson(preference);
                setCurrentUser(participant);
            }
        }
        return currentUser;
    }

    /**
     * A non-null user is stored as JSON. apply() updates the in-memory preferences at once and
     * writes to disk in the background. Passing null clears only the field, so the next
     * getCurrentUser reloads any stored user; clearCurrentUser removes both.
     */
    public void setCurrentUser(ChatParticipant user) {
        currentUser = user;
        if (currentUser != null) {
            SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
            editor.putString("currentUser", ChatParticipant.toJson(currentUser));
            editor.apply();
        }
    }

    /**
     * The preference is removed, so a later getCurrentUser call finds nothing to reload into the
     * nulled field.
     */
    private void clearCurrentUser() {
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.remove("currentUser");
        editor.apply();
        currentUser = null;
    }

    /**
     * Reads the field directly, skipping the lazy load, so it returns an empty string until
     * getCurrentUser or setCurrentUser has run, even when a user is stored.
     */
    public String getCurrentUserId() {
        return currentUser != null ? currentUser.getUuid() : "";
    }

    /**
     * Triggers the lazy load and then also requires a non-empty formatted phone; a stored user
     * without one counts as not set.
     */
    public boolean isCurrentUserSet() {
        ChatParticipant user = getCurrentUser();
        return user != null && !TextUtils.isEmpty(user.getFormattedPhone());
    }

    public boolean isConversationsLoaded() {
        return conversationsLoaded;
    }

    public static ChatParticipant getOnBoardingParticipant() {
        return ChatManager.onBoardingParticipant;
    }

    /**
     * Uses the field rather than getCurrentUser, so when no user is loaded the set holds the
     * onboarding participant and null. A conversation that does not exist yet is created with just
     * these participants and returned without being added to the list.
     */
    public ChatConversation getDirectConversation() {
        Set<ChatParticipant> participants = new HashSet<>();
        participants.add(getOnBoardingParticipant());
        participants.add(currentUser);
        ChatConversation conversation = findConversationByParticipants(participants);
        if (conversation == null) {
            conversation = new ChatConversation();
            conversation.setParticipants(participants);
        }
        return conversation;
    }

    /**
     * Passes the action and state carried by the exception to the onboarding screen, so exception
     * must not be null. The result comes back to parentActivity's onActivityResult with request
     * code 99.
     */
    public static void startOnBoarding(Activity parentActivity, ChatAuthenticationException exception, boolean showProgress) {
        Intent intent = new Intent(parentActivity, ChatOnBoardingActivity.class);
        intent.putExtras(ChatOnBoardingActivity.createArguments(exception.getAction(), exception.getState(), showProgress));
        parentActivity.startActivityForResult(intent, 99);
    }

    /**
     * Builds five sample conversations in a plain ArrayList, in creation order and unsorted;
     * setConversations sorts them. With a null user, a placeholder user is created and saved as
     * the current user through getInstance.
     */
    public static List<ChatConversation> createSampleConversations(ChatParticipant user) {
        if (user == null) {
            user = new ChatParticipant("me", "");
            ChatManager.getInstance().setCurrentUser(user);
        }
        List<ChatConversation> conversations = new ArrayList<>();

        ChatParticipant participant1 = new ChatParticipant("2", "Ava Sample", "https://avatars.example/u/1001?v=3&s=120");
        ChatParticipant participant2 = new ChatParticipant("3", "Ben Sample", "https://avatars.example/u/1002?v=3&s=120");
        ChatParticipant participant3 = new ChatParticipant("4", "Cara Sample", "https://avatars.example/u/1003?v=3&s=120");
        ChatParticipant participant4 = new ChatParticipant("5", "Dan Sample", "https://avatars.example/u/1004?v=3&s=120");

        // The two listings share their values except for the address, the number of photos and the
        // draft flag, which is set on the second one only.
        ChatProperty property1 = new ChatProperty();
        property1.setMls("4580247");
        property1.setPrice(269900);
        property1.setAddress("100 Sample Street, Anytown");
        property1.setBedrooms(3);
        property1.setBathrooms(2.0);
        property1.setSquareFeet(2040);
        property1.addPhotoUrl("http://listing-photos.example/1/l2x/5606/5606742-1.jpg");
        property1.addPhotoUrl("http://listing-photos.example/1/l2x/5606/5606742-2.jpg");
        property1.addPhotoUrl("http://listing-photos.example/1/l2x/5606/5606742-3.jpg");
        property1.addPhotoUrl("http://listing-photos.example/1/l2x/5606/5606742-4.jpg");
        property1.addPhotoUrl("http://listing-photos.example/1/l2x/5606/5606742-5.jpg");
        property1.addPhotoUrl("http://listing-photos.example/1/l2x/5606/5606742-6.jpg");
        property1.addPhotoUrl("http://listing-photos.example/1/l2x/5606/5606742-7.jpg");
        property1.addPhotoUrl("http://listing-photos.example/1/l2x/5606/5606742-8.jpg");
        property1.addPhotoUrl("http://listing-photos.example/1/l2x/5606/5606742-9.jpg");
        property1.addPhotoUrl("http://listing-photos.example/1/l2x/5606/5606742-10.jpg");

        ChatProperty property2 = new ChatProperty();
        property2.setMls("4580247");
        property2.setPrice(269900);
        property2.setAddress("10 Sample Street, Anytown");
        property2.setBedrooms(3);
        property2.setBathrooms(2.0);
        property2.setSquareFeet(2040);
        property2.setDraft(true);
        property2.addPhotoUrl("http://listing-photos.example/1/l2x/5606/5606742-1.jpg");
        property2.addPhotoUrl("http://listing-photos.example/1/l2x/5606/5606742-2.jpg");
        property2.addPhotoUrl("http://listing-photos.example/1/l2x/5606/5606742-3.jpg");

        ChatConversation conversation1 = new ChatConversation();
        conversation1.setHash(UUID.randomUUID().toString());
        conversation1.addParticipant(user);
        conversation1.addParticipant(participant1);
        // Messages in the first conversation are stamped from the current time, each one
        // millisecond after the one before, so their order by time is fixed.
        Calendar calendar = Calendar.getInstance();

        conversation1.addMessage(new ChatMessage(user, "Hey! I found this awesome house. Let's chat about it and maybe go look at it!", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis())));
        conversation1.addMessage(new ChatMessage(participant1, "Yeah it looks really good. We should plan to check it outsoon if we can.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 1)));
        conversation1.addMessage(new ChatMessage(user, "The house is awesome. If we want we can look for a certain price range that will make it a little easier to find things for.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 2)));
        conversation1.addMessage(new ChatMessage(user, "Might be a fixer-upper", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 3)));
        conversation1.addMessage(new ChatMessage(participant1, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime(), new Date(calendar.getTimeInMillis() + 4)));
        conversation1.addMessage(new ChatMessage(participant1, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies. Nec ac fermentum conubia urna, tellus etiam justo tortor mauris", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 5)));
        conversation1.addMessage(new ChatMessage(user, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 6)));
        conversation1.addMessage(new ChatMessage(participant1, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 7)));
        // The listing message gets its send time set explicitly, which places it last in the
        // sequence.
        ChatMessage listingMsg = new ChatMessage(participant1, UUID.randomUUID().toString(), property1);
        listingMsg.setSentTime(new Date(calendar.getTimeInMillis() + 8));
        conversation1.addMessage(listingMsg);

        ChatConversation conversation2 = new ChatConversation();
        conversation2.setHash(UUID.randomUUID().toString());
        conversation2.addParticipant(user);
        conversation2.addParticipant(participant2);
        conversation2.addParticipant(participant3);
        // Only year, month, day, hour and minute are overwritten, so seconds and milliseconds
        // carry over from the current time; later conversations reuse this calendar the same way.
        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, 6);
        calendar.set(Calendar.DAY_OF_MONTH, 11);
        calendar.set(Calendar.HOUR_OF_DAY, 16);
        calendar.set(Calendar.MINUTE, 49);

        conversation2.addMessage(new ChatMessage(user, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis())));
        conversation2.addMessage(new ChatMessage(participant2, "Cool, let's go look at it.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 1)));
        conversation2.addMessage(new ChatMessage(participant3, "I hate it. It looks really dumb.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 2)));
        ChatMessage listingMsg2 = new ChatMessage(user, UUID.randomUUID().toString(), property2);
        listingMsg2.setSentTime(new Date(calendar.getTimeInMillis() + 3));
        conversation2.addMessage(listingMsg2);

        ChatConversation conversation3 = new ChatConversation();
        conversation3.setHash(UUID.randomUUID().toString());
        conversation3.addParticipant(user);
        conversation3.addParticipant(participant1);
        conversation3.addParticipant(participant3);
        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 21);
        calendar.set(Calendar.HOUR_OF_DAY, 19);
        calendar.set(Calendar.MINUTE, 37);

        conversation3.addMessage(new ChatMessage(participant1, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis())));
        conversation3.addMessage(new ChatMessage(participant3, "Cool, let's go look at it and decide once we get there.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 1)));
        conversation3.addMessage(new ChatMessage(user, "Sounds good to me. Let's make it happen asap", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 2)));

        ChatConversation conversation4 = new ChatConversation();
        conversation4.setHash(UUID.randomUUID().toString());
        conversation4.addParticipant(user);
        conversation4.addParticipant(participant1);
        conversation4.addParticipant(participant2);
        conversation4.addParticipant(participant3);
        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 26);
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 55);

        conversation4.addMessage(new ChatMessage(user, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis())));
        conversation4.addMessage(new ChatMessage(participant2, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 1)));

        ChatConversation conversation5 = new ChatConversation();
        conversation5.setHash(UUID.randomUUID().toString());
        conversation5.addParticipant(user);
        conversation5.addParticipant(participant1);
        conversation5.addParticipant(participant2);
        conversation5.addParticipant(participant3);
        conversation5.addParticipant(participant4);
        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 27);
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 55);
        // Fifty passes of 24 messages give 1,200 messages, all with one shared timestamp, so their
        // order cannot come from time.
        for (int i = 0; i < 50; i++) {
            conversation5.addMessage(new ChatMessage(user, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant4, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "The house is awesome. If we want we can look for a certain price range that will make it a little easier to find things for.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant4, "Might be a fixer-upper", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant3, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant2, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies. Nec ac fermentum conubia urna, tellus etiam justo tortor mauris", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant1, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant4, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "The house is awesome. If we want we can look for a certain price range that will make it a little easier to find things for.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant4, "Might be a fixer-upper", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant3, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant2, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies. Nec ac fermentum conubia urna, tellus etiam justo tortor mauris", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant1, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant4, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "The house is awesome. If we want we can look for a certain price range that will make it a little easier to find things for.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant4, "Might be a fixer-upper", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant3, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant2, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies. Nec ac fermentum conubia urna, tellus etiam justo tortor mauris", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(user, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant1, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies.", UUID.randomUUID().toString(), calendar.getTime()));
        }

        // Returned in creation order; callers that need the manager's order must sort it or pass
        // it through setConversations.
        conversations.add(conversation1);
        conversations.add(conversation2);
        conversations.add(conversation3);
        conversations.add(conversation4);
        conversations.add(conversation5);
        return conversations;
    }

    /**
     * Each call creates new objects, and each participant's id and phone are the same string.
     */
    public static List<ChatParticipant> createSampleParticipants() {
        List<ChatParticipant> participants = new ArrayList<>();

        ChatParticipant participant1 = new ChatParticipant("(555) 010-0001", "Sam Sample", "https://avatars.example/u/1005?s=80");
        participant1.setPhone("(555) 010-0001");
        participants.add(participant1);

        ChatParticipant participant2 = new ChatParticipant("(555) 010-0002", "Cara Sample", "https://avatars.example/u/1003?s=80");
        participant2.setPhone("(555) 010-0002");
        participants.add(participant2);

        ChatParticipant participant3 = new ChatParticipant("(555) 010-0003", "Ben Sample", "https://avatars.example/u/1002?v=3&s=80");
        participant3.setPhone("(555) 010-0003");
        participants.add(participant3);

        ChatParticipant participant4 = new ChatParticipant("(555) 010-0004", "Dan Sample", "https://avatars.example/u/1004?v=3&s=80");
        participant4.setPhone("(555) 010-0004");
        participants.add(participant4);
        return participants;
    }

    /**
     * The user is set before the conversations are built, so createSampleConversations receives it
     * and does not make its own placeholder. setConversations then sorts the list, marks it loaded
     * and posts a change event.
     */
    private static void seedSampleData(ChatManager manager) {
        ChatParticipant user = new ChatParticipant("1", "Sam Sample", "https://avatars.example/u/1005?v=3&s=120");
        manager.setCurrentUser(user);
        manager.setConversations(createSampleConversations(user));
    }
}
