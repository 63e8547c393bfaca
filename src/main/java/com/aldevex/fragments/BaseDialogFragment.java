/*
 * Renders one subclass-built content view in one of three ways, chosen by the alertStyle flag and
 * whether the fragment is shown as a dialog. onAttach wraps the activity in a theme picked by that
 * flag, and onCreateView or onCreateDialog then hand an inflater bound to that theme to the
 * abstract createContentView, so setAlertStyle has to be called before attach. Title and alert
 * flag go into the saved-instance Bundle and are read back in onCreate. The class also tells a
 * hosting activity about attach and detach, forwards back-key releases to onBackKeyPressed, and
 * offers alert helpers that show errors or send the user to a login screen.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.aldevex.R;
import com.aldevex.activities.AgentLoginActivity;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.util.Logger;

import java.lang.reflect.Field;

/**
 * Base fragment that can be shown embedded, as a dialog or as an alert dialog
 */
public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, FragmentCompat.OnRequestPermissionsResultCallback
{
    private static final String LOG_TAG = BaseDialogFragment.class.getSimpleName();

    /**
     * Handle on the platform Fragment's private child-manager field, looked up once per class
     * load; it stays null when the field does not exist, and onDetach then skips the clearing.
     */
    private static final Field fragmentManagerField;
    static
    {
        Field field = null;
        try
        {
            // Looked up on Fragment.class, not getClass(), because the field is declared on the
            // platform base class and not on subclasses.
            field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
        }
        catch(NoSuchFieldException e)
        {
            Logger.reportError(LOG_TAG, "Error getting mChildFragmentManager field", e);
        }
        fragmentManagerField = field;
    }

    // The theme used is determined by the alertStyle property
    private String title;
    /**
     * Read in onAttach, onCreateView and onCreateDialog; restored from the Bundle under
     * "alert_dialog" in onCreate.
     */
    private boolean alertStyle;
    /**
     * When true, createAlertDialog makes the alert window focusable for the input method and asks
     * for the soft keyboard to be visible.
     */
    private boolean adjustForSoftInput;

    /**
     * The alert most recently shown by the helper methods; each new one replaces it, and
     * onDestroyView dismisses whichever is held.
     */
    private AlertDialog alertDialog;
    /**
     * Set in onAttach only when the activity implements DialogHostListener.
     */
    private DialogHostListener hostListener;
    /**
     * Exists only between onAttach and onDetach; onCreateView and createAlertDialog need it to be
     * set.
     */
    private ContextThemeWrapper themedContext;

    @Override
    public Context getContext()
    {
        // Fragment.getContext is only available from API 23, so older versions fall back to the
        // activity, which is null while detached.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? super.getContext() : getActivity();
    }

    /**
     * Phones get the primary value and everything else gets the fallback, so a subclass can
     * override either one to change a single form factor.
     */
    public int resolveDialogStyle()
    {
        return FragmentUtil.isPhone() ? getPrimaryStyle() : getFallbackStyle();
    }

    public int getPrimaryStyle()
    {
        return FragmentUtil.PHONE_CONTAINER_ID;
    }

    public int getFallbackStyle()
    {
        return FragmentUtil.TABLET_CONTAINER_ID;
    }
    
    public boolean isCancelableOnOutside()
    {
        return true;
    }
    
    public boolean isDismissable()
    {
        return true;
    }

    public int getCustomStyle()
    {
        return 0;
    }

    /**
     * Handle a selected menu item; returns true if the item was consumed
     */
    public boolean handleMenuItem(MenuItem item)
    {
        return false;
    }

    /**
     * Subclasses still need a public no-argument constructor so the framework can recreate them.
     */
    protected BaseDialogFragment()
    {
    }

    public boolean isAlertStyle()
    {
        return this.alertStyle;
    }

    public void setAlertStyle(boolean toggle)
    {
        this.alertStyle = toggle;
    }

    /**
     * A dialog that already exists is retitled at once; otherwise the title is applied when the
     * dialog is built, and it is saved in onSaveInstanceState either way.
     */
    public void setTitle2(String title)
    {
        this.title = title;
        if(getDialog() != null)
        {
            getDialog().setTitle(title);
        }
    }

    /**
     * The default consumes nothing, so onKey returns false and the dialog's own back handling
     * runs.
     */
    public boolean onBackKeyPressed()
    {
        return false;
    }

    /**
     * Alert-style instances live in their own dialog and are dismissed; all others are popped from
     * the fragment manager's back stack through FragmentUtil.
     */
    protected void dismissOrPop()
    {
        if(this.isAlertStyle())
        {
            dismiss();
        }
        else
        {
            FragmentUtil.popBackStack(getFragmentManager());
        }
    }

    protected void setAdjustForSoftInput(boolean adjustForSoftInput)
    {
        this.adjustForSoftInput = adjustForSoftInput;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // alertStyle must already be set here for the theme to match; the value onCreate restores
        // from a Bundle only arrives after this point.
        int styleResId = this.alertStyle ? R.style.FragmentDialog_Alert : R.style.FragmentDialog;

        // Create a ContextThemeWrapper using the appropriate domain specific theme
        themedContext = new ContextThemeWrapper(activity, styleResId);

        if(activity instanceof DialogHostListener)
        {
            hostListener = (DialogHostListener) activity;
        }

        if(hostListener != null)
        {
            hostListener.onFragmentAttached();
        }
    }

    /**
     * When shown as a dialog in alert mode, the superclass returns no view because
     * createAlertDialog has already placed the content in the AlertDialog. In every other case,
     * including alert style shown embedded, the themed inflater builds the content here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Use the wrapped context to create a themed LayoutInflater instance
        // Alert mode uses the dialog for presentation
        return this.getShowsDialog() && this.alertStyle ? super.onCreateView(inflater, container, savedInstanceState) :
                this.createContentView(inflater.cloneInContext(themedContext), container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null)
        {
            this.title = savedInstanceState.getString("title");
            // A missing or empty saved title becomes "", never null, and both dialog builders
            // treat that as no title.
            if(TextUtils.isEmpty(this.title))
            {
                this.title = "";
            }
            this.alertStyle = savedInstanceState.getBoolean("alert_dialog");
        }
    }
    
    @Override
    public void onStart()
    {
        super.onStart();

        Logger.debug(LOG_TAG, "onStart() was called");
        // Only pre-Lollipop dialogs are tinted with the primary colour through AppConfig.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && getDialog() != null)
        {
            AppConfig.getInstance().tintDialog(getResources(), getDialog(), getResources().getColor(R.color.primary_color));
        }

        // A screen view is sent on every start, so coming back to the screen reports it again;
        // subclasses opt in by returning a non-null name.
        if(this.getAnalyticsScreenName() != null)
        {
            HsAnalytics.sendScreenView(this.getAnalyticsScreenName());
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Logger.debug(LOG_TAG, "onStop() was called");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("title", this.title);
        outState.putBoolean("alert_dialog", this.alertStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Runs only when the fragment is shown as a dialog; alertStyle picks the AlertDialog path
        // or the plain dialog path.
        return this.alertStyle ? createAlertDialog(savedInstanceState) : createFragmentDialog(savedInstanceState);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // The themed context wraps the activity being detached, so it is dropped here and onAttach
        // builds a new one on reattach.
        themedContext = null;

        if(hostListener != null)
        {
            hostListener.onFragmentDetached();
        }

        // Clear the child fragment manager so it is not reused after detaching
        if(fragmentManagerField != null)
        {
            try
            {
                // Any failure is only logged and detaching carries on.
                fragmentManagerField.set(this, null);
            }
            catch(Exception ex)
            {
                Logger.reportError(LOG_TAG, "Error setting mChildFragmentManager field", ex);
            }
        }
    }

    /**
     * The content is built with no parent because the AlertDialog owns the view. The title is set
     * only when non-empty, and configureDialog can then adjust the builder before create().
     */
    protected Dialog createAlertDialog(Bundle savedInstanceState)
    {
        // Create a themed AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext, R.style.Theme_AlertDialog);
        View contentView = this.createContentView(LayoutInflater.from(themedContext), null, savedInstanceState);

        builder.setView(contentView);
        // Key events go to onKey, which passes back-key releases to onBackKeyPressed.
        builder.setOnKeyListener(this);

        if(!TextUtils.isEmpty(this.title))
        {
            builder.setTitle(this.title);
        }
        this.configureDialog(builder);
        Dialog dialog = builder.create();
        if(dialog != null && adjustForSoftInput)
        {
            // Clearing these two flags lets the window take focus for the input method;
            // SOFT_INPUT_STATE_VISIBLE then asks for the keyboard to be shown when the window
            // gains focus.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return dialog;
    }

    /**
     * Delegates back key releases to onBackKeyPressed()
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // Only ACTION_UP is passed on, so one back press reaches onBackKeyPressed once and not
        // twice; a false result leaves the dialog's default back handling in place.
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackKeyPressed();
    }

    protected Dialog createFragmentDialog(Bundle savedInstanceState)
    {
        // With no title the dialog drops its title area; setStyle must run before
        // super.onCreateDialog, which reads the style.
        this.setStyle(TextUtils.isEmpty(this.title) ? STYLE_NO_TITLE : STYLE_NORMAL, R.style.FragmentDialog);
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if(!TextUtils.isEmpty(this.title))
        {
            dialog.setTitle(this.title);
        }

        return dialog;
    }

    public abstract int getTitleResId();

    /**
     * Called from onCreateView for embedded and plain-dialog use, and from createAlertDialog with
     * a null container; savedInstanceState may be null.
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * The tag the fragment is shown under. Subclasses give it under one of four names
     * (getFragmentTag, onHomeSpotterError, getTitleText, getLogTag); each name asks the next, so
     * getFragmentTag returns whichever one a subclass overrides, and the class name when none is.
     */
    public String getFragmentTag()
    {
        return onHomeSpotterError();
    }

    public String onHomeSpotterError()
    {
        return getTitleText();
    }

    public String getTitleText()
    {
        return getLogTag();
    }

    public String getLogTag()
    {
        return getClass().getSimpleName();
    }

    public interface DialogHostListener
    {
        void onFragmentAttached();

        void onFragmentDetached();
    }

    // Alert helpers
    protected String getStringOrNull(int resid)
    {
        // Returns null instead of calling getString, which needs the fragment to be attached to an
        // activity.
        return this.getActivity() != null ? this.getString(resid) : null;
    }

    protected void showAlert(int titleResId, int messageResId)
    {
        this.showAlertWithFlag(titleResId, messageResId, false);
    }

    protected void showErrorAlert(int messageResId, boolean dismissable)
    {
        this.showAlertWithFlag(R.string.error, messageResId, dismissable);
    }

    protected void showAlertWithFlag(int titleResId, int messageResId, boolean dismissable)
    {
        // Either string may come back null when detached, and showAlertMessage then does nothing
        // because there is no activity.
        this.showAlertMessage(this.getStringOrNull(titleResId), this.getStringOrNull(messageResId), dismissable);
    }

    protected void showErrorMessage(String messageResId, boolean dismissable)
    {
        this.showAlertMessage(this.getStringOrNull(R.string.error), messageResId, dismissable);
    }

    /**
     * Shows an alert with a single OK button; when dismissable is true, OK also dismisses or pops
     * this fragment through dismissOrPop. Nothing is shown without an activity.
     */
    protected void showAlertMessage(String titleResId, String messageResId, final boolean dismissable)
    {
        final Activity activity = this.getActivity();
        if(activity != null)
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, R.style.Theme_AlertDialog);

            alertBuilder
                    .setTitle(titleResId)
                    .setMessage(messageResId)
                    .setNeutralButton(this.getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(dismissable)
                            {
                                dismissOrPop();
                            }
                        }
                    });

            alertDialog = alertBuilder.create();
            alertDialog.show();

            int color = getResources().getColor(R.color.primary_color);
            AppConfig.getInstance().tintDialog(getResources(), alertDialog, color);
        }
    }

    protected void showAlertResource(int titleResId, int messageResId)
    {
        Activity activity = getActivity();
        if(activity != null)
        {
            this.showMessageAlert(titleResId, activity.getString(messageResId));
        }
    }

    /**
     * Cannot be cancelled with back or an outside tap, so the only way out is OK, and OK always
     * opens the login screen.
     */
    protected void showMessageAlert(int titleResId, String messageResId)
    {
        final Activity activity = this.getActivity();
        if(activity != null)
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, R.style.Theme_AlertDialog);

            alertBuilder
                    .setTitle(titleResId)
                    .setMessage(messageResId)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            openLoginScreen();
                        }
                    })
                    .setCancelable(false);

            alertDialog = alertBuilder.create();
            alertDialog.show();

            int color = getResources().getColor(R.color.primary_color);
            AppConfig.getInstance().tintDialog(getResources(), alertDialog, color);
        }
    }

    protected void openLoginScreen()
    {
        if(getActivity() != null)
        {
            AppConfig config = AppConfig.getInstance();
            boolean chatEnabled = config.isEnabled("mraEnableChat");
            // The "mraEnableChat" flag decides which of the two login activities is started.
            Class targetActivityClass = chatEnabled ? ChatOnBoardingActivity.class : AgentLoginActivity.class;
            Intent loginIntent = new Intent(getActivity(), targetActivityClass);

            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Started for a result through the activity, so any result goes to the activity's
            // onActivityResult and not to this fragment.
            getActivity().startActivityForResult(loginIntent, 1);
        }
    }

    protected void configureDialog(AlertDialog.Builder builder)
    {
        // Override and configure as needed
    }

    @Override
    public void onDestroyView()
    {
        if(alertDialog != null)
        {
            alertDialog.dismiss();
        }

        // For a retained instance the dismiss message is cleared, so tearing down the view does
        // not dismiss the fragment as if the user had closed the dialog.
        if(getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * null turns off the screen-view report in onStart.
     */
    protected String getAnalyticsScreenName()
    {
        return null;
    }
}
