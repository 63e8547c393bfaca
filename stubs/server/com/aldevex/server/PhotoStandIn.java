// Stand-in for the app's backend (test code): the agent's listing-photo editing (photo options,
// add, edit, delete) and the agent profile photo upload, kept in memory per server run.
package com.aldevex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A listing's photos start as the listing's own (photoCount in the data) and then keep what the
 * agent posts. The rules come from the data's "listingPhotos" block: the title and description
 * fields (name, limit, required, picklist) and the upload dialog whose answer must be sent.
 * Adding needs the Basic credentials of the listing agent's account; an agent's profile photo
 * needs that agent's signed-in session.
 */
final class PhotoStandIn {

    private final JsonObject data;
    private final JsonObject rules;
    private final String baseUrl;
    private final String code;
    private final Map<String, JsonArray> photos = new HashMap<String, JsonArray>();
    private int uploads;

    PhotoStandIn(JsonObject data, String baseUrl) {
        this.data = data;
        this.rules = data.getAsJsonObject("listingPhotos");
        this.baseUrl = baseUrl;
        this.code = data.get("customerShortCode").getAsString();
    }

    /** /mls-update/images/{listing}[/add|/edit|/delete]. */
    StandInServer.Reply listingPhotos(StandInServer.Recorded r, JsonObject listing, String action) {
        if (listing == null) return StandInServer.Reply.status(404, "No such listing");
        String id = listing.get("id").getAsString();
        JsonArray list = photosOf(listing);
        if (action == null) {
            JsonObject out = new JsonObject();
            out.add("images", list.deepCopy());
            out.add("fields", rules.getAsJsonObject("fields").deepCopy());
            JsonObject actions = new JsonObject();
            for (String a : new String[] {"add", "edit", "delete"}) {
                actions.addProperty(a, "/mls-update/images/" + id + "/" + a);
            }
            out.add("actions", actions);
            out.add("upload-dialog", rules.getAsJsonObject("upload-dialog").deepCopy());
            return StandInServer.Reply.json(out);
        }
        if (action.equals("add")) {
            JsonObject agent = agentOf(basicUser(r));
            if (agent == null || !agent.get("agent_id").getAsString().equals(listing.get("agentId").getAsString())) {
                return failure(401, "You are not signed in as this listing's agent.");
            }
            Map<String, String> parts = multipart(r);
            String problem = check(parts.get("title"), parts.get("description"), true);
            if (problem == null && parts.get("file") == null) problem = "No photo was received.";
            if (problem == null && !answers().contains("|" + parts.get("dialog-rsp") + "|")) {
                problem = rules.getAsJsonObject("upload-dialog").get("message").getAsString();
            }
            if (problem == null && list.size() >= rules.get("maxPhotos").getAsInt()) {
                problem = "A listing can have at most " + rules.get("maxPhotos").getAsInt() + " photos.";
            }
            if (problem != null) return failure(400, problem);
            String photoId = id + "-u" + (++uploads);
            list.add(photo(photoId, baseUrl + "/mls-update/photo/" + photoId + ".jpg", parts.get("title"), parts.get("description")));
            return success();
        }
        JsonObject photo = find(list, r.param("id"));
        if (photo == null) return failure(500, "That photo no longer exists.");
        if (action.equals("delete")) {
            list.remove(photo);
            return success();
        }
        if (action.equals("edit")) {
            String title = r.param("title");
            // An empty description means it was not changed.
            String description = r.param("description") == null || r.param("description").isEmpty()
                    ? photo.get("description").getAsString() : r.param("description");
            String problem = check(title, description, false);
            if (problem != null) return failure(500, problem);
            photo.addProperty("title", title);
            photo.addProperty("description", description);
            return success();
        }
        return StandInServer.Reply.status(404, "Unknown photo action " + action);
    }

    /** /mls-update/photo/{id}.jpg: an uploaded photo (a plain picture in a colour of its id). */
    StandInServer.Reply uploadedPhoto(String file) {
        String photoId = file.replace(".jpg", "");
        for (JsonArray list : photos.values()) {
            if (find(list, photoId) != null) {
                return image(Color.getHSBColor((photoId.hashCode() & 0xff) / 255f, 0.4f, 0.7f));
            }
        }
        return StandInServer.Reply.status(404, "No such photo");
    }

