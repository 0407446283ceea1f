package web.fulltank.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import web.fulltank.comm.data.AppData;

@RunWith(AppTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.backEnd();
    }

    @Before
    public void fresh() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void stationsNearMeAreListed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.giveFix(TestSupport.fix(32.0853, 34.7818));
        ListView list = activity.findViewById(R.id.ListView1);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        TextView status = activity.findViewById(R.id.textViewStatus);
        System.out.println(status.getText());
        System.out.println(TestSupport.textOf(list));
        assertEquals(5, AppData.getInstance().stations.size());
    }
}
