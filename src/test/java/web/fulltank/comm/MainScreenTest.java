/*
 * Drives the main screen end to end under Robolectric against the BackEnd fake. A test launches
 * MainActivity and starts a station query with a GPS fix, a button or a search. It then checks the
 * request the fake logged, the status line, the list, the dialogs and the saved preferences. query
 * and lastQuery tie an action to its request by looking only at requests logged after the action
 * began. AppData's singleton is written directly to set up state and read to observe it. launch
 * must run before query, nearMe or any view lookup, because they use activity and status.
 */
package web.fulltank.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.BackEnd;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.GasStation;
import web.fulltank.comm.dialogs.FilterDialog;
import web.fulltank.comm.dialogs.PromotionDialog;

/** Main screen: start and splash, stations near me, sort, search, filter, map, promotions, GPS. */
@RunWith(AppTestRunner.class)
public class MainScreenTest {
    /**
     * The default fix. The station query echoes it as LATITUDE=32.0853&LONGITUDE=34.7818, and the
     * map test multiplies it by 1000000 and truncates it to the int microdegrees GeoPoint takes.
     */
    private static final double LAT = 32.0853, LON = 34.7818;

    /**
     * Fake server from TestSupport: requests logs each URL it receives, and setting down to true
     * makes the next query fail.
     */
    private BackEnd backEnd;
    private MainActivity activity;
    /**
     * Status line above the list; query waits on its text.
     */
    private TextView status;

    /**
     * Each test gets its BackEnd reference and a fresh app state before anything is launched.
     */
    @Before
    public void fresh() throws Exception {
        backEnd = TestSupport.backEnd();
        TestSupport.freshApp();
    }

    /**
     * Puts the server back up after a test that set down, so that state does not leak to the next
     * test using this BackEnd.
     */
    @After
    public void serverUp() {
        backEnd.down = false;
    }

