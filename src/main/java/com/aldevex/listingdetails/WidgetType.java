/*
 * Maps each listing widget type to the string key found in the JSON "type" member, and looks a key
 * up to its constant.
 */
package com.aldevex.listingdetails;

/**
 * Enumeration of the different types of listing details widgets available
 * for building listing details views.
 */
public enum WidgetType {
    Actions("ActionsWidget"),
    Agent("AgentWidget"),
    ButtonAction("ButtonActionWidget"),
    CommuteTime("CommuteTimeWidget"),
    Details("DetailsWidget"),
    /**
     * Several keys differ from the constant names: Disclosure uses "MLSDisclosureWidget",
     * MortgageCalc uses "EstimatedPaymentWidget" and Tab uses "tabs".
     */
    Disclosure("MLSDisclosureWidget"),
    Header("HeaderWidget"),
    History("HistoryWidget"),
    MapDirections("MapDirectionsWidget"),
    MortgageCalc("EstimatedPaymentWidget"),
    OpenHouse("OpenHouseWidget"),
    Paragraph("ParagraphWidget"),
    Remarks("RemarksWidget"),
    Request("RequestWidget"),
    SchoolInfo("SchoolInfoWidget"),
    Tab("tabs"),
    WalkScore("WalkScoreWidget");

    public final String key;

    private WidgetType(String key) {
        this.key = key;
    }

    /**
     * Scans the constants in declaration order with a case-sensitive equals; an unknown key, or
     * null, returns null rather than throwing.
     */
    public static WidgetType determineType(String key) {
        WidgetType[] types = WidgetType.values();

        for (WidgetType t : types) {
            if (t.key.equals(key)) {
                return t;
            }
        }

        return null;
    }
}
