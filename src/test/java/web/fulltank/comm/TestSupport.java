/*
 * Helpers the Robolectric tests call in a set pattern. freshApp resets shared device state,
 * stationsAround or startedApp builds MainActivity, giveFix feeds a GPS fix, and openStation turns
 * a list tap into a StationInfoActivity. The app's network work runs on AsyncTask threads, while
 * Robolectric's main looper only advances when asked. For that reason waitFor, settle and
 * finishBackground step the looper in 20 ms slices, with real sleeps between them so both sides
 * make progress. The rest read results back: toast text, view text and bitmaps.
 */
package web.fulltank.comm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackEnd;
import web.fulltank.comm.data.AppData;

/** What the tests share: the back-end stand-in, a fresh app state, waiting, toasts and fixes. */
final class TestSupport {
    private TestSupport() {
    }

    static BackEnd backEnd() throws Exception {
        return BackEnd.start();
    }

    /** Sets up the device as a test starts: no geocoder answer yet, and a signed package. */
    static void freshApp() throws Exception {
        // The geocoder shadow's answers and failure flag are static, so they carry over between
        // tests unless cleared here.
        GeocoderShadow.answer.clear();
        GeocoderShadow.fails = false;
        // A device's package always carries its signing certificate; Robolectric's has none.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("web.fulltank.comm").signatures = new Signature[] { new Signature("0123456789abcdef") };
    }

    /** Starts the app and gives it a fix there; returns the main screen once it lists the stations. */
    static MainActivity stationsAround(double latitude, double longitude) throws Exception {
        // The activity is built and set up first, and only then is the fix given.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.textViewStatus);
        String updating = activity.getString(R.string.updatingStationsList);
        giveFix(fix(latitude, longitude));
        // The wait ends once AppData holds stations and the status no longer reads the updating
        // text. An empty result never ends it, so the 30 s limit fails the test instead.
        waitFor(() -> !AppData.getInstance().stations.isEmpty() && !status.getText().toString().equals(updating));
        return activity;
    }

    /** Taps a row of a dialog's list and returns the dialog showing then. */
    static Dialog tapRow(Dialog dialog, int listId, int row) throws Exception {
        ((ListView) dialog.findViewById(listId)).performItemClick(null, row, row);
        // 40 ms lets a dialog that follows the tap appear before the latest one is read.
        settle(40);
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the app and lets its splash load the server's setup and close. */
    static MainActivity startedApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main activity requests the splash screen on start. That recorded intent builds
        // SplashActivity, and the splash finishing marks the setup as loaded.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(splash::isFinishing);
        return main;
    }

    /** Waits until no background task runs or waits, and the main looper has caught up. */
    static void finishBackground() throws Exception {
        // AsyncTask's shared pool is a ThreadPoolExecutor, so its active count and its queue show
        // pending work.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Two rounds are run, because work posted back to the looper after the first round can
        // start further tasks.
        for (int round = 0; round < 2; round++) {
            waitFor(() -> background.getActiveCount() == 0 && background.getQueue().isEmpty());
            settle(100);
        }
    }

    /** Taps the station's row on the main screen and opens the details screen it asks for. */
    static StationInfoActivity openStation(MainActivity main, String stationId) {
        ListView list = main.findViewById(R.id.ListView1);
        // The row clicked is the station's position in AppData.stations, and every matching
        // position is clicked.
        for (int i = 0; i < AppData.getInstance().stations.size(); i++)
            if (AppData.getInstance().stations.get(i).id.equals(stationId))
                list.performItemClick(null, i, i);
        Intent intent;
        // Started intents are taken off Robolectric's queue until one for StationInfoActivity
        // turns up, which skips any others the startup or the click left there.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(StationInfoActivity.class.getName()));
        return Robolectric.buildActivity(StationInfoActivity.class, intent).setup().get();
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 30 s of real time, checked after each step, so a condition that never holds
        // fails with "timed out waiting".
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The looper's clock runs on as the test waits, so delayed work comes due too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call())
                return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // The real sleep gives background threads time to finish the work the looper will then
            // deliver.
            Thread.sleep(20);
        }
    }

    /** Lets the looper's clock and background work run on for that long. */
    static void settle(long millis) throws Exception {
        // Steps are 20 ms, rounded up: settle(50) runs steps at 0, 20 and 40, which is 60 ms of
        // looper time.
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Whether the image view shows the bitmap of that drawable resource. */
    static boolean shows(ImageView view, int drawableId) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return shown.sameAs(BitmapFactory.decodeResource(view.getResources(), drawableId));
    }

    static String lastToast() {
        // Returns null when no toast has been shown yet.
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null)
            return null;
        // The toast's view must be a LinearLayout whose first child is a TextView, and the text is
        // read from that child. A toast without a view fails here.
        return ((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        // The fix gets accuracy 10 m and the current wall and elapsed-realtime clocks, so it
        // counts as fresh against older fixes.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Turns the GPS on and gives it the fix, as the device's location service would. */
    static void giveFix(Location location) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the fix is simulated, so GPS is on when the fix arrives.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** All text of a view tree, for a look at what a screen shows. */
    static String textOf(View view) {
        // A TextView, including any subclass, yields its text plus a newline and nothing below it.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        // Only VISIBLE children are read, so INVISIBLE and GONE parts stay out. The root's own
        // visibility is not checked.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE)
                    text.append(textOf(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
