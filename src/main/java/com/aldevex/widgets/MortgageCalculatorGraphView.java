/*
 * Shows a monthly payment breakdown as a pie built from five PieSegmentView wedges inflated from a
 * layout. updatePortions turns each cost into a percentage of the monthly total and sets the
 * wedges in a fixed order. Each wedge is rotated by the running sum of its own portion and the
 * portions set before it. Wedge colors come from AppConfig. A one-time layout listener widens the
 * view and passes a scale ratio to every wedge when the measured width is below the configured
 * dimension, and an optional animation turns the first child by 180 degrees.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.aldevex.R;
import com.aldevex.config.AppConfig;

public class MortgageCalculatorGraphView extends FrameLayout
{
    private PieSegmentView principalInterestWedge;
    private PieSegmentView taxesWedge;
    private PieSegmentView homeInsuranceWedge;
    private PieSegmentView pmiWedge;
    private PieSegmentView hoaWedge;
    private float viewWidth;

    public MortgageCalculatorGraphView(Context context)
    {
        super(context);
        initViews(context);
    }

    public MortgageCalculatorGraphView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public void resetSegments()
    {
        principalInterestWedge.fillPie();
    }

    public void setHomeInsurancePortion(double portion)
    {
        homeInsuranceWedge.setPiePortion(portion);
        // The rotation sums the taxes, HOA, PMI and insurance portions, so this setter must follow
        // the other three to see their current values.
        float rotation = computeRotation(taxesWedge.getPiePortion(), hoaWedge.getPiePortion(), pmiWedge.getPiePortion(), homeInsuranceWedge.getPiePortion());
        homeInsuranceWedge.setRotationAngle(rotation);
    }

    public void setPmiPortion(double portion)
    {
        pmiWedge.setPiePortion(portion);
        // Reads the taxes and HOA portions as they stand, so setPropertyTaxesPortion and
        // setHoaPortion must come first.
        float rotation = computeRotation(taxesWedge.getPiePortion(), hoaWedge.getPiePortion(), pmiWedge.getPiePortion());
        pmiWedge.setRotationAngle(rotation);
    }

    public void setHoaPortion(double portion)
    {
        hoaWedge.setPiePortion(portion);
        float rotation = computeRotation(taxesWedge.getPiePortion(), hoaWedge.getPiePortion());
        hoaWedge.setRotationAngle(rotation);
    }

    public void setPropertyTaxesPortion(double portion)
    {
        taxesWedge.setPiePortion(portion);
        float rotation = computeRotation(taxesWedge.getPiePortion());
        taxesWedge.setRotationAngle(rotation);
    }

    /**
     * Portions are percentages of totalMonthly computed in double, so a total of 0 gives NaN or
     * infinite portions. Example: a total of 2000 with taxes 200 and HOA 100 gives taxes 10 at 216
     * degrees and HOA 5 at 180 + 15 * 3.6 = 234 degrees.
     */
    public void updatePortions(double totalMonthly, double monthlyTaxes, double monthlyInsurance, double monthlyPmi, int monthlyHoa, boolean animate)
    {
        resetSegments();
        setPropertyTaxesPortion(monthlyTaxes / totalMonthly * 100);
        setHoaPortion(monthlyHoa / totalMonthly * 100);
        setPmiPortion(monthlyPmi / totalMonthly * 100);
        setHomeInsurancePortion(monthlyInsurance / totalMonthly * 100);
        if (animate)
        {
            animateRotation(getChildAt(0));
        }
    }

    //region Private Helper Methods

    private void initViews(Context context)
    {
        // inflate with this view as parent attaches the layout and returns the parent, so root is
        // the graph view itself.
        final View root = inflate(context, R.layout.view_mortgage_calculator_graph, this);
        principalInterestWedge = (PieSegmentView)root.findViewById(R.id.mc_principal_interest_wedge);
        taxesWedge = (PieSegmentView)root.findViewById(R.id.mc_property_taxes_wedge);
        homeInsuranceWedge = (PieSegmentView)root.findViewById(R.id.mc_home_insurance_wedge);
        pmiWedge = (PieSegmentView)root.findViewById(R.id.mc_pmi_wedge);
        hoaWedge = (PieSegmentView)root.findViewById(R.id.mc_hoa_wedge);

        AppConfig appConfig = AppConfig.getInstance();
        int taxColor = appConfig.getColor("mortgageCalcTaxesColor");
        // A configured color of 0 keeps the color from the layout.
        if (taxColor != 0)
        {
            taxesWedge.setSegmentColor(taxColor);
        }

        int insuranceColor = appConfig.getColor("mortgageCalcHomeInsuranceColor");
        if (insuranceColor != 0)
        {
            homeInsuranceWedge.setSegmentColor(insuranceColor);
        }

        int pmiColor = appConfig.getColor("mortgageCalcPmiColor");
        if (pmiColor != 0)
        {
            pmiWedge.setSegmentColor(pmiColor);
        }

        int hoaColor = appConfig.getColor("mortgageCalcHoaColor");
        if (hoaColor != 0)
        {
            hoaWedge.setSegmentColor(hoaColor);
        }

        // Scale the view if the screen is too small; we should set the
        // width of the view, but that info is not known until the
        // layout is created.  This code handles that iff the layout
        // doesn't fit into a screen
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The first layout pass can report a width of 0. The listener stays registered
                // until a positive width arrives and then removes itself.
                viewWidth = root.getWidth();
                if (viewWidth > 0.0f)
                {
                    final Resources r = getResources();
                    float desiredWidth = r.getDimension(R.dimen.mortgage_calculator_graph_width);
                    if (viewWidth < desiredWidth)
                    {
                        // The cast requires the parent to supply LinearLayout.LayoutParams.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
                        params.width = (int)desiredWidth;
                        setLayoutParams(params);
                        // Example: a measured width of 300 against a desired 400 gives 0.75, which
                        // is passed to every wedge.
                        float ratio = viewWidth / desiredWidth;

                        // Changing the width scales us; we need to scale the rotation too
                        principalInterestWedge.animateRotation(ratio);
                        taxesWedge.animateRotation(ratio);
                        homeInsuranceWedge.animateRotation(ratio);
                        pmiWedge.animateRotation(ratio);
                        hoaWedge.animateRotation(ratio);
                    }
                    // removeOnGlobalLayoutListener exists from API 16; older releases only have
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }

            }
        });
    }

    /**
     * Starts at 180 degrees and adds 3.6 degrees per percent of the summed portions, so 25 percent
     * gives 180 + 90 = 270.
     */
    private float computeRotation(double ... portions)
    {
        float rotation = 0.0f;
        for (double portion : portions)
        {
            rotation += portion;
        }
        return 180.0f + (rotation / 100 * 360);
    }

    /**
     * Before layout, while viewWidth is 0, the pivot is the child's center. Afterwards the x pivot
     * is half the measured width in absolute pixels. The turn starts 300 ms late, lasts 300 ms and
     * keeps its end state through setFillAfter.
     */
    private void animateRotation(View wedge)
    {
        RotateAnimation rotateAnimation;
        if (viewWidth == 0)
        {
            rotateAnimation = new RotateAnimation(0.0f, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        else
        {
            rotateAnimation = new RotateAnimation(0.0f, 180, Animation.ABSOLUTE, viewWidth / 2, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        rotateAnimation.setStartOffset(300);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        wedge.startAnimation(rotateAnimation);
    }

    //endregion
}
