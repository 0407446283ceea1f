/*
 * Registers the device with Google Cloud Messaging, sends the resulting token to a push server and
 * keeps the subscriber id the server returns in the default shared preferences, paired with the
 * app version code. unsubscribe reads that stored id back and posts a delete request for it. Both
 * network paths run in AsyncTask background work, and subscribeOnServer runs inside the
 * registration task right after gcm.register succeeds. The gcm, regId and subscriberId fields are
 * shared between the public calls and the background tasks.
 */
package web.fulltank.comm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.fulltank.comm.data.AppData;
import web.fulltank.comm.http.HttpHelper;

public class GcmRegistrar {

	/**
	 * Obtained in initialize, or lazily inside the registration task if still null when it runs.
	 */
	GoogleCloudMessaging gcm;

	AtomicInteger msgId = new AtomicInteger();


	/**
	 * regId holds the token returned by gcm.register; subscriberId holds either the value read
	 * from preferences or the one parsed from the server reply.
	 */
	String regId, subscriberId;
	Context context;

  /**
   * Sender id passed to gcm.register.
   */
  String senderId = "YOUR_GCM_SENDER_ID";
	private HttpHelper httpExecutor;
	/**
	 * The single HttpHelper built here is used for both the subscribe and the delete posts.
	 */
	public GcmRegistrar(Context ctxt) {
		context = ctxt;
		httpExecutor=new HttpHelper(ctxt);
	}

	/**
	 * Always returns true; a missing Play Services APK is only logged. Registration runs whenever
	 * pushEnabled is nonzero, even when a stored subscriber id was found.
	 */
	public boolean initialize() {
		// When Play Services is unavailable, gcm stays null and nothing is read or registered.
		if (checkPlayServices()) {

			gcm = GoogleCloudMessaging.getInstance(context);

			// The stored id read here is replaced by subscribeOnServer whenever the server reply
			// is parsed.
			subscriberId = getStoredRegistrationId(context);
			if(AppData.getInstance().settings.pushEnabled!=0)
			registerWithGcm();

		} else {
			Log.i("FullTank :GCM", "No valid Google Play Services APK found.");
		}

		return true;

	}

