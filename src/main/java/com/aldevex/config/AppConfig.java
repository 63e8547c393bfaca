/*
 * loadBrand parses brand.xml into a fresh map that becomes both brandValues and values, and
 * applySearchConfiguration copies brandValues, lays a downloaded file's entries over the copy and
 * swaps it into values. Both parse through moveToRoot, readEntries and readValue, which recurse
 * into bundles and lists and rely on nextChild and skip to leave the parser on each element's end
 * tag. A context is always merged onto the brand keys, so loadBrand has to run first; every getter
 * reads whichever values map is current and converts on demand. The request helpers need
 * setPreferences, and the look helpers use no stored state.
 */
package com.aldevex.config;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevex.http.HttpUtils;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.MarketRegion;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;
import com.aldevex.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's configuration: the brand keys of res/xml/brand.xml, with the keys of a downloaded
 * search context (files/&lt;name&gt;.xml) laid over them. Both files have the same form: a root
 * element whose children each carry a "name" and give one typed value (brand.xml describes the
 * element types). Each value keeps the type its element gave it; the getters convert where a
 * caller asks for another type, and give null, 0 or false for a missing key.
 */
public class AppConfig {
    private static final String TAG = AppConfig.class.getSimpleName();

    /**
     * Used by getDateFormat when mraDateFormat is missing or empty.
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Created on the first getInstance call and shared by all callers, so whatever loadBrand reads
     * is global to the process.
     */
    private static AppConfig instance;

    // The brand keys. A search context is applied over a copy, so switching contexts never keeps
    // keys of the previous one.
    private Map<String, Object> brandValues = new HashMap<String, Object>();
    // The keys in force. Replaced as a whole, so readers on other threads see one set or the other.
    private volatile Map<String, Object> values = brandValues;
    /**
     * loadBrand sets it to true and a successful applySearchConfiguration sets it to false; a load
     * that fails leaves it unchanged.
     */
    private volatile boolean defaultBranding = true;

    private String appPackage;
    private String appName;
    private String appTheme;
    private String brandPackage;
    private String customerShortCode;
    private SharedPreferences preferences;

    /**
     * synchronized so that two threads making the first call at the same time still end up with
     * one instance.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    // region Loading

    /**
     * Reads the brand configuration. The root element may name the brand's class package
     * ("package") and its customer code ("customer"). A missing resource (id 0) or a file that
     * does not parse leaves the configuration empty.
     */
    public void loadBrand(Context context, int xmlResId) {
        Resources res = context.getResources();
        ApplicationInfo appInfo = context.getApplicationInfo();
        appPackage = context.getPackageName();
        appName = appInfo.loadLabel(context.getPackageManager()).toString();
        // A theme id of 0 means the manifest names no theme; getResourceEntryName gives only the
        // entry part of the name, without package or type.
        appTheme = appInfo.theme != 0 ? res.getResourceEntryName(appInfo.theme) : null;

        // The app fields above are already set, so getAppName and getAppPackage still work when
        // there is no brand file.
        if (xmlResId == 0) {
            Logger.error(TAG, "No brand configuration (res/xml/brand.xml) found");
            return;
        }

        XmlResourceParser parser = res.getXml(xmlResId);
        try {
            // Entries collect in a new map and are published only after the whole file has been
            // read, so an error part way leaves the previous keys in force.
            Map<String, Object> brand = new HashMap<String, Object>();
            if (moveToRoot(parser)) {
                // These two are set when the root is reached, before any entry is read, so they
                // keep their new values even if a later entry aborts the load.
                brandPackage = parser.getAttributeValue(null, "package");
                customerShortCode = parser.getAttributeValue(null, "customer");
                readEntries(parser, res, brand);
            }
            // brandValues and values become the same map, which also drops any search context
            // applied earlier.
            brandValues = brand;
            values = brand;
            defaultBranding = true;
        } catch (XmlPullParserException | IOException | IllegalArgumentException e) {
            Logger.reportError(TAG, "Unable to read the brand configuration", e);
        } finally {
            parser.close();
        }
    }

