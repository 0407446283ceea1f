/*
 * Runs the whole app once to look at it rather than to assert on it. It builds MainActivity, feeds
 * a GPS fix read from a system property, waits until the station list has loaded, and prints the
 * status line and each row's visible text.
 */
package web.fulltank.comm;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import web.fulltank.comm.data.AppData;

/**
 * Starts the app on Robolectric, its host here: the Application and MainActivity from the
 * manifest, a GPS fix from -Dfix=LAT,LON, the app's queries to the back-end stand-in, and then
 * what the main screen shows. See the README for the command.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Without -Dfix the default coordinates are used. The value is split on the comma,
        // latitude first.
        String[] fix = System.getProperty("fix", "32.0853,34.7818").split(",");
        TestSupport.freshApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.giveFix(TestSupport.fix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1])));
        TextView status = activity.findViewById(R.id.textViewStatus);
        String waiting = activity.getString(R.string.updatingStationsList);
        // The wait ends only once a location is held and the status has moved past both the
        // updating and the waiting-for-location texts.
        TestSupport.waitFor(() -> AppData.getInstance().lastLocation != null && !status.getText().toString().equals(waiting)
                && !status.getText().toString().equals(activity.getString(R.string.waitingForLocation)));

        System.out.println("\n=== Full Tank, main screen at " + fix[0] + "," + fix[1] + " ===");
        System.out.println(status.getText());
        ListView list = activity.findViewById(R.id.ListView1);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            System.out.println("- " + TestSupport.textOf(rows.getView(i, null, list)).trim().replace("\n", " | "));
        System.out.println();
    }
}
