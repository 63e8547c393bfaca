/*
 * Runs a property search on a background thread against a local binary PropertyDatabase and hands
 * the outcome to a SearchListener on the main thread. search() locks the database, lets subclasses
 * adjust the criteria, and has applyCriteria() turn them into a bounding box, coarse bucket
 * indexes and exact bounds, all held in fields. collectCandidateIds() scans packed records in
 * one-degree blocks using the coarse indexes. The matching annotations are then taken from the
 * database cache or fetched through GeocodeService, and filterAnnotations() applies the exact
 * checks. Both scans stop and set limitReached once their caps are hit, and deliverResults() then
 * reports onSearchStarted instead of a result list.
 */
package com.aldevex.search;

import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.aldevex.FilterCriteria;
import com.aldevex.user.FavoritesManager;
import com.aldevex.user.SessionManager;
import com.aldevex.config.AppConfig;
import com.aldevex.http.GeocodeService;
import com.aldevex.util.Cancelable;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Takes FilterCriteria and produces a list of HomeAnnotation. It implements Cancelable so the task
 * itself can be handed to GeocodeService as its cancel signal. All filter state lives in instance
 * fields, so one instance serves one search, matching AsyncTask's run-once rule.
 */
public class PropertyDatabaseSearchTask extends AsyncTask<FilterCriteria, Void, List<HomeAnnotation>> implements Cancelable {
    private static final String TAG = PropertyDatabaseSearchTask.class.getSimpleName();

    private PropertyDatabase database;
    private SearchListener listener;
    /**
     * Set by search() on the worker thread when any step throws. Read by deliverResults() after
     * the background work ends, where it takes priority over the result list.
     */
    private Exception exception;

    // Use these values to keep track of incoming results from criteria
    protected FilterCriteria currentCriteria;
    /**
     * Positions within the configured status and type option lists, compared with bit fields
     * unpacked from each record. Null means that filter is off.
     */
    protected ArrayList<Integer> statusIds, propertyTypeIds;
    /**
     * Starts as the criteria region and is replaced by the shrunken polygon box when polygons are
     * given. It is what getCandidateIds() uses to choose blocks.
     */
    protected MarketRegion bounds;
    /**
     * Exact edges of the search box in degrees. The block scan compares them with record
     * fractions, and filterAnnotations() compares them with annotation coordinates.
     */
    protected double minLatitude, maxLatitude, minLongitude, maxLongitude;

    // Use this to parse open house dates
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    // Set to true when the maximum number of results has been reached
    private boolean limitReached;

    // Special limits for max returned candidates
    private int candidateLimit = 400, resultLimit = PropertyMapSearch.getMaxPlaces();

    // These will hold the filter values to use for a property search
    // Index values are -1 by default, and are only set when the matching range bound is given
    protected int     minPriceIndex = -1,   maxPriceIndex = -1;
    /**
     * Bucket indexes returned by the database range tables, compared with the 3-bit and 2-bit
     * fields packed into each record. They stay -1 when that side of the range is open.
     */
    protected int  minSqftIndex = -1,    maxSqftIndex = -1;
    protected int    minYearIndex = -1,  maxYearIndex = -1;
    protected int minBedroomsIndex = -1, minBathroomsIndex = -1;
    /**
     * Exact bounds used by filterAnnotations(). Integer.MIN_VALUE and Integer.MAX_VALUE mean
     * unbounded, and each check tests for these sentinels before comparing.
     */
    protected int          minPrice = Integer.MIN_VALUE,
                           maxPrice = Integer.MAX_VALUE;
    protected int       minSqft = Integer.MIN_VALUE,
                        maxSqft = Integer.MAX_VALUE;
    protected int         minYear = Integer.MIN_VALUE,
                          maxYear = Integer.MAX_VALUE;
    protected int     minBedrooms = Integer.MIN_VALUE,
                     minBathrooms = Integer.MIN_VALUE;
    /**
     * Acres are doubles but use the same int sentinels, and filterAnnotations() compares them
     * against those same constants.
     */
    protected double  minAcres = Integer.MIN_VALUE,
                      maxAcres = Integer.MAX_VALUE;
    /**
     * Parsed MLS ids from the criteria. Any entry that fails to parse becomes -1; the field stays
     * null when no MLS ids were selected.
     */
    protected int[] mlsIds;
    /**
     * Built by buildOptionMatches(). It maps an option key to groups, each group keyed by '&' or
     * '|' plus the match text, and each group lists the option keys to look for.
     */
    protected Map<String, Map<String,List<String>>> optionMatches;
    /**
     * Extra boolean, date and range keys from the criteria. The matching checks in
     * filterAnnotations() require every key to be present on the annotation.
     */
    protected Set<String> stringAttributes, dateAttributes, rangeAttributes;

    // Checkbox filters
    protected boolean contingencyFilter = false;
    /**
     * -1 means ignore the record bit. 1 means the bit must be set: foreclosureFlag comes from
     * resolveForeclosureFlag(), and extraFlag is set only for featured searches.
     */
    protected int foreclosureFlag = -1,
                          extraFlag = -1;

    // Open house filters
    protected int openHouseFlag = -1;
    /**
     * Epoch millis, where -1 means no filter. openHouseEnd is exclusive, one day past the start of
     * the chosen end date.
     */
    protected long listedSince = -1,
            openHouseStart = -1, openHouseEnd = -1;
    /**
     * Chooses which date lists hasOpenHouseInRange() checks: public, broker, or both.
     */
    protected HomeOptions.OpenHouseType openHouseType = HomeOptions.OpenHouseType.BOTH;


