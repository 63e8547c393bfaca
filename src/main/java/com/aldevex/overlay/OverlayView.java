/*
 * Lists the balloon fields, each with the view id name it is tied to. Renaming an id in a balloon
 * layout requires changing the matching string here, or that view is not found.
 */
package com.aldevex.overlay;

/**
 * The views of a property balloon that AnnotationOverlay fills by default. Each names the view id
 * it is looked up by at runtime.
 */
public enum OverlayView {
    STATUS("status"),
    PRICE("price"),
    MLS_NUMBER("mls_number"),
    ADDRESS("address"),
    CITY("city"),
    STATE("state"),
    FINISHED_SQUARE_FEET("finished_square_feet"),
    YEAR_BUILT("year_built"),
    BEDROOMS("bedrooms"),
    BATHROOMS("bathrooms"),
    REALTOR("realtor"),
    BROKER_RECIPROCITY("broker_reciprocity");

    private final String resourceName;

    private OverlayView(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * The id name of the view in the balloon layouts, e.g. "year_built".
     */
    public String getResourceName() {
        return resourceName;
    }
}
