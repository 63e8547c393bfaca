package com.aldevex.search;

import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;
import com.aldevex.models.RosterAgent;
import com.aldevex.search.HomeOptions.SearchType;
import com.aldevex.search.SortField.SortOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Factory to construct various types of {@link FilterCriteria} objects for
 * searching the local database.
 *
 */
public class SearchCriteriaFactory {
    /**
     * Convenience method to look up a search category from app config and construct
     * a search criteria based at that point. The search category is expected to have
     * a parameter termed <i>categoryName</i>, and will be compared with <code>categoryName</code>
     * using a case-insensitive comparison (using {@link String#equalsIgnoreCase(String)}).
     *
     * @param categoryName  The name of the category to be used for the {@link FilterCriteria}. It
     *                      is a case-insensitive match.
     * @return Returns a search criteria based on the input category name. If no category
     * is found with the specified name, then this will return null.
     */
    public static FilterCriteria forCategory(String categoryName) {
        FilterCriteria criteria = null;
        // A null or empty name returns null without reading the config.
        if (!TextUtils.isEmpty(categoryName)) {
            ArrayList<Bundle> categories = AppConfig.getInstance().getBundleList("mraSearchCategoryList");
            if (categories != null){
                // There is no break, so if several categories match, the last one wins and earlier
                // matches are discarded.
                for (Bundle bundle : categories) {
                    if (categoryName.equalsIgnoreCase(bundle.getString("categoryName"))) {
                        // Found the category - apply the parameters
                        criteria = FilterCriteria.create();
                        // The address line is the results title; every caller below overwrites it
                        // with its own title.
                        criteria.setAddressLine(categoryName);
                        // Bundle.getBoolean returns false when the key is absent, so open house
                        // mode is off unless the category enables it.
                        criteria.setOpenHouseMode(bundle.getBoolean("hideButtonBar"));
                        if (bundle.containsKey("maxResults")) {
                            // The configured maxResults ends up as the page offset, and only when
                            // the key is present.
                            criteria.setPageOffset(bundle.getInt("maxResults"));
                        }
                        applyFieldValues(criteria, bundle.<Bundle>getParcelableArrayList("searchFieldValueList"));
                        applySort(criteria, bundle.getString("listSort"));

                        // Make sure the search type is set, and that the GPS flag is enabled/disabled as appropriate
                        SearchType searchType = parseSearchType(bundle.getString("searchType"));
                        // parseSearchType falls back to GPS for a missing or unrecognised value,
                        // so such a category becomes a GPS search with GPS mode on.
                        criteria.setSearchType(searchType);
                        // The map-based types turn GPS mode on; the list types turn it off.
                        switch (searchType) {
                            case GPS:
                            case LAST_MAP:
                            case REGION_MAP:
                                criteria.setGpsMode(true);
                                break;
                            default:
                                criteria.setGpsMode(false);
                                break;
                        }
                    }
                }
            }
        }

        return criteria;
    }

    /**
     * Convenience method that looks up the "Agent's Listings" category from
     * app config and then overwrites the agent's listings ID and first name
     * with the specified values. If an "Agent's Listings" category is not
     * found in the app config, then this creates a simple listing search with
     * basic parameters.
     *
     * @param agent             The {@link RosterAgent} whose listings are being searched.
     * @return Returns a new {@link FilterCriteria} ready for execution.
     */
    public static FilterCriteria forAgent(RosterAgent agent) {
        // The agent must not be null.
        String agentId = agent.getAgentListingsId();
        String name = agent.getFirstName();
        return buildAgentCriteria(agentId, name);
    }

    /**
     * Shared implementation for creating a search criteria that pertains to an agent's listings.
     *
     * @param agentId           The agent's ID to be used for the search.
     * @param name              The name to use for the display of the search criteria.
     * @return Returns a new {@link FilterCriteria} that can be used for an agent's listings,
     * based on the "Agent's Listings" category from app config if present.
     */
    private static FilterCriteria buildAgentCriteria(String agentId, String name) {
        // A configured category takes precedence; the defaults below apply only when none is
        // found. The agent ID and the title are applied either way.
        FilterCriteria criteria = forCategory("Agent's Listings");
        if (criteria == null) {
            criteria = FilterCriteria.create();
            criteria.setGpsMode(false);
            criteria.setPropertyStatus(HomeOptions.PropertyStatus.ACTIVE);
            criteria.setBooleanField(PropertyField.CONTINGENCY, true);
        }
        criteria.setSearchTerm(agentId);

        // This sets the title for the results view
        String addressLine = name + "'s Listings";
        criteria.setAddressLine(addressLine);
        criteria.setNeighborhood(addressLine);

        return criteria;
    }

