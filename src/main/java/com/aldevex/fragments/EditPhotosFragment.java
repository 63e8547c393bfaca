/*
 * Shows a listing's photos in a grid, loads them in the background from a URL, and lets the user
 * open, reorder, delete and add photos. PhotoLoadTask fetches a PhotoOptions object, and
 * onLoadFinished puts its photos into the PhotoAdapter and stores the result so onCreate can
 * restore it after recreation without fetching again. Edit mode is held in one flag that
 * setEditMode pushes to the adapter, the add button and the hosting activity's callback. Deletes
 * run through PhotoEditTask, which reports back through the PhotoEditListener methods here, and
 * those close the progress dialog that showProgress opened.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.aldevex.R;
import com.aldevex.activities.EditListingPhotosActivity;
import com.aldevex.activities.EditPhotoActivity;
import com.aldevex.adapters.GridSpacingItemDecoration;
import com.aldevex.adapters.PhotoAdapter;
import com.aldevex.adapters.helper.PhotoItemTouchCallback;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.tasks.PhotoEditTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.Logger;
import com.aldevex.widgets.ProgressTextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EditPhotosFragment extends BaseDataFragment<PhotoOptions> implements
        PhotoAdapter.PhotoViewHolder.PhotoActionListener, PhotoEditTask.PhotoEditListener {

    public static final String TAG = EditPhotosFragment.class.getSimpleName();

    /**
     * Implemented by the hosting activity; onAttach connects it only when that activity is an
     * EditListingPhotosActivity, otherwise callback stays null and all notifications are skipped.
     */
    public interface EditPhotosCallback {
        public void onEditModeChanged(boolean editMode);

        public void onMenuAction(int action);
    }

    /**
     * The URL is stored under "loadPhotosUrl", the same key onCreate reads, so the fragment must
     * be built through this factory or onCreate will find no arguments.
     */
    public static EditPhotosFragment newInstance(String loadPhotosUrl) {
        EditPhotosFragment fragment = new EditPhotosFragment();
        Bundle args = new Bundle();
        args.putString("loadPhotosUrl", loadPhotosUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Kept so the loading and empty-view helpers can find their views; it stays null until
     * createContentView runs, and those helpers then do nothing.
     */
    View rootView;
    PhotoAdapter photoAdapter;
    /**
     * Written by PhotoLoadTask on its background thread and read on the main thread once the load
     * completes; it is also what is passed to EditPhotoActivity and checked for delete permission.
     */
    PhotoOptions photoOptions;
    String photosUrl;
    EditPhotosCallback callback;

    PhotoLoadTask loadTask;
    PhotoEditTask deleteTask;
    ProgressDialog progressDialog;

    boolean editMode;

    FloatingActionButton addPhotoButton;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_listing_photos ,container, false );
        if (rootView == null) {
            return null;
        }

        // The same span count feeds both the layout manager and the spacing decoration so the
        // gutters line up with the columns.
        int spanCount = getResources().getInteger(R.integer.edit_photos_grid_span_count);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(android.R.id.list);
        recyclerView.setAdapter(photoAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(0, spanCount,
                getResources().getDimensionPixelSize(R.dimen.normal_padding)));

        PhotoItemTouchCallback callback = new PhotoItemTouchCallback(photoAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        // The adapter gets the helper so its rows can start drags for reordering.
        photoAdapter.setDragHelper(touchHelper);

        addPhotoButton = (FloatingActionButton) rootView.findViewById(R.id.btn_add_photo);
        if (addPhotoButton != null) {
            addPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddPhotoMenu(v);
                }
            });
        }

        // The view has just been inflated with no loading state, so the indicator is turned on
        // again only when TaskUtils.cancelTask returns true for the current load task.
        if (TaskUtils.cancelTask(loadTask, false)) {
            setLoadingVisible(true);
        }

        // Reapplies the flag restored in onCreate so the new add button and the adapter match the
        // saved edit mode.
        setEditMode(editMode);

        return rootView;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return R.string.edit_photos;
    }

    @Override
    public int getPrimaryStyle() {
        return FragmentUtil.PHONE_CONTAINER_ID;
    }

    @Override
    public int getFallbackStyle() {
        return FragmentUtil.TABLET_CONTAINER_ID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photosUrl = getArguments().getString("loadPhotosUrl");
        photoAdapter = new PhotoAdapter(this);

        // A fresh start always fetches; after recreation the stored PhotoOptions is reused, and
        // only when none was kept and handleCurrentException(true) returns false is the fetch
        // repeated.
        if (savedInstanceState == null) {
            loadPhotos();
        } else {
            editMode = savedInstanceState.getBoolean("editMode");

            photoOptions = getRetrievedDataObject();
            if (photoOptions != null) {
                photoAdapter.applyOptions(photoOptions);
                photoAdapter.addPhotos(photoOptions.getPhotoList());
                // The snapshot is taken after the photos are added, matching the order used in
                // onLoadFinished.
                photoAdapter.snapshotPhotos();
            } else {
                if (!handleCurrentException(true)) {
                    loadPhotos();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof EditListingPhotosActivity) {
            callback = (EditListingPhotosActivity) activity;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove the temporary image files
        File tmpImageFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/.listingcamera/");
        deleteRecursively(tmpImageFolder);
    }

    /**
     * Depth-first: children are removed before their folder because File.delete fails on a
     * non-empty directory; failed deletions are not reported, only successes are logged.
     */
    public void deleteRecursively(File tempImageDirectory) {
        if (tempImageDirectory.isDirectory()) {
            for (File file : tempImageDirectory.listFiles()) {
                deleteRecursively(file);
            }
        }
        if (tempImageDirectory.delete()) {
            Logger.debug(TAG, "Successfully deleted the temporary image file " + tempImageDirectory.getPath());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load cancelled by onStop is started again.
        if (loadTask != null && loadTask.isCancelled()) {
            loadPhotos();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        TaskUtils.cancelTask(loadTask, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("editMode", editMode);
    }

    @Override
    public boolean onBackKeyPressed() {
        // Returning true consumes the back press, so the first press only leaves edit mode and a
        // second one goes on to the default handling.
        if (editMode) {
            setEditMode(false);
            return true;
        }

        return false;
    }

    @Override
    public void onSessionExpired() {
        // Reloads only while deleteTask is still null, that is, before any delete has been started
        // from this fragment.
        if (deleteTask == null) {
            loadPhotos();
        }
    }

    @Override
    public void getInputView() {
        showRetryDialog(this);
    }

    @Override
    public void onLoggedOut() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void showProgress(int titleId, int messageId ) {
        progressDialog = ProgressDialog.show(getActivity(), getStringOrNull(titleId),
                getStringOrNull(messageId), true, false);
    }

    @Override
    public void onEditCancelled() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onEditFailed(Exception e) {
        // When handleException returns false, the list is reloaded; the dialog is dismissed in
        // either case.
        if (!handleException(e)) {
            loadPhotos();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onEditSucceeded(int actionType, int position) {
        // Only action type 1 removes the row at the given position; every other type just closes
        // the dialog.
        if (actionType == 1) {
            photoAdapter.removePhoto(position);
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public PhotoOptions getPhotoOptions() {
        return photoOptions;
    }

    /**
     * The callback is told first, then the button is hidden in edit mode and shown outside it, and
     * finally the flag and adapter are updated.
     */
    protected void setEditMode(boolean enabled) {
        if (callback != null) {
            callback.onEditModeChanged(enabled);
        }

        if (addPhotoButton != null) {
            if (enabled) {
                addPhotoButton.hide();
            } else {
                addPhotoButton.show();
            }
        }

        editMode = enabled;

        photoAdapter.setEditable(enabled);
    }

    public void loadPhotos() {
        // The grid is emptied before the new task starts, so old photos are not shown while the
        // fetch runs.
        photoAdapter.clearPhotos();
        loadTask = new PhotoLoadTask();
        loadTask.execute();
    }

    class PhotoLoadTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected void onPreExecute() {
            setLoadingVisible(true);
        }

        /**
         * Exceptions are caught and returned instead of thrown so onPostExecute can handle them on
         * the main thread; on failure photoOptions keeps its previous value.
         */
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                photoOptions = MraApiGateway.getInstance().getPhotoOptions(photosUrl);
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            onLoadFinished(e);
        }

        protected void onLoadFinished(Exception error) {
            setLoadingVisible(false);

            // Called for both outcomes, including a null error, before the adapter is refreshed.
            handleException(error);

            if (error == null) {
                photoAdapter.applyOptions(photoOptions);
                photoAdapter.addPhotos(photoOptions.getPhotoList());
                photoAdapter.snapshotPhotos();
                photoAdapter.notifyDataSetChanged();

                // Checked after the refresh, so a response with zero photos shows the empty view.
                setEmptyViewVisible(photoAdapter.getItemCount() == 0);
            }

            // Storing both the error and the data lets onCreate restore either after recreation
            // instead of fetching again.
            setException(error);
            setRetrievedDataObject(photoOptions);

            // Clearing the reference marks the load as finished, which keeps onStart from
            // restarting it.
            loadTask = null;
        }
    }

    @Override
    public void setLoadingVisible(boolean visible) {
        setLoadingMessage(getString(R.string.loading_photos), visible);
    }

    public void setLoadingMessage(String message, boolean visible) {
        // A task can finish before the view exists or after it is gone, so the call is ignored
        // then.
        if (rootView == null) return;

        ProgressTextView progressView = (ProgressTextView) rootView.findViewById(R.id.photos_loading_view);
        if (progressView != null) {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
            progressView.setText(message);
        }
    }

    public void setEmptyViewVisible(boolean visible) {
        if (rootView == null) return;

        View emptyView = rootView.findViewById(R.id.empty_list_view);
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPhotoClick(View view, int position) {
        if (getActivity() == null) return;

        // Taps open the editor only outside edit mode; in edit mode they do nothing here.
        if (!editMode) {
            MraPhoto mraPhoto = photoAdapter.getPhoto(position);

            Intent editPhotoIntent = new Intent(getActivity(), EditPhotoActivity.class);
            editPhotoIntent.putExtra("editPhotoOptionsConstant", photoOptions);
            editPhotoIntent.putExtra("editPhotoFileConstant", mraPhoto);
            // Started through the activity with request code 5, so the result arrives in that
            // activity's onActivityResult rather than in this fragment.
            getActivity().startActivityForResult(editPhotoIntent, 5);
        }
    }

    @Override
    public void onPhotoLongClick(View view, int position) {
        // Edit mode, and with it the delete controls, is entered only when the loaded options
        // allow deletion.
        if (photoOptions.canDelete()) {
            setEditMode(true);
        }
    }

    @Override
    public void onDeleteClick(View view, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Delete Photo?");
        builder.setMessage("Are you sure you want to delete this photo? This action cannot be undone.");

        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The photo is looked up by the captured position when Delete is tapped, not when
                // the dialog is opened.
                MraPhoto mraPhoto = photoAdapter.getPhoto(position);

                String targetUrl = photoOptions.getDeleteAction();
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("id", mraPhoto.getId());

                // This fragment is the listener, so progress and the outcome come back through
                // showProgress and the onEdit methods, and position is returned with success so
                // the same row can be removed.
                deleteTask = PhotoEditTask.createDelete(targetUrl, position, parameters, EditPhotosFragment.this);
                deleteTask.execute();
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.create();
        builder.show();
    }

    void showAddPhotoMenu(View anchor) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);

        Menu menu = popup.getMenu();
        menu.clear();

        // Both items share group 1 and order 0, so they appear in the order they are added.
        final int group = 1;
        final int zeroOrder = 0;
        menu.add(group, 1, zeroOrder, "From Camera");
        menu.add(group, 2, zeroOrder, "From Gallery");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item id, 1 for the camera entry and 2 for the gallery entry, is passed
                // straight to the activity, which does the actual picking.
                int id = item.getItemId();
                if (callback != null) {
                    callback.onMenuAction(id);
                }
                return false;
            }
        });
        popup.show();
    }
}
