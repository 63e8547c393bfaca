package com.aldevex.util;

import com.aldevex.BaseApplication;

import java.util.List;
import java.util.Locale;

/**
 * Device and list checks.
 */
public class DeviceUtils {

    /**
     * True when the device's locale is set to Canada.
     */
    public static boolean isCanada() {
        return "CA".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    /**
     * The loan calculator's premium rules (twice-yearly compounding, mortgage insurance) are the
     * Canadian ones.
     */
    public static boolean isPremium() {
        return isCanada();
    }

    public static boolean isTablet() {
        return BaseApplication.isTablet();
    }

    /**
     * True for a non-null list with at least one entry.
     */
    public static boolean isValidList(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
