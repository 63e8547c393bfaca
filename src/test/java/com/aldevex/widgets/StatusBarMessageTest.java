package com.aldevex.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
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
        assertEquals(1, switcher.getDisplayedChild());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(0, switcher.getDisplayedChild());
    }
}
