// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which starts the kits it is given. There is
// no Fabric service here, so starting a kit does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Starts none of the kits, unlike Fabric's with.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
