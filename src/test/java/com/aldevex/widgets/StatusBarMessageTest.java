/*
 * Drives a StatusBarView under Robolectric, advancing the main looper's clock by hand to see when
 * its ViewSwitcher falls back from the message (child 1) to child 0. It also checks that a message
 * asked for again, after the view's state is saved and restored into a new view, still shows.
 */
package com.aldevex.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.widget.ViewSwitcher;

import com.aldevex.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map's status bar: a timed message (the map's zoom-in hint) hides 2.5 s after it was last shown. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarMessageTest {

    @Test
    public void aMessageShownAgainStaysItsFullTimeFromTheLastShow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StatusBarView bar = new StatusBarView(activity);
        activity.setContentView(bar);
        ViewSwitcher switcher = (ViewSwitcher) bar.findViewById(R.id.view_switcher);

        bar.showMessage("Zoom in", true, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        bar.showMessage("Zoom in", true, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The clock is at 3000 ms, so a timer from the first show (2500 ms) would already have
        // fired, but only 1000 ms have passed since the second show.
        assertEquals(1, switcher.getDisplayedChild());

        // The clock is now at 4600 ms, 2600 ms after the second show, so its 2500 ms have run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(0, switcher.getDisplayedChild());
    }

    @Test
    public void aMessageShownAfterTheScreenIsRebuiltIsShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StatusBarView bar = new StatusBarView(activity);
        // Views save hierarchy state only when they have an id, so without it nothing would be
        // saved or restored.
        bar.setId(R.id.status_bar);
        bar.showMessage("Zoom in", true, true);
        SparseArray<Parcelable> state = new SparseArray<>();
        bar.saveHierarchyState(state);

        // The screen is rebuilt while the message is up, then the map asks again.
        StatusBarView rebuilt = new StatusBarView(activity);
        rebuilt.setId(bar.getId());
        activity.setContentView(rebuilt);
        rebuilt.restoreHierarchyState(state);
        rebuilt.showMessage("Zoom in", true, true);

        assertEquals(1, ((ViewSwitcher) rebuilt.findViewById(R.id.view_switcher)).getDisplayedChild());
    }
}