	public boolean unsubscribe() {

		// The stored id is empty when none was saved or when the app version changed since saving,
		// and in both cases no delete request is sent.
		subscriberId = getStoredRegistrationId(context);
		if (!subscriberId.isEmpty()) {
			unregisterFromServer();
		} else {
			Log.e("FullTank :GCM", "CouldNot retrieve subscriberID from device");

		}

		return true;

	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 * Logs when the device is not supported.
	 */
	private boolean checkPlayServices() {
		// A user-recoverable result still returns false here, just without the log line.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);

		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

				Log.i("FullTank :GCM", "This device is not supported.");
			}
			return false;
		}

	}

	/**
	 * Gets the stored registration ID, if there is one.
	 * <p>
	 * If result is empty, there is no valid stored registration.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getStoredRegistrationId(Context context) {
		final SharedPreferences prefs = getPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		// An empty result is returned before the version check, so a missing id never reaches it.
		if (registrationId.isEmpty()) {

			Log.i("FullTank :GCM", "Registration not found.");
			return "";
		}
		// A registration stored under another app version is not used
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		// Example: an id saved under versionCode 12 read by a build with versionCode 13 yields "",
		// as if never registered.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {

			Log.i("FullTank :GCM", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The unchecked exception propagates out of initialize and unsubscribe, since neither
			// catches it.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getPreferences(Context context) {
		// Default preferences are shared app-wide, so the two keys below must not clash with other
		// settings.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static final String PROPERTY_REG_ID = "gcm_registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private void registerWithGcm() {
	
			    // The task's string result only reaches onResult, which does nothing with it.
			    new AsyncTask<String, Void, String>() {
			        @Override
			        protected String doInBackground(String... params) {
			            String msg = "";
			        
							try {
			        if (gcm == null) {
			            gcm = GoogleCloudMessaging.getInstance(context);
			        }

		
			            // register blocks on the network. An IOException skips subscribeOnServer,
			            // so nothing new is stored.
			            regId = gcm.register(senderId);
			            msg = "Device registered to GCM, GCM-registration ID=" + regId;
			            Log.i("FullTank :GCM", "Device registered to GCM");

			            // Runs synchronously on the same background thread, so the server call
			            // always follows a successful GCM registration.
			            subscribeOnServer();

			        } catch (IOException ex) {
			            msg = "Error :" + ex.getMessage();
			            Log.e("FullTank :GCM", msg);
			        }
							
							return msg;
			        }

			        @Override
			        protected void onPostExecute(String msg) {
			            onResult(msg);
			        }

			        protected void onResult(String msg) {
			        }
			    }.execute(null, null, null);
			}

	private void unregisterFromServer() {
		
		    new AsyncTask<String, Void, String>() {
		        @Override
		        protected String doInBackground(String... params) {
		        	
		        	DefaultHttpClient client = new DefaultHttpClient();
					  HttpPost postRequest =new HttpPost();
					  List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
					
					  // subscriberId is read when the task runs, not when unsubscribe was called.
					  postParams.add(new BasicNameValuePair("SUBSCRIBERID",subscriberId));
					 
					  try {
						postRequest.setEntity(new UrlEncodedFormEntity(postParams));  
						// Any failure, including a malformed URI or a network error, is caught and
						// printed, and the task still returns "".
						postRequest.setURI(new URI("https://push.example/mainsquare?NOGLE=YOUR_API_KEY&ACTION=DELETE&DATATYPE=8"));
						HttpResponse responsePost = 
								httpExecutor.post(postRequest);
								if(responsePost!=null && responsePost.getEntity()!=null) {
								Log.i("FullTank :GCM","device successfully unregistered");
} 
								} catch (Exception ex) {
									ex.printStackTrace();
								}
				
		            
		            return "";
		        }

		        @Override
		        protected void onPostExecute(String msg) {
		            onResult(msg);
		        }

		        protected void onResult(String msg) {
		        }
		    }.execute(null, null, null);
		}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		// Saving the version with the id is what lets getStoredRegistrationId reject the id after
		// an upgrade.
		final SharedPreferences prefs = getPreferences(context);
		int appVersion = getAppVersion(context);


		Log.i("FullTank :GCM", "Saving pushdId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously. It is reached from the registration task's background
		// thread.
		editor.commit();
	}

	private void subscribeOnServer() {

		try {

			HttpPost postRequest = new HttpPost(
					"https://push.example/mainsquare?NOGLE=YOUR_API_KEY&ACTION=CREATE&DATATYPE=8");

			List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
			postParams.add(new BasicNameValuePair("PROTO", "gcm"));

			// TOKEN carries the GCM registration id, and LANG the default locale's language code,
			// e.g. "en".
			postParams.add(new BasicNameValuePair("TOKEN", regId));
			postParams.add(new BasicNameValuePair("LANG", Locale.getDefault()
					.getLanguage()));

			// The form body is encoded as UTF-8.
			postRequest.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));

			Log.d("FullTank :GCM",
					"API CALL Subscribe & postParams:"
							+ "PROTO-gcm" + ",LANG-"
							+ Locale.getDefault().getLanguage());

			HttpResponse responsePost = httpExecutor.post(postRequest);

			if (responsePost != null && responsePost.getEntity() != null) {

				String json_reponse_string = EntityUtils.toString(responsePost
						.getEntity());
				Log.d("FullTank :GCM", "json reponse string: "
						+ json_reponse_string);
				// The reply must be a JSON array whose first element is an object. An empty or
				// non-array reply throws JSONException, which is caught, and nothing is stored.
				JSONArray jsonarray = new JSONArray(json_reponse_string);
				Log.d("FullTank :GCM", "REACHES AFTER JSON ARRAY");
				JSONObject jsonobject = jsonarray.getJSONObject(0);
				Log.d("FullTank :GCM", jsonobject.toString());

				// optString yields "" when the key is absent, so an empty id is saved, and
				// getStoredRegistrationId later reports it as not found.
				subscriberId = jsonobject.optString("subscriberId")
						.toString();
				Log.d("FullTank :GCM", "pushdSubscriberID" + subscriberId);
				storeRegistrationId(context, subscriberId);
			}

		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
