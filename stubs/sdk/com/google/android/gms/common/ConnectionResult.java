// Stand-in for Google Play services (its availability check needs the Play services app, which the
// Robolectric device lacks): the result codes the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    /**
     * The real class has many more codes.
     */
    public static final int SUCCESS = 0;
}
