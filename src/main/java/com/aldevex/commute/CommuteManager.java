/*
 * A single shared manager that keeps the in-memory list of commute times, loads it from
 * CommuteTimeStore when it is built, and writes every change back. A refresh either posts an Apply
 * event for a time that already has polygons, or starts an Inrix or WalkScore task for that time.
 * Those tasks report back through the CommuteCallback methods, which lower the pending-request
 * count, attach the polygons, save the time and post the event. The updating flag is set by
 * updateLoadingStatus and must be true before any refresh fetches or applies. The pendingRequests
 * count decides when the loading toast appears and whether an Apply event asks the map to move.
 */
package com.aldevex.commute;

import android.content.res.Resources;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.commute.tasks.CommuteTimesTask;
import com.aldevex.commute.tasks.InrixPolygonTask;
import com.aldevex.commute.tasks.WalkScoreTask;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.CommuteTimeEvent;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.MarketRegion;

import java.util.List;

public class CommuteManager implements CommuteCallback {

    /**
     * Created on the first getInstance call; the constructor reads the feature flags and the
     * stored list at that moment.
     */
    private static CommuteManager instance;
    private final static String TAG = CommuteManager.class.getSimpleName();

    private final String inrixVendorId, inrixConsumerId, walkScoreApiKey;
    private final boolean walkScoreEnabled, inrixEnabled;
    /**
     * Each entry's offset is used as its index in this list by removeCommuteTime and
     * updateCommuteTime, so offsets and positions must stay in step.
     */
    private List<CommuteTime> commuteTimes;
    /**
     * True while at least one enabled commute time exists; refreshCommuteTime only fetches or
     * applies when it is set.
     */
    private boolean updating;
    /**
     * Number of fetches started by fetchCommuteTime that have not yet called back; each callback
     * lowers it by one.
     */
    private int pendingRequests;
    /**
     * Stays null until onTokenReceived sets it, and is passed to every Inrix task created
     * afterwards.
     */
    private String token = null;

    public static CommuteManager getInstance() {
        if (instance == null) {
            instance = new CommuteManager();
        }
        return instance;
    }

    public List<CommuteTime> getCommuteTimes() {
        return commuteTimes;
    }

    /**
     * Lowers the offset of every later entry by one so offsets keep matching list positions;
     * removing offset 0 from offsets [0, 1, 2] leaves [0, 1].
     */
    public void removeCommuteTime(CommuteTime time) {
        if (time != null) {
            for (int i = time.getOffset() + 1; i < commuteTimes.size(); i++) {
                CommuteTime currentTime = commuteTimes.get(i);
                if (currentTime != null) {
                    currentTime.setOffset(currentTime.getOffset() - 1);
                }
            }
            // Removal goes by equals, so the entry is found by value rather than by its offset.
            commuteTimes.remove(time);
            postClearEvent(time);
            updateLoadingStatus();
            // The whole list is rewritten because storage keys are per index; without the rewrite,
            // removing offset 1 of three would leave the old slot 2 behind.
            CommuteTimeStore.getInstance().saveCommuteTimes(commuteTimes);
        }
    }

    /**
     * Replaces the entry in its offset slot and ignores the call when that offset is not below the
     * list size; only that one slot is saved.
     */
    public void updateCommuteTime(CommuteTime time) {
        if (time != null && commuteTimes.size() > time.getOffset()) {
            commuteTimes.remove(time.getOffset());
            commuteTimes.add(time.getOffset(), time);
            time.resetTravelTimes();
            CommuteTimeStore.getInstance().saveCommuteTime(time);
        }
    }

    /**
     * Accepts only offsets 0 to 2 that are not already in the list (by equals) and appends at the
     * end, not at the offset; returns false when rejected.
     */
    public boolean addCommuteTime(CommuteTime time) {
        boolean added = false;
        int offset = time.getOffset();
        if (offset > -1 && offset < 3 && !commuteTimes.contains(time)) {
            commuteTimes.add(time);
            CommuteTimeStore.getInstance().saveCommuteTime(time);
            added = true;
        }
        return added;
    }

    /**
     * Walks from the end because each removal shrinks the list, and removing the last entry shifts
     * no other offsets.
     */
    public void removeAllCommuteTimes() {
        for (int i = commuteTimes.size() - 1; i >= 0; i--) {
            removeCommuteTime(commuteTimes.get(i));
        }
    }

    /**
     * Only clears travel times in memory and saves nothing.
     */
    public void updateAllCommuteTimes() {
        for (int i = commuteTimes.size() - 1; i >= 0; i--) {
            CommuteTime time = commuteTimes.get(i);
            if (time != null) {
                time.resetTravelTimes();
            }
        }
    }

    @Override
    public void onTokenReceived(String value) {
        setToken(value);
    }

    @Override
    public void onCommuteTimePolygonsLoaded(CommuteTime time, List<CoordinateRegionPolygon> polygons) {
        // The counter is lowered first so that postApplyEvent below sees only the other fetches
        // still pending.
        changePendingRequests(false);

        if (time != null) {
            time.setPolygons(polygons);
            // addCommuteTime does nothing when the time is already in the list, so a refreshed
            // time is not added twice.
            addCommuteTime(time);
            CommuteTimeStore.getInstance().saveCommuteTime(time);
            postApplyEvent(time);
            // Marked as updated only after the Apply event is posted, so the first Apply for a
            // time can still ask for a map move.
            time.setUpdated(true);
        }
    }

