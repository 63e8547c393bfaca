/*
 * Builds a ListingDetails from the listing page JSON: the "header" object becomes the HeaderWidget
 * and each element of the "tabs" array becomes a ListingDetailsTab. Widgets are made through one
 * shared parser instance; createWidget reads a "type" string, maps it through
 * WidgetType.determineType and hands off to createWidgetOfType, whose switch constructs the
 * matching widget class from the JSON and the HomeAnnotation. Unknown or missing types yield null.
 */
package com.aldevex.listingdetails;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.widgets.ActionsWidget;
import com.aldevex.listingdetails.widgets.AgentWidget;
import com.aldevex.listingdetails.widgets.ButtonActionWidget;
import com.aldevex.listingdetails.widgets.CommuteTimeWidget;
import com.aldevex.listingdetails.widgets.DetailsWidget;
import com.aldevex.listingdetails.widgets.DisclosureWidget;
import com.aldevex.listingdetails.widgets.HeaderWidget;
import com.aldevex.listingdetails.widgets.HistoryWidget;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;
import com.aldevex.listingdetails.widgets.MapDirectionsWidget;
import com.aldevex.listingdetails.widgets.MortgageCalcWidget;
import com.aldevex.listingdetails.widgets.OpenHouseWidget;
import com.aldevex.listingdetails.widgets.ParagraphWidget;
import com.aldevex.listingdetails.widgets.RemarksWidget;
import com.aldevex.listingdetails.widgets.RequestWidget;
import com.aldevex.listingdetails.widgets.SchoolInfoWidget;
import com.aldevex.listingdetails.widgets.WalkScoreWidget;
import com.aldevex.search.HomeAnnotation;

/**
 * This class parses the JSON representation of a listing detail page into a
 * ListingDetails object.
 *
 * This parser is exposed throughout the app as a singleton.
 */
public class ListingDetailsParser {

    /**
     * Lazily created by getInstance; the public constructor still lets other instances be made.
     */
    private static ListingDetailsParser instance;

    public ListingDetailsParser() {}

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static ListingDetailsParser getInstance() {
        if (instance == null) {
            instance = new ListingDetailsParser();
        }

        return instance;
    }

    /**
     * Requires a JSON object with a "header" object and a "tabs" array; JsonObject.get returns
     * null for an absent key, so the chained getAs call fails on it. The header and tab types are
     * chosen here directly rather than read from each object's "type" member.
     */
    public static ListingDetails parseListingDetails(JsonElement json, HomeAnnotation data) {
        ListingDetailsParser parser = ListingDetailsParser.getInstance();
        ListingDetails details = new ListingDetails();
        JsonObject jsonObj = json.getAsJsonObject();

        // Parse Header
        JsonObject header = jsonObj.get("header").getAsJsonObject();
        ListingDetailsWidget widget = parser.createWidgetOfType(WidgetType.Header, header, data);

        // The instanceof check keeps the setter's argument type-correct; for the Header type the
        // switch always produces a HeaderWidget.
        if (widget != null && widget instanceof HeaderWidget) {
            details.setHeader((HeaderWidget) widget);
        }

        // Parse Tabs
        JsonArray tabs = jsonObj.get("tabs").getAsJsonArray();

        // Tabs are added in array order; an empty array adds no tabs.
        for (int i = 0; i < tabs.size(); ++i) {
            JsonObject tabData = tabs.get(i).getAsJsonObject();

            widget = parser.createWidgetOfType(WidgetType.Tab, tabData, data);
            if (widget != null && widget instanceof ListingDetailsTab) {
                details.addTab((ListingDetailsTab) widget);
            }
        }

        return details;
    }

    /**
     * Returns null when the object has no "type" member or its value matches no WidgetType key,
     * e.g. "type": "MLSDisclosureWidget" gives a DisclosureWidget while "type": "Disclosure" gives
     * null.
     */
    public ListingDetailsWidget createWidget(JsonObject json, HomeAnnotation data) {
        ListingDetailsWidget newWidget = null;
        JsonPrimitive type = json.getAsJsonPrimitive("type");

        if (type != null) {
            WidgetType widgetType = WidgetType.determineType(type.getAsString());
            if (widgetType != null) {
                newWidget = createWidgetOfType(widgetType, json, data);
            }
        }

        return newWidget;
    }

    /**
     * There is one case per WidgetType constant, so each known type yields a widget; a constant
     * added to the enum without a case here falls through the switch and returns null. Each widget
     * constructor reads its own fields from the JSON it is given.
     */
    private ListingDetailsWidget createWidgetOfType(WidgetType type, JsonObject json, HomeAnnotation data) {
        ListingDetailsWidget newWidget = null;

        switch(type) {
            case Actions:
                newWidget = new ActionsWidget(json, data);
                break;
            case Agent:
                newWidget = new AgentWidget(json, data);
                break;
            case ButtonAction:
                newWidget = new ButtonActionWidget(json, data);
                break;
            case CommuteTime:
                newWidget = new CommuteTimeWidget(json, data);
                break;
            case Details:
                newWidget = new DetailsWidget(json, data);
                break;
            case Disclosure:
                newWidget = new DisclosureWidget(json, data);
                break;
            case Header:
                newWidget = new HeaderWidget(json, data);
                break;
            case History:
                newWidget = new HistoryWidget(json, data);
                break;
            case MapDirections:
                newWidget = new MapDirectionsWidget(json, data);
                break;
            case MortgageCalc:
                newWidget = new MortgageCalcWidget(json, data);
                break;
            case OpenHouse:
                newWidget = new OpenHouseWidget(json, data);
                break;
            case Paragraph:
                newWidget = new ParagraphWidget(json, data);
                break;
            case Remarks:
                newWidget = new RemarksWidget(json, data);
                break;
            case Request:
                newWidget = new RequestWidget(json, data);
                break;
            case SchoolInfo:
                newWidget = new SchoolInfoWidget(json, data);
                break;
            case Tab:
                newWidget = new ListingDetailsTab(json, data);
                break;
            case WalkScore:
                newWidget = new WalkScoreWidget(json, data);
                break;
        }

        return newWidget;
    }
}
