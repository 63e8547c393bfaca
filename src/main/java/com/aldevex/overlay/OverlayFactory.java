/*
 * Builds the map overlay, first trying a class named by AppConfig's base package plus
 * ".overlay.OverlayViewFactory" through reflection. That class needs a (Context, String)
 * constructor and must be an AnnotationOverlay. Any exception, including a missing class or a
 * failed cast, falls back to the base AnnotationOverlay.
 */
package com.aldevex.overlay;

import android.content.Context;

import com.aldevex.config.AppConfig;

import java.lang.reflect.Constructor;

public class OverlayFactory {
	private static final String TAG = OverlayFactory.class.getSimpleName();
	
	public static AnnotationOverlay createOverlay(Context context, AppConfig c) {
		return createOverlay(context, c, null);
	}
	
	public static AnnotationOverlay createOverlay(Context context, AppConfig c, String overlayConfigKey) {
		AnnotationOverlay overlay = null;
		String newPackageName = c.getBasePackage() + ".overlay.OverlayViewFactory";
		
		try {
			Class<?> factoryClass = Class.forName(newPackageName);
			Constructor<?> factoryConstructor = factoryClass.getConstructor(new Class[] { Context.class, String.class });
			overlay = (AnnotationOverlay)factoryConstructor.newInstance(new Object[] { context, overlayConfigKey });
		} catch (Exception e) {
			overlay = new AnnotationOverlay(context, overlayConfigKey);
		}
		
		return overlay;
	}
}
