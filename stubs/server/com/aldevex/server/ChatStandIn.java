// Stand-in for the chat server (test code): sessions, conversations, messages, read state, push
// addresses, the onboarding bot's scripts and the name check, computed from the "chat" part of
// stubs/server/data.json and from the users there. StandInServer hands it every /chat/ request.
package com.aldevex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Chat server. A session (cookie {@code chat_session}) belongs to a chat profile once logged in,
 * or holds the onboarding state (phone number, the code sent to it, whether it was verified).
 * Members of conversations are profile ids, or {@code sms:<digits>} / {@code email:<address>}
 * for people without an account. Pushes the server would send go to {@link #pushOutbox()}.
 */
public final class ChatStandIn {

    private static final String COOKIE = "chat_session";

    private final JsonObject data;
    private final JsonObject chat;
    private final Map<String, JsonObject> sessions = new HashMap<String, JsonObject>();
    private final List<JsonObject> outbox = new ArrayList<JsonObject>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    ChatStandIn(JsonObject data) {
        this.data = data;
        this.chat = data.getAsJsonObject("chat");
    }

    /** Pushes sent so far (to, data): message notices and token verifications. */
    public synchronized List<JsonObject> pushOutbox() {
        return new ArrayList<JsonObject>(outbox);
    }

    /** The code last sent by SMS to this number, or null. */
    public synchronized String sentCode(String sms) {
        for (JsonObject s : sessions.values()) {
            if (s.has("code") && digits(sms).equals(s.get("sms").getAsString())) return s.get("code").getAsString();
        }
        return null;
    }

    synchronized StandInServer.Reply route(StandInServer.Recorded r, String p) {
        JsonObject session = session(r);
        if (p.equals("/info/namecheck")) return nameCheck(r.param("full_name"));
        if (p.equals("/chat/login")) return login(r, session);
        if (p.equals("/chat/profile")) return profile(session);
        if (p.equals("/chat/profile/sms")) return sendCode(r, session);
        if (p.equals("/chat/profile/sms/verify")) return verifyCode(r, session);
        if (p.equals("/chat/profile/create")) return createAccount(r, session);
        if (p.equals("/chat/profile/mls")) return chooseMls(r, session);
        if (p.equals("/chat/profile/mls/login")) return mlsLogin(r, session);
        JsonObject me = session == null || !session.has("profile") ? null : findProfile(session.get("profile").getAsString());
        if (me == null) return StandInServer.Reply.status(401, "Not logged in to chat");
        String id = me.get("profile").getAsString();
        String[] s = p.substring(1).split("/");
        if (p.equals("/chat/conversation/list")) return conversationList(id, Integer.MAX_VALUE, false);
        if (p.equals("/chat/contacts/recent")) return conversationList(id, 5, true);
        if (p.equals("/chat/conversation")) return messages(r, id, conversationWith(id, recipients(r), false));
        if (p.startsWith("/chat/conversation/") && s.length == 3) return messages(r, id, memberConversation(id, s[2]));
        if (p.equals("/chat/conversation-delete")) return deleteConversations(r, id);
        if (p.equals("/chat/message")) return sendMessage(r, me);
        if (p.startsWith("/chat/message/") && p.endsWith("/read")) return markRead(id, s[2]);
        if (p.equals("/chat/profile/me/address/push")) return addPush(r, id);
        if (p.equals("/chat/profile/me/address/push/delete")) return removePush(r, id);
        if (p.equals("/chat/profile/me/address/verify")) return verifyPush(r, id);
        return StandInServer.Reply.status(404, "Not found: " + r.method + " " + r.path);
    }

    // ---- sessions, login and the onboarding bot ----------------------------------------------

    private JsonObject session(StandInServer.Recorded r) {
        String cookie = r.headers.get("cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        }
        return null;
    }

    /** The session of the request, or a new one whose cookie the reply sets. */
    private JsonObject ensureSession(JsonObject session, StandInServer.Reply reply) {
        if (session != null) return session;
        String token = UUID.randomUUID().toString();
        JsonObject s = new JsonObject();
        s.addProperty("token", token);
        sessions.put(token, s);
        reply.headers.put("Set-Cookie", COOKIE + "=" + token + "; Path=/");
        return s;
    }

    /** email/password of a user: the account; no chat profile yet or wrong password: a script. */
    private StandInServer.Reply login(StandInServer.Recorded r, JsonObject session) {
        JsonObject user = user(r.param("email"));
        String password = r.param("password");
        if (user == null || password == null || !user.get("password").getAsString().equals(password)) {
            if (r.param("email") == null) {
                return script(200, session, welcomeScript());
            }
            JsonObject out = errors("That email and password do not match.");
            out.add("value", object("error-message", "That email and password do not match."));
            out.add("script", actions(message("That email and password do not match. Please try again."),
                    array("action-sheet", "login"), array("http", "post", "/chat/login")));
            return reply(200, out, session);
        }
        JsonObject profile = findProfileBy("email", user.get("email").getAsString());
        if (profile == null) {
            return script(200, session, phoneScript("Welcome! Let's confirm your mobile number to start chatting."));
        }
        return account(session, profile);
    }

    private StandInServer.Reply account(JsonObject session, JsonObject profile) {
        StandInServer.Reply reply = StandInServer.Reply.json("{}");
        JsonObject s = ensureSession(session, reply);
        s.addProperty("profile", profile.get("profile").getAsString());
        JsonObject value = new JsonObject();
        value.addProperty("account-type", profile.has("agent") ? "agent" : "consumer");
        JsonObject name = new JsonObject();
        name.addProperty("givenname", profile.get("givenname").getAsString());
        name.addProperty("surname", profile.get("surname").getAsString());
        value.add("name", name);
        value.addProperty("profile", profile.get("profile").getAsString());
        value.addProperty("php-session-id", s.get("token").getAsString());
        JsonObject addrs = new JsonObject();
        addrs.add("email", array(object("email", profile.get("email").getAsString())));
        addrs.add("sms", array(object("sms", profile.get("sms").getAsString())));
        value.add("verified-addrs", addrs);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("value", value);
        return reply(200, out, reply);
    }

    /** The bot's first request: logged in, the account; else the welcome script. */
    private StandInServer.Reply profile(JsonObject session) {
        if (session != null && session.has("profile")) return account(session, findProfile(session.get("profile").getAsString()));
        return script(200, session, welcomeScript());
    }

    private JsonArray welcomeScript() {
        return phoneScript("Hi! I'm your concierge. I'll get you set up to chat with your agent.");
    }

    private JsonArray phoneScript(String greeting) {
        return actions(message(greeting), message("What's your mobile number?"), array("action-sheet", "phone-number"),
                array("http", "post", "/chat/profile/sms", array("dictionary", array("sms", array("identity")))));
    }

    /** Sends a 4-digit code to the number (kept in the session) and asks for it. */
    private StandInServer.Reply sendCode(StandInServer.Recorded r, JsonObject session) {
        String sms = digits(r.param("sms"));
        if (sms.length() == 11 && sms.startsWith("1")) sms = sms.substring(1);
        if (sms.length() != 10) return reply(400, errors("Please enter a 10-digit mobile number."), session);
        StandInServer.Reply reply = StandInServer.Reply.json("{}");
        JsonObject s = ensureSession(session, reply);
        s.addProperty("sms", sms);
        s.addProperty("code", String.format(Locale.US, "%04d", random.nextInt(10000)));
        s.addProperty("verified", false);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("value", object("sms", sms));
        out.add("script", actions(message("I sent a 4-digit code to " + sms + ". Please enter it."), array("action-sheet", "enter-verification"),
                array("http", "post", "/chat/profile/sms/verify",
                        array("dictionary", array("sms", array("constant", sms)), array("code", array("identity"))))));
        return reply(200, out, reply);
    }

    /** Checks the code; a known number goes on to log in, a new one to a choice: create an account or log in. */
    private StandInServer.Reply verifyCode(StandInServer.Recorded r, JsonObject session) {
        if (session == null || !session.has("code")) return reply(400, errors("Please ask for a code first."), session);
        if (!session.get("code").getAsString().equals(r.param("code")) || !session.get("sms").getAsString().equals(digits(r.param("sms")))) {
            return reply(400, errors("That code doesn't match the one we sent."), session);
        }
        session.addProperty("verified", true);
        JsonObject profile = findProfileBy("sms", session.get("sms").getAsString());
        JsonArray next;
        if (profile != null) {
            next = actions(message("Welcome back, " + profile.get("givenname").getAsString() + "! Please log in."),
                    array("action-sheet", "login"), array("http", "post", "/chat/login"));
        } else if (agentWithPhone(session.get("sms").getAsString()) != null) {
            next = actions(message("That's the number of an agent at " + agentWithPhone(session.get("sms").getAsString()).get("office_full_name").getAsString()
                    + ". Which MLS are you a member of?"), array("action-sheet", "choose-mls"),
                    array("http", "post", "/chat/profile/mls", array("dictionary", array("mls", array("identity")))));
        } else {
            next = actions(message("Thanks! No account has this number yet. Shall we create one, or do you have one?"),
                    array("buttons", button("Create an account", actions(array("action-sheet", "create-account"), array("http", "post", "/chat/profile/create"))),
                            button("I have an account", actions(array("action-sheet", "login"), array("http", "post", "/chat/login")))));
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("value", object("sms", session.get("sms").getAsString()));
        out.add("script", next);
        return reply(200, out, session);
    }

    /** A new account for the verified number: a consumer (no subscription, no trial) and its chat profile. */
    private StandInServer.Reply createAccount(StandInServer.Recorded r, JsonObject session) {
        if (session == null || !session.has("verified") || !session.get("verified").getAsBoolean()) {
            return reply(400, errors("Please confirm your mobile number first."), session);
        }
        String email = r.param("email");
        String password = r.param("password");
        String first = r.param("first-name");
        String last = r.param("last-name");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return reply(400, errors("Please enter a valid email address."), session);
        if (user(email) != null) return reply(400, errors("An account with this email already exists."), session);
        if (password == null || password.length() < 6) return reply(400, errors("The password needs at least 6 characters."), session);
        if (first == null || first.trim().isEmpty()) return reply(400, errors("Please enter your name."), session);
        JsonObject user = new JsonObject();
        user.addProperty("username", email);
        user.addProperty("password", password);
        user.addProperty("email", email);
        user.addProperty("first_name", first.trim());
        user.addProperty("last_name", last == null ? "" : last.trim());
        user.addProperty("status", "consumer");
        user.addProperty("mls_id", data.getAsJsonArray("mlses").get(0).getAsJsonObject().get("id").getAsString());
        user.addProperty("search_context", "search" + user.get("mls_id").getAsString() + "_idx");
        user.addProperty("vow_registered", 0);
        user.add("favorites", new JsonArray());
        user.add("saved_searches", new JsonArray());
        data.getAsJsonArray("users").add(user);
        JsonObject profile = new JsonObject();
        profile.addProperty("profile", "p:" + UUID.randomUUID().toString().substring(0, 8));
        profile.addProperty("email", email);
        profile.addProperty("sms", session.get("sms").getAsString());
        profile.addProperty("givenname", first.trim());
        profile.addProperty("surname", last == null ? "" : last.trim());
        chat.getAsJsonArray("profiles").add(profile);
        return account(session, profile);
    }

    /** The agent (data "agents") whose office or mobile number this is, or null. */
    private JsonObject agentWithPhone(String sms) {
        for (JsonElement e : data.getAsJsonArray("agents")) {
            JsonObject a = e.getAsJsonObject();
            if (sms.equals(digits(a.get("primary_phone").getAsString())) || sms.equals(digits(a.get("cell_phone").getAsString()))) return a;
        }
        return null;
    }

    /** The MLS an agent's verified number chose; asks for the MLS sign-in. */
    private StandInServer.Reply chooseMls(StandInServer.Recorded r, JsonObject session) {
        if (session == null || !session.has("verified") || !session.get("verified").getAsBoolean()) {
            return reply(400, errors("Please confirm your mobile number first."), session);
        }
        for (JsonElement e : data.getAsJsonArray("mlses")) {
            JsonObject mls = e.getAsJsonObject();
            if (mls.get("id").getAsString().equals(r.param("mls"))) {
                session.addProperty("mls", mls.get("id").getAsString());
                return mlsSignIn(200, session, null);
            }
        }
        return reply(400, errors("Please choose one of the MLSes listed."), session);
    }

    /** The mls-credentials sheet (its labels in value) and the request it answers to; error: shown on the sheet. */
    private StandInServer.Reply mlsSignIn(int status, JsonObject session, String error) {
        JsonObject mls = null;
        for (JsonElement e : data.getAsJsonArray("mlses")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(session.get("mls").getAsString())) mls = e.getAsJsonObject();
        }
        JsonObject value = new JsonObject();
        value.addProperty("title", "Sign in to " + mls.get("code").getAsString());
        value.addProperty("username-label", "MLS agent ID");
        value.addProperty("password-label", "Password");
        value.addProperty("hint-text", "The agent ID and password you use at " + mls.get("name").getAsString() + ".");
        if (error != null) value.addProperty("error-message", error);
        JsonObject out = new JsonObject();
        out.addProperty("success", error == null);
        out.add("value", value);
        out.add("script", actions(message("Please sign in with your " + mls.get("code").getAsString() + " agent ID."),
                array("action-sheet", "mls-credentials"),
                array("http", "post", "/chat/profile/mls/login", array("dictionary",
                        array("agent", array("list", array("dictionary", array("mls", array("constant", mls.get("id").getAsString())),
                                array("agent", array("get-field", array("agent"))), array("mls-agent", array("constant", ""))))),
                        array("password", array("get-field", array("auth")))))));
        return reply(status, out, session);
    }

    /**
     * MLS credentials: the agent ID of an MLS account (data "mlsAccounts") in the chosen MLS, its
     * user's password, and the verified number the agent's. The agent's chat profile then keeps
     * the MLS agent, and the bot asks for the app log-in.
     */
    private StandInServer.Reply mlsLogin(StandInServer.Recorded r, JsonObject session) {
        if (session == null || !session.has("mls")) return reply(400, errors("Please choose your MLS first."), session);
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        JsonObject entry = body.getAsJsonArray("agent").get(0).getAsJsonObject();
        String mlsAgent = entry.get("mls-agent").getAsString();
        String agentId = entry.get("agent").getAsString().replaceFirst("^a:", "");
        JsonObject user = null;
        for (Map.Entry<String, JsonElement> a : data.getAsJsonObject("mlsAccounts").entrySet()) {
            if (a.getValue().getAsJsonObject().get("matrixId").getAsString().equals(agentId)) user = user(a.getKey());
        }
        JsonObject agent = agentWithPhone(session.get("sms").getAsString());
        if (user == null || !user.get("password").getAsString().equals(r.param("password"))
                || !("mls:" + session.get("mls").getAsString()).equals(entry.get("mls").getAsString())
                || !user.get("mls_id").getAsString().equals(session.get("mls").getAsString())
                || !mlsAgent.equals(entry.get("mls").getAsString() + "." + entry.get("agent").getAsString())
                || agent == null || !agent.get("email_address").getAsString().equalsIgnoreCase(user.get("email").getAsString())) {
            return mlsSignIn(422, session, "That agent ID and password don't match your MLS account.");
        }
        JsonObject profile = findProfileBy("email", user.get("email").getAsString());
        profile.addProperty("mls-agent", mlsAgent);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("value", object("email", user.get("email").getAsString()));
        out.add("script", actions(message("Thanks, " + profile.get("givenname").getAsString() + "! Your MLS membership is confirmed. Now log in to your account."),
                array("action-sheet", "login"), array("http", "post", "/chat/login")));
        return reply(200, out, session);
    }

    // ---- conversations and messages ----------------------------------------------------------

    /** The user's conversations, newest first; recent: the five the user last wrote in, by their own last message. */
    private StandInServer.Reply conversationList(final String me, int limit, final boolean recent) {
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonElement e : chat.getAsJsonArray("conversations")) {
            JsonObject c = e.getAsJsonObject();
            if (has(c, "members", me) && !has(c, "hiddenFor", me) && lastAt(c, recent ? me : null).getTime() > 0) mine.add(c);
        }
        Collections.sort(mine, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return lastAt(b, recent ? me : null).compareTo(lastAt(a, recent ? me : null));
            }
        });
        JsonArray results = new JsonArray();
        for (JsonObject c : mine.subList(0, Math.min(limit, mine.size()))) {
            JsonObject v = new JsonObject();
            JsonArray members = new JsonArray();
            for (JsonElement m : c.getAsJsonArray("members")) members.add(member(m.getAsString()));
            v.add("members", members);
            v.addProperty("url", chatToUrl(c, me));
            v.addProperty("preferred", c.has("preferred") && c.get("preferred").getAsBoolean());
            JsonArray messages = c.getAsJsonArray("messages");
            v.add("messages", array(wrap(messageJson(c, messages.get(messages.size() - 1).getAsJsonObject()))));
            JsonObject conv = new JsonObject();
            conv.addProperty("hash", Integer.toHexString(String.valueOf(new TreeSet<String>(strings(c.getAsJsonArray("members")))).hashCode()));
            conv.addProperty("id", c.get("id").getAsString());
            v.add("conversation", conv);
            v.addProperty("total", messages.size());
            int unread = 0;
            for (JsonElement m : messages) {
                if (!has(m.getAsJsonObject(), "readBy", me)) unread++;
            }
            v.addProperty("unread", unread);
            results.add(wrap(v));
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        return StandInServer.Reply.json(out);
    }

    /** size newest messages (before=ms: older than it), or after=ms: all newer, oldest first. */
    private StandInServer.Reply messages(StandInServer.Recorded r, String me, JsonObject c) {
        JsonArray list = new JsonArray();
        JsonObject value = new JsonObject();
        if (c != null) {
            List<JsonObject> picked = new ArrayList<JsonObject>();
            for (JsonElement e : c.getAsJsonArray("messages")) {
                long at = time(e.getAsJsonObject().get("at").getAsString());
                if (r.param("before") != null && at >= Long.parseLong(r.param("before"))) continue;
                if (r.param("after") != null && at <= Long.parseLong(r.param("after"))) continue;
                picked.add(e.getAsJsonObject());
            }
            if (r.param("size") != null) {
                int size = Integer.parseInt(r.param("size"));
                picked = picked.subList(Math.max(0, picked.size() - size), picked.size());
            }
            for (JsonObject m : picked) list.add(wrap(messageJson(c, m)));
            for (JsonElement m : c.getAsJsonArray("members")) {
                JsonObject p = findProfile(m.getAsString());
                if (p != null && p.has("agent") && !m.getAsString().equals(me)) value.add("agent-brandings", object("hs-agent-id", p.get("agent").getAsString()));
            }
        } else if (r.param("before") == null && r.param("after") == null && recipients(r).isEmpty()) {
            return StandInServer.Reply.status(404, "No such conversation");
        }
        value.add("messages", list);
        JsonObject out = new JsonObject();
        out.add("value", value);
        return StandInServer.Reply.json(out);
    }

    private StandInServer.Reply sendMessage(StandInServer.Recorded r, JsonObject meProfile) {
        String me = meProfile.get("profile").getAsString();
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        List<String> to = new ArrayList<String>();
        for (JsonElement e : body.getAsJsonArray("recipients")) {
            String id = memberId(e.getAsJsonObject());
            if (id == null) return reply(400, errors("Unknown recipient " + e), null);
            if (!id.equals(me) && !to.contains(id)) to.add(id);
        }
        String text = null;
        JsonArray images = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("content")) {
            JsonObject part = e.getAsJsonObject();
            if (part.has("text")) text = part.get("text").getAsString();
            if (part.has("image")) images.add(part.get("image").getAsString());
        }
        JsonObject tags = body.has("tags") ? body.getAsJsonObject("tags") : null;
        if (to.isEmpty() || ((text == null || text.trim().isEmpty()) && (tags == null || !tags.has("listings")))) {
            JsonObject out = errors(to.isEmpty() ? "A message needs a recipient." : "A message needs text or a listing.");
            out.addProperty("success", false);
            return reply(400, out, null);
        }
        JsonObject c = conversationWith(me, to, true);
        JsonObject m = new JsonObject();
        m.addProperty("id", "m-" + UUID.randomUUID().toString().substring(0, 8));
        m.addProperty("from", me);
        m.addProperty("text", text == null ? "" : text);
        m.addProperty("at", format(new Date(Math.max(System.currentTimeMillis(), lastAt(c).getTime() + 1))));
        m.add("readBy", array(me));
        if (images.size() > 0) m.add("images", images);
        if (tags != null) m.add("tags", normalizeTags(tags));
        c.getAsJsonArray("messages").add(m);
        c.remove("hiddenFor");
        for (String member : to) {
            for (JsonElement e : chat.getAsJsonArray("push")) {
                JsonObject push = e.getAsJsonObject();
                if (push.get("profile").getAsString().equals(member)) {
                    JsonObject notice = new JsonObject();
                    notice.addProperty("to", push.get("token").getAsString());
                    notice.addProperty("conversation", c.get("id").getAsString());
                    notice.addProperty("message", meProfile.get("givenname").getAsString() + ": " + m.get("text").getAsString());
                    outbox.add(notice);
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("value", messageJson(c, m));
        return StandInServer.Reply.json(out);
    }

    /** Listing tags as the server keeps them: "mls" as the MLS's number, without "mls:". */
    private static JsonObject normalizeTags(JsonObject tags) {
        JsonObject copy = tags.deepCopy();
        if (copy.has("listings")) {
            for (JsonElement e : copy.getAsJsonArray("listings")) {
                JsonObject l = e.getAsJsonObject();
                if (l.has("mls")) l.addProperty("mls", Integer.parseInt(l.get("mls").getAsString().replace("mls:", "")));
            }
        }
        return copy;
    }

    private StandInServer.Reply markRead(String me, String messageId) {
        for (JsonElement e : chat.getAsJsonArray("conversations")) {
            JsonObject c = e.getAsJsonObject();
            if (!has(c, "members", me)) continue;
            for (JsonElement m : c.getAsJsonArray("messages")) {
                if (m.getAsJsonObject().get("id").getAsString().equals(messageId)) {
                    if (!has(m.getAsJsonObject(), "readBy", me)) m.getAsJsonObject().getAsJsonArray("readBy").add(me);
                    JsonObject out = new JsonObject();
                    out.addProperty("success", true);
                    return StandInServer.Reply.json(out);
                }
            }
        }
        return StandInServer.Reply.status(404, "No such message " + messageId);
    }

    /** Hides the conversations from the user's list until someone writes in them again. */
    private StandInServer.Reply deleteConversations(StandInServer.Recorded r, String me) {
        int removed = 0;
        for (JsonElement id : JsonParser.parseString(r.body).getAsJsonObject().getAsJsonArray("conversations")) {
            JsonObject c = memberConversation(me, id.getAsString());
            if (c != null && !has(c, "hiddenFor", me)) {
                if (!c.has("hiddenFor")) c.add("hiddenFor", new JsonArray());
                c.getAsJsonArray("hiddenFor").add(me);
                removed++;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("removed", removed);
        return StandInServer.Reply.json(out);
    }

    // ---- push addresses -------------------------------------------------------------------------

    /** Keeps the token for the user and sends it a verification push. */
    private StandInServer.Reply addPush(StandInServer.Recorded r, String me) {
        JsonObject push = JsonParser.parseString(r.body).getAsJsonObject().getAsJsonObject("push");
        if (!push.has("token") || push.get("token").getAsString().isEmpty()) return reply(400, errors("A push address needs a token."), null);
        removeToken(push.get("token").getAsString());
        JsonObject kept = push.deepCopy();
        kept.addProperty("profile", me);
        kept.addProperty("verification", UUID.randomUUID().toString());
        kept.addProperty("verified", false);
        chat.getAsJsonArray("push").add(kept);
        JsonObject notice = new JsonObject();
        notice.addProperty("to", kept.get("token").getAsString());
        notice.addProperty("verification-token", kept.get("verification").getAsString());
        outbox.add(notice);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        return StandInServer.Reply.json(out);
    }

    private StandInServer.Reply removePush(StandInServer.Recorded r, String me) {
        JsonObject push = JsonParser.parseString(r.body).getAsJsonObject().getAsJsonObject("push");
        if (!removeToken(push.get("token").getAsString())) return StandInServer.Reply.status(404, "No such push address");
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        return StandInServer.Reply.json(out);
    }

    private StandInServer.Reply verifyPush(StandInServer.Recorded r, String me) {
        for (JsonElement e : chat.getAsJsonArray("push")) {
            JsonObject push = e.getAsJsonObject();
            if (push.get("profile").getAsString().equals(me) && push.get("verification").getAsString().equals(r.param("token"))) {
                push.addProperty("verified", true);
                JsonObject out = new JsonObject();
                out.addProperty("success", true);
                return StandInServer.Reply.json(out);
            }
        }
        return StandInServer.Reply.status(404, "Unknown verification token");
    }

    private boolean removeToken(String token) {
        JsonArray all = chat.getAsJsonArray("push");
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getAsJsonObject().get("token").getAsString().equals(token)) {
                all.remove(i);
                return true;
            }
        }
        return false;
    }

    // ---- name check (at base_mra_url) -------------------------------------------------------------

    /** ok: a person the data knows; verify: a first and last name it doesn't; reject: anything else. */
    private StandInServer.Reply nameCheck(String fullName) {
        String name = fullName == null ? "" : fullName.trim().replaceAll("\\s+", " ");
        String[] parts = name.split(" ");
        JsonObject out = new JsonObject();
        out.addProperty("first_name", parts[0]);
        out.addProperty("last_name", parts.length > 1 ? name.substring(parts[0].length() + 1) : "");
        String status = "reject";
        if (parts.length >= 2 && name.matches("[\\p{L} .'-]+")) {
            status = "verify";
            for (JsonElement e : chat.getAsJsonArray("profiles")) {
                JsonObject p = e.getAsJsonObject();
                if ((p.get("givenname").getAsString() + " " + p.get("surname").getAsString()).equalsIgnoreCase(name)) status = "ok";
            }
        }
        out.addProperty("status", status);
        return StandInServer.Reply.json(out);
    }

    // ---- helpers ------------------------------------------------------------------------------------

    private JsonObject memberConversation(String me, String id) {
        for (JsonElement e : chat.getAsJsonArray("conversations")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsString().equals(id) && has(c, "members", me)) return c;
        }
        return null;
    }

    /** The conversation of exactly me and these members; made when create is set. */
    private JsonObject conversationWith(String me, List<String> others, boolean create) {
        TreeSet<String> wanted = new TreeSet<String>(others);
        wanted.add(me);
        for (JsonElement e : chat.getAsJsonArray("conversations")) {
            JsonObject c = e.getAsJsonObject();
            if (new TreeSet<String>(strings(c.getAsJsonArray("members"))).equals(wanted)) return c;
        }
        if (!create || others.isEmpty()) return null;
        JsonObject c = new JsonObject();
        c.addProperty("id", "c-n" + (nextId++));
        JsonArray members = new JsonArray();
        members.add(me);
        for (String o : others) members.add(o);
        c.add("members", members);
        c.add("messages", new JsonArray());
        chat.getAsJsonArray("conversations").add(c);
        return c;
    }

    /** The members named by sms=, email=, profile= query parameters. */
    private List<String> recipients(StandInServer.Recorded r) {
        List<String> ids = new ArrayList<String>();
        for (String key : new String[] {"sms", "email", "profile"}) {
            List<String> values = r.params.get(key);
            if (values == null) continue;
            for (String v : values) {
                String id = memberId(object(key, v));
                if (id != null) ids.add(id);
            }
        }
        return ids;
    }

    /** A recipient ({profile} | {sms} | {email}) as a member id, or null for an unknown profile. */
    private String memberId(JsonObject recipient) {
        if (recipient.has("profile")) {
            JsonObject p = findProfile(recipient.get("profile").getAsString());
            return p == null ? null : p.get("profile").getAsString();
        }
        if (recipient.has("sms")) {
            String sms = digits(recipient.get("sms").getAsString());
            if (sms.length() == 11 && sms.startsWith("1")) sms = sms.substring(1);
            JsonObject p = findProfileBy("sms", sms);
            return p != null ? p.get("profile").getAsString() : "sms:" + sms;
        }
        if (recipient.has("email")) {
            String email = recipient.get("email").getAsString().toLowerCase(Locale.US);
            JsonObject p = findProfileBy("email", email);
            return p != null ? p.get("profile").getAsString() : "email:" + email;
        }
        return null;
    }

    /** The others in a thread as the app's chat-to links name them: profile=..&sms=.. a member, joined by '/'. */
    private String chatToUrl(JsonObject c, String me) {
        StringBuilder url = new StringBuilder();
        for (JsonElement e : c.getAsJsonArray("members")) {
            if (e.getAsString().equals(me)) continue;
            JsonObject p = findProfile(e.getAsString());
            String id = e.getAsString();
            String part = p == null ? id.replaceFirst(":", "=") : "profile=" + id + "&sms=" + p.get("sms").getAsString();
            url.append(url.length() > 0 ? "/" : "").append(part);
        }
        return url.toString();
    }

    private JsonObject member(String id) {
        JsonObject m = new JsonObject();
        JsonObject p = findProfile(id);
        if (p == null) {
            String kind = id.substring(0, id.indexOf(':'));
            m.add(kind, array(id.substring(kind.length() + 1)));
            return m;
        }
        m.addProperty("profile", id);
        m.add("email", array(p.get("email").getAsString()));
        m.add("sms", array(p.get("sms").getAsString()));
        JsonObject name = new JsonObject();
        name.addProperty("givenname", p.get("givenname").getAsString());
        name.addProperty("surname", p.get("surname").getAsString());
        m.add("name", name);
        m.addProperty("avatar", "");
        return m;
    }

    /** A message as the app reads it; status "read" once a member other than the sender read it. */
    private JsonObject messageJson(JsonObject c, JsonObject m) {
        JsonObject v = new JsonObject();
        v.addProperty("message", m.get("id").getAsString());
        v.add("conversation", object("id", c.get("id").getAsString()));
        String from = m.get("from").getAsString();
        JsonArray sender = new JsonArray();
        sender.add(object("profile", from));
        JsonObject p = findProfile(from);
        if (p != null) {
            sender.add(object("email", p.get("email").getAsString()));
            sender.add(object("sms", p.get("sms").getAsString()));
        }
        v.add("sender", sender);
        JsonArray content = new JsonArray();
        JsonObject text = object("type", "text/plain");
        text.addProperty("text", m.get("text").getAsString());
        content.add(text);
        if (m.has("images")) {
            for (JsonElement img : m.getAsJsonArray("images")) {
                JsonObject part = object("type", "image/jpg");
                part.addProperty("image", img.getAsString());
                content.add(part);
            }
        }
        v.add("content", content);
        if (m.has("tags")) v.add("tags", m.get("tags"));
        v.add("sent", object("at", m.get("at").getAsString()));
        JsonArray readBy = new JsonArray();
        boolean readByOther = false;
        for (JsonElement who : m.getAsJsonArray("readBy")) {
            readBy.add(wrapAs("by", object("profile", who.getAsString())));
            readByOther |= !who.getAsString().equals(from);
        }
        v.add("read-by", readBy);
        v.addProperty("status_state", readByOther ? "read" : "delivered");
        return v;
    }

    private JsonObject findProfile(String id) {
        return findProfileBy("profile", id);
    }

    /** The chat-to link of the agent's chat profile, by the app's agent id ({} when the agent has none). */
    synchronized StandInServer.Reply agentRecipient(String agentId) {
        JsonObject out = new JsonObject();
        for (JsonElement e : chat.getAsJsonArray("profiles")) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("agent") && p.get("agent").getAsString().equals(agentId)) {
                out.addProperty("chat_recipient_id", "profile=" + p.get("profile").getAsString() + "&sms=" + p.get("sms").getAsString());
            }
        }
        return StandInServer.Reply.json(out);
    }

    private JsonObject findProfileBy(String key, String value) {
        for (JsonElement e : chat.getAsJsonArray("profiles")) {
            if (e.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject user(String email) {
        if (email == null) return null;
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    private Date lastAt(JsonObject c) {
        return lastAt(c, null);
    }

    /** When the last message (from: its last message from that member) was sent; 0 for none. */
    private Date lastAt(JsonObject c, String from) {
        JsonArray messages = c.getAsJsonArray("messages");
        for (int i = messages.size() - 1; i >= 0; i--) {
            JsonObject m = messages.get(i).getAsJsonObject();
            if (from == null || m.get("from").getAsString().equals(from)) return new Date(time(m.get("at").getAsString()));
        }
        return new Date(0);
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static long time(String at) {
        try {
            return utc().parse(at).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException("Bad time in data: " + at, e);
        }
    }

    private static String format(Date date) {
        return utc().format(date);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static boolean has(JsonObject o, String arrayKey, String value) {
        return o.has(arrayKey) && o.getAsJsonArray(arrayKey).contains(new JsonPrimitive(value));
    }

    private static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<String>();
        for (JsonElement e : a) list.add(e.getAsString());
        return list;
    }

    private static JsonObject object(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonObject wrap(JsonObject value) {
        return wrapAs("value", value);
    }

    private static JsonObject wrapAs(String key, JsonObject value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonArray array(Object... items) {
        JsonArray a = new JsonArray();
        for (Object i : items) {
            if (i instanceof JsonElement) a.add((JsonElement) i);
            else a.add(String.valueOf(i));
        }
        return a;
    }

    private static JsonArray message(String text) {
        return array("message", text);
    }

    private static JsonObject button(String label, JsonArray action) {
        JsonObject b = object("label", label);
        b.add("action", action);
        return b;
    }

    private static JsonArray actions(JsonArray... steps) {
        JsonArray a = array("actions");
        for (JsonArray s : steps) a.add(s);
        return a;
    }

    private static JsonObject errors(String text) {
        JsonObject out = new JsonObject();
        out.add("errors", array(array(text)));
        return out;
    }

    private StandInServer.Reply script(int status, JsonObject session, JsonArray script) {
        JsonObject out = new JsonObject();
        out.addProperty("success", false);
        out.add("value", new JsonObject());
        out.add("script", script);
        return reply(status, out, session);
    }

    private StandInServer.Reply reply(int status, JsonObject body, Object sessionOrReply) {
        StandInServer.Reply reply = sessionOrReply instanceof StandInServer.Reply ? (StandInServer.Reply) sessionOrReply : StandInServer.Reply.json("{}");
        StandInServer.Reply json = StandInServer.Reply.json(body);
        reply.body = json.body;
        reply.status = status;
        return reply;
    }
}