    @Override
    public void onCommuteTimeLoaded(CommuteTime time) {
        // Only lowers the pending count and posts no event.
        changePendingRequests(false);
    }

    /**
     * Returns as soon as one enabled time is found, without posting an event; only when none are
     * enabled does it clear the flag and post an event with a null time.
     */
    public void updateLoadingStatus() {
        for (CommuteTime time : commuteTimes) {
            if (time != null && time.isEnabled()) {
                setUpdating(true);
                return;
            }
        }
        setUpdating(false);

        AppEventBus.postEvent(new CommuteTimeEvent(null, false));
    }

    public MarketRegion getCombinedRegion() {
        // The 181 and -181 limits lie outside every valid coordinate, so the first bounding box
        // replaces all four; for boxes at latitude 10 to 20 and 15 to 30, the result spans 10 to
        // 30. With no boxes, the inverted limits are returned as is.
        double south = 181, north = -181, west = 181, east = -181;

        CoordinateRegionMinMax combined = null;
        if (commuteTimes != null) {
            for (CommuteTime time : commuteTimes) {
                CoordinateRegionMinMax region = time.getBoundingBox();
                if (region != null) {
                    if (south > region.getMinLatitude()) south = region.getMinLatitude();
                    if (north < region.getMaxLatitude()) north = region.getMaxLatitude();
                    if (west > region.getMinLongitude()) west = region.getMinLongitude();
                    if (east < region.getMaxLongitude()) east = region.getMaxLongitude();
                }
            }
            // The arguments are passed in the order south, west, north, east; null is returned
            // only when the list itself is null.
            combined = new CoordinateRegionMinMax(south, west, north, east);
        }
        return combined;
    }

    protected void setToken(String token) {
        this.token = token;
    }

    protected boolean hasPendingRequests() {
        return pendingRequests > 0;
    }

    protected void changePendingRequests(boolean adding) {
        if (adding) {
            pendingRequests++;
        } else {
            pendingRequests--;
        }
    }

    protected void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void refreshAllCommuteTimes() {
        if (updating) {
            for (CommuteTime time : commuteTimes) {
                refreshCommuteTime(time);
            }
        }
    }

    public void refreshCommuteTime(CommuteTime time) {
        // A time is fetched again when it has no polygons or is not in the list; otherwise its
        // cached polygons are applied again. A null time, a disabled time, or the updating flag
        // being off all lead to a Clear event.
        if (time != null && time.isEnabled() && updating) {
            if (!commuteTimes.contains(time) || !time.hasPolygons()) {
                fetchCommuteTime(time);
            } else {
                postApplyEvent(time);
            }
        } else {
            postClearEvent(time);
        }
    }

    protected void fetchCommuteTime(CommuteTime time) {
        // The toast appears only for the first fetch when none are outstanding.
        if (!hasPendingRequests()) {
            Toast.makeText(BaseApplication.getInstance(), "Loading commute data now...", Toast.LENGTH_SHORT).show();
        }

        CommuteType mode = time.getMode();
        // When a mode matches both services, Inrix is chosen first.
        if (inrixEnabled && CommuteType.isInrixType(mode)) {
            InrixPolygonTask inrixDrive = new InrixPolygonTask(inrixVendorId, inrixConsumerId, token, this);
            inrixDrive.execute(time);
        } else if (walkScoreEnabled && CommuteType.isWalkScoreType(mode)) {
            WalkScoreTask walkTask = new WalkScoreTask(walkScoreApiKey, this);
            walkTask.execute(time);
        }
        // Raised once per call after the task is started; the matching callback lowers it again.
        changePendingRequests(true);
    }

    /**
     * Runs a combined task that gets every credential and the search centre. Its results go to
     * changeListener, and it is not counted in pendingRequests.
     */
    public CommuteTimesTask startCommuteSearch(CommuteTime time, Coordinate center, CommuteTypeListener changeListener) {
        CommuteTimesTask commuteTask = new CommuteTimesTask(
                inrixVendorId, inrixConsumerId, token, walkScoreApiKey, center, changeListener
        );
        commuteTask.execute(time);
        return commuteTask;
    }

    protected void postApplyEvent(CommuteTime time) {
        // The map moves only for a time not yet marked as updated, and only when no other fetch is
        // pending, so it moves once after the last outstanding load.
        boolean mapMove = !time.isUpdated() && !hasPendingRequests();
        AppEventBus.postEvent(new CommuteTimeEvent(CommuteTimeEvent.State.Apply, mapMove, time));
    }

    protected void postClearEvent(CommuteTime time) {
        AppEventBus.postEvent(new CommuteTimeEvent(CommuteTimeEvent.State.Clear, false, time));
    }

    private CommuteManager() {
        super();
        AppConfig config = AppConfig.getInstance();
        inrixEnabled = config.getBoolean("mraEnableCommuteTimeInrix");
        walkScoreEnabled = config.getBoolean("mraEnableCommuteTimeWalkScore");

        // load all necessary API keys
        Resources r = BaseApplication.getAppResources();
        // Each key is read from resources only when its feature flag is on, and is null otherwise.
        inrixVendorId = inrixEnabled ? r.getString(R.string.inrix_vendor_id) : null;
        inrixConsumerId = inrixEnabled ? r.getString(R.string.inrix_consumer_id) : null;
        walkScoreApiKey = walkScoreEnabled ? r.getString(R.string.walkscore_api_key) : null;
        // The list is loaded last, from the shared store, and becomes this manager's working copy.
        commuteTimes = CommuteTimeStore.getInstance().getCommuteTimes();
    }
}
