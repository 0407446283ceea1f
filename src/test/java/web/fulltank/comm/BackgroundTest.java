/*
 * Drives the app under AppTestRunner against the shared BackEnd and checks what reaches it: push
 * subscriptions and their removal, the hand-off from push broadcast to notification, the usage
 * session sent once the main screen leaves, banner retries and analytics events. Each test starts
 * from TestSupport.freshApp, and asynchronous effects are awaited with TestSupport.waitFor or
 * settle before anything is asserted.
 */
package web.fulltank.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.BackEnd;
import web.fulltank.comm.dialogs.SettingsDialog;
import web.fulltank.comm.events.LocationService;

/** Background work: push registration and messages, usage events, ads and analytics. */
@RunWith(AppTestRunner.class)
public class BackgroundTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackEnd backEnd;

    @Before
    public void fresh() throws Exception {
        backEnd = TestSupport.backEnd();
        TestSupport.freshApp();
    }

    private SharedPreferences pushPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private boolean subscribed(String id) {
        // Reads under the map's own lock, so a check made while another thread changes the map
        // sees a consistent state.
        synchronized (backEnd.subscribers) {
            return backEnd.subscribers.containsKey(id);
        }
    }

    @Test
    public void pushIsRegisteredAtStartAndRemovedWhenTurnedOff() throws Exception {
        MainActivity main = TestSupport.startedApp();
        // Registration runs in the background at start, so the test waits until the id appears in
        // the default preferences.
        TestSupport.waitFor(() -> !pushPrefs().getString("gcm_registration_id", "").isEmpty());
        String subscriber = pushPrefs().getString("gcm_registration_id", "");
        assertTrue(subscribed(subscriber));
        assertTrue(backEnd.subscribers.get(subscriber).startsWith("gcm:YOUR_GCM_SENDER_ID:"));

        main.findViewById(R.id.menubutton).performClick();
        TestSupport.tapRow(ShadowDialog.getLatestDialog(), R.id.listViewOptions, 3);
        SettingsDialog settings = (SettingsDialog) ShadowDialog.getLatestDialog();
        // Options row 3 opens settings. Settings row 4 opens the push choice, and its row 1 turns
        // push off, which writes 0 under "Push".
        TestSupport.tapRow(TestSupport.tapRow(settings, R.id.listViewItems, 4), R.id.listViewItems, 1);
        assertEquals(0, context.getSharedPreferences("fulltank", Context.MODE_PRIVATE).getInt("Push", 1));
        // The unsubscribe request is sent asynchronously, so the test waits for the back-end to
        // drop the subscriber.
        TestSupport.waitFor(() -> !subscribed(subscriber));
    }

    @Test
    public void unsubscribingNeedsAnIdStoredUnderThisAppVersion() throws Exception {
        MainActivity main = TestSupport.startedApp();
        TestSupport.waitFor(() -> !pushPrefs().getString("gcm_registration_id", "").isEmpty());
        String subscriber = pushPrefs().getString("gcm_registration_id", "");
        // Overwriting appVersion makes the stored id look as if it came from another app version.
        pushPrefs().edit().putInt("appVersion", 1).commit();
        int before = backEnd.requests.size();
        new web.fulltank.comm.utils.GcmRegistrar(main).unsubscribe();
        // Lets the background work finish, so any request it sent would already be recorded.
        TestSupport.finishBackground();
        assertTrue(subscribed(subscriber));
        // Only requests made after `before` are searched, so the registration at start does not
        // count.
        assertFalse(backEnd.requests.subList(before, backEnd.requests.size()).stream().anyMatch(r -> r.contains("ACTION=DELETE")));
    }

    @Test
    public void anIncomingPushBecomesANotificationThatOpensTheApp() throws Exception {
        // Sent with the GCM receive action, so the broadcast reaches GcmBroadcastReceiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", "Prices dropped near you");
        context.sendBroadcast(push);
        TestSupport.settle(40);
        // Robolectric records started services instead of running them, so the test takes the
        // intent the receiver handed off and runs the service itself.
        Intent handed = shadowOf((android.app.Application) context).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());

        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, handed).create().get();
        service.onHandleIntent(handed);
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Full Tank", shadowOf(notification).getContentTitle().toString());
        assertEquals("Prices dropped near you", shadowOf(notification).getContentText().toString());
        // getSavedIntent reads the intent wrapped by the notification's PendingIntent.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void theSessionReachesTheEventsServerOnceTheAppLeaves() throws Exception {
        int before = backEnd.sessions.size();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(controller.get()).getNextStartedService();
        // The main screen may start other services first, so the loop skips ahead to
        // LocationService's intent.
        while (!started.getComponent().getClassName().equals(LocationService.class.getName()))
            started = shadowOf(controller.get()).getNextStartedService();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        // About three checks pass while the main screen is up, so backgroundChecks never grows and
        // no session is sent.
        TestSupport.settle(3000);
        assertEquals(before, backEnd.sessions.size());

        // Destroying the main screen clears inForeground. Two checks later the session is sent and
        // the service stops itself.
        controller.pause().stop().destroy();
        TestSupport.waitFor(() -> backEnd.sessions.size() > before);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        JSONObject data = new JSONObject(backEnd.sessions.get(before));
        JSONObject day = data.getJSONArray("events").getJSONObject(0);
        // The first day entry has a single key, and that key leads to the day's list of sessions.
        JSONObject session = day.getJSONArray(day.keys().next()).getJSONObject(0);
        assertTrue(session.getBoolean("background"));
        JSONArray events = session.getJSONArray("sessions");
        assertEquals("EVENT_START_APP", events.getJSONObject(0).getString("event_type"));
        assertEquals("MainWindow", events.getJSONObject(1).getString("event_name"));
        assertEquals("4.3.8", data.getString("app_id"));
    }

    @Test
    public void bannersRetryTwiceAndAnalyticsRecordTheScreens() throws Exception {
        MainActivity main = TestSupport.stationsAround(32.0853, 34.7818);
        AdView banner = main.findViewById(R.id.adView1);
        TestSupport.settle(100);
        // One initial load plus two retries makes three loads.
        assertEquals(3, banner.getLoadCount());
        assertTrue(FlurryAgent.getLoggedEvents().contains("StationsRequest"));
    }
}
