/*
 * Checks the lenient number conversions: a currency sign and grouping commas are dropped,
 * fractions are cut off rather than rounded, and text, JSON null or booleans that are not numbers
 * give 0.
 */
package com.aldevex.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueConverterTest {

    @Test
    public void pricesParseLenientlyAndTruncateFractions() {
        assertEquals(1250, ValueConverter.parseIntLenient("$1,250"));
        assertEquals(1250, ValueConverter.parseIntLenient("1,250.75"));
        // Two decimal points make the whole text unparsable, so it gives 0 rather than 1.
        assertEquals(0, ValueConverter.parseIntLenient("1.2.3"));
        assertEquals(0, ValueConverter.parseIntLenient("none"));
    }

    @Test
    public void jsonNullAndUnparsableValuesGiveZero() {
        assertEquals(0, ValueConverter.toInt(JSONObject.NULL));
        assertEquals(3, ValueConverter.toInt(3.9));
        assertEquals(0.0, ValueConverter.toDouble(Boolean.TRUE), 0.0);
        assertEquals(1000.0, ValueConverter.toDouble("1e3"), 0.0);
    }
}
