// Stand-in for Google Mobile Ads (not served by any registry, an outside ad service). No ad server
// can be reached, so every load is answered, on the main thread, with "no fill" to the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private int loadCount;
    private boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        loadCount++;
        Log.i("AdView", "ad request " + loadCount + (request.getLocation() != null ? " with location" : ""));
        handler.post(new Runnable() {
            public void run() {
                if (adListener != null && !destroyed)
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /**
     * Not in the real AdView; counts loadAd calls.
     */
    public int getLoadCount() {
        return loadCount;
    }

    /**
     * Only silences later callbacks; the real destroy also frees the ad.
     */
    public void destroy() {
        destroyed = true;
    }
}
