/*
 * Shows a news web page in a WebView with JavaScript and the app cache turned on. A progress
 * dialog covers the load until PageLoadClient dismisses it when the page finishes or fails. A
 * banner ad is attached only when AppData allows banner ads, and it is torn down in onDestroy.
 * Back navigation logs a close event and plays the leave animation.
 */
package web.fulltank.comm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;

import web.fulltank.comm.data.AppData;
import web.fulltank.comm.events.AnalyticsEvent;
import web.fulltank.comm.events.EventTracker;
import web.fulltank.comm.utils.BannerAdListener;

public class NewsActivity extends Activity
{
    private WebView webView;
    private AdView adView;
    private ProgressDialog progressDialog;
    private PageLoadClient pageClient;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_activity_layout);
        this.overridePendingTransition(R.anim.animation_enter, R.anim.animation_none);
        webView = (WebView) findViewById(R.id.news_web_view);
        // Shown before loadUrl, so the first PageLoadClient callback always finds it to dismiss.
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loadingInfo));
        pageClient = new PageLoadClient();
        webView.setWebViewClient(pageClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.loadUrl("https://www.fuelnews.example/articles/");

        // When banner ads are off, adView stays null, and onDestroy relies on that to skip the ad
        // cleanup.
        if (AppData.getInstance().hasBannerAds())
        {
            adView = (AdView) findViewById(R.id.adView1);
            adView.setAdListener(new BannerAdListener(adView));
            Log.i("News Activity", "Admob Ad");
        }
    }

    public void onDestroy()
    {
        super.onDestroy();

        if (adView != null)
        {
            adView.removeAllViews();
            adView.destroy();
        }
    }

    public void onBackPressed()
    {
        super.onBackPressed();
        // Logged after super, when the activity is already finishing.
        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_CLOSE_WINDOW, "News");
        this.overridePendingTransition(R.anim.animation_none, R.anim.animation_leave);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        MainApplication.applyLocale();
    }

    /**
     * Success, load errors and certificate errors all dismiss the dialog, so it closes whether or
     * not the page loads.
     */
    class PageLoadClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // The base WebViewClient cancels the load on a certificate error, so no page appears
            // and only the dialog is closed.
            super.onReceivedSslError(view, handler, error);

            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
        }
    }
}
