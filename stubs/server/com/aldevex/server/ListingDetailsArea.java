package com.aldevex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the listing-details part of the app's backend: the details JSON of a listing (a
 * header and tabs naming every widget type), its parcel boundary, nearby amenities, the Walk
 * Score card, a brochure PDF and the agent-only tour page. Everything is computed from the
 * listing, agent, school and amenity data in data.json.
 */
final class ListingDetailsArea {
    private final JsonObject data;
    private final StandInServer server;
    private String base;

    ListingDetailsArea(JsonObject data, StandInServer server) {
        this.data = data;
        this.server = server;
    }

    /** The answer for a /listing/... path of this area, or null when the path is not one. */
    StandInServer.Reply route(StandInServer.Recorded r, String[] s) {
        if (s.length < 3) return null;
        base = server.baseUrl();
        String id = s[2].replaceAll("\\.pdf$", "");
        JsonObject l = listing(id);
        boolean known = s[1].equals("details") || s[1].equals("amenities") || s[1].equals("boundaries")
                || s[1].equals("walkscore") || s[1].equals("brochure") || s[1].equals("tour");
        if (!known) return null;
        if (l == null) return StandInServer.Reply.status(404, "No listing " + id);
        if (s[1].equals("details")) return StandInServer.Reply.json(details(l, r.headers.get("x-sponsoring-agent-id"), server.sessionUser(r)));
        if (s[1].equals("amenities")) return StandInServer.Reply.json(amenities(l));
        if (s[1].equals("boundaries")) return StandInServer.Reply.json(boundaries(l));
        if (s[1].equals("walkscore")) return StandInServer.Reply.json(walkScore(l));
        if (s[1].equals("brochure")) return brochure(l);
        return tour(l, r.headers.get("authorization"));
    }

    private JsonObject details(JsonObject l, String sponsoringAgentId, JsonObject user) {
        int id = l.get("id").getAsInt();
        JsonObject root = new JsonObject();
        JsonObject header = widget("HeaderWidget", null);
        JsonArray labels = new JsonArray();
        labels.add(pair("value", money(l.get("price").getAsInt()), "label", "Price"));
        labels.add(pair("value", String.valueOf(l.get("beds").getAsInt()), "label", "Beds"));
        labels.add(pair("value", trim(l.get("baths").getAsDouble()), "label", "Baths"));
        labels.add(pair("value", String.valueOf(l.get("sqft").getAsInt()), "label", "Sq Ft"));
        header.add("labels", labels);
        int drop = l.has("originalPrice") ? l.get("originalPrice").getAsInt() - l.get("price").getAsInt() : 0;
        if (drop > 0) header.addProperty("price_drop", money(drop));
        root.add("header", header);

        JsonArray tabs = new JsonArray();
        tabs.add(tab("Overview", remarks(l), facts(l), widget("EstimatedPaymentWidget", "Estimated Payment"), openHouse(l),
                request(), disclosure(l)));
        tabs.add(tab("Location", mapDirections(id), widget("CommuteTimeWidget", "Commute Times"), walkScoreWidget(l), schools(l)));
        tabs.add(tab("History", history(l), paragraph(l)));
        JsonObject agent = agent(sponsoringAgentId != null && agent(sponsoringAgentId) != null ? sponsoringAgentId : l.get("agentId").getAsString());
        tabs.add(tab("Agent", agentWidget(agent, sponsoringAgentId != null), actions(l, agent, user), buttonAction(id)));
        root.add("tabs", tabs);
        return root;
    }

    private JsonObject remarks(JsonObject l) {
        JsonObject w = widget("RemarksWidget", "Remarks");
        w.addProperty("public_remarks_title", "Description");
        w.addProperty("public_remarks", l.get("remarks").getAsString());
        JsonObject agent = agent(l.get("agentId").getAsString());
        w.addProperty("agent_remarks_title", "Agent Remarks");
        w.addProperty("agent_remarks", "Showings by appointment with " + name(agent) + ", " + agent.get("office_full_name").getAsString() + ".");
        return w;
    }