    /**
     * Runs on AsyncTask's worker thread and delegates to search().
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<HomeAnnotation> doInBackground(FilterCriteria... criteria) {
        return search(criteria);
    }

    /**
     * Runs on the main thread, so listener callbacks made by deliverResults() happen there.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(List<HomeAnnotation> result) {
        deliverResults(result);
    }

    /**
     * Instances are meant to come from create(), which supplies the database that search() locks
     * and reads.
     */
    protected PropertyDatabaseSearchTask() {

    }

    /**
     * Builds the class name from the configured app package, for example "com.example" gives
     * "com.example.search.PropertyDatabaseSearchTask". It loads that class reflectively and calls
     * its public no-arg constructor. Any failure falls back to this base class: a missing class,
     * no public constructor, or a class that isn't a PropertyDatabaseSearchTask. When the zoom
     * flag is on, resultLimit is raised to candidateLimit (400).
     */
    public static PropertyDatabaseSearchTask create(PropertyDatabase database) {
        AppConfig config = AppConfig.getInstance();
        PropertyDatabaseSearchTask searchTask;

        try {
            String className = String.format("%s.search.PropertyDatabaseSearchTask", config.getAppPackage());
            Class<?> clazz = Class.forName(className);
            Constructor<?> ctor = clazz.getConstructor();
            searchTask = (PropertyDatabaseSearchTask)ctor.newInstance(new Object[] { });
        } catch (Exception e) {
            searchTask = new PropertyDatabaseSearchTask();
        }

        searchTask.database = database;
        if (config.getBoolean("mraEnableZoomLevelEnhancements")) {
            searchTask.resultLimit = searchTask.candidateLimit;
        }
        return searchTask;
    }

    /**
     * Needs to be set before execute() for results to reach anyone. Every callback site checks it
     * for null.
     */
    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /** The following should be overridden in subclasses where appropriate. */
    protected boolean passesCandidateFilter(FilterCriteria criteria, int hashed, int attributes) { return false; }
    /**
     * Returning true accepts the annotation at once, skipping every built-in exact check, but it
     * still counts toward resultLimit.
     */
    protected boolean passesAnnotationFilter(FilterCriteria criteria, HomeAnnotation annotation) { return false; }
    /**
     * A final veto applied after the built-in bit checks and the polygon test in
     * collectCandidateIds(). status and typeId are the unpacked record values.
     */
    protected boolean acceptsCandidate(FilterCriteria criteria, int statusId, int typeId) { return true; }
    /**
     * A last veto in filterAnnotations(), applied only after all built-in checks pass.
     */
    protected boolean acceptsAnnotation(FilterCriteria criteria, HomeAnnotation annotation) { return true; }
    /**
     * The returned criteria drive applyCriteria() and the filtering. Listener callbacks still
     * receive the original currentCriteria.
     */
    protected FilterCriteria prepareCriteria(FilterCriteria criteria) { return criteria; }

