/*
 * Feeds hand-written details JSON to ListingDetailsParser and checks which header labels and
 * widgets survive. A widget type is matched by its exact key, so a wrongly cased name is dropped,
 * and widgets whose content is missing are dropped too. The parser is called directly, with no
 * server or activity.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;

import com.aldevex.listingdetails.ListingDetailsParser;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.search.HomeAnnotation;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The details JSON rules: widget types by exact key, widgets without content dropped. */
@RunWith(RobolectricTestRunner.class)
public class ListingDetailsParserTest {
    @Test
    public void unknownAndEmptyWidgetsAreDropped() {
        // Of the two labels, only the one with both value and label is kept. Of five widgets, the
        // titled Paragraph and the field-less CommuteTimeWidget stay; the lower-case type, the
        // empty gallery and the title-only agent are dropped.
        String json = "{\"header\":{\"price_drop\":\"$5,000\",\"labels\":[{\"value\":\"3\",\"label\":\"Beds\"},{\"value\":\"2\"}]},\"tabs\":["
                + "{\"name\":\"Facts\",\"widgets\":[{\"type\":\"ParagraphWidget\",\"title\":\"Note\",\"value\":\"Corner lot\"},"
                + "{\"type\":\"paragraphwidget\",\"value\":\"wrong case\"},{\"type\":\"GalleryWidget\"},"
                + "{\"type\":\"AgentWidget\",\"title\":\"Agent\"},{\"type\":\"CommuteTimeWidget\"}]}]}";

        // A blank HomeAnnotation is enough here; nothing asserted depends on its content.
        ListingDetails details = ListingDetailsParser.parseListingDetails(JsonParser.parseString(json), new HomeAnnotation());

        assertEquals("$5,000", details.getHeader().getPriceDrop());
        assertEquals(1, details.getHeader().getLabels().size());
        assertEquals(1, details.getTabs().size());
        // Five widgets go in and two come out, in their original order.
        assertEquals(2, details.getTabs().get(0).getWidgets().size());
        assertEquals(WidgetType.Paragraph, details.getTabs().get(0).getWidgets().get(0).getWidgetType());
        assertEquals(WidgetType.CommuteTime, details.getTabs().get(0).getWidgets().get(1).getWidgetType());
    }

    @Test
    public void aNullValueCountsAsMissing() {
        // A JSON null value is treated like an absent key, so the "Note" widget is dropped and
        // only "Lot" remains.
        String json = "{\"header\":{},\"tabs\":[{\"name\":\"Facts\",\"widgets\":[{\"type\":\"ParagraphWidget\",\"title\":\"Note\",\"value\":null},"
                + "{\"type\":\"ParagraphWidget\",\"title\":\"Lot\",\"value\":\"Corner lot\"}]}]}";

        ListingDetails details = ListingDetailsParser.parseListingDetails(JsonParser.parseString(json), new HomeAnnotation());

        assertEquals(1, details.getTabs().get(0).getWidgets().size());
    }
}
