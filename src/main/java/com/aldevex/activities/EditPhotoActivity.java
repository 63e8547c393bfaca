/*
 * Hosts a single-photo editor and chooses what it edits from the launch intent. An existing photo
 * object takes priority over a file URI, and the photo options are passed along in either case.
 * When neither is present, an error is shown and no fragment is added. After recreation the
 * fragment field stays null, so the title falls back to the default string and Back looks the
 * fragment up by its container.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.aldevex.R;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.fragments.EditPhotoFragment;

public class EditPhotoActivity extends BaseActivity
{
    protected EditPhotoFragment photoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int tintResId = R.color.listing_details_default_color;
        int color = ContextCompat.getColor(this, tintResId);
        tintStatusBar(color);

        setContentView(R.layout.activity_edit_photo);

        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            PhotoOptions photoOptions = intent.getParcelableExtra("editPhotoOptionsConstant");
            MraPhoto photoFile = intent.getParcelableExtra("editPhotoFileConstant");
            Uri photoFileUri = intent.getParcelableExtra("editPhotoFileUriConstant");

            // The existing photo is checked first, so a URI sent alongside it is ignored.
            if (photoFile != null)
            {
                photoFragment = EditPhotoFragment.newInstance(photoFile, photoOptions);
            }
            else if (photoFileUri != null)
            {
                photoFragment = EditPhotoFragment.newInstance(photoFileUri, photoOptions);
            }
            else
            {
                showError(getString(R.string.unable_to_process_photo), true);
            }

            if (photoFragment != null)
            {
                getFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragment_container, photoFragment)
                        .commit();
            }
            else
            {
                showError(getString(R.string.unable_to_process_photo), true);
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        invalidateOptionsMenu();

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            int titleResId = (photoFragment != null) ? photoFragment.getTitleResId() : R.string.edit_photo;
            getSupportActionBar().setTitle(titleResId);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed()
    {
        if (photoFragment == null)
        {
            // After recreation the field is empty, so the fragment is found through the container
            // the system restored it into.
            photoFragment = (EditPhotoFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
        }

        // The fragment can take the Back press; otherwise the activity closes normally.
        if (photoFragment == null || !photoFragment.onBackKeyPressed())
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
        }

        return true;
    }
}