    /**
     * Runs four passes: a bit-level candidate scan, a cache lookup, a network fetch of whatever is
     * missing, and exact filtering. Returns null when cancelled, when the candidate cap is hit, or
     * on error.
     */
    protected List<HomeAnnotation> search(FilterCriteria... criteria) {
        List<HomeAnnotation> result = null;
        // Only the first criteria object is used.
        currentCriteria = criteria[0];

        try {
            // Locking the database serializes searches that share it, since opening, page reads
            // and addAnnotation all touch its state.
            synchronized (database) {
                // Make sure we open it
                if (!database.isOpen()) database.open();

                // Apply additional criteria (subclasses only!)
                FilterCriteria prepared = prepareCriteria(currentCriteria);

                // Parse the criteria
                applyCriteria(prepared);

                // Do the first pass through candidate records
                List<Integer> hashedIds = collectCandidateIds(prepared);
                // If cancelled or capped, result stays null. A capped search then reaches
                // deliverResults() with limitReached set, while a cancelled one gets onCancelled()
                // instead of onPostExecute().
                if (!isCancelled() && !limitReached) {
                    // Here, try to fetch from identified block chunks from cache
                    List<Integer> toFetch;
                    // An empty candidate list skips every later pass and yields an empty list.
                    if (hashedIds != null && hashedIds.size() > 0) {
                        result = new ArrayList<HomeAnnotation>(hashedIds.size());
                        toFetch = new ArrayList<Integer>(hashedIds.size());
                        // Annotations already in the database cache are used directly. Only the
                        // missing ids are collected for the network fetch.
                        for (int i = 0; i < hashedIds.size() && !isCancelled(); i++) {
                            int mls = hashedIds.get(i);
                            HomeAnnotation annotation = database.getAnnotation(mls);
                            if (annotation != null) {
                                result.add(annotation);
                            } else {
                                toFetch.add(mls);
                            }
                        }

                        // Second pass, retrieve annotations from GeocodeService
                        if (toFetch.size() > 0 && !isCancelled()) {
                            // fetchAnnotations() also stores every fetched annotation in the
                            // database, so the next search finds it in the cache.
                            List<HomeAnnotation> fetched = fetchAnnotations(toFetch);
                            if (fetched != null) result.addAll(fetched);
                        }

                        // Do the third pass, filter results by criteria
                        if (!isCancelled()) result = filterAnnotations(prepared, result);


                        // The listener may replace the list; it gets the original criteria, the
                        // filtered list and its size. This step is skipped when
                        // filterAnnotations() hit resultLimit.
                        if (!isCancelled() && !limitReached && listener != null) {
                            result = listener.processAnnotations(currentCriteria, result, result.size());
                        }
                    } else {
                        // Gives an empty list rather than null, so the listener receives zero
                        // results instead of an error.
                        result = new ArrayList<HomeAnnotation>(0);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and stored. deliverResults() then reports onSearchError
            // instead of results.
            Logger.reportError(TAG, "Error in searching for properties", e);
            exception = e;
            result = null;
        }

        return result;
    }

    /**
     * Called by AsyncTask instead of onPostExecute when the task is cancelled. The listener is
     * only told the search finished, with no results.
     */
    @Override
    protected void onCancelled() {
        if (listener != null) 
            listener.onSearchFinished(currentCriteria);
    }

    /**
     * Checks in priority order: a stored exception, then limitReached, then the normal result
     * list. A capped search calls onSearchStarted and passes no list.
     */
    protected void deliverResults(List<HomeAnnotation> results) {
        if (listener != null) {
            if (exception != null) {
                listener.onSearchError(currentCriteria, exception);
            } else if (limitReached) {
                listener.onSearchStarted(currentCriteria);
            } else {
                listener.onSearchResults(currentCriteria, results, results.size());
            }
        }
    }

    /**
     * Fills every filter field from the criteria. It must run before collectCandidateIds() and
     * filterAnnotations(), which read only these fields and never reset them.
     */
    protected void applyCriteria(FilterCriteria criteria) {
        OptionItem option;
        RangeValue range;

        // The region's box is the starting search box. It is narrowed below only when polygons are
        // given.
        bounds = criteria.getRegion();
        minLatitude = bounds.getMinLatitude();
        minLongitude = bounds.getMinLongitude();
        maxLatitude = bounds.getMaxLatitude();
        maxLongitude = bounds.getMaxLongitude();

        // Apply any selected regions by minimizing the bounding box
        List<CoordinateRegionPolygon> regions = criteria.getRegionPolygons();
        // Takes the union box of all polygons, then intersects it with the region box. For
        // example, polygons spanning latitudes 40.1–40.3 and 40.2–40.6 give 40.1–40.6; with a
        // region of 40.0–40.5 the result is 40.1–40.5.
        if (regions != null && !regions.isEmpty()) {
            // The first polygon seeds all four extremes, so the zero initial values never take
            // part in the comparisons.
            boolean first = true;
            double minLat = 0, minLng = 0, maxLat = 0, maxLng = 0;
            for (CoordinateRegionPolygon poly : regions) {
                if (first || poly.getMinLatitude() < minLat)
                    minLat = poly.getMinLatitude();
                if (first || poly.getMaxLatitude() > maxLat)
                    maxLat = poly.getMaxLatitude();
                if (first || poly.getMinLongitude() < minLng)
                    minLng = poly.getMinLongitude();
                if (first || poly.getMaxLongitude() > maxLng)
                    maxLng = poly.getMaxLongitude();
                first = false;
            }

            // Make sure these bounding boxes are smaller!
            minLatitude = Math.max(minLatitude, minLat);
            maxLatitude = Math.min(maxLatitude, maxLat);
            minLongitude = Math.max(minLongitude, minLng);
            maxLongitude = Math.min(maxLongitude, maxLng);

            // We'll have to refine these in our all results by the polygons later
            bounds = new CoordinateRegionMinMax(minLatitude, minLongitude,
                    maxLatitude, maxLongitude);
        }

        // Both lists stay null when nothing usable is selected, which leaves the matching record
        // bits unchecked.
        statusIds = buildStatusIds(criteria);
        propertyTypeIds = buildPropertyTypeIds(criteria);

        foreclosureFlag = resolveForeclosureFlag(criteria);

        // Additional criteria
        if (criteria.isFeaturedSearch()) extraFlag = 1;
        // When this is false, filterAnnotations() drops listings marked as contingent.
        contingencyFilter = criteria.getBooleanField(PropertyField.CONTINGENCY);

        // Range values
        range = criteria.getRangeField(PropertyField.PRICE);
        // A rent range is used only when there is no price range.
        if (range == null) range = criteria.getRangeField(PropertyField.RENT);
        if (range != null) {
            minPrice = range.getMinAsInt();
            // Each bound that is set is also mapped to its bucket index for the coarse record
            // check. An open side keeps its sentinel and its index of -1.
            if (minPrice != Integer.MIN_VALUE) minPriceIndex = PropertyDatabase.priceRanges.findRange(minPrice);
            maxPrice = range.getMaxAsInt();
            if (maxPrice != Integer.MAX_VALUE) maxPriceIndex = PropertyDatabase.priceRanges.findRange(maxPrice);
        }
        range = criteria.getRangeField(PropertyField.SQR_FOOTAGE);
        if (range != null) {
            minSqft = range.getMinAsInt();
            // Same pattern as price, using the square-footage bucket table.
            if (minSqft != Integer.MIN_VALUE) minSqftIndex = PropertyDatabase.sqftRanges.findRange(minSqft);
            maxSqft = range.getMaxAsInt();
            if (maxSqft != Integer.MAX_VALUE) maxSqftIndex = PropertyDatabase.sqftRanges.findRange(maxSqft);
        }
        range = criteria.getRangeField(PropertyField.YEAR_BUILT);
        if (range != null) {
            minYear = range.getMinAsInt();
            // Same pattern, using the year-built bucket table.
            if (minYear != Integer.MIN_VALUE) minYearIndex = PropertyDatabase.yearBuiltRanges.findRange(minYear);
            maxYear = range.getMaxAsInt();
            if (maxYear != Integer.MAX_VALUE) maxYearIndex = PropertyDatabase.yearBuiltRanges.findRange(maxYear);
        }
        range = criteria.getRangeField(PropertyField.BEDROOMS);
        if (range != null) {
            minBedrooms = range.getMinAsInt();
            // Bedrooms and bathrooms only take a lower bound; any maximum in the range is ignored.
            if (minBedrooms != Integer.MIN_VALUE) minBedroomsIndex = PropertyDatabase.bedroomRanges.findRange(minBedrooms);
        }
        range = criteria.getRangeField(PropertyField.BATHROOMS);
        if (range != null) {
            minBathrooms = range.getMinAsInt();
            if (minBathrooms != Integer.MIN_VALUE) minBathroomsIndex = PropertyDatabase.bathRanges.findRange(minBathrooms);
        }
        range = criteria.getRangeField(PropertyField.ACRES);
        // A lot-size range is used only when no acres range is given. No bucket index exists for
        // acres, so only filterAnnotations() applies it.
        if (range == null) range = criteria.getRangeField(PropertyField.LOT_SIZE);
        if (range != null) {
            minAcres = range.getMin();
            maxAcres = range.getMax();
        }

        // Open house filters
        if (database.isOpenHouseOption() && criteria.isOpenHouseSearch()) {
            // The open house bit is checked in the scan only when the database carries it.
            openHouseFlag = 1;
            openHouseStart = criteria.getDateFieldStart(PropertyField.OPEN_HOUSE_BEGIN_DATE);
            // Adds one day so the whole end day is included. For example, an end date starting at
            // midnight gives an end exactly 86,400,000 ms later, exclusive.
            openHouseEnd = criteria.getDateFieldStart(PropertyField.OPEN_HOUSE_END_DATE) + DateUtils.DAY_IN_MILLIS;
            openHouseType = criteria.getOpenHouseType();
        }
        // An option value counts days back from now; for example, 7 gives now minus 604,800,000
        // ms. Otherwise the start of the chosen listing date is used.
        option = criteria.getFirstOptionField(PropertyField.LISTING_DATE);
        if (option != null) {
            listedSince = System.currentTimeMillis() - (option.getIntValue() * DateUtils.DAY_IN_MILLIS);
        } else {
            listedSince = criteria.getDateFieldStart(PropertyField.LISTING_DATE);
        }

        List<OptionItem> mlsOptions = criteria.getOptionField(PropertyField.MLS_ID);
        if (mlsOptions != null && !mlsOptions.isEmpty()) {
            mlsIds = new int[mlsOptions.size()];
            for (int i = 0; i < mlsOptions.size(); i++) {
                try {
                    // Entries whose key is not a number become -1 and take up their slot in the
                    // array.
                    mlsIds[i] = Integer.parseInt(mlsOptions.get(i).getKey());
                } catch (NumberFormatException e) {
                    mlsIds[i] = -1;
                }
            }
        }

        // Build lists of extra attributes for filtering
        stringAttributes = criteria.getExtraBooleanKeys();
        // These sets come straight from the criteria and are iterated in filterAnnotations().
        dateAttributes = criteria.getExtraDateKeys();
        rangeAttributes = criteria.getExtraRangeKeys();
        // Null when the criteria have no extra option keys, in which case matchesOptions() accepts
        // everything.
        optionMatches = buildOptionMatches(criteria);
    }




    /**
     * getCandidateIds() names the blocks that overlap bounds. Each block holds a count at byte 4,
     * followed by 3-byte record indexes from byte 6. Each record's packed attribute bits are
     * tested against the bucket indexes and flags. Ids collect in a HashSet to drop duplicates. It
     * returns null, with limitReached set, as soon as the candidate cap is exceeded.
     */
    private List<Integer> collectCandidateIds(FilterCriteria criteria) throws IOException {
        Set<Integer> masterIdList = new HashSet<Integer>();
        List<Integer> blocks;

        int     attr, attributes;
        // Reused holders for the unpacked price/bedroom/bathroom and sqft/year bucket fields.
        int          ipw, ips; // Integer price w/b and s

        int hashedId, latFraction, lngFraction;
        int pageId, pageOffset;
        int prefixId;
        int numPrefixes, blockIndex;
        int realY, realX;
        // floor keeps negative coordinates in the right cell: for example, -73.2 floors to -74,
        // not -73.
        int minLatDegree = (int)Math.floor(minLatitude);
        int minLngDegree = (int)Math.floor(minLongitude);
        int maxLatDegree = (int)Math.floor(maxLatitude);
        int maxLngDegree = (int)Math.floor(maxLongitude);

        int eastRangeX;
        int westRangeX;
        int northRangeY;
        int southRangeY;
        int rawCount = 0;
        int status, propertyType;

        byte[] block;
        byte[] record;

        List<CoordinateRegionPolygon> regions = criteria.getRegionPolygons();
        // The block list is re-checked for cancellation on every iteration.
        blocks = database.getCandidateIds(bounds);
        for (int b = 0; b < blocks.size() && !isCancelled(); b++) {
            prefixId = blocks.get(b);
            block = database.getBlock(prefixId);

            // An empty block has no header to read, so it is skipped.
            if (block.length < 1) continue;

            // The low 16 bits encode a one-degree cell as (lat + 90) * 360 + (lng + 180). For
            // example, 47,000 gives 47000 / 360 = 130, so lat 40, and 47000 % 360 = 200, so lng
            // 20.
            realY = (prefixId & 0xFFFF) / 360 - 90;
            realX = (prefixId & 0xFFFF) % 360 - 180;

            // Get num prefixes
            numPrefixes = ByteCodec.readInt16(block, 4);

            // Fractional boundaries only apply on the edge degrees of the search box
            southRangeY = realY == minLatDegree ? PropertyDatabase.toFraction16(minLatitude) : -1;
            // Each side is -1, meaning no check, unless this cell lies on that edge of the box. In
            // that case the edge is put on the same scale as the record's 16-bit fractions.
            northRangeY = realY == maxLatDegree ? PropertyDatabase.toFraction16(maxLatitude) : -1;
            westRangeX = realX == minLngDegree ? PropertyDatabase.toFraction16(minLongitude) : -1;
            eastRangeX = realX == maxLngDegree ? PropertyDatabase.toFraction16(maxLongitude) : -1;

            for (int i = 0; i < numPrefixes && !isCancelled(); i++) {
                // Get the next address: 14-byte records stored in 14000-byte data pages
                blockIndex = ByteCodec.readInt24(block, i * 3 + 6) * 14;
                // Records are 14 bytes, so a page holds 1,000 of them. For example, index 1,234
                // gives byte 17,276, which is page 1 at offset 3,276.
                pageId = blockIndex / 14000;
                pageOffset = blockIndex % 14000;

                record = database.getDataPage(pageId);
                // The record layout is a 3-byte id at offset 0, 16-bit latitude and longitude
                // fractions at offsets 7 and 9, and 3 bytes of attribute bits at offset 11.
                hashedId = ByteCodec.readInt24(record, 0 + pageOffset);
                latFraction = ByteCodec.readInt16(record, 7 + pageOffset);
                lngFraction = ByteCodec.readInt16(record, 9 + pageOffset);
                attributes = ByteCodec.readInt24(record, 11 + pageOffset);

                // Check the boundaries for fractional adjustments, continue if we're out of range
                if ((southRangeY != -1 && latFraction < southRangeY)
                        || (northRangeY != -1 && northRangeY < latFraction)
                        || (westRangeX  != -1 && lngFraction < westRangeX)
                        || (eastRangeX  != -1 && eastRangeX < lngFraction)) {
                    // Only records in edge cells can fail here. Interior cells have all four sides
                    // disabled.
                    continue;
                }

                // The subclass accept path skips every built-in bit check, but it still counts
                // toward the candidate cap.
                if (passesCandidateFilter(criteria, hashedId, attributes)) {
                    masterIdList.add(hashedId);
                    // The cap is checked after the add. With candidateLimit 400, adding the 401st
                    // id finds rawCount at 400, and the whole set is discarded.
                    if (rawCount >= candidateLimit) {
                        limitReached = true;
                        return null;
                    }
                    rawCount++;
                    continue;
                }

                // Get each filter's value
                if (database.isOpenHouseOption()) {
                    // Attribute bits are consumed from the low end, and each optional bit is
                    // shifted away only when the database has it. That keeps the fixed fields
                    // above them at constant positions.
                    attr = (attributes >> 0) & 0x1;
                    if (openHouseFlag != -1 && openHouseFlag != attr) continue;
                    attributes >>= 1;
                }
                attr = (attributes >> 0) & 0x1;
                // A flag of 1 rejects records whose foreclosure bit is 0. A flag of -1 accepts
                // both.
                if (foreclosureFlag != -1 && foreclosureFlag != attr) continue;

                attributes >>= 1;
                // The status field's width comes from the database. For example, 2 bits gives mask
                // (1 << 2) - 1 = 3, so statuses 0 to 3.
                status = (attributes >> 0) & ((1 << database.getActiveOrSoldBits()) - 1);
                if (statusIds != null && !statusIds.contains(status)) continue;

                // Drops the status bits so the featured bit, if present, becomes bit 0.
                attributes >>= database.getActiveOrSoldBits();

                // Only databases with a featured bit carry it, so it is read and shifted away only
                // then.
                if (database.hasFeatured()) {
                    attr = (attributes >> 0) & 0x1;
                    if (extraFlag != -1 && extraFlag != attr) continue;

                    attributes >>= 1;
                }

                // After the optional bits are removed, the layout is: year bits 0–2, sqft bits
                // 3–5, type bits 6–8, bathrooms bits 9–10, bedrooms bits 11–12 and price bits
                // 13–15.
                propertyType = (attributes >> 6) & 0x7;
                if (propertyTypeIds != null && !propertyTypeIds.contains(propertyType)) continue;

                // Check ranges
                ipw = (attributes >> 13) & 0x7;
                // Compares bucket indexes, not prices. A record in the same bucket as the bound
                // passes here and is checked exactly in filterAnnotations().
                if (minPriceIndex  != -1 && ipw < minPriceIndex) continue;
                if (maxPriceIndex  != -1 && ipw > maxPriceIndex) continue;

                // Bedroom and bathroom buckets are 2 bits wide, so they hold indexes 0 to 3.
                ipw = (attributes >> 11) & 0x3;
                if (minBedroomsIndex  != -1 && ipw < minBedroomsIndex) continue;

                ipw = (attributes >> 9) & 0x3;
                if (minBathroomsIndex  != -1 && ipw < minBathroomsIndex) continue;

                // Square-footage and year buckets are 3 bits wide, like price.
                ips = (attributes >> 3) & 0x7;
                if (minSqftIndex != -1 && ips < minSqftIndex) continue;
                if (maxSqftIndex != -1 && ips > maxSqftIndex) continue;

                ips = (attributes >> 0) & 0x7;
                if (minYearIndex != -1 && ips < minYearIndex) continue;
                if (maxYearIndex != -1 && ips > maxYearIndex) continue;

                // If we have regions, make sure we're in at least one of these.
                if (regions != null && !regions.isEmpty()) {
                    // Rebuilds the coordinates from the cell degree plus the record fraction,
                    // since the shrunken box alone still covers area outside the polygons.
                    if (!CoordinateRegionPolygon.isLocationInPolygonList(regions, PropertyDatabase.fromFraction(realY, latFraction),
                            PropertyDatabase.fromFraction(realX, lngFraction))) {
                        continue;
                    }
                }
                // The subclass sees the unpacked status and type only after every built-in check
                // has passed.
                if (!acceptsCandidate(criteria, status, propertyType)) {
                    continue;
                }

                // A house has passed criteria, we need to request it (or fetch from DB)
                masterIdList.add(hashedId);
                // The same cap rule as the subclass path: the search aborts once the count goes
                // past candidateLimit.
                if (rawCount >= candidateLimit) {
                    limitReached = true;
                    return null;
                }
                rawCount++;
            }
        }


        // The list order follows the HashSet, not the order of the blocks.
        return new ArrayList<Integer>(masterIdList);
    }

    /**
     * Makes a blocking call through GeocodeService using the database serial number, and passes
     * this task so the service can see cancellation. Each returned annotation is stored in the
     * database cache. Returns null when the service returns none.
     */
    @SuppressWarnings("unchecked")
    private List<HomeAnnotation> fetchAnnotations(List<Integer> mls) throws Exception {
        List<HomeAnnotation> result = null;

        GeocodeService service = new GeocodeService(database.getSerialNumber());
        service.setCancelSignal(this);
        result = (List<HomeAnnotation>) service.runSync(mls);
        if (result != null) {
            for (HomeAnnotation annotation : result) {
                database.addAnnotation(annotation);
            }
        }

        return result;
    }

    /**
     * Applies the exact checks to cached and fetched annotations and keeps their input order.
     * Output stops at resultLimit, and limitReached is set when that happens. Cancellation breaks
     * the loop and returns whatever matched so far.
     */
    private List<HomeAnnotation> filterAnnotations(FilterCriteria criteria, List<HomeAnnotation> annotations) {
        List<HomeAnnotation> filtered = new ArrayList<HomeAnnotation>(annotations.size());
        int count = 0;
        AppConfig.getInstance();
        FavoritesManager fm = FavoritesManager.getInstance();
        List<CoordinateRegionPolygon> regions = criteria.getRegionPolygons();

        for (HomeAnnotation annotation : annotations) {
            if (isCancelled()) break;

            // The favorite flag is refreshed before any check, so favorite searches and subclass
            // hooks see the current state. A logged-out user has no favorites.
            annotation.setFavorite(SessionManager.isLoggedIn() ? fm.isFavorite(annotation.getMls()) : false);

            // Allow subclasses to do their own filtering
            if (passesAnnotationFilter(criteria, annotation)) {
                // Accepted by the subclass with no further checks.
                filtered.add(annotation);
                count++;
                // Reaching resultLimit marks the search as capped. search() then skips the
                // listener's processing, and deliverResults() reports onSearchStarted.
                if (count >= resultLimit) {
                    limitReached = true;
                    break;
                }

                continue;
            }

            // Check favorites, if specified in search action
            if (criteria.isFavoriteSearch() && !annotation.isFavorite()) continue;

            // Verify fractional boundaries
            double latitude = annotation.getCoordinate().getLatitude();
            // Each annotation is checked against the exact box and polygons by its own
            // coordinates, since the cache pass takes annotations by id alone.
            if (minLatitude > latitude || maxLatitude < latitude) continue;
            double longitude = annotation.getCoordinate().getLongitude();
            if (minLongitude > longitude || maxLongitude < longitude) continue;
            if (regions != null && !regions.isEmpty()) {
                if (!CoordinateRegionPolygon.isLocationInPolygonList(regions, latitude, longitude))
                    continue;
            }

            // Exact comparisons replace the coarse bucket checks. Each bound is skipped while it
            // still holds its unbounded sentinel.
            if (minPrice != Integer.MIN_VALUE && minPrice > annotation.getPrice()) continue;
            if (maxPrice != Integer.MAX_VALUE && maxPrice < annotation.getPrice()) continue;
            if (minSqft != Integer.MIN_VALUE && minSqft > annotation.getSqrFootage()) continue;
            if (maxSqft != Integer.MAX_VALUE && maxSqft < annotation.getSqrFootage()) continue;
            if (minYear != Integer.MIN_VALUE && minYear > annotation.getYearBuilt()) continue;
            if (maxYear != Integer.MAX_VALUE && maxYear < annotation.getYearBuilt()) continue;
            if (minBedrooms != Integer.MIN_VALUE && minBedrooms > annotation.getBedrooms()) continue;
            // Bathrooms are truncated before comparing. For example, 2.5 becomes 2, so it passes a
            // minimum of 2 but fails a minimum of 3.
            if (minBathrooms != Integer.MIN_VALUE && minBathrooms > (int) annotation.getBathrooms())
                continue;
            if (minAcres != Integer.MIN_VALUE && minAcres > annotation.getAcres()) continue;
            if (maxAcres != Integer.MAX_VALUE && maxAcres < annotation.getAcres()) continue;
            // The listing must be strictly after listedSince. An annotation with no listing date
            // is excluded whenever this filter is active.
            if (listedSince >= 0) {
                Date listingDate = annotation.getListingDate();
                if (listingDate == null || listingDate.getTime() <= listedSince) continue;
            }
            // Applies only when applyCriteria() enabled open house filtering.
            if (openHouseFlag == 1 && !hasOpenHouseInRange(openHouseType, openHouseStart, openHouseEnd, annotation))
                continue;
            if (!contingencyFilter && annotation.isContingency()) continue;
            // A linear scan over the selected ids; an id of -1 from a failed parse matches only an
            // annotation whose MLS id is -1.
            if (mlsIds != null && !containsId(mlsIds, annotation.getMlsId())) continue;
            if (!matchesStringAttributes(stringAttributes, criteria, annotation)) continue;
            if (!matchesDateAttributes(dateAttributes, criteria, annotation)) continue;
            if (!matchesRangeAttributes(rangeAttributes, criteria, annotation)) continue;
            if (!matchesOptions(optionMatches, annotation)) continue;
            // The subclass veto runs last, after every built-in check.
            if (!acceptsAnnotation(criteria, annotation)) continue;

            // If we make it this far, then we have added a match to the filtered list
            filtered.add(annotation);
            count++;
            // The cap applies to the combined count from both accept paths.
            if (count >= resultLimit) {
                limitReached = true;
                break;
            }
        }

        return filtered;
    }

    /**
     * A linear search. An empty array returns false.
     */
    protected boolean containsId(int[] ids, int mls) {
        for (int id : ids) {
            if (id == mls) return true;
        }
        return false;
    }

    /**
     * Every key must exist as a checkbox on the annotation and equal the criteria's boolean value.
     * The loop stops at the first mismatch, and an empty set returns true.
     */
    protected boolean matchesStringAttributes(Set<String> keys, FilterCriteria criteria, HomeAnnotation annotation) {
        boolean matches = true;
        for (String attr : keys) {
            matches = false;
            if (!annotation.hasCheckbox(attr)) break;
            if (criteria.getBooleanValue(attr) != annotation.getCheckbox(attr))
                break;
            matches = true;
        }
        return matches;
    }

    /**
     * For every key, the annotation must carry the date, the criteria date must be set with a
     * positive time, and the annotation date must be strictly after it. An empty set returns true.
     */
    protected boolean matchesDateAttributes(Set<String> keys, FilterCriteria criteria, HomeAnnotation annotation) {
        boolean matches = true;
        for (String attr : keys) {
            matches = annotation.hasDate(attr);
            if (matches) {
                Date test = criteria.getDateValue(attr);
                matches = test != null && test.getTime() > 0;
                if (matches) {
                    Date value = annotation.getDate(attr);
                    matches = value != null && value.after(test);
                }
            }
            if (!matches) break;
        }
        return matches;
    }

    /**
     * Every key must exist as a range on the annotation. A key with no criteria range is
     * present-only, and otherwise the annotation's value must be inside the criteria range.
     */
    protected boolean matchesRangeAttributes(Set<String> keys, FilterCriteria criteria, HomeAnnotation annotation) {
        boolean matches = true;
        RangeValue range;
        for (String attr : keys) {
            if (!annotation.hasRange(attr)) {
                matches = false;
                break;
            }
            range = criteria.getRangeValue(attr);
            if (range != null) {
                if (!range.contains(annotation.getRange(attr) ) ) {
                    matches = false;
                    break;
                }
            }
        }
        return matches;
    }

    /**
     * Groups selected option items by match type plus match text. For example, two ALL items with
     * match text "Features" keyed "Pool" and "Spa" give {"&Features": ["Pool", "Spa"]}. Returns
     * null when there are no extra option keys, and a key with no selected values gets no entry.
     */
    protected Map<String, Map<String, List<String>>> buildOptionMatches(FilterCriteria criteria) {
        Map<String, Map<String, List<String>>> optionMatches = null;
        Set<String> optionKeys = criteria.getExtraOptionKeys();
        Map<String, List<String>> subMatches;
        List<String> subEntries;
        List<OptionItem> options;
        String opMatch;
        if (!optionKeys.isEmpty()) {
            optionMatches = new HashMap<String, Map<String, List<String>>>();
            for (String key : optionKeys) {
                options = criteria.getOptionValues(key);
                if (!options.isEmpty()) {
                    subMatches = new HashMap<String, List<String>>();
                    optionMatches.put(key, subMatches);

                    for (OptionItem item : options) {
                        opMatch = item.getMatchText();
                        if (item.getMatchType() == OptionItem.MatchType.ALL) {
                            opMatch = '&' + opMatch;
                        } else {
                            opMatch = '|' + opMatch;
                        }

                        subEntries = subMatches.get(opMatch);
                        if (subEntries == null) {
                            subEntries = new ArrayList<String>();
                            subMatches.put(opMatch, subEntries);
                        }

                        subEntries.add(item.getKey());
                    }
                }
            }
        }
        return optionMatches;
    }

    /**
     * Every key needs a non-empty option list on the annotation. Every group under it must then
     * pass matchesOptionValues(), with the prefix character choosing all-or-any.
     */
    protected boolean matchesOptions(Map<String, Map<String, List<String>>> matches, HomeAnnotation annotation) {
        if (matches == null) return true;
        boolean mustMatchAll;
        Map<String, List<String>> options;
        List<String> annotationOptions, opMatches;
        for (String key : matches.keySet()) {
            options = matches.get(key);
            annotationOptions = annotation.getOptionList(key);
            if (annotationOptions == null || annotationOptions.isEmpty()) {
                return false;
            }

            for (String optionMatch : options.keySet()) {
                // The '&' or '|' prefix added by buildOptionMatches() chooses whether all listed
                // keys or just one must be present.
                mustMatchAll = optionMatch.charAt(0) == '&';
                opMatches = options.get(optionMatch);
                if (!matchesOptionValues(opMatches, annotationOptions, mustMatchAll)) return false;
            }
        }
        return true;
    }

    /**
     * In all mode, it stops at the first missing value and returns false; in any mode, it stops at
     * the first found value and returns true. An empty list returns false in both modes.
     */
    protected boolean matchesOptionValues(List<String> opMatches, List<String> itemMatches, boolean mustMatchAll) {
        boolean matches = false;
        for (String opToMatch : opMatches) {
            matches = itemMatches.contains(opToMatch);
            if (mustMatchAll && !matches) {
                break;
            } else if (!mustMatchAll && matches) {
                break;
            }
        }
        return matches;
    }

    /**
     * Maps each selected status label to its position in the configured status list. Returns null
     * when the list isn't configured, nothing is selected, or no label is found, which turns
     * status filtering off.
     */
    protected ArrayList<Integer> buildStatusIds(FilterCriteria criteria) {
        // Build up our prefix list
        AppConfig config = AppConfig.getInstance();
        ArrayList<Integer> ids = null;

        OptionList all = config.getOptionList("mraFilterPropertyStatusList");
        if (all != null) {
            int numProps = 0;
            ArrayList<OptionItem> selected = criteria.getOptionField(PropertyField.PROPERTY_STATUS);
            if (selected != null) numProps = selected.size();

            if (numProps > 0) {
                ids = new ArrayList<Integer>(numProps);
                OptionItem itemToCheck;
                if (selected != null) {
                    for (OptionItem item : selected) {
                        itemToCheck = all.findItemByLabel(item.getKey());
                        int val = itemToCheck != null ? itemToCheck.getPosition() : -1;
                        if (val >= 0) {
                            ids.add(val);
                        }
                    }
                }

                if (ids.size() == 0) ids = null;
            }
        }

        return ids;
    }

    /**
     * Same mapping as for status, against the configured property type list. Unknown labels and
     * negative positions are skipped.
     */
    protected ArrayList<Integer> buildPropertyTypeIds(FilterCriteria criteria) {
        // Build up our prefix list
        AppConfig config = AppConfig.getInstance();
        ArrayList<Integer> ids = null;

        OptionList all = config.getOptionList("mraPropertyTypeList");
        ArrayList<OptionItem> selected = criteria.getOptionField(PropertyField.PROPERTY_TYPE);
        if (all != null && selected != null && selected.size() > 0) {
            ids = new ArrayList<Integer>(selected.size());
            OptionItem itemToCheck;
            for (OptionItem item : selected) {
                itemToCheck = all.findItemByLabel(item.getKey());
                if (itemToCheck != null) {
                    int val = itemToCheck.getPosition();
                    if (val >= 0)
                        ids.add(val);
                }
            }

            if (ids.size() == 0) ids = null;
        }

        return ids;
    }


    /**
     * An explicit foreclosure checkbox wins when present. Otherwise any selected status whose
     * extra value parses as FORECLOSURE sets the flag. The result is only -1 or 1, so this filter
     * can require foreclosures but never exclude them.
     */
    protected int resolveForeclosureFlag(FilterCriteria criteria) {
        int flag = -1;

        // Check if this option exists in our configuration, we might not have this defined
        if (criteria.hasBooleanField(PropertyField.FORECLOSED)) {
            if (criteria.getBooleanField(PropertyField.FORECLOSED)) {
                flag = 1;
            }
        } else {
            AppConfig config = AppConfig.getInstance();
            OptionList all = config.getOptionList("mraFilterPropertyStatusList");
            ArrayList<OptionItem> selected = criteria.getOptionField(PropertyField.PROPERTY_STATUS);
            if (all != null && selected != null) {
                for (OptionItem item : selected) {
                    OptionItem toCheck = all.findItemByLabel(item.getKey());
                    HomeOptions.PropertyStatus status = HomeOptions.PropertyStatus.fromString(toCheck.getExtraValue());
                    if (status == HomeOptions.PropertyStatus.FORECLOSURE) {
                        flag = 1;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Parses each "yyyy-MM-dd" string as local midnight. It returns true for the first date in
     * [start, end), checking public dates and then broker dates as the type allows. Unparsable
     * dates are skipped, and no match in any list returns false.
     */
    protected boolean hasOpenHouseInRange(HomeOptions.OpenHouseType type, long start, long end, HomeAnnotation annotation) {
        if (type == HomeOptions.OpenHouseType.PUBLIC || type == HomeOptions.OpenHouseType.BOTH) {
            ArrayList<String> dates = annotation.getOpenHouseDates();
            if (dates != null) {
                long time;
                for (String date : dates) {
                    try {
                        time = dateFormat.parse(date).getTime();
                        if (start <= time && time < end) return true;
                    } catch (ParseException e) {
                        // Skip it...
                    }
                }
            }
        }

        if (type == HomeOptions.OpenHouseType.BROKER || type == HomeOptions.OpenHouseType.BOTH) {
            ArrayList<String> dates = annotation.getBrokerOpenHouseDates();
            if (dates != null) {
                long time;
                for (String date : dates) {
                    try {
                        time = dateFormat.parse(date).getTime();
                        if (start <= time && time < end) return true;
                    } catch (ParseException e) {
                        // Skip it...
                    }
                }
            }
        }

        return false;
    }

}
