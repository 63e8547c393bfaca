/*
 * Shows a photo with title and description fields, then adds it as a new upload or updates an
 * existing photo's text through PhotoEditTask. The factory methods store the photo or a file path,
 * plus PhotoOptions, in the arguments; onCreate reads them and resolves the displayed path from
 * saved state, the photo's URL or that file path. createContentView loads the image and sets up
 * the fields, and the save button sends the field values to savePhoto. savePhoto validates the
 * values, may ask for a confirmation that calls it again, and then starts a task. The task reports
 * back through the listener methods at the end of the class, and onSaveInstanceState keeps the
 * path and any task across recreation.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoField;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.config.AppConfig;
import com.aldevex.helpers.ImageHelper;
import com.aldevex.tasks.PhotoEditTask;
import com.aldevex.util.Logger;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditPhotoFragment extends BaseDataFragment implements PhotoEditTask.PhotoEditListener {
    /**
     * Returned by getFragmentTag and used as the log tag inside the suggestion filter.
     */
    static final String TAG = EditPhotoFragment.class.getSimpleName();

    /**
     * Builds the screen for an existing photo, with the photo and options as parcels; a null photo
     * sets isNewPhoto, which getTitleResId reads.
     */
    public static EditPhotoFragment newInstance(MraPhoto photo, PhotoOptions photoOptions) {
        EditPhotoFragment fragment = new EditPhotoFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putParcelable("editPhotoFileConstant", photo);
        args.putParcelable("editPhotoOptionsConstant", photoOptions);
        args.putBoolean("isNewPhoto", photo == null);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the screen for a local file: only the Uri's path is stored (an empty string for a
     * null Uri), no photo parcel is stored, so the photo field stays null and the screen always
     * counts as new.
     */
    public static EditPhotoFragment newInstance(Uri photoFile, PhotoOptions photoOptions) {
        EditPhotoFragment fragment = new EditPhotoFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("editPhotoFileUriConstant", photoFile != null ? photoFile.getPath() : "");
        args.putParcelable("editPhotoOptionsConstant", photoOptions);
        args.putBoolean("isNewPhoto", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Decides which fields show, whether they can be edited, which fields are required, whether a
     * confirmation dialog is needed and which action each task calls.
     */
    PhotoOptions photoOptions;
    /**
     * Null means a new photo is being added; otherwise its id, title and description drive the
     * update path.
     */
    MraPhoto photo;
    /**
     * The task currently running; it is saved in onSaveInstanceState and cleared in onEditFailed,
     * so a failed task is not restored.
     */
    PhotoEditTask editTask;
    /**
     * Created in showProgress and dismissed when the task is cancelled or fails.
     */
    ProgressDialog progressDialog;
    /**
     * A value starting with "http" is loaded as a remote image; any other non-null value is
     * treated as a local file path and is what an upload sends.
     */
    String photoPath;
    /**
     * Kept so that getFieldText and onSessionExpired can find views after creation.
     */
    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo must be assigned before getInitialUrl runs, because that method falls back to
        // this.photo's URL.
        photo = getArguments().getParcelable("editPhotoFileConstant");
        photoOptions = getArguments().getParcelable("editPhotoOptionsConstant");
        photoPath = getInitialUrl(savedInstanceState);
        if (savedInstanceState != null) {
            Bundle updateTask = savedInstanceState.getBundle("editTask");
            if (updateTask != null) {
                // fromBundle may return null, so the task is only re-run when it could be rebuilt,
                // and it now reports to this new fragment instance.
                editTask = PhotoEditTask.fromBundle(updateTask, this);
                if (editTask != null) {
                    editTask.execute(); // re-execute the restored task
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that getInitialUrl reads first, so after recreation the path comes
        // from here rather than from the arguments.
        outState.putString("editPhotoUrlConstant", photoPath);
        if (editTask != null) {
            outState.putBundle("editTask", editTask.toBundle());
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything below depends on the inflated view; a null result is returned unchanged.
        rootView = inflater.inflate(R.layout.fragment_edit_listing_photo, container, false);
        if (rootView != null) {
            final FloatingActionButton saveButton = (FloatingActionButton) rootView.findViewById(R.id.btn_save_photo);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Either value can be null when a container or its EditText is missing;
                    // savePhoto treats null and empty alike.
                    String title = getFieldText(R.id.title_view_container);
                    String desc = getFieldText(R.id.desc_view_container);
                    // dialogRsp starts as null so that a required confirmation dialog is shown on
                    // the first press.
                    savePhoto(photoPath, title, desc, null);
                }
            });

            // Only an existing photo whose options forbid editing is read-only; a new photo, or no
            // options at all, never is, so the keyboard listener is attached in those cases.
            final boolean isPhotoReadOnly = photoOptions != null && !photoOptions.canEdit() && photo != null;
            if (!isPhotoReadOnly) {
                // hide the save button on keyboard display.
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener()
                        {
                            @Override
                            public void onGlobalLayout() {
                                // Filled with the visible part of the window, whose bottom edge
                                // moves up when the soft keyboard opens.
                                Rect r = new Rect();
                                rootView.getWindowVisibleDisplayFrame(r);
                                int screenHeight = rootView.getRootView().getHeight();

                                // r.bottom is the position above soft keypad or device button.
                                // if keypad is shown, the r.bottom is smaller than that before.
                                int keypadHeight = screenHeight - r.bottom;

                                // Example: a root height of 1920 gives a threshold of 288;
                                // r.bottom of 1100 gives 820 and hides the button, while r.bottom
                                // of 1776 gives 144 and shows it.
                                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                                    // keyboard is opened
                                    saveButton.hide();
                                }
                                else {
                                    // keyboard is closed
                                    saveButton.show();
                                }
                            }
                        });
            }

            // Without options the title and description fields keep their layout defaults and no
            // field is hidden.
            if (photoOptions != null) {
                // title field
                TextInputLayout titleView = (TextInputLayout) rootView.findViewById(R.id.title_view_container);
                if (titleView != null) {
                    setupTitleField(titleView, photoOptions, photo);
                }

                // description field
                TextInputLayout descView = (TextInputLayout) rootView.findViewById(R.id.desc_view_container);
                if (descView != null) {
                    setupDescField(descView, photoOptions, photo);
                }
            }

            final WebImage image = (WebImage) rootView.findViewById(R.id.edit_photo_image);
            // Any non-null path not starting with "http" is taken as a local file; this includes
            // the empty string stored for a null Uri.
            if (photoPath != null && !photoPath.startsWith("http")) {
                // On recreation the file is loaded straight from its path, without the background
                // decode and save pass.
                if (savedInstanceState != null) {
                    image.downloadImage("file://" + photoPath);
                }
                else {
                    // load the image file from path in memory
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        public void onPreExecute() {
                            image.showLoadingDrawable();
                            // The save button stays hidden until the file has loaded, so a save
                            // cannot start before the image is ready.
                            saveButton.setVisibility(View.GONE);
                        }

                        @Override
                        protected String doInBackground(Void... params) {
                            // Decoding runs off the main thread; a null bitmap means the file
                            // could not be read.
                            final Bitmap photoBitmap = ImageHelper.decodeFile(photoPath);

                            String loadedPath = null;
                            if (photoBitmap != null) {
                                // The decoded bitmap is written back through ImageHelper under the
                                // same path before that path is reported as loaded.
                                ImageHelper.saveBitmap(photoPath, photoBitmap);
                                loadedPath = photoPath;
                            }

                            // Null here tells showResult that loading failed.
                            return loadedPath;
                        }

                        @Override
                        public void onPostExecute(String result) {
                            showResult(result);
                        }

                        public void showResult(String result) {
                            // The fragment may have been detached while decoding, so nothing is
                            // shown without an activity.
                            if (getActivity() != null) {
                                // On failure the image is hidden and a non-cancelable dialog is
                                // shown, whose only button calls dismiss() and finishes the host
                                // activity.
                                if (result == null) {
                                    image.setVisibility(View.INVISIBLE);
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Error")
                                            .setMessage(R.string.photo_selection_error)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dismiss();
                                                    getActivity().finish();
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                                else {
                                    // Loads the image from the field photoPath, which is the same
                                    // value as result on success, and shows the save button again.
                                    image.downloadImage("file://" + photoPath);
                                    saveButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }.execute();
                }
            }
            else {
                // Remote URLs are passed to the image view unchanged.
                image.downloadImage(photoPath);
            }
        }
        return rootView;
    }

    /**
     * Prefills the title from the photo, takes the counter limit and hint from the title field,
     * then either locks the view (read-only) or applies the behaviour for the field's mode.
     * Without a title field the whole container is hidden, after any prefill.
     */
    void setupTitleField(final TextInputLayout titleView, final PhotoOptions photoOptions, MraPhoto photo) {
        final AutoCompleteTextView view = (AutoCompleteTextView) titleView.getEditText();
        if (view != null) {
            PhotoField titleField = photoOptions.getTitleField();
            if (photo != null) {
                view.setText(photo.getTitle());
            }

            if (titleField != null) {
                // The limit comes from getOrder and is used for the counter here and, in mode 2,
                // for the input filter.
                final int maxLength = titleField.getOrder();
                titleView.setCounterMaxLength(maxLength);
                titleView.setHint(titleField.getKey());

                // Same read-only rule as in createContentView; clearing the compound drawables
                // removes any drawable the view has, and with it the right-drawable tap target
                // used below.
                if (!photoOptions.canEdit() && photo != null) {
                    titleView.setEnabled(false);
                    titleView.setCounterEnabled(false);
                    view.setFocusable(false);
                    view.setFocusableInTouchMode(false);
                    view.setCompoundDrawablesWithIntrinsicBounds(0 /*left*/, 0 /*top*/, 0 /*right*/, 0 /*bottom*/);
                }
                else {
                    // mode 2: free text with options, mode 1: select only, mode 0: text only
                    final int mode = titleField.getMode();
                    // Both option modes share the adapter, item click and touch handling; they
                    // differ in the length cap, cursor and counter.
                    if (mode == 2 || mode == 1) {
                        final List<Pair<String, String>> items = titleField.getOptions();
                        final SuggestionAdapter suggestionAdapter = new SuggestionAdapter(getActivity(), items);
                        view.setAdapter(suggestionAdapter);

                        if (mode == 2) {
                            // Only mode 2 gets a hard length cap; mode 1 turns its counter off
                            // further down.
                            view.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
                        }

                        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                                // Each option is a pair whose second value is the text shown and
                                // entered; the first value is not read anywhere here.
                                Pair<String, String> item = (Pair<String, String>) parent.getItemAtPosition(position);
                                if (item != null) {
                                    String text = item.second;
                                    if (!TextUtils.isEmpty(text)) {
                                        view.setText(text);

                                        // in options mode place the cursor at the end and move to the next field
                                        if (mode == 2) {
                                            // Moves the cursor past the chosen text so that
                                            // further typing appends to it.
                                            view.setSelection(text.length()); // position cursor at the end

                                            // try to move to the next field
                                            View nextView = titleView.focusSearch(View.FOCUS_DOWN);
                                            if (nextView != null) {
                                                nextView.requestFocus();
                                            }
                                        }
                                    }
                                }
                            }
                        });

                        // for selection only mode make the suggestions show up like a spinner
                        // if the text view itself is touched
                        view.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if(v instanceof TextView) {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        // In mode 1 any tap opens the list and is consumed, so the
                                        // view acts like a spinner.
                                        if (mode == 1) {
                                            return showDropDown();
                                        }
                                        else {
                                            TextView view = (TextView) v;
                                            // getCompoundDrawables returns left, top, right,
                                            // bottom, so index 2 is the right drawable.
                                            final int DRAWABLE_RIGHT = 2;
                                            Drawable rightDrawable = view.getCompoundDrawables()[DRAWABLE_RIGHT];
                                            if (rightDrawable != null) {
                                                // Only a tap on the right drawable opens the list in
                                                // mode 2; for example, with a right edge of 1000 and
                                                // a drawable 60 wide, x must be at least 940.
                                                if (event.getX() >= (v.getRight() - rightDrawable.getBounds().width())) {
                                                    return showDropDown();
                                                }
                                            }
                                        }
                                    }
                                }
                                // Returning false leaves any other touch to the normal text
                                // editing.
                                return false;
                            }

                            // Always returns true, so the touch is consumed even when the list is
                            // already open.
                            boolean showDropDown() {
                                // only show the drop down if it is not already showing
                                if (!view.isPopupShowing()) {
                                    // trigger the filter to display currently available options
                                    suggestionAdapter.setFiltering(true);

                                    // trigger the auto complete drop down to show
                                    view.setText(view.getText());
                                    view.showDropDown();
                                }
                                return true;
                            }
                        });

                        // in select only mode hide the input cursor
                        if (mode == 1) {
                            // In select-only mode the user is meant to pick rather than type, so
                            // the cursor and counter are hidden.
                            view.setCursorVisible(false);
                            view.setTextIsSelectable(false);
                            titleView.setCounterEnabled(false);
                        }
                    }
                    else if (mode == 0) {
                        // hide the suggestion drawable
                        view.setCompoundDrawablesWithIntrinsicBounds(0 /*left*/, 0 /*top*/, 0 /*right*/, 0 /*bottom*/);
                    }
                }
            }
            else {
                // With no title field configured, the title input is removed from the layout.
                titleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike the title, the description always gets a hard length cap; it is hidden when either
     * the field definition or its EditText is missing.
     */
    void setupDescField(TextInputLayout descView, PhotoOptions photoOptions, MraPhoto photo) {
        EditText desc = descView.getEditText();
        PhotoField descField = photoOptions.getDescField();
        if (descField != null && desc != null) {
            if (photo != null) {
                desc.setText(photo.getDescription());
            }

            // The limit from getOrder is used both by the counter and by the length filter below.
            final int maxLength = descField.getOrder();
            descView.setCounterMaxLength(maxLength);
            descView.setHint(descField.getKey());

            desc.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

            // Same read-only rule as for the title: an existing photo whose options forbid
            // editing.
            if (!photoOptions.canEdit() && photo != null) {
                descView.setEnabled(false);
                descView.setCounterEnabled(false);
                desc.setFocusable(false);
                desc.setFocusableInTouchMode(false);
            }
        }
        else {
            descView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when the container or its EditText cannot be found, otherwise the current text,
     * which may be empty.
     */
    String getFieldText(int fieldViewId) {
        String text = null;
        TextInputLayout fieldView = (TextInputLayout) rootView.findViewById(fieldViewId);
        if (fieldView != null) {
            TextView field = fieldView.getEditText();
            if (field != null) {
                text = field.getText().toString();
            }
        }
        return text;
    }

    /**
     * Shows option pairs by their second value and filters them by substring. ArrayAdapter works
     * on the list it is given, and clear() in publishResults would empty it, so allItems keeps a
     * separate full copy to filter from and refill with.
     */
    class SuggestionAdapter extends ArrayAdapter<Pair<String, String>> {
        List<Pair<String, String>> allItems;
        /**
         * Set by showDropDown so that the next pass lists all options; performFiltering clears it
         * once the query differs from lastQuery.
         */
        boolean filtering;
        /**
         * The constraint from the previous filter pass, compared with CharSequence.equals to
         * detect a changed query.
         */
        CharSequence lastQuery;

        public SuggestionAdapter(Context context, List<Pair<String, String>> items) {
            super(context, R.layout.list_generic_item, items);
            allItems = new ArrayList<>(items);
        }

        public void setFiltering(boolean filtering) {
            if (this.filtering != filtering) {
                this.filtering = filtering;
            }
        }

        @Override
        public Filter getFilter() {
            // Hands AutoCompleteTextView the custom filter below instead of ArrayAdapter's default
            // one.
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_generic_item, parent, false);
            }
            else {
                view = convertView;
            }

            if (view instanceof TextView) {
                TextView text = (TextView) view;

                // set the line limitations
                text.setMaxLines(1);
                text.setEllipsize(TextUtils.TruncateAt.END);

                // set the text for this item at the current position
                Pair<String, String> item = this.getItem(position);
                if (item != null) {
                    text.setText(item.second);
                }
            }

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The drop-down rows use the same single-line layout as getView.
            return getView(position, convertView, parent);
        }

        Filter filter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return toDisplayString(resultValue);
            }

            public String toDisplayString(Object resultValue) {
                // display a readable result in the AutoCompleteTextView when clicked
                if (resultValue instanceof Pair) {
                    return String.valueOf(((Pair) resultValue).second);
                }
                return resultValue.toString();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint returns results with a count of 0, which publishResults treats
                // like no match and answers with all options.
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // stop showing all options once the query changes
                    if (filtering && !constraint.equals(lastQuery)) {
                        filtering = false;
                    }

                    Logger.debug(TAG, "Current vs Previous: " + constraint + " -> " + lastQuery);
                    // store the previous filter value
                    lastQuery = constraint;

                    List<Pair<String, String>> matchedItems = new ArrayList<>();
                    for (Pair<String, String> item : allItems) {
                        // Matching is a case-insensitive substring test: "kit" matches "Kitchen".
                        // While filtering is set every item is added, nulls included.
                        if (filtering || item != null && item.second.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            matchedItems.add(item);
                        }
                    }

                    filterResults.values = matchedItems;
                    filterResults.count = matchedItems.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                // With zero matches the list falls back to all options rather than showing an
                // empty list.
                if (results != null && results.count > 0) {
                    addAll((List<Pair<String, String>>) results.values);
                }
                else {
                    addAll(allItems); // this will implicitly notify the adapter that the data has changed
                }
                // Refreshes the list once its contents have been replaced.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        int titleResId = R.string.photo_details;
        if (getArguments().getBoolean("isNewPhoto")) {
            titleResId = R.string.add_photo;
        }
        else {
            PhotoOptions photoOptions = (PhotoOptions) getArguments().getParcelable("editPhotoOptionsConstant");
            if (photoOptions != null && photoOptions.canEdit()) {
                titleResId = R.string.edit_photo;
            }
        }

        return titleResId;
    }

    /**
     * Order of precedence: the path saved in the state bundle, then the existing photo's URL, then
     * the file path from the arguments. Saved state without that key yields null.
     */
    String getInitialUrl(Bundle savedInstanceState) {
        String initialUrl = null;
        if (savedInstanceState != null) {
            // restore the photo path from bundle saved instance state
            initialUrl = savedInstanceState.getString("editPhotoUrlConstant");
        }
        else if (this.photo != null) {
            // restore the photo path from provided MRA photo file
            initialUrl = this.photo.getUrl();
        }
        else {
            // use the photo url as is as a new photo
            initialUrl = getArguments().getString("editPhotoFileUriConstant");
        }
        return initialUrl;
    }

    /**
     * Checks run in order, and only the first that applies acts: the title is required, the
     * description is required, a confirmation is needed, an add, or an update. Each dialog button
     * calls this again with its value; a non-empty value passes the confirmation check, and an
     * empty one shows the dialog again. Without options, or when neither add nor edit is allowed,
     * nothing happens.
     */
    void savePhoto(final String photoPath, final String title, final String description, final String dialogRsp) {
        if (photoOptions != null) {
            if (photoOptions.isTitleRequired() && TextUtils.isEmpty(title)) {
                // The field's key is used as its display name in the error message.
                String titleName = photoOptions.getTitleField().getKey();
                showErrorMessage(String.format("A photo %s is required. Please enter a %s for this image.", titleName, titleName), false);
            }
            else if (photoOptions.isDescriptionRequired() && TextUtils.isEmpty(description)) {
                String descName = photoOptions.getDescField().getKey();
                showErrorMessage(String.format("A photo %s is required. Please enter a %s for this image.", descName, descName), false);
            }
            else if (photoOptions.isConfirmationDialogRequired() && TextUtils.isEmpty(dialogRsp)) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(photoOptions.getDialogTitle());
                dialogBuilder.setMessage(photoOptions.getDialogMessage());

                // Copied into a final local so the dialog callbacks can pass the same description
                // back into savePhoto.
                final String finalDescription = description;
                dialogBuilder.setPositiveButton(photoOptions.getDialogButtonTitle1(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePhoto(photoPath, title, finalDescription, photoOptions.getDialogButtonValue1());
                    }
                });

                dialogBuilder.setNegativeButton(photoOptions.getDialogButtonTitle2(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePhoto(photoPath, title, finalDescription, photoOptions.getDialogButtonValue2());
                    }
                });

                dialogBuilder.show();
            }
            else if (photo == null && photoOptions.canAdd()) {
                // New photos are uploaded from photoPath with the title, the description and, if
                // there is one, the dialog response.
                Map<String, String> params = new HashMap<String, String>();
                params.put("title", title);
                params.put("description", description);

                // only set response value if required
                if (!TextUtils.isEmpty(dialogRsp)) {
                    params.put("dialog-rsp", dialogRsp);
                }

                editTask = PhotoEditTask.createUpload(photoOptions.getAddAction(), photoPath, params, this);
                editTask.execute();
            }
            else if (photo != null && photoOptions.canEdit()) {
                // send an empty description if it was not changed
                String descFieldValue = description.equals(photo.getDescription()) ? "" : description;

                Map<String, String> params = new HashMap<String, String>();
                params.put("id", photo.getId());
                params.put("title", title);
                params.put("description", descFieldValue);

                // An update sends only the id and text fields; no file path is passed.
                editTask = PhotoEditTask.createUpdate(photoOptions.getEditAction(), params, this);
                editTask.execute();
            }
        }
    }

    @Override
    public void showProgress(int title, int message) {
        // Called by the task; the dialog is indeterminate and cannot be cancelled by the user, so
        // it stays until a task callback dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), getStringOrNull(title),
                getStringOrNull(message), true, false);

        // apply the primary color to the progress dialog on APIs below 21
        if (progressDialog != null && Build.VERSION.SDK_INT < 21) {
            AppConfig config = AppConfig.getInstance();
            int colorRes = ContextCompat.getColor(getActivity(), R.color.primary_color);
            config.applyProgressColor(getResources(), progressDialog, colorRes);
        }
    }

    @Override
    public void onEditCancelled() {
        // Only the dialog is dismissed; editTask is kept and would still be saved with the state.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onEditSucceeded(int title, int message) {
        // On success the host activity is finished with RESULT_OK, and uploads of new photos are
        // logged to analytics first.
        if (getActivity() != null) {
            if (photo == null) { // track upload
                HsAnalytics.logEvent("mls integration", "add photo", "from ldp");
            }
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void onEditFailed(Exception e) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Clearing the task keeps onSaveInstanceState from storing it, so it will not be re-run
        // after recreation.
        editTask = null;

        // handleException gets the first chance; the generic message is shown only when it returns
        // false.
        if (!handleException(e)) {
            showErrorMessage("There was an unknown error. Please try again.", false);
        }
    }

    @Override
    public void onSessionExpired() {
        // Retries by clicking save again, which re-reads the fields and calls savePhoto with a
        // null dialogRsp, so any required confirmation is asked again.
        if (rootView != null) {
            View saveButton = rootView.findViewById(R.id.btn_save_photo);
            if (saveButton != null) {
                saveButton.performClick();
            }
        }
    }

    @Override
    public void getInputView() {
        // Finishes the host activity with the custom result code shown instead of RESULT_OK,
        // provided the fragment is still attached.
        if (getActivity() != null) {
            getActivity().setResult(-999999999);
            getActivity().finish();
        }
    }

    @Override
    public void onLoggedOut() {
        // Logging out ends the screen the same way, with the same custom result code.
        getInputView();
    }
}
