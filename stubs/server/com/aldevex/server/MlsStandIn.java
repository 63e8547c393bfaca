// Stand-in for the agents' MLS APIs (test code): the MRA mlsapi (contacts, general cart, saved
// searches), Paragon's v2 lists and Matrix's two-step login and lists, computed from the
// "mlsAccounts" and "matrix" keys of data.json.
package com.aldevex.server;

import com.aldevex.server.StandInServer.Recorded;
import com.aldevex.server.StandInServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * An agent's MLS account is found by the session cookie of an MLS login (MRA and Paragon: the
 * mlsapi Login with Basic credentials; Matrix: its signed login). The general cart is one list of
 * listing keys, shown as one cart per property table (RES, MUL, LND); saved searches and auto
 * emails hold a query that filters the listings as the listing search does.
 */
final class MlsStandIn {
    private static final String[] TABLES = {"RES", "RES", "MUL", "LND"};
    private static final String[] TABLE_IDS = {"1", "1", "2", "3"};

    private final StandInServer server;
    /** Matrix SAML response → username and the server time it was issued with. */
    private final Map<String, String[]> samlResponses = new HashMap<String, String[]>();

    MlsStandIn(StandInServer server) {
        this.server = server;
    }

    /** The answer for an /mlsapi/ (lists) or /matrix/ path, or null when the path is not one. */
    Reply route(Recorded r, String p, String[] s) {
        if (p.startsWith("/matrix/")) return matrix(r, p, s);
        if (!p.startsWith("/mlsapi/") || s.length < 3) return null;
        if (!server.code.equals(s[2])) return Reply.status(404, "Unknown customer " + s[2]);
        JsonObject user = server.sessionUser(r);
        if (user == null || server.mlsRefusal(user) != null) return Reply.status(401, "Not logged in");
        JsonObject account = account(user);
        String area = s[1] + "/" + (s.length > 3 ? s[3] : "");
        if (area.equals("contacts/index")) return contacts(account, false);
        if (area.equals("contacts/add") || area.equals("contacts/update")) {
            return Reply.json(contactJson(saveContact(account, s.length > 4 ? s[4] : null, r), false));
        }
        if (area.equals("generalCarts/contents")) {
            JsonObject out = carts(account);
            out.add("ListingKeys", account.getAsJsonArray("cart").deepCopy());
            return Reply.json(out);
        }
        if (area.equals("generalCarts/add")) return addToCart(account.getAsJsonArray("cart"), r);
        if (area.equals("savedSearches/index")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : account.getAsJsonArray("savedSearches")) {
                list.add(idName(e.getAsJsonObject(), "id", "name"));
            }
            JsonObject out = new JsonObject();
            out.add("saved_search_ids", list);
            return Reply.json(out);
        }
        if (area.equals("savedSearches/results")) return Reply.json(results(savedSearch(account, s[4])));
        // Paragon
        if (area.equals("v2_carts/list")) return paragonCarts(account, r.param("contact"));
        if (area.equals("v2_carts/contents")) return listingIds(cartKeys(account, s[4]));
        if (area.equals("v2_contacts/list")) return paragonContacts(account);
        if (area.equals("v2_saved_searches/list")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : account.getAsJsonArray("savedSearches")) {
                list.add(idName(e.getAsJsonObject(), "id", "name"));
            }
            JsonObject out = new JsonObject();
            out.add("saved_searches", list);
            return Reply.json(out);
        }
        if (area.equals("v2_saved_searches/results")) return listingIds(results(savedSearch(account, s[4])));
        return null;
    }

    // ---- Matrix ---------------------------------------------------------------------------

    private Reply matrix(Recorded r, String p, String[] s) {
        JsonObject m = server.data.getAsJsonObject("matrix");
        if (p.equals("/matrix/saml")) {
            JsonObject user = server.findUser(r.param("username"));
            JsonObject out = new JsonObject();
            if (user == null || !user.get("password").getAsString().equals(r.param("password")) || !hasAccount(user)) {
                out.addProperty("Error", "Invalid username or password");
                return Reply.json(out);
            }
            String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            String saml = Base64.getEncoder().encodeToString(("<Response user=\"" + user.get("username").getAsString()
                    + "\" id=\"" + UUID.randomUUID() + "\"/>").getBytes(StandardCharsets.UTF_8));
            samlResponses.put(saml, new String[] {user.get("username").getAsString(), time});
            out.addProperty("SAMLResponse", saml);
            out.addProperty("DateTime", time);
            return Reply.json(out);
        }
        if (s.length < 4 || !s[1].equals("v2")) return null;
        String area = s[2] + "/" + s[3];
        if (area.equals("Account/Login")) {
            String[] issued = samlResponses.remove(r.param("SAMLResponse"));
            String appId = m.get("appId").getAsString();
            if (issued == null || s.length < 6 || !appId.equals(s[4])
                    || !s[5].equals(StandInServer.md5((appId + issued[1] + m.get("salt").getAsString())
                    .getBytes(StandardCharsets.ISO_8859_1)) + issued[1])) {
                return Reply.status(403, "Bad signature");
            }
            JsonObject user = server.findUser(issued[0]);
            JsonObject info = new JsonObject();
            info.addProperty("AgentID", account(user).get("matrixId").getAsString());
            info.addProperty("FirstName", user.get("first_name").getAsString());
            info.addProperty("LastName", user.get("last_name").getAsString());
            info.addProperty("EmailAddress", user.get("email").getAsString());
            Reply reply = Reply.json(info);
            reply.headers.put("Set-Cookie", server.newSession(user));
            return reply;
        }
        JsonObject user = server.sessionUser(r);
        if (user == null || !hasAccount(user)) return Reply.status(403, "Not logged in");
        JsonObject account = account(user);
        String agent = account.get("matrixId").getAsString();
        String id = s.length > 4 ? s[4] : "";
        if (area.equals("SavedSearches/Index") || area.equals("Contacts/Index") || area.equals("GeneralCarts/Index")
                || area.equals("Contacts/Add") || area.equals("GeneralCarts/Contents") || area.equals("GeneralCarts/Add")) {
            if (!agent.equals(id)) return Reply.status(403, "Not this agent");
        }
        if (area.equals("SavedSearches/Index")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : account.getAsJsonArray("savedSearches")) {
                list.add(idName(e.getAsJsonObject(), "ID", "Name"));
            }
            JsonObject out = new JsonObject();
            out.add("SavedSearches", list);
            return Reply.json(out);
        }
        if (area.equals("SavedSearches/Results")) return listingKeys(results(savedSearch(account, id)));
        if (area.equals("Contacts/Index")) return contacts(account, false);
        if (area.equals("Contacts/Details")) {
            JsonObject c = contact(account, id);
            return c == null ? matrixError(8030, "Contact not found") : Reply.json(contactJson(c, true));
        }
        if (area.equals("Contacts/Add")) return Reply.json(contactJson(saveContact(account, null, r), false));
        if (area.equals("Contacts/Update")) {
            return contact(account, id) == null ? matrixError(8030, "Contact not found") : Reply.json(contactJson(saveContact(account, id, r), false));
        }
        if (area.equals("Contacts/CartContents") && s.length > 5 && s[4].equals("Add")) {
            JsonObject c = contact(account, s[5]);
            return c == null ? matrixError(8030, "Contact not found") : addToCart(c.getAsJsonArray("cart"), r);
        }
        if (area.equals("Contacts/CartContents") || area.equals("Contacts/Favorites") || area.equals("Contacts/Possibilities")) {
            JsonObject c = contact(account, id);
            String key = s[3].equals("CartContents") ? "cart" : s[3].toLowerCase(Locale.US);
            return c == null ? matrixError(8030, "Contact not found") : listingKeys(c.getAsJsonArray(key));
        }
        if (area.equals("AutoEmails/Results")) {
            for (JsonElement e : account.getAsJsonArray("contacts")) {
                for (JsonElement a : e.getAsJsonObject().getAsJsonArray("autoEmails")) {
                    if (a.getAsJsonObject().get("id").getAsString().equals(id)) return listingKeys(results(a.getAsJsonObject()));
                }
            }
            return matrixError(8030, "Auto email not found");
        }
        if (area.equals("GeneralCarts/Index")) return Reply.json(carts(account));
        if (area.equals("GeneralCarts/Contents")) return listingKeys(cartKeys(account, s.length > 5 ? s[5] : ""));
        if (area.equals("GeneralCarts/Add")) {
            JsonObject l = listing(r.param("ListingKey"));
            if (l != null && (s.length < 6 || !tableId(l).equals(s[5]))) return matrixError(8120, "The listing belongs to another cart");
            return addToCart(account.getAsJsonArray("cart"), r);
        }
        return null;
    }

    private static Reply matrixError(int number, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("ErrorCode", number == 8120 ? "CrossCart" : "NotFound");
        error.addProperty("ErrorNumber", number);
        error.addProperty("Message", message);
        JsonObject out = new JsonObject();
        out.add("Error", error);
        Reply reply = Reply.json(out);
        reply.status = 400;
        return reply;
    }

    // ---- accounts, contacts, carts ---------------------------------------------------------

    private boolean hasAccount(JsonObject user) {
        return server.data.getAsJsonObject("mlsAccounts").has(user.get("username").getAsString());
    }

    /** The user's MLS account; a user without one gets an empty account, kept for what they add. */
    private JsonObject account(JsonObject user) {
        JsonObject accounts = server.data.getAsJsonObject("mlsAccounts");
        String name = user.get("username").getAsString();
        if (!accounts.has(name)) {
            JsonObject a = new JsonObject();
            a.addProperty("matrixId", "0");
            a.add("cart", new JsonArray());
            a.add("savedSearches", new JsonArray());
            a.add("contacts", new JsonArray());
            accounts.add(name, a);
        }
        return accounts.getAsJsonObject(name);
    }

    private static JsonObject contact(JsonObject account, String id) {
        for (JsonElement e : account.getAsJsonArray("contacts")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Adds (id null) or updates a contact from the posted fields. */
    private static JsonObject saveContact(JsonObject account, String id, Recorded r) {
        JsonObject c = id == null ? null : contact(account, id);
        if (c == null) {
            int next = 7001;
            for (JsonElement e : account.getAsJsonArray("contacts")) {
                next = Math.max(next, e.getAsJsonObject().get("id").getAsInt() + 1);
            }
            c = new JsonObject();
            c.addProperty("id", next);
            for (String list : new String[] {"cart", "favorites", "possibilities", "savedSearches", "autoEmails"}) {
                c.add(list, new JsonArray());
            }
            account.getAsJsonArray("contacts").add(c);
        }
        String[][] fields = {{"FirstName", "firstName"}, {"LastName", "lastName"}, {"Email", "email"},
            {"PhoneHome", "phoneHome"}, {"PhoneOffice", "phoneOffice"}, {"PhoneMobile", "phoneMobile"}};
        for (String[] f : fields) {
            String v = r.param(f[0]);
            c.addProperty(f[1], v == null ? "" : v);
        }
        return c;
    }

    private Reply contacts(JsonObject account, boolean details) {
        JsonArray list = new JsonArray();
        for (JsonElement e : account.getAsJsonArray("contacts")) {
            list.add(contactJson(e.getAsJsonObject(), details));
        }
        JsonObject out = new JsonObject();
        out.add("Contacts", list);
        return Reply.json(out);
    }

    private static JsonObject contactJson(JsonObject c, boolean details) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", c.get("id").getAsInt());
        o.addProperty("FirstName", c.get("firstName").getAsString());
        o.addProperty("LastName", c.get("lastName").getAsString());
        o.addProperty("Email", c.get("email").getAsString());
        o.addProperty("PhoneHome", c.get("phoneHome").getAsString());
        o.addProperty("PhoneMobile", c.get("phoneMobile").getAsString());
        o.addProperty("PhoneOffice", c.get("phoneOffice").getAsString());
        if (details) {
            o.addProperty("TotalInCart", c.getAsJsonArray("cart").size());
            o.addProperty("TotalFavorites", c.getAsJsonArray("favorites").size());
            o.addProperty("TotalPossibilities", c.getAsJsonArray("possibilities").size());
            JsonArray searches = new JsonArray();
            for (JsonElement e : c.getAsJsonArray("savedSearches")) {
                searches.add(idName(e.getAsJsonObject(), "ID", "Name"));
            }
            o.add("SavedSearches", searches);
            JsonArray emails = new JsonArray();
            for (JsonElement e : c.getAsJsonArray("autoEmails")) {
                JsonObject a = new JsonObject();
                a.addProperty("ID", e.getAsJsonObject().get("id").getAsString());
                a.addProperty("Subject", e.getAsJsonObject().get("subject").getAsString());
                emails.add(a);
            }
            o.add("AutoEmails", emails);
        }
        return o;
    }

    /** One cart per property table of the general cart's listings, with its count. */
    private JsonObject carts(JsonObject account) {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        Map<String, String> names = new HashMap<String, String>();
        for (JsonElement e : account.getAsJsonArray("cart")) {
            JsonObject l = listing(e.getAsString());
            if (l != null) {
                String id = tableId(l);
                names.put(id, TABLES[l.get("type").getAsInt()]);
                counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            JsonObject cart = new JsonObject();
            cart.addProperty("TableID", e.getKey());
            cart.addProperty("TableName", names.get(e.getKey()));
            cart.addProperty("TotalInCart", e.getValue());
            list.add(cart);
        }
        JsonObject out = new JsonObject();
        out.add("Carts", list);
        return out;
    }

    /** The keys of one general-cart table, or of a contact's cart ("c" + contact id, Paragon). */
    private JsonArray cartKeys(JsonObject account, String cartId) {
        if (cartId.startsWith("c")) {
            JsonObject c = contact(account, cartId.substring(1));
            return c == null ? new JsonArray() : c.getAsJsonArray("cart").deepCopy();
        }
        JsonArray keys = new JsonArray();
        for (JsonElement e : account.getAsJsonArray("cart")) {
            JsonObject l = listing(e.getAsString());
            if (l != null && tableId(l).equals(cartId)) keys.add(e.getAsString());
        }
        return keys;
    }

    private Reply addToCart(JsonArray cart, Recorded r) {
        String key = r.param("ListingKey");
        JsonObject out = new JsonObject();
        if (listing(key) == null) {
            return Reply.json(StandInServer.error(out, "No such listing: " + key, null));
        }
        if (!cart.contains(new JsonPrimitive(key))) cart.add(key);
        out.addProperty("status", "success");
        out.addProperty("TotalInCart", cart.size());
        return Reply.json(out);
    }

    private Reply paragonCarts(JsonObject account, String contactId) {
        JsonArray list = new JsonArray();
        if (contactId != null) {
            JsonObject c = contact(account, contactId);
            if (c != null) {
                JsonObject cart = new JsonObject();
                cart.addProperty("id", "c" + contactId);
                cart.addProperty("name", c.get("firstName").getAsString() + "'s cart");
                list.add(cart);
            }
        } else {
            for (JsonElement e : carts(account).getAsJsonArray("Carts")) {
                JsonObject cart = new JsonObject();
                cart.addProperty("id", e.getAsJsonObject().get("TableID").getAsString());
                cart.addProperty("name", e.getAsJsonObject().get("TableName").getAsString());
                list.add(cart);
            }
        }
        JsonObject out = new JsonObject();
        out.add("carts", list);
        return Reply.json(out);
    }

    private Reply paragonContacts(JsonObject account) {
        JsonArray list = new JsonArray();
        for (JsonElement e : account.getAsJsonArray("contacts")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject v = new JsonObject();
            v.addProperty("id", c.get("id").getAsInt());
            v.addProperty("firstname", c.get("firstName").getAsString());
            v.addProperty("lastname", c.get("lastName").getAsString());
            JsonArray emails = new JsonArray();
            JsonObject email = new JsonObject();
            email.addProperty("email", c.get("email").getAsString());
            email.addProperty("primary", true);
            emails.add(email);
            v.add("email", emails);
            JsonArray phones = new JsonArray();
            for (String key : new String[] {"phoneHome", "phoneMobile", "phoneOffice"}) {
                if (!c.get(key).getAsString().isEmpty()) {
                    JsonObject phone = new JsonObject();
                    phone.addProperty("phone", c.get(key).getAsString());
                    phone.addProperty("primary", phones.size() == 0);
                    phones.add(phone);
                }
            }
            v.add("phone", phones);
            JsonArray carts = new JsonArray();
            JsonObject cart = new JsonObject();
            cart.addProperty("id", "c" + c.get("id").getAsString());
            cart.addProperty("name", c.get("firstName").getAsString() + "'s cart");
            carts.add(cart);
            v.add("carts", carts);
            JsonObject row = new JsonObject();
            row.add("value", v);
            list.add(row);
        }
        JsonObject out = new JsonObject();
        out.add("contacts", list);
        return Reply.json(out);
    }

    // ---- searches ------------------------------------------------------------------------

    private static JsonObject savedSearch(JsonObject account, String id) {
        for (JsonElement e : account.getAsJsonArray("savedSearches")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        for (JsonElement c : account.getAsJsonArray("contacts")) {
            for (JsonElement e : c.getAsJsonObject().getAsJsonArray("savedSearches")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The MLS numbers of the listings that the search's query matches (none for no search). */
    private JsonArray results(JsonObject search) {
        JsonArray keys = new JsonArray();
        if (search == null) return keys;
        Map<String, List<String>> q = new LinkedHashMap<String, List<String>>();
        StandInServer.parseForm(search.get("query").getAsString(), q);
        for (JsonObject l : server.listings()) {
            if (server.matches(l, q)) keys.add(l.get("mlsNumber").getAsString());
        }
        return keys;
    }

    private static Reply listingKeys(JsonArray keys) {
        JsonObject listing = new JsonObject();
        listing.add("ListingKeys", keys);
        JsonArray listings = new JsonArray();
        listings.add(listing);
        JsonObject out = new JsonObject();
        out.add("Listings", listings);
        return Reply.json(out);
    }

    private static Reply listingIds(JsonArray keys) {
        JsonObject out = new JsonObject();
        out.add("listing_ids", keys);
        return Reply.json(out);
    }

    private JsonObject listing(String mlsNumber) {
        for (JsonObject l : server.listings()) {
            if (l.get("mlsNumber").getAsString().equals(mlsNumber)) return l;
        }
        return null;
    }

    private static String tableId(JsonObject l) {
        return TABLE_IDS[l.get("type").getAsInt()];
    }

    private static JsonObject idName(JsonObject o, String idKey, String nameKey) {
        JsonObject out = new JsonObject();
        out.addProperty(idKey, o.get("id").getAsString());
        out.addProperty(nameKey, o.has("name") ? o.get("name").getAsString() : o.get("subject").getAsString());
        return out;
    }
}