    /** /homespotter/update_profile_photo/{code}: the signed-in agent's new photo. */
    StandInServer.Reply profilePhoto(StandInServer.Recorded r, String customer, JsonObject sessionUser) {
        JsonObject out = new JsonObject();
        JsonObject agent = agentOf(sessionUser);
        String photo = multipart(r).get("agent_photo");
        if (!code.equals(customer) || agent == null) {
            out.addProperty("status", "error");
            out.addProperty("success", false);
            out.addProperty("error", "Please sign in as an agent to change the profile photo.");
        } else if (photo == null || photo.isEmpty()) {
            out.addProperty("status", "error");
            out.addProperty("success", false);
            out.addProperty("error", "No photo was received.");
        } else {
            int version = agent.has("photo_version") ? agent.get("photo_version").getAsInt() + 1 : 1;
            agent.addProperty("photo_version", version);
            out.addProperty("status", "success");
            out.addProperty("success", true);
            out.addProperty("photo_url", baseUrl + "/photos/agent/" + agent.get("agent_id").getAsString() + ".jpg?v=" + version);
        }
        return StandInServer.Reply.json(out);
    }

    // ---- helpers ------------------------------------------------------------------------------

    private JsonArray photosOf(JsonObject listing) {
        String id = listing.get("id").getAsString();
        JsonArray list = photos.get(id);
        if (list == null) {
            list = new JsonArray();
            String mls = listing.get("mlsNumber").getAsString();
            for (int n = 1; n <= listing.get("photoCount").getAsInt(); n++) {
                list.add(photo(id + "-" + n, baseUrl + "/listing/image/" + code + "/" + listing.get("mlsId").getAsInt() + "/full/"
                        + mls.substring(0, mls.length() - 3) + "/" + mls + "-" + n + ".jpg", "", ""));
            }
            photos.put(id, list);
        }
        return list;
    }

    private static JsonObject photo(String id, String url, String title, String description) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("url", url);
        p.addProperty("title", title == null ? "" : title);
        p.addProperty("description", description == null ? "" : description);
        return p;
    }

    private static JsonObject find(JsonArray list, String photoId) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsString().equals(photoId)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The first broken field rule, or null. */
    private String check(String title, String description, boolean adding) {
        JsonObject fields = rules.getAsJsonObject("fields");
        String[][] values = {{"title", title}, {"description", description}};
        for (String[] v : values) {
            JsonObject field = fields.getAsJsonObject(v[0]);
            String name = field.get("name").getAsString();
            if ((v[1] == null || v[1].isEmpty()) && field.get("required").getAsBoolean() && (adding || "title".equals(v[0]))) {
                return "A photo " + name.toLowerCase() + " is required.";
            }
            if (v[1] != null && v[1].length() > field.get("limit").getAsInt()) {
                return name + " can be at most " + field.get("limit").getAsInt() + " characters.";
            }
        }
        return null;
    }

    /** The upload dialog's button values, as "|a|b|". */
    private String answers() {
        StringBuilder s = new StringBuilder("|");
        JsonObject dialog = rules.getAsJsonObject("upload-dialog");
        for (String b : new String[] {"button1", "button2"}) {
            for (String key : dialog.getAsJsonObject(b).keySet()) s.append(key).append('|');
        }
        return s.toString();
    }

    private JsonObject basicUser(StandInServer.Recorded r) {
        String auth = r.headers.get("authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) return null;
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("username").getAsString().equalsIgnoreCase(pair.substring(0, colon))
                    && u.get("password").getAsString().equals(pair.substring(colon + 1))) {
                return u;
            }
        }
        return null;
    }

    /** The agent whose account this user is (same email), or null. */
    JsonObject agentOf(JsonObject user) {
        if (user == null) return null;
        for (JsonElement e : data.getAsJsonArray("agents")) {
            if (e.getAsJsonObject().get("email_address").getAsString().equalsIgnoreCase(user.get("username").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Form-data parts by name: text values, or for a file part its bytes as text (non-empty when sent). */
    private static Map<String, String> multipart(StandInServer.Recorded r) {
        Map<String, String> parts = new LinkedHashMap<String, String>();
        String type = r.headers.get("content-type");
        if (type == null || !type.contains("boundary=")) return parts;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
        for (String part : r.body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            int n = head.indexOf("name=\"");
            if (n < 0) continue;
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            parts.put(name, value);
        }
        return parts;
    }

    private static StandInServer.Reply success() {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("error-messages", new JsonArray());
        return StandInServer.Reply.json(out);
    }

    private static StandInServer.Reply failure(int status, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("success", false);
        JsonArray messages = new JsonArray();
        messages.add(message);
        out.add("error-messages", messages);
        StandInServer.Reply reply = StandInServer.Reply.json(out);
        reply.status = status;
        return reply;
    }

    private static StandInServer.Reply image(Color color) {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", buf);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StandInServer.Reply r = new StandInServer.Reply();
        r.type = "image/jpeg";
        r.body = buf.toByteArray();
        return r;
    }
}
