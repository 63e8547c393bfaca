package com.aldevex.util;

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
     * True for a non-null list with at least one entry.
     */
    public static boolean isValidList(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
