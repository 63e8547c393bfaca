/*
 * Robolectric shadow for AbsSpinner that replaces only setSelection(int). It forwards the call
 * straight to the framework's own method, so the real class's timing of selection reporting
 * applies instead of the default shadow's.
 */
package com.aldevex;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A spinner reports a new selection at its next layout, as on a device (Robolectric's own
 * shadow reports it at once, before the onboarding's phone sheet has found its views). Set for
 * every test in robolectric.properties, so all tests in a sandbox share one shadow of AbsSpinner.
 */
@Implements(AbsSpinner.class)
public class LaidOutSpinnerSelection extends ShadowAbsSpinner {
    @RealObject
    AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        // @Direct makes the reflector call AbsSpinner's real setSelection, not this shadow again,
        // which would otherwise recurse.
        reflector(SpinnerReflector.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
