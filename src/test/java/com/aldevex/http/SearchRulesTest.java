/*
 * Checks two search rules through their public entry points:
 * PropertySearchWebService.buildQueryString turns a FilterCriteria into listing query text, and
 * AutoCompleteParser with SearchSuggestionAdapter turns a suggestion response body into typed
 * items and adapter rows. Each test builds its own inputs and asserts on query substrings or
 * parsed fields.
 */
package com.aldevex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldevex.FilterCriteria;
import com.aldevex.adapters.SearchSuggestionAdapter;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.mra.response.AutoCompleteParser;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.RangeValue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the map screen's searches rest on: which criteria reach the listing query, and how
 * the location box reads the server's suggestion types.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    @Test
    public void regionNameReplacesTheMapBoundsAndKeepsFiltersOnlyForAllWithSearches() {
        // The region's first value, 39.7, is what the map query carries as ltmn=39.7.
        FilterCriteria criteria = FilterCriteria.createForMap(FilterCriteria.create(), new CoordinateRegionMinMax(39.7, -89.75, 39.86, -89.55));
        // The query takes the numeric parts of the range, 100000 and 175000, not display strings
        // such as $100,000.
        criteria.setRangeValue("Price", new RangeValue("$100,000", 100000, "$175,000", 175000));
        String map = new PropertySearchWebService().buildQueryString(criteria);
        assertTrue(map, map.contains("min_lp=100000&max_lp=175000") && map.contains("ltmn=39.7"));

        // The same criteria object is reused, so this shows a region name dropping both the bounds
        // and the price range that were sent just before.
        criteria.setRegionName("Springfield");
        String region = new PropertySearchWebService().buildQueryString(criteria);
        assertTrue(region, region.contains("mls=Springfield"));
        assertFalse(region, region.contains("ltmn") || region.contains("min_lp"));

        // With all_with_search set, the price range comes back while the bounds stay out.
        criteria.setBooleanValue("all_with_search", true);
        String allWith = new PropertySearchWebService().buildQueryString(criteria);
        assertTrue(allWith, allWith.contains("min_lp=100000") && !allWith.contains("ltmn"));
    }

    @Test
    public void anAllMatchOptionWithoutMatchTextIsSentAsItsGroup() {
        FilterCriteria criteria = FilterCriteria.createForMap(FilterCriteria.create(), new CoordinateRegionMinMax(39.7, -89.75, 39.86, -89.55));
        OptionItem condo = new OptionItem("Condo", "CO");
        // The case under test is MatchType.ALL with a null match text.
        condo.setMatchText(null, OptionItem.MatchType.ALL);
        criteria.setOptionValues("PropertyType", new ArrayList<OptionItem>(Arrays.asList(condo)));
        String query = new PropertySearchWebService().buildQueryString(criteria);
        assertTrue(query, query.contains("group_pt=CO"));
        // The leading & matters: group_pt=CO itself contains pt=CO, so only the ampersand form
        // detects a plain pt parameter.
        assertFalse(query, query.contains("&pt=CO"));
    }

    @Test
    public void suggestionTypesAreReadAndTheDismissActionIsTheSearchKeysItem() throws Exception {
        // Three result types: LISTING with mls and coordinates, BOUNDED_SEARCH with a url, FILTER
        // with neither, plus a dismiss_action outside the results array.
        String body = "{\"results\":[{\"type\":\"LISTING\",\"mls\":\"CA240114\",\"display\":\"MLS# <b>CA240114</b>\",\"lt\":39.79,\"ln\":-89.63},"
                + "{\"type\":\"BOUNDED_SEARCH\",\"display\":\"Within <b>Chatham</b>\",\"url\":\"http://host/b?place=Chatham\"},"
                + "{\"type\":\"FILTER\",\"display\":\"All homes in <b>Chatham</b>\"}],"
                + "\"dismiss_action\":{\"type\":\"CENTER_AT\",\"display\":\"<b>chat</b>\"}}";
        List<MraSearchItem> items = new AutoCompleteParser().parseSearchItems(new ByteArrayInputStream(body.getBytes("UTF-8"))).getResultList();
        assertEquals(HomeOptions.SearchItem.LISTING, items.get(0).getType());
        // A LISTING's value comes from its mls field, and a BOUNDED_SEARCH's detail from its url.
        assertEquals("CA240114", items.get(0).getValue());
        assertEquals("http://host/b?place=Chatham", items.get(1).getDetail());
        // The bold text is the part inside the display's b tags.
        assertEquals("Chatham", items.get(2).getBoldText());
        // A result without lt reads back as latitude 0; the zero delta makes this exact.
        assertEquals(0, items.get(2).getLatitude(), 0);

        SearchSuggestionAdapter adapter = new SearchSuggestionAdapter(RuntimeEnvironment.getApplication());
        adapter.setSuggestions(items);
        assertEquals(3, adapter.getCount());
        // The current item is built from the dismiss action, and its text keeps the raw b markup.
        assertEquals(HomeOptions.SearchItem.CENTER_AT, adapter.getCurrentItem().getType());
        assertEquals("<b>chat</b>", adapter.getCurrentItem().getText());
    }
}
