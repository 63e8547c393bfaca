/*
 * Applies VOW restrictions from AppConfig to property-status filtering: a restriction exists when
 * the config has a "mraVowRestrictedFieldList", and it applies until stored preferences show a
 * logged-in, VOW-registered user. While it applies, status options named in the restricted list
 * are dropped from the configured status list and the remaining ones become URL query parameters.
 * It also opens the VOW login fragment carrying the filter being launched.
 */
package com.aldevex.util;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.VowLoginFragment;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class VowFilterUtil {

    /**
     * Callback that receives a boolean result.
     */
    public static interface BooleanCallback {
        void onResult(boolean success);
    }

    /**
     * The launch filter travels inside a VowAccountEvent handed to the login fragment; this method
     * only builds and shows it.
     */
    public static void showVowAccountDialog(FragmentManager fm, FilterCriteria launchFilter) {
        VowAccountEvent event = new VowAccountEvent(launchFilter);
        VowLoginFragment fragment = VowLoginFragment.newInstance(event);
        FragmentUtil.showFragment(fm, fragment);
    }

    public static boolean isVowRestricted() {
        return AppConfig.getInstance().getBundleList("mraVowRestrictedFieldList") != null;
    }

    /**
     * Both flags must be true, and a missing flag reads as false.
     */
    public static boolean isVowRegistered() {
        SharedPreferences preferences = BaseApplication.getAppPreferences();
        return preferences.getBoolean("loggedIn", false)
                && preferences.getBoolean("vowRegistration", false);
    }

    /**
     * Returns an empty list, not the full status list, when no restriction applies or no status
     * list is configured. Otherwise keeps configured items whose key is not a restricted status
     * value; e.g. restricted "Sold" with items Active, Sold, Pending leaves Active and Pending.
     */
    public static ArrayList<OptionItem> getVowFilteredStatusOptions() {
        AppConfig appConfig = AppConfig.getInstance();
        ArrayList<OptionItem> filterStatusOptions = new ArrayList<OptionItem>();

        // Check for VOW restriction
        if (isVowRestricted() && !isVowRegistered()) {
            ArrayList<Bundle> restrictedFields = appConfig.getBundleList("mraVowRestrictedFieldList");
            Set<String> restrictedOptions = new HashSet<String>();

            // Retrieve restricted status values
            for (Bundle restrictedField : restrictedFields) {
                String fieldName = restrictedField.getString("fieldName");
                Object fieldValue = restrictedField.get("fieldValue");

                if (fieldValue != null && PropertyField.PROPERTY_STATUS.getName().equals(fieldName)) {
                    // Values are compared as strings, so a non-string fieldValue excludes an
                    // option only if its string form equals the option key.
                    restrictedOptions.add(String.valueOf(fieldValue));
                }
            }

            // Loop through status filter list and add non restricted status
            OptionList filterStatusList = appConfig.getOptionList("mraFilterPropertyStatusList");

            if (filterStatusList != null) {
                for (OptionItem item : filterStatusList.getItemsInGroup(null)) {
                    if (!restrictedOptions.contains(item.getKey())) {
                        filterStatusOptions.add(item);
                    }
                }
            }
        }
        return filterStatusOptions;
    }

    /**
     * Produces a name=value pair for each allowed status, each followed by "&", e.g.
     * "status=Active&status=Pending&" when the status field's listingUrlParam is "status". Returns
     * "" when no restriction applies, no status search field gives a parameter name, or no status
     * is allowed.
     */
    public static String buildVowStatusUrlParams() {
        String statusParamName = null;
        StringBuilder vowUrlParams = new StringBuilder();
        AppConfig config = AppConfig.getInstance();

        // Check for VOW restriction
        if (VowFilterUtil.isVowRestricted() && !VowFilterUtil.isVowRegistered()) {
            ArrayList<Bundle> searchFields = config.getBundleList("mraSearchFieldList");

            // Get the status url param
            if (searchFields != null) {

                for (Bundle fieldBundle : searchFields) {
                    String statusFieldName = fieldBundle.getString("fieldName");

                    // The first search field named as the status field supplies the parameter
                    // name.
                    if (PropertyField.PROPERTY_STATUS.getName().equals(statusFieldName)) {
                        statusParamName = fieldBundle.getString("listingUrlParam");
                        break;
                    }
                }
            }

            // Build the end point with the status options
            if (!TextUtils.isEmpty(statusParamName)) {
                ArrayList<OptionItem> optionItems = VowFilterUtil.getVowFilteredStatusOptions();

                if (optionItems != null) {

                    for (OptionItem optionItem : optionItems) {
                        // Java always supports UTF-8, so the catch is not expected to run.
                        try {
                            vowUrlParams.append(String.format("%s=%s&",
                                    URLEncoder.encode(statusParamName, "UTF-8"),
                                    URLEncoder.encode(optionItem.getKey(), "UTF-8")));
                        }
                        catch (UnsupportedEncodingException e) {
                            // do nothing
                        }
                    }
                }
            }
        }

        return vowUrlParams.toString();
    }
}
