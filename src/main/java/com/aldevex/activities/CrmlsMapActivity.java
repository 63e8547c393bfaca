/*
 * Adds handling of a NamedFlagEvent to the map activity. When the event is enabled, it reloads the
 * contact menu, agent info and search criteria, stores a role for users without the agent role,
 * clears map and list results, resets the property count and runs the search again. The sticky
 * event is removed in every case.
 */
package com.aldevex.activities;

import android.content.SharedPreferences;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.NamedFlagEvent;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.views.NavigationMenuView;

public class CrmlsMapActivity extends MapActivity {
    public void onEventMainThread(NamedFlagEvent e) {
        if (e.isEnabled()) {
            if (contactMenuView != null) {
                contactMenuView.loadContactMenu();
            }

            NavigationMenuView navigationMenuView = (NavigationMenuView) findViewById(R.id.navigation_menu);
            if (navigationMenuView != null) {
                navigationMenuView.updateAgentInfo();
            }

            SearchCriteriaFragment scf = (SearchCriteriaFragment) FragmentUtil.findFragment(getFragmentManager(), SearchCriteriaFragment.TAG);
            if (scf != null) {
                scf.onSearchContextChange2();
            }

            // Update the user type

            if (!AgentBranding.isAgentRole()) {
                // An event named "search0" stores the role listHubMember and any other name stores
                // idxMember; it is written to "APP_PREFS" before the analytics user type is
                // updated.
                String role = "search0".equals(e.getName()) ? "listHubMember" : "idxMember";
                SharedPreferences.Editor editor = getSharedPreferences("APP_PREFS", 0).edit();
                editor.putString("role", role);
                editor.apply();
                HsAnalytics.updateUserType();
            }

            if (mapFragment != null) {
                mapFragment.resetMarkers();
                mapFragment.dismissBalloon();
                mapFragment.clearPolygons();
                mapFragment.setupToolButtons(null);
            }

            if (listFragment != null) {
                listFragment.setAnnotations(null, false);
            }

            // Reset the property count text
            updatePropertyCount(-1, -1);

            refreshSearch();
        }

        // Removed whether or not the flag was enabled, so it is not delivered again on the next
        // registration.
        AppEventBus.removeStickyEvent(e);
    }
}
