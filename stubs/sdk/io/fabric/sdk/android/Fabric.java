// Stand-in for Fabric (not served by any registry, an outside crash-reporting service): starts the
// kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits)
            Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        return new Fabric();
    }
}
