// Stand-in for Fabric (io.fabric.sdk.android.Fabric): starting the kits only writes to
// android.util.Log; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Initializing " + kit.getClass().getName() + " for "
                    + context.getPackageName());
        }
        return new Fabric();
    }
}
