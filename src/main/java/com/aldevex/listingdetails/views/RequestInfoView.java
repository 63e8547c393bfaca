package com.aldevex.listingdetails.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.listingdetails.tasks.RequestInfoTask;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.widgets.SlideLinearLayout;
import com.aldevex.widgets.ProgressTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

/**
 * Detail-page widget that builds the "Request More Info" and "Request a Showing" forms from
 * AppConfig row definitions. When both forms are configured, a two-tab header switches between
 * them. When only one is configured, a static title is shown with that form.
 */
public class RequestInfoView extends SlideLinearLayout {

    /**
     * These ids let setTabVisibility, showSuccessMessage and onRestoreInstanceState find the tab
     * wrappers, the form containers and the header again with findViewById.
     */
    static final int scrollContainerOne = R.id.request_scroll_container_one;
    static final int scrollContainerTwo = R.id.request_scroll_container_two;
    static final int moreInfoContainer = R.id.request_more_info_container;
    static final int showingContainer = R.id.request_a_showing_container;
    static final int headerViewContainer = R.id.header_view_container;

    /**
     * -1 means no date is chosen. Values 0 to 9 are day offsets from today and match the item ids
     * of the date menu.
     */
    int selectedDateIndex = -1;
    /**
     * Kept across instance-state save and restore so the showing tab can be reselected after
     * recreation.
     */
    boolean firstTabSelected = true;

    /**
     * Default Java constructor.
     *
     * @param context              The current context.
     * @param homeAnnotation       The home object. Used to read the listing id and MLS.
     * @param allowsScrollingForms Whether or not this view should be wrapped in a scrollview.
     * @param showsRequestInfo     Whether to show the "Request Information" form.
     * @param showsRequestShowing  Whether to show the "Request a Showing" form.
     * @param defaultDateIndex     Default date selection for the "Request a Showing" form.
     */
    public RequestInfoView(Context context, HomeAnnotation homeAnnotation, boolean allowsScrollingForms,
                           boolean showsRequestInfo, boolean showsRequestShowing, int defaultDateIndex) {
        super(context, null, 0);
        populateForms(homeAnnotation, allowsScrollingForms, showsRequestInfo, showsRequestShowing, defaultDateIndex);
    }

