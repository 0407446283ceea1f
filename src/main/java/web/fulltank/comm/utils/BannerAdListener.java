/*
 * Loads a banner ad as soon as it is built, using the last known location from AppData, and
 * retries when loading fails.
 */
package web.fulltank.comm.utils;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import web.fulltank.comm.data.AppData;

public class BannerAdListener extends AdListener {

	private AdView adView;
	AdRequest adRequest;
	private int failureCount = 0;
	private boolean useDfp;

	public BannerAdListener(AdView adView) {
		this.adView = adView;

		adRequest = new AdRequest.Builder().setLocation(AppData.getInstance().lastLocation).build();
		adView.loadAd(adRequest);

	}
	
	@Override
	public void onAdFailedToLoad(int errorCode) {
		// Retries at most twice, so one view makes up to three requests; retries carry no
		// location, and with useDfp true only a log line is written.
		if (failureCount < 2) {
			adRequest = new AdRequest.Builder().build();
			if(!useDfp){
				adView.loadAd(adRequest);
				Log.i("Main Activity", "Fallback - Admob Ad");
			} else {
				Log.i("Main Activity", "Fallback - Dfp Ad");
			}
			failureCount++;
		}
	}

}
