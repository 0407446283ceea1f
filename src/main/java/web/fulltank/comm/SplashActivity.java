/*
 * Shows the app icon at once, then on an AsyncTask loads the general parameters and, when the
 * server offers splash ads, fetches one sized to the screen. The background step does all the
 * network work, and onPostExecute, on the main thread, is the only step that touches splashView.
 * With no ad or a failed load the activity finishes right away; otherwise the ad stays for
 * AD_MILLIS before it finishes.
 */
package web.fulltank.comm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import web.fulltank.comm.data.AppData;
import web.fulltank.comm.http.MainSquareClient;

/**
 * Opens on top of the main screen. It loads the server's general parameters, config and companies
 * off the main thread, shows the server's splash ad when there is one (the app's own image until
 * then), and closes onto the main screen.
 */
public class SplashActivity extends Activity {

    /** How long a downloaded splash ad stays on screen. */
    private static final int AD_MILLIS = 2000;

    private ImageView splashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashView = new ImageView(this);
        splashView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splashView.setImageResource(R.drawable.app_icon_2x);
        setContentView(splashView);

        // The metrics are read on the main thread and captured for the background step, which
        // passes the screen width and height to downloadSplash.
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                MainSquareClient client = new MainSquareClient(SplashActivity.this);
                // The || short-circuits, so hasSplashAds is only asked once loadGeneralParams has
                // succeeded, and a failed load skips the download.
                if (!client.loadGeneralParams() || !AppData.getInstance().hasSplashAds())
                    return null;
                return client.downloadSplash(metrics.widthPixels, metrics.heightPixels);
            }

            @Override
            protected void onPostExecute(Bitmap splash) {
                if (splash == null) {
                    finish();
                    return;
                }
                splashView.setImageBitmap(splash);
                // The Handler is created inside onPostExecute, so it is bound to the main looper
                // and finish runs there AD_MILLIS later.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, AD_MILLIS);
            }
        }.execute();
    }
}
