// Stand-in for Google Mobile Ads (not served by any registry, an outside ad service): what an AdView reports.
package com.google.android.gms.ads;

/**
 * Lacks the real listener's opened, closed and clicked callbacks.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
