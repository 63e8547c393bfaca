/*
 * Checks the chat model and parser rules without any screen: message order and deduplication in a
 * conversation, participant merging, listing fields read from a message, and parsing of the
 * onboarding script and its errors.
 */
package com.aldevex.chat;

import static org.junit.Assert.assertEquals;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.parsers.ActionFactory;
import com.aldevex.chat.parsers.MessageParser;

import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the chat screens rest on: message order and merge, the bot's script and error parsing. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    @Test
    public void messagesKeepSentOrderWhateverOrderTheyArriveInAndRepeatsMerge() {
        // Messages arrive out of date order and one of them twice. The conversation must hold
        // three, ordered by date.
        ChatParticipant dana = new ChatParticipant("p:dana", "Dana");
        ChatConversation conversation = new ChatConversation();
        conversation.addMessage(new ChatMessage(dana, "second", "m-2", new Date(2000)));
        // The earliest message is added through the two-argument addMessage, and it must still end
        // up first.
        conversation.addMessage(new ChatMessage(dana, "first", "m-1", new Date(1000)), true);
        conversation.addMessage(new ChatMessage(dana, "third", "m-3", new Date(3000)));
        // A second message with the same id and date merges into the first instead of being added.
        conversation.addMessage(new ChatMessage(dana, "third", "m-3", new Date(3000)));

        assertEquals(3, conversation.getMessages().size());
        assertEquals("first", conversation.getMessages().iterator().next().getText());
        assertEquals("third", conversation.getLastMessage().getText());
    }

    @Test
    public void aParticipantUpdatedWithAPhoneReplacesTheOneWithHerEmail() {
        // Both participants have empty ids, yet the update must replace the existing one: the
        // count stays 1 and the phone comes from the update.
        ChatConversation conversation = new ChatConversation();
        conversation.addParticipant(new ChatParticipant("", "Pat", "Buyer", "pat.buyer@mail.sample", ""));
        conversation.updateParticipants(Collections.singletonList(
                new ChatParticipant("", "Pat", "Buyer", "pat.buyer@mail.sample", "217-555-0123")));

        assertEquals(1, conversation.getParticipants().size());
        assertEquals("217-555-0123", conversation.getParticipants().iterator().next().getPhone());
    }

    @Test
    public void aListingInAMessageKeepsItsHalfBath() throws Exception {
        JSONObject json = new JSONObject("{\"value\":{\"sender\":[],\"tags\":{\"listings\":[{\"listing\":\"l:CA240114\",\"baths\":2.5}]}}}");
        // The delta of 0.0 requires exactly 2.5, so a half bath dropped to 2 fails.
        assertEquals(2.5, MessageParser.messageFromJson(json, false).getProperty().getBathrooms(), 0.0);
    }

    @Test
    public void aListingsPriceDropsItsCentsAndAPriceWithoutDigitsStillLeavesTheMessage() throws Exception {
        // "$1,250,000.00" parses to 1250000: the symbol and commas are dropped and the cents are
        // discarded.
        JSONObject json = new JSONObject("{\"value\":{\"sender\":[],\"tags\":{\"listings\":[{\"listing\":\"l:CA240114\",\"price\":\"$1,250,000.00\"}]}}}");
        assertEquals(1250000, MessageParser.messageFromJson(json, false).getProperty().getPrice());

        // A price with no digits must not stop parsing; the listing's id, without its l: prefix,
        // still comes through.
        json = new JSONObject("{\"value\":{\"sender\":[],\"tags\":{\"listings\":[{\"listing\":\"l:CA240114\",\"price\":\"Call\"}]}}}");
        assertEquals("CA240114", MessageParser.messageFromJson(json, false).getProperty().getMls());
    }

    @Test
    public void aScriptBuildsItsChainAndUnknownStepsDropOut() throws Exception {
        // The script's first element names its kind, and one unknown step sits among known ones.
        JSONObject reply = new JSONObject("{\"script\":[\"actions\",[\"message\",\"Hi\"],[\"no-such-step\"],"
                + "[\"action-sheet\",\"enter-verification\"],[\"http\",\"post\",\"/chat/profile/sms/verify\"]]}");
        // Parsing returns the first action of the chain that was built.
        OnBoardingAction first = ActionFactory.parseOnBoardingScript(reply);
        assertEquals(OnBoardingAction.ActionType.MESSAGE, first.getType());
        assertEquals("Hi", ((ChatMessage) first).getText());

        // Nested error arrays are flattened in order and joined with newlines: two inner strings,
        // then the outer one.
        assertEquals("Wrong code\nTry again\nLater",
                ActionFactory.parseErrors(new JSONObject("{\"errors\":[[\"Wrong code\",\"Try again\"],\"Later\"]}")).getMessage());
    }
}
