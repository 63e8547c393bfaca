/*
 * Converts loan inputs between slider positions and values, keeps them in the APP_PREFS
 * SharedPreferences file, and turns them into an estimated monthly payment. A lazily created
 * singleton fixes the premium flag and the compounding periods once. The instance
 * calculateMonthlyPayment methods use those fields, and static helpers read the same flag through
 * getInstance. The HomeAnnotation overload loads the saved down payment, rate and term, converts
 * listing fields and hands everything to the full overload, which adds principal and interest,
 * tax, insurance, HOA dues and mortgage insurance. fetchCurrentInterestRate must run off the main
 * thread and does nothing once a rate is stored.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.HomeAnnotation;

import java.io.IOException;
import java.text.DecimalFormat;

public final class LoanCalculator {
    /**
     * Created on the first getInstance call and reused after that; the premium flag is read only
     * in the constructor, so a later change in DeviceUtils.isPremium is not seen by the existing
     * instance.
     */
    private static LoanCalculator instance = null;

    /**
     * The quoted '%' in the percent patterns is a literal, so values are not multiplied by 100:
     * 6.5 prints as "6.50%" with two decimals, and 250000 prints as "$250,000".
     */
    public static final DecimalFormat currencyFormat = new DecimalFormat("$###,##0");
    public static final DecimalFormat percentFormat1Decimal = new DecimalFormat("##0.0'%'");
    public static final DecimalFormat percentFormat2Decimal = new DecimalFormat("##0.00'%'");
    public static final DecimalFormat percentFormat3Decimal = new DecimalFormat("##0.000'%'");

    private boolean isPremium = false;
    /**
     * Compounding periods per year used by the full calculateMonthlyPayment: 2 for premium users,
     * 12 otherwise.
     */
    private int compoundPeriods;

    private LoanCalculator() {
        isPremium = DeviceUtils.isPremium();
        if (isPremium) {
            compoundPeriods = 2;
        } else {
            compoundPeriods = 12;
        }
    }

    public static LoanCalculator getInstance() {
        if (null == instance) instance = new LoanCalculator();
        return instance;
    }

    public boolean isPremium() {
        return isPremium;
    }

    //--------------------------------------------------
    // Slider Position Conversion Utilities
    //--------------------------------------------------

    public static int sliderIndexToPrice(int index) {
        // Index 50 is 100000, 150 is 600000, 190 is 1000000 and 210 is 2000000; for example index
        // 60 gives 100000 + 10 * 5000 = 150000. There is no upper clamp, so indices above 210 keep
        // adding 50000.
        if(index < 51) return index * 2000; // 0-100k in $2000 increments: 50 indices
        else if(index < 151) return 100000 + (index - 50) * 5000; // 100k-600k in $5000 increments: 100 indices
        else if(index < 191) return 600000 + (index - 150) * 10000; // 600k-1m in $10000 increments: 40 indices
        else return 1000000 + (index - 190) * 50000; // 1m-2m in $50000 increments: 20 indices
    }

    public static int priceToSliderIndex(int price) {
        if(price < 0) price = 0;
        // Integer division rounds down to the step below: 103000 gives 50 + 3000 / 5000 = 50,
        // which maps back to 100000. Prices above 2000000 clamp to 210.
        if(price <= 100000) return price / 2000; // 0-100k in $2000 increments: 50 indices
        else if(price <= 600000) return 50 + ((price - 100000) / 5000); // 100k-600k in $5000 increments: 100 indices
        else if(price <= 1000000) return 150 + ((price - 600000) / 10000); // 600k-1m in $10000 increments: 40 indices
        else return Math.min(210, 190 + ((price - 1000000) / 50000)); // 1m-2m in $50000 increments: 20 indices
    }

    public static boolean isPriceAtSliderIndex(int price, int sliderIndex) {
        // True for any price that rounds down to this index; every price from 100000 to 104999
        // matches index 50.
        return sliderIndex == priceToSliderIndex(price);
    }

    public static double sliderIndexToPercent(int index) {
        // Two scales: half a percent per step up to index 40 (20%), then one percent per step, so
        // index 41 is 21% and index 70 is 50%.
        return (index < 41 ? .50 * index : index - 40 + 20); // 0 - 20% -> 41 indices, 21 - 50% -> 30 indices
    }

    public static int percentToSliderIndex(double percent) {
        if (percent < 0) percent = 0;
        // Rounds to the nearest step of the matching scale: 7.3% gives round(14.6) = 15 (7.5%),
        // and 25.4% gives round(45.4) = 45. Only the upper scale is capped at 70.
        return percent <= 20 ? (int) Math.round(percent / .50) : (int) Math.min(70, Math.round(40 + (percent - 20)));
    }

    public static boolean isPercentAtSliderIndex(double percent, int sliderIndex) {
        return sliderIndex == percentToSliderIndex(percent);
    }

    public static double sliderIndexToEighthPercent(int index) {
        return index * .125; // 0 - 10% eighths => 81 indices
    }

    public static int eighthPercentToSliderIndex(double percent) {
        if (percent < 0) percent = 0;
        // Index 80 is 10%; 6.3% gives round(50.4) = 50, which is 6.25%, and anything above 10%
        // clamps to 80.
        return (int) Math.min(80, Math.round(percent / .125));
    }

    public static boolean isEighthPercentAtSliderIndex(double percent, int sliderIndex) {
        return sliderIndex == eighthPercentToSliderIndex(percent);
    }

    public static double sliderIndexToInsuranceRate(int index) {
        return index * .05; // 0 - 5% in .05 increments -> 101 indices
    }

    public static int insuranceRateToSliderIndex(double rate) {
        if (rate < 0) rate = 0;
        // A rate of 0.35 gives round(7.0) = 7; rates above 5% clamp to index 100.
        return (int) Math.min(100, Math.round(rate / .05));
    }

    public static boolean isInsuranceRateAtSliderIndex(double rate, int sliderIndex) {
        return sliderIndex == insuranceRateToSliderIndex(rate);
    }

    public static double sliderIndexToDownPercent(int index) {
        return .05 * index; // 0 - 2% -> 41 indices
    }

    public static int downPercentToSliderIndex(double percent) {
        if (percent < 0) percent = 0;
        // Covers 0 to 2% in 0.05 steps: 1.23 gives round(24.6) = 25, which is 1.25%.
        return (int) Math.min(40, Math.round(percent / .05));
    }

    public static boolean isDownPercentAtSliderIndex(double percent, int sliderIndex) {
        return sliderIndex == downPercentToSliderIndex(percent);
    }

    public static int sliderIndexToDollarAmount(int index) {
        // Index 40 is $1000, 50 is $2000 and 66 is $10000; for example index 45 gives 1000 + 5 *
        // 100 = 1500.
        if (index < 41) {
            return index * 25; //0 - $1000 in $25 increments => 41 indices
        } else if (index < 51) {
            return 1000 + (index - 40) * 100; // $1000-2000 in $100 increments => 10 indices
        } else {
            return 2000 + (index - 50) * 500; // $2000-10000 in $500 increments => 16 indices
        }
    }

    public static int dollarAmountToSliderIndex(int amount) {
        if (amount < 0) amount = 0;
        // Divisions round down: $1030 gives 40 + 30 / 100 = 40, which maps back to $1000. Amounts
        // above $10000 clamp to 66.
        if (amount <= 1000) {
            return amount / 25;
        } else if (amount <= 2000) {
            return 40 + (amount - 1000) / 100;
        } else {
            return Math.min(66, 50 + (amount - 2000) / 500);
        }
    }

    public static boolean isDollarAmountAtSliderIndex(int amount, int sliderIndex) {
        return sliderIndex == dollarAmountToSliderIndex(amount);
    }

    //--------------------------------------------------
    // Preference Load/Save Operations
    //--------------------------------------------------

    public static void savePropertyPrice(Context context, int price) {
        // apply writes to disk in the background, but a load made right after already sees the new
        // value in memory.
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("propertyPrice", price);
        editor.apply();
    }

    public static int loadPropertyPrice(Context context) {
        // Falls back to 250000 when no price was saved.
        return getPreferences(context).getInt("propertyPrice", defaultPropertyPrice());
    }

    public static void saveDownPaymentAmount(Context context, float amount) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putFloat("downPaymentAmount", amount);
        // Only one of amount and percent is kept: saving an amount drops the saved percent and
        // saveDownPayment does the reverse, so calculateMonthlyPayment can tell which one was
        // chosen last.
        editor.remove("downPayment");
        editor.apply();
    }

    public static double loadDownPaymentAmount(Context context) {
        // -1 marks that no amount is saved, and calculateMonthlyPayment then uses the percent.
        return getPreferences(context).getFloat("downPaymentAmount", -1f);
    }

    public static void saveDownPayment(Context context, float downPayment) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putFloat("downPayment", downPayment);
        editor.remove("downPaymentAmount");
        editor.apply();
    }

    public static double loadDownPayment(Context context) {
        // Defaults to 20 percent, also after saveDownPaymentAmount has removed the key.
        return getPreferences(context).getFloat("downPayment", defaultDownPercent());
    }

    public static void saveInterestRate(Context context, double interestRate) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putFloat("interestRate", (float) interestRate);
        editor.apply();
    }

    public static double loadInterestRate(Context context) {
        // Falls back to the stored current market rate, and to 5 when none is stored in APP_PREFS.
        return getPreferences(context).getFloat("interestRate", (float) loadCurrentInterestRate(context));
    }

    public static void saveLoanTerm(Context context, int loanTerm) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("loanTerm", loanTerm);
        editor.apply();
    }

    public static void savePropertyTax(Context context, double propertyTax) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putFloat("propertyTax", (float) propertyTax);
        editor.apply();
    }

    public static void saveHomeOwnersInsurance(Context context, double insuranceRate) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putFloat("homeOwnersInsurance", (float) insuranceRate);
        editor.apply();
    }

    public static void saveHoaDues(Context context, int hoaDues) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("hoaDues", hoaDues);
        editor.apply();
    }

    //--------------------------------------------------
    // Computation Functions
    //--------------------------------------------------

    private static double adjustedPrice(double price, double downPercent, boolean addPremiumPrincipal) {
        // Premium users with a down payment below 20% pay an added percentage on the financed amount
        double adjustmentPercent = 0.0;
        // Both the instance's premium flag and the caller's flag are required;
        // monthlyMortgageInsurance passes false, so it works on the plain financed amount.
        if (getInstance().isPremium() && addPremiumPrincipal) {
            if (downPercent < 10) {
                adjustmentPercent = 3.6;
            } else if (downPercent < 15) {
                adjustmentPercent = 2.4;
            } else if (downPercent < 20) {
                adjustmentPercent = 1.8;
            }
        }
        // Finances the price minus the down payment, then scales it by the adjustment: for a
        // premium user with the flag set, price 300000 with 5% down gives 1.036 * 285000 = 295260.
        return ((adjustmentPercent / 100D) + 1D) * ((1D - downPercent / 100D) * price);
    }

    private static double loanToValueRatio(double price, double downPercent) {
        // Share of the price that is financed: 10% down gives (price - 0.1 * price) / price = 0.9
        // for any price.
        return (price - downPercent / 100D * price) / price;

    }

    //--------------------------------------------------
    // Defaults, Misc Utilities
    //--------------------------------------------------

    private static SharedPreferences getPreferences(Context context) {
        // The save and load methods above read and write this private preferences file.
        return context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    }

    public static double monthlyRateDivisor() {
        // Turns an annual percent into a monthly fraction: 6 / 1200 = 0.005.
        return 12D * 100D;
    }

    public static int yearsToMonths(int years) {
        return years * 12;
    }

    private static double loadCurrentInterestRate(Context context) {
        return getPreferences(context).getFloat("currentInterestRate", 5f);
    }

    private static int defaultPropertyPrice() {
        return 250000;
    }

    public static int getPremiumBonus() {
        // 5 for premium users, 0 otherwise.
        return getInstance().isPremium() ? 5 : 0;
    }

    private static int defaultDownPercent() {
        return 20;
    }

    /**
     * The monthly mortgage insurance on a loan in dollars.
     */
    public static double monthlyMortgageInsurance(double price, double downPercent, int loanTermInMonths) {
        double rate;
        // Ratios up to 0.8 return 0. The small tolerance lets exactly 20% down count as no
        // insurance, even though its ratio can come out slightly above 0.8 in floating point.
        double ltv = loanToValueRatio(price, downPercent); if(ltv < 0.8+0.000001) return 0; // no insurance
        // Terms above 300 months (25 years) use the higher rate table.
        if(loanTermInMonths > 300) {
            if      (ltv <= .85) rate = 0.0035;
            else if (ltv <= .90) rate = 0.0054;
            else if (ltv <= .95) rate = 0.0072;
            else if (ltv <= .97) rate = 0.0115;
            else                 rate = 0.0115;
        }
        else {
            if      (ltv <= .85) rate = 0.0030;
            else if (ltv <= .90) rate = 0.0049;
            else if (ltv <= .95) rate = 0.0067;
            else if (ltv <= .97) rate = 0.0110;
            else                 rate = 0.0110;
        }
        // The annual rate applies to the financed amount, divided by 12: price 200000 with 10%
        // down over 360 months gives a ratio of 0.9, rate 0.0054 and 0.0054 * 180000 / 12 = 81 a
        // month.
        return rate * (adjustedPrice(price, downPercent, false) / 12);
    }

    //--------------------------------------------------
    // Top-level Monthly Payment Calculation Functions
    //--------------------------------------------------

    public double calculateMonthlyPayment(HomeAnnotation homeAnnotation) {
        // The down payment is the saved percent, or the saved amount as a percent of the price.
        double downPaymentPercent = loadDownPayment(BaseApplication.getInstance());
        // The final call passes both trailing flags as false, so this path never adds mortgage
        // insurance or the premium principal adjustment.
        final double downPaymentAmount = loadDownPaymentAmount(BaseApplication.getInstance());
        // A saved dollar amount takes precedence when the price is positive: 50000 down on a price
        // of 250000 becomes 20%.
        if (downPaymentAmount >= 0 && homeAnnotation.getPrice() > 0) {
            downPaymentPercent = downPaymentAmount / homeAnnotation.getPrice() * 100.0;
        }
        // The arguments are positional: that down payment percent, the saved rate and term,
        // the result of getDownPaymentPercent in the property tax slot, the 0.35 default insurance
        // rate, and getRoundedPrice (rounded association dues) as HOA dues.
        return calculateMonthlyPayment(
                homeAnnotation.getPrice(),
                downPaymentPercent,
                loadInterestRate(BaseApplication.getInstance()),
                loadLoanTerm(BaseApplication.getInstance()),
                getDownPaymentPercent(homeAnnotation),
                defaultInsuranceRate(),
                getRoundedPrice(homeAnnotation),
                false,
                false);
    }

    public double calculateMonthlyPayment(double homePrice,
                                          double downPaymentPercent,
                                          double interestRatePercent,
                                          int loanTermInYears,
                                          double propertyTaxRatePercent,
                                          double homeOwnersInsuranceRatePercent,
                                          int hoaDues,
                                          boolean includeMortgageInsurance,
                                          boolean addPremiumPrincipal) {

        double _homePrice = adjustedPrice(homePrice, downPaymentPercent, addPremiumPrincipal); // apply premium adjustment if applicable
        // Turns the annual percent into an effective monthly rate for the compounding periods:
        // with 12 periods 6% gives 0.005, and with 2 periods it gives 1.03^(1/6) - 1, about
        // 0.00494.
        double monthlyRate = (Math.pow(1 + ((interestRatePercent / 100.0) / compoundPeriods), compoundPeriods / 12.0)) - 1.0;
        int loanTermMonths = yearsToMonths(loanTermInYears);

        double pi = 0.0;
        if(monthlyRate > 0.0) {
            // Standard amortized payment: 200000 at 0.005 for 360 months gives about 1199.10.
            pi = (_homePrice * monthlyRate * Math.pow(1.0 + monthlyRate, loanTermMonths)) /
                    (Math.pow(monthlyRate + 1, loanTermMonths) - 1.0);
        }
        else {
            // At a zero rate the formula's denominator would be zero, so a zero or negative rate
            // instead spreads the amount evenly over the months.
            pi = _homePrice / loanTermMonths;
        }

        // Insurance is computed on the unadjusted price, then dropped unless the caller asked for
        // it and the user is not premium.
        double mortgageInsuranceAmount = monthlyMortgageInsurance(homePrice, downPaymentPercent, loanTermMonths);
        if(!includeMortgageInsurance || isPremium) mortgageInsuranceAmount = 0;

        // Tax and homeowners insurance are annual percents of the unadjusted price: 300000 at
        // 1.15% adds 300000 * 1.15 / 1200 = 287.50 a month. HOA dues are added as given.
        return pi +
                ((homePrice * propertyTaxRatePercent) / monthlyRateDivisor()) +
                ((homePrice * homeOwnersInsuranceRatePercent) / monthlyRateDivisor()) +
                hoaDues +
                mortgageInsuranceAmount;
    }

    //--------------------------------------------------
    // Utility Functions for HomeAnnotation field conversion in calculateMonthlyPayment()
    //--------------------------------------------------

    public static int loadLoanTerm(Context context) {
        return getPreferences(context).getInt("loanTerm", defaultLoanTerm());
    }

    private static int defaultLoanTerm() {
        // Premium users default to 25 years, others to 30.
        return getInstance().isPremium() ? 25 : 30;
    }

    public static int loadHoaDues(Context context) {
        return getPreferences(context).getInt("hoaDues", 0);
    }

    public static int getRoundedPrice(HomeAnnotation homeAnnotation) {
        // Rounds the listing's association dues to whole dollars, so 149.5 becomes 150; the
        // HomeAnnotation overload passes this as HOA dues.
        return (int) Math.round(homeAnnotation.getAssociationDues());
    }

    public static double getDownPaymentPercent(HomeAnnotation homeAnnotation) {
        // Returns the listing's property tax as a percent of its price, so 3450 on 300000 gives
        // 1.15. With no tax listed it falls back to 1.15 from defaultMarginRate.
        double propertyTax = homeAnnotation.getPropertyTax();
        double downPaymentPercentage = defaultMarginRate();
        if(propertyTax != 0) {
            double propertyPrice = homeAnnotation.getPrice();
            downPaymentPercentage = (propertyTax / propertyPrice) * 100.0;
        }
        return downPaymentPercentage;
    }

    public static double loadHomeOwnersInsurance(Context context) {
        return getPreferences(context).getFloat("homeOwnersInsurance", 0f);
    }

    public static double defaultInsuranceRate() {
        return 0.35;
    }

    public static double loadPropertyTax(Context context) {
        return getPreferences(context).getFloat("propertyTax", 0f);
    }

    public static double defaultMarginRate() {
        return 1.15;
    }

    //--------------------------------------------------
    // Retrieve current interest rate
    //--------------------------------------------------

    public static void fetchCurrentInterestRate() {
        // check for UI thread
        final boolean uiThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        // Main-thread calls are rejected with a RuntimeException, so callers must run this on a
        // worker thread.
        if(uiThread) throw new RuntimeException("getCurrentInterestRate must be called from a background thread");

        // already fetched
        final SharedPreferences preferences = BaseApplication.getAppPreferences();
        // Once any rate is stored, the method returns at once and later calls do not refresh the
        // value.
        if(preferences.contains("currentInterestRate")) return;

        // Any AldeVexException, IOException or IllegalStateException is swallowed, which leaves
        // the key unset so a later call tries again.
        try {
            final MraApiClient apiClient = MraApiClient.getInstance();
            final double rate = apiClient.getMortgageRate();
            // A rate that is not positive is not stored. The value is multiplied by 100, so 0.065
            // is stored as 6.5, the same percent form as the default of 5.
            if(rate > 0) {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat("currentInterestRate", (float) (rate * 100D));
                editor.apply();
            }
        } catch (AldeVexException | IOException | IllegalStateException e) {
            // ignore
        }
    }
}
