package web.fulltank.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.BackEnd;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.GasStation;
import web.fulltank.comm.dialogs.UpdatePriceDialog;

/** Station details: favourites, navigate, call, update prices. */
@RunWith(AppTestRunner.class)
public class StationInfoTest {
    private BackEnd backEnd;

    @Before
    public void fresh() throws Exception {
        backEnd = TestSupport.backEnd();
        TestSupport.freshApp();
    }

    private static String text(StationInfoActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static int visibility(StationInfoActivity details, int id) {
        return details.findViewById(id).getVisibility();
    }

    @Test
    public void detailsShowThePriceGridUpdateAgeServicesAndStreetView() throws Exception {
        // Station 101, from the list around this point, fills the title, address, promotion and
        // three-price grid from its record.
        StationInfoActivity details = TestSupport.openStation(TestSupport.stationsAround(32.0853, 34.7818), "101");
        assertEquals("Paz Dizengoff Center", text(details, R.id.title));
        assertEquals("Dizengoff 50 Tel Aviv", text(details, R.id.address));
        assertEquals("Free coffee", text(details, R.id.promotionHeader));
        assertEquals("7.12", text(details, R.id.priceSelf));
        assertEquals("7.34", text(details, R.id.priceFull));
        assertEquals("7.05", text(details, R.id.priceCash));
        assertTrue(text(details, R.id.updateDate), text(details, R.id.updateDate).matches("Updated \\d+ (days|hours) ago"));
        // This station uses the price grid, so the price-list rows stay GONE.
        assertEquals(View.GONE, visibility(details, R.id.priceUSLayout));
        // open, wash and store, packed to the left
        assertEquals(View.VISIBLE, visibility(details, R.id.imageView3));
        assertEquals(View.INVISIBLE, visibility(details, R.id.imageView4));

        details.findViewById(R.id.textViewSolerSelect).performClick();
        // Clicking textViewSolerSelect switches what the grid shows, and priceSelf changes from
        // 7.12 to 6.80.
        assertEquals("6.80", text(details, R.id.priceSelf));

        ImageView streetView = details.findViewById(R.id.streetViewImageView);
        // The street-view image loads in the background, so the test waits for a bitmap before
        // checking that it isn't the blue_station_2x drawable.
        TestSupport.waitFor(() -> streetView.getDrawable() instanceof BitmapDrawable);
        assertFalse(TestSupport.shows(streetView, R.drawable.blue_station_2x));

        details.findViewById(R.id.mapButton).performClick();
        // The map button swaps panels: the map layout becomes visible, and the details scroll view
        // becomes invisible rather than gone.
        assertEquals(View.VISIBLE, visibility(details, R.id.relativeLayoutMap));
        assertEquals(View.INVISIBLE, visibility(details, R.id.scrollViewDetails));
        assertEquals(1, ((MapView) details.findViewById(R.id.mapview)).getOverlays().size() - 1);
    }

    @Test
    public void aPriceListStationShowsItsFourRows() throws Exception {
        StationInfoActivity details = TestSupport.openStation(TestSupport.stationsAround(40.7580, -73.9855), "203");
        // Station 203, near the second point, shows prices as a list, so the grid layout is GONE.
        // Its rows carry a fuel name, a dollar price and an update time.
        assertEquals(View.GONE, visibility(details, R.id.priceLayout));
        assertEquals("REG", text(details, R.id.textViewPetrolName1));
        assertEquals("$3.52", text(details, R.id.priceUS1));
        // A missing price in a list row shows the -.-- placeholder with a dollar sign in front.
        assertEquals("$-.--", text(details, R.id.priceUS3));
        assertEquals("2026-12-13 17:05:00", text(details, R.id.lastUpdateUS4));
    }

    @Test
    public void aFavouriteIsAddedKeptAndRemoved() throws Exception {
        StationInfoActivity details = TestSupport.openStation(TestSupport.stationsAround(32.0853, 34.7818), "103");
        // Station 103 starts out not a favourite, so the label offers add. The text and the icon
        // both toggle the state.
        assertEquals(details.getString(R.string.add), text(details, R.id.textFavorite));
        details.findViewById(R.id.textFavorite).performClick();
        assertEquals(details.getString(R.string.remove), text(details, R.id.textFavorite));

        // Clearing the in-memory map and then reloading proves the favourite was written to
        // storage, not only kept in AppData.
        AppData.getInstance().favorites.clear();
        AppData.getInstance().loadFavorites(details);
        assertTrue(AppData.getInstance().favorites.containsKey("103"));

        // Removing it through the icon and reloading, without clearing first, shows the stored
        // form lost the entry too.
        details.findViewById(R.id.iconFavorite).performClick();
        AppData.getInstance().loadFavorites(details);
        assertFalse(AppData.getInstance().favorites.containsKey("103"));
    }

    @Test
    public void navigateOpensTheChosenAppAndCallDialsTheStation() throws Exception {
        StationInfoActivity details = TestSupport.openStation(TestSupport.stationsAround(32.0853, 34.7818), "102");
        details.findViewById(R.id.textNavigate).performClick();
        // The default navigation setting opens a google.navigation URI with the station's
        // coordinates. Setting navigationApp to 0 switches to another app's URI scheme with the
        // same coordinates.
        assertEquals("google.navigation:q=32.072,34.792", shadowOf(details).getNextStartedActivity().getData().toString());
        AppData.getInstance().settings.navigationApp = 0;
        details.findViewById(R.id.iconNavigate).performClick();
        assertEquals("waze://?ll=32.072,34.792&navigate=yes", shadowOf(details).getNextStartedActivity().getData().toString());

        details.findViewById(R.id.textCall).performClick();
        // Calling uses ACTION_DIAL, which only opens the dialler with the number filled in, so no
        // call starts without the user.
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:03-5551002", dial.getData().toString());
    }

    /**
     * Takes the latest dialog Robolectric saw after the click, then lets the looper run 200 ms
     * before the test touches its fields.
     */
    private UpdatePriceDialog openUpdate(StationInfoActivity details) throws Exception {
        details.findViewById(R.id.textUpdatePrice).performClick();
        UpdatePriceDialog dialog = (UpdatePriceDialog) ShadowDialog.getLatestDialog();
        TestSupport.settle(200);
        return dialog;
    }

    @Test
    public void updatedPricesReachTheServerAndTheDetails() throws Exception {
        StationInfoActivity details = TestSupport.openStation(TestSupport.stationsAround(32.0853, 34.7818), "102");
        // loginType 1 counts as logged in, so the upload goes out instead of the login screen
        // opening, the case priceUpdateRules shows for the default.
        AppData.getInstance().settings.loginType = 1;
        UpdatePriceDialog dialog = openUpdate(details);
        // Focus clears a price; typed back as it was, it stays the station's.
        EditText full = dialog.findViewById(R.id.priceFull);
        full.requestFocus();
        assertEquals("", full.getText().toString());
        full.setText("7.31");
        ((EditText) dialog.findViewById(R.id.priceSelf)).setText("708");
        Locale device = Locale.getDefault();
        // The upload runs under a French default locale, whose decimal separator is a comma, to
        // show the request still carries 7.08 with a dot. The finally block restores the device
        // locale so later tests are unaffected.
        Locale.setDefault(Locale.FRANCE);
        try {
            dialog.findViewById(R.id.textUpdatePrice).performClick();
            TestSupport.waitFor(() -> !dialog.isShowing());
        } finally {
            Locale.setDefault(device);
        }
        TestSupport.settle(50);
        assertEquals(details.getString(R.string.thankYouPricesWereUpdated), TestSupport.lastToast());
        assertEquals("7.08", text(details, R.id.priceSelf));
        assertEquals("7.31", text(details, R.id.priceFull));
        assertTrue(backEnd.requests.stream().anyMatch(r -> r.contains("ACTION=UPDATE&DATATYPE=1&KEY=102") && r.contains("&PETROL95=7.08")));

        // Querying the same point again reloads the stations, and the self price at row 0, column
        // 0 now holds 708 cents.
        TestSupport.stationsAround(32.0853, 34.7818);
        assertEquals(708, find("102").prices[0][0]);
    }

    @Test
    public void aPriceListUpdateGoesAsJson() throws Exception {
        // Station 202 shows prices as a list, so its dialog has the list rows, and only the second
        // row's price is changed.
        StationInfoActivity details = TestSupport.openStation(TestSupport.stationsAround(40.7580, -73.9855), "202");
        AppData.getInstance().settings.loginType = 1;
        UpdatePriceDialog dialog = openUpdate(details);
        ((EditText) dialog.findViewById(R.id.priceUS2)).setText("3.66");
        dialog.findViewById(R.id.textUpdatePrice).performClick();
        TestSupport.waitFor(() -> !dialog.isShowing());
        TestSupport.stationsAround(40.7580, -73.9855);
        assertEquals(366, find("202").prices[1][0]);
    }

    @Test
    public void priceUpdateRules() throws Exception {
        // Station 106 is opened while not logged in, and each check below runs one after another
        // on the same open dialog.
        StationInfoActivity details = TestSupport.openStation(TestSupport.stationsAround(32.0853, 34.7818), "106");
        UpdatePriceDialog dialog = openUpdate(details);
        EditText self = dialog.findViewById(R.id.priceSelf);

        // Nothing changed.
        dialog.findViewById(R.id.textUpdatePrice).performClick();
        assertEquals(details.getString(R.string.noChangeWasMade), TestSupport.lastToast());
        // Out of the accepted ranges: -1, 1 to 20, 100 to 2000.
        for (String wrong : new String[] { "0.5", "25", "2500", "abc" }) {
            self.setText(wrong);
            dialog.findViewById(R.id.textUpdatePrice).performClick();
            assertEquals(wrong, details.getString(R.string.invalidPrice), TestSupport.lastToast());
        }
        // Not logged in: the login screen opens instead of an upload.
        self.setText("7.01");
        dialog.findViewById(R.id.textUpdatePrice).performClick();
        // The login screen's intent is read from the application's shadow, not the activity's.
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A station over 8 km from the query point can't be updated.
        AppData.getInstance().settings.loginType = 1;
        // Setting the selected station's distance to 9 after logging in puts it past the 8 km
        // limit, and the dialog stays open after the refusal.
        AppData.getInstance().selectedStation.distance = 9;
        dialog.findViewById(R.id.textUpdatePrice).performClick();
        assertEquals(details.getString(R.string.cantUpdatePricesDistanceAbove8km), TestSupport.lastToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void pricesCanBeUpdatedOnlyWithin3Km() throws Exception {
        // From the first point, station 101 is near enough to show the update button. Querying
        // from the second point makes 103 far, so its button is invisible and the cannot-update
        // text shows instead.
        StationInfoActivity near = TestSupport.openStation(TestSupport.stationsAround(32.0853, 34.7818), "101");
        assertEquals(View.VISIBLE, near.findViewById(R.id.textUpdatePrice).getVisibility());
        StationInfoActivity far = TestSupport.openStation(TestSupport.stationsAround(32.0600, 34.7700), "103");
        assertEquals(View.INVISIBLE, far.findViewById(R.id.textUpdatePrice).getVisibility());
        assertEquals(View.VISIBLE, far.findViewById(R.id.textCannotUpdate).getVisibility());
    }

    @Test
    public void theFillButtonOpensANewFillingForTheStation() throws Exception {
        StationInfoActivity details = TestSupport.openStation(TestSupport.stationsAround(32.0853, 34.7818), "104");
        // The fill button opens a new-filling dialog whose station field is filled in with the
        // station's name.
        details.findViewById(R.id.buttonFill).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.editTextStation));
        assertEquals("Dor Alon Florentin", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editTextStation)).getText().toString());
    }

    private static GasStation find(String id) {
        for (GasStation station : AppData.getInstance().stations)
            if (station.id.equals(id))
                return station;
        return null;
    }
}
