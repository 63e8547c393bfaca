/*
 * Runs the app as one Robolectric test that walks through its screens. It starts the test server
 * and builds the launch intent, setting deep link data and the saved search context from system
 * properties first. It then builds each activity that the previous screen started, up to
 * MAX_SCREENS. Each screen is settled, given three seconds of main-looper time, and printed and
 * saved through show. An optional click on a view named by start.click leads to a second save. The
 * server is stopped in a finally block whatever the run does.
 */
package com.aldevex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import com.aldevex.AppRunner;
import com.aldevex.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the stand-in server (stubs/server) on the port the app's
 * settings name, launches the manifest's launcher activity under Robolectric,
 * runs the main looper, started services and background work until start-up settles, lets three
 * seconds pass on each screen, follows each activity that gets started, and prints and saves
 * (target/screens/*.png) each screen.
 * -Dstart.deeplink=URI passes a deep link as the launch intent's data; -Dstart.context=NAME names
 * the saved search context (e.g. agents, the agents' app).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * The cap ends the walk even if the screens keep starting one another.
     */
    private static final int MAX_SCREENS = 6;

    @Test
    public void start() throws Exception {
        StandInServer server = AppRunner.startServer();
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String deepLink = System.getProperty("start.deeplink");
        // An empty property counts as unset.
        if (deepLink != null && !deepLink.isEmpty()) {
            launch.setData(Uri.parse(deepLink));
        }
        // -Dstart.context=NAME: the search context the app has saved; its start-up downloads and applies it
        String context = System.getProperty("start.context");
        if (context != null && !context.isEmpty()) {
            // Written before the first activity is built, so start-up reads the saved context.
            app.getSharedPreferences("APP_PREFS", 0).edit().putString("searchContext", context).commit();
        }
        Intent next = launch;
        // The walk ends when a screen starts no activity or after the sixth screen.
        for (int screen = 1; next != null && screen <= MAX_SCREENS; screen++) {
            Class<? extends Activity> cls = activityClass(next);
            // Intents naming a class that cannot be loaded stop the walk with a printed line.
            if (cls == null) {
                System.out.println("START: " + next.getComponent().getClassName() + " is not in the build yet");
                return;
            }
            // visible() attaches the window so that views report as shown and can be drawn.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup().visible();
            Activity activity = controller.get();
            AppRunner.settle();
            // a few seconds, as a user waits: the screen's delayed steps (the chat bot's first messages)
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            AppRunner.settle();
            show(screen, activity, "");
            // -Dstart.click=ID clicks the view of that id name (e.g. btn_footer_list) on a screen
            // that shows it and saves the screen again
            String click = System.getProperty("start.click");
            // getIdentifier returns 0 for an unknown name, which skips the click just as an unset
            // property does.
            int id = click == null || click.isEmpty() ? 0 : app.getResources().getIdentifier(click, "id", app.getPackageName());
            View button = id != 0 ? activity.findViewById(id) : null;
            // The second save happens only if the view is shown and performClick reports that a
            // click listener ran. It is saved under the suffix "-" plus the id name.
            if (button != null && button.isShown() && button.performClick()) {
                AppRunner.settle();
                show(screen, activity, "-" + click);
            }
            // The last activity started by this screen, or null, which ends the loop.
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Unchecked cast: a loadable class that is not an Activity is not caught here and
            // fails later in buildActivity.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void show(int screen, Activity activity, String suffix) throws Exception {
        StringBuilder texts = new StringBuilder();
        View decor = activity.getWindow().getDecorView();
        collectTexts(decor, texts);
        System.out.println("SCREEN " + screen + ": " + activity.getClass().getName()
                + " | title: " + activity.getTitle() + " | texts:" + texts);
        // 720×1280 px is the configured 360×640 dp at xhdpi, which is 2 px per dp.
        int w = 720, h = 1280;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // In the native graphics mode, drawing fills the bitmap with real pixels.
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // For example, screen 2 of class X after a click on id Y is saved as 2-X-Y.png.
        File out = new File(dir, screen + "-" + activity.getClass().getSimpleName() + suffix + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("  saved " + out);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each non-empty TextView, including buttons and edit fields, is added in brackets in tree
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
