/*
 * Hosts a contact menu, a contact form and a fragment container, and switches between them when
 * ContactMenuOption events arrive on the app event bus while the view is visible. setVisibility
 * drives the lifecycle. Showing applies a pending or queued menu option, fills the form with agent
 * or agency details from preferences, and registers for events; hiding clears the menu selection,
 * dismisses the progress dialog and unregisters. Submissions are checked and then sent by a
 * background SendMessageTask, which shows a progress dialog followed by a result alert. Saved
 * state records which panels were visible, the selected option and whether a send was showing
 * progress.
 */
package com.aldevex.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.http.ContactHttpApi;
import com.aldevex.util.ViewUtils;

public class UserAccountView extends FrameLayout
        implements ContactFormView.ContactFormListener {
    ContactFormView contactForm;
    /**
     * Non-null while a sending dialog is up. SendMessageTask and restored state both assign it,
     * and onSaveInstanceState records whether it is set.
     */
    ProgressDialog progressDialog;
    /**
     * Filled from saved state during restore and consumed by the next onShown, where it takes
     * precedence over queuedMenuOption.
     */
    private ContactMenuOption pendingMenuOption;
    private ContactMenuOption queuedMenuOption;
    private View fragmentContainer;
    private ContactMenuView contactInfoView;

    public UserAccountView(Context context) {
        this(context, null, -1);
    }

    public UserAccountView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public UserAccountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    /**
     * The form reports submissions to onSubmit through the listener set here.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.view_user_account, this);


        // Get references to inflated views
        fragmentContainer = findViewById(R.id.user_account_fragment_container);
        contactInfoView = (ContactMenuView) findViewById(R.id.contact_info_view);
        contactForm = (ContactFormView) findViewById(R.id.contact_form);
        if (contactForm != null) {
            contactForm.setContactFormListener(this);
        }

        // Set contactUs icon
        ImageView logoImageView = (ImageView) findViewById(R.id.logo);
        if (logoImageView != null) {
            // Logo order: the configured resource id if it is nonzero, otherwise logo_contact,
            // otherwise logo when that lookup throws or returns null.
            int resourceId = AppConfig.getInstance().getResourceId("mraContactLogo");
            if (resourceId != 0) {
                logoImageView.setImageResource(resourceId);
            } else {
                Drawable logoDrawable = null;
                try {
                    logoDrawable = ContextCompat.getDrawable(getContext(), R.drawable.logo_contact);
                } catch (Exception e) {
                    // Ignore, use default image
                }
                if (logoDrawable == null) {
                    logoDrawable = ContextCompat.getDrawable(getContext(), R.drawable.logo);
                }
                logoImageView.setImageDrawable(logoDrawable);
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState(){
        Parcelable superState = super.onSaveInstanceState();
        ViewSavedState ss = new ViewSavedState(superState);
        // When contactInfoView is absent, contactInfoVisible stays false and selectedOption stays
        // null.
        ss.contactFormVisible = ((contactForm != null) && (contactForm.getVisibility() == View.VISIBLE));
        if (contactInfoView != null) {
            ss.selectedOption = contactInfoView.getSelectedButtonType();
            ss.contactInfoVisible = (contactInfoView.getVisibility() == View.VISIBLE);
        }
        ss.progressShowing = (progressDialog != null);
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only this class's own state is unpacked; any other parcel goes to super unchanged.
        if(!(state instanceof ViewSavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            ViewSavedState ss = (ViewSavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());

            if (ss.progressShowing) {
                // A send still running belongs to the previous view and cannot close this
                // dialog, so the reshown dialog can be cancelled.
                progressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.sending_message), true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                progressDialog = null;
                            }
                        });
            }
            if (contactForm != null) {
                contactForm.setVisibility(ss.contactFormVisible ? View.VISIBLE : View.GONE);
            }
            if (contactInfoView != null) {
                // The saved option is kept for onShown rather than applied here, so it is selected
                // once the view is shown.
                contactInfoView.clearSelection();
                pendingMenuOption = ss.selectedOption;
                contactInfoView.setVisibility(ss.contactInfoVisible ? View.VISIBLE : View.GONE);
            }
        }
    }


    public void setMyAccountMenu(boolean isMyAccount) {
        if (contactInfoView != null) {
            contactInfoView.setAgentMode(isMyAccount);
        }
    }

    /**
     * Both views gain the offset on top of their current top padding, so repeated calls add up.
     */
    public void padContentViews(int top) {
        View optionsView = findViewById(R.id.contact_options);
        if (optionsView != null) {
            int paddingTop = optionsView.getPaddingTop();
            paddingTop += top;

            optionsView.setPadding(optionsView.getPaddingLeft(), paddingTop, optionsView.getPaddingRight(), optionsView.getPaddingBottom());
        }

        View containersView = findViewById(R.id.view_containers);
        if (containersView != null) {
            int paddingTop = containersView.getPaddingTop();
            paddingTop += top;

            containersView.setPadding(containersView.getPaddingLeft(), paddingTop, containersView.getPaddingRight(), containersView.getPaddingBottom());
        }
    }


    /**
     * Raw AsyncTask: execute receives the String[] itself as its Object[] argument, which lets
     * doInBackground cast it back.
     */
    class SendMessageTask extends AsyncTask {
        private Context context;

        public SendMessageTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.sending_message));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        /**
         * Expects email, name and message in that order. Any exception from the API counts as a
         * failed send.
         */
        protected Boolean sendMessage(String ... params) {
            ContactHttpApi api = new ContactHttpApi();

            Boolean result = false;
            try {
                result = api.sendContactMessage(params[0], params[1], params[2]);
            } catch (Exception ex) {
                result = false;
            }
            return result;
        }

        /**
         * On success the form is reset and a thank-you alert is shown; on failure an error alert
         * is shown. Both alerts have a single close button.
         */
        protected void showResult(Boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if(context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                if(result) {
                    if (contactForm != null) {
                        contactForm.resetForm();
                    }
                    builder.setTitle(R.string.thank_you).setMessage("Thank you for sending us a message!");
                } else {
                    builder.setTitle(R.string.error).setMessage(R.string.there_was_an_error_sending_your_message);
                }
                builder.setNeutralButton(R.string.close, null);

                builder.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendMessage((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Boolean)o);
        }
    }

    /**
     * Example: with the primary-phone flag set, an empty office number and a stored cell number,
     * the cell number is used. Without the flag the cell number wins when present. An empty agent
     * name falls back to the default contact.
     */
    public void showAgentContact() {
        SharedPreferences prefs = BaseApplication.getAppPreferences();
        String agentName = prefs.getString("agentName", "");

        if (!TextUtils.isEmpty(agentName)) {
            String cellPhone = prefs.getString("agentCellPhone", "");
            String officePhone = prefs.getString("agentPhoneNumber", "");
            boolean usePrimaryPhone = AppConfig.getInstance().getBoolean("mraAgentBrandUsePrimaryPhone");
            String phoneNumber = usePrimaryPhone
                    ? (!TextUtils.isEmpty(officePhone) ? officePhone : cellPhone)
                    : !TextUtils.isEmpty(cellPhone) ? cellPhone : officePhone;
            showBrandedAgentContact(agentName, phoneNumber);
        } else {
            showDefaultContact();
        }
    }

    protected void setFormPhone(String phone) {
        if (contactForm != null) {
            contactForm.setPhoneNumber(phone);
        }
    }

    /**
     * Falls back to the default text when the form is missing or the name is empty. Otherwise the
     * name is formatted into the branded question string.
     */
    protected void showBrandedAgentContact(String name, String phoneNumber) {
        if ((contactForm != null) && !TextUtils.isEmpty(name)) {
            String questions = String.format(
                    getResources().getString(R.string.have_questions_branded_agent), name);

            contactForm.setQuestionsAndPhone(questions, phoneNumber);
        } else {
            showDefaultContact();
        }
    }

    /**
     * Uses the agency phone from AppConfig along with the generic question text.
     */
    public void showDefaultContact() {
        String questions = getResources().getString(R.string.have_questions);
        String phone = AppConfig.getInstance().getString("AgencyPhoneNumber");

        contactForm.setQuestionsAndPhone(questions, phone);
    }


    public void selectMenuOption(ContactMenuOption contactMenuOption) {
        if (contactInfoView != null) {
            contactInfoView.activateOption(contactMenuOption);
        }
    }

    public void deselectMenuOption(ContactMenuOption contactMenuOption) {
        if (contactInfoView != null) {
            contactInfoView.selectOption(contactMenuOption);
        }
    }

    public void clearMenuSelection() {
        if (contactInfoView != null) {
            contactInfoView.clearSelection();
        }
    }

    @Override
    public void onSubmit(String email, String name, String message) {
        // One empty field is enough to show the incomplete-form alert and send nothing.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(name) || TextUtils.isEmpty(message)) {
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.incomplete_form)
                    .setMessage(R.string.all_fields_required)
                    .setNeutralButton(R.string.ok, null)
                    .create();
            dialog.show();
        } else {
            SendMessageTask task = new SendMessageTask(getContext());
            // The array order, email, name and message, is the order sendMessage passes to the
            // API.
            task.execute(new String[]{email, name, message});
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            onShown();
        } else {
            onHidden();
        }
    }

    private void onShown() {
        final SharedPreferences prefs;

        // A restored option is selected and consumed; otherwise the queued option is activated and
        // cleared.
        if (pendingMenuOption != null) {
            if (contactInfoView != null) {
                contactInfoView.selectOption(pendingMenuOption);
            }
            pendingMenuOption = null;
        } else {
            selectMenuOption(queuedMenuOption);
            queuedMenuOption = null;
        }
        prefs = getContext().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        String role = prefs.getString("role", "");
        // The agent role leaves the form as it is. Other roles get the stored agent's name and
        // office phone when an agent id exists, and the agency phone otherwise.
        if (!"agent".equals(role)) {
            String agentId = prefs.getString("agentId", "");
            if (!TextUtils.isEmpty(agentId)) {
                String name = prefs.getString("agentName", "");
                String phone = prefs.getString("agentPhoneNumber", "");
                showBrandedAgentContact(name, phone);
            } else {
                if (contactForm != null) {
                    setFormPhone(AppConfig.getInstance().getString("AgencyPhoneNumber"));
                }
            }
        }
        AppEventBus.register(this);
    }

    /**
     * Undoes onShown: unregisters from the bus and removes the menu highlight.
     */
    private void onHidden() {
        clearMenuSelection();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        AppEventBus.unregister(this);
    }

    /**
     * Fragment-backed options share fragmentContainer and ContactUs uses the form. Any other
     * option is left to the screen that hosts this view, which gets the same event.
     */
    public void showOption(ContactMenuOption contactMenuOption) {
        View newContainer = null;
        switch (contactMenuOption) {
            case AgentRoster:
            case BookAShowing:
            case Favorites:
            case FindAnAgent:
            case MlsCarts:
            case MortgageCalculator:
            case MyContacts:
            case SavedSearches:
            case ShareApp:
                newContainer = fragmentContainer;
                break;
            case ContactUs:
                newContainer = contactForm;
                break;
            case SELECT_DEFAULT:
                newContainer = fragmentContainer;
                if (contactInfoView != null) {
                    contactInfoView.clearSelection();
                    contactInfoView.activateOption(null);
                }
                break;
            default:
                return;
        }
        // The first visible child of view_containers is taken as the panel now on screen.
        ViewGroup containers = (ViewGroup) findViewById(R.id.view_containers);
        View currentContainer = null;
        if (containers != null) {
            for (int i = 0; i < containers.getChildCount(); i++) {
                View child = containers.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    currentContainer = child;
                    break;
                }
            }
        }

        // Example: with the form showing, AgentRoster cross-fades from the form to
        // fragmentContainer. If the target is already on screen, it is only made visible.
        if (currentContainer != newContainer) {
            ViewUtils.crossFade(currentContainer, newContainer);
        } else if (newContainer != null) {
            newContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The contact menu's options, while this view is shown (registered in onShown).
     */
    public void onEventMainThread(ContactMenuOption contactMenuOption) {
        showOption(contactMenuOption);
    }

    /**
     * Parcel layout: the super state, then three flags written as 1 or 0 ints, then the serialized
     * option. The Parcel constructor reads them back in the same order.
     */
    static class ViewSavedState extends BaseSavedState {
        boolean contactFormVisible;
        boolean contactInfoVisible;
        boolean progressShowing;
        ContactMenuOption selectedOption;
        public static final Parcelable.Creator<ViewSavedState> CREATOR
                = new Parcelable.Creator<ViewSavedState>() {

            public ViewSavedState createFromParcel(Parcel in) {
                return new ViewSavedState(in);
            }

            public ViewSavedState[] newArray(int size) {
                return new ViewSavedState[size];
            }

        };

        ViewSavedState(Parcelable superState) {
            super(superState);
        }

        protected ViewSavedState(Parcel in) {
            super(in);
            contactFormVisible = in.readInt() == 1;
            contactInfoVisible = in.readInt() == 1;
            progressShowing = in.readInt() == 1;
            selectedOption = (ContactMenuOption)in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(contactFormVisible ? 1 : 0);
            out.writeInt(contactInfoVisible ? 1 : 0);
            out.writeInt(progressShowing ? 1 : 0);
            out.writeSerializable(selectedOption);
        }
    }
}
