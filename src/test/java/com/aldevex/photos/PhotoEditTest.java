/*
 * Exercises listing-photo and profile-photo editing under Robolectric against a local
 * StandInServer, checking both the screens and the requests the server recorded. Tests open the
 * edit-photos screen the way the listing-details action does. They then drive the photo grid, the
 * photo form, the add-photo popup with its gallery or camera result, and alert dialogs through
 * Robolectric shadows. Sign-in state lives in the CredentialStore singleton and the HTTP service's
 * cookies, so signIn sets it per test and tearDown clears it. Most steps end with AppRunner.settle
 * so that background requests and their main-thread callbacks finish before assertions read views
 * or recorded requests.
 */
package com.aldevex.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.EditListingPhotosActivity;
import com.aldevex.activities.EditPhotoActivity;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.CropPhotoFragment;
import com.aldevex.fragments.EditPhotoFragment;
import com.aldevex.fragments.EditProfileFragment;
import com.aldevex.fragments.EditPhotosFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.LoginService;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.server.StandInServer;
import com.aldevex.widgets.WebImage;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The agent's listing-photo editing from the listing's edit-photos action, against the stand-in
 * server's photo store.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppRunner.startServer();
        // Granted up front so the add-photo and camera flows run without a runtime permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
        // The next test starts signed out, as a fresh app would.
        CredentialStore.getInstance().setCachedPassword(null);
        BaseHttpService.clearCookies();
    }

    @Test
    public void photosAreListedRetitledAndDeleted() throws Exception {
        signIn("dana@agents.sample", "agent501");
        EditListingPhotosActivity screen = openEditPhotos("photoupload://103");
        RecyclerView grid = grid(screen);
        // Listing 103 starts with two photos on the server. The first has no caption and shows the
        // "No caption" text.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("No caption", text(item(grid, 0), R.id.photo_name));

        // Tap: the photo's own screen; a new caption is saved.
        item(grid, 0).performClick();
        // The tap asks for EditPhotoActivity for a result. Robolectric does not start it, so the
        // test builds it from the recorded intent.
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        EditPhotoActivity photo = Robolectric.buildActivity(EditPhotoActivity.class, edit.intent).setup().get();
        View form = photoFragment(photo).getView();
        type(form, R.id.title_view_container, "Kitchen");
        form.findViewById(R.id.btn_save_photo).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        // The new caption reaches the server as the title parameter of the edit request.
        assertEquals("Kitchen", server.lastRequest("/mls-update/images/103/edit").param("title"));

        // The grid screen gets the result back. 200 ms of main-looper time lets any delayed reload
        // run, and settle lets it finish.
        shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AppRunner.settle();
        assertEquals("Kitchen", text(item(grid, 0), R.id.photo_name));

        // Long press: edit mode with delete marks; delete asks first.
        item(grid, 1).performLongClick();
        View delete = item(grid, 1).findViewById(R.id.photo_delete_icon);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete Photo?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        assertEquals(1, grid.getAdapter().getItemCount());
        // The second photo's id, 103-2, is what the delete request sends.
        assertEquals("103-2", server.lastRequest("/mls-update/images/103/delete").param("id"));
        // photoCount reloads from the server, so a count of 1 shows the delete took effect on the
        // server and not only in the adapter.
        assertEquals(1, photoCount(screen));
    }

    @Test
    public void aGalleryPhotoNeedsACaptionAndTheRightsAnswerBeforeItIsUploaded() throws Exception {
        signIn("dana@agents.sample", "agent501");
        EditListingPhotosActivity screen = openEditPhotos("photoupload://103");
        // Gallery path: a picked 64×48 JPEG opens the photo form.
        EditPhotoActivity photo = addPhoto(screen, false);
        View form = photoFragment(photo).getView();

        // Saving with an empty caption stops at the required-caption message.
        form.findViewById(R.id.btn_save_photo).performClick();
        assertEquals("A photo Caption is required. Please enter a Caption for this image.", latestMessage());

        type(form, R.id.title_view_container, "Back yard");
        form.findViewById(R.id.btn_save_photo).performClick();
        AlertDialog rights = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Photo rights", shadowOf(rights).getTitle().toString());
        // The positive answer to the rights question is sent as owner. The body check below finds
        // it as a multipart part value.
        rights.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.settle();

        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        StandInServer.Recorded upload = server.lastRequest("/mls-update/images/103/add");
        // The upload sends basic credentials built from the signed-in user.
        assertTrue(upload.headers.get("authorization").startsWith("Basic "));
        assertTrue(upload.body.contains("\r\n\r\nowner\r\n"));
        // Two photos at start plus the upload gives 3.
        assertEquals(3, photoCount(screen));
    }

    @Test
    public void aCameraPhotoRefusedByTheServerShowsItsMessage() throws Exception {
        // The wrong password is cached, so the upload is refused.
        signIn("dana@agents.sample", "wrong");
        EditPhotoActivity photo = addPhoto(openEditPhotos("photoupload://103"), true);
        View form = photoFragment(photo).getView();
        type(form, R.id.title_view_container, "Front");
        form.findViewById(R.id.btn_save_photo).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRunner.settle();

        assertEquals("You are not signed in as this listing's agent.", latestMessage());
        assertTrue(!photo.isFinishing());
    }

    @Test
    public void withAnExpiredMlsLoginTheLoginPromptComesFirst() throws Exception {
        // Without the last-login time, the MLS login counts as expired. The login fragment is
        // shown and no images request is recorded.
        com.aldevex.BaseApplication.getAppPreferences().edit().remove("mlsCredentialsLastLogin").commit();
        EditListingPhotosActivity screen = openEditPhotos("photoupload://103");

        assertNotNull(FragmentUtil.findFragment(screen.getFragmentManager(), MlsAuthenticationFragment.TAG));
        assertNull(server.lastRequest("/mls-update/images/"));
    }

    @Test
    public void aCroppedProfilePhotoIsUploadedAndItsNewUrlStoredAndShown() throws Exception {
        // The agent's session with the server, through the app's own sign-in request.
        new LoginService().login("dana@agents.sample", "agent501");
        // A bare host activity whose container holds EditProfileFragment.
        Activity host = profileScreen();
        EditProfileFragment profile = (EditProfileFragment) host.getFragmentManager().findFragmentByTag(EditProfileFragment.TAG);

        profile.getView().findViewById(R.id.photo_wrapper).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 of the photo popup is Choose Photo, which starts a chooser for a result.
        MenuItem choose = menu.getMenu().getItem(1);
        assertEquals("Choose Photo", choose.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(choose);
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // The picked result is the file URI of a 240×240 PNG in the cache folder.
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("me.png", 240, 240))));
        // Idling the main looper lets the result handler show CropPhotoFragment.
        shadowOf(Looper.getMainLooper()).idle();

        CropPhotoFragment crop = (CropPhotoFragment) FragmentUtil.findFragment(host.getFragmentManager(), CropPhotoFragment.TAG);
        View cropView = crop.getView().findViewById(R.id.crop_image_view);
        // Measured and laid out at 480×480 so the crop view has a non-zero size when save crops
        // it.
        cropView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        cropView.layout(0, 0, 480, 480);
        crop.getView().findViewById(R.id.btn_save_photo).performClick();
        AppRunner.settle();

        // The URL the server returns for the new photo, which the app must store under agentPhoto
        // and show.
        String url = server.baseUrl() + "/photos/agent/501.jpg?v=1";
        assertEquals(url, BaseApplication.getAppPreferences().getString("agentPhoto", null));
        // The cropped image goes up as the multipart field agent_photo.
        assertTrue(server.lastRequest("/homespotter/update_profile_photo/sampleagency").body.contains("name=\"agent_photo\""));
        // Back on the profile, which shows the new photo.
        assertNull(FragmentUtil.findFragment(host.getFragmentManager(), CropPhotoFragment.TAG));
        assertEquals(url, ((WebImage) profile.getView().findViewById(R.id.agent_photo)).getImageUrl());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static void signIn(String username, String password) {
        // recordLogin stamps the login time that the expired-login test removes.
        CredentialStore.setUsername(username);
        CredentialStore.getInstance().setCachedPassword(password);
        CredentialStore.recordLogin();
    }

    /** The listing's edit-photos action, as the details screen hands it on. */
    private EditListingPhotosActivity openEditPhotos(String url) throws Exception {
        // The details activity gets an edit-photos WidgetActionEvent and forwards to
        // EditListingPhotosActivity. The URL's 103 is the listing whose photos the server holds.
        Intent action = new Intent(app, ListingDetailsActionActivity.class);
        action.putExtra("widgetAction", new WidgetActionEvent(new Action("edit-photos", url, "Edit photos")));
        ListingDetailsActionActivity details = Robolectric.buildActivity(ListingDetailsActionActivity.class, action).setup().get();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(EditListingPhotosActivity.class.getName(), next.getComponent().getClassName());
        EditListingPhotosActivity screen = Robolectric.buildActivity(EditListingPhotosActivity.class, next).setup().get();
        AppRunner.settle();
        return screen;
    }

    /** From Gallery (a picked file) or From Camera (the picture written where the camera was told) on the add button. */
    private EditPhotoActivity addPhoto(EditListingPhotosActivity screen, boolean camera) throws Exception {
        if (camera) {
            // Registers a camera activity so that ACTION_IMAGE_CAPTURE resolves.
            ResolveInfo cameraApp = new ResolveInfo();
            cameraApp.activityInfo = new ActivityInfo();
            cameraApp.activityInfo.packageName = "com.example.camera";
            cameraApp.activityInfo.name = "Camera";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
            // One shared storage, as on a device: the public Pictures folder lies in it.
            java.nio.file.Path storage = java.nio.file.Files.createTempDirectory("storage");
            // The same temp folder serves as both storage roots, so the public Pictures folder
            // lies inside external storage.
            ShadowEnvironment.setExternalStorageDirectory(storage);
            ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        }
        screen.findViewById(R.id.btn_add_photo).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Popup item id 1 is From Camera and 2 is From Gallery.
        MenuItem item = menu.getMenu().findItem(camera ? 1 : 2);
        assertEquals(camera ? "From Camera" : "From Gallery", item.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        if (camera) {
            // EXTRA_OUTPUT must be a content URI from the app's provider. The app has already
            // created the one file in Pictures/.listingcamera, and the test writes a 64×48 image
            // into it as a camera would.
            Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("com.aldevex.provider", output.getAuthority());
            File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".listingcamera").listFiles();
            assertEquals(1, shots.length);
            write(shots[0], 64, 48);
            // The result carries no data, because the picture is already at EXTRA_OUTPUT.
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("yard.jpg", 64, 48))));
        }
        ShadowActivity.IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
        // Either source then opens the photo form with request code 5.
        assertEquals(5, add.requestCode);
        EditPhotoActivity photo = Robolectric.buildActivity(EditPhotoActivity.class, add.intent).setup().get();
        AppRunner.settle();
        return photo;
    }

    private static Activity profileScreen() throws Exception {
        org.robolectric.android.controller.ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup so theme attributes resolve when the window is created.
        controller.get().setTheme(R.style.AppTheme);
        Activity host = controller.setup().get();
        // The screens' fragment container, as on the map screen that shows the profile.
        android.widget.FrameLayout container = new android.widget.FrameLayout(host);
        container.setId(R.id.phone_fragment_container);
        host.setContentView(container);
        // commitNow creates the fragment's view at once, so the caller can use its views right
        // away.
        host.getFragmentManager().beginTransaction().add(R.id.phone_fragment_container, EditProfileFragment.newInstance(), EditProfileFragment.TAG).commitNow();
        AppRunner.settle();
        return host;
    }

    private File picture(String name, int width, int height) throws Exception {
        return write(new File(app.getCacheDir(), name), width, height);
    }

    /**
     * Writes a blank ARGB_8888 bitmap at quality 90, as PNG when the name ends in .png and as JPEG
     * otherwise.
     */
    private static File write(File file, int width, int height) throws Exception {
        String name = file.getName();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(
                name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    private static RecyclerView grid(Activity screen) {
        RecyclerView grid = (RecyclerView) screen.findViewById(android.R.id.list);
        // Measured and laid out at 1080×1920 so the RecyclerView binds view holders; without a
        // layout, no holders exist to find.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    private static View item(RecyclerView grid, int position) {
        // Laid out again on every call, so the holder returned reflects adapter changes such as a
        // reload or delete since the last call.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int photoCount(EditListingPhotosActivity screen) {
        EditPhotosFragment fragment = (EditPhotosFragment) screen.getFragmentManager().findFragmentByTag(EditPhotosFragment.TAG);
        // Reloads from the server. settle's checked exception is rethrown as AssertionError
        // because this method declares none.
        fragment.loadPhotos();
        try {
            AppRunner.settle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return fragment.getPhotoOptions().getPhotoList().size();
    }

    private static EditPhotoFragment photoFragment(Activity activity) {
        // The photo form is the fragment in R.id.fragment_container of EditPhotoActivity.
        return (EditPhotoFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void type(View form, int layoutId, String text) {
        ((android.support.design.widget.TextInputLayout) form.findViewById(layoutId)).getEditText().setText(text);
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        // Both validation and server errors show as the message of the newest alert dialog.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }
}
