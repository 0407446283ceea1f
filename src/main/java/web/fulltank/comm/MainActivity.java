/*
 * Finds gas stations around the device's location or a searched address and shows them either as a
 * list or as a map overlay. Location fixes from the network and GPS providers, the search box, the
 * sort buttons and the dialogs all end in a StationQueryTask. That task copies the current
 * settings from the AppData singleton, fetches stations on a background thread, then on the UI
 * thread refills the shared station list and refreshes the status line, the adapter, the map
 * overlay and an occasional promotion dialog. The options and filter dialogs report back through
 * Handlers created in onCreate. onCreate must set the content view and build the views before
 * onResume runs, because onResume reads those views.
 */
package web.fulltank.comm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.GasStation;
import web.fulltank.comm.dialogs.FilterDialog;
import web.fulltank.comm.dialogs.OptionsDialog;
import web.fulltank.comm.dialogs.PromotionDialog;
import web.fulltank.comm.events.AnalyticsEvent;
import web.fulltank.comm.events.EventTracker;
import web.fulltank.comm.events.LocationService;
import web.fulltank.comm.http.MainSquareClient;
import web.fulltank.comm.overlay.StationOverlayManager;
import web.fulltank.comm.utils.Analytics;
import web.fulltank.comm.utils.BannerAdListener;
import web.fulltank.comm.utils.CommonUtils;
import web.fulltank.comm.utils.GcmRegistrar;
import web.fulltank.comm.utils.ToastMessages;

public class MainActivity extends MapActivity implements LocationListener, View.OnClickListener {

	/**
	 * Each name is added as a section to the list adapter, with the adapter itself passed as the
	 * section's adapter.
	 */
	private static final String[] sectionNames = new String[]{"FullTank Ad", "Station in radius"};

	/**
	 * Time in epoch milliseconds when the GPS-off dialog was last shown. Starting at 0 lets the
	 * first call show it, and later calls are held back for five minutes.
	 */
	private long lastGpsAlertTime = 0;

	private OptionsDialog optionsDialog;
	private FilterDialog filterDialog;
	private PromotionDialog promotionDialog;

	private Handler refreshHandler;
	private Handler filterHandler;
	private Handler errorHandler;
	
	/**
	 * Shared by the background login, UID creation and station query tasks, so each of its calls
	 * runs off the UI thread.
	 */
	private MainSquareClient stationRequester;

	private LocationManager locationManager;
	/**
	 * Alias for this, used by the anonymous listeners and tasks that need the activity.
	 */
	private MainActivity self;

	/**
	 * Points to the same list object as AppData's stations. showStations refills that list in
	 * place, so the adapter and overlays built on this reference see new results.
	 */
	private ArrayList<GasStation> stations = null;

	private StationListAdapter stationAdapter;
	private MapView mapView;
	private MapController mapController;
	private ListView stationsList;
	private StationOverlayManager mapOverlay;
	/**
	 * Set only when a query asks for a spinner. showStations dismisses it and nulls it, so a later
	 * query starts from null.
	 */
	ProgressDialog progressDialog;

	private LinearLayout searchLayout;
	private TextView statusText;
	private Button cancelButton;
	private Button sortByDistButton;
	private Button sortByPriceButton;
	private ImageView priceTriangle;
	private ImageView distTriangle;
	private EditText searchEdit;
	private ImageButton mapToggleButton;
	private ImageButton refreshButton;
	private ImageButton searchButton;
	private ImageButton searchSubmitButton;
	private ImageButton menuButton;
	private ImageButton filterButton;

	/**
	 * The geocoded search result. While it is non-null, refreshes and the status text center on it
	 * instead of the device location.
	 */
	private Address lastAddress;

	private Context appContext;

	/**
	 * Epoch milliseconds of the last promotion dialog. Starting at 0 lets the first result set
	 * that contains promotions show the dialog.
	 */
	private long lastPromotionTime = 0;

	private AdView adView;

