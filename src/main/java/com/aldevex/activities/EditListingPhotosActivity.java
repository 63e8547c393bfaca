/*
 * Hosts the photo list editor for one listing and drives the capture and selection flow.
 * EditPhotosFragment shows the photos and calls back through EditPhotosCallback for menu actions
 * and edit-mode changes. An action first checks permissions, then starts the camera or the content
 * picker under request code 4. The chosen image is passed to EditPhotoActivity under request code
 * 5, and when that returns OK the fragment reloads its photos. photoUri holds the camera's target
 * file path between starting the capture and its result, and it is saved with the instance state.
 */
package com.aldevex.activities;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.aldevex.R;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.EditPhotosFragment;
import com.aldevex.helpers.ImageHelper;
import com.aldevex.util.Logger;
import com.aldevex.util.PermissionHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditListingPhotosActivity
        extends BaseActivity
        implements EditPhotosFragment.EditPhotosCallback
{
    protected static final String TAG = EditListingPhotosActivity.class.getSimpleName();

    EditPhotosFragment photosFragment;
    Menu menu;
    Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int tintResId = R.color.listing_details_default_color;
        int color = ContextCompat.getColor(this, tintResId);
        tintStatusBar(color);

        setContentView(R.layout.activity_edit_listing_photos);

        if (savedInstanceState == null)
        {
            // The fragment is added with a tag so that it can be found again by that tag after the
            // activity is recreated.
            photosFragment = EditPhotosFragment.newInstance(getIntent().getStringExtra("editPhotoUrlConstant"));

            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, photosFragment, EditPhotosFragment.TAG)
                    .commit();
        }
        else
        {
            photosFragment = (EditPhotosFragment) getFragmentManager().findFragmentByTag(EditPhotosFragment.TAG);
            // The pending camera file path is restored so that a capture result arriving after
            // recreation can still be passed on.
            photoUri = savedInstanceState.getParcelable("photoUri");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        invalidateOptionsMenu();

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(photosFragment.getTitleResId());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onBackPressed()
    {
        // The fragment gets the first chance to handle Back, for example to leave edit mode; the
        // activity closes only when the fragment does not take it.
        if (photosFragment == null || !photosFragment.onBackKeyPressed())
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_edit_photos, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
        }
        else if (id == R.id.btn_cancel_action)
        {
            // Cancel goes through the same Back handling, so it leaves edit mode rather than
            // closing the screen.
            onBackPressed();
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // Result OK for request 1 reloads the photos; a cancelled request 1 sends the user
                // to agent login instead.
                case 1:
                    photosFragment.loadPhotos();
                    break;
                case 4:
                    // A picked image arrives as a content URI in data and is resolved to a file
                    // path. A camera capture returns no data URI, so the file path stored when the
                    // capture started is used.
                    if (data != null && data.getData() != null)
                    {
                        photoUri = Uri.parse(ImageHelper.resolveFilePath(this, data.getData()));
                    }
                    Intent intent = new Intent(this, EditPhotoActivity.class);
                    intent.putExtra("editPhotoFileUriConstant", photoUri);
                    intent.putExtra("editPhotoOptionsConstant", photosFragment.getPhotoOptions());
                    startActivityForResult(intent, 5);
                    // The path is cleared once handed over, so an old capture is not reused by a
                    // later result.
                    photoUri = null;
                    break;
                case 5:
                    photosFragment.setLoadingMessage("Getting latest photo data from server...", true);

                    // The loading message is shown first, and the reload runs 100 ms later on the
                    // main thread.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            photosFragment.loadPhotos();
                        }
                    }, 100);
                    break;
                default:
                    break;
            }
        }
        else if (requestCode == 1 && resultCode == RESULT_CANCELED)
        {
            Intent intent = new Intent(this, AgentLoginActivity.class);
            // CLEAR_TOP brings an existing login activity in the task to the front, closing the
            // activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else if (requestCode == 5
                 && resultCode == -999999999)
        {
            finish();
        }
    }

    @Override
    public void onEditModeChanged(boolean inEditMode)
    {
        if (menu != null)
        {
            menu.findItem(R.id.btn_cancel_action).setVisible(inEditMode);
        }
    }

    @Override
    public void onMenuAction(int action)
    {
        try
        {
            // Taking a photo (action 1) needs both storage and camera access; any other action
            // only needs storage.
            if (action == 1)
            {
                PermissionHelper.checkPermissions
                        (
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA
                        );
            }
            else
            {
                PermissionHelper.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        catch (PermissionDeniedException e)
        {
            PermissionHelper.requestPermissionsWithRationale
                    (
                            this,
                            getString(R.string.permission_photo_storage),
                            action,
                            e.getPermissions()
                    );
            // The photo intent is not started here. If the user grants access,
            // onRequestPermissionsResult starts it, using the request code as the action.
            return;
        }

        startPhotoIntent(action);
    }

    /**
     * Action 1 starts the camera, action 2 starts a content picker for images. Both report back
     * under request code 4.
     */
    void startPhotoIntent(int action)
    {
        Intent photoIntent = new Intent();

        if (action == 1) // Take Photo Action
        {
            photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (photoIntent.resolveActivity(getPackageManager()) != null)
            {
                File photoFile = null;

                try
                {
                    photoFile = createImageFile();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }

                if (photoFile != null)
                {
                    // The field keeps the plain file path for onActivityResult, while the local
                    // content URI from the FileProvider is what the camera app writes to.
                    photoUri = Uri.parse(photoFile.getAbsolutePath());
                    Uri photoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);

                    photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                    // Before Lollipop the write grant for the output URI has to be attached by
                    // hand through ClipData; later releases attach it for the capture intent
                    // themselves.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {
                        photoIntent.setClipData(ClipData.newUri(getContentResolver(), "Photo", photoUri));
                        photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
            }
            else
            {
                // With no camera app installed, the action is dropped without any message.
                return;
            }
        }
        else if (action == 2) // Select Photo Action
        {
            photoIntent.setType("image/*");
            photoIntent.setAction(Intent.ACTION_GET_CONTENT);
            photoIntent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        startActivityForResult(photoIntent, 4);
    }

    /**
     * Empties and deletes the hidden capture folder under the public Pictures directory, then
     * recreates it, so only the newest capture is kept. The name is "JPEG_" plus a yyyyMMdd_HHmmss
     * stamp, and createTempFile adds a unique suffix. Returns null when the folder cannot be
     * created.
     */
    private File createImageFile() throws IOException
    {
        File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageDirectory = new File(picturesDirectory + "/.listingcamera/");

        deleteRecursively(imageDirectory);

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File image = null;

        if (!imageDirectory.exists() && imageDirectory.mkdirs())
        {
            image = File.createTempFile(imageFileName, ".jpg", imageDirectory);
        }

        return image;
    }

    /**
     * Deletes children before their parent, because File.delete only removes empty directories; a
     * failed delete is not reported.
     */
    public void deleteRecursively(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null)
        {
            for (File child : fileOrDirectory.listFiles())
            {
                deleteRecursively(child);
            }
        }

        if (fileOrDirectory.delete())
        {
            Logger.debug(TAG, "Successfully deleted the temporary image file " + fileOrDirectory.getPath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied permission stops the flow, and the user must choose the action again.
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
        }

        startPhotoIntent(requestCode);
    }
}
