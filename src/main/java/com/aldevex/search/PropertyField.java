/*
 * Maps each listing-field constant to the exact name used as its external key, and maps those
 * names back through a lookup table. The external names do not always follow the constant names:
 * DETAILS_JSON_URL is "ListingsDetailsJsonUrl" and PROMINENT_COURTESY_OF is "PromCo". Conversions
 * must therefore go through getName or fromString, not the enum's own name(). EXTRA_FIELD is what
 * fromString returns for any string that is not registered.
 */
package com.aldevex.search;

import java.util.HashMap;
import java.util.Map;

public enum PropertyField {

    MLS_ID("MlsId"),
    MLS("Mls"),
    ADDRESS("Address"),
    ADDRESS_HIDDEN("AddressHidden"),
    CITY("City"),
    STATE("State"),
    ZIPCODE("Zipcode"),
    LISTING_AGENT_ID("ListingAgentId"),
    BROKER("Broker"),
    LATITUDE("Latitude"),
    LONGITUDE("Longitude"),
    SOLD_DATE("SoldDate"),
    NEW_LISTING("NewListing"),
    DATE("Date"),
    IMAGE_URL("ImageUrl"),
    IMAGE_COUNT("ImageCount"),
    IMAGE_WIDTH("ImageWidth"),
    IMAGE_HEIGHT("ImageHeight"),
    PROPERTY_URL("PropertyUrl"),
    REQUEST_SHOWING_URL("RequestShowingUrl"),
    EMAIL_FRIEND_URL("EmailFriendUrl"),
    ID18("Id18"),
    PROPERTY_UID("PropertyUid"),
    ALTERNATE_UID("AlternateUid"),
    FORECLOSURE_STATUS("ForeclosureStatus"),
    OPEN_HOUSE_DATES("OpenHouseDates"),
    BROKER_OPEN_HOUSE_DATES("BrokerOpenHouseDates"),
    STATUS("Status"),
    DETAILS_JSON_URL("ListingsDetailsJsonUrl"),
    FAVORITE("Favorite"),
    FEATURED("Featured"),
    FORECLOSED("Foreclosed"),
    CONTINGENCY("Contingency"),
    OPEN_HOUSE("OpenHouse"),
    SHOW_ALL_BUILDINGS("ShowAllBuildings"),
    PROMINENT_COURTESY_OF("PromCo"),
    OPEN_HOUSE_BEGIN_DATE("OpenHouseBeginDate"),
    OPEN_HOUSE_END_DATE("OpenHouseEndDate"),
    AVAILABLE_ON("AvailableOn"),
    PRICE("Price"),
    RENT("Rent"),
    SQR_FOOTAGE("SqrFootage"),
    ACRES("Acres"),
    LOT_SIZE("LotSize"),
    YEAR_BUILT("YearBuilt"),
    BEDROOMS("Bedrooms"),
    BATHROOMS("Bathrooms"),
    PROPERTY_STATUS("PropertyStatus"),
    PROPERTY_TYPE("PropertyType"),
    LISTING_DATE("ListingDate"),
    OPEN_HOUSE_TYPE("OpenHousesType"),
    PROPERTY_TAX("PropertyTaxPerYear"),
    ASSOCIATION_DUES("AssociationDuesPerMonth"),
    AVAILABLE_FOR_PURCHASE("AvailableForPurchase"),
    EXTRA_FIELD("");

    private final String name;

    private PropertyField(String s) {
        name = s;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Returns the external name, so string concatenation and logging show "Price" rather than
        // PRICE; Enum.name() still returns the constant name.
        return name;
    }

    /**
     * Filled in the static block below, because an enum constructor cannot refer to non-constant
     * static fields; the map is initialized before that block runs because it is declared first.
     */
    private static final Map<String, PropertyField> nameMap = new HashMap<String, PropertyField>();

    static {
        for (PropertyField e : values()) {
            nameMap.put(e.name, e);
        }
    }

    public static PropertyField fromString(String str) {
        // The lookup is case-sensitive: "Price" gives PRICE, while "price" and null both give
        // EXTRA_FIELD.
        return nameMap.containsKey(str) ? nameMap.get(str) : EXTRA_FIELD;
    }
}
