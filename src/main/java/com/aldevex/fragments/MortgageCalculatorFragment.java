/*
 * Runs a mortgage calculator in a dialog fragment, where each input row pairs an edit text with a
 * slider and every change updates a monthly payment, its breakdown and a graph. onCreate fills the
 * starting values from saved state, from the arguments or from values LoanCalculator has stored,
 * and createContentView inflates rootView and sets up the scroller, checkboxes, advanced rows and
 * disclaimer. initCalculator then binds the rows and runs the first recalculate after layout.
 * Change listeners save each value through LoanCalculator and call recalculate, which reads every
 * row back from rootView. The scroll listeners shrink or stretch the graph and swap in a pinned
 * copy of the details.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.WebPageEvent;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.LoanCalculator;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.MortgageCalculatorDetailsView;
import com.aldevex.widgets.MortgageCalculatorEditText;
import com.aldevex.widgets.MortgageCalculatorGraphView;
import com.aldevex.widgets.MortgageCalculatorRow;
import com.aldevex.widgets.MortgageCalculatorScrollView;

import java.io.Serializable;

/**
 * Implements OnScrollChangedListener so that scrolling can pin the details and scale the graph,
 * and OnLinkClickListener so that links in the disclaimer text can open a web page.
 */
public class MortgageCalculatorFragment extends BaseDialogFragment implements ViewTreeObserver.OnScrollChangedListener, LinkSpan.OnLinkClickListener {
    public static final String TAG = MortgageCalculatorFragment.class.getSimpleName();

    /**
     * Loan term in years, shown through the term plurals. It comes from LoanCalculator storage or
     * saved state, and the loan term dialog changes it.
     */
    protected int loanTerm;
    /**
     * Starting values that the rows are seeded with on first binding. Once the rows are bound, the
     * rows hold the live values and recalculate reads them, not this object.
     */
    private CalculatorInputs inputs = new CalculatorInputs();
    protected boolean hideTitle = false;

    /**
     * Whether the advanced rows are expanded. show/hideAdvancedOptions keep it in step, and it is
     * saved so the same state can be restored.
     */
    protected boolean advancedOptions = false;
    protected MortgageCalculatorScrollView scrollView;
    protected MortgageCalculatorGraphView graphView;
    protected MortgageCalculatorDetailsView detailsView;
    private MortgageCalculatorDetailsView staticDetailsView;
    /**
     * Top of the scrolling details view, used by animateGraph as the graph's resting height. A
     * value of 0 makes animateGraph use the graph's current height instead.
     */
    private float detailsTop = 0;
    protected View rootView;
    /**
     * When true, focus on the tax or insurance rows clears focus instead of showing the
     * dollars/percentage switch.
     */
    protected boolean suppressKeypad = false;
    /**
     * Set while the scroll view reports an overscroll drag and cleared when the drag ends. While
     * set, updateGraphAnimation ignores ordinary scroll changes so they do not undo the stretch.
     */
    protected boolean overScrolling = false;
    /**
     * Lets each filter event be logged at most once for this instance. Its initialized flag also
     * keeps events from being logged during setup and recalculation.
     */
    protected AnalyticsFlags analyticsFlags = new AnalyticsFlags();

    /**
     * Called by the dollars and percentage buttons of the type switch so the focused row can
     * change its primary entry type.
     */
    protected interface Callback {
        void onCurrencySelected();
        void onPercentageSelected();
    }

    /**
     * One flag per tracked input, set after that input's first filter event. The flags are not
     * saved, so a new fragment instance logs again.
     */
    class AnalyticsFlags {
        boolean initialized = false;
        boolean downPaymentTracked = false;
        boolean propertyPriceTracked = false;
        boolean interestRateTracked = false;
        boolean loanTermTracked = false;
        boolean propertyTaxesTracked = false;
        boolean homeInsuranceTracked = false;
        boolean hoaDuesTracked = false;
        boolean mortgageInsuranceTracked = false;
        boolean cmhcTracked = false;
    }

    /**
     * Serializable so the whole object can go into the saved-state Bundle under "inputs". Percent
     * fields are on a 0–100 scale, and an amount of 0 for taxes or insurance means the row uses
     * the percent.
     */
    static class CalculatorInputs implements Serializable {
        String mlsNumber;
        int propertyPrice;
        double downPaymentAmount;
        double downPaymentPercent;
        double interestRate;
        double propertyTaxesPercent;
        double homeInsurancePercent;
        int hoaDues;
        double propertyTaxesAmount;
        double homeInsuranceAmount;
    }

    /**
     * Same as the two-argument form with the title left visible.
     */
    public static MortgageCalculatorFragment newInstance(HomeAnnotation ha) {
        return newInstance(ha, false);
    }

