/*
 * Builds the listing-details card for the mortgage calculator: an estimated monthly payment plus
 * an optional HOA line. loadFromJson ignores its JSON and fills both fields from the
 * HomeAnnotation through LoanCalculator, and createView formats them with
 * LoanCalculator.currencyFormat. Tapping the card posts a WidgetActionEvent for
 * WidgetType.MortgageCalc and logs an analytics event, while the disclaimer link posts an Action
 * built from a configured URL. The two computed values follow the superclass state in the Parcel,
 * in the same order on write and read.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.LoanCalculator;

import java.util.Locale;

public class MortgageCalcWidget extends ListingDetailsWidget {

    /**
     * Kept as the raw double, so formatting happens only when the view is built.
     */
    double monthlyPayment;
    /**
     * Filled from LoanCalculator.getRoundedPrice; a value of 0 or less hides the HOA line.
     */
    int hoaAmount;

    public MortgageCalcWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    /**
     * The json parameter is unused; both values are derived from the annotation alone.
     */
    @Override
    public void loadFromJson(JsonObject json, HomeAnnotation annotation) {
        monthlyPayment = LoanCalculator.getInstance().calculateMonthlyPayment(annotation);
        hoaAmount = LoanCalculator.getRoundedPrice(annotation);
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.MortgageCalc;
    }

    @Override
    public boolean hasContent() {
        // Always reports content, so the card does not depend on the computed payment being
        // non-zero.
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated with a null parent and attachToRoot false, so nothing is attached here.
        View v = inflater.inflate(R.layout.view_detail_widget_mortgage_calc, null, false);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppEventBus.postEvent(new WidgetActionEvent(WidgetType.MortgageCalc));
                HsAnalytics.logEvent("mortgage calculator", "open mortgage calculator", "from ldp");
            }
        });

        TextView title = (TextView) v.findViewById(R.id.widget_title);
        styleTitle(title);

        TextView monthlyPaymentView = (TextView) v.findViewById(R.id.monthly_payment);
        if (monthlyPaymentView != null) {
            monthlyPaymentView.setText(LoanCalculator.currencyFormat.format(monthlyPayment));
        }

        TextView hoaView = (TextView) v.findViewById(R.id.hoa);
        if (hoaView != null) {
            // Shown only when hoaAmount is positive and the calculator is not premium; for example
            // hoaAmount 0, or isPremium() true, sets GONE so the row takes no space.
            if (hoaAmount > 0 && !LoanCalculator.getInstance().isPremium()) {
                String hoaText = BaseApplication.getAppResources().getString(R.string.details_mort_calc_hoa);
                // The string resource is a format pattern whose placeholder receives the
                // currency-formatted amount.
                hoaView.setText(String.format(Locale.getDefault(), hoaText, LoanCalculator.currencyFormat.format(hoaAmount)));
            } else {
                hoaView.setVisibility(View.GONE);
            }
        }

        v.findViewById(R.id.disclaimer_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is looked up at click time, so it reflects the config value current when
                // the link is tapped.
                String disclaimerUrl = AppConfig.getInstance().getString("mraMortgageCalcDisclaimer");
                AppEventBus.postEvent(new WidgetActionEvent(new Action(disclaimerUrl)));
            }
        });

        return v;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data must be written first, then the fields in the order the Parcel
        // constructor reads them back.
        super.writeToParcel(dest, flags);
        dest.writeDouble(monthlyPayment);
        dest.writeInt(hoaAmount);
    }

    protected MortgageCalcWidget(Parcel in) {
        super(in);
        monthlyPayment = in.readDouble();
        hoaAmount = in.readInt();
    }

    /**
     * The interface methods delegate to parseParcel and newWidgetArray, which build instances
     * through the protected Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MortgageCalcWidget parseParcel(Parcel source) {
            return new MortgageCalcWidget(source);
        }

        public MortgageCalcWidget[] newWidgetArray(int size) {
            return new MortgageCalcWidget[size];
        }

        @Override
        public MortgageCalcWidget createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public MortgageCalcWidget[] newArray(int size) {
            return newWidgetArray(size);
        }
    };
}
