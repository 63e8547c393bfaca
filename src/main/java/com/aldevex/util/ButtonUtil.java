/*
 * Decides whether a kind of button is allowed for a listing by matching the annotation's property
 * status against the configured entitlements list.
 */
package com.aldevex.util;

import android.os.Bundle;

import com.aldevex.config.AppConfig;
import com.aldevex.search.HomeAnnotation;

import java.util.List;

public class ButtonUtil {
	@SuppressWarnings("unchecked")
	public static boolean isEntitled(AppConfig settings, HomeAnnotation annotation, Type type) {

		List<Bundle> checkList = settings.getList("mraPropertyEntitlementsList");
		if (checkList != null) {
			for (Bundle propertyEntitlement : checkList) {
				String match = propertyEntitlement.getString("value");
				if (match != null && match.equalsIgnoreCase(annotation.getPropertyStatus())) {
					// The first entry whose value equals the status, ignoring case, decides. A
					// missing flag, a missing list or no matching entry all allow the button.
					return propertyEntitlement.getBoolean(type.matchString, true);
				}
			}
		}

		return true;
	}

	/**
	 * Enumeration for button entitlement types.
	 */
	public enum Type {
		Favorite("canFavorite"), RequestInfo("canRequestInfo"), RequestShowing("canRequestShowing"), Share(
				"canShare");

		/**
		 * The Bundle key read from the matching entitlement.
		 */
		String matchString;

		Type(String matchString) {
			this.matchString = matchString;
		}
	}
	
}