    private JsonObject facts(JsonObject l) {
        JsonArray rows = new JsonArray();
        rows.add(pair("label", "Status", "value", l.get("status").getAsString()));
        rows.add(pair("label", "Type", "value", data.getAsJsonObject("index").getAsJsonArray("propertyTypeList").get(l.get("type").getAsInt()).getAsString()));
        rows.add(pair("label", "Year Built", "value", String.valueOf(l.get("yearBuilt").getAsInt())));
        rows.add(pair("label", "Lot (acres)", "value", trim(l.get("acres").getAsDouble())));
        rows.add(pair("label", "Taxes / year", "value", money(l.get("taxPerYear").getAsInt())));
        JsonObject mls = pair("label", "MLS #", "value", l.get("mlsNumber").getAsString());
        mls.addProperty("action", "copy");
        rows.add(mls);
        rows.add(pair("label", "Listed", "value", l.get("listDate").getAsString()));
        JsonObject section = new JsonObject();
        section.addProperty("title", "Property");
        section.add("values", rows);
        JsonArray sections = new JsonArray();
        sections.add(section);
        JsonObject w = widget("DetailsWidget", "Details");
        w.add("sections", sections);
        return w;
    }

    /** Open houses from the listing; every listing can be scheduled for a showing. */
    private JsonObject openHouse(JsonObject l) {
        JsonObject w = widget("OpenHouseWidget", null);
        JsonArray values = new JsonArray();
        for (JsonElement e : l.getAsJsonArray("openHouses")) {
            String[] parts = e.getAsString().split(" ", 2);
            JsonObject v = pair("date", parts[0], "time", parts[1]);
            v.addProperty("locked", l.get("featured").getAsBoolean());
            values.add(v);
        }
        if (values.size() > 0) {
            w.addProperty("open_house_title", "Open Houses");
            w.add("open_house_values", values);
        }
        w.addProperty("schedule_title", "Schedule a Showing");
        return w;
    }

    private static JsonObject request() {
        JsonObject w = widget("RequestWidget", "Request Information");
        w.addProperty("info_request_enabled", true);
        w.addProperty("showing_request_enabled", true);
        return w;
    }

    private JsonObject disclosure(JsonObject l) {
        JsonObject w = widget("MLSDisclosureWidget", null);
        int mlsId = l.get("mlsId").getAsInt();
        w.addProperty("icon_url", base + "/images/mls/" + mlsId + ".png");
        String mlsName = "";
        for (JsonElement e : data.getAsJsonArray("mlses")) {
            if (e.getAsJsonObject().get("id").getAsInt() == mlsId) mlsName = e.getAsJsonObject().get("name").getAsString();
        }
        w.addProperty("value", "Listing data courtesy of " + mlsName + ". Sample data only. <a href=\"" + base + "/disclosure\">Disclosures</a>");
        return w;
    }

    private JsonObject mapDirections(int id) {
        JsonObject w = widget("MapDirectionsWidget", "Map & Directions");
        w.addProperty("amenities_url", base + "/listing/amenities/" + id);
        w.addProperty("boundaries_url", base + "/listing/boundaries/" + id);
        return w;
    }

    private JsonObject walkScoreWidget(JsonObject l) {
        JsonObject w = walkScore(l);
        w.addProperty("type", "WalkScoreWidget");
        w.addProperty("title", "Walk Score");
        w.addProperty("url", base + "/listing/walkscore/" + l.get("id").getAsInt());
        return w;
    }

    /** A score from the amenities within a mile: 12 points each, at most 100. */
    private JsonObject walkScore(JsonObject l) {
        int near = 0;
        for (JsonElement e : data.getAsJsonArray("amenities")) {
            if (miles(l, e.getAsJsonObject()) <= 1.0) near++;
        }
        int score = Math.min(100, near * 12);
        JsonObject o = new JsonObject();
        o.addProperty("score", score);
        o.addProperty("score_color", score >= 70 ? "#2E7D32" : score >= 50 ? "#F9A825" : "#C62828");
        o.addProperty("score_description", score >= 70 ? "Very Walkable" : score >= 50 ? "Somewhat Walkable" : "Car-Dependent");
        o.addProperty("score_detail", near + " places to walk to within a mile");
        return o;
    }

