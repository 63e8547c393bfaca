/*
 * Application subclass that keeps app-wide state behind a static singleton, so every static helper
 * works only after onCreate has set the instance. onCreate loads the brand configuration, restores
 * filter criteria, clears cookies once, starts the analytics and support SDKs, and starts an
 * off-thread advertising-id fetch. A search context name is resolved from the agent context or the
 * MLS id. ResourceDownloader downloads its configuration and AppConfig applies it. On refresh the
 * code resets filters, reloads the shared PropertyDatabase and saves the context. Filter criteria
 * and the map region are stored in "APP_PREFS". The class also serves as the listener for property
 * database updates, which it only logs.
 */
package com.aldevex;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.GsonBuilder;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.push.PushManager;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.NamedFlagEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.http.UpdateListener;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.ElementTypeAdapter;
import com.aldevex.search.MarketRegion;
import com.aldevex.search.PropertyDatabase;
import com.aldevex.search.PropertyDbUpdater;
import com.aldevex.search.PropertyMapSearch;
import com.aldevex.util.Logger;
import com.aldevex.util.MlsRegistry;
import com.aldevex.util.ResourceDownloader;
import com.aldevex.util.TrackingUtil;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BaseApplication extends Application implements UpdateListener {
    private static final String TAG = BaseApplication.class.getSimpleName();
    /**
     * Set as the first step of onCreate; the static accessors dereference it and throw
     * NullPointerException if called earlier.
     */
    private static BaseApplication instance;

    private FilterCriteria filterCriteria;

    /**
     * Created lazily by getPropertyDatabase and then shared by search services and search-context
     * changes.
     */
    private PropertyDatabase propertyDatabase = null;
    /**
     * In-memory region, preferred by getSearchRegion over the bounds saved in preferences.
     */
    private MarketRegion mapRegion = null;
    private Tracker analyticsTracker;

    /**
     * Read from a boolean resource; updateTabletFlag re-reads it from an activity's resources,
     * which can differ after a configuration change.
     */
    private static boolean tablet;
    private static boolean sessionActive;
    /**
     * Time of the last foreground or background change, from System.nanoTime, used to suppress
     * repeated launch events.
     */
    private static long lastSessionTime;

    /**
     * Left null until AdvertisingIdTask succeeds. It then holds the rotated form produced by
     * encodeId, not the raw id.
     */
    static String advertisingId;

    /**
     * True when the dynamic search context is disabled, or once applyConfiguration has run. Only
     * then can processPropertySearchConfiguration skip repeated calls.
     */
    private boolean configLoaded;
    private long lastSearchTime;
    private AppConfig configManager;

    @Override
    public void onCreate(){
        super.onCreate();

        instance = this;

        // Must follow the instance assignment, as later steps such as restoreFilterCriteria read
        // preferences through instance.
        tablet = getResources().getBoolean(R.bool.is_tablet);

        // Load the brand configuration:
        int uiSpec = getResources().getIdentifier("brand", "xml", getPackageName().toLowerCase());
        configManager = AppConfig.getInstance();
        configManager.loadBrand(getApplicationContext(), uiSpec);

        // With the dynamic search context on, configLoaded starts false and stays false until a
        // configuration is applied.
        configLoaded = !configManager.getBoolean("mraDynamicSearchContext");
        if (!configLoaded) {
            // Dynamic search context enabled:
            // apply the previously saved search context.
            applySavedSearchContext();
        }

        // Configure default font:
        final String fontname = configManager.getString("mraCustomFont");
        if(!TextUtils.isEmpty(fontname)) {
            // The font file is looked up under the assets folder "fonts/".
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/" + fontname).build());
        }

        filterCriteria = restoreFilterCriteria();

        // Handle cookies:
        CookieSyncManager.createInstance(this);
        SharedPreferences preferences = getSharedPreferences("APP_PREFS", 0);
        int forceCookieReset = preferences.getInt("forceCookieReset", 0);
        // The flag is set to 1 after clearing, so cookies are cleared only on the first start that
        // finds no flag.
        if (forceCookieReset < 1) {
            BaseHttpService.clearCookies();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("forceCookieReset", 1);
            editor.apply();
        }

        // Intercom support:
        if (configManager.getBoolean("mraEnableIntercomSupport")) {
            Intercom.initialize(this, getString(R.string.intercom_api_key), getString(R.string.intercom_app_id));
            Intercom.setLogLevel(8);
        }

        // Flurry analytics:
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, getString(R.string.flurry_api_key));

        // Track app start:
        TrackingUtil.trackAppState(getApplicationContext(), TrackingUtil.AppState.APP_START);

        PushManager.setCurrentConversationId("");

        // Fetch the advertising id:
        new AdvertisingIdTask().execute(new Void[0]);
    }

    public static void updateTabletFlag(Activity activity) {
        tablet = activity.getResources().getBoolean(R.bool.is_tablet);
    }

    public static void setAppForeground(boolean foreground) {
        // A launch event fires only on a background-to-foreground change more than one minute
        // after the last change. For example, returning 30 s after going to background logs
        // nothing, while 2 min logs "app launch".
        if(foreground && !sessionActive) {
            // Check if enough time has passed since last session:
            if(lastSessionTime < System.nanoTime() - TimeUnit.MINUTES.toNanos(1)) {
                HsAnalytics.logEvent("session", "app launch");
            }
        }
        sessionActive = foreground;
        // Updated on every call, including going to background, so the one-minute gap is measured
        // from the last transition.
        lastSessionTime = System.nanoTime();
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Serializes the live criteria to JSON under "storedFilterCriteria". It does nothing when the
     * criteria are null.
     */
    public static void storeFilterCriteria() {
        long timeStart = System.nanoTime();

        FilterCriteria filterCriteria = instance.getFilterCriteria();

        if (filterCriteria != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.serializeNulls();
            // restoreFilterCriteria uses the same builder setup (serialized nulls plus the
            // MarketRegion adapter), so the two must change together or stored data will no longer
            // parse.
            gsonBuilder.registerTypeAdapter(MarketRegion.class, new ElementTypeAdapter());

            String strFilterCriteria = gsonBuilder.create().toJson(filterCriteria);
            Logger.debug(TAG, "FilterCriteria: " + strFilterCriteria);

            SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
            editor.putString("storedFilterCriteria", strFilterCriteria);
            editor.apply();
        }

        long timeElapsed = System.nanoTime() - timeStart;
        Logger.debug(TAG, "FilterCriteria storage time: " + TimeUnit.NANOSECONDS.toMillis(timeElapsed) + "ms");
    }

    /**
     * Returns the stored criteria when they parse. A missing or empty string, or any exception
     * from parsing, yields FilterCriteria.create().
     */
    public static FilterCriteria restoreFilterCriteria() {
        long timeStart = System.nanoTime();

        FilterCriteria filterCriteria;
        String strFilterCriteria = getAppPreferences().getString("storedFilterCriteria", null);

        try {
            if (!TextUtils.isEmpty(strFilterCriteria)) {
                Logger.debug(TAG, "FilterCriteria: " + strFilterCriteria);

                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.serializeNulls();
                gsonBuilder.registerTypeAdapter(MarketRegion.class, new ElementTypeAdapter());
                filterCriteria = gsonBuilder.create().fromJson(strFilterCriteria, FilterCriteria.class);

                long timeElapsed = System.nanoTime() - timeStart;
                Logger.debug(TAG, "FilterCriteria restore time: " + TimeUnit.NANOSECONDS.toMillis(timeElapsed) + "ms");

                return filterCriteria;
            }
        } catch(Exception ex) {
            // Something was wrong with the stored data.  Discard it:
            Logger.reportError(TAG, "Unable to parse stored FilterCriteria!", ex);
        }

        filterCriteria = FilterCriteria.create();

        return filterCriteria;
    }

    public static boolean isTablet() { return tablet; }
    public static String getAdvertisingId() { return advertisingId; }
    public static SharedPreferences getAppPreferences() {
        // Mode 0 is MODE_PRIVATE. This is the same "APP_PREFS" file that other methods open
        // directly.
        return getPreferences("APP_PREFS", 0);
    }
    public static SharedPreferences getPreferences(String name, int mode) {
        return instance.getSharedPreferences(name, mode);
    }
    public static SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }
    public static Object getService(String name) { return instance.getSystemService(name); }
    public static Resources getAppResources() { return instance.getResources(); }

    public static String getBaseMraUrl(){
        return instance.getResources().getString(R.string.base_mra_url);
    }

    public static boolean isReleaseBuild(){
        return instance.getResources().getBoolean(R.bool.IS_RELEASE_BUILD);
    }

    public static boolean shouldReplaceBaseUrl(){
        return instance.getResources().getBoolean(R.bool.REPLACE_BASE_URL);
    }

    /**
     * Throws an unchecked exception if the package lookup fails. getVersionName returns "Unknown"
     * and getPackageInfo returns null in that case.
     */
    public static int getVersionCode() {
        try {
            PackageInfo pi = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getVersionName() {
        String versionName = "Unknown";
        try {
            versionName = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static PackageInfo getPackageInfo() {
        PackageInfo pInfo = null;
        try {
            pInfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo;
    }

    public void setMapRegion(MarketRegion region){
        // The in-memory region is replaced even with null, but the stored bounds are kept. A later
        // getSearchRegion then falls back to those stored bounds.
        mapRegion = region;

        SharedPreferences preferences = getSharedPreferences("APP_PREFS", 0);
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null && region != null){
            putDouble(editor, "mapMinLatitude", region.getMinLatitude());
            putDouble(editor, "mapMinLongitude", region.getMinLongitude());
            putDouble(editor, "mapMaxLatitude", region.getMaxLatitude());
            putDouble(editor, "mapMaxLongitude", region.getMaxLongitude());
            editor.apply();
        }
    }

    public static MarketRegion getSearchRegion(){
        MarketRegion region;
        if(instance.mapRegion != null){
            region = instance.mapRegion;
        } else {
            SharedPreferences preferences = instance.getSharedPreferences("APP_PREFS", 0);
            // The ±181 defaults lie outside valid coordinates and mark "never stored". With
            // nothing saved, minLatitude is -181, the range check fails and the result is null.
            double minLatitude = getDouble(preferences, "mapMinLatitude", -181.0);
            double minLongitude = getDouble(preferences, "mapMinLongitude", -181.0);
            double maxLatitude = getDouble(preferences, "mapMaxLatitude", 181.0);
            double maxLongitude = getDouble(preferences, "mapMaxLongitude", 181.0);

            if(!(minLatitude >= -180 && minLongitude >= -180 && maxLatitude <= 180 && maxLongitude <= 180)){
                //default values, don't bother restoring
                region = null;
            } else {
                // The restored region is not cached in mapRegion, so each call builds a new
                // object.
                region = new CoordinateRegionMinMax(minLatitude, minLongitude, maxLatitude, maxLongitude);
            }
        }
        return region;
    }

    private static SharedPreferences.Editor putDouble(
            final SharedPreferences.Editor edit,
            final String key, final double value)
    {
        // SharedPreferences has no double type, so the value's raw bit pattern is stored as a long
        // and getDouble reverses it.
        return edit.putLong(key, Double.doubleToRawLongBits(value));
    }

    private static double getDouble(
            final SharedPreferences prefs, final String key, final double defaultValue)
    {
        // The default goes through the same long conversion, so a missing key returns defaultValue
        // unchanged.
        return Double.longBitsToDouble(
                prefs.getLong(key, Double.doubleToLongBits(defaultValue))
        );
    }

    public FilterCriteria getFilterCriteria() {
        return filterCriteria;
    }

    public void setFilterCriteria(FilterCriteria filterCriteria) {
        // The stored object is whatever copyOf returns, with its search cleared.
        this.filterCriteria = FilterCriteria.copyOf(filterCriteria);
        this.filterCriteria.clearSearch();
    }

    public static PropertyDatabase getPropertyDatabase() {
        // Lazy creation without synchronization; callers are expected to use this from one thread.
        if (instance.propertyDatabase == null) {
            instance.propertyDatabase = instance.createPropertyDatabase();
        }
        return instance.propertyDatabase;
    }

    public void refresh() {
        if (propertyDatabase != null)
            propertyDatabase.clearDetailCache();
    }

    private PropertyDatabase createPropertyDatabase() {
        Logger.debug(TAG, "Instantiating app-wide property database");
        return new PropertyDatabase(this);
    }

    public static PropertyMapSearch getSearchService() {
        // Builds a new search service on every call, each backed by the one shared
        // PropertyDatabase.
        return instance.createSearchService();
    }
    private PropertyMapSearch createSearchService() {
        Logger.debug(TAG, "Instantiating app-wide SearchService");
        return PropertyMapSearch.create(getPropertyDatabase());
    }

    /**
     * Synchronized on the class. When the key resource is empty, the method returns null and tries
     * again on the next call.
     */
    public static synchronized Tracker getAnalyticsTracker() {
        if (instance.analyticsTracker == null) {
            String key = instance.getString(R.string.google_analytics_key);
            if(!TextUtils.isEmpty(key)) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(instance);
                instance.analyticsTracker = analytics.newTracker(key);
            }
        }
        return instance.analyticsTracker;
    }

    /**
     * Tries "<brand package or app package>.<className>" first, then
     * "com.aldevex.<className>". For example, "fragments.MapFragment" resolves in the
     * brand package if present, otherwise in the base package.
     */
    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        // Attempt first to load the class from the brand package:
        AppConfig config = AppConfig.getInstance();
        String brandPackage = config != null ? config.getBrandPackage() : null;
        String brandClassName = String.format("%s.%s", (brandPackage == null || brandPackage.length() < 0) ? instance.getPackageName() : brandPackage, className);
        Class<?> clazz;
        try {
            // Class.forName uses this class's loader. If the fallback name is also missing,
            // ClassNotFoundException reaches the caller.
            clazz = Class.forName(brandClassName);
        } catch (ClassNotFoundException ex) {
            // Brand class not found.
            clazz = Class.forName(String.format("com.aldevex.%s", className));
        }
        return clazz;
    }

    public Fragment createFragment(String fragClassName) {
        Fragment frag = null;
        try {
            Class<?> c = loadClass("fragments." + fragClassName);
            // The fragment needs a public no-argument constructor. Any failure (missing class,
            // constructor or cast) is logged and null is returned.
            Constructor<?> cons = c.getConstructor();
            frag = (Fragment)cons.newInstance();
        } catch(Exception ex){
            Logger.error(TAG, "Could not find fragment class: " + fragClassName);
        }
        return frag;
    }

    @Override
    public void onProgress(String message, double progress) {
    }

    @Override
    public void onFinished() {
        Logger.error(TAG, "PropertyDatabase updating was cancelled!");
    }

    @Override
    public void onStatusChanged(PropertyDbUpdateWebService.UpdateStatus updateStatus) {
        Logger.error(TAG, "PropertyDatabase update complete!");

    }

    @Override
    public void onError(Exception exc) {
        Logger.reportError(TAG, "PropertyDatabase updating experienced an error!", exc);
    }

    /**
     * Compares the saved "searchContext" with the one resolved now. On a change it clears
     * "previousSearchItems" and forces a configuration reload. For example, saved "search12"
     * against currentMlsId "34" resolves to "search34" and triggers a refresh.
     */
    public void checkSearchContext() {
        boolean dynamicSearch = configManager.getBoolean("mraDynamicSearchContext");
        if(!dynamicSearch){
            return;
        }

        // Get the search context name:
        SharedPreferences preferences = BaseApplication.getAppPreferences();
        String prevSearchContext = preferences.getString("searchContext", null);
        String newSearchContext = getSearchContext(preferences);

        if(prevSearchContext == null && newSearchContext == null) {
            // No search context saved or available:
            applySavedSearchContext();
            return;
        }

        // A context that is present on one side and null on the other also counts as a change.
        boolean searchContextChanged =
                (prevSearchContext == null || newSearchContext == null || !prevSearchContext.equals(newSearchContext));

        Logger.debug(TAG, "SearchContext\nprevSearchContext = " + prevSearchContext + "\nnewSearchContext = " + newSearchContext + "\nsearchContextChanged = " + searchContextChanged);

        if(searchContextChanged) {
            // Clear search items and update search context:
            preferences.edit().remove("previousSearchItems").apply();
            processPropertySearchConfiguration(newSearchContext, true);
        }
    }

    /**
     * Priority is a non-empty "agentSearchContext", then "search" plus a non-empty "currentMlsId"
     * (e.g. "12" gives "search12"), then null.
     */
    private static String getSearchContext(SharedPreferences preferences) {
        // Get the agent search context:
        String searchContext = preferences.getString("agentSearchContext", "");
        Logger.debug(TAG, "Agent search context: " + searchContext);

        if(TextUtils.isEmpty(searchContext)) {
            // Get the MLS id from the stored settings:
            String mlsId = preferences.getString("currentMlsId", "");
            Logger.debug(TAG, "Current MLS ID: " + mlsId);

            if (!TextUtils.isEmpty(mlsId)) {
                searchContext = "search" + mlsId;
            } else {
                searchContext = null;
            }
        }

        return searchContext;
    }

    public boolean processPropertySearchConfiguration(String searchContext, boolean forceRefresh) {
        // Skips work when a configuration is loaded, the last run was under 15 s ago and no
        // refresh is forced. For example, a call 10 s after the previous one returns true at once.
        if(configLoaded && lastSearchTime >= System.nanoTime() - TimeUnit.SECONDS.toNanos(15) && !forceRefresh) {
            // Avoid updating configuration too often:
            return true;
        }

        SharedPreferences preferences = BaseApplication.getAppPreferences();
        String eTag = preferences.getString("etagHeader", "");

        boolean isUiThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        Logger.debug(TAG, "processPropertySearchConfiguration(" + searchContext + ", " + forceRefresh + ") called on UIThread? " + isUiThread);

        if(TextUtils.isEmpty(searchContext)) {
            // Get the search context name:
            searchContext = getSearchContext(preferences);
        }

        // On the main thread the download is handed to PropertySearchConfigTask, and true is
        // returned before the configuration is actually fetched.
        if(isUiThread) {
            // Run Async:
            new PropertySearchConfigTask(forceRefresh).execute(searchContext, eTag);
        } else {
            String config;
            try {
                config = ResourceDownloader.downloadResourceXml(this, searchContext, eTag);
            } catch (AldeVexException | IOException e) {
                e.printStackTrace();
                // A failed synchronous download returns false without updating lastSearchTime, so
                // the next call is not throttled.
                return false;
            }
            applyConfiguration(config, forceRefresh);
        }

        lastSearchTime = System.nanoTime();

        return true;
    }

    /**
     * Synchronous variant that lets download errors propagate. It applies without refresh, so the
     * context is not saved and filters are not reset.
     */
    public void fetchConfiguration(String searchContext)
            throws AldeVexException, IOException{

        SharedPreferences preferences = BaseApplication.getAppPreferences();
        String eTag = preferences.getString("etagHeader", "");

        if(TextUtils.isEmpty(searchContext)) {
            // Get the search context name:
            searchContext = getSearchContext(preferences);
        }
        // No context saved or resolved (a consumer's first start): the brand alone applies.
        if(TextUtils.isEmpty(searchContext)) {
            return;
        }

        String config = ResourceDownloader.downloadResourceXml(this, searchContext, eTag);

        if(config != null) {
            applyConfiguration(config, false);
        }
    }

    /**
     * Does nothing when no search context can be resolved from preferences.
     */
    void applySavedSearchContext() {
        SharedPreferences preferences = getSharedPreferences("APP_PREFS", 0);
        String searchContext = getSearchContext(preferences);
        if (!TextUtils.isEmpty(searchContext)) {
            applyConfiguration(searchContext, false);
        }
    }

    /**
     * With refresh, saveSearchContext runs before configLoaded is set. Setting configLoaded
     * afterwards is what enables throttling in processPropertySearchConfiguration.
     */
    public void applyConfiguration(String config, boolean refresh) {
        configManager.applySearchConfiguration(getApplicationContext(), getResources(), config);
        if (refresh) {
            saveSearchContext(config);
        }
        configLoaded = true;
    }

    /**
     * Relies on filterCriteria being non-null, which onCreate ensures. The order matters: the
     * filters reset and the database reloads its config before the updater starts against it.
     */
    private void saveSearchContext(String searchContext) {
        // Reset filter criteria:
        getFilterCriteria().resetToDefaults();

        // Clear the property database cache:
        PropertyDatabase propertyDatabase = getPropertyDatabase();
        propertyDatabase.clearDetailCache();
        propertyDatabase.loadConfig(configManager);

        // Update the property database:
        PropertyDbUpdater dbUpdater = new PropertyDbUpdater();
        dbUpdater.setListener(this);
        // Results come back through this class's UpdateListener methods.
        dbUpdater.startUpdate();

        // Download the MLS information:
        try {
            MlsRegistry.getInstance().downloadMlsInfo();
        } catch (AldeVexException | IOException e) {
            e.printStackTrace();
        }

        // Save the new search context to the application settings:
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.putString("searchContext", searchContext);
        editor.apply();

        Logger.debug(TAG, "Saved new search context: " + searchContext);

        // Posted sticky so subscribers that register later still receive the latest context.
        AppEventBus.postSticky(new NamedFlagEvent(searchContext, true));
    }

    /**
     * Expects params[0] as the search context and an optional params[1] as the ETag. The download
     * runs in the background and the apply step runs in onPostExecute on the main thread.
     */
    public class PropertySearchConfigTask extends AsyncTask<String, Void, String> {
        private boolean forceRefresh;

        public PropertySearchConfigTask(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
        }

        protected String fetchConfig(String... params) {
            String result;
            try {
                result = ResourceDownloader.downloadResourceXml(BaseApplication.this, params[0], params.length > 1 ? params[1]: "");
            } catch (AldeVexException | IOException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchConfig(params);
        }

        protected void onConfigFetched(String config) {
            // A null result, from an exception or from the downloader, is ignored and the current
            // configuration stays.
            if(config != null) {
                applyConfiguration(config, forceRefresh);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            onConfigFetched(result);
        }
    }

    /**
     * Raw AsyncTask. onCreate passes an empty Void[] as the params array, so the cast in
     * doInBackground succeeds.
     */
    public class AdvertisingIdTask extends AsyncTask {
        protected String fetchAdvertisingId(Void... voids) {
            try {
                return AdvertisingIdClient.getAdvertisingIdInfo(BaseApplication.this).getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void storeAdvertisingId(String id) {
            if(id != null) {
                BaseApplication.advertisingId = encodeId(id);
            }
        }

        String encodeId(String id) {
            final int numChars = id.length();
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < numChars; ++i) {
                char c = id.charAt(i);
                if(c == ' ') {
                    // Ignore spaces:

                } else {
                    // Rotate by 47, wrapping values above 126 back by 94:
                    c += 47;
                    // Keeps the result in the printable range 33–126. For example, 'a' (97) + 47 =
                    // 144, which wraps to 50, the character '2'.
                    if(c > 126) {
                        c -= 94;
                    }
                }

                builder.append(c);
            }
            return builder.toString();
        }

        @Override
        protected void onPostExecute(Object result) {
            storeAdvertisingId((String) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAdvertisingId((Void[]) params);
        }
    }
}
