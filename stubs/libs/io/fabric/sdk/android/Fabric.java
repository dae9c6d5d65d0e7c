/*
 * Stand-in for Fabric (crash reporting), which no registry here serves: it takes the kits and
 * starts none of them.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
