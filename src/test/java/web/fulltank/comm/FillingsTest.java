/*
 * Exercises the fillings flow through the real dialogs: opening the list from the main menu,
 * adding a filling from a station or from the list, checking each field, editing and deleting
 * rows, and the stored text form. Fixtures are written straight into the "fulltank" preferences:
 * "Fillings" lists the month keys, and each "Fillings" plus month key entry holds braced records
 * of seven bracketed fields (time, note, price in cents, saving, odometer, total, litres). A
 * filling started at a station is saved against the nearby prices, and one started from the list
 * against the reference price. The CSV in the files directory is checked as the exported copy.
 */
package web.fulltank.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.Filling;
import web.fulltank.comm.dialogs.FillingEditDialog;
import web.fulltank.comm.dialogs.FillingListDialog;

/** Fillings: add, edit and delete fillings, the list by month and the summary. */
@RunWith(AppTestRunner.class)
public class FillingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() throws Exception {
        TestSupport.backEnd();
        TestSupport.freshApp();
    }

    private static void set(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The options menu's "fillings" row, as the main screen opens it. */
    private static FillingListDialog openList(MainActivity main) {
        main.findViewById(R.id.menubutton).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listViewOptions);
        // Row 1 of the options list is the fillings entry, and performItemClick calls the list's
        // listener with that position.
        options.performItemClick(null, 1, 1);
        return (FillingListDialog) ShadowDialog.getLatestDialog();
    }

    private static long millis(int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        // Calendar months are 0-based, hence month - 1. Noon keeps the instant well inside the
        // day.
        date.set(year, month - 1, day, 12, 0, 0);
        return date.getTimeInMillis();
    }

    private String csv() throws Exception {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), "fulltank.csv").toPath()), "UTF-8");
    }

    @Test
    public void aFillingAtAStationIsSavedAgainstTheHighestNearbyPrice() throws Exception {
        // Opens station 101 from the listing around these coordinates; the fill button then opens
        // the edit dialog filled in for that station.
        StationInfoActivity details = TestSupport.openStation(TestSupport.stationsAround(32.0853, 34.7818), "101");
        details.findViewById(R.id.buttonFill).performClick();
        FillingEditDialog dialog = (FillingEditDialog) ShadowDialog.getLatestDialog();
        assertEquals("7.12", field(dialog, R.id.editTextPrice));
        assertEquals("50.0", field(dialog, R.id.editTextLiters));
        assertEquals("356.0", field(dialog, R.id.editTextSum));
        // The defaults are 50 litres at 7.12, which makes a total of 356.0, with 100000 on the
        // odometer.
        assertEquals("100000", field(dialog, R.id.editTextKm));

        dialog.findViewById(R.id.imageButtonSave).performClick();
        // Saving first asks for nearby prices in the background, so the test waits for the dialog
        // to close.
        TestSupport.waitFor(() -> !dialog.isShowing());
        // 103 asks 7.18 nearby: 50 litres at 7.12 saved 3.00.
        assertEquals(context.getString(R.string.fillingAddedInThisFillingYouSaved) + "3.00" + context.getString(R.string.NISspace),
                TestSupport.lastToast());
        // Reloading from preferences checks what was stored, not what is held in memory.
        AppData.getInstance().fillings.load(context);
        long month = AppData.getInstance().fillings.getMonths().get(0);
        assertEquals(3.0, AppData.getInstance().fillings.getFilling(month, 0).saving, 0.001);
        assertTrue(csv(), csv().startsWith("Year,Month, Day,,Saved,Price,Km,Total,Liters\n"));
        // The fields follow the header: saved 3.0, price 7.12, km 100000, total 356.0, litres
        // 50.0.
        assertTrue(csv(), csv().contains(",,3.0,7.12,100000,356.0,50.0\n"));
    }

    @Test
    public void aFillingAboveTheNearbyPricesSavesNothing() throws Exception {
        // Station 103 is the one asking 7.18, so no nearby station is dearer and the filling saves
        // nothing.
        StationInfoActivity details = TestSupport.openStation(TestSupport.stationsAround(32.0853, 34.7818), "103");
        details.findViewById(R.id.buttonFill).performClick();
        FillingEditDialog dialog = (FillingEditDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.imageButtonSave).performClick();
        TestSupport.waitFor(() -> !dialog.isShowing());
        assertEquals(context.getString(R.string.fillingAddedInThisFillingYouDidNotSave), TestSupport.lastToast());
    }

    @Test
    public void aFillingFromTheListIsSavedAgainstTheReferencePrice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The splash loads the general parameters, so once it finishes the 7.12 reference price is
        // available.
        TestSupport.waitFor(splash::isFinishing);

        FillingListDialog list = openList(main);
        TestSupport.settle(400);
        // An empty list announces itself with a toast.
        assertEquals(context.getString(R.string.noFillingsInList), TestSupport.lastToast());
        list.findViewById(R.id.buttonAdd).performClick();
        FillingEditDialog dialog = (FillingEditDialog) ShadowDialog.getLatestDialog();
        assertEquals("7.12", field(dialog, R.id.editTextPrice));

        set(dialog, R.id.editTextPrice, "6.89");
        set(dialog, R.id.editTextLiters, "40");
        // The focus listener is called directly; when the litres field loses focus the total is
        // recomputed as 6.89 × 40 = 275.6.
        dialog.findViewById(R.id.editTextLiters).getOnFocusChangeListener().onFocusChange(dialog.findViewById(R.id.editTextLiters), false);
        assertEquals("275.6", field(dialog, R.id.editTextSum));
        dialog.findViewById(R.id.imageButtonSave).performClick();
        TestSupport.settle(50);
        // Saved against the 7.12 reference: (7.12 − 6.89) × 40 = 9.20.
        assertEquals(context.getString(R.string.fillingAddedInThisFillingYouSaved) + "9.20" + context.getString(R.string.NISspace),
                TestSupport.lastToast());
        assertEquals(1, ((ListView) list.findViewById(R.id.listViewFillings)).getAdapter().getCount());
    }

    @Test
    public void eachFieldIsCheckedWithItsOwnToast() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the list's title also opens an empty edit dialog.
        openList(main).findViewById(R.id.title).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FillingEditDialog);
        // Each case fills one field and leaves the rest at their defaults: a malformed date and a
        // too-early one, a price of 25 above the price cap, 600 litres, a non-numeric odometer and
        // a seven-digit one, and a total of 20000.
        Object[][] cases = { { R.id.editTextDate, "3x.12.2026", R.string.invalidDate }, { R.id.editTextDate, "01.01.2012", R.string.invalidDate },
                { R.id.editTextPrice, "25", R.string.invalidPrice }, { R.id.editTextLiters, "600", R.string.invalidLiters },
                { R.id.editTextKm, "12a", R.string.invalidKm }, { R.id.editTextKm, "1000001", R.string.invalidKm },
                { R.id.editTextSum, "20000", R.string.invalidAmount } };
        for (Object[] c : cases) {
            // A new dialog for each case keeps an earlier bad value from raising its own toast in
            // a later case.
            FillingEditDialog dialog = new FillingEditDialog(main, null, -1, -1, null);
            set(dialog, (Integer) c[0], (String) c[1]);
            dialog.findViewById(R.id.imageButtonSave).performClick();
            // The input text is the assertion message, so a failure names its case.
            assertEquals((String) c[1], context.getString((Integer) c[2]), TestSupport.lastToast());
        }
    }

    @Test
    public void theListGroupsByMonthAndTheSummaryAddsUp() throws Exception {
        FillingListDialog list = storedList();
        ListView rows = list.findViewById(R.id.listViewFillings);
        // One November filling and two December fillings give three rows, with November first.
        assertEquals(3, rows.getAdapter().getCount());
        View november = rows.getAdapter().getView(0, null, rows);
        assertEquals("November", ((TextView) november.findViewById(R.id.textViewMonth)).getText().toString());
        // November's single filling: 280.00 paid and 5.00 saved.
        assertEquals("280.00", ((TextView) november.findViewById(R.id.textViewCostMonthly)).getText().toString());
        assertEquals("5.00", ((TextView) november.findViewById(R.id.textViewSavingsMonthly)).getText().toString());
        View december = rows.getAdapter().getView(1, null, rows);
        // December's total is 213 + 207 = 420.00.
        assertEquals("420.00", ((TextView) december.findViewById(R.id.textViewCostMonthly)).getText().toString());
        assertEquals("7.10 ₪ per liter", ((TextView) december.findViewById(R.id.textViewPrice)).getText().toString());
        // The second December row shares its month's header, so its month block is hidden.
        assertEquals(View.GONE, rows.getAdapter().getView(2, null, rows).findViewById(R.id.layoutMonth).getVisibility());

        list.findViewById(R.id.buttonSummary).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutSummary).getVisibility());
        // 700 = 280 + 420.
        assertEquals("700", field(list, R.id.textPaid));
        // 1500 = 11500 − 10000, from the first odometer reading to the last.
        assertEquals("1500", field(list, R.id.textKm));
        // Matches 1500 km over the 60 litres of the two fillings after the first.
        assertEquals("25.00", field(list, R.id.textPerLiter));
        // Matches the 420 paid after the first filling, spread over 1500 km.
        assertEquals("0.28", field(list, R.id.textPrice));
        // 700 spread over two months.
        assertEquals("350", field(list, R.id.textMonthly));
        // 5 + 3 + 2 saved.
        assertEquals("10", field(list, R.id.textSaved));
    }

    @Test
    public void aRowIsEditedAndDeleted() throws Exception {
        FillingListDialog list = storedList();
        ListView rows = list.findViewById(R.id.listViewFillings);
        // Position 2 is the later December filling, at 690 cents and odometer 11500; in edit mode
        // the save button reads "update".
        rows.performItemClick(null, 2, 2);
        FillingEditDialog edit = (FillingEditDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.update), field(edit, R.id.imageButtonSave));
        assertEquals("6.90", field(edit, R.id.editTextPrice));
        assertEquals("11500", field(edit, R.id.editTextKm));
        set(edit, R.id.editTextKm, "11600");
        edit.findViewById(R.id.imageButtonSave).performClick();
        TestSupport.settle(50);
        AppData.getInstance().fillings.load(context);
        // Month key 202612, index 1, is that same filling, the second one of its month.
        assertEquals(11600, AppData.getInstance().fillings.getFilling(202612, 1).odometer);
        // The open summary refreshes: 11600 − 10000 = 1600.
        assertEquals("1600", field(list, R.id.textKm));

        // A long press on row 0, the November filling, opens the dialog with its delete button.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        FillingEditDialog delete = (FillingEditDialog) ShadowDialog.getLatestDialog();
        delete.findViewById(R.id.imageButtonDelete).performClick();
        TestSupport.settle(50);
        assertEquals(context.getString(R.string.fillingDeletedFromMyListOfFillings), TestSupport.lastToast());
        assertEquals(2, rows.getAdapter().getCount());
        // The deleted filling's 280.0 total no longer appears in the CSV.
        assertTrue(csv(), !csv().contains(",280.0,"));
    }

    @Test
    public void anEditWhoseNearbyQueryFailsKeepsTheFilling() throws Exception {
        FillingListDialog list = storedList();
        // With a last location set, saving the edit asks the back-end for nearby prices, and with
        // the back-end down that query fails.
        AppData.getInstance().lastLocation = TestSupport.fix(32.0853, 34.7818);
        TestSupport.backEnd().down = true;
        try {
            ((ListView) list.findViewById(R.id.listViewFillings)).performItemClick(null, 2, 2);
            FillingEditDialog edit = (FillingEditDialog) ShadowDialog.getLatestDialog();
            set(edit, R.id.editTextKm, "11600");
            edit.findViewById(R.id.imageButtonSave).performClick();
            TestSupport.waitFor(() -> !edit.isShowing());
        } finally {
            // Restored in finally, so later tests on the shared back-end get answers even when
            // this test fails.
            TestSupport.backEnd().down = false;
        }
        assertEquals(context.getString(R.string.communicationProblemWithServer), TestSupport.lastToast());
        AppData.getInstance().fillings.load(context);
        // The stored odometer is still 11500, so the failed query left the filling unchanged.
        assertEquals(11500, AppData.getInstance().fillings.getFilling(202612, 1).odometer);
    }

    @Test
    public void aFillingSurvivesItsStoredFormAndBadRecordsAreDropped() throws Exception {
        Filling filling = new Filling();
        filling.timeMillis = millis(2026, 12, 3);
        filling.note = "Paz Azrieli";
        filling.priceCents = 689;
        filling.liters = 40.0;
        filling.total = 275.60;
        filling.odometer = 12345;
        filling.saving = 12.40;
        AppData.getInstance().fillings.load(context);
        // getMonth supplies the month key under which addFilling stores the record.
        AppData.getInstance().fillings.addFilling(context, filling.getMonth(), filling);
        // A record of 2012 and one over the 20.00 price cap are not kept.
        SharedPreferences prefs = context.getSharedPreferences("fulltank", Context.MODE_PRIVATE);
        // Two extra records are appended as raw text to the same month entry.
        prefs.edit().putString("Fillings202612", prefs.getString("Fillings202612", "")
                + "{[" + millis(2012, 5, 1) + "][old][700][1.0][1][70.0][10.0]}{[" + millis(2026, 12, 4) + "][x][2500][1.0][1][70.0][10.0]}").commit();

        // A fresh store reads preferences anew, so the assertions cover the stored text rather
        // than memory.
        AppData.FillingStore store = new AppData.FillingStore();
        store.load(context);
        // Only the filling added through the store survives the load.
        assertEquals(1, store.getFillingCount(202612));
        Filling read = store.getFilling(202612, 0);
        assertEquals("Paz Azrieli", read.note);
        assertEquals(689, read.priceCents);
        assertEquals(40.0, read.liters, 0);
        assertEquals(275.60, read.total, 0);
        assertEquals(12345, read.odometer);
        assertEquals(12.40, read.saving, 0);
        // An index past the kept records gives null.
        assertNull(store.getFilling(202612, 1));
    }

    /** Three stored fillings over two months, listed as the options menu opens them. */
    private FillingListDialog storedList() {
        storeFillings();
        return openList(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private void storeFillings() {
        // Totals of 280, 213 and 207, savings of 5, 3 and 2 and odometers of 10000, 10900 and
        // 11500 feed the month rows and summary figures asserted above.
        context.getSharedPreferences("fulltank", Context.MODE_PRIVATE).edit()
                .putString("Fillings", "[202611][202612]")
                .putString("Fillings202611", "{[" + millis(2026, 11, 5) + "][Paz][700][5.0][10000][280.0][40.0]}")
                .putString("Fillings202612", "{[" + millis(2026, 12, 1) + "][Delek][710][3.0][10900][213.0][30.0]}"
                        + "{[" + millis(2026, 12, 10) + "][Sonol][690][2.0][11500][207.0][30.0]}")
                .commit();
    }
}