    /** The three nearest schools. */
    private JsonObject schools(JsonObject l) {
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("schools")) all.add(e.getAsJsonObject());
        JsonArray schools = new JsonArray();
        while (schools.size() < 3 && !all.isEmpty()) {
            JsonObject nearest = all.get(0);
            for (JsonObject s : all) if (miles(l, s) < miles(l, nearest)) nearest = s;
            all.remove(nearest);
            JsonObject s = new JsonObject();
            s.addProperty("name", nearest.get("name").getAsString());
            s.addProperty("address", nearest.get("address").getAsString() + String.format(Locale.US, " (%.1f mi)", miles(l, nearest)));
            s.addProperty("grades", nearest.get("grades").getAsString());
            s.addProperty("rating", nearest.get("rating").getAsInt());
            schools.add(s);
        }
        JsonObject w = widget("SchoolInfoWidget", "Schools");
        w.add("schools", schools);
        w.addProperty("disclaimer", "School ratings are sample data. Check with the district for attendance zones.");
        return w;
    }

    private JsonObject history(JsonObject l) {
        JsonArray rows = new JsonArray();
        boolean sold = l.has("soldDate");
        boolean changed = l.has("originalPrice");
        int last = sold || changed ? 1 : 0;
        rows.add(historyRow(last == 0 ? "single" : "start", "#1F5A96", l.get("listDate").getAsString(), "Listed",
                money(changed ? l.get("originalPrice").getAsInt() : l.get("price").getAsInt())));
        if (changed) {
            rows.add(historyRow(sold ? "both" : "end", "#E53935", l.get("priceChangeDate").getAsString(), "Price Change", money(l.get("price").getAsInt())));
        }
        if (sold) {
            rows.add(historyRow("end", "#2E7D32", l.get("soldDate").getAsString(), "Sold", money(l.get("price").getAsInt())));
        }
        JsonObject w = widget("HistoryWidget", "History");
        w.addProperty("header", "Listing History");
        if (changed) w.addProperty("price_drop", money(l.get("originalPrice").getAsInt() - l.get("price").getAsInt()));
        w.add("history", rows);
        return w;
    }

    private static JsonObject historyRow(String dot, String color, String date, String event, String price) {
        JsonObject o = pair("dot_type", dot, "dot_color", color);
        o.addProperty("date", date);
        o.addProperty("event", event);
        o.addProperty("price", price);
        return o;
    }

    private JsonObject paragraph(JsonObject l) {
        JsonObject w = widget("ParagraphWidget", "Taxes & Fees");
        int hoa = l.get("hoaPerMonth").getAsInt();
        w.addProperty("value", "Property taxes are " + money(l.get("taxPerYear").getAsInt()) + " a year"
                + (hoa > 0 ? "; association dues are " + money(hoa) + " a month." : "; there are no association dues."));
        return w;
    }

    private JsonObject agentWidget(JsonObject a, boolean sponsoring) {
        JsonObject w = widget("AgentWidget", sponsoring ? "Your Agent" : "Listing Agent");
        String first = a.get("first_name").getAsString();
        String last = a.get("last_name").getAsString();
        w.addProperty("name", first + " " + last);
        w.addProperty("initials", first.substring(0, 1) + last.substring(0, 1));
        w.addProperty("office", a.get("office_full_name").getAsString());
        w.addProperty("license", "License " + a.get("license_number").getAsString());
        w.addProperty("phone1_label", "Cell");
        w.addProperty("phone1_display", phone(a.get("cell_phone").getAsString()));
        w.addProperty("phone1_action", "tel:" + a.get("cell_phone").getAsString());
        w.addProperty("phone1_sms", true);
        w.addProperty("phone2_label", "Office");
        w.addProperty("phone2_display", phone(a.get("office_phone").getAsString()));
        w.addProperty("phone2_action", "tel:" + a.get("office_phone").getAsString());
        w.addProperty("email", a.get("email_address").getAsString());
        w.addProperty("chat_recipient_id", a.get("agent_id").getAsString());
        w.addProperty("analytic_type", sponsoring ? "sponsoring agent" : "listing agent");
        w.addProperty("analytic_label", a.get("agent_id").getAsString());
        return w;
    }

    private JsonObject actions(JsonObject l, JsonObject agent, JsonObject user) {
        int id = l.get("id").getAsInt();
        JsonArray values = new JsonArray();
        // the signed-in agent's own listing: her photos can be edited
        if (user != null && agent(l.get("agentId").getAsString()).get("email_address").getAsString().equalsIgnoreCase(user.get("username").getAsString())) {
            values.add(action("Edit Photos", null, "edit-photos", "photoupload://" + id, "edit-photos", false));
        }
        values.add(action("Property Brochure", "PDF with photos and facts", "pdf-view", base + "/listing/brochure/" + id + ".pdf", "pdf", false));
        values.add(action("Listing Web Page", null, "web-view", base + "/listing/page/" + id, "desktop", false));
        values.add(action("Copy Listing Link", null, "copy", base + "/listing/page/" + id, "doc", false));
        values.add(action("Email the Agent", null, "mailto:", "mailto:" + agent.get("email_address").getAsString(), "house", false));
        values.add(action("Text the Agent", null, "sms:", "sms:" + agent.get("cell_phone").getAsString(), "showing", false));
        values.add(action("Call the Office", null, "tel:", "tel:" + agent.get("office_phone").getAsString(), "showingtime", false));
        JsonObject w = widget("ActionsWidget", "More Information");
        w.add("values", values);
        return w;
    }

    private JsonObject buttonAction(int id) {
        JsonObject w = widget("ButtonActionWidget", "Agent Tools");
        w.add("value", action("Private Showing Notes", null, "web-view", base + "/listing/tour/" + id, "cloud", true));
        return w;
    }

    private static JsonObject action(String title, String subTitle, String action, String url, String icon, boolean protectedPage) {
        JsonObject o = pair("title", title, "action", action);
        if (subTitle != null) o.addProperty("sub_title", subTitle);
        o.addProperty("url", url);
        o.addProperty("icon", icon);
        if (protectedPage) o.addProperty("is_protected", true);
        return o;
    }

    /** Amenities within two miles, by category. */
    private JsonObject amenities(JsonObject l) {
        JsonObject out = new JsonObject();
        for (String c : new String[] {"coffee", "food", "fun", "schools", "shopping"}) out.add(c, new JsonArray());
        for (JsonElement e : data.getAsJsonArray("amenities")) {
            JsonObject a = e.getAsJsonObject();
            if (miles(l, a) > 2.0) continue;
            JsonObject o = pair("name", a.get("name").getAsString(), "category", a.get("category").getAsString());
            o.addProperty("lat", a.get("lat").getAsDouble());
            o.addProperty("lon", a.get("lon").getAsDouble());
            out.getAsJsonArray(a.get("category").getAsString()).add(o);
        }
        return out;
    }

    /** The parcel: a square of the listing's acreage around its point, as a GeoJSON polygon. */
    private static JsonObject boundaries(JsonObject l) {
        double lat = l.get("lat").getAsDouble();
        double lon = l.get("lon").getAsDouble();
        double halfSide = Math.sqrt(l.get("acres").getAsDouble() * 4046.86) / 2;
        double dLat = halfSide / 111320.0;
        double dLon = halfSide / (111320.0 * Math.cos(Math.toRadians(lat)));
        double[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
        for (double[] c : corners) {
            c[0] = Math.round((lon + c[0] * dLon) * 1e6) / 1e6;
            c[1] = Math.round((lat + c[1] * dLat) * 1e6) / 1e6;
        }
        JsonArray list = new JsonArray();
        list.add(PlaceSearch.polygonFeature(corners));
        JsonObject out = new JsonObject();
        out.add("boundaries", list);
        return out;
    }

    /** A one-page PDF with the listing's facts. */
    private StandInServer.Reply brochure(JsonObject l) {
        String text = "BT /F1 18 Tf 50 740 Td (" + pdfText(l.get("address").getAsString() + ", " + l.get("city").getAsString()) + ") Tj"
                + " 0 -28 Td /F1 12 Tf (" + pdfText(money(l.get("price").getAsInt()) + " - " + l.get("beds").getAsInt() + " beds, "
                + trim(l.get("baths").getAsDouble()) + " baths, " + l.get("sqft").getAsInt() + " sq ft") + ") Tj"
                + " 0 -20 Td (" + pdfText(l.get("remarks").getAsString()) + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        StandInServer.Reply r = new StandInServer.Reply();
        r.type = "application/pdf";
        r.body = pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
        return r;
    }

    /** The agent-only showing notes: only a user with the app's Basic credentials sees them. */
    private StandInServer.Reply tour(JsonObject l, String authorization) {
        JsonObject user = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] up = new String(java.util.Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            for (JsonElement e : data.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                if (up.length == 2 && u.get("username").getAsString().equalsIgnoreCase(up[0]) && u.get("password").getAsString().equals(up[1])) user = u;
            }
        }
        if (user == null) {
            StandInServer.Reply r = StandInServer.Reply.status(401, "Sign in to see the showing notes.");
            r.headers.put("WWW-Authenticate", "Basic realm=\"showings\"");
            return r;
        }
        StandInServer.Reply r = new StandInServer.Reply();
        r.type = "text/html; charset=utf-8";
        r.body = ("<html><body><h1>Showing notes</h1><p>" + l.get("address").getAsString() + " for " + user.get("first_name").getAsString()
                + "</p><a href=\"tel:" + agent(l.get("agentId").getAsString()).get("cell_phone").getAsString() + "\">Call</a>"
                + " <a href=\"geo:" + l.get("lat").getAsDouble() + "," + l.get("lon").getAsDouble() + "\">Map</a></body></html>").getBytes(StandardCharsets.UTF_8);
        return r;
    }

    // ---- helpers ----

    private static JsonObject tab(String name, JsonObject... widgets) {
        JsonObject t = new JsonObject();
        t.addProperty("name", name);
        JsonArray list = new JsonArray();
        for (JsonObject w : widgets) list.add(w);
        t.add("widgets", list);
        return t;
    }

    private static JsonObject widget(String type, String title) {
        JsonObject w = new JsonObject();
        w.addProperty("type", type);
        if (title != null) w.addProperty("title", title);
        return w;
    }

    static JsonObject pair(String k1, String v1, String k2, String v2) {
        JsonObject o = new JsonObject();
        o.addProperty(k1, v1);
        o.addProperty(k2, v2);
        return o;
    }

    private JsonObject listing(String id) {
        for (JsonElement e : data.getAsJsonArray("listings")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject agent(String id) {
        for (JsonElement e : data.getAsJsonArray("agents")) {
            if (e.getAsJsonObject().get("agent_id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String name(JsonObject agent) {
        return agent.get("first_name").getAsString() + " " + agent.get("last_name").getAsString();
    }

    private static String phone(String digits) {
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    private static String pdfText(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static String money(int amount) {
        return String.format(Locale.US, "$%,d", amount);
    }

    private static String trim(double d) {
        return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static double miles(JsonObject a, JsonObject b) {
        double dLat = Math.toRadians(b.get("lat").getAsDouble() - a.get("lat").getAsDouble());
        double dLon = Math.toRadians(b.get("lon").getAsDouble() - a.get("lon").getAsDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.get("lat").getAsDouble()))
                * Math.cos(Math.toRadians(b.get("lat").getAsDouble())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
