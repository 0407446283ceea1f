// Stand-in for Google Play services (its check needs the Play services app, which the Robolectric
// device lacks): this device counts as having Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        // Every failure counts here; the real check allows only some.
        return errorCode != ConnectionResult.SUCCESS;
    }
}