    /**
     * Lays the search context saved as files/&lt;name&gt;.xml (see ResourceDownloader) over the
     * brand keys. A missing or unreadable file leaves the configuration as it was.
     */
    public void applySearchConfiguration(Context context, Resources res, String name) {
        // The name maps to a file in the app's private files directory, e.g. "nearby" to
        // files/nearby.xml.
        File file = context.getFileStreamPath(name + ".xml");
        if (!file.exists()) {
            Logger.warn(TAG, "Search context " + name + " has not been downloaded");
            return;
        }

        InputStream input = null;
        try {
            input = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(input, null);
            // Copying brandValues rather than values means keys of an earlier context never
            // survive, while an entry with a brand key's name replaces that key.
            Map<String, Object> merged = new HashMap<String, Object>(brandValues);
            if (moveToRoot(parser)) {
                readEntries(parser, res, merged);
            }
            // values is only written after the whole file parsed, so readers never see a
            // half-built map.
            values = merged;
            defaultBranding = false;
            Logger.debug(TAG, "Applied search context " + name);
        } catch (XmlPullParserException | IOException | IllegalArgumentException e) {
            Logger.reportError(TAG, "Unable to read search context " + name, e);
        } finally {
            // The stream is closed on every path, including a parse error.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    private static boolean moveToRoot(XmlPullParser parser) throws XmlPullParserException, IOException {
        int type;
        // next() does not report comments or processing instructions, so this loop passes only the
        // document start and whitespace before the first element.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // skip the prolog
        }
        // False for a document without any element; callers then apply an empty set of entries.
        return type == XmlPullParser.START_TAG;
    }

