package com.aldevex.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.aldevex.AppResources;
import com.aldevex.AppRunner;
import com.aldevex.activities.HomeSpotterActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.events.AppEventBus;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.server.StandInServer;
import com.aldevex.views.NavigationMenuView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The map screen's menus: bottom bar, title bar, footer and the contact menu's options.
 */
@RunWith(RobolectricTestRunner.class)
public class MapMenusTest {
    private StandInServer server;
    private ActivityController<MapActivity> controller;
    private MapActivity map;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startServer();
        AppEventBus.resetBus();
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        map = controller.get();
        AppRunner.settle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    private void click(int id) throws Exception {
        View view = map.findViewById(id);
        assertNotNull(view);
        view.performClick();
        AppRunner.settle();
    }

    private boolean shown(int id) {
        return map.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bottomBarSwitchesBetweenMapMenuAndScreens() throws Exception {
        click(AppResources.IdRes.btn_nav_menu_more);
        assertTrue(shown(AppResources.IdRes.user_account_view));
        assertTrue(!shown(AppResources.IdRes.map_fragment_container));

        click(AppResources.IdRes.btn_nav_menu_map);
        assertTrue(!shown(AppResources.IdRes.user_account_view));
        assertTrue(shown(AppResources.IdRes.map_fragment_container));

        click(AppResources.IdRes.btn_nav_menu_saved_consumer);
        assertNotNull(FragmentUtil.findFragment(map.getFragmentManager(), MyAccountDialogFragment.TAG));

        // the AR screen returns the bottom-bar button the user picked there
        click(AppResources.IdRes.btn_nav_menu_homespotter);
        ShadowActivity.IntentForResult ar = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(HomeSpotterActivity.class.getName(), ar.intent.getComponent().getClassName());
        shadowOf(map).receiveResult(ar.intent, Activity.RESULT_OK,
                new Intent().putExtra("navigationMenuButton", NavigationMenuView.MenuButton.More));
        AppRunner.settle();
        assertTrue(shown(AppResources.IdRes.user_account_view));
    }
}
