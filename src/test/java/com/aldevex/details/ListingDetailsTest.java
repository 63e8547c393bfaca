package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The listing details screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ListingDetailsTest {
    private StandInServer server;
    private ActivityController<ListingDetailsActivity> controller;

    @Before
    public void setUp() {
        server = AppRunner.startServer();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Looks the listing up as the app's search does. */
    static HomeAnnotation listing(String mlsNumber) throws Exception {
        FilterCriteria criteria = FilterCriteria.create();
        criteria.setRegionName(mlsNumber);
        criteria.setPageOffset(1);
        PropertySearchWebService.Results results = (PropertySearchWebService.Results) new PropertySearchWebService().runSync(criteria);
        return results.mHomeAnnotations.get(0);
    }

    ListingDetailsActivity open(String mlsNumber) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingDetailsActivity.class);
        intent.putExtra("com.aldevex.ANNOTATION", listing(mlsNumber));
        controller = Robolectric.buildActivity(ListingDetailsActivity.class, intent).setup().visible();
        AppRunner.settle();
        return controller.get();
    }

    @Test
    public void detailsLoadIntoTabs() throws Exception {
        ListingDetailsActivity activity = open("CA240114");

        assertNotNull(server.lastRequest("/listing/details/"));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertTrue(pager.getAdapter().getCount() > 0);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            AppRunner.settle();
            snap(activity, "tab" + i);
        }
    }

    static void snap(android.app.Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 2400);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(720, 2400, android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(b));
        new java.io.File("target/screens").mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/screens/t-" + name + ".png")) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