    /**
     * Writes the listing's number and price into the arguments, along with values from
     * LoanCalculator under the "hoaDues" and "propertyTaxes" keys. onCreate later uses the
     * presence of these keys to decide between listing values and stored ones. A null listing
     * leaves only hideTitle, so onCreate falls back to stored values.
     */
    public static MortgageCalculatorFragment newInstance(HomeAnnotation ha, boolean hideTitle) {
        MortgageCalculatorFragment fragment = new MortgageCalculatorFragment();
        Bundle args = new Bundle();
        if (ha != null) {
            args.putString("mlsNumber", ha.getMls());
            args.putInt("propertyPrice", ha.getPrice());
            args.putInt("hoaDues", LoanCalculator.getRoundedPrice(ha));
            args.putDouble("propertyTaxes", LoanCalculator.getDownPaymentPercent(ha));
        }
        args.putBoolean("hideTitle", hideTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores or builds the starting inputs before any view exists. Views cannot be read here, so
     * the rows are seeded later from inputs in the bind methods.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On restore the starting values (with the price last shown), term, listing number,
        // advanced state and title flag are read back.
        if (savedInstanceState != null) {
            // The price is overwritten just below with the amount the price row showed at save
            // time, which onSaveInstanceState stored as a double.
            inputs = (CalculatorInputs) savedInstanceState.getSerializable("inputs");
            inputs.propertyPrice = (int) savedInstanceState.getDouble("propertyPrice");
            loanTerm = savedInstanceState.getInt("loanTerm");
            inputs.mlsNumber = savedInstanceState.getString("mlsNumber");
            advancedOptions = savedInstanceState.getBoolean("advancedOptions");
            hideTitle = savedInstanceState.getBoolean("hideTitle");
        } else {
            // A missing arguments Bundle is swapped for an empty one, so every key check below
            // simply takes the stored-value branch.
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
            }
            hideTitle = args.getBoolean("hideTitle");
            String mlsNumber = args.getString("mlsNumber");
            if (mlsNumber == null) {
                mlsNumber = "";
            }
            advancedOptions = false;

            // Amounts start at 0 so the tax and insurance rows default to percentages unless a
            // branch below sets an amount.
            inputs.propertyTaxesAmount = 0;
            inputs.homeInsuranceAmount = 0;
            // A freshly created inputs has a null number, so this branch runs on a fresh create
            // even when the argument is missing and mlsNumber is the empty string.
            if (!mlsNumber.equals(inputs.mlsNumber)) {
                // A price argument wins, and otherwise the last saved price is used.
                inputs.propertyPrice = args.getInt("propertyPrice", LoanCalculator.loadPropertyPrice(getActivity()));
                loanTerm = LoanCalculator.loadLoanTerm(getActivity());
                inputs.downPaymentAmount = LoanCalculator.loadDownPaymentAmount(getActivity());
                inputs.downPaymentPercent = LoanCalculator.loadDownPayment(getActivity());
                inputs.interestRate = LoanCalculator.loadInterestRate(getActivity());
                // With a listing rate the dollar amount is derived from the price, for example 1.2
                // percent of 400000 is 400000 * 1.2 / 100 = 4800. Without one, a saved amount is
                // used, and the default rate applies only when that saved amount is 0.
                if (args.containsKey("propertyTaxes")) {
                    inputs.propertyTaxesPercent = args.getDouble("propertyTaxes");
                    inputs.propertyTaxesAmount = inputs.propertyTaxesPercent * inputs.propertyPrice / 100;
                } else {
                    inputs.propertyTaxesAmount = LoanCalculator.loadPropertyTax(getActivity());
                    if (inputs.propertyTaxesAmount == 0) {
                        inputs.propertyTaxesPercent = LoanCalculator.defaultMarginRate();
                    }
                }
                // When arguments came from a listing, insurance always starts at the default rate
                // with no fixed amount. Otherwise the saved amount is used, with the default rate
                // only as a fallback when it is 0.
                if (args.containsKey("mlsNumber")) {
                    inputs.homeInsurancePercent = LoanCalculator.defaultInsuranceRate();
                } else {
                    inputs.homeInsuranceAmount = LoanCalculator.loadHomeOwnersInsurance(getActivity());
                    if (inputs.homeInsuranceAmount == 0) {
                        inputs.homeInsurancePercent = LoanCalculator.defaultInsuranceRate();
                    }
                }
                if (args.containsKey("hoaDues")) {
                    inputs.hoaDues = args.getInt("hoaDues");
                } else {
                    inputs.hoaDues = LoanCalculator.loadHoaDues(getActivity());
                }
                inputs.mlsNumber = mlsNumber;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The listing number and price are also written as separate keys because onCreate reads
        // them back separately and overrides the copies inside inputs.
        outState.putSerializable("inputs", inputs);
        outState.putInt("loanTerm", loanTerm);
        outState.putString("mlsNumber", inputs.mlsNumber);
        outState.putBoolean("advancedOptions", advancedOptions);
        // Reads the live price from the price row, so rootView must still exist when state is
        // saved.
        outState.putDouble("propertyPrice", getPropertyPrice());
        outState.putBoolean("hideTitle", hideTitle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // In alert style the rows are bound again on every start, with firstLoad true, so values
        // are re-seeded from inputs.
        if (isAlertStyle()) {
            initCalculator(true);
        }
        // Run again here because the config link may not have been available when the view was
        // first created.
        setupDisclaimer();
    }
    /**
     * Binds all rows and schedules one recalculate for after the next layout, when the rows and
     * graph have real sizes. Does nothing when the view has not been created.
     */
    private void initCalculator(final boolean firstLoad) {
        if (rootView != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Passes true so the graph takes its first portions without animating, and the
                    // listener then removes itself so this runs only once.
                    recalculate(true);
                    if (Build.VERSION.SDK_INT >= 16) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
            // firstLoad true configures and seeds every row from inputs, while false only
            // re-attaches listeners to the rows as they are.
            bindRows(firstLoad);
            if (firstLoad) {
                HsAnalytics.sendScreenView("mortgage calculator");
            }
            // Set only after binding, so the value changes caused by seeding the rows do not log
            // filter events.
            analyticsFlags.initialized = true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null saved state means a fresh view whose rows must be seeded. On restore the rows
        // keep the values the views brought back.
        initCalculator(savedInstanceState == null);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mortgage_calculator, container, false);

        // styles
        if (isAlertStyle() || !BaseApplication.isTablet() || hideTitle) {
            View header = rootView.findViewById(R.id.view_header);
            if (header != null) {
                header.setVisibility(View.GONE);
            }
        }

        setupScroller();
        setupInsuranceCheckboxes();
        setupAdvancedOptions();
        setupDisclaimer();

        staticDetailsView = (MortgageCalculatorDetailsView) rootView.findViewById(R.id.mc_details_static);
        detailsView = (MortgageCalculatorDetailsView) rootView.findViewById(R.id.mc_details_scroller);
        // The view has not been laid out yet, so its top is normally 0 here. animateGraph then
        // falls back to the graph's height.
        detailsTop = detailsView.getTop();
        graphView = (MortgageCalculatorGraphView) rootView.findViewById(R.id.graph_view);

        // Premium mode relabels the term as an amortization period and the hoa row as strata fees.
        // setupInsuranceCheckboxes and showLoanTermDialog also branch on premium.
        if (LoanCalculator.getInstance().isPremium()) {
            ((TextView)rootView.findViewById(R.id.loan_term_label)).setText(R.string.amortization_period);
            ((TextView)((MortgageCalculatorRow)rootView
                    .findViewById(R.id.hoa_dues))
                    .findViewById(R.id.mc_row_label))
                    .setText(R.string.strata_fees);
        }

        return rootView;
    }

    @Override
    protected Dialog createAlertDialog(Bundle bundle) {
        Dialog alert = super.createAlertDialog(bundle);
        // The window can be null, so the resize mode is set only when it exists. Resizing lets the
        // content shrink above the soft keyboard.
        if (alert.getWindow() != null) {
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return alert;
    }

    @Override
    public void onLinkClick(String href) {
        // The event is posted only while attached to an activity, so a late click after detaching
        // opens nothing.
        if (getActivity() != null) {
            AppEventBus.postEvent(new WebPageEvent(href, R.string.disclaimer));
        }
    }

    /**
     * Once the scroll passes the graph height, the pinned details copy is shown. The scrolling
     * copy is hidden 100 ms later, and only if the scroll is still past, which avoids a gap or
     * flicker when scrolling back quickly.
     */
    @Override
    public void onScrollChanged() {
        if (scrollView.getScrollY() > graphView.getHeight()) {
            staticDetailsView.setVisibility(View.VISIBLE);
            staticDetailsView.fadeOutTopBorder();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollView.getScrollY() > graphView.getHeight()) {
                        detailsView.setVisibility(View.INVISIBLE);
                    }
                }
            }, 100);
        } else {
            staticDetailsView.setVisibility(View.GONE);
            staticDetailsView.showTopBorder();
            detailsView.setVisibility(View.VISIBLE);
        }
        // Scales the graph to the new scroll position unless an overscroll stretch is in progress.
        updateGraphAnimation(false);
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return R.string.mortgage_calculator;
    }

    @Override
    public int getFallbackStyle() {
        return R.id.user_account_fragment_container;
    }

    /**
     * Hides the dollars/percentage switch bar and returns true only if it was visible, so a caller
     * can tell whether a back or cancel action was consumed.
     */
    public boolean hideTypeSwitch() {
        View keypad = rootView.findViewById(R.id.type_switch);
        boolean result = false;
        if (keypad.getVisibility() == View.VISIBLE) {
            keypad.setVisibility(View.GONE);
            result = true;
        }
        return result;
    }

    /**
     * Skipped while overScrolling, because the overscroll listener drives the graph itself during
     * a stretch.
     */
    protected void updateGraphAnimation(boolean overscroll) {
        if (!overScrolling) {
            animateGraph(scrollView.getScrollY(), overscroll);
        }
    }

    /**
     * Zero-length animation used to apply a fixed matrix to the graph. The field names do not
     * match what they receive: animateGraph passes the scale as startWidth and the graph width as
     * startHeight.
     */
    class GraphAnimation extends Animation {
        private float startWidth;
        private float startHeight;
        private float endScale;