    /**
     * Moves to the next child element of the element at the given depth. Returns false at that
     * element's end tag.
     */
    private static boolean nextChild(XmlPullParser parser, int depth) throws XmlPullParserException, IOException {
        // Callers must read each child to its own end tag before calling again; otherwise a
        // grandchild's start tag would be returned as if it were a child.
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                return true;
            }
            // At an END_TAG getDepth is the depth of the element being closed, so with the parent
            // at depth 2 a child's end tag (depth 3) is passed over and only the parent's own end
            // tag stops the loop.
            if (type == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return false;
            }
        }
        // A document that ends before the parent closes is treated as having no more children.
        return false;
    }

    /**
     * Skips to the end tag of the current element.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Each child is consumed by a recursive call, so on return the parser sits on this
        // element's end tag; text between children is ignored.
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            skip(parser);
        }
    }

    private void readEntries(XmlPullParser parser, Resources res, Map<String, Object> into)
            throws XmlPullParserException, IOException {
        // Unnamed entries and unknown elements are dropped, and a name that appears twice keeps
        // the later value.
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            // The name is read first because readValue moves the parser off the start tag and its
            // attributes.
            String name = parser.getAttributeValue(null, "name");
            Object value = readValue(parser, res);
            if (name != null && value != null) {
                into.put(name, value);
            }
        }
    }

    /**
     * Reads the value of the element at the parser, leaving the parser at its end tag. Unknown
     * elements are skipped and give null.
     */
    private Object readValue(XmlPullParser parser, Resources res) throws XmlPullParserException, IOException {
        String tag = parser.getName();
        switch (tag) {
            case "string":
                // nextText leaves the parser on the end tag, as nextChild requires, and throws
                // XmlPullParserException if the element has child elements, aborting the load.
                return parser.nextText().trim();
            case "bool":
                // Boolean.valueOf gives true only for "true" in any letter case; any other text,
                // e.g. "yes", gives false.
                return Boolean.valueOf(parser.nextText().trim());
            case "integer":
                // Text such as "12.5" or a number beyond the int range throws
                // NumberFormatException, which aborts the load.
                return Integer.valueOf(parser.nextText().trim());
            case "long":
                return Long.valueOf(parser.nextText().trim());
            case "double":
                return Double.valueOf(parser.nextText().trim());
            case "color":
                // parseColor returns an int, so the entry is stored as an Integer and getColor
                // later reads it through getInt.
                return Color.parseColor(parser.nextText().trim());
            case "drawable":
            case "id":
            case "layout":
                // a resource of the app, by name
                return res.getIdentifier(parser.nextText().trim(), tag, appPackage);
            case "string-array":
                return readStringArray(parser);
            case "bundle":
                return readBundle(parser, res);
            case "bundle-array":
                return readBundleArray(parser, res);
            case "option-list":
                return readOptionList(parser);
            case "theme-list":
                return readThemeList(parser);
            case "range":
                return readRange(parser);
            default:
                Logger.warn(TAG, "Unknown configuration element <" + tag + ">");
                skip(parser);
                // Returning null makes readEntries and readBundle leave the entry out.
                return null;
        }
    }

    private static ArrayList<String> readStringArray(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Any child element name is accepted and each text is trimmed; an array without children
        // gives an empty list, not null.
        ArrayList<String> list = new ArrayList<String>();
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            list.add(parser.nextText().trim());
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private Bundle readBundle(XmlPullParser parser, Resources res) throws XmlPullParserException, IOException {
        Bundle bundle = new Bundle();
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            String tag = parser.getName();
            String name = parser.getAttributeValue(null, "name");
            Object value = readValue(parser, res);
            // Unnamed or unknown children are skipped, so a bundle may end up empty.
            if (name == null || value == null) {
                continue;
            }
            // Bundle is tested before Parcelable because a Bundle is itself Parcelable and would
            // otherwise be stored with putParcelable.
            if (value instanceof String) {
                bundle.putString(name, (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(name, (Boolean) value);
            } else if (value instanceof Integer) {
                // Color and resource id entries arrive here as Integer and are stored with putInt.
                bundle.putInt(name, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(name, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(name, (Double) value);
            } else if (value instanceof Bundle) {
                bundle.putBundle(name, (Bundle) value);
            } else if (value instanceof Parcelable) {
                bundle.putParcelable(name, (Parcelable) value);
            } else if ("string-array".equals(tag)) {
                bundle.putStringArrayList(name, (ArrayList<String>) value);
            } else {
                bundle.putParcelableArrayList(name, (ArrayList<Bundle>) value);
            }
        }
        return bundle;
    }

    private ArrayList<Bundle> readBundleArray(XmlPullParser parser, Resources res) throws XmlPullParserException, IOException {
        ArrayList<Bundle> list = new ArrayList<Bundle>();
        int depth = parser.getDepth();
        // Every child is read as a bundle whatever its element name.
        while (nextChild(parser, depth)) {
            list.add(readBundle(parser, res));
        }
        return list;
    }

    /**
     * Each &lt;option&gt; gives one OptionItem: value (the text shown), key, position (the id; -1
     * when absent), extraValue, label, and the group it joins.
     */
    private static OptionList readOptionList(XmlPullParser parser) throws XmlPullParserException, IOException {
        OptionList list = new OptionList();
        // parseBoolean(null) is false, so a list without multiSelect is single-select.
        list.setMultiSelect(Boolean.parseBoolean(parser.getAttributeValue(null, "multiSelect")));
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            // A position that is not an integer makes parseInt throw NumberFormatException, which
            // aborts the whole file.
            String position = parser.getAttributeValue(null, "position");
            OptionItem item = new OptionItem(
                    parser.getAttributeValue(null, "value"),
                    parser.getAttributeValue(null, "key"),
                    position != null ? Integer.parseInt(position) : -1,
                    parser.getAttributeValue(null, "extraValue"),
                    parser.getAttributeValue(null, "label"));
            list.addItem(item, parser.getAttributeValue(null, "group"));
            // Moves past any content of the option to its end tag, as nextChild requires before
            // the next call.
            skip(parser);
        }
        return list;
    }

    /**
     * Each &lt;theme&gt; gives one ThemeItem: key, label, description, color and textColor.
     */
    private static ThemeList readThemeList(XmlPullParser parser) throws XmlPullParserException, IOException {
        ThemeList list = new ThemeList();
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            // A theme without textColor gets 0.
            String textColor = parser.getAttributeValue(null, "textColor");
            list.addTheme(new ThemeItem(
                    parser.getAttributeValue(null, "key"),
                    parser.getAttributeValue(null, "label"),
                    parser.getAttributeValue(null, "description"),
                    Color.parseColor(parser.getAttributeValue(null, "color")),
                    textColor != null ? Color.parseColor(textColor) : 0));
            skip(parser);
        }
        return list;
    }

    /**
     * min and max are numbers; a missing bound is open.
     */
    private static RangeValue readRange(XmlPullParser parser) throws XmlPullParserException, IOException {
        String min = parser.getAttributeValue(null, "min");
        String max = parser.getAttributeValue(null, "max");
        // For min="100" with no max, the range runs from 100.0 to Integer.MAX_VALUE as a double,
        // 2147483647.0.
        RangeValue range = new RangeValue(
                parser.getAttributeValue(null, "minLabel"),
                min != null ? Double.parseDouble(min) : Integer.MIN_VALUE,
                parser.getAttributeValue(null, "maxLabel"),
                max != null ? Double.parseDouble(max) : Integer.MAX_VALUE);
        // Child content of the range element is ignored.
        skip(parser);
        return range;
    }

    // endregion

    // region Values

    public boolean contains(String key) {
        // True for any stored key, including an empty string or a resource id of 0.
        return values.containsKey(key);
    }

    public boolean hasKey(String key) {
        return contains(key);
    }

    /**
     * True when the key has a value that is not an empty string.
     */
    public boolean hasValue(String key) {
        Object value = values.get(key);
        // For example "" gives false, while "0" and an Integer 0 both give true.
        return value != null && !(value instanceof String && ((String) value).length() == 0);
    }

    /**
     * Any value as text; null when the key is missing.
     */
    public String getString(String key) {
        Object value = values.get(key);
        // Non-string values give their toString form, e.g. a color entry of #FF0000, stored as the
        // int -65536, gives "-65536".
        return value != null ? value.toString() : null;
    }

    public String getStringPref(String key) {
        return getString(key);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        // Only Boolean and string values are read; an Integer 1, for example, gives the default.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public boolean getBooleanPref(String key) {
        return getBoolean(key);
    }

    public boolean isEnabled(String key) {
        return getBoolean(key);
    }

    public boolean isFeatureEnabled(String key) {
        return getBoolean(key);
    }

    public boolean isFlagSet(String key) {
        return getBoolean(key);
    }

    /**
     * A number, color or resource id; a numeric string is parsed. 0 when missing.
     */
    public int getInt(String key) {
        Object value = values.get(key);
        if (value instanceof Number) {
            // intValue truncates: a Double 2.9 gives 2, and a Long beyond the int range wraps
            // around.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // A numeric string entry such as <string>42</string> gives 42.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                Logger.warn(TAG, key + " is not a number: " + value);
            }
        }
        // Missing keys, non-numeric strings and other value types, such as lists, all give 0.
        return 0;
    }

    public int getIntPref(String key) {
        return getInt(key);
    }

    public int getNumber(String key) {
        return getInt(key);
    }

    /**
     * The id of a &lt;drawable&gt;, &lt;id&gt; or &lt;layout&gt; entry; 0 when none is configured.
     */
    public int getResourceId(String key) {
        return getInt(key);
    }

    public double getDouble(String key, double defaultValue) {
        Object value = values.get(key);
        // Entries from any numeric element are widened; a numeric string is parsed after trimming.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                Logger.warn(TAG, key + " is not a number: " + value);
            }
        }
        return defaultValue;
    }

    /**
     * A &lt;color&gt; entry, or a color string such as "#1F5A96". 0 when missing.
     */
    public int getColor(String key) {
        Object value = values.get(key);
        // A string that is not a color makes parseColor throw IllegalArgumentException to the
        // caller.
        if (value instanceof String) {
            return Color.parseColor((String) value);
        }
        // Stored color and integer entries, and missing keys, go through getInt.
        return getInt(key);
    }

    public int getThemeColor(String key) {
        return getColor(key);
    }

    @SuppressWarnings("unchecked")
    public List<String> getStringList(String key) {
        Object value = values.get(key);
        // The stored list itself is returned and is shared by every caller.
        return value instanceof List ? (List<String>) value : null;
    }

    /**
     * Any list entry (a string-array or a bundle-array).
     */
    @SuppressWarnings("rawtypes")
    public ArrayList getList(String key) {
        Object value = values.get(key);
        // Both string-array and bundle-array values are stored as ArrayList.
        return value instanceof ArrayList ? (ArrayList) value : null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Bundle> getBundleList(String key) {
        // Nothing checks the element type; callers must ask only for a bundle-array key.
        return (ArrayList<Bundle>) getList(key);
    }

    public ArrayList<Bundle> getBundleListPref(String key) {
        return getBundleList(key);
    }

    public Bundle getBundle(String key) {
        Object value = values.get(key);
        return value instanceof Bundle ? (Bundle) value : null;
    }

    public OptionList getOptionList(String key) {
        Object value = values.get(key);
        return value instanceof OptionList ? (OptionList) value : null;
    }

    public ThemeList getThemeList(String key) {
        Object value = values.get(key);
        return value instanceof ThemeList ? (ThemeList) value : null;
    }

    /**
     * A region given as "minLatitude,minLongitude,maxLatitude,maxLongitude"; null when missing or
     * not of that form.
     */
    public MarketRegion getMarketRegion(String key) {
        String value = getString(key);
        if (value != null) {
            // "47.5,-122.4,47.7,-122.2" splits into four parts and gives a region; "1,2,3" has
            // three and gives null.
            String[] parts = value.split(",");
            if (parts.length == 4) {
                try {
                    // The parts go in order as minimum latitude, minimum longitude, maximum
                    // latitude, maximum longitude.
                    return new CoordinateRegionMinMax(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                            Double.parseDouble(parts[2].trim()), Double.parseDouble(parts[3].trim()));
                } catch (NumberFormatException e) {
                    Logger.warn(TAG, key + " is not a region: " + value);
                }
            }
        }
        return null;
    }

    /**
     * The entry of "mraSearchFieldList" whose "fieldName" is the given name, or null.
     */
    public Bundle getSearchFieldBundle(String fieldName) {
        // Scans the list in order and returns the first match, so of two fields with one name the
        // earlier wins; a missing list or null name gives null.
        ArrayList<Bundle> fields = getBundleList("mraSearchFieldList");
        if (fields != null && fieldName != null) {
            for (Bundle field : fields) {
                if (fieldName.equals(field.getString("fieldName"))) {
                    return field;
                }
            }
        }
        return null;
    }

    public Bundle getFieldBundle(String fieldName) {
        return getSearchFieldBundle(fieldName);
    }

    public Bundle getSearchFieldConfig(String fieldName) {
        return getSearchFieldBundle(fieldName);
    }

    /**
     * The "fieldType" of the named search field; UNKNOWN for a field that is not configured.
     */
    public SearchFieldType getSearchFieldType(String fieldName) {
        Bundle field = getSearchFieldBundle(fieldName);
        return field != null ? SearchFieldType.fromString(field.getString("fieldType")) : SearchFieldType.UNKNOWN;
    }

    public SearchFieldType getFieldType(String fieldName) {
        return getSearchFieldType(fieldName);
    }

    // endregion

    // region Brand

    /**
     * The application's label.
     */
    public String getAppName() {
        return appName;
    }

    public String getDefaultTitle() {
        return appName;
    }

    /**
     * The name of the application's theme resource, e.g. "AppTheme".
     */
    public String getAppTheme() {
        return appTheme;
    }

    public String getAppPackage() {
        return appPackage;
    }

    /**
     * The package holding the brand's own classes, from brand.xml; null when the brand has none.
     */
    public String getBrandPackage() {
        return brandPackage;
    }

    /**
     * The brand package, or the app package when the brand has none.
     */
    public String getBasePackage() {
        // With no package attribute in brand.xml this falls back to the application's own package
        // name.
        return brandPackage != null ? brandPackage : appPackage;
    }

    /**
     * The brand's customer code from brand.xml (a search context cannot change it).
     */
    public String getCustomerShortCode() {
        return customerShortCode;
    }

    /**
     * True while only the brand keys are in force (no search context applied).
     */
    public boolean isDefaultBranding() {
        return defaultBranding;
    }

    public boolean isEmailEnabled() {
        return getBoolean("mraShareEmailEnabled");
    }

    public boolean isSubjectEnabled() {
        return getBoolean("mraShareEmailSubjectEnabled");
    }

    public String getDateFormat() {
        String format = getString("mraDateFormat");
        // TextUtils.isEmpty covers both a missing key and an empty string.
        return !TextUtils.isEmpty(format) ? format : DEFAULT_DATE_FORMAT;
    }

    /**
     * Parses a date in the configured date format; null when it does not parse.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A new SimpleDateFormat per call because instances are not thread-safe; Locale.US
            // keeps month and day names independent of the device locale, and parse(String)
            // ignores text after a date that matches.
            return new SimpleDateFormat(getInstance().getDateFormat(), Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    // endregion

    // region Requests

    /**
     * The preferences that hold the device id sent in the request headers.
     */
    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * The identifying headers (see HttpUtils.buildHeaders); none before setPreferences.
     */
    public Map<String, String> getDefaultHeaders(HttpURLConnection connection) {
        // Without preferences a new empty map is returned, so callers add no headers.
        return preferences != null ? HttpUtils.buildHeaders(preferences) : new HashMap<String, String>();
    }

    public void applyRequestHeaders(HttpURLConnection connection) {
        for (Map.Entry<String, String> header : getDefaultHeaders(connection).entrySet()) {
            // setRequestProperty must run before the connection is opened; on an open connection
            // it throws IllegalStateException.
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    public void configureConnection(HttpURLConnection connection) {
        applyRequestHeaders(connection);
    }

    /**
     * Extra headers for a web view loading the url: the identifying headers for the app's own
     * servers, none for other sites.
     */
    public Map<String, String> getHeaders(String url) {
        return HttpUtils.isTrustedServer(url) ? getDefaultHeaders(null) : new HashMap<String, String>();
    }

    public Map<String, String> getRequestHeaders(String url) {
        return getHeaders(url);
    }

    public Map<String, String> getUrlHeaders(String url) {
        return getHeaders(url);
    }

    // endregion

    // region Look

    /**
     * Colors the title divider and title of a framework (pre-Lollipop) dialog; dialogs without
     * them are left as they are.
     */
    public void tintDialog(Resources res, Dialog dialog, int color) {
        // Looks up the framework's own view ids by name; getIdentifier gives 0 when the platform
        // has no such id.
        View divider = dialog.findViewById(res.getIdentifier("titleDivider", "id", "android"));
        if (divider != null) {
            divider.setBackgroundColor(color);
        }
        View title = dialog.findViewById(res.getIdentifier("alertTitle", "id", "android"));
        // The instanceof test is also false when no view was found.
        if (title instanceof TextView) {
            ((TextView) title).setTextColor(color);
        }
    }

    /**
     * tintDialog, and the progress spinner in the same color.
     */
    public void applyProgressColor(Resources res, ProgressDialog dialog, int color) {
        tintDialog(res, dialog, color);
        View progress = dialog.findViewById(res.getIdentifier("progress", "id", "android"));
        if (progress instanceof ProgressBar) {
            Drawable drawable = ((ProgressBar) progress).getIndeterminateDrawable();
            if (drawable != null) {
                // SRC_IN keeps the spinner's shape and alpha and replaces its color.
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The normal drawable in normalColor, and the selected drawable in selectedColor when pressed
     * or selected.
     */
    public StateListDrawable getStateListDrawable(Context context, int normalRes, int selectedRes, int normalColor, int selectedColor) {
        // mutate gives this drawable its own state, so the color filter does not tint other views
        // that load the same resource.
        Drawable selected = ContextCompat.getDrawable(context, selectedRes).mutate();
        selected.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        Drawable normal = ContextCompat.getDrawable(context, normalRes).mutate();
        normal.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, so the empty set must come
        // last as the fallback; placed first, it would always show the normal drawable.
        states.addState(new int[] { android.R.attr.state_pressed }, selected);
        states.addState(new int[] { android.R.attr.state_selected }, selected);
        states.addState(new int[0], normal);
        return states;
    }

    // endregion
}