    /**
     * setup() runs create, start and resume, so the screen is live and the splash already
     * requested when this returns; status is cached for query.
     */
    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        status = activity.findViewById(R.id.textViewStatus);
    }

    /** Runs the action, then waits until the station query it starts has been shown. */
    private String query(Runnable action) throws Exception {
        // Requests logged before the action are skipped, so an older station read cannot satisfy
        // the wait.
        int before = backEnd.requests.size();
        action.run();
        String updating = activity.getString(R.string.updatingStationsList);
        // Both conditions are needed. Before the new query starts, the status may still hold an
        // earlier result. The request may also be logged while the status still reads "updating".
        TestSupport.waitFor(() -> !status.getText().toString().equals(updating) && lastQuery(before) != null);
        return lastQuery(before);
    }

    /**
     * Scans from index from to the end and keeps the last station-read request
     * (ACTION=READ&DATATYPE=1). It returns null when the action sent none, so query keeps waiting.
     */
    private String lastQuery(int from) {
        String found = null;
        for (String request : backEnd.requests.subList(from, backEnd.requests.size()))
            if (request.contains("ACTION=READ&DATATYPE=1"))
                found = request;
        return found;
    }

    /**
     * A GPS fix at LAT/LON is the normal way a station search starts; returns the request that fix
     * caused.
     */
    private String nearMe() throws Exception {
        return query(() -> TestSupport.giveFix(TestSupport.fix(LAT, LON)));
    }

    /**
     * Launching only starts the splash. The splash fetches the server configuration, fills AppData
     * with company names and splash ads, requests an ad image under /static/ads/ and finishes
     * itself.
     */
    @Test
    public void startOpensTheSplashWhichLoadsTheServerSetupAndCloses() throws Exception {
        launch();
        Intent splashIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        TestSupport.waitFor(() -> AppData.getInstance().ready);
        assertEquals("Paz", AppData.getInstance().companyNames.get(1));
        assertTrue(AppData.getInstance().hasSplashAds());
        TestSupport.waitFor(splash::isFinishing);
        assertTrue(backEnd.requests.stream().anyMatch(r -> r.contains("/static/ads/mainAd_")));

        // A first run asks the server for a user id and keeps it.
        TestSupport.waitFor(() -> AppData.getInstance().identifier != null);
        assertEquals(AppData.getInstance().identifier, prefs().getString("uid", null));
    }

    @Test
    public void aConfigWithAnEmptyAdNetworkNameStillLoads() throws Exception {
        Map<String, String> banners = backEnd.ads.get("AddsTrack");
        // Adds an ad network with an empty name and value "0" to the AddsTrack table; the finally
        // block restores the table even if startup throws.
        banners.put("", "0");
        try {
            TestSupport.startedApp();
        } finally {
            banners.remove("");
        }
        assertTrue(AppData.getInstance().ready);
    }

    @Test
    public void storedFullTankCredentialsLogInAgainAtStart() throws Exception {
        // The password is kept as its SHA-1 hex. The login at start replaces the stored uid 4321
        // with the id 1001 the server returns.
        prefs().edit().putString("uid", "4321").putString("ftuser", "dana@example.com")
                .putString("ftpass", BackEnd.sha1Hex("tank1234")).commit();
        launch();
        TestSupport.waitFor(() -> "1001".equals(AppData.getInstance().identifier));
        assertEquals("1001", prefs().getString("uid", null));
    }

    @Test
    public void aFixListsTheStationsInRangeWithTheirSections() throws Exception {
        launch();
        String request = nearMe();
        // Defaults sent with the first query: radius 4.0 km, no attributes, fuel code 95, no
        // distance sort, and at most 10 stations.
        assertTrue(request, request.contains("&RADIUS=4.0&ATTRIBUTES=&FUELTYPE=95&SORTBYDIST=FALSE&NOFSTATIONS=10"));
        assertEquals("Found 6 stations in range 4 km", status.getText().toString());

        ListView list = activity.findViewById(R.id.ListView1);
        assertEquals(6, list.getAdapter().getCount());
        // Rows are built straight from the adapter. A section header appears only on a section's
        // first row: rows 0 and 2 have one, row 3 has none.
        String first = TestSupport.textOf(list.getAdapter().getView(0, null, list));
        assertEquals("FullTank Ad\nDor Alon Florentin\nHerzl 80 Tel Aviv\n3.9 km\n₪7.05\n", first);
        String firstPlain = TestSupport.textOf(list.getAdapter().getView(2, null, list));
        assertTrue(firstPlain, firstPlain.startsWith("Station in radius\nDelek Azrieli\n"));
        assertFalse(TestSupport.textOf(list.getAdapter().getView(3, null, list)).contains("Station in radius"));

        // The app takes a fix at most every 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // 31.0, 35.0 lies away from every station, so the answer is empty and the status says so.
        query(() -> TestSupport.giveFix(TestSupport.fix(31.0, 35.0)));
        assertEquals("No stations found in range 4 km", status.getText().toString());
    }

    @Test
    public void theQueryCarriesTheChosenFuelServiceCompaniesAndCount() throws Exception {
        launch();
        // Settings are written straight into AppData after launch, and the next query reads them.
        AppData.getInstance().settings.fuelType = 1;
        AppData.getInstance().settings.serviceType = 2;
        AppData.getInstance().settings.maxStations = 5;
        // Bits 3 and 5 give 8 + 32 = 40, which goes out as COMPANIES=3-5. fuelType 1 is sent as
        // FUELTYPE=1002, and maxStations as NOFSTATIONS=5.
        AppData.getInstance().settings.companyMask = (1L << 3) | (1L << 5);
        String request = nearMe();
        assertTrue(request, request.contains("&COMPANIES=3-5&ATTRIBUTES=&FUELTYPE=1002&SORTBYDIST=FALSE&NOFSTATIONS=5"));
        // Two companies are "matching"; one company is named.
        assertEquals("Found 2 stations matching in range 4 km", status.getText().toString());
        // With a single company, the status names it instead of saying "matching".
        // refreshStations(false) starts a new query without a new fix.
        AppData.getInstance().settings.companyMask = 1L << 3;
        query(() -> activity.refreshStations(false));
        assertEquals("Found 1 station Sonol in range 4 km", status.getText().toString());
    }

    @Test
    public void aFailedQueryShowsToast3AndKeepsTheRows() throws Exception {
        launch();
        nearMe();
        backEnd.down = true;
        // The refresh fails while down, but query still returns: the failed request is logged and
        // the status leaves "updating".
        query(() -> activity.findViewById(R.id.refreshbutton).performClick());
        assertEquals(activity.getString(R.string.communicationProblemWithServer), TestSupport.lastToast());
        // The six stations from the earlier query stay in AppData after the failure.
        assertEquals(6, AppData.getInstance().stations.size());
    }

    @Test
    public void sortByDistanceIsSavedMarkedAndSent() throws Exception {
        launch();
        nearMe();
        // One click on the sort button both saves the choice and reruns the query.
        String request = query(() -> activity.findViewById(R.id.buttonByDist).performClick());
        assertTrue(request.contains("SORTBYDIST=TRUE"));
        assertEquals(2, prefs().getInt("Sort", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.byDistTriangle).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.byPriceTriangle).getVisibility());
        // Promoted first, then by distance.
        assertEquals("101", AppData.getInstance().stations.get(0).id);
        assertEquals("103", AppData.getInstance().stations.get(2).id);
    }

    @Test
    public void anAddressSearchQueriesAroundTheGeocodedPointAndCancelReturns() throws Exception {
        launch();
        nearMe();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Habarzel 1");
        address.setLocality("Tel Aviv");
        address.setLatitude(32.1010);
        address.setLongitude(34.8050);
        // GeocoderShadow hands this address to the app's next lookup, so its coordinates, not the
        // fix, go into the query.
        GeocoderShadow.answer.add(address);

        // The search button only opens the search line; the query starts from the search line's
        // own button.
        activity.findViewById(R.id.searchbutton).performClick();
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("Habarzel 1");
        String request = query(() -> activity.findViewById(R.id.searchLineSearchButton).performClick());
        // 32.1010 goes out as 32.101 and 34.8050 as 34.805, the shortest string of each double.
        assertTrue(request, request.contains("LATITUDE=32.101&LONGITUDE=34.805"));
        assertEquals("Found 5 stations around Tel Aviv Habarzel 1", status.getText().toString());

        // Cancel leaves search mode and queries around the last GPS fix again.
        request = query(() -> activity.findViewById(R.id.buttonCancel).performClick());
        assertTrue(request, request.contains("LATITUDE=32.0853&LONGITUDE=34.7818"));
        assertEquals("Found 6 stations in range 4 km", status.getText().toString());
    }

    @Test
    public void anUnknownAddressGivesToast22AndAGeocoderFailureAsksTheServer() throws Exception {
        launch();
        nearMe();
        activity.findViewById(R.id.searchbutton).performClick();
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("Nowhere street");
        // When the lookup finds no address, the app shows the matchingAddressNotFound toast.
        activity.findViewById(R.id.searchLineSearchButton).performClick();
        assertEquals(activity.getString(R.string.matchingAddressNotFound), TestSupport.lastToast());

        // Now the Geocoder throws IOException, so the typed text is sent as ADDRESS for the server
        // to resolve.
        GeocoderShadow.fails = true;
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("Herzl");
        String request = query(() -> activity.findViewById(R.id.searchLineSearchButton).performClick());
        assertTrue(request, request.endsWith("&ADDRESS=Herzl"));
        // For that address, the server's answer is station 104 alone.
        assertEquals(1, AppData.getInstance().stations.size());
        assertEquals("104", AppData.getInstance().stations.get(0).id);
    }

    @Test
    public void theFilterTogglesItsBitSavesItAndQueriesWithIt() throws Exception {
        launch();
        nearMe();
        ImageView filterButton = activity.findViewById(R.id.filterbutton);
        // While the dialog shows, the filter button's icon switches to its "on" image.
        filterButton.performClick();
        FilterDialog filter = (FilterDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.shows(filterButton, R.drawable.btn_filter_on_2x));

        // Each filter button toggles a bit of the Filter preference and reruns the query. After
        // this tap the saved mask is 128 | 2 = 130, and the request carries
        // ATTRIBUTES=CLOSED_SHABBAT.
        String request = query(() -> filter.findViewById(R.id.ImageButtonShabat).performClick());
        assertTrue(request, request.contains("&ATTRIBUTES=CLOSED_SHABBAT&"));
        assertEquals(128 | 2, prefs().getInt("Filter", 0));
        assertEquals("Found 1 station matching in range 4 km", status.getText().toString());

        request = query(() -> filter.findViewById(R.id.ImageButtonPreferred).performClick());
        // The preferred filter goes out as its own FAVORITES parameter.
        assertTrue(request, request.contains("&FAVORITES=&"));
        ImageButton repair = filter.findViewById(R.id.ImageButtonRepair);
        query(() -> repair.performClick());
        // The repair button's background is compared pixel by pixel with the decoded "on"
        // resource.
        assertTrue(((BitmapDrawable) repair.getBackground()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.filter_repair_on_2x)));

        // A second press closes the dialog. With filters still set, the button turns orange.
        filterButton.performClick();
        assertFalse(filter.isShowing());
        assertTrue(TestSupport.shows(filterButton, R.drawable.btn_filter_orange_2x));
    }

    @Test
    public void theMapShowsTheMarkersAndATapOpensTheStation() throws Exception {
        launch();
        nearMe();
        activity.findViewById(R.id.mapbutton).performClick();
        MapView map = activity.findViewById(R.id.mapview);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ListView1).getVisibility());
        // The map centers on the fix at zoom 15 in plain map mode and carries at least two
        // overlays.
        assertEquals(new GeoPoint((int) (LAT * 1000000), (int) (LON * 1000000)), map.getMapCenter());
        assertEquals(15, map.getZoomLevel());
        assertFalse(map.isSatellite());
        assertTrue(map.getOverlays().size() >= 2);

        // Drops the splash intent queued at launch, so the next started activity is the one the
        // tap opens.
        shadowOf(activity).getNextStartedActivity(); // the splash
        GasStation third = AppData.getInstance().stations.get(2);
        // Station coordinates are strings and are parsed here. The tap at the third station's
        // point must be handled (tap returns true) and must open its details.
        assertTrue(map.tap(new GeoPoint((int) (Double.parseDouble(third.latitude) * 1E6), (int) (Double.parseDouble(third.longitude) * 1E6))));
        assertEquals(StationInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(third, AppData.getInstance().selectedStation);
    }

    @Test
    public void aRowTapOpensItsStationAndALongPressNavigatesToIt() throws Exception {
        launch();
        nearMe();
        shadowOf(activity).getNextStartedActivity(); // the splash
        ListView list = activity.findViewById(R.id.ListView1);
        // Position 1 is passed as both position and id; the tapped station becomes
        // AppData.selectedStation.
        list.performItemClick(null, 1, 1);
        assertEquals(StationInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(AppData.getInstance().stations.get(1), AppData.getInstance().selectedStation);

        // The long-press listener is called directly for row 0. Navigation is started from the
        // application context, so its intent is read from the application's shadow.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Intent navigation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("google.navigation:q=32.06,34.77", navigation.getData().toString());
    }

    @Test
    public void promotedStationsShowOneAfterAnother() throws Exception {
        launch();
        nearMe();
        // The first promotion dialog appears by itself after the query.
        PromotionDialog promotion = (PromotionDialog) ShadowDialog.getLatestDialog();
        assertTrue(promotion.isShowing());
        assertEquals("Car wash", ((TextView) promotion.findViewById(R.id.promotionHeader)).getText().toString());

        // "No thanks" loads the next promotion into the same dialog instead of closing it.
        promotion.findViewById(R.id.buttonNoThanks).performClick();
        assertTrue(promotion.isShowing());
        assertEquals("Free coffee", ((TextView) promotion.findViewById(R.id.promotionHeader)).getText().toString());
        // The last one stays until the user leaves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(promotion.isShowing());

        // Navigate closes the dialog and starts navigation to the promoted station's coordinates.
        promotion.findViewById(R.id.buttonNav).performClick();
        assertFalse(promotion.isShowing());
        Intent navigation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("google.navigation:q=32.087,34.789", navigation.getData().toString());
    }

    @Test
    public void withTheGpsOffAPromptOpensTheLocationSettingsAndUpdatesRestart() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is disabled before launch, so MainActivity prompts the user to turn it on.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Skips other activities started for a result until the one with request code 7134, the
        // location settings screen.
        while (started.requestCode != 7134)
            started = shadowOf(activity).getNextStartedActivityForResult();
        Intent settings = started.intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Coming back from settings with GPS now on restarts location updates, so the next fix
        // lists stations again.
        shadowOf(activity).receiveResult(settings, 0, null);
        nearMe();
        assertEquals("Found 6 stations in range 4 km", status.getText().toString());
    }

    /**
     * The same preferences file the app keeps its settings, login and ids in.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fulltank", Context.MODE_PRIVATE);
    }
}
