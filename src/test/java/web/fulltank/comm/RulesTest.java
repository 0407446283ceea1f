/*
 * Checks the pure helpers in CommonUtils and GasStation that the screens rely on, feeding fixed
 * inputs and asserting exact outputs, so any change to a price, input, filter, favourite or
 * location rule fails here. Only one test touches the application object, changing its target SDK
 * before asking ToastMessages for a message.
 */
package web.fulltank.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import web.fulltank.comm.data.GasStation;
import web.fulltank.comm.utils.CommonUtils;
import web.fulltank.comm.utils.ToastMessages;

/** The rules that the jobs' prices, inputs, filters, favourites and location fixes rest on. */
@RunWith(AppTestRunner.class)
public class RulesTest {

    @Test
    public void serverPricesBecomeCentsAndShowAsCurrency() {
        // A price with a dot, or a small whole number, is scaled to cents, so "7" becomes 700,
        // while "345" is already taken as cents. Empty or non-numeric text comes back as -1.
        assertEquals(712, CommonUtils.parsePrice("7.12"));
        assertEquals(345, CommonUtils.parsePrice("345"));
        assertEquals(700, CommonUtils.parsePrice("7"));
        assertEquals(-1, CommonUtils.parsePrice(""));
        assertEquals(-1, CommonUtils.parsePrice("n/a"));
        // -1 is the no-price value: it shows as a placeholder when the flag is true and as an
        // empty string when it is false.
        assertEquals("7.05", CommonUtils.formatPrice(705, true));
        assertEquals("-.--", CommonUtils.formatPrice(-1, true));
        assertEquals("", CommonUtils.formatPrice(-1, false));
    }

    @Test
    public void typedNumbersIgnoreSpacesAndEmptyMeansNoValue() {
        assertTrue(CommonUtils.isNumeric("1 000.5"));
        assertTrue(CommonUtils.isNumeric("-1"));
        // Empty input passes as numeric and then parses to -1, the same no-value marker the price
        // parser uses.
        assertTrue(CommonUtils.isNumeric(""));
        assertFalse(CommonUtils.isNumeric("7.1.2"));
        assertFalse(CommonUtils.isNumeric("12a"));
        assertEquals(1000.5, CommonUtils.parseDouble("1 000.5"), 0);
        assertEquals(-1.0, CommonUtils.parseDouble(""), 0);
        // 689 cents a litre times 40 litres is 27560; divided by 100.0 that gives 275.6, which
        // rounding to cents leaves unchanged.
        assertEquals(275.6, CommonUtils.roundToCents(689 * 40 / 100.0), 0);
    }

    @Test
    public void filterBitsToggleAndNameTheServices() {
        // 128 is the all-stations value and names no service. Toggling flags 1 and 8 adds two
        // names joined by a hyphen, and toggling 1 again clears only that flag.
        int mask = CommonUtils.ALL_STATIONS;
        assertEquals(128, mask);
        assertEquals("", CommonUtils.filterCode(mask));
        mask = CommonUtils.toggleFlag(mask, 1);
        mask = CommonUtils.toggleFlag(mask, 8);
        assertTrue(CommonUtils.isFlagSet(mask, 8));
        assertEquals("CLOSED_SHABBAT-HAS_STORE", CommonUtils.filterCode(mask));
        assertFalse(CommonUtils.isFlagSet(CommonUtils.toggleFlag(mask, 1), 1));
    }

    @Test
    public void favouritesSurviveTheirStoredForm() {
        HashMap<String, String> favorites = new HashMap<String, String>();
        favorites.put("101", "101");
        favorites.put("a&b=c", "x y");
        // The key carries & and = and the value a space, so the round trip proves such characters
        // come back unchanged.
        assertEquals(favorites, CommonUtils.parseMap(CommonUtils.serializeMap(favorites)));
        assertTrue(CommonUtils.parseMap("").isEmpty());
    }

    @Test
    public void stationsWithoutAPromotionSortAfterThePromotedOnes() {
        GasStation plain = new GasStation();
        GasStation promoted = new GasStation();
        promoted.promotionHeader = "Free coffee";
        ArrayList<GasStation> stations = new ArrayList<GasStation>(Arrays.asList(plain, promoted));
        // The two stations are otherwise left at their defaults, so the promoted one coming first
        // shows that promotionHeader alone decides the order here.
        Collections.sort(stations, GasStation.PROMOTED_THEN_PRICE_ORDER);
        assertEquals(promoted, stations.get(0));
    }

    @Test
    public void aMessageShowsAlsoWhereTextToastsHaveNoView() {
        // The target SDK is changed on the shared application before the call, and the assertion
        // only counts shown toasts rather than reading their text.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 35;
        ToastMessages.showMessageById(RuntimeEnvironment.getApplication(), 3);
        assertTrue(ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void aFixReplacesTheHeldOneWhenNewerOrMoreAccurate() {
        Location held = TestSupport.fix(32.0, 34.0);
        Location older = TestSupport.fix(32.0, 34.0);
        older.setTime(held.getTime() - 60000);
        Location vague = TestSupport.fix(32.0, 34.0);
        vague.setAccuracy(500);
        Location muchLater = TestSupport.fix(32.0, 34.0);
        muchLater.setTime(held.getTime() + 5 * 60000);
        muchLater.setAccuracy(500);
        // With nothing held, any fix wins. A fix one minute older loses, and so does a same-time
        // fix at 500 m against the held 10 m. One five minutes newer wins despite its 500 m
        // accuracy, so enough age outweighs accuracy.
        assertTrue(CommonUtils.isBetterLocation(null, held));
        assertFalse(CommonUtils.isBetterLocation(held, older));
        assertFalse(CommonUtils.isBetterLocation(held, vague));
        assertTrue(CommonUtils.isBetterLocation(held, muchLater));
    }
}
