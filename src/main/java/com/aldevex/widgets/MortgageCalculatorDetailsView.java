package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.util.LoanCalculator;

import java.text.DecimalFormat;

/**
 * Contains a breakdown of the monthly payment plan.
 */
public class MortgageCalculatorDetailsView extends LinearLayout {

    /**
     * Requested row visibility. Actual visibility also depends on width, so onLayout can re-apply
     * these once the view is wide enough.
     */
    private boolean pmiVisible;
    private boolean hoaVisible;

    /**
     * Pixel width the view must exceed before the HOA and PMI rows are shown.
     */
    private float wideThreshold;

    private TextView principalInterestText;
    private TextView propertyTaxesText;
    private TextView homeInsuranceText;
    private TextView hoaText;
    private TextView pmiText;

    private View topBorder;
    private View hoaRow;
    private View pmiRow;

    /**
     * Whole dollars with thousands grouping; for example, 1234567 is shown as "$1,234,567".
     */
    private static final DecimalFormat currencyFormat = new DecimalFormat("$###,###");

    /**
     * Constructor for use in code.
     *
     * @param context The context used for inflating items.
     */
    public MortgageCalculatorDetailsView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Constructor for use in XML.
     *
     * @param context The context used for inflating items.
     * @param attrs Attributes from XML.
     */
    public MortgageCalculatorDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        //when the layout changes, show the enabled "hoa" and "pmi" rows if the viewing area is wide enough
        if(changed && isWideEnough()) {
            // This only reveals rows. A layout that becomes narrower doesn't hide rows that are
            // already shown.
            if(hoaVisible) {
                hoaRow.setVisibility(View.VISIBLE);
            }
            if(pmiVisible) {
                pmiRow.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initViews(Context context) {
        //inflate, assign, and configure views
        View root = inflate(context, R.layout.view_mortgage_calculator_details, this);

        principalInterestText = (TextView)root.findViewById(R.id.principal_interest_text);

        propertyTaxesText = (TextView)root.findViewById(R.id.property_taxes_text);

        homeInsuranceText = (TextView)root.findViewById(R.id.home_insurance_text);

        hoaText = (TextView)root.findViewById(R.id.hoa_text);

        pmiText = (TextView)root.findViewById(R.id.pmi_text);

        AppConfig config = AppConfig.getInstance();
        // A configured value of 0 keeps the layout's own color, so 0 itself can't be applied as a
        // color.
        int color = config.getInt("mortgageCalcTaxesColor");
        if(color != 0) {
            propertyTaxesText.setTextColor(color);
        }
        color = config.getInt("mortgageCalcHomeInsuranceColor");
        if(color != 0) {
            homeInsuranceText.setTextColor(color);
        }
        color = config.getInt("mortgageCalcPmiColor");
        if(color != 0) {
            pmiText.setTextColor(color);
        }
        color = config.getInt("mortgageCalcHoaColor");
        if(color != 0) {
            hoaText.setTextColor(color);
        }
        if (LoanCalculator.getInstance().isPremium()) {
            // label the HOA row as strata fees
            TextView hoaLabel = (TextView) root.findViewById(R.id.hoa_label);
            hoaLabel.setText(R.string.strata_fees_two_lines);
        }
        hoaRow = root.findViewById(R.id.hoa);

        pmiRow = root.findViewById(R.id.pmi);

        topBorder = root.findViewById(R.id.top_border);

        float density = getResources().getDisplayMetrics().density;
        // 250 dp in pixels; for example, at density 2.0 the view must be wider than 500 px.
        wideThreshold = 250 * density;
    }

    /**
     * Sets the text for the P&I label to the given value formatted as a dollar amount.
     *
     * @param pi The amount to show.
     */
    public void setPrincipalAndInterest(int pi) {
        principalInterestText.setText(currencyFormat.format(pi));
    }

    /**
     * Sets the text for the property taxes label to the given value formatted as a dollar amount.
     *
     * @param propertyTaxes The amount to show.
     */
    public void setPropertyTaxes(int propertyTaxes) {
        propertyTaxesText.setText(currencyFormat.format(propertyTaxes));
    }

    /**
     * Sets the text for the home insurance label to the given value formatted as a dollar amount.
     *
     * @param homeInsurance The amount to show.
     */
    public void setHomeInsurance(int homeInsurance) {
        homeInsuranceText.setText(currencyFormat.format(homeInsurance));
    }

    /**
     * Sets the text for the HOA label to the given value formatted as a dollar amount.
     *
     * @param hoa The amount to show.
     */
    public void setHoa(int hoa) {
        hoaText.setText(currencyFormat.format(hoa));
    }

    /**
     * Sets the text for the PMI label to the given value formatted as a dollar amount.
     *
     * @param pmi The amount to show.
     */
    public void setPmi(int pmi) {
        pmiText.setText(currencyFormat.format(pmi));
    }

    /**
     * Fades out the top border.
     */
    public void fadeOutTopBorder() {
        // The border stays VISIBLE for the 100 ms fade, then turns INVISIBLE, keeping its space in
        // the layout.
        if(topBorder.getVisibility() == VISIBLE) {
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(100);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    topBorder.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            topBorder.startAnimation(anim);
        }
    }

    /**
     * Shows the top border.
     */
    public void showTopBorder() {
        topBorder.setVisibility(VISIBLE);
    }

    /**
     * Hides the PMI row.
     */
    public void hidePmi() {
        pmiVisible = false;
        pmiRow.setVisibility(GONE);
    }

    /**
     * Shows the PMI row if the viewing area is wide enough.
     */
    public void showPmi() {
        // Before the first layout getWidth() is 0, so the row stays GONE until a changed layout in
        // onLayout reveals it.
        pmiVisible = true;
        if(isWideEnough()) {
            pmiRow.setVisibility(VISIBLE);
        } else {
            pmiRow.setVisibility(GONE);
        }
    }

    /**
     * Hides the HOA row.
     */
    public void hideHoa() {
        hoaVisible = false;
        hoaRow.setVisibility(GONE);
    }

    /**
     * Shows the HOA row if the viewing area is wide enough.
     */
    public void showHoa() {
        hoaVisible = true;
        if(isWideEnough()) {
            hoaRow.setVisibility(VISIBLE);
        } else {
            hoaRow.setVisibility(GONE);
        }
    }

    private boolean isWideEnough() {
        // Strictly greater: a width exactly equal to the threshold does not count as wide enough.
        return getWidth() > wideThreshold;
    }
}