    /**
     * Adds form rows to this widget. This will either pare down the view to a single form, possibly
     * skipping the tabbed interface, or construct the view with a tabbed interface and two forms.
     *
     * @param homeAnnotation       The home.
     * @param allowsScrollingForms Whether or not to wrap the view in a scroll view.
     * @param showsRequestInfo     Whether to show the "Request Information" form.
     * @param showsRequestShowing  Whether to show the "Request a Showing" form
     * @param defaultDateIndex     The preselected date index.
     */
    @SuppressWarnings("unchecked")
    void populateForms(final HomeAnnotation homeAnnotation, boolean allowsScrollingForms,
                       boolean showsRequestInfo, boolean showsRequestShowing, int defaultDateIndex) {

        AppConfig appConfig = AppConfig.getInstance();
        // Either list may be null. A null list means that form is not shown, and with both null
        // the widget stays empty apart from its background.
        final ArrayList<Bundle> requestInfoWidgets = (ArrayList<Bundle>) appConfig.getList("mraRequestMoreInfoFormList");
        final ArrayList<Bundle> requestShowingWidgets = (ArrayList<Bundle>) appConfig.getList("mraRequestShowingFormList");

        setId(allowsScrollingForms ? R.id.request_widget_view_container_scrollable : R.id.request_widget_view_container);
        setOrientation(VERTICAL);

        // Only CHANGE_APPEARING is animated. When a tab's form becomes visible, its siblings slide
        // into place, while the form being shown or hidden switches instantly.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.disableTransitionType(LayoutTransition.CHANGING);
        layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        setLayoutTransition(layoutTransition);

        setBackgroundResource(R.drawable.bg_detail_widget_default);

        // Must be set before the rows are built, because createDateField reads it to prefill the
        // first date field.
        this.selectedDateIndex = defaultDateIndex;

        // Construct two forms.
        if (showsRequestInfo && requestInfoWidgets != null && showsRequestShowing && requestShowingWidgets != null) {

            // Both forms are built up front, and switching tabs only changes visibility. Text
            // entered in one tab therefore survives switching to the other.
            addView(createHeader(true, null));

            // The two containers get different ids, so a success message replaces only the form
            // that was submitted.
            ViewGroup infoContainerView = createFormContainer(RequestInfoView.moreInfoContainer);
            addFormRows(infoContainerView, requestInfoWidgets, homeAnnotation);

            ViewGroup showContainerView = createFormContainer(RequestInfoView.showingContainer);
            addFormRows(showContainerView, requestShowingWidgets, homeAnnotation);

            if (allowsScrollingForms) {
                ViewGroup scrollContainer = createScrollContainer(RequestInfoView.scrollContainerOne);
                scrollContainer.addView(infoContainerView);

                ViewGroup scrollContainerTwo = createScrollContainer(RequestInfoView.scrollContainerTwo);
                // The second form starts hidden because the header starts with the first tab
                // selected.
                scrollContainerTwo.setVisibility(View.GONE);
                scrollContainerTwo.addView(showContainerView);

                addView(scrollContainer);
                addView(scrollContainerTwo);
            } else {
                addView(infoContainerView);
                showContainerView.setVisibility(View.GONE);
                addView(showContainerView);
            }
        } else {
            // Determine data set and title to use.
            String title = null;
            // If neither form qualifies, widgetData stays null and nothing is added.
            ArrayList<Bundle> widgetData = null;

            if (showsRequestInfo && requestInfoWidgets != null) {
                title = "Request More Info";
                widgetData = requestInfoWidgets;
            } else if (showsRequestShowing && requestShowingWidgets != null) {
                title = "Request a Showing";
                widgetData = requestShowingWidgets;
            }

            if (widgetData != null) {

                addView(createHeader(false, title));

                // The single form reuses the moreInfoContainer id even when it is the showing
                // form. No tab switching happens in this layout.
                ViewGroup formContainer = createFormContainer(RequestInfoView.moreInfoContainer);
                addFormRows(formContainer, widgetData, homeAnnotation);

                if (allowsScrollingForms) {
                    ViewGroup scrollContainer = createScrollContainer(RequestInfoView.scrollContainerOne);
                    scrollContainer.addView(formContainer);
                    addView(scrollContainer);
                } else {
                    addView(formContainer);
                }
            }
        }
    }

