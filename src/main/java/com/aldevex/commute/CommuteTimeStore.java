/*
 * Saves up to three commute times as Gson JSON in the app's SharedPreferences, under keys built
 * from each time's offset. The count comes from the highest key present. A read fills in a missing
 * UUID and writes it back at once. All public methods synchronize on the single shared instance.
 */
package com.aldevex.commute;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.aldevex.BaseApplication;
import com.aldevex.commute.models.CommuteTime;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CommuteTimeStore {

    private final static String TAG = CommuteTimeStore.class.getSimpleName();

    private static CommuteTimeStore instance;
    private final SharedPreferences preferences;

    public static CommuteTimeStore getInstance() {
        if (instance == null) {
            instance = new CommuteTimeStore();
        }
        return instance;
    }

    public synchronized int getCommuteTimeCount() {
        // Scans from index 2 down and returns the highest index found plus one. If only CT_2
        // exists, the count is 3, and getCommuteTimes returns just that one entry because empty
        // slots come back as null.
        for (int i = 3; i > 0; i--) {
            if (preferences.contains(keyForIndex(i - 1))) {
                return i;
            }
        }
        return 0;
    }

    public synchronized List<CommuteTime> getCommuteTimes() {
        List<CommuteTime> times = new ArrayList<>();

        // The count is checked again on each pass; a UUID fill-in writes to the same key, so the
        // count does not change.
        for (int i = 0; i < getCommuteTimeCount(); i++) {
            CommuteTime time = getCommuteTime(i);
            if (time != null) {
                times.add(time);
            }
        }
        return times;
    }

    public synchronized void saveCommuteTimes(List<CommuteTime> times) {
        // start fresh.. delete everything
        for (int i = 0; i < getCommuteTimeCount(); i++) {
            removeCommuteTime(i);
        }
        // save everything that exists
        for (CommuteTime time : times) {
            saveCommuteTime(time);
        }
    }

    public synchronized void saveCommuteTime(CommuteTime time) {
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        // The key comes from the offset, so two times with the same offset overwrite each other;
        // apply updates memory at once and writes to disk in the background.
        editor.putString(keyForIndex(time.getOffset()), gson.toJson(time));
        editor.apply();
    }

    private synchronized void removeCommuteTime(int index) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(keyForIndex(index));
        editor.apply();
    }

    public synchronized CommuteTime getCommuteTime(int index) {
        // Returns null when the slot has no stored value.
        String json = preferences.getString(keyForIndex(index), null);

        CommuteTime time = null;
        if (json != null) {
            Gson gson = new Gson();
            time = gson.fromJson(json, CommuteTime.class);

            // fill in UUID if there weren't any stored yet...
            if (time != null && TextUtils.isEmpty(time.getUuid())) {
                time.setUuid(UUID.randomUUID());
                // Saved straight away so that later reads return the same generated UUID.
                saveCommuteTime(time);
            }
        }
        return time;
    }

    private String keyForIndex(int index) {
        return "CT_" + index;
    }

    private CommuteTimeStore() {
        super();
        preferences = BaseApplication.getAppPreferences();
    }
}
