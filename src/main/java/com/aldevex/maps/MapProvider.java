/*
 * Resolves which Activity class opens the map, reading a class name from the app configuration or
 * falling back to a default name. createMapIntent builds an Intent for that class. A name that
 * cannot be resolved reaches the caller as ClassNotFoundException.
 */
package com.aldevex.maps;

import android.content.Context;
import android.content.Intent;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;

/**
 * Chooses the brand's map screen: the brand key mraMapActivity names it (for example
 * "activities.HsMapActivity"), resolved through BaseApplication.loadClass so a brand package can
 * override it; without the key the stock activities.MapActivity is used.
 */
public class MapProvider {

    public static Class<?> getMapActivityClass() throws ClassNotFoundException {
        String name = AppConfig.getInstance().getString("mraMapActivity");
        return BaseApplication.loadClass(name != null ? name : "activities.MapActivity");
    }

    public static Intent createMapIntent(Context context) throws ClassNotFoundException {
        return new Intent(context, getMapActivityClass());
    }
}