    // Facebook
    private LoginButton hiddenLoginButton;
    /**
     * Forwards every Facebook session state change to onSessionStatus.
     */
    private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStatus(session, state, exception);
        }
    };
    /**
     * Logs a failed Facebook dialog, and on completion records a Facebook login in analytics.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {

        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Log.d("Facebook Login", String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            Analytics.logEventWithParam("Login", "LoginType", "Facebook");
            Log.d("Facebook Login", "Success!");
        }
    };
    SharedPreferences preferences;
    /**
     * Static, so the flag is shared by every instance of this activity. onResume sets it to true
     * at its end.
     */
    private static boolean activityResumed = false;

    UiLifecycleHelper facebookHelper;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set correct transition animation for Activity.
        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_START_APP, "");
        // The entering animation is applied here, and onBackPressed applies the leaving one.
        overridePendingTransition(R.anim.animation_enter, R.anim.animation_none);

		// Set before initViews and the Handlers, which all reach the activity through self.
		self = this;
		appContext = getApplicationContext();
		lastAddress = null;
		isListView = true;


        // Init facebook helper
        facebookHelper = new UiLifecycleHelper(this, sessionCallback);
        facebookHelper.onCreate(savedInstanceState);

        // Logs a Base64 SHA digest of each signing certificate of the package. Both exceptions are
        // ignored, so startup continues without the log.
        try {
            PackageInfo info = getPackageManager().getPackageInfo("web.fulltank.comm", PackageManager.GET_SIGNATURES);
            for (Signature signature: info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("MainActivity - KeyHash:", "======>" + Base64.encodeToString(md.digest(), Base64.DEFAULT) + "<======");
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }

		EventTracker.getInstance().setForeground(true);
        // Must be captured before initViews, which builds the adapter and the map overlay on this
        // list.
        stations = AppData.getInstance().stations;
        // The layout has to be inflated before initViews looks up its views by id.
        self.setContentView(R.layout.main_activity_layout);
        stationRequester = new MainSquareClient(self);

		initViews(self);
		// Runs after initViews, but before onResume, whose startLocationUpdates call needs
		// locationManager.
		initLocationManager();

		// Passed to OptionsDialog. A message here re-queries stations without a spinner, using the
		// settings the dialog may have just changed.
		refreshHandler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				refreshStations(false);
			}
		};

		// This message gets dispatched with msg.arg1 set to:
		//   -1 if user cancelled the dialog
		//   Otherwise, contains the filter bitmask.
		filterHandler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				// Nulling filterDialog first makes refreshStatusView show the normal or orange
				// filter icon instead of the "on" icon.
				if(msg.arg1 == -1){
					filterDialog = null;
					refreshStatusView();
				}
				else{
					// The new mask is saved to preferences before the refresh. The query task
					// reads settings.filter when it is constructed.
					AppData.getInstance().settings.filter = msg.arg1;
					AppData.getInstance().saveSettings(appContext);
					refreshStations(false);
				}
			}
		};

		// Passed to OptionsDialog, and shows a fixed toast message whenever a message arrives.
		errorHandler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				ToastMessages.showMessageById(self, 6);
			}
		};

		autoLogin();

		// Started after all setup, so the splash screen opens on top of a main screen that is
		// already built.
		Intent i = new Intent(this, SplashActivity.class);
		startActivity(i);
	}

    /**
     * Reads the stored account name and password from the app's preferences. It logs in on a
     * background thread only when both are non-empty. For example, a stored name with an empty
     * password skips the login.
     */
    private void autoLogin() {
        SharedPreferences pref = self.getSharedPreferences("fulltank", 0);
        final String ftuser = pref.getString("ftuser", "");
        final String ftpass = pref.getString("ftpass", "");
        boolean hasFullTankData = !ftuser.equals("") & !ftpass.equals("");

        if (hasFullTankData) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void[] params) {
                    return loginWithPrefs(params);
                }

                protected Void loginWithPrefs(Void... v) {
                    stationRequester.loginWithAccount(null, "FT", ftuser, ftpass);

                    return null;
                }
            }.execute(new Void[0]);
        }
    }

    /**
     * Brings the sort arrows, the status line, the filter icon, the sort bar and the list
     * direction in line with the current AppData state. It does not touch the adapter or the map.
     */
    private void refreshStatusView() {
		// Update the arrow above sort buttons according to sort order.
		sortByDistButton.setText(R.string.spaceByDistanceSpace);
		sortByPriceButton.setText(R.string.spaceByPriceSpace);
		// Sort order 2 means by distance. Any other value shows the arrow over the price button.
		if(AppData.getInstance().settings.sortOrder == 2){
			distTriangle.setVisibility(View.VISIBLE);
			priceTriangle.setVisibility(View.INVISIBLE);
		}
		else{
			distTriangle.setVisibility(View.INVISIBLE);
			priceTriangle.setVisibility(View.VISIBLE);
		}


		// "Waiting for location" appears only while the search bar is hidden. With the search bar
		// open and no fix, the code goes on to the station checks.
		if(AppData.getInstance().lastLocation == null && searchLayout.getVisibility() == View.GONE){
			statusText.setText(R.string.waitingForLocation);
		}
		else if(AppData.getInstance().stations == null){
			statusText.setText(R.string.problemConnectingToServer);
		}
		else{
			int stationCount;
			// Any mask other than CommonUtils.ALL_STATIONS counts as an active filter for the
			// status wording and the icon.
			boolean filterEnabled = (AppData.getInstance().settings.filter != CommonUtils.ALL_STATIONS);

			stationCount = AppData.getInstance().stations.size();
			String singleCompany = "";
			int companyCount = 0;

			// Bit 0 is never counted. Example: bits = 8 sets only bit 3, so the count is 1 and the
			// label is companyName(3). Bits = 10 sets bits 1 and 3, so the count is 2 and no
			// single label is used. Values 0 and 1 skip the scan.
			long companies = AppData.getInstance().settings.companyMask;
			if(companies != 0 && companies != 1){
				int lastCompany = -1;
				for(int i=1;i<64;i++){
					if((companies >> i & 1) == 1){
						companyCount++;
						lastCompany = i;
					}
				}

				if(companyCount == 1)
					singleCompany = companyName(lastCompany);
			}


			statusText.setText(buildStatusText(filterEnabled,stationCount,singleCompany,companyCount ));

			// An open filter dialog takes priority and shows the "on" icon. Otherwise the icon is
			// orange when a filter is active and plain when it is not.
			Bitmap filterIcon;
			if(filterDialog != null)
				filterIcon = BitmapFactory.decodeResource(self.getResources(), R.drawable.btn_filter_on_2x);
			else if(filterEnabled)
				filterIcon = BitmapFactory.decodeResource(self.getResources(), R.drawable.btn_filter_orange_2x);
			else
				filterIcon = BitmapFactory.decodeResource(self.getResources(), R.drawable.btn_filter_2x);
			filterButton.setImageBitmap(filterIcon);

			// Set the list direction from the first station's address.
			if(stationCount > 0) {
				GasStation station = AppData.getInstance().stations.get(0);
				LinearLayout linearlayout = (LinearLayout) findViewById(R.id.linearLayoutSortButtons);
				// Mode 2 hides the sort buttons. Every other mode shows them.
				if (AppData.getInstance().mode == 2) {
					linearlayout.setVisibility(View.GONE);
				} else {
					linearlayout.setVisibility(View.VISIBLE);
				}

				// matches() needs the whole first word of the address to be Hebrew letters. A
				// mixed word such as "Tel-אביב" counts as non-Hebrew.
				String reg = "([\\p{InHebrew}]+)";
				Pattern pattern = Pattern.compile(reg, Pattern.UNICODE_CASE);
				// Only the text before the first space is tested. An empty address splits to a
				// single empty string, which fails the one-or-more match and counts as non-Hebrew.
				String[] splitResult  = station.address.split(" ");
				Matcher matcher = pattern.matcher(splitResult[0]);
				Log.i("Address: ", splitResult[0]);

				// getLayoutDirection and setLayoutDirection need API 17, so older devices keep the
				// list's default direction.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					Log.i("Locale: ", getResources().getConfiguration().locale.getLanguage());

					// locationIsHeb becomes true in both branches below, so it marks that the
					// direction must change rather than the language of the address.
					Boolean locationIsHeb = false;
					int currentDirection = stationsList.getLayoutDirection();
					Log.i("direction", String.valueOf(currentDirection));
					// A Hebrew first word on an LTR list switches the list to RTL, and a
					// non-Hebrew word on an RTL list switches it to LTR. A list already in the
					// matching direction is left alone.
					if (matcher.matches() && currentDirection == View.LAYOUT_DIRECTION_LTR) {
						Log.i("Address is hebrew, LTR", "");
						locationIsHeb = true;
						currentDirection = View.LAYOUT_DIRECTION_RTL;
					} else if (!matcher.matches() && currentDirection == View.LAYOUT_DIRECTION_RTL) {
						currentDirection = View.LAYOUT_DIRECTION_LTR;
						locationIsHeb = true;
						Log.i("Address no hebrew , RTL", "");
					}

					if (locationIsHeb) {
						stationsList.setLayoutDirection(currentDirection);
					}
				}

			}
		}
	}

	/**
	 * Builds the status line in three parts: a count phrase for zero, one or many stations, then a
	 * qualifier, then the place. For example, 3 stations, no filter, exactly one company X, no
	 * searched address and radius 5 give the foundPastPlural text, "3", the stationsSpace text,
	 * "X", then the inRange text, "5" and the km text.
	 */
	private String buildStatusText(boolean filterEnabled, int stationCount, String singleCompany, int companyCount) {
		String address = "";

		String rangeText = "";
		rangeText += getResources().getString(R.string.inRange);
		// The radius is printed as stored in settings, with no unit conversion.
		rangeText += " " + AppData.getInstance().settings.radius;
		rangeText += " ";
		rangeText += getResources().getString(R.string.km);

		if(lastAddress != null) {
			String addressLine0 = lastAddress.getAddressLine(0);
			String addressLine1 = lastAddress.getAddressLine(1);
			String locality = lastAddress.getLocality();
			if(addressLine1!=null && !addressLine1.equalsIgnoreCase("Israel") && !addressLine1.equalsIgnoreCase("ישראל"))
				addressLine1= addressLine0 +" " + addressLine1;
			else addressLine1 = addressLine0;
			if(locality!=null && !addressLine1.contains(locality)) addressLine1= locality + " " + addressLine0;
			Log.i("Geo Display", "Full:" +lastAddress);
			Log.i("Geo Display", "display:" + addressLine1);
			address = addressLine1;
		}

		String statusText;
		if (stationCount == 0) {
			statusText = getResources().getString(R.string.noStationsFound);
			// An active filter or two or more chosen companies adds the plural "matching" word.
			// Exactly one company adds that company's name instead.
			if (filterEnabled || companyCount>=2)
				statusText += " " + getResources().getString(R.string.matchingPlural);
			else if (companyCount == 1) {
				statusText += " " + singleCompany;
			}

			if (lastAddress != null)
				statusText += " " + getResources().getString(R.string.around) + " " + address;
			else
				statusText += " " + rangeText;
		} else if (stationCount == 1) {
			statusText = getResources().getString(R.string.stationFound);
			// Same rule as the zero case, but with the singular "matching" word.
			if (filterEnabled || companyCount>=2)
				statusText += " " + getResources().getString(R.string.matchingSingle);
			else if (companyCount == 1) {
				statusText += " " + singleCompany;
			}

			if(lastAddress !=null)
				statusText += " "+getResources().getString(R.string.around) + " " + address;
			else
				statusText += " "+rangeText;
		} else {
			// The count is placed between the two resource strings, for example the
			// foundPastPlural text, "12", then the stationsSpace text.
			statusText = getResources().getString(R.string.foundPastPlural) + " " + stationCount + " " + getResources().getString(R.string.stationsSpace);
			if (filterEnabled || companyCount>=2)
				statusText += " " + getResources().getString(R.string.matchingPlural);
			else if (companyCount == 1) {
				statusText += " " + singleCompany;
			}
			if(lastAddress !=null)
				statusText += " " + getResources().getString(R.string.around) + " " + address;
			else
				statusText += " "+rangeText;
		}

		return statusText;
	}

	@Override
	public void onResume(){
		super.onResume();

		// Marks the app as being in the foreground and resets the background check count before
		// the LocationService is started below.
		LocationService.inForeground = true;
		LocationService.backgroundChecks = 0;


        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_WINDOW, "MainWindow");

        int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // finish() does not leave the method, so the rest of onResume still runs in this pass.
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            Toast.makeText(this, "This device is not supported. Please update Google play services.", Toast.LENGTH_LONG).show();
            finish();
        }


        startService(new Intent(this, LocationService.class));
        // May fill lastLocation from a last known fix, which lets the refreshStations call below
        // query at once.
        startLocationUpdates();

		refreshStatusView();
		// Only the visible view is refreshed: the list adapter in list mode, and the overlay and
		// map in map mode.
		if(isListView)
			stationAdapter.notifyDataSetChanged();
		else{
			mapOverlay.onResume();
			mapView.invalidate();
		}

		// Uses the searched address first, then the last fix. With neither, it only updates the
		// status line.
		refreshStations(false);

		// Loading the UID from Shared Preferences or requesting a new one
        loadUserId();

        // The query task built just above has already copied its settings, so the settings loaded
        // on the next lines take effect from the next query onward.
        AppData.getInstance().fillings.load(self);

		AppData.getInstance().loadFavorites(appContext);

		AppData.getInstance().loadSettings(appContext);

		// Checking for push notifications
		boolean isPushEnabled = AppData.getInstance().settings.pushEnabled == 1;

		// `pushRegistered` mirrors whether push is enabled. GCM registration happens only when it is
		// enabled.
		if (isPushEnabled) {
			AppData.getInstance().pushRegistered = true;
			// Registration is started on every resume while push is enabled.
			GcmRegistrar gcmRegistrar = new GcmRegistrar(getApplicationContext());
			gcmRegistrar.initialize();
		} else {
			AppData.getInstance().pushRegistered = false;
		}

		// adView is assigned only here, so without banner ads it stays null and onDestroy skips
		// it.
		if (AppData.getInstance().hasBannerAds()) {
			adView = (AdView) self.findViewById(R.id.adView1);
			adView.setAdListener(new BannerAdListener(adView));
			Log.i("Main Activity", "Admob Ad");
		}

		activityResumed = true;

	}

	@Override
	public void onPause(){
		super.onPause();
		// Mirrors onResume, which resumes the overlay only in map mode.
		if(!isListView)
			mapOverlay.onPause();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
		
		// Each dialog that is still open is dismissed, so no dialog window outlives the activity.
		if(filterDialog != null)
			filterDialog.dismiss();
		if(promotionDialog != null)
			promotionDialog.dismiss();
		if(optionsDialog != null)
			optionsDialog.dismiss();
		if(progressDialog != null)
			progressDialog.dismiss();

		// This also clears AppData.lastLocation, so the next start has to get a fix again.
		stopLocationUpdates();

		LocationService.inForeground = false;
	}

	private void initLocationManager(){
		locationManager = (LocationManager) self.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Looks up and wires every view, builds the list adapter and map overlay on the shared station
	 * list, and may start a background Facebook login. It relies on setContentView having already
	 * run.
	 */
	private void initViews(final Context context){

        // Facebook operations
        hiddenLoginButton = (LoginButton)findViewById(R.id.hidden_login_button);
        hiddenLoginButton.setReadPermissions(Arrays.asList("email"));

        SharedPreferences pref = getSharedPreferences("fulltank", 0);
        final String facebookId = pref.getString("fbid", "");

        // The Facebook login runs in the background with the active session's access token. It
        // runs only when a Facebook id is stored and the Facebook app is installed.
        if (!facebookId.equals("") && !Session.getActiveSession().equals("") && isFacebookInstalled() && !Session.getActiveSession().getAccessToken().equals("")) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void[] params) {
                    return loginWithFacebook(params);
                }

                protected Void loginWithFacebook(Void... v) {
                    stationRequester.loginWithAccount(Session.getActiveSession().getAccessToken(), "FB", facebookId, null);
                    return null;
                }
            }.execute(new Void[0]);
        }



		// The adapter holds the shared station list, so a later notifyDataSetChanged is enough
		// after the list is refilled.
		stationAdapter = new StationListAdapter(self, stations, R.layout.main_row_layout);

		for(int i=0;i<sectionNames.length;i++)
			stationAdapter.addSection(sectionNames[i], stationAdapter);

		stationsList = (ListView)self.findViewById(R.id.ListView1);
		mapView = (MapView)self.findViewById(R.id.mapview);

		stationsList.setAdapter(stationAdapter);

		stationsList.setBackgroundResource(R.drawable.bgstationslist);
		// A transparent cache color hint keeps the background drawable visible while the list
		// scrolls.
		stationsList.setCacheColorHint(0x00000000);

		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		mapController.setZoom(15);

		// mapType 0 gives the street map. Any other value gives satellite imagery.
		if(AppData.getInstance().settings.mapType == 0)
			mapView.setSatellite(false);
		else
			mapView.setSatellite(true);

		mapOverlay = new StationOverlayManager(self, mapView, stations, true);

		Location lastLoc = AppData.getInstance().lastLocation;
		if(lastLoc != null){
			// GeoPoint takes microdegrees. For example, latitude 32.0853 becomes 32085300, and the
			// cast truncates any further fraction.
			GeoPoint currPoint = new GeoPoint((int)(lastLoc.getLatitude()*1000000),(int)(lastLoc.getLongitude()*1000000));
			mapController.animateTo(currPoint);

			FlurryAgent.setLocation((float)(AppData.getInstance().lastLocation.getLatitude()), (float)(AppData.getInstance().lastLocation.getLongitude()));
		}

		searchLayout = (LinearLayout)self.findViewById(R.id.linearLayoutSearch);
		statusText = (TextView)self.findViewById(R.id.textViewStatus);
		CommonUtils.applyTypeface(statusText);
		priceTriangle = (ImageView)self.findViewById(R.id.byPriceTriangle);
		distTriangle = (ImageView)self.findViewById(R.id.byDistTriangle);
		mapToggleButton = (ImageButton)self.findViewById(R.id.mapbutton);
		mapToggleButton.setOnClickListener(this);
		refreshButton = (ImageButton)self.findViewById(R.id.refreshbutton);
		refreshButton.setOnClickListener(this);
		searchButton = (ImageButton)self.findViewById(R.id.searchbutton);
		searchButton.setOnClickListener(this);
		searchSubmitButton = (ImageButton)self.findViewById(R.id.searchLineSearchButton);
		searchSubmitButton.setOnClickListener(this);
		filterButton = (ImageButton)self.findViewById(R.id.filterbutton);
		filterButton.setOnClickListener(this);
		cancelButton = (Button)self.findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(this);
		sortByDistButton = (Button)self.findViewById(R.id.buttonByDist);
		sortByDistButton.setOnClickListener(this);
		sortByPriceButton = (Button)self.findViewById(R.id.buttonByPrice);
		sortByPriceButton.setOnClickListener(this);
		menuButton = (ImageButton)self.findViewById(R.id.menubutton);
		menuButton.setOnClickListener(this);

		// isListView is set to true in onCreate before this call, so a newly created activity
		// starts in list mode.
		if(isListView){
			mapView.setVisibility(View.GONE);

			Bitmap mapIcon = BitmapFactory.decodeResource(self.getResources(), R.drawable.btn_map_2x);
			mapToggleButton.setImageBitmap(mapIcon);
		}
		else{
			stationsList.setVisibility(View.GONE);

			Bitmap listIcon = BitmapFactory.decodeResource(self.getResources(), R.drawable.btn_list_2x);
			mapToggleButton.setImageBitmap(listIcon);
		}

		// The click listeners are attached to the ListView itself. Toggling views in onClick only
		// swaps the adapter, so these listeners stay in place.
		if(isListView)
			stationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    Map<String, String> stationInfo = new HashMap<String, String>();

                    // The click position is used directly as an index into stations.
                    GasStation station = stations.get(position);
                    final String companyName = station.company;
                    final String address = station.address;
                    final String stationName = CommonUtils.getStationName(station);
                    stationInfo.put("Company", companyName);
                    stationInfo.put("Station", stationName);
                    stationInfo.put("View", "MainView");

                    EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_STATION_INFO, "Open info about stationId: " + station.id + " companyName: " + companyName + " address: " + address);
                    Analytics.logEventWithParams("DetailedView", stationInfo);

                    // The chosen station reaches StationInfoActivity through AppData. The intent
                    // carries no extras.
                    AppData.getInstance().selectedStation = stations.get(position);

					Intent intent = new Intent(self, StationInfoActivity.class);
					self.startActivity(intent);

				}
			});
		if(isListView)
			stationsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {


                    Map<String, String> navParams = new HashMap<String, String>();
                    GasStation station = stations.get(position);
                    final String companyId = station.companyId;
                    final String companyName = station.company;
                    final String address = station.address;
                    final String stationName = CommonUtils.getStationName(station);
                    navParams.put("Company", companyName);
                    navParams.put("Station", stationName);
                    navParams.put("NavApp", String.valueOf(AppData.getInstance().settings.navigationApp));
                    navParams.put("View", "MainView");

                    Analytics.logEventWithParams("Navigate", navParams);

					// Opens the station's coordinates in the navigation app chosen in settings.
					CommonUtils.navigateTo(context, AppData.getInstance().settings.navigationApp, stations.get(position).latitude,stations.get(position).longitude);

                    EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_STATION_INFO, "companyId: " + companyId + " companyName" + companyName + " " + address);

					// Returning true consumes the long press, so the item click handler does not
					// also open the info screen.
					return true;
				}
			});

		searchEdit = (EditText)self.findViewById(R.id.editTextSearch);

		// The search bar starts hidden. refreshStatusView and onLocationChanged both check its
		// visibility.
		searchLayout.setVisibility(View.GONE);

		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down event of Enter starts a search, so one press searches once.
				// Other keys return false and reach the EditText as usual.
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
					searchAddress();
					return true;
				}
				return false;
			}
		});

        onViewsReady();

	}
    private void onViewsReady() {

    }

    /**
     * Geocodes the typed text to at most one address and, if one is found, queries stations around
     * it with a spinner. When the geocoder throws an IOException, the raw text is sent to the
     * station query as searchText with zero coordinates.
     */
    private void searchAddress() {
		Geocoder gc = new Geocoder(self.getBaseContext());
		// Typing that equals this literal text is not logged as a search event.
		if(searchEdit.getText().toString().equals("Search adress")==false)
		{
            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SEARCH_BY, (searchEdit.getText().toString()));
		}

		try {
			List<Address> addresses = gc.getFromLocationName(searchEdit.getText().toString(), 1);

            Analytics.logEventWithParam("Search", "SearchText", searchEdit.getText().toString());

			// Storing lastAddress makes later refreshes and the status text use this place until
			// the search is closed.
			if(addresses.size() > 0) {
				lastAddress = addresses.get(0);
				Log.i("Geolocation Address:", lastAddress.toString());
				StationQueryTask task = new StationQueryTask(lastAddress.getLatitude(), lastAddress.getLongitude(), true, null);
				task.execute();
			}
			else
				ToastMessages.showMessageById(appContext, 22);

			InputMethodManager imm = (InputMethodManager)self.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

		} catch (IOException e) {
			e.printStackTrace();
			ToastMessages.showMessageById(appContext, 26);
			InputMethodManager imm = (InputMethodManager)self.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			// With coordinates 0.0 and 0.0, showStations also centers the map and overlay on that
			// point.
			StationQueryTask task = new StationQueryTask(0.0, 0.0, true, searchEdit.getText().toString());
			task.execute();
		}
	}

	/**
	 * Chooses the query center in priority order: the searched address, then the last device fix.
	 * With neither, only the status line is updated.
	 */
	public void refreshStations(boolean showSpinner){
		if(lastAddress != null){
			StationQueryTask task = new StationQueryTask(lastAddress.getLatitude(), lastAddress.getLongitude(), showSpinner, null);
			task.execute();
		}
		else if(AppData.getInstance().lastLocation != null){
			StationQueryTask task =
					new StationQueryTask(AppData.getInstance().lastLocation.getLatitude(),
							AppData.getInstance().lastLocation.getLongitude(), showSpinner, null);
			task.execute();
		}
		else{
			refreshStatusView();
		}
	}

	/**
	 * Copies the settings when it is constructed, so changes made after execute() do not affect a
	 * query already under way. doInBackground runs on a worker thread. onPreExecute and
	 * onPostExecute run on the UI thread, so only they touch views.
	 */
	private class StationQueryTask extends AsyncTask<Void, Void, ArrayList<GasStation>>{

		Double latitude;
		Double longitude;
		float radiusKm;
		boolean sortByDistance;
		int maxStations;
		int filterMask;
		long companyMask;
		int fuelType;
		boolean showProgress;
		long startTime;
		String searchText;

		public StationQueryTask(Double lat, Double lon, boolean spinner, String search){
			latitude = lat;
			longitude = lon;
			// Units 0 keep the radius in kilometers. Any other value treats it as miles and
			// converts it. For example, 5 becomes 8.0467 km.
			if(AppData.getInstance().settings.unitsOfMeasurement == 0)
				radiusKm = AppData.getInstance().settings.radius;
			else
				radiusKm = AppData.getInstance().settings.radius * 1.60934f;
			// Sort order 2 asks the server to sort by distance. Any other order sorts by price.
			sortByDistance = (AppData.getInstance().settings.sortOrder == 2);
			maxStations = AppData.getInstance().settings.maxStations;
			filterMask = AppData.getInstance().settings.filter;
			companyMask = AppData.getInstance().settings.companyMask;
			fuelType = AppData.getInstance().settings.fuelType;
			showProgress = spinner;
			searchText = search;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			statusText.setText(R.string.updatingStationsList);
			// The dialog is indeterminate and not cancelable, so it stays until showStations
			// dismisses it.
			if(showProgress)
				progressDialog = ProgressDialog.show(self,
						"",
						self.getResources().getString(R.string.updating),
						true, false);
			// The 15-second budget in doInBackground is measured from this point.
			startTime = new Date().getTime();
		}

		@Override
		protected ArrayList<GasStation> doInBackground(Void... params) {
			// Makes up to 3 requests while less than 15000 ms have passed. A null result uses up
			// one attempt. For example, nulls at 4 s and 9 s followed by a list at 12 s return
			// that list, while a second null at 16 s stops the loop with null.
			int attemptCount = 3;
			ArrayList<GasStation> results = null;
			try {
				while (attemptCount > 0) {
					if((new Date().getTime() - startTime) < 15000){


						results = stationRequester.getStations("" + latitude, "" + longitude, String.valueOf(radiusKm),
								sortByDistance, fuelType, CommonUtils.filterCode(filterMask), companyMask, maxStations,
								(CommonUtils.isFlagSet(filterMask, 0))
										? AppData.getInstance().favorites : null, searchText, getResources().getString(R.string.currentLanguageCode));
						if (results != null) {
							break;
						}
						attemptCount--;
					}
					else
						break;
				}

				long stopTime = (new Date().getTime() - startTime);

				// Because the time is checked only before each request, one slow request can push
				// the total past 15000 ms and is logged here.
				if((stopTime) > 15000){
					Log.i("MainActivity ", "Long Response to Station Query");
					Analytics.logEvent("LongRequestResponse");
				}
			} catch (Exception e) {
				return results;
			}
			return results;
		}

		@Override
		protected void onPostExecute(ArrayList<GasStation> results){
			showStations(results);
		}

		/**
		 * Runs on the UI thread. A null result keeps the previous station list and shows a toast,
		 * and the views are refreshed either way.
		 */
		protected void showStations(ArrayList<GasStation> results) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (results != null) {
				// The list is refilled in place instead of being replaced, so every holder of the
				// list reference sees the new stations.
				AppData.getInstance().stations.clear();
				AppData.getInstance().stations.addAll(results);
			} else {
				ToastMessages.showMessageById(self, 3);
			}

			refreshStatusView();

			stationAdapter.notifyDataSetChanged();

			if (AppData.getInstance().settings.mapType == 0)
				mapView.setSatellite(false);
			else
				mapView.setSatellite(true);

			// A new overlay is built on every result and positioned on the coordinates this task
			// queried.
			mapOverlay = new StationOverlayManager(self, mapView, stations, true);
			mapOverlay.updateOverlays(latitude, longitude);

			GeoPoint currPoint = new GeoPoint((int) (latitude * 1000000), (int) (longitude * 1000000));
			mapController.animateTo(currPoint);

			//  Check promotions.
			int count = AppData.getInstance().stations.size();
			long currentTime = new Date().getTime();
			// Check how much time passed from the last promotion
			// displayed to the current dialog
			long timeDiff = currentTime - lastPromotionTime;
			// The time difference should be more than 3 minutes
			if (timeDiff > 180000 && count >= 1) {
				List<GasStation> promotionStations = new ArrayList<GasStation>();
				// A station qualifies for a promotion only when it shows a promotion and has a
				// non-empty promotion text.
				for (GasStation station : AppData.getInstance().stations) {
					if (station.showPromotion && (station.promotionText != null && station.promotionText.length() != 0)) {
						promotionStations.add(station);
					}
				}
				// If found any station with a promotion
				if (promotionStations.size() > 0) {
					// If the main activity is not finishing
					if (!self.isFinishing()) {
						// Set the last promotion time
						lastPromotionTime = currentTime;

						try {
							promotionDialog = new PromotionDialog(self, promotionStations);
							promotionDialog.show();
						} catch (Exception e) {
							Log.d("MainActivity", "Opening PromotionDialog " + e.getMessage());
						}
					}

				}
			}
		}
	}

	/**
	 * True shows the list and false shows the map. onResume, onPause and onClick branch on it.
	 */
	boolean isListView;

	/**
	 * Registers both the network and GPS providers with a 5000 ms minimum interval and a 100 m
	 * minimum distance. GPS being off also triggers the throttled alert. When no fix is held yet,
	 * it seeds one from the last known GPS, then network, then passive location.
	 */
	public void startLocationUpdates(){
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if(networkEnabled)
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100,	this);
		if(gpsEnabled)
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, this);
		else
			showGpsDisabledDialog();

		if(AppData.getInstance().lastLocation == null){
			Location lastLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(lastLoc != null)
				AppData.getInstance().lastLocation = lastLoc;
			else{
				lastLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(lastLoc != null){
					AppData.getInstance().lastLocation = lastLoc;
				}
				else{
					lastLoc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					if(lastLoc != null)
						AppData.getInstance().lastLocation = lastLoc;
				}
			}
		}


	}

	public void stopLocationUpdates(){
		try{
			// Any exception from removing the listener is ignored.
			locationManager.removeUpdates(this);
		} catch(Exception e) {}

		// Clearing the fix lets the next startLocationUpdates seed it again from the last known
		// locations.
		AppData.getInstance().lastLocation = null;

	}

	/**
	 * The GPS-disabled event is logged on every call, but the dialog is shown at most once every
	 * 300000 ms. For example, calls at 0 s and 120 s show one dialog, and a call at 301 s shows
	 * another.
	 */
	private void showGpsDisabledDialog(){
        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_GPS_DISABLED, "");

		long now = new Date().getTime();
		if(now - lastGpsAlertTime > 5 * 60000){
			lastGpsAlertTime = now;

			AlertDialog.Builder builder = new AlertDialog.Builder(self);
			builder.setMessage(R.string.gpsOffDoYouWantToStartGPS)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							openLocationSettings();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
		    try{
			    alert.show();
		    } catch(Exception e) {
			    Log.w("Main Activity", "Opening GpsAlertDialog");}
		}
	}

	private void openLocationSettings(){
		final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// The request code is matched in onActivityResult to restart location updates.
		self.startActivityForResult(intent, 7134);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

        // Restarting re-registers with any provider just enabled in settings, and seeds the fix
        // again because stopLocationUpdates cleared it.
        if(requestCode == 7134){
			stopLocationUpdates();
			startLocationUpdates();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same options dialog as menuButton and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_DIALOG, "OptionDialog");
            Analytics.logEventWithParam("OptionsDialog", "View", "MainView");
			try {
				optionsDialog = new OptionsDialog(self, refreshHandler, errorHandler, null);
				optionsDialog.show();
			} catch (Exception e) {
				Log.w("Main Activity", "Opening OptionsDialog");
			}
            return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// The list branch builds a new adapter on the shared list. The map branch resets the zoom,
		// recenters the map and rebuilds the overlay.
		if(v == mapToggleButton){
			isListView = !isListView;
			if(isListView){

                EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_CHANGE_VIEW, "StationsList");
                Analytics.logEvent("MapViewButton");
				mapView.setVisibility(View.GONE);
				stationsList.setVisibility(View.VISIBLE);
				Bitmap mapIcon = BitmapFactory.decodeResource(self.getResources(), R.drawable.btn_map_2x);
				mapToggleButton.setImageBitmap(mapIcon);

				stationAdapter = new StationListAdapter(self, stations, R.layout.main_row_layout);
				for(int i=0;i<sectionNames.length;i++)
					stationAdapter.addSection(sectionNames[i], stationAdapter);
				stationsList.setAdapter(stationAdapter);
				stationsList.setBackgroundResource(R.drawable.bgstationslist);
				stationsList.setCacheColorHint(0x00000000);
			}
			else{

                EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_CHANGE_VIEW, "MapView");
                Analytics.logEvent("ListViewButton");
				stationsList.setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
				Bitmap listIcon = BitmapFactory.decodeResource(self.getResources(), R.drawable.btn_list_2x);
				mapToggleButton.setImageBitmap(listIcon);
				mapView.setBuiltInZoomControls(true);
				mapController = mapView.getController();
				mapController.setZoom(15);
				// The center defaults to 0.0, 0.0 when there is neither a searched address nor a
				// fix.
				Double centerLat = 0.0;
				Double centerLon = 0.0;
				if(lastAddress != null){
					centerLat = lastAddress.getLatitude();
					centerLon = lastAddress.getLongitude();
				}
				else if(AppData.getInstance().lastLocation != null){
					centerLat = AppData.getInstance().lastLocation.getLatitude();
					centerLon = AppData.getInstance().lastLocation.getLongitude();
				}
				// The map is recentered only when both coordinates are non-zero. A point exactly
				// on the equator or the prime meridian is not animated to.
				if(centerLat !=0.0 && centerLon!=0.0){
					GeoPoint currPoint = new GeoPoint((int)(centerLat*1000000),(int)(centerLon*1000000));
					mapController.animateTo(currPoint);
				}


				if(AppData.getInstance().settings.mapType == 0)
					mapView.setSatellite(false);
				else
					mapView.setSatellite(true);
				mapOverlay = new StationOverlayManager(self, mapView, stations, true);
				mapOverlay.updateOverlays(centerLat, centerLon);
			}
		}
		else if(v == refreshButton){

            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_REFRESH_STATIONS, "");
			refreshStations(true);
		}
		else if(v == sortByDistButton){

            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SORT_VIEW, "Sort by distance");
            Analytics.logEvent("SortByDistanceButton");
			// Sort order 2 is by distance and 1 is by price. setSortOrder does nothing when the
			// order is unchanged.
			setSortOrder(2);
		}
		else if(v == sortByPriceButton){

            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SORT_VIEW, "Sort by price");
            Analytics.logEvent("SortByPriceButton");
			setSortOrder(1);
		}
		else if(v == filterButton){
			// The button toggles the dialog. Choices come back through filterHandler, which also
			// nulls filterDialog on cancel.
			if(filterDialog == null){

                EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_DIALOG, "Filter Dialog");
                Analytics.logEvent("FilterButton");
				Bitmap filterIcon = BitmapFactory.decodeResource(self.getResources(), R.drawable.btn_filter_on_2x);
				filterButton.setImageBitmap(filterIcon);
				try {
					filterDialog = new FilterDialog(self, AppData.getInstance().settings.filter, filterHandler);
					filterDialog.show();
				} catch (Exception e) {
					Log.w("MainActivity", "Opening FilterDialog");
				}
			}
			else{  // Close if opened
				boolean filterEnabled = (AppData.getInstance().settings.filter != CommonUtils.ALL_STATIONS);
				Bitmap filterIcon;
				if(filterEnabled)
					filterIcon = BitmapFactory.decodeResource(self.getResources(), R.drawable.btn_filter_orange_2x);
				else
					filterIcon = BitmapFactory.decodeResource(self.getResources(), R.drawable.btn_filter_2x);
				filterButton.setImageBitmap(filterIcon);
				filterDialog.dismiss();
				filterDialog = null;
			}
		}
		else if(v == searchButton && searchLayout.getVisibility() == View.GONE){

            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SEARCH_BY, "Search start");
            Analytics.logEvent("SearchButton");
			Bitmap searchIcon = BitmapFactory.decodeResource(self.getResources(), R.drawable.btn_search_on_2x);
			searchButton.setImageBitmap(searchIcon);

			searchLayout.setVisibility(View.VISIBLE);
			searchLayout.setBackgroundColor(Color.parseColor("#f0f0f0"));
			searchEdit.setText("");
			InputMethodManager imm = (InputMethodManager)self.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
			searchEdit.setHint(R.string.searchAddress);
		}
		else if((v == searchButton && searchLayout.getVisibility() != View.GONE) || v == cancelButton){

            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SEARCH_BY, "Search closed");
            Bitmap searchIcon = BitmapFactory.decodeResource(self.getResources(), R.drawable.btn_search_2x);
			searchButton.setImageBitmap(searchIcon);

			searchLayout.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager)self.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			// With a device fix, the searched address is dropped and stations are re-queried
			// around the fix. Without one, lastAddress is kept and only the status line is
			// updated.
			if(AppData.getInstance().lastLocation != null){
				lastAddress = null;
				StationQueryTask task =
						new StationQueryTask(AppData.getInstance().lastLocation.getLatitude(),
								AppData.getInstance().lastLocation.getLongitude(), true, null);
				task.execute();
			}
			else
				refreshStatusView();
		}
		else if(v == searchSubmitButton){
			searchAddress();
		}
		else if(v == menuButton){

            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_DIALOG, "Options");
            Analytics.logEventWithParam("OptionsDialog", "View", "MainView");
			try {
				optionsDialog = new OptionsDialog(self, refreshHandler, errorHandler, null);
				optionsDialog.show();
			} catch (Exception e) {
				Log.w("Main Activity", "Opening OptionsDialog");
			}
		}
	}

	/**
	 * Saves the new order and re-queries with a spinner only when it differs from the current one,
	 * so pressing the active sort button does nothing.
	 */
	private void setSortOrder(int sortOrder){
		if(AppData.getInstance().settings.sortOrder != sortOrder){
			AppData.getInstance().settings.sortOrder = sortOrder;

			if(AppData.getInstance().settings.sortOrder == 2){
				distTriangle.setVisibility(View.VISIBLE);
				priceTriangle.setVisibility(View.INVISIBLE);
			}
			else{
				distTriangle.setVisibility(View.INVISIBLE);
				priceTriangle.setVisibility(View.VISIBLE);
			}

			AppData.getInstance().saveSettings(appContext);
			refreshStations(true);
		}
	}

	/**
	 * Maps a company bit position to its name through companyNames. An empty or missing list
	 * gives "". The bit must be below companyNames.size().
	 */
	private String companyName(int company) {
		ArrayList<String> companyNames = AppData.getInstance().companyNames;
		if (companyNames == null || companyNames.size() == 0) return "";
		if (company >= 64) return "Error";
		return companyNames.get(company);
	}

	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this override, and no route is drawn on this map.
		return false;
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Starts an analytics session here, and onStop ends it.
		Analytics.startSession(this);
	}

	@Override
	protected void onStop(){
		super.onStop();
		Analytics.endSession(this);
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.animation_none, R.anim.animation_leave);
	}

	@Override
	public void onLocationChanged(Location location) {
		// CommonUtils.isBetterLocation decides whether the new fix replaces the current one. Only
		// an accepted fix updates AppData and the tracker.
		if(location != null && CommonUtils.isBetterLocation(AppData.getInstance().lastLocation, location)){
			AppData.getInstance().lastLocation = location;

			EventTracker.getInstance().setLatitude(location.getLatitude());
			EventTracker.getInstance().setLongitude(location.getLongitude());

			// While the search bar is open, a new fix does not trigger a query, so the results for
			// the searched address are not replaced.
			if(searchLayout.getVisibility() == View.GONE){
				StationQueryTask task = new StationQueryTask(AppData.getInstance().lastLocation.getLatitude(),
						AppData.getInstance().lastLocation.getLongitude(), false, null);
				task.execute();
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the app's locale again after a configuration change.
		MainApplication.applyLocale();
	}


    /**
     * A missing "uid" key reads as "unknown" and starts a background createUid call. Otherwise the
     * stored id is copied into AppData.identifier right away.
     */
    private void loadUserId() {
        preferences = self.getSharedPreferences("fulltank", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", "unknown");

        if (uid.equals("unknown")) {
            Log.d("DIMKA", "unknown");
            Log.d("DIMKA", "getting new UID");
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void[] params) {
                    return createUidInBackground(params);
                }

                protected Void createUidInBackground(Void... v) {
                    stationRequester.createUid();

                    return null;
                }
            }.execute(new Void[0]);

        } else {
            AppData.getInstance().identifier = uid;
            Log.i("DIMKA UID = ", AppData.getInstance().identifier);
        }
    }

    private void onSessionStatus(Session session, SessionState state, Exception exception) {
        Log.d("", "");
    }

    /**
     * Reports whether the Facebook app's package is installed. A NameNotFoundException from the
     * package manager gives false.
     */
    public boolean isFacebookInstalled() {
        boolean out = true;

        try {
            getPackageManager().getApplicationInfo("com.facebook.katana", 0);
        } catch (PackageManager.NameNotFoundException e) {
            out = false;
        }

        return out;
    }



}
