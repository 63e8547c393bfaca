/*
 * Checks a candidate string against regular-expression lists read from AppConfig, one list for zip
 * codes and one for MLS identifiers. Each method returns true at the first pattern that matches,
 * and false when none match or the list is absent.
 */
package com.aldevex.util;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import com.aldevex.config.AppConfig;

public class RegionPatternMatcher {

    private static final String TAG = RegionPatternMatcher.class.getSimpleName();

    public static boolean matchesZipcodePattern(String candidate) {
        List<String> zipcodePatterns = AppConfig.getInstance().getStringList("mraZipcodePatternList");
        if(zipcodePatterns != null) {
            Iterator<String> iterator = zipcodePatterns.iterator();
            while(iterator.hasNext()) {
                // Pattern.matches requires the whole candidate to match and compiles the pattern
                // again on every call.
                if(Pattern.matches(iterator.next(), candidate)) {
                    return true;
                }
            }
            return false;
        }
        else {
            return false;
        }
    }

    public static boolean matchesMlsPattern(String candidate) {
        List<String> mlsPatterns = AppConfig.getInstance().getStringList("mraMlsPatternList");
        if(mlsPatterns != null) {
            Iterator<String> iterator = mlsPatterns.iterator();
            while(iterator.hasNext()) {
                if(Pattern.matches(iterator.next(), candidate)) {
                    return true;
                }
            }
            return false;
        }
        else {
            return false;
        }
    }
}
