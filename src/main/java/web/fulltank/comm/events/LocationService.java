/*
 * Polls on the main looper once a second while started. Each check reads the static inForeground
 * flag and counts backgroundChecks. When the count reaches two, the check stamps the end time,
 * marks the session as background, has EventTracker submit it and stops the service. A new start
 * command cancels any pending check and starts the one-second cycle again.
 */
package web.fulltank.comm.events;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Watches, once a second, whether the app is still in the foreground. Once the main screen has
 * been out of it for two checks, the usage session ends: its end time is set, EventTracker
 * submits it, and the service stops itself.
 */
public class LocationService extends Service {

    /** Set by the main screen: true while it is resumed, false once it is destroyed. */
    public static boolean inForeground = true;
    /** Checks made since the app left the foreground; the main screen resets it on resume. */
    public static int backgroundChecks = 0;

    private static final int CHECKS_BEFORE_SUBMIT = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // The counter only advances while the app is away. For example, if the app is away at
            // the first tick and still away at the next, the count reaches 2 and the session is
            // sent about two seconds after leaving.
            if (!inForeground && ++backgroundChecks >= CHECKS_BEFORE_SUBMIT) {
                EventTracker.getInstance().setEndTime(System.currentTimeMillis());
                EventTracker.getInstance().setForeground(false);
                EventTracker.getInstance().submit();
                stopSelf();
                // Returning before the repost ends the cycle, so no check stays queued once the
                // service has stopped itself.
                return;
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the check first keeps repeated start commands from running two cycles side by
        // side.
        handler.removeCallbacks(check);
        handler.postDelayed(check, 1000);
        // With START_NOT_STICKY the system does not recreate the service by itself if its process
        // is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels the queued check so it does not run after the service is gone.
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
