package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import com.aldevex.activities.MapActivity;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.maps.MapProvider;
import com.aldevex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The map screen's filter screen, location box and saved searches against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {
    private Application app;
    private StandInServer server;
    private ActivityController<? extends MapActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int wait = 0; server == null; wait++) {
            try {
                server = AppRunner.startServer();
            } catch (IllegalStateException e) {
                if (wait == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private MapActivity openMap() throws Exception {
        // the map area of an earlier visit
        BaseApplication.getInstance().setMapRegion(com.aldevex.config.AppConfig.getInstance().getMarketRegion("mraMarketDefaultRegion"));
        controller = Robolectric.buildActivity((Class<? extends MapActivity>) MapProvider.getMapActivityClass()).setup();
        AppRunner.settle();
        return controller.get();
    }

    private SearchCriteriaFragment openFilters(MapActivity map) throws Exception {
        map.findViewById(R.id.nav_search).performClick();
        AppRunner.settle();
        SearchCriteriaFragment f = FragmentUtil.findFragment(map.getFragmentManager(), SearchCriteriaFragment.TAG);
        assertNotNull(f);
        return f;
    }

    /** The MLS numbers the map screen's list shows. */
    private static java.util.List<String> listed(MapActivity map) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        android.support.v7.widget.RecyclerView rv = find(map.findViewById(R.id.property_list_fragment_container));
        for (com.aldevex.search.HomeAnnotation a : ((com.aldevex.adapters.PropertyRecyclerAdapter) rv.getAdapter()).getAnnotations()) {
            out.add(a.getMls());
        }
        java.util.Collections.sort(out);
        return out;
    }

    private static android.support.v7.widget.RecyclerView find(android.view.View v) {
        if (v instanceof android.support.v7.widget.RecyclerView) return (android.support.v7.widget.RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.support.v7.widget.RecyclerView r = find(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The filter screen's row with this label: its list and position. */
    private static Object[] row(android.app.Dialog dialog, String label) {
        java.util.ArrayList<android.view.View> lists = new java.util.ArrayList<android.view.View>();
        collect(dialog.getWindow().getDecorView(), lists);
        for (android.view.View v : lists) {
            ListView list = (ListView) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof com.aldevex.models.SearchCriteria && label.equals(((com.aldevex.models.SearchCriteria) item).getKey())) {
                    return new Object[] {list, i};
                }
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static void collect(android.view.View v, java.util.List<android.view.View> out) {
        if (v instanceof ListView) out.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    private static android.view.View clickRow(android.app.Dialog dialog, String label) {
        Object[] r = row(dialog, label);
        ListView list = (ListView) r[0];
        int pos = (Integer) r[1];
        shadowOf(list).performItemClick(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(pos);
    }

    @Test
    public void filterScreenAppliesARangeAndTheMapShowsTheResults() throws Exception {
        MapActivity map = openMap();
        System.out.println("REQ " + server.requests());
        SearchCriteriaFragment filters = openFilters(map);
        android.app.Dialog dialog = filters.getDialog();
        clickRow(dialog, "Price");
        android.app.AlertDialog picker = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.Spinner min = (android.widget.Spinner) picker.findViewById(R.id.first_range_value_spinner);
        android.widget.Spinner max = (android.widget.Spinner) picker.findViewById(R.id.second_range_value_spinner);
        for (int i = 0; i < min.getCount(); i++) System.out.println("OPT " + i + " " + min.getItemAtPosition(i));
        min.setSelection(3);
        max.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View priceRow = ((ListView) row(dialog, "Price")[0]).getChildAt((Integer) row(dialog, "Price")[1]);
        System.out.println("ROW " + ((android.widget.TextView) priceRow.findViewById(R.id.search_criteria_selected_option_text)).getText());
        server.clearRequests();
        dialog.findViewById(R.id.button).performClick();
        AppRunner.settle();
        System.out.println("REQ " + server.requests());
        System.out.println("SHOWN " + dialog.isShowing() + " " + listed(map));
    }
}
