/*
 * Tests a signed-in consumer's favourites and the my-account dialog against the server started in
 * setUp. setUp turns on the first-name greeting and the logout confirmation, and saves a session
 * from a real login call. Favourite state is checked twice, right after the call and again after
 * settling, to separate the immediate local change from the result of the server's reply.
 */
package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.http.LoginService;
import com.aldevex.server.StandInServer;
import com.aldevex.user.FavoritesManager;
import com.aldevex.user.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Consumer favourites (optimistic, reverted with a toast on failure) and the my-account dialog. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesAccountTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Accounts.startServer();
        Accounts.configure("account", "<bool name=\"mraShowFirstNameOnAccountScreen\">true</bool><bool name=\"mraConfirmUserLogout\">true</bool>");
        // signed in as the sign-in screen does
        SessionManager.saveCredentials("pat.buyer@mail.sample", "house123",
                new LoginService().login("pat.buyer@mail.sample", "house123"), false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFailedRemoveIsUndoneWithAToast() throws Exception {
        FavoritesManager favorites = FavoritesManager.getInstance();
        // The add settles first, so it is stored before the removal is tried.
        favorites.addFavorite(1001, "CA240135");
        AppRunner.settle();

        // the server refuses (the stored password no longer matches): the removal is undone
        BaseApplication.getAppPreferences().edit().putString("password", "changed").apply();
        favorites.removeFavorite(1001, "CA240135");
        // Right after the call the favourite is already gone, before any reply is handled.
        assertFalse(favorites.isFavorite("CA240135"));
        AppRunner.settle();
        // Once the refused reply is handled, the favourite is back and the removal-error toast is
        // the latest one shown.
        assertTrue(favorites.isFavorite("CA240135"));
        assertEquals(BaseApplication.getAppResources().getString(R.string.error_removing_favorite), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myAccountGreetsByNameAndLogsOutAfterConfirming() throws Exception {
        Activity host = Accounts.host();
        MyAccountDialogFragment account = Accounts.show(host, MyAccountDialogFragment.newInstance());
        View view = account.getView();
        assertEquals("Welcome, Pat", ((TextView) view.findViewById(R.id.welcome_message)).getText().toString());

        view.findViewById(R.id.btn_logout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Showing the confirmation leaves the session in place. It ends after the positive button
        // is clicked and the queue idles.
        assertTrue(SessionManager.isLoggedIn());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Accounts.idle();
        assertFalse(SessionManager.isLoggedIn());
    }
}