    /**
     * Constructs a placeholder header title to identify form.
     * @param useTabbedInterface Show 2 tabs if true.
     * @param title Otherwise show 1 static title.
     * @return View
     */
    @SuppressWarnings("deprecation")
    View createHeader(boolean useTabbedInterface, String title) {
        View resultView;

        if (useTabbedInterface) {
            // attachToRoot is false; the caller adds the header with addView.
            ViewGroup headerContainer = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_detail_widget_request_header_tabbed, this, false);
            resultView = headerContainer;

            headerContainer.setId(RequestInfoView.headerViewContainer);
            final View btnMoreInfo = headerContainer.findViewById(R.id.btn_more_info);
            final View btnRequestShowing = headerContainer.findViewById(R.id.btn_request_showing);
            // At construction firstTabSelected is always true. A restored second tab is applied
            // afterwards through performClick.
            btnMoreInfo.setSelected(firstTabSelected);
            btnMoreInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already selected does nothing.
                    if (!v.isSelected()) {
                        btnRequestShowing.setSelected(false);
                        btnMoreInfo.setSelected(true);

                        RequestInfoView.this.setTabVisibility(true);
                        firstTabSelected = true;
                    }
                }
            });

            // The two tabs are always selected opposite to each other.
            btnRequestShowing.setSelected(btnMoreInfo.isSelected() ? false : true);
            btnRequestShowing.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!v.isSelected()) {
                        btnRequestShowing.setSelected(true);
                        btnMoreInfo.setSelected(false);

                        RequestInfoView.this.setTabVisibility(false);
                        firstTabSelected = false;
                    }
                }
            });
        } else {
            Resources resources = getResources();
            int margin = resources.getDimensionPixelSize(R.dimen.small_padding);

            LinearLayout.LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            TextView titleView = new TextView(getContext());
            // The plain title shares the header id but has no btn_request_showing child, so
            // restoring the second tab finds nothing to click here.
            titleView.setId(RequestInfoView.headerViewContainer);
            titleView.setLayoutParams(rowParams);
            titleView.setPadding(margin, margin, margin, margin);
            titleView.setText(title);
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_light_color));
            titleView.setTextSize(COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.small_text_size));
            titleView.setAllCaps(true);
            CalligraphyUtils.applyFontToTextView(titleView, Typeface.DEFAULT);

            resultView = titleView;
        }

        return resultView;
    }

    /**
     * Constructs a scroll view that is safe to add to the layout.
     *
     * @param viewId The view ID.
     * @return ViewGroup A ScrollView component.
     */
    ViewGroup createScrollContainer(int viewId) {
        LinearLayout.LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setId(viewId);
        scrollView.setLayoutParams(rowParams);

        return scrollView;
    }

    /**
     * Constructs a container to store form components.
     *
     * @param viewId The view ID.
     * @return ViewGroup A vertical LinearLayout component.
     */
    ViewGroup createFormContainer(int viewId) {
        LinearLayout.LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = getResources().getDimensionPixelSize(R.dimen.small_padding);

        LinearLayout formContainer = new LinearLayout(getContext());
        formContainer.setId(viewId);
        formContainer.setLayoutParams(rowParams);
        formContainer.setPadding(margin, margin, margin, margin);
        formContainer.setOrientation(VERTICAL);

        return formContainer;
    }

    /**
     * Iterates through the list of widget definitions and inflates views to the given container.
     *
     * @param container          Container holding the widgets.
     * @param widgets            Array of form field definitions.
     */
    void addFormRows(final ViewGroup container, List<Bundle> widgets, HomeAnnotation homeAnnotation) {
        for (Bundle widget : widgets) {
            addFormRow(container, widget, homeAnnotation);
        }
    }

    /**
     * Inspects the bundle data and uses it to construct and append a widget to the container.
     *
     * @param container          The container view.
     * @param widgetData         The UI properties in a Bundle.
     */
    void addFormRow(final ViewGroup container, Bundle widgetData, HomeAnnotation homeAnnotation) {
        String widgetType;
        View formComponent;
        String displayName;
        String urlParam;
        String groupName;
        String errorText;
        String placeholder;
        String savedValue;
        String validationRoutine;
        String preFillPref;

        boolean requireValue = false;
        int minLength = 0;

        // Keys read without a default come back null when absent from the definition.
        widgetType = widgetData.getString("widgetType");
        displayName = widgetData.getString("displayName", "");
        urlParam = widgetData.getString("urlParameter");
        groupName = widgetData.getString("groupName");
        errorText = widgetData.getString("errorText");
        placeholder = widgetData.getString("placeholderText", "");

        // A title row with an empty displayName is dropped entirely.
        if ("title".equalsIgnoreCase(widgetType) && !TextUtils.isEmpty(displayName)) {
            // Only a title that is the container's first child gets no top margin.
            boolean firstRow = container.getChildCount() == 0;
            formComponent = createTitle(getContext(), displayName, groupName, firstRow);
            container.addView(formComponent);
        } else if ("submitButton".equalsIgnoreCase(widgetType)) {
            formComponent = createSubmitButton(getContext(), container, displayName, urlParam, homeAnnotation);
            container.addView(formComponent);
        } else if (urlParam != null || "toggleGroup".equalsIgnoreCase(widgetType)) {
            preFillPref = widgetData.getString("preFillPrefName");
            // "LISTING_INFO" prefills from the listing itself and takes precedence over any stored
            // value.
            if (homeAnnotation != null && "LISTING_INFO".equals(preFillPref)) {
                savedValue = homeAnnotation.getInterestMessage();
            } else {
                savedValue = loadSavedValue(urlParam, preFillPref);
            }

            if ("toggleGroup".equalsIgnoreCase(widgetType)) {
                formComponent = new FormToggleGroupField(getContext(), errorText, groupName);
            } else if ("date".equalsIgnoreCase(widgetType) || "time".equalsIgnoreCase(widgetType)) {
                formComponent = createDateField(getContext(), displayName, errorText, "time".equalsIgnoreCase(widgetType));
            } else {
                int lines = 1;
                if ("multiline".equalsIgnoreCase(widgetType)) {
                    lines = 3;
                }

                // Only text fields receive savedValue. Date and toggle fields always start
                // unfilled by stored data.
                formComponent = createTextField(getContext(), placeholder, errorText, savedValue, lines);
            }

            if (formComponent != null) {
                if (formComponent instanceof FormRowView) {
                    FormRowView formRowView = (FormRowView) formComponent;

                    formRowView.setUrlParam(urlParam);

                    if (urlParam != null) {
                        // The id combines the parameter hash with the container id. The same
                        // parameter therefore gets distinct ids in the info and showing forms, and
                        // their saved view states do not collide.
                        formRowView.setId(urlParam.hashCode() + container.getId());
                    }

                    // Validation.
                    validationRoutine = widgetData.getString("validationRoutine");
                    // Bundle returns false and 0 when these keys are missing, so such fields are
                    // optional with no minimum length.
                    requireValue = widgetData.getBoolean("requireValue");
                    minLength = widgetData.getInt("minValueLength");
                    formRowView.configure(validationRoutine, minLength, requireValue);

                    // Keyboard.
                    String keyboardType = widgetData.getString("inputType");
                    String autocorrectionType = widgetData.getString("autoCorrectType");
                    String capitalizationType = widgetData.getString("capType");
                    // Flags are merged into the field's current input type rather than replacing
                    // it.
                    int inputProperties = formRowView.getInputType();
                    inputProperties = applyInputTypeFlags(inputProperties, keyboardType, autocorrectionType, capitalizationType);
                    formRowView.setInputType(inputProperties);

                    String returnKeyType = widgetData.getString("returnKeyType");
                    int imeProperties = formRowView.getImeOptions();
                    imeProperties = applyImeFlags(imeProperties, returnKeyType);
                    formRowView.setImeOptions(imeProperties);
                }

                container.addView(formComponent);
            }
        }
    }

    /**
     * Constructs a form section title.
     *
     * @param context   The view's context.
     * @param text      The title text.
     * @param group     The group param is used to determine row behavior. Used for AGENT_INFO.
     * @param isSection True if this is the first row of the form; it then gets no top margin.
     * @return View A title view.
     */
    @SuppressWarnings("deprecation")
    View createTitle(Context context, String text, String group, boolean isSection) {
        Resources resources;
        LinearLayout.LayoutParams rowParams;

        resources = getResources();
        rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The first row of a form sits flush with the container padding; later titles get
        // normal_padding above them.
        rowParams.topMargin = isSection ? 0 : resources.getDimensionPixelSize(R.dimen.normal_padding);
        rowParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.x_small_padding);

        TextView titleView = new TextView(context);
        titleView.setLayoutParams(rowParams);
        titleView.setText(text);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.default_text_color));
        titleView.setTextSize(COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.small_text_size));
        CalligraphyUtils.applyFontToTextView(titleView, Typeface.DEFAULT_BOLD);

        // The agent group title is hidden when the app is branded.
        if (AgentBranding.isAppBranded() && "agent".equalsIgnoreCase(group)) {
            titleView.setVisibility(GONE);
        }

        return titleView;
    }

    /**
     * Constructs a user input field.
     *
     * @param context Application context
     * @param hintText The placeholder that hints the user's needed input.
     * @param errorText Warning error text that must be fixed before submitting the form.
     * @param savedValue This value is auto-filled and can be saved by the user to prevent gratuitous
     *                   form completion between sessions.
     * @param lineCount The number for lines that the field should display.
     * @return View A field to receive user input.
     */
    View createTextField(Context context, String hintText, String errorText, String savedValue, int lineCount) {
        LinearLayout.LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.small_padding);

        FormUserInputField inputField = new FormUserInputField(context);
        inputField.setLayoutParams(rowParams);
        inputField.setHint(hintText);
        inputField.setLines(lineCount);
        inputField.setErrorText(errorText);

        // An empty or null saved value leaves the hint visible.
        if (!TextUtils.isEmpty(savedValue)) {
            inputField.setText(savedValue);
        }

        return inputField;
    }

    /**
     * Constructs a field that displays a date input menu when clicked.
     *
     * @param context Application context.
     * @param displayName The placeholder that hints the user's needed input.
     * @param errorText Warning error text that must be fixed before submitting the form.
     * @param isTime If true then time options are displayed instead of the next several days.
     * @return View A field to receive user input.
     */
    View createDateField(Context context, String displayName, String errorText, final boolean isTime) {
        LinearLayout.LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.small_padding);

        final FormDateField field = new FormDateField(context);
        field.setLayoutParams(rowParams);
        field.setText(displayName);
        field.setErrorText(errorText);
        field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = createDateMenu(field, isTime);
                menu.show();
            }
        });

        // The upper bound 10 matches the ten days offered by createDateMenu. Time fields and
        // out-of-range indexes keep displayName as placeholder text.
        if (!isTime && selectedDateIndex > -1 && selectedDateIndex < 10) {
            field.setText(formatDateOffset(selectedDateIndex));
            field.setOptionHasBeenSelected(true);
        }

        return field;
    }

    /**
     * Shows when a menu triggering date field is clicked. Shows the next ten days as menu options.
     *
     * @param anchor The field's view forms. This is where the menu should anchor.
     * @param isTime If true, then time options are displayed instead of the next several days.
     * @return PopupMenu The menu to show.
     */
    @SuppressWarnings("NewApi")
    PopupMenu createDateMenu(FormDateField anchor, boolean isTime) {
        final FormDateField field = anchor;
        final PopupMenu popup;

        String[] items = null;
        Menu menu;

        // The PopupMenu constructor that takes a gravity exists only from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popup = new PopupMenu(getContext(), anchor, Gravity.END);
        } else {
            popup = new PopupMenu(getContext(), anchor);
        }

        menu = popup.getMenu();
        menu.clear();

        if (isTime) {
            items = new String[3];
            items[0] = "Morning";
            items[1] = "Midday";
            items[2] = "Evening";
        } else {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());

            items = new String[10];

            // Item i is today plus i days, for example index 0 is today and index 3 is three days
            // ahead.
            for (int index = 0; index < 10; index++) {
                items[index] = sdf.format(calendar.getTime());
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        for (int i = 0; i < items.length; i++) {
            // Each item id is its list position, so for the date menu the id is the day offset
            // that formatDateOffset accepts. All items share one order value, so they appear in
            // insertion order.
            menu.add(Menu.FIRST, i, Menu.FIRST, items[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                field.setText(item.getTitle());
                field.setOptionHasBeenSelected(true);
                // This runs for the time menu too, where ids are 0 to 2.
                selectedDateIndex = item.getItemId();

                popup.dismiss();

                return false;
            }
        });

        return popup;
    }

    /**
     * Builds a component that the user can use to submit the form.
     *
     * @param context The view's context.
     * @param form The container view that wraps all of the form's field components.
     * @param text Text to display inside the button.
     * @param formType The form type; "request_showing" marks the form as a showing request.
     * @param homeAnnotation Contains Home objects identity details.
     * @return View
     */
    View createSubmitButton(Context context, final ViewGroup form, final String text, final String formType,
                            final HomeAnnotation homeAnnotation) {
        Resources resources = getResources();
        int padding = resources.getDimensionPixelSize(R.dimen.normal_padding);
        // A form with a submit button requires a non-null homeAnnotation, since it is dereferenced
        // when the button is built.
        final int mlsId = homeAnnotation.getMlsId();
        final String mls = homeAnnotation.getMls();

        LinearLayout.LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = padding;
        rowParams.bottomMargin = padding;

        // formType is the submit row's urlParameter from the definition.
        final boolean isShowingRequest = "request_showing".equalsIgnoreCase(formType);
        final ProgressTextView button = new ProgressTextView(context);
        button.setLayoutParams(rowParams);
        button.setBackgroundResource(R.drawable.bg_themed_button);
        button.setPadding(padding, padding, padding, padding);
        button.setText(text);
        button.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        button.setTextSize(COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.details_widget_text_size));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Map<String, String> values;
                final int formId;

                values = collectFormValues(form);
                // With any invalid field the submit stops here. Fields are already flagged, and
                // the button stays enabled so the user can retry.
                if (values == null) {
                    return;
                }
                // The container id is captured now so the success message replaces exactly this
                // form.
                formId = form.getId();

                // Shows progress and blocks repeated taps while the request is running.
                button.updateLoadingState(true, "Submitting Form...");
                button.setClickable(false);

                KeyboardHelper.hideKeyboard(button);

                RequestInfoTask task = new RequestInfoTask(mlsId, mls, isShowingRequest, values,
                        new RequestInfoTask.Listener() {

                            @Override
                            public void onSuccess() {
                                // Values are stored only after a successful submission, never on
                                // error.
                                RequestInfoView.this.savePreferences(values);
                                RequestInfoView.this.showSuccessMessage(formId);

                                HsAnalytics.logEvent("ldp",
                                        (isShowingRequest ? "request showing" : "request information"),
                                        null, (isShowingRequest ? "RequestAShowingSuccessfullySubmitted" : "RequestInfoSuccessfullySubmitted"),
                                        null, homeAnnotation);
                            }

                            @Override
                            public void onError(Exception error) {
                                button.updateLoadingState(false, text);
                                button.setClickable(true);

                                AlertDialog.Builder builder;
                                builder = new AlertDialog.Builder(RequestInfoView.this.getContext());
                                builder.setTitle("Error");
                                builder.setMessage(error.getMessage());
                                builder.setPositiveButton("Ok", null);
                                builder.show();
                            }
                        });
                task.execute();
            }
        });

        return button;
    }

    /**
     * Collects the values from valid form fields. Validity is determined by the field the specific
     * implementation of the {@link FormRowView} interface.
     *
     * @param form The form to read.
     * @return Map Only valid forms produce a result.
     */
    Map<String, String> collectFormValues(ViewGroup form) {
        int fieldCount;
        fieldCount = form.getChildCount();

        boolean allValid = true;
        Map<String, String> results;
        results = new HashMap<String, String>();

        for (int index = 0; index < fieldCount; index++) {
            View view = form.getChildAt(index);

            // Non-FormRowView children, such as titles and the submit button, are neither
            // validated nor collected.
            if (view != null && view instanceof FormRowView) {
                boolean valid = ((FormRowView) view).isValid();

                if (valid) {
                    Pair<String, String> keyValuePair = ((FormRowView) view).getUrlParamAndValue();

                    if (keyValuePair != null) {
                        // If two rows share a parameter, the later row's value wins.
                        results.put(keyValuePair.first, keyValuePair.second);
                    }
                }

                ((FormRowView) view).setHasError(!valid);
                allValid &= valid;
            }
        }

        // A partial result is never returned. One invalid field yields null.
        if (!allValid) {
            results = null;
        }

        return results;
    }

    /**
     * Allows the tab views to be toggled when use of the tabbed interface is active.
     *
     * @param showFirstTab Determines which form to show. If true, the correct form is the first
     *                     notated, so it appears on the left in the tab header.
     */
    void setTabVisibility(boolean showFirstTab) {

        // The scroll wrappers exist only when scrolling forms were requested. Otherwise the form
        // containers themselves are toggled.
        View scrollView = findViewById(RequestInfoView.scrollContainerOne);
        if (scrollView != null) {
            scrollView.setVisibility(showFirstTab ? View.VISIBLE : View.GONE);
        } else {
            View formView = findViewById(RequestInfoView.moreInfoContainer);
            if (formView != null) {
                formView.setVisibility(showFirstTab ? View.VISIBLE : View.GONE);
            }
        }

        scrollView = findViewById(RequestInfoView.scrollContainerTwo);
        if (scrollView != null) {
            scrollView.setVisibility(!showFirstTab ? View.VISIBLE : View.GONE);
        } else {
            View formView = findViewById(RequestInfoView.showingContainer);
            if (formView != null) {
                formView.setVisibility(!showFirstTab ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Replaces a form with a success message after submission.
     *
     * @param formId The ID of the form component. This value is also assigned to the views layout
     *               container and can be searched for.
     */
    void showSuccessMessage(int formId) {

        View formView;
        formView = findViewById(formId);

        // The container itself is kept and only its children are replaced, so it keeps its id and
        // position in the layout.
        if (formView != null && formView instanceof ViewGroup) {
            ((ViewGroup) formView).removeAllViews();

            // The static View.inflate with a root attaches the success layout into formView.
            RequestInfoView.this.inflate(getContext(),
                    R.layout.view_detail_widget_request_success,
                    (ViewGroup) formView);
        }
    }

    /**
     * Getter for the selected date index. The date index indicates the position of a selected date
     * in the options from {@link RequestInfoView#createDateMenu(FormDateField, boolean)}.
     *
     * @return int
     */
    public int getSelectedDateIndex() {
        return selectedDateIndex;
    }

    /**
     * Generates a date label from an offset from today's date.
     *
     * @param duration The number of days ahead from today.
     * @return String A date label.
     */
    String formatDateOffset(int duration) {
        // Uses the same pattern and locale as the date menu, so a preselected label matches the
        // menu item for the same offset.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());

        calendar.add(Calendar.DAY_OF_YEAR, duration);

        return sdf.format(calendar.getTime());
    }

    /**
     * Fetches the locally stored value for the give property.
     *
     * @param urlParam       The key that identifies the value.
     * @param preFillPrefKey Helper key that refers to the user's information (global auto-fill data).
     * @return String The stored value.
     */
    String loadSavedValue(String urlParam, String preFillPrefKey) {
        SharedPreferences preferences = BaseApplication.getAppPreferences();
        // A value stored from this field's earlier submission wins over the shared profile values
        // below.
        String preference = preferences.getString("requestFormPreference_" + urlParam, null);

        if (TextUtils.isEmpty(preference)) {
            if ("firstName".equalsIgnoreCase(preFillPrefKey)) {
                preference = preferences.getString("firstName", null);
            } else if ("lastName".equalsIgnoreCase(preFillPrefKey)) {
                preference = preferences.getString("lastName", null);
            } else if ("email".equalsIgnoreCase(preFillPrefKey)) {
                preference = preferences.getString("email", null);
            } else if ("phone".equalsIgnoreCase(preFillPrefKey)) {
                // The "phone" prefill reads the "requestPhone" key, not "phone".
                preference = preferences.getString("requestPhone", null);
            } else {
                // Unknown or null prefill keys give no value.
                preference = null;
            }
        }

        return preference;
    }

    /**
     * Stores valid values for a successfully submitted form. This process is meant to help the user
     * avoid gratuitously filling out the form more than once. Stored values are removed for
     * parameters that were submitted empty.
     *
     * @param values Collection of parameter values pairs. The parameter prefixes the stored value.
     */
    void savePreferences(Map<String, String> values) {
        SharedPreferences.Editor editor;
        editor = BaseApplication.getAppPreferences().edit();

        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Submitting a field empty deletes its stored value, so the next form falls back to
            // the profile prefill.
            if (!TextUtils.isEmpty(value)) {
                editor.putString("requestFormPreference_" + key, value);
            } else {
                editor.remove("requestFormPreference_" + key);
            }
        }

        editor.apply();
    }

    /**
     * Removes stored request form info.
     */
    public static void clearSavedPreferences() {
        Map<String, ?> preferences;
        List<String> allKeys;

        // Only keys with the request-form prefix are removed. Profile keys such as firstName,
        // lastName, email and requestPhone stay.
        preferences = BaseApplication.getAppPreferences().getAll();
        allKeys = new ArrayList<String>();

        for (Map.Entry<String, ?> entry : preferences.entrySet()) {
            String key = entry.getKey();
            if (key != null && key.startsWith("requestFormPreference_")) {
                allKeys.add(key);
            }
        }

        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        for (String key : allKeys) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Applies custom bitwise input type flags to a existing flags integer.
     *
     * @param flagSet The existing flag set to update.
     * @param keyboardType default, email, number, name, password, phone
     * @param autocorrectionType yes, no are possible to determine the auto-correction.
     * @param capitalizationType none, sentences, words
     * @return int A flag set with new values.
     */
    int applyInputTypeFlags(int flagSet, String keyboardType, String autocorrectionType,
                            String capitalizationType) {
        // A null or "default" keyboard type means plain text. An unknown type leaves the class
        // bits untouched.
        if (keyboardType == null || keyboardType.equalsIgnoreCase("default")) {
            flagSet |= InputType.TYPE_CLASS_TEXT;
        } else if (keyboardType.equalsIgnoreCase("email")) {
            flagSet |= (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (keyboardType.equalsIgnoreCase("number")) {
            flagSet |= InputType.TYPE_CLASS_NUMBER;
        } else if (keyboardType.equalsIgnoreCase("name")) {
            flagSet |= (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        } else if (keyboardType.equalsIgnoreCase("password")) {
            flagSet |= (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (keyboardType.equalsIgnoreCase("phone")) {
            flagSet |= InputType.TYPE_CLASS_PHONE;
        }

        // A missing setting turns auto-correction off, not on.
        if (autocorrectionType == null || autocorrectionType.equalsIgnoreCase("no")) {
            flagSet &= ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        } else if (autocorrectionType.equalsIgnoreCase("yes")) {
            flagSet |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }

        // A missing setting clears all capitalisation flags. Unknown values leave them as they
        // were.
        if (capitalizationType == null || capitalizationType.equalsIgnoreCase("none")) {
            flagSet &= ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else if (capitalizationType.equalsIgnoreCase("words")) {
            flagSet |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        } else if (capitalizationType.equalsIgnoreCase("sentences")) {
            flagSet |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }

        return flagSet;
    }

    /**
     * Applies keyboard-action flags changes to a collection of flags.
     *
     * @param currentFlags The flags to update.
     * @param returnKeyType next, done are possible.
     * @return int A collection with updated flags.
     */
    int applyImeFlags(int currentFlags, String returnKeyType) {
        // A missing return key type means Next. Unknown values leave the IME options unchanged.
        if (returnKeyType == null || returnKeyType.equalsIgnoreCase("next")) {
            currentFlags |= EditorInfo.IME_ACTION_NEXT;
        } else if (returnKeyType.equalsIgnoreCase("done")) {
            currentFlags |= EditorInfo.IME_ACTION_DONE;
        }

        return currentFlags;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The parent state is wrapped in a Bundle with the tab flag, and onRestoreInstanceState
        // unwraps it in the same shape.
        Parcelable parcelable = super.onSaveInstanceState();
        Bundle state = new Bundle();

        state.putParcelable("superState", parcelable);
        state.putBoolean("firstTabSelected", firstTabSelected);

        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            firstTabSelected = bundle.getBoolean("firstTabSelected");
            // Clicking the button reuses the tab handler, so selection, form visibility and the
            // flag all switch together.
            if (!firstTabSelected) {
                View header = findViewById(RequestInfoView.headerViewContainer);
                if (header != null) {
                    View requestButton = header.findViewById(R.id.btn_request_showing);
                    if (requestButton != null) {
                        requestButton.performClick();
                    }
                }
            }

            // The parent must receive its own state, not the wrapper Bundle.
            state = bundle.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }
}