    /**
     * Convenience method for searching the agent's active listings.
     *
     * @param agentId     The agent ID of the active agent.
     * @return Returns a new {@link FilterCriteria} instance ready to be executed.
     */
    public static FilterCriteria forMyListings(String agentId) {
        FilterCriteria criteria = forCategory("My Listings");
        if (criteria == null) {
            criteria = FilterCriteria.create();
            criteria.setPropertyStatus(HomeOptions.PropertyStatus.ACTIVE);
            criteria.setOptionField(PropertyField.PROPERTY_TYPE, null);
            criteria.setBooleanField(PropertyField.CONTINGENCY, true);

            // If we are searching my listings then use the list mode for displaying results
            criteria.setSearchType(SearchType.LIST);
            criteria.setGpsMode(false);
        }

        // Apply the agent listings ID
        criteria.setSearchTerm(agentId);

        // Set title for the results view
        criteria.setAddressLine("My Listings");
        criteria.setNeighborhood("My Listings");

        return criteria;
    }

    /**
     * Convenience method to generate a search for the user's saved homes.
     *
     * @return Returns an instance of {@link FilterCriteria} which can be used
     * to search the user's saved homes. It will either use the settings from
     * the <i>Saved Listings</i> option category or it generates
     * a default filter criteria.
     */
    public static FilterCriteria forSavedHomes() {
        FilterCriteria criteria = forCategory("Saved Listings");
        if (criteria == null) {
            criteria = FilterCriteria.create();
            criteria.setSearchType(SearchType.REGION_LIST);

            // Any configured value below 1 falls back to the map search's own limit.
            int maxFavorites = AppConfig.getInstance().getInt("mraPropertyMapMaxFavoritePlaces");
            if (maxFavorites < 1) {
                maxFavorites = PropertyMapSearch.getMaxFavoritePlaces();
            }
            criteria.setPageOffset(maxFavorites);
            criteria.setGpsMode(false);
            criteria.setOptionField(PropertyField.PROPERTY_STATUS, null);
            criteria.setOptionField(PropertyField.PROPERTY_TYPE, null);
            criteria.setBooleanField(PropertyField.CONTINGENCY, true);
        }

        // Set after the fallback, so the favorites filter applies even when the category comes
        // from config.
        criteria.setBooleanField(PropertyField.FAVORITE, true);

        // Set title for the results view
        criteria.setAddressLine("Saved Homes");
        criteria.setNeighborhood("Saved Homes");

        return criteria;
    }

    /**
     * Convenience method used to construct a search criteria suitable for executing a stored
     * search.
     * <p>
     * If there is a premade category for "Saved Searches", the base parameters of that
     * category will be applied to the returned {@link FilterCriteria} . Otherwise, default
     * search parameters will be used for creating a search. Either way, the address will be changed
     * to match the <code>title</code> of the saved search and the MLS IDs will be updated
     * accordingly.
     *
     * @param savedSearchName   The name of the saved search.
     * @param propertyIdList    The list of Property IDs in the saved search.
     * @return Returns a new {@link FilterCriteria} based on the input parameters.
     */
    public static FilterCriteria forSavedSearch(String savedSearchName, List<String> propertyIdList) {
        // Retrieve a copy of the "Saved Searches" category, if specified
        FilterCriteria criteria = forCategory("Saved Searches");

        // If no "Saved Searches" category was found, then use default values for the search.
        if (criteria == null) {
            criteria = FilterCriteria.create();
            criteria.setGpsMode(false);
            criteria.setSearchType(SearchType.LIST);
            criteria.setOptionField(PropertyField.PROPERTY_STATUS, null);
            criteria.setOptionField(PropertyField.PROPERTY_TYPE, null);
            criteria.setBooleanField(PropertyField.CONTINGENCY, true);
        }

        // Set title for the results view
        criteria.setAddressLine(savedSearchName);
        criteria.setNeighborhood(savedSearchName);

        // Set the MLS IDs so that we only get homes saved in this search
        String[] idArray = (propertyIdList == null) ? new String[0] : propertyIdList.toArray(new String[propertyIdList.size()]);
        criteria.setSecondaryIds(idArray);
        criteria.setPageOffset(propertyIdList == null ? 0 : propertyIdList.size());

        return criteria;
    }

