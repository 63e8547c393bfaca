package com.aldevex.util;

import android.content.Context;
import android.view.OrientationEventListener;

import com.aldevex.BaseApplication;

public class OrientationManager extends OrientationEventListener {

	public interface OrientationListener {

		public void onOrientationChanged(Orientation currentOrientation);

	}

	public enum Orientation {
		LANDSCAPE, PORTRAIT, REVERSED_LANDSCAPE, REVERSED_PORTRAIT, UNKNOWN
	}

	private OrientationListener listener;
	private Orientation orientation;

	protected OrientationManager() {
		super(BaseApplication.getInstance());
	}

	public OrientationManager(Context context, OrientationListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	public void onOrientationChanged(int orientation) {

		Orientation result;

		// If the device orientation is unknown, index will be -1.
		if (orientation != ORIENTATION_UNKNOWN) {

			// Map the angle to an orientation:
			// 60 to 140 = reversed landscape
			// 140 to 220 = reversed portrait
			// 220 to 300 = landscape
			// anything else = portrait
			if (orientation >= 60 && orientation <= 140) {
				result = Orientation.REVERSED_LANDSCAPE;
			}
			else if (orientation >= 140 && orientation <= 220) {
				result = Orientation.REVERSED_PORTRAIT;
			}
			else if (orientation >= 220 && orientation <= 300) {
				result = Orientation.LANDSCAPE;
			}
			else {
				result = Orientation.PORTRAIT;
			}

			// If we have a listener then notify them when there is
			// a change in orientation
			if (listener != null) {
				// The stored orientation starts null, so the first known reading always notifies.
				if (orientation != ORIENTATION_UNKNOWN && this.orientation != result) {
					listener.onOrientationChanged(result);
				}
			}

			// Our new orientation
			this.orientation = result;
		}
	}
}
