/*
 * Exposes hours as a shared time-unit constant for session timing.
 */
package com.aldevex.auth.constants;

import java.util.concurrent.TimeUnit;

public class TimeConstants
{
    public static final TimeUnit sessionTimeUnit = TimeUnit.HOURS;
}