    /**
     * Allows for a shopping cart abstraction into the search by allowing for parameters from the
     * '<code>My Cart</code>' category to be utilized with a set of Property IDs.
     * <p>
     * Essentially, this executes a search specific to the specified properties. The
     * following parameters are transferred:
     * <ul>
     *     <li>Property Types</li>
     *     <li>Property Status</li>
     * </ul>
     *
     * @param cartTitle         The title of the shopping cart.
     * @param propertyIdList    The list of property IDs to be searched.
     * @return Returns a new {@link FilterCriteria} with the specified information.
     */
    public static FilterCriteria forMyCart(String cartTitle, List<String> propertyIdList) {
        // Retrieve a copy of the "My Cart" category, if specified
        FilterCriteria criteria = forCategory("My Cart");

        // If no "My Cart" category was found, then use default values for the search.
        if (criteria == null) {
            criteria = FilterCriteria.create();
            criteria.setOptionField(PropertyField.PROPERTY_STATUS, null);
            criteria.setOptionField(PropertyField.PROPERTY_TYPE, null);
            criteria.setBooleanField(PropertyField.CONTINGENCY, true);
            criteria.setSearchType(SearchType.REGION_LIST);
            criteria.setGpsMode(false);
        }

        // Set title for the results view
        criteria.setAddressLine(cartTitle);
        criteria.setNeighborhood(cartTitle);

        // Set the MLS IDs so that we only get homes saved in this cart
        String[] idArray = (propertyIdList == null) ? new String[0] : propertyIdList.toArray(new String[propertyIdList.size()]);
        criteria.setSecondaryIds(idArray);
        criteria.setPageOffset(propertyIdList == null ? 0 : propertyIdList.size());

        return criteria;
    }

    /**
     * Creates a GPS-based search using the settings specified in the provided {@link FilterCriteria}.
     * If <code>currentSearch</code> is null, then it generates simple default search settings.
     * This method can be used for generating a GPS-based search from other search results.
     *
     * @param currentSearch The current search, or null.  If null, this generates
     *                      search settings that are appropriate for a general GPS-based
     *                      map search.
     * @return A new {@link FilterCriteria} to use for a search. This will never be null.
     */
    public static FilterCriteria gpsCriteria(FilterCriteria currentSearch) {
        FilterCriteria gpsCriteria = currentSearch == null ? FilterCriteria.create() : FilterCriteria.copyOf(currentSearch);

        // These resets drop anything that would confine results to a previous region, ID list,
        // text, agent term or favorites.
        gpsCriteria.clearSearch();
        gpsCriteria.setPageOffset(0);
        gpsCriteria.setRegionName("");
        gpsCriteria.setSecondaryIds(new String[0]);
        gpsCriteria.setSearchText("");
        gpsCriteria.setSearchTerm("");
        gpsCriteria.setMaxResults(0);
        gpsCriteria.setBooleanField(PropertyField.FAVORITE, false);
        gpsCriteria.setSearchType(SearchType.GPS);
        gpsCriteria.setGpsMode(true);

        // Set the address lines to "Current Location"
        String addressLine = BaseApplication.getAppResources().getString(R.string.current_location);
        gpsCriteria.setNeighborhood(addressLine);
        gpsCriteria.setAddressLine(addressLine);

        return gpsCriteria;
    }