        public GraphAnimation(final float startWidth, final float startHeight, final float endScale) {
            this.startWidth = startWidth;
            this.startHeight = startHeight;
            this.endScale = endScale;
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return true;
        }

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation transformation) {
            Matrix matrix = transformation.getMatrix();
            // The scale never falls below endScale, which animateGraph passes as 0.3, so the graph
            // shrinks to at most 30 percent.
            final float scale = Math.max(startWidth, endScale);
            matrix.postScale(scale, scale);
            // Scaling is about the top-left corner, so a horizontal shift of (1 - scale) * width /
            // 2 re-centres it: width 400 at scale 0.5 is 200 wide and is shifted 100. The vertical
            // shift by scrollY keeps the graph fixed at the top while the content scrolls.
            matrix.postTranslate((1 - scale) * startHeight / 2, scrollView.getScrollY());
        }
    };

    /**
     * Maps a scroll offset to a graph scale, 1 - (scrollY + padding) / detailsTop. For example,
     * detailsTop 300 and scrollY 150 give 0.5. A negative scrollY, as sent during overscroll,
     * gives a scale above 1.
     */
    protected void animateGraph(int scrollY, boolean immediately) {
        if (detailsTop == 0) {
            detailsTop = graphView.getHeight();
        }
        int padding = 0;
        // offset the scroll position while the graph is stretched beyond its resting height
        if (graphView.getHeight() > detailsTop && scrollY >= 0 && !immediately) {
            padding = (int)(detailsTop - graphView.getHeight());
        }
        float endHeight = detailsTop;
        float scale = 1 - (scrollY + padding)/endHeight;
        // Duration 0 together with fill-after applies the matrix at once and keeps it until the
        // next call replaces it.
        GraphAnimation a = new GraphAnimation(scale, graphView.getWidth(), 0.3f);
        a.setDuration(0);
        a.setFillAfter(true);
        graphView.startAnimation(a);
    }

    /**
     * Wires the custom scroll view so that dragging past the top stretches the graph between its
     * minimum and maximum dimension, and so that ordinary scrolling shrinks it.
     */
    private void setupScroller() {
        final float minGraphHeight = getResources().getDimension(R.dimen.mortgage_calculator_graph_height);
        final float maxGraphHeight = getResources().getDimension(R.dimen.mortgage_calculator_max_graph_height);
        scrollView = (MortgageCalculatorScrollView)rootView.findViewById(R.id.scroller);
        scrollView.setOverScrollListener(new MortgageCalculatorScrollView.OverScrollListener() {
            @Override
            public void onOverScroll(float scrollY) {
                overScrolling = true;
                float stretchAmount =  (scrollY) * (maxGraphHeight - minGraphHeight);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)graphView.getLayoutParams();
                lp.height = (int)(minGraphHeight + stretchAmount);
                graphView.setLayoutParams(lp);

                animateGraph((int)-stretchAmount, false);
            }

            @Override
            public void onDragEnd() {
                overScrolling = false;
                if (graphView.getHeight() > minGraphHeight) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)graphView.getLayoutParams();

                    int scrollOffset = (int)(minGraphHeight - lp.height);
                    lp.height = (int)minGraphHeight;
                    graphView.setLayoutParams(lp);

                    scrollView.scrollBy(0, scrollOffset);
                }
                updateGraphAnimation(true);
            }

            @Override
            public void onMovedUp() {
                animateGraph(scrollView.getScrollY(), false);
            }

            @Override
            public void onMovedDown() {
                animateGraph(scrollView.getScrollY(), false);
            }
        });
        // Ordinary scroll changes reach onScrollChanged on this fragment.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        // Built-in overscroll effects are turned off because the stretch listener handles the top
        // edge.
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.scrollTo(0, 0);
    }

    /**
     * Both checkboxes recalculate on every toggle, since recalculate reads their state. Only one
     * of them is visible, depending on premium mode, and recalculate also ignores the box that
     * does not match the mode.
     */
    private void setupInsuranceCheckboxes() {
            ((CompoundButton)rootView.findViewById(R.id.mortgage_insurance_applied)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    recalculate(false);
                    if (analyticsFlags.initialized && !analyticsFlags.mortgageInsuranceTracked) {
                        trackFilter("mortgage insurance");
                        analyticsFlags.mortgageInsuranceTracked = true;
                    }
                }
            });

        ((CompoundButton)rootView.findViewById(R.id.cmhc_applied)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                recalculate(false);
                if (analyticsFlags.initialized && !analyticsFlags.cmhcTracked) {
                    trackFilter("cmhc insurance");
                    analyticsFlags.cmhcTracked = true;
                }
            }
        });

        if (LoanCalculator.getInstance().isPremium()) {
            rootView.findViewById(R.id.mortgage_insurance_wrapper).setVisibility(View.GONE);
            rootView.findViewById(R.id.cmhc_wrapper).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.mortgage_insurance_wrapper).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cmhc_wrapper).setVisibility(View.GONE);
        }
    }

    private void setupAdvancedOptions() {
        final Button advancedButton = (Button)rootView.findViewById(R.id.btn_advanced_options);
        advancedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (advancedOptions) {
                    advancedButton.setText(getString(R.string.advanced_options));
                    hideAdvancedOptions();
                    HsAnalytics.logEvent("mortgage calculator", "close advanced options");
                } else {
                    advancedButton.setText(getString(R.string.hide_options));
                    showAdvancedOptions();
                    HsAnalytics.logEvent("mortgage calculator", "open advanced options");
                }
            }
        });

        if (advancedOptions) {
            advancedButton.setText(getString(R.string.hide_options));
            showAdvancedOptions();
        } else {
            advancedButton.setText(getString(R.string.advanced_options));
            hideAdvancedOptions();
        }
    }

    private void setupDisclaimer() {
        String link = AppConfig.getInstance().getString("mraMortgageCalcDisclaimer");
        if (link != null) {
            TextView disclaimer = (TextView)rootView.findViewById(R.id.disclaimer_link);
            String disclaimerText = getString(R.string.mortgage_calculator_disclaimer)
                    .replace("{MORTGAGE_CALCULATOR_DISCLAIMER_LINK}", link);
            disclaimer.setText(ViewUtils.linkifyHtml(disclaimerText, this));
            disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Order matters: the price row is bound first because the down payment, tax and insurance rows
     * read getPropertyPrice from it while they are seeded.
     */
    private void bindRows(final boolean firstLoad) {
        bindPropertyPriceRow(firstLoad);
        bindDownPaymentRow(firstLoad);
        bindInterestRateRow(firstLoad);

        setupLoanTerm();

        bindPropertyTaxesRow(firstLoad);
        bindHoiRow(firstLoad);
        bindHoaRow(firstLoad);
    }

    /**
     * Binds the price row. Typing and the slider both save the price, and typing also recalculates
     * so that every percent row is refreshed against the new price.
     */
    private void bindPropertyPriceRow(final boolean firstLoad) {
        final MortgageCalculatorRow row = (MortgageCalculatorRow)rootView.findViewById(R.id.property_price);
        final MortgageCalculatorEditText.ChangeListener changeListener = new MortgageCalculatorEditText.ChangeListener() {
            @Override
            public void onValueChanged(MortgageCalculatorEditText.EntryType type, double value, String formattedValue, int selectionEnd, boolean formatted) {
                // The typed value is rounded to whole units before it drives the slider, the
                // display and storage.
                int roundedValue = (int) Math.round(value);
                int propertyIndex = LoanCalculator.priceToSliderIndex(roundedValue);
                row.setSliderProgress(propertyIndex);
                row.setAmount(roundedValue, true);
                LoanCalculator.savePropertyPrice(getActivity(), roundedValue);
                // The cursor is restored only if it still fits in the reformatted text. Otherwise
                // setSelection would point past the end.
                if (formattedValue.length() >= selectionEnd) {
                    row.getEditText().setSelection(selectionEnd);
                }
                if (analyticsFlags.initialized && !analyticsFlags.propertyPriceTracked) {
                    trackFilter("property price");
                    analyticsFlags.propertyPriceTracked = true;
                }
                recalculate(false);
            }

            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (!hasFocus) {
                    row.updateDisplay();
                }
            }

            @Override
            public void onEditingFinished() {
                clearFocus();
            }

            @Override
            public void onEditCancelled() {
                hideTypeSwitch();
            }
        };
        final MortgageCalculatorRow.SliderChangeListener sliderListener = new MortgageCalculatorRow.SliderChangeListener() {
            @Override
            public void onSliderChanged(int value, boolean fromUser) {
                int propertyPrice = (int)row.getAmount();
                int realValue = LoanCalculator.sliderIndexToPrice(value);
                // The displayed price is replaced only when it does not already fall on this
                // slider position, so a typed price such as 412345 is not overwritten when the
                // slider snaps to its index. The index price is still saved either way.
                if (!LoanCalculator.isPriceAtSliderIndex(propertyPrice, value)) {
                    row.setAmount(realValue, true);
                }
                LoanCalculator.savePropertyPrice(getActivity(), realValue);
            }
        };

        if (firstLoad) {
            // Accepts 0 up to Integer.MAX_VALUE with no decimal places. The slider's upper end is
            // the index for 2000000, so larger prices can only be typed.
            row.configurePrimaryEditText(R.id.property_price_edit_text, MortgageCalculatorEditText.EntryType.Currency, 0, Integer.MAX_VALUE, null, changeListener);
            row.getEditText().setMaxAmount(Integer.MAX_VALUE);
            row.getEditText().setMinAmount(0);
            row.setAmount(inputs.propertyPrice, true);
            int defaultValue = LoanCalculator.priceToSliderIndex(inputs.propertyPrice);
            row.configureSlider(LoanCalculator.priceToSliderIndex(2000000), defaultValue, sliderListener);
        } else {
            row.setEditTextListener(changeListener);
            row.setEditTextId(R.id.property_price_edit_text);
            row.setSliderListener(sliderListener);
        }
    }

    /**
     * Converts a percent of the current price to an amount. For example, 1.2 at a price of 400000
     * gives 4800. It needs the price row to exist.
     */
    protected double percentToAmount(double percent) {
        return getPropertyPrice() * percent / 100;
    }

    /**
     * Binds the down payment row. It shows both an amount and a percent, and it checks or clears
     * the insurance boxes when the slider crosses 20 percent.
     */
    private void bindDownPaymentRow(final boolean firstLoad) {
        final MortgageCalculatorRow row = (MortgageCalculatorRow)rootView.findViewById(R.id.down_payment);
        final CompoundButton mortgageInsurance = (CompoundButton)rootView.findViewById(R.id.mortgage_insurance_applied);
        final CompoundButton cmhc = (CompoundButton)rootView.findViewById(R.id.cmhc_applied);

        final MortgageCalculatorEditText.ChangeListener changeListener = new MortgageCalculatorEditText.ChangeListener() {
            @Override
            public void onValueChanged(MortgageCalculatorEditText.EntryType type, double value, String formattedValue, int selectionEnd, boolean formatted) {
                double percentValue = value;
                // A dollar entry is turned into a percent of the price so the percent slider can
                // follow. For example, 50000 of 400000 is 12.5. A price of 0 gives 0, which avoids
                // dividing by zero.
                if (type == MortgageCalculatorEditText.EntryType.Currency) {
                    int price = getPropertyPrice();
                    if (price > 0) {
                        percentValue = value / price * 100;
                    } else {
                        percentValue = 0;
                    }
                }
                int sliderIndex = LoanCalculator.percentToSliderIndex(percentValue);
                row.setSliderProgress(sliderIndex);

                // Each entry type saves to its own stored field and moves the cursor in its own
                // edit text.
                if (type == MortgageCalculatorEditText.EntryType.Percentage) {
                    LoanCalculator.saveDownPayment(getActivity(), (float) value);
                    row.setPercentage(percentValue, true);
                    row.getSecondaryEditText().setSelection(selectionEnd);
                } else if (type == MortgageCalculatorEditText.EntryType.Currency) {
                    LoanCalculator.saveDownPaymentAmount(getActivity(), (float) value);
                    row.setAmount(value, true);
                    row.getEditText().setSelection(selectionEnd);
                }
                if (analyticsFlags.initialized && !analyticsFlags.downPaymentTracked) {
                    trackFilter("down payment");
                    analyticsFlags.downPaymentTracked = true;
                }
                recalculate(false);
            }

            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (!hasFocus) {
                    row.updateDisplay();
                }
            }

            @Override
            public void onEditingFinished() {
                clearFocus();
            }

            @Override
            public void onEditCancelled() {
                hideTypeSwitch();
            }
        };
        final MortgageCalculatorRow.SliderChangeListener sliderChangeListener = new MortgageCalculatorRow.SliderChangeListener() {
            @Override
            public void onSliderChanged(int value, boolean fromUser) {
                double lastValue = row.getPercentage();
                double realValue = LoanCalculator.sliderIndexToPercent(value);
                if (!LoanCalculator.isPercentAtSliderIndex(lastValue, value)) {
                    row.setPercentage(realValue, true);
                }
                LoanCalculator.saveDownPayment(getActivity(), (float) realValue);

                // Dropping from at least 20 to below 20 checks both insurance boxes, for example
                // moving from 25 to 15. Moving within the range below 20, say from 15 to 10,
                // leaves the user's choice alone.
                if (lastValue >= 20 && realValue < 20) {
                    cmhc.setChecked(true);
                    mortgageInsurance.setChecked(true);
                }

                // At 20 percent or more, insurance is always cleared.
                if (realValue >= 20) {
                    cmhc.setChecked(false);
                    mortgageInsurance.setChecked(false);
                }
            }
        };

        if (firstLoad) {
            row.configurePrimaryEditText(R.id.down_payment_edit_text_1, MortgageCalculatorEditText.EntryType.Currency, LoanCalculator.getPremiumBonus(), 100, MortgageCalculatorEditText.DecimalPlaces.ONE, changeListener);
            row.configureSecondaryEditText(R.id.down_payment_edit_text_2, MortgageCalculatorEditText.EntryType.Percentage, LoanCalculator.getPremiumBonus(), 100, MortgageCalculatorEditText.DecimalPlaces.ONE, changeListener);
            row.setPropertyPrice(getPropertyPrice());
            // An amount of -1 marks that no dollar amount is stored, and the row is then seeded
            // from the percent.
            if (inputs.downPaymentAmount != -1) {
                row.setAmount(inputs.downPaymentAmount, true);
            } else {
                row.setPercentage(inputs.downPaymentPercent, true);
            }
            row.setUseExtraEditText(true);
            // On first load the boxes are checked whenever the stored percent is below 20, before
            // the slider listener is attached.
            if (inputs.downPaymentPercent < 20) {
                mortgageInsurance.setChecked(true);
                cmhc.setChecked(true);
            }
            int defaultValue = LoanCalculator.percentToSliderIndex(inputs.downPaymentPercent);
            row.configureSlider(LoanCalculator.percentToSliderIndex(50), defaultValue, sliderChangeListener);
        } else {
            row.setEditTextListener(changeListener);
            row.setSecondaryEditTextListener(changeListener);
            row.setEditTextId(R.id.down_payment_edit_text_1);
            row.setSecondaryEditTextId(R.id.down_payment_edit_text_2);
            row.setSliderListener(sliderChangeListener);
        }
    }

    /**
     * Binds the interest rate row, with a slider stepped in eighths of a percent that ends at 10
     * percent and an edit text with three decimals for anything in between.
     */
    private void bindInterestRateRow(final boolean firstLoad) {
        final MortgageCalculatorRow row = (MortgageCalculatorRow)rootView.findViewById(R.id.interest_rate);

        MortgageCalculatorEditText.ChangeListener changeListener = new MortgageCalculatorEditText.ChangeListener() {
            @Override
            public void onValueChanged(MortgageCalculatorEditText.EntryType type, double value, String formattedValue, int selectionEnd, boolean formatted) {
                // The slider follows the typed rate, while the typed value itself is kept and
                // saved exactly.
                int sliderIndex = LoanCalculator.eighthPercentToSliderIndex(value);
                row.setSliderProgress(sliderIndex);
                LoanCalculator.saveInterestRate(getActivity(), (float) value);
                row.setPercentage(value, true);
                if (formattedValue.length() >= selectionEnd) {
                    row.getEditText().setSelection(selectionEnd);
                }
                if (analyticsFlags.initialized && !analyticsFlags.interestRateTracked) {
                    trackFilter("interest rate");
                    analyticsFlags.interestRateTracked = true;
                }
                recalculate(false);
            }

            // Intentionally left empty, so this row shows no dollars/percentage switch on focus.
            @Override
            public void onFocusChanged(boolean hasFocus) {
            }

            @Override
            public void onEditingFinished() {
                clearFocus();
            }

            @Override
            public void onEditCancelled() {
                hideTypeSwitch();
            }
        };

        final MortgageCalculatorRow.SliderChangeListener sliderListener = new MortgageCalculatorRow.SliderChangeListener() {
            @Override
            public void onSliderChanged(int value, boolean fromUser) {
                double lastValue = row.getPercentage();
                double realValue = LoanCalculator.sliderIndexToEighthPercent(value);
                if (!LoanCalculator.isEighthPercentAtSliderIndex(lastValue, value)) {
                    row.setPercentage(realValue, true);
                }
                LoanCalculator.saveInterestRate(getActivity(), (float) realValue);
            }
        };

        if (firstLoad) {
            row.configurePrimaryEditText(R.id.interest_rate_edit_text, MortgageCalculatorEditText.EntryType.Percentage, 0, 100, MortgageCalculatorEditText.DecimalPlaces.THREE, changeListener);
            row.setPercentage(inputs.interestRate, true);
            int defaultValue = LoanCalculator.eighthPercentToSliderIndex(inputs.interestRate);
            row.configureSlider(LoanCalculator.eighthPercentToSliderIndex(10), defaultValue, sliderListener);
        } else {
            row.setEditTextListener(changeListener);
            row.setEditTextId(R.id.interest_rate_edit_text);
            row.setSliderListener(sliderListener);
        }
    }

    /**
     * Shows the term as a plural string, for example "30" through R.plurals.term, and opens the
     * term picker on click.
     */
    private void setupLoanTerm() {
        TextView loanTermLabel = (TextView)rootView.findViewById(R.id.loan_term);
        loanTermLabel.setText(getResources().getQuantityString(R.plurals.term, loanTerm, loanTerm));
        loanTermLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoanTermDialog();
            }
        });
    }

    /**
     * Binds the property tax row. Its value can be a dollar amount locked to the current price or
     * a percent, and the dollars/percentage switch decides which one the edit text shows.
     */
    private void bindPropertyTaxesRow(final boolean firstLoad) {
        final MortgageCalculatorRow row = (MortgageCalculatorRow)rootView.findViewById(R.id.property_taxes);
        final MortgageCalculatorEditText.ChangeListener changeListener = new MortgageCalculatorEditText.ChangeListener() {
            @Override
            public void onValueChanged(MortgageCalculatorEditText.EntryType type, double value, String formattedValue, int selectionEnd, boolean formatted) {
                double percentValue = value;
                // A positive cursor position is treated as typing by the user, so any locked
                // amount is dropped before the new value is converted.
                if (selectionEnd > 0) {
                    row.setLockedAmount(0);
                }
                if (type == MortgageCalculatorEditText.EntryType.Currency) {
                    int price = getPropertyPrice();
                    if (price > 0) {
                        percentValue = value / price * 100;
                    } else {
                        percentValue = 0;
                    }
                }
                int sliderIndex = LoanCalculator.insuranceRateToSliderIndex(percentValue);
                row.setSliderProgress(sliderIndex);

                // Formatted dollar values only move the slider. The row, the stored amount and the
                // payment are updated for raw input or when the edit text is not in dollars.
                if (!formatted || row.getEditText().getEntryType() != MortgageCalculatorEditText.EntryType.Currency) {
                    row.setPercentage(percentValue, true);
                    if (formattedValue.length() >= selectionEnd) {
                        row.getEditText().setSelection(selectionEnd);
                    }
                    if (analyticsFlags.initialized && !analyticsFlags.propertyTaxesTracked) {
                        trackFilter("property taxes");
                        analyticsFlags.propertyTaxesTracked = true;
                    }
                    // Typing locks the dollar amount that matches the new percent at today's price
                    // and saves it, so recalculate's applyLockedAmount keeps that amount.
                    if (selectionEnd > 0) {
                        final double amount = percentToAmount(percentValue);
                        row.setLockedAmount(amount);
                        LoanCalculator.savePropertyTax(getActivity(), amount);
                    }
                    recalculate(false);
                }
            }

            @Override
            public void onFocusChanged(boolean hasFocus) {
                // On focus the switch bar is shown with callbacks that flip this row's primary
                // entry type and redraw it. When suppressKeypad is set, focus is released instead.
                if (!suppressKeypad) {
                    Callback switchCallback = new Callback() {
                        @Override
                        public void onCurrencySelected() {
                            row.setPrimaryCurrency();
                            row.resetPrimaryEditText();
                            row.updateDisplay();
                        }

                        @Override
                        public void onPercentageSelected() {
                            row.setPrimaryPercentage();
                            row.resetPrimaryEditText();
                            row.updateDisplay();
                        }
                    };
                    showKeypad(hasFocus, row.getEditText().getEntryType(), switchCallback, row.getEditText());
                } else {
                    clearFocus();
                }
            }

            @Override
            public void onEditingFinished() {
                clearFocus();
            }

            @Override
            public void onEditCancelled() {
                hideTypeSwitch();
            }
        };
        final MortgageCalculatorRow.SliderChangeListener sliderChangeListener = new MortgageCalculatorRow.SliderChangeListener() {
            @Override
            public void onSliderChanged(int value, boolean fromUser) {
                // A user drag replaces the locked amount with one derived from the new rate, and
                // so does the same for the stored amount. Programmatic slider moves, with fromUser
                // false, leave both untouched.
                if (fromUser) {
                    row.setLockedAmount(0);
                }
                double lastValue = row.getPercentage();
                double realValue = LoanCalculator.sliderIndexToInsuranceRate(value);
                if (!LoanCalculator.isInsuranceRateAtSliderIndex(lastValue, value)) {
                    row.setPercentage(realValue, true);
                }

                if (fromUser) {
                    final double amount = percentToAmount(realValue);
                    row.setLockedAmount(amount);
                    LoanCalculator.savePropertyTax(getActivity(), amount);
                }
            }
        };
        
        // A stored tax amount of 0 seeds the row by percent. Otherwise the amount is locked and
        // applied. The slider ends at 5 percent.
        if (firstLoad) {
            row.configurePrimaryEditText(R.id.property_taxes_edit_text, MortgageCalculatorEditText.EntryType.Currency, 0, Double.MAX_VALUE, MortgageCalculatorEditText.DecimalPlaces.TWO, changeListener);
            row.setPropertyPrice(getPropertyPrice());
            row.setPeriodText(getStringOrNull(R.string.per_year));
            if (inputs.propertyTaxesAmount == 0) {
                row.setPercentage(inputs.propertyTaxesPercent, true);
            } else {
                row.setLockedAmount(inputs.propertyTaxesAmount);
                row.applyLockedAmount();
            }
            int defaultValue = LoanCalculator.insuranceRateToSliderIndex(inputs.propertyTaxesPercent);
            row.configureSlider(LoanCalculator.insuranceRateToSliderIndex(5), defaultValue, sliderChangeListener);
        } else {
            row.setEditTextListener(changeListener);
            row.setEditTextId(R.id.property_taxes_edit_text);
            row.setSliderListener(sliderChangeListener);
        }
    }

    /**
     * Binds the home owners insurance row the same way as the tax row, but with its own slider
     * mapping, which ends at 2 percent, and its own stored value.
     */
    private void bindHoiRow(final boolean firstLoad) {
        final MortgageCalculatorRow row = (MortgageCalculatorRow)rootView.findViewById(R.id.home_owners_insurance);
        final MortgageCalculatorEditText.ChangeListener changeListener = new MortgageCalculatorEditText.ChangeListener() {
            @Override
            public void onValueChanged(MortgageCalculatorEditText.EntryType type, double value, String formattedValue, int selectionEnd, boolean formatted) {
                double percentValue = value;
                if (selectionEnd > 0) {
                    row.setLockedAmount(0);
                }
                if (type == MortgageCalculatorEditText.EntryType.Currency) {
                    int price = getPropertyPrice();
                    if (price > 0) {
                        percentValue = value / price * 100;
                    } else {
                        percentValue = 0;
                    }
                }
                // Uses the downPercent slider mapping for this row, so typed values and slider
                // positions match the conversions used in its slider listener.
                int sliderIndex = LoanCalculator.downPercentToSliderIndex(percentValue);
                row.setSliderProgress(sliderIndex);

                if (!formatted || row.getEditText().getEntryType() != MortgageCalculatorEditText.EntryType.Currency) {
                    row.setPercentage(percentValue, true);
                    if (formattedValue.length() >= selectionEnd) {
                        row.getEditText().setSelection(selectionEnd);
                    }
                    if (analyticsFlags.initialized && !analyticsFlags.homeInsuranceTracked) {
                        trackFilter("home owners insurance");
                        analyticsFlags.homeInsuranceTracked = true;
                    }
                    // As in the tax row, typing locks and saves the amount that matches the new
                    // percent at today's price.
                    if (selectionEnd > 0) {
                        final double amount = percentToAmount(percentValue);
                        row.setLockedAmount(amount);
                        LoanCalculator.saveHomeOwnersInsurance(getActivity(), amount);
                    }
                    recalculate(false);
                }
            }

            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (!suppressKeypad) {
                    Callback switchCallback = new Callback() {
                        @Override
                        public void onCurrencySelected() {
                            row.setPrimaryCurrency();
                            row.resetPrimaryEditText();
                            row.updateDisplay();
                        }

                        @Override
                        public void onPercentageSelected() {
                            row.setPrimaryPercentage();
                            row.resetPrimaryEditText();
                            row.updateDisplay();
                        }
                    };
                    showKeypad(hasFocus, row.getEditText().getEntryType(), switchCallback, row.getEditText());
                } else {
                    clearFocus();
                }
            }

            @Override
            public void onEditingFinished() {
                clearFocus();
            }

            @Override
            public void onEditCancelled() {
                hideTypeSwitch();
            }
        };
        final MortgageCalculatorRow.SliderChangeListener sliderChangeListener = new MortgageCalculatorRow.SliderChangeListener() {
            @Override
            public void onSliderChanged(int value, boolean fromUser) {
                // A user drag re-locks the amount at the new rate and saves it. Programmatic moves
                // only update the shown percent.
                if (fromUser) {
                    row.setLockedAmount(0);
                }
                double lastValue = row.getPercentage();
                double realValue = LoanCalculator.sliderIndexToDownPercent(value);
                if (!LoanCalculator.isDownPercentAtSliderIndex(lastValue, value)) {
                    row.setPercentage(realValue, true);
                }
                if (fromUser) {
                    final double amount = percentToAmount(realValue);
                    row.setLockedAmount(amount);
                    LoanCalculator.saveHomeOwnersInsurance(getActivity(), amount);
                }
            }
        };

        if (firstLoad) {
            row.configurePrimaryEditText(R.id.hoi_edit_text, MortgageCalculatorEditText.EntryType.Currency, 0, Double.MAX_VALUE, MortgageCalculatorEditText.DecimalPlaces.TWO, changeListener);
            row.setPropertyPrice(getPropertyPrice());
            row.setPeriodText(getStringOrNull(R.string.per_year));
            // A saved amount of 0 means the row is seeded by percent. Otherwise the locked amount
            // is applied.
            if (inputs.homeInsuranceAmount == 0) {
                row.setPercentage(inputs.homeInsurancePercent, true);
            } else {
                row.setLockedAmount(inputs.homeInsuranceAmount);
                row.applyLockedAmount();
            }
            int defaultValue = LoanCalculator.downPercentToSliderIndex(inputs.homeInsurancePercent);
            row.configureSlider(LoanCalculator.downPercentToSliderIndex(2), defaultValue, sliderChangeListener);
        } else {
            row.setEditTextListener(changeListener);
            row.setEditTextId(R.id.hoi_edit_text);
            row.setSliderListener(sliderChangeListener);
        }
    }

    /**
     * Binds the hoa row. The value is a whole dollar amount per month, with a slider that ends at
     * 10000.
     */
    private void bindHoaRow(final boolean firstLoad) {
        final MortgageCalculatorRow row = (MortgageCalculatorRow)rootView.findViewById(R.id.hoa_dues);
        final MortgageCalculatorEditText.ChangeListener editTextListener = new MortgageCalculatorEditText.ChangeListener() {
            @Override
            public void onValueChanged(MortgageCalculatorEditText.EntryType type, double value, String formattedValue, int selectionEnd, boolean formatted) {
                // Dues are rounded to whole units before they drive the slider, storage and the
                // display.
                int intValue = (int)Math.round(value);
                int sliderIndex = LoanCalculator.dollarAmountToSliderIndex(intValue);
                row.setSliderProgress(sliderIndex);
                LoanCalculator.saveHoaDues(getActivity(), intValue);
                row.setAmount(intValue, true);
                if (formattedValue.length() >= selectionEnd) {
                    row.getEditText().setSelection(selectionEnd);
                }
                if (analyticsFlags.initialized && !analyticsFlags.hoaDuesTracked) {
                    trackFilter("hoa dues");
                    analyticsFlags.hoaDuesTracked = true;
                }
                recalculate(false);
            }

            @Override
            public void onFocusChanged(boolean hasFocus) {
            }

            @Override
            public void onEditingFinished() {
                clearFocus();
            }

            @Override
            public void onEditCancelled() {
                hideTypeSwitch();
            }
        };
        final MortgageCalculatorRow.SliderChangeListener sliderChangeListener = new MortgageCalculatorRow.SliderChangeListener() {
            @Override
            public void onSliderChanged(int value, boolean fromUser) {
                double lastValue = row.getAmount();
                double realValue = LoanCalculator.sliderIndexToDollarAmount(value);
                // The shown amount is replaced only when it is not already at this slider
                // position, which keeps a typed value. The slider amount is saved either way.
                if (!LoanCalculator.isDollarAmountAtSliderIndex((int)lastValue, value)) {
                    row.setAmount(realValue, true);
                }
                LoanCalculator.saveHoaDues(getActivity(), (int)realValue);
            }
        };

        if (firstLoad) {
            row.configurePrimaryEditText(R.id.hoa_dues_edit_text,
                    MortgageCalculatorEditText.EntryType.Currency,
                    0, Double.MAX_VALUE, null, editTextListener);
            row.getEditText().setMinAmount(0);
            row.getEditText().setMaxAmount(Double.MAX_VALUE);
            row.setPeriodText(getStringOrNull(R.string.per_month));
            row.setAmount(inputs.hoaDues, true);
            int defaultValue = LoanCalculator.dollarAmountToSliderIndex(inputs.hoaDues);
            row.configureSlider(LoanCalculator.dollarAmountToSliderIndex(10000), defaultValue, sliderChangeListener);
        } else {
            row.setEditTextListener(editTextListener);
            row.setEditTextId(R.id.hoa_dues_edit_text);
            row.setSliderListener(sliderChangeListener);
        }
    }
    
    /**
     * Moves focus to the root container, which makes the focused row's listener receive focus
     * loss. Nothing happens before the view exists.
     */
    protected void clearFocus() {
        if (rootView != null) {
            View view = rootView.findViewById(R.id.root_view);
            if (view != null) {
                view.requestFocus();
            }
        }
    }
    
    /**
     * Shows or hides the dollars/percentage switch bar for a focused row. Showing switches the
     * window to resize for the keyboard, and hiding switches it back to pan.
     */
    protected void showKeypad(boolean show, final MortgageCalculatorEditText.EntryType type, final Callback callback, final MortgageCalculatorEditText text) {
        final View keypad = rootView.findViewById(R.id.type_switch);
        if (show) {
            if (getActivity() != null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            final Button dollars = (Button)rootView.findViewById(R.id.switch_dollars);
            final Button percentage = (Button)rootView.findViewById(R.id.switch_percentage);
            keypad.setVisibility(View.VISIBLE);
            dollars.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onCurrencySelected();
                    // The pressed state is set 100 ms after the click so it is applied after the
                    // click's own handling, and the chosen button stays highlighted.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dollars.setPressed(true);
                            percentage.setPressed(false);
                        }
                    }, 100);
                }
            });
            percentage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onPercentageSelected();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dollars.setPressed(false);
                            percentage.setPressed(true);
                        }
                    }, 100);
                }
            });

            // Highlights the button matching the row's current entry type, and any other type
            // leaves both buttons as they are.
            switch (type) {
                case Currency:
                    dollars.setPressed(true);
                    percentage.setPressed(false);
                    break;
                case Percentage:
                    dollars.setPressed(false);
                    percentage.setPressed(true);
                    break;
                default:
                    break;
            }

            // After 500 ms, once the keyboard has resized the window, the bar is scrolled to sit
            // below the field plus a margin. For example, a field at y 600 with height 50 and a
            // margin of 20 wants y 670, so a bar at 640 scrolls by 30. The bar never scrolls up.
            keypad.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (keypad.getVisibility() == View.VISIBLE) {
                        int[] location = new int[] { 0, 0 };
                        int[] keypadLocation = new int[] { 0, 0 };
                        text.getLocationOnScreen(location);
                        keypad.getLocationOnScreen(keypadLocation);
                        int desiredY = location[1] + text.getHeight() + (int) keypad.getResources().getDimension(R.dimen.mortgage_calculator_keypad_margin_bottom);
                        if (keypadLocation[1] < desiredY) {
                            scrollView.smoothScrollBy(0, desiredY - keypadLocation[1]);
                        }
                    }
                }
            }, 500);
        } else {
            keypad.setVisibility(View.GONE);
            if (getActivity() != null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }
    
    /**
     * Expands the four advanced rows and records the state so it can be saved and restored.
     */
    protected void showAdvancedOptions() {
        View row1 = rootView.findViewById(R.id.advanced_row_1);
        View row2 = rootView.findViewById(R.id.advanced_row_2);
        View row3 = rootView.findViewById(R.id.advanced_row_3);
        View row4 = rootView.findViewById(R.id.advanced_row_4);

        showRow((ViewGroup) row1);
        showRow((ViewGroup) row2);
        showRow((ViewGroup) row3);
        showRow((ViewGroup) row4);

        advancedOptions = true;
    }
    
    /**
     * Collapses the four advanced rows and records the state. The rows reach GONE only after
     * hideRow's delay.
     */
    protected void hideAdvancedOptions() {
        View row1 = rootView.findViewById(R.id.advanced_row_1);
        View row2 = rootView.findViewById(R.id.advanced_row_2);
        View row3 = rootView.findViewById(R.id.advanced_row_3);
        View row4 = rootView.findViewById(R.id.advanced_row_4);

        hideRow((ViewGroup) row1);
        hideRow((ViewGroup) row2);
        hideRow((ViewGroup) row3);
        hideRow((ViewGroup) row4);

        advancedOptions = false;
    }

    /**
     * Only children that are already visible are animated, so children hidden on purpose stay
     * hidden when the row is shown.
     */
    private void showRow(ViewGroup row) {
        if (row != null) {
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i).getVisibility() == View.VISIBLE) {
                    ViewUtils.animateExpand(row.getChildAt(i));
                }
            }
            row.setVisibility(View.VISIBLE);
        }
    }

    private void hideRow(final ViewGroup row) {
        if (row != null) {
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i).getVisibility() == View.VISIBLE) {
                    ViewUtils.animateCollapse(row.getChildAt(i), false);
                }
            }
            // The row is set to GONE 250 ms later, which gives the collapse animation time to run
            // first.
            row.postDelayed(new Runnable() {
                @Override
                public void run() {
                    row.setVisibility(View.GONE);
                }
            }, 250);
        }
    }

    /**
     * Premium mode lists 35 down to 1 years, so position 0 is 35 and position 2 is 35 - 2 = 33.
     * Otherwise only 15 and 30 are offered.
     */
    protected void showLoanTermDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] terms;
        if (LoanCalculator.getInstance().isPremium()) {
            terms = new String[35];
            for (int year = 0; year < terms.length; year++) {
                terms[year] = getResources().getQuantityString(R.plurals.term, 35 - year, 35 - year);
            }
        } else {
            terms = new String[] {
                getResources().getQuantityString(R.plurals.term, 15, 15),
                getResources().getQuantityString(R.plurals.term, 30, 30)
            };
        }
        
        builder.setItems(terms, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (LoanCalculator.getInstance().isPremium()) {
                    loanTerm = 35 - which;
                } else {
                    // Maps the list position back to years. Positions other than 0 and 1 leave the
                    // term unchanged.
                    switch (which) {
                        case 0:
                            loanTerm = 15;
                            break;
                        case 1:
                            loanTerm = 30;
                            break;
                    }
                }
                LoanCalculator.saveLoanTerm(getActivity(), loanTerm);
                TextView loanTermLabel = (TextView)rootView.findViewById(R.id.loan_term);
                loanTermLabel.setText(getResources().getQuantityString(R.plurals.term, loanTerm, loanTerm));
                if (analyticsFlags.initialized && !analyticsFlags.loanTermTracked) {
                    trackFilter("loan term");
                    analyticsFlags.loanTermTracked = true;
                }
                recalculate(false);
            }
        });
        builder.show();
    }

    /**
     * Reads every row, computes the monthly payment and its parts, and pushes them to both detail
     * views, the rows and the graph. It needs rootView and all rows to exist. The immediately flag
     * only controls whether the graph animates.
     */
    protected void recalculate(boolean immediately) {
        TextView monthlyPaymentLabel = (TextView)rootView.findViewById(R.id.monthly_payment);
        MortgageCalculatorRow downPaymentRow = (MortgageCalculatorRow)rootView.findViewById(R.id.down_payment);
        MortgageCalculatorRow interestRateRow = (MortgageCalculatorRow)rootView.findViewById(R.id.interest_rate);
        MortgageCalculatorRow propertyTaxesRow = (MortgageCalculatorRow)rootView.findViewById(R.id.property_taxes);
        MortgageCalculatorRow hoiRow = (MortgageCalculatorRow)rootView.findViewById(R.id.home_owners_insurance);
        MortgageCalculatorRow hoaDuesRow = (MortgageCalculatorRow)rootView.findViewById(R.id.hoa_dues);
        CompoundButton mortgageInsurance = (CompoundButton)rootView.findViewById(R.id.mortgage_insurance_applied);
        CompoundButton cmhc = (CompoundButton)rootView.findViewById(R.id.cmhc_applied);

        // Locked dollar amounts are applied to their rows first, so the percentages read below
        // match them at the current price.
        propertyTaxesRow.applyLockedAmount();
        hoiRow.applyLockedAmount();

        int propertyPrice = getPropertyPrice();

        double downPayment = downPaymentRow.getPercentage();
        double interestRate = interestRateRow.getPercentage();
        double propertyTaxes = propertyTaxesRow.getPercentage();
        double hoi = hoiRow.getPercentage();

        int hoaDues = (int)hoaDuesRow.getAmount();

        double monthly;
        
        LoanCalculator calculator = LoanCalculator.getInstance();
        boolean wasInitialized = analyticsFlags.initialized;
        // Cleared while recalculating, so any change listener that runs during this method sees
        // the flag off and logs no filter event. The previous value is restored at the end.
        analyticsFlags.initialized = false;

        // mortgage insurance applies only without premium, CMHC only with it
        final boolean useMortgageInsurance = mortgageInsurance.isChecked() && !calculator.isPremium();
        final boolean useCmhc = cmhc.isChecked() && calculator.isPremium();

        monthly = calculator.calculateMonthlyPayment(propertyPrice,
                downPayment,
                interestRate,
                loanTerm,
                propertyTaxes,
                hoi,
                hoaDues,
                useMortgageInsurance,
                useCmhc);

        monthlyPaymentLabel.setText(LoanCalculator.currencyFormat.format(monthly));

        // Monthly tax and insurance are price times percent over LoanCalculator's divisor, the
        // same inputs passed to calculateMonthlyPayment.
        double propertyTaxAmount = (propertyPrice * propertyTaxes/(LoanCalculator.monthlyRateDivisor()));
        double insuranceAmount = propertyPrice * hoi / LoanCalculator.monthlyRateDivisor();
        double mortgageInsuranceAmount = LoanCalculator.monthlyMortgageInsurance(propertyPrice,
                downPayment,
                LoanCalculator.yearsToMonths(loanTerm));

        // Only the mortgage insurance box affects this share, so with the CMHC box in premium mode
        // this share stays 0.
        if (!useMortgageInsurance) {
            mortgageInsuranceAmount = 0;
        }

        // Principal and interest is what remains of the total after the other parts. For example,
        // 2000 - 300 - 100 - 0 - 200 = 1400.
        double principalAndInterestAmount = (monthly - propertyTaxAmount - insuranceAmount - mortgageInsuranceAmount - hoaDues);

        detailsView.setPrincipalAndInterest((int) Math.round(principalAndInterestAmount));
        detailsView.setHomeInsurance((int) Math.round(insuranceAmount));
        detailsView.setHoa(hoaDues);
        detailsView.setPropertyTaxes((int) Math.round(propertyTaxAmount));

        // The pinned copy gets the same values so the view does not change when onScrollChanged
        // swaps it in.
        staticDetailsView.setPrincipalAndInterest((int) Math.round(principalAndInterestAmount));
        staticDetailsView.setHomeInsurance((int) Math.round(insuranceAmount));
        staticDetailsView.setHoa(hoaDues);
        staticDetailsView.setPropertyTaxes((int) Math.round(propertyTaxAmount));

        TextView mortgageInsuranceLabel = (TextView)rootView.findViewById(R.id.mortgage_insurance);
        if (useMortgageInsurance) {
            mortgageInsuranceLabel.setText(String.format(getString(R.string.mortgage_insurance_label_with_amount),
                LoanCalculator.currencyFormat.format(mortgageInsuranceAmount)));
            detailsView.setPmi((int)Math.round(mortgageInsuranceAmount));
            staticDetailsView.setPmi((int)Math.round(mortgageInsuranceAmount));
        } else {
            mortgageInsuranceLabel.setText(R.string.mortgage_insurance_label);
            detailsView.setPmi(0);
            staticDetailsView.setPmi(0);
        }

        if (mortgageInsuranceAmount == 0) {
            detailsView.hidePmi();
            staticDetailsView.hidePmi();
        } else {
            detailsView.showPmi();
            staticDetailsView.showPmi();
        }

        if (hoaDues == 0) {
            detailsView.hideHoa();
            staticDetailsView.hideHoa();
        } else {
            detailsView.showHoa();
            staticDetailsView.showHoa();
        }

        // The rows that show both an amount and a percent get the new price and redraw, so their
        // other form matches the price.
        downPaymentRow.setPropertyPrice(propertyPrice);
        downPaymentRow.updateDisplay();

        propertyTaxesRow.setPropertyPrice(propertyPrice);
        propertyTaxesRow.updateDisplay();

        hoiRow.setPropertyPrice(propertyPrice);
        hoiRow.updateDisplay();

        graphView.updatePortions(monthly, propertyTaxAmount, insuranceAmount, mortgageInsuranceAmount, hoaDues, immediately);
        analyticsFlags.initialized = wasInitialized;
    }

    public String getMlsNumber() {
        return inputs.mlsNumber;
    }

    /**
     * The live price is the price row's amount truncated to int. It cannot be called before the
     * view is created.
     */
    protected int getPropertyPrice() {
        MortgageCalculatorRow propertyPriceRow = (MortgageCalculatorRow)rootView.findViewById(R.id.property_price);
        return (int)propertyPriceRow.getAmount();
    }

    /**
     * Logs a filter event for the calculator. Callers check and set the matching analyticsFlags
     * entry first, so each input is logged once per instance.
     */
    protected void trackFilter(String name) {
        HsAnalytics.logEvent("mortgage calculator", "filter mortgage calculator", name);
    }
}
