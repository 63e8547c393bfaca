/*
 * Shows a form for editing the agent's profile and sends the changes to the server. The fields are
 * filled from SharedPreferences. On submit, the typed values are compared with the stored ones and
 * the required fields are checked, then ProfileUpdateTask posts the data and, when the server
 * allows it, writes the server's values back to preferences. A photo menu leads to the camera, the
 * gallery or editing the current photo. Each of these checks permissions first; when one is
 * missing it requests it with code 4 or 5, and onRequestPermissionsResult later resumes the
 * matching path using the editingPhoto flag. Picked or captured images return through
 * onActivityResult, are size-checked, saved to a cache file and handed to CropPhotoFragment.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.helpers.ImageHelper;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.mappers.EditProfileMapper;
import com.aldevex.models.EditProfileData;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.WebImage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EditProfileFragment extends BaseDialogFragment {
    public static final String TAG = EditProfileFragment.class.getSimpleName();

    /**
     * Set in createContentView; most helpers below guard against it being null and then do nothing
     * or return a fallback.
     */
    View rootView;
    /**
     * Set to false by choosePhoto and to true by openPhotoEditor before their permission checks,
     * so a code 5 permission result can tell which of the two asked.
     */
    boolean editingPhoto;
    /**
     * Cache file handed to the camera as EXTRA_OUTPUT; onActivityResult reads it for request code
     * 1 and sets it back to null.
     */
    Uri cameraOutputUri;
    /**
     * The most recently started update, kept so onStop can cancel it.
     */
    ProfileUpdateTask updateTask;
    /**
     * Bitmap from displayPhoto that could not be shown yet; whichever code shows it sets this back
     * to null so it is applied only once.
     */
    Bitmap pendingBitmap;
    /**
     * Only the download listener set in createContentView changes this, so it keeps its previous
     * value when a pending bitmap is shown instead; it decides whether the menu offers Edit Photo.
     */
    boolean photoAvailable;
    /**
     * Read from config on every view creation; it decides whether the office field is shown,
     * compared, enabled and sent to the server.
     */
    boolean officeNameEditable;

    /**
     * Creates the fragment with an empty argument bundle, so getArguments is never null for this
     * instance.
     */
    public static EditProfileFragment newInstance() {
        EditProfileFragment fragment = new EditProfileFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The framework needs this no-argument constructor to recreate the fragment; code should go
     * through newInstance instead.
     */
    public EditProfileFragment() { }

    @Override
    public int getFallbackStyle() {
        return -9999;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated without attaching it to container; the returned view is what this
        // method hands back to the base class.
        rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        if(rootView != null) {
            SharedPreferences appPrefs = BaseApplication.getAppPreferences();
            // check whether editing the office name is enabled, defaulting to true
            officeNameEditable = AppConfig.getInstance().getBoolean("mraEnableEditOfficeName", true);

            // Defaults to an empty string when no photo URL has been stored.
            String agentPhoto = appPrefs.getString("agentPhoto", "");
            final WebImage webImage = (WebImage) rootView.findViewById(R.id.agent_photo);

            if(webImage != null) {
                // When displayPhoto ran before the view existed, that bitmap is shown at once and
                // cleared, and a forced download of the stored URL follows; otherwise the photo is
                // downloaded normally and the listener records whether it arrived.
                if(pendingBitmap != null) {
                    webImage.setImageBitmap(pendingBitmap);
                    pendingBitmap = null;
                    webImage.forceDownloadImage(agentPhoto, true);
                } else {
                    webImage.setDownloadListener(new WebImage.DownloadListener() {
                        @Override
                        public void onDownloadFinished(String imageUrl) {
                            photoAvailable = true;
                        }

                        @Override
                        public void onError() {
                            photoAvailable = false;
                        }
                    });

                    webImage.downloadImage(agentPhoto);
                }
            }

            // Each field below is prefilled from its own preference key with an empty default; a
            // missing wrapper or EditText is simply skipped.
            TextInputLayout inputWrapper = (TextInputLayout) rootView.findViewById(R.id.first_name_wrapper);

            if(inputWrapper != null) {
                EditText editText = inputWrapper.getEditText();

                if(editText != null) {
                    editText.setText(appPrefs.getString("agentFirstName", ""));
                }
            }

            inputWrapper = (TextInputLayout) rootView.findViewById(R.id.last_name_wrapper);

            if(inputWrapper != null) {
                EditText editText = inputWrapper.getEditText();

                if(editText != null) {
                    editText.setText(appPrefs.getString("agentLastName", ""));
                }
            }

            inputWrapper = (TextInputLayout) rootView.findViewById(R.id.office_name_wrapper);

            // office name may not be editable. if it is, then display it
            if(inputWrapper != null && officeNameEditable) {
                // Only here is the office field made visible; when editing is off it keeps its
                // layout visibility, and getTextFromView then reads it as an empty string whenever
                // it is not VISIBLE.
                inputWrapper.setVisibility(View.VISIBLE);
                EditText editText = inputWrapper.getEditText();

                if(editText != null) {
                    editText.setText(appPrefs.getString("agentOfficeName", ""));
                }
            }

            inputWrapper = (TextInputLayout) rootView.findViewById(R.id.phone_number_wrapper);

            if(inputWrapper != null) {
                EditText editText = inputWrapper.getEditText();

                if(editText != null) {
                    editText.setText(appPrefs.getString("agentPhoneNumber", ""));
                }
            }

            inputWrapper = (TextInputLayout) rootView.findViewById(R.id.email_wrapper);

            if(inputWrapper != null) {
                EditText editText = inputWrapper.getEditText();

                if(editText != null) {
                    editText.setText(appPrefs.getString("agentEmail", ""));
                }
            }

            // A tap anywhere on the wrapper opens the menu anchored to the photo view inside it.
            View photoWrapper = rootView.findViewById(R.id.photo_wrapper);

            if(photoWrapper != null) {
                photoWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View imageView = v.findViewById(R.id.agent_photo);
                        showPhotoMenu(imageView);
                    }
                });
            }

            View updateButton = rootView.findViewById(R.id.btn_edit_profile);

            if(updateButton != null) {
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Values are trimmed, so a field holding only spaces counts as empty, and
                        // stored "Ann" with typed "Ann  " counts as unchanged.
                        String firstName = getTextFromView(R.id.first_name_wrapper).trim();
                        String lastName = getTextFromView(R.id.last_name_wrapper).trim();
                        String officeName = getTextFromView(R.id.office_name_wrapper).trim();
                        String phoneNumber = getTextFromView(R.id.phone_number_wrapper).trim();
                        String emailAddress = getTextFromView(R.id.email_wrapper).trim();

                        // The change check runs before validation, so a form left exactly as
                        // loaded is dismissed even when stored required values are empty; for
                        // example stored and typed first name both "" gives no change and no
                        // error.
                        if ( !hasProfileChanged(firstName, lastName, officeName, phoneNumber, emailAddress) ) {
                            Toast.makeText(BaseApplication.getInstance(),
                                    "No changes made", Toast.LENGTH_SHORT).show();

                            // No changes made so dismiss
                            dismissOrPop();
                        } else if( !validateRequiredFields(firstName, lastName, phoneNumber, emailAddress) ) {
                            // required fields are not filled. form validation will put error messages
                        } else {
                            // change are made and required fields are filled so run task
                            updateTask = new ProfileUpdateTask();
                            // The order of these arguments matters: performUpdate reads them by
                            // index 0 to 4 in exactly this order.
                            updateTask.execute(firstName, lastName, officeName, phoneNumber, emailAddress);

                            trackEvent("submit edit my profile");
                        }
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides the keyboard and passes the running update task, if any, to TaskUtils for
        // cancelling whenever the fragment stops.
        KeyboardHelper.hideKeyboard(rootView);

        TaskUtils.cancelTask(updateTask, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts on the first granted entry and then breaks, so a request is handled once however
        // many permissions were granted, and not at all if none were. For code 4, granting only
        // one of camera and storage is enough to call takePhoto, which checks both again and
        // requests the missing one.
        for(int grant : grantResults) {
            if(grant == PackageManager.PERMISSION_GRANTED) {
                // 4: take photo permission request
                if(requestCode == 4) {
                    // run take photo code
                    takePhoto();
                } else if(requestCode == 5) {
                    // 5: choose or edit photo permission request
                    if(editingPhoto) {
                        //call photo editor using existing photo
                        WebImage webImage = (WebImage) rootView.findViewById(R.id.agent_photo);

                        if(webImage != null) {
                            // The editor is fed the photo currently loaded in the WebImage, not
                            // any bitmap that was waiting when the permission was asked for; a
                            // failed load does nothing.
                            String imageUrl = webImage.getImageUrl();

                            Picasso.with(webImage.getContext())
                                    .load(imageUrl)
                                    .into(new Target() {
                                        @Override
                                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                            // call method to open the photo editor
                                            openPhotoEditor(bitmap);
                                        }

                                        @Override
                                        public void onBitmapFailed(Drawable errorDrawable) { }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) { }
                                    });
                        }
                    } else {
                        // open the image chooser
                        choosePhoto();
                    }
                }

                // handle the request only once
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored and leave cameraOutputUri as it was.
        if (resultCode == Activity.RESULT_OK) {
            // 0: gallery image, 1: camera image
            if(requestCode == 0 || requestCode == 1) {
                // Request code 0 comes from choosePhoto and code 1 from takePhoto.
                Uri fileUri = null;

                // For a camera result a pending camera URI takes precedence over the intent data and
                // is used up here, so it is read from the file passed as EXTRA_OUTPUT.
                if(requestCode == 1 && cameraOutputUri != null) {
                    fileUri = cameraOutputUri;
                    cameraOutputUri = null;
                } else if(data != null) {
                    fileUri = data.getData();
                }

                // Turns the content URI into a file path; a null path leads to the error message
                // below.
                String filename = ImageHelper.resolveFilePath(getActivity(), fileUri);

                if(filename == null) {
                    showErrorMessage("There was a problem loading the image. The image might not be supported " +
                            "or could be corrupt. Please try again. If the issue persists, attempt to use" +
                            " a different image.", false);
                }

                Bitmap bitmap = ImageHelper.decodeFile(filename);

                ImageHelper.clearCache();

                if (bitmap != null) {
                    // Both sides must be at least 100 pixels; for example a 120x80 image is
                    // rejected because its height is under 100.
                    if(bitmap.getWidth() < 100 || bitmap.getHeight() < 100) {
                        showAlertMessage("Image Too Small", "The image that was selected is too small. Please make sure the image that is selected has a dimension of at least 100x100 and try again.", false);
                    } else {
                        // Images of sufficient size go straight to the editor, which saves them to
                        // a new cache file.
                        openPhotoEditor(bitmap);
                    }
                }
            }
        }
    }

    @Override public int getTitleResId() { return R.string.edit_profile; }

    /**
     * Stores the bitmap first; it is drawn right away only in the alert style with a built view,
     * otherwise createContentView draws it the next time the view is created.
     */
    public void displayPhoto(Bitmap bitmap) {
        pendingBitmap = bitmap;

        if(isAlertStyle() && rootView != null && pendingBitmap != null) {
            SharedPreferences appPrefs = BaseApplication.getAppPreferences();
            String agentPhoto = appPrefs.getString("agentPhoto", "");
            WebImage webImage = (WebImage) rootView.findViewById(R.id.agent_photo);

            if(webImage != null) {
                webImage.setImageBitmap(pendingBitmap);
                pendingBitmap = null;
                webImage.forceDownloadImage(agentPhoto, true);
            }
        }
    }

    /**
     * Returns the text of a visible TextView, or of the EditText inside a visible TextInputLayout;
     * it returns an empty string when the root, the view or the EditText is missing or the view is
     * not VISIBLE. The ids passed in are wrapper ids, so the TextInputLayout branch serves them.
     */
    String getTextFromView(int inputId) {
        if(rootView != null) {
            View view = rootView.findViewById(inputId);

            if(view != null && view.getVisibility() == View.VISIBLE) {
                if(view instanceof TextView) {
                    TextView textView = (TextView) view;

                    return textView.getText().toString();
                } else if(view instanceof TextInputLayout) {
                    TextInputLayout inputWrapper = (TextInputLayout) view;
                    EditText editText = inputWrapper.getEditText();

                    if(editText != null) {
                        return editText.getText().toString();
                    }
                }
            }
        }

        return "";
    }

    /**
     * Checks all four fields without stopping at the first failure, so each empty field gets its
     * own error; office name is not required. It returns true when the root or a wrapper is
     * missing.
     */
    boolean validateRequiredFields(String firstName, String lastName, String phoneNumber, String emailAddress) {
        boolean isValid = true;

        if(rootView != null) {
            TextInputLayout inputWrapper = (TextInputLayout) rootView.findViewById(R.id.first_name_wrapper);

            if (inputWrapper != null) {
                if (TextUtils.isEmpty(firstName)) {
                    // The error watcher is attached on each failed check; fields that pass have
                    // their error turned off, which removes a message left from an earlier submit.
                    inputWrapper.setError("Please enter a first name");

                    ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, inputWrapper);

                    isValid = false;
                } else {
                    inputWrapper.setErrorEnabled(false);
                }
            }

            inputWrapper = (TextInputLayout) rootView.findViewById(R.id.last_name_wrapper);

            if(inputWrapper != null) {
                if(TextUtils.isEmpty(lastName)) {
                    inputWrapper.setError("Please enter a last name");

                    ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, inputWrapper);

                    isValid = false;
                } else {
                    inputWrapper.setErrorEnabled(false);
                }
            }

             inputWrapper = (TextInputLayout) rootView.findViewById(R.id.phone_number_wrapper);

            if(inputWrapper != null) {

                if(TextUtils.isEmpty(phoneNumber)) {
                    inputWrapper.setError("Please enter a phone number");

                    ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, inputWrapper);

                    isValid = false;
                } else {
                    inputWrapper.setErrorEnabled(false);
                }
            }

             inputWrapper = (TextInputLayout) rootView.findViewById(R.id.email_wrapper);

            if(inputWrapper != null) {
                if(TextUtils.isEmpty(emailAddress)) {
                    inputWrapper.setError("Please enter an email address");

                    ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, inputWrapper);

                    isValid = false;
                } else {
                    inputWrapper.setErrorEnabled(false);
                }
            }
        }

        return isValid;
    }

    /**
     * Returns false only when every compared value equals its stored value, with empty string as
     * the stored default; office name is skipped when it is not editable, and any mismatch leaves
     * the result true.
     */
    boolean hasProfileChanged(String firstName, String lastName, String officeName,
                              String phoneNumber, String emailAddress) {
        boolean changed = true;

        SharedPreferences appPrefs = BaseApplication.getAppPreferences();

        if(appPrefs.getString("agentFirstName", "").equals(firstName)
                && appPrefs.getString("agentLastName", "").equals(lastName))
        {
            String officeNamePref = appPrefs.getString("agentOfficeName", "");

            // office name is only compared when it is editable
            if(!officeNameEditable || (officeNamePref.equals(officeName)))
            {
                if(appPrefs.getString("agentPhoneNumber", "")
                        .equals(phoneNumber)) {

                    if(appPrefs.getString("agentEmail", "")
                            .equals(emailAddress)) {

                        changed = false;
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Menu items are added by title and the listener matches them by item.toString(), which
     * returns a MenuItem's title, so the strings here and in the listener must stay identical.
     */
    void showPhotoMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);

        Menu menu = popupMenu.getMenu();
        menu.clear();
        menu.add("Take Photo");
        menu.add("Choose Photo");

        // only allow editing photo if one is available
        if(photoAvailable) {
            menu.add("Edit Photo");
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Edit Photo loads the URL currently held by the WebImage with Picasso and opens
                // the editor once the bitmap arrives; a failed load does nothing.
                if("Edit Photo".equals(item.toString()) && rootView != null) {
                    final WebImage webImage = (WebImage) rootView.findViewById(R.id.agent_photo);

                    if(webImage != null) {
                        String imageUrl = webImage.getImageUrl();

                        Picasso.with(webImage.getContext())
                                .load(imageUrl)
                                .into(new Target() {
                                    @Override
                                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                        // call method to open the photo editor
                                        openPhotoEditor(bitmap);
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) { }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) { }
                                });
                    }
                } else if("Take Photo".equals(item.toString())) {
                    takePhoto();
                } else if("Choose Photo".equals(item.toString())) {
                    choosePhoto();
                }

                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Needs both camera and storage permission; a denial requests the missing ones with code 4,
     * which onRequestPermissionsResult maps back to this method.
     */
    void takePhoto() {
        try {
            PermissionHelper.checkPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A new file name built from the current time in milliseconds is used on each capture;
            // the URI is kept so onActivityResult can read the file the camera wrote.
            cameraOutputUri = ImageHelper.getCacheFile("image" + new Date().getTime() + ".png");
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
            startActivityForResult(cameraIntent, 1);
        } catch(PermissionDeniedException ex) {
            // denied so request
            PermissionHelper.requestPermissionsWithRationale(this, null,
                    4, ex.getPermissions());
        }
    }

    /**
     * Clears editingPhoto before the check so that a denied and then granted code 5 request comes
     * back to the chooser.
     */
    void choosePhoto() {
        try {
            editingPhoto = false;

            PermissionHelper.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Asks the chooser for content that is already on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, "Select Image"), 0);

        } catch(PermissionDeniedException ex) {
            // denied so request
            PermissionHelper.requestPermissionsWithRationale(this, null,
                    5, ex.getPermissions());
        }
    }

    /**
     * Sets editingPhoto before checking storage permission. When denied it returns without saving,
     * and the bitmap passed in is not kept; after a grant, onRequestPermissionsResult reloads the
     * WebImage's current photo and calls this again.
     */
    void openPhotoEditor(Bitmap bitmap) {
        Pair<View, String> imageSharedElement = null;
        Pair<View, String> buttonSharedElement = null;

        try {
            editingPhoto = true;

            PermissionHelper.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        } catch(PermissionDeniedException ex) {
            // denied so request
            PermissionHelper.requestPermissionsWithRationale(this, null,
                    5, ex.getPermissions());

            return;
        }

        // save the bitmap to a new file and pass its uri to the photo editor
        Uri outputUri = ImageHelper.getCacheFile("image" + new Date().getTime() + ".png");
        String filePath = outputUri.getPath();
        ImageHelper.saveBitmap(filePath, bitmap);

        CropPhotoFragment cropPhotoFragment = CropPhotoFragment.newInstance(outputUri);

        // Transitions and shared elements are set only on Lollipop and later with an attached
        // activity; otherwise both pairs stay null when passed to FragmentUtil.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && getActivity() != null) {
            Transition changeBoundsTransition = TransitionInflater.from(getActivity())
                    .inflateTransition(R.transition.bounds_change_transition);

            cropPhotoFragment.setSharedElementEnterTransition(changeBoundsTransition);

            cropPhotoFragment.setEnterTransition(new Fade());
            cropPhotoFragment.setSharedElementReturnTransition(changeBoundsTransition);
            setExitTransition(new Fade());

            View view = rootView.findViewById(R.id.btn_edit_profile);
            View agentImage = rootView.findViewById(R.id.agent_photo);

            // The submit button and the photo are paired with the transition names actionButton
            // and agentImage.
            buttonSharedElement = Pair.create(view, "actionButton");
            imageSharedElement = Pair.create(agentImage, "agentImage");
        }

        FragmentUtil.showFragment(getFragmentManager(), cropPhotoFragment, buttonSharedElement, imageSharedElement);

        trackEvent("edit photo");
    }

    /**
     * Saves the values the server returned, not the typed ones. The full name is trimmed, so first
     * name "Ann" with an empty last name is stored as "Ann". It is called from performUpdate on
     * the background thread, and apply writes to disk without blocking.
     */
    void saveProfileToPreferences(EditProfileData profileData) {
        SharedPreferences appPrefs = BaseApplication.getAppPreferences();
        SharedPreferences.Editor editor = appPrefs.edit();

        String formattedName = String.format("%s %s", profileData.getFirstName(), profileData.getLastName()).trim();

        editor.putString("agentName", formattedName);
        editor.putString("agentFirstName", profileData.getFirstName());
        editor.putString("agentLastName", profileData.getLastName());
        editor.putString("agentOfficeName", profileData.getOfficeName());
        editor.putString("agentPhoneNumber", profileData.getPhoneNumber());
        editor.putString("agentEmail", profileData.getEmailAddress());

        editor.apply();
    }

    /**
     * Called with true in onPreExecute and false in showResult; it hides or shows the submit
     * button and toggles the photo tap and the first, last and office fields, while the phone and
     * email fields are not touched.
     */
    void setFormLoading(boolean isLoading) {
        FloatingActionButton editButton = (FloatingActionButton) rootView.findViewById(R.id.btn_edit_profile);

        if(editButton != null) {
            if(isLoading) {
                editButton.hide();
            } else {
                editButton.show();
            }
        }

        View editPhoto = rootView.findViewById(R.id.photo_wrapper);

        if(editPhoto != null) {
            editPhoto.setClickable(!isLoading);
        }

        TextInputLayout paramView = (TextInputLayout) rootView.findViewById(R.id.first_name_wrapper);

        if(paramView != null){
            paramView.setEnabled(!isLoading);

            if(paramView.getEditText() != null) {
                paramView.getEditText().setEnabled(!isLoading);
            }
        }

        paramView = (TextInputLayout) rootView.findViewById(R.id.last_name_wrapper);

        if(paramView != null){
            paramView.setEnabled(!isLoading);

            if(paramView.getEditText() != null) {
                paramView.getEditText().setEnabled(!isLoading);
            }
        }

        paramView = (TextInputLayout) rootView.findViewById(R.id.office_name_wrapper);

        // The office field is toggled only when editable, matching the visibility set in
        // createContentView.
        if(paramView != null && officeNameEditable){
            paramView.setEnabled(!isLoading);

            if(paramView.getEditText() != null) {
                paramView.getEditText().setEnabled(!isLoading);
            }
        }
    }

    /**
     * Every event is logged under the agent branding category, labelled with the current agent
     * label.
     */
    void trackEvent(String action) {
        String label = AgentBranding.getAgentLabel();
        HsAnalytics.logEvent("agent branding", action, label);
    }

    /**
     * Runs the profile upload off the main thread. The profile is set in the background and read
     * in showResult on the main thread after the upload finishes.
     */
    public class ProfileUpdateTask extends AsyncTask<String, Void, Exception> {
        EditProfileData profile;

        @Override
        public void onPreExecute() {
            setFormLoading(true);

            KeyboardHelper.hideKeyboard(rootView);

            Toast.makeText(BaseApplication.getInstance(),
                    "Updating Profile...", Toast.LENGTH_LONG).show();
        }

        @Override
        protected Exception doInBackground(String... params) {
            return performUpdate(params);
        }

        /**
         * Returns null on success or the exception to show. A profile that arrives but asks not to
         * update local values still counts as success, with preferences left as they were.
         */
        protected Exception performUpdate(String... params) {
            Map<String, String> requestParams = new HashMap<>();

            requestParams.put("first_name", params[0]);
            requestParams.put("last_name", params[1]);

            if(officeNameEditable) {
                // only send office name if it is editable
                requestParams.put("office_name", params[2]);
            }

            requestParams.put("phone_number", params[3]);
            requestParams.put("email_address", params[4]);

            // The endpoint is the base URL plus a fixed path plus the customer short code from
            // config, with nothing in between.
            String url = BaseApplication.getBaseMraUrl() + "/homespotter/update_profile_info/";
            url = url + AppConfig.getInstance().getString("mraCustomerShortCode");

            try {
                BaseHttpService httpService = BaseHttpService.create(ContentType.JSON);

                profile = httpService.fetchModel(url, requestParams,
                        BaseHttpService.HttpMethod.POST, new EditProfileMapper());

                if(profile != null && profile.shouldUpdateLocalValues()) {
                    saveProfileToPreferences(profile);
                } else if(profile == null) {
                    // A null model is turned into an error with a message, so showResult never
                    // sees a null exception together with a null profile from this path.
                    return new AldeVexException("There was a problem while attempting to save the changes made to your profile. Please try again.");
                }
            } catch (AldeVexException | IOException ex) {
                // IO and server errors are returned instead of thrown, and their message is shown
                // to the user later.
                ex.printStackTrace();

                return ex;
            }

            return null;
        }

        @Override
        public void onPostExecute(Exception ex) {
            showResult(ex);
        }

        /**
         * Re-enables the form first. On success, a success dialog finishes the update on OK or
         * cancel, while an error dialog leaves the form open for another try. Without either
         * dialog, or without an attached activity, it finishes at once; on failure it shows the
         * exception's message.
         */
        public void showResult(Exception ex) {
            setFormLoading(false);

            if(ex == null) {
                if(profile != null && getActivity() != null) {
                    if(profile.showSuccessDialog()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.edit_profile_success_title);
                        builder.setMessage(profile.getSuccessMessage());
                        builder.setPositiveButton(R.string.okay,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishUpdate();
                                    }
                                });

                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finishUpdate();
                            }
                        });

                        builder.show();

                        trackEvent("edit my profile successful");

                        return;
                    } else if(profile.showErrorDialog()) {
                        showErrorMessage(profile.getErrorMessage(), false);

                        trackEvent("edit my profile error");

                        return;
                    }
                }

                finishUpdate();
            } else {
                showErrorMessage(ex.getMessage(), false);
            }
        }

        /**
         * Runs only after a successful update, either directly or from the success dialog's
         * buttons.
         */
        void finishUpdate() {
            // post event that the agent branding changed
            AppEventBus.postEvent(new AgentEvent(null, AgentEvent.Type.BRANDED));

            // update the agent profile fragment now so that when this fragment is dismissed
            // the content will already be updated
            AgentProfileFragment profileFragment = (AgentProfileFragment)
                    FragmentUtil.findFragment(getFragmentManager(), AgentProfileFragment.TAG);

            // Skipped when no fragment with that tag is in the fragment manager.
            if(profileFragment != null) {
                profileFragment.populateAgentInfo();
            }

            // dismiss this fragment
            dismissOrPop();
        }
    }
}