    /**
     * Transfers the field values from the config into the {@link FilterCriteria}.
     *
     * @param criteria      The {@link FilterCriteria} to add values to.
     * @param fieldValues   The field values defined in the app config.
     */
    @SuppressWarnings("unchecked")
    protected static void applyFieldValues(FilterCriteria criteria, ArrayList<Bundle> fieldValues) {
        AppConfig config = AppConfig.getInstance();

        if (fieldValues != null) {
            for (Bundle fieldValue : fieldValues) {
                // fieldValue takes precedence; fieldValueList is read only when fieldValue is
                // absent.
                String fieldName = fieldValue.getString("fieldName");
                Object value = fieldValue.get("fieldValue");
                if (value == null) {
                    value = fieldValue.get("fieldValueList");
                }
                // Entries without a name or value, or whose field has no search config, are
                // skipped without notice.
                if (fieldName != null && value != null) {
                    Bundle fieldConfig = config.getSearchFieldConfig(fieldName);
                    if (fieldConfig != null) {
                        switch (config.getSearchFieldType(fieldName)) {
                            case CHECKBOX:
                                // A value whose type does not match the field type is ignored
                                // rather than converted.
                                if (value instanceof Boolean) {
                                    criteria.setBooleanValue(fieldName, (Boolean) value);
                                }
                                break;
                            case DATE:
                                // Dates are expected as epoch milliseconds stored as a Long.
                                if (value instanceof Long) {
                                    criteria.setDateValue(fieldName, new Date((Long) value));
                                }
                                break;
                            case MIN_RANGE:
                            case MAX_RANGE:
                            case MIN_MAX_RANGE:
                                if (value instanceof RangeValue) {
                                    RangeValue rangeValue = (RangeValue) value;
                                    OptionList options = fieldConfig.getParcelable("optionList");
                                    if (options == null) {
                                        options = HomeOptions.getOptionList(fieldName);
                                    }
                                    // Range bounds are matched to option items by number; a bound
                                    // with no matching item becomes null.
                                    OptionItem min = options.findItemByNumber(rangeValue.getMin());
                                    OptionItem max = options.findItemByNumber(rangeValue.getMax());

                                    // Only update the range values if one of them exists
                                    if (min != null || max != null) {
                                        criteria.setRangeValue(fieldName, new RangeValue(min, max));
                                    }
                                }
                                break;
                            case OPTION_LIST:
                                OptionList optionList = resolveOptionList(config, fieldName, fieldConfig);
                                if (optionList != null) {
                                    // Figure out if we are a list or a single string
                                    ArrayList<String> labelList = value instanceof ArrayList ? (ArrayList<String>) value : value instanceof String ? new ArrayList<>(1) : null;
                                    if (value instanceof String) {
                                        labelList.add((String) value);
                                    }

                                    // Cycle through the option values to see if they exist, and if so then add them
                                    if (labelList != null) {
                                        ArrayList<OptionItem> items = new ArrayList<>(labelList.size());
                                        for (String label : labelList) {
                                            OptionItem item = optionList.findItemByLabel(label);
                                            if (item != null) {
                                                items.add(item);
                                            }
                                        }
                                        // Labels with no matching option are dropped, so an empty
                                        // list is still set when none match.
                                        criteria.setOptionValues(fieldName, items);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Figures out what option list to use for the field.
     *
     * @param config            The app config.
     * @param fieldName         The name of the search field.
     * @param fieldConfig       The field's configuration.
     * @return Returns the correct option list for the field.
     */
    protected static OptionList resolveOptionList(AppConfig config, String fieldName, Bundle fieldConfig) {
        OptionList list;

        // Status and type always use the app-wide lists, ignoring any list in the field's own
        // config.
        if (PropertyField.PROPERTY_STATUS.getName().equalsIgnoreCase(fieldName)) {
            list = config.getOptionList("mraFilterPropertyStatusList");
        } else if (PropertyField.PROPERTY_TYPE.getName().equalsIgnoreCase(fieldName)) {
            list = config.getOptionList("mraPropertyTypeList");
        } else {
            list = fieldConfig.getParcelable("optionList");
            if (list == null) {
                list = HomeOptions.getOptionList(fieldName);
            }
        }

        return list;
    }

    /**
     * Applies the sort key to the specified {@link FilterCriteria}. If the sort key
     * is specified in config, it can have the order listed on the end, such
     * as <i>priceAscending</i>. Otherwise the ascending order is assumed.
     *
     * @param criteria      The criteria to apply sorting to.
     * @param sortKey       The sort key, which should start with the name of a {@link PropertyField}.
     */
    protected static void applySort(FilterCriteria criteria, String sortKey) {
        if (!TextUtils.isEmpty(sortKey)) {
            // "none" in any letter case is kept as a literal sort key.
            if (sortKey.equalsIgnoreCase("none")) {
                criteria.addSort("none", SortOrder.ASCENDING);
            } else {
                SortOrder order = SortOrder.ASCENDING;
                // The suffix check is case-sensitive: "priceDescending" sorts descending, while
                // "priceAscending", "price" or "pricedescending" sort ascending.
                if (sortKey.endsWith("Descending")) {
                    order = SortOrder.DESCENDING;
                }

                // The first field, in enum order, whose name prefixes the key wins. A key matching
                // no field adds no sort.
                for (PropertyField field : PropertyField.values()) {
                    if (sortKey.startsWith(field.getName())) {
                        criteria.addSort(field.getName(), order);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Translates the string value specified in the app config to the constant
     * used internally.
     *
     * @param configValue       The value from app config, which is obtained
     *                          from the <i>searchType</i> key.
     * @return The constant for the correct search type, or the appropriate default.
     * Defaults to {@link SearchType#GPS}.
     *
     * @see SearchType
     */
    protected static SearchType parseSearchType(String configValue) {
        // Matching is case-insensitive, and a null, empty or unrecognised value stays GPS.
        SearchType type = SearchType.GPS;
        if (!TextUtils.isEmpty(configValue)) {
            if (configValue.equalsIgnoreCase("GPS")) {
                type = SearchType.GPS;
            }
            else if (configValue.equalsIgnoreCase("LastMap")) {
                type = SearchType.LAST_MAP;
            }
            else if (configValue.equalsIgnoreCase("RegionList")) {
                type = SearchType.REGION_LIST;
            }
            else if (configValue.equalsIgnoreCase("RegionMap")) {
                type = SearchType.REGION_MAP;
            }
            else if (configValue.equalsIgnoreCase("List")) {
                type = SearchType.LIST;
            }
        }
        return type;
    }

}
