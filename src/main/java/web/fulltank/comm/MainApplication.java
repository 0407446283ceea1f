/*
 * Sets up analytics and crash reporting when the process starts, keeps push registration in step
 * with the stored setting, and forces the app resources onto a locale chosen from AppData
 * settings. applyLocale and applyLayoutDirection are static so activities can re-apply them.
 * applyLocale depends on appContext, which onCreate sets before calling it.
 */
package web.fulltank.comm;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import web.fulltank.comm.data.AppData;
import web.fulltank.comm.events.EventTracker;
import web.fulltank.comm.utils.GcmRegistrar;

public class MainApplication extends Application
{
    /**
     * Set once in onCreate; applyLocale dereferences it, so applyLocale must not run before the
     * application has been created.
     */
    public static Context appContext;

    public void onCreate()
    {
        super.onCreate();

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        Fabric.with(this, new Crashlytics());

        appContext = getApplicationContext();
        EventTracker.getInstance().init();

        boolean pushEnabled = AppData.getInstance().settings.pushEnabled == 1;

        // Acts only when the in-memory registration flag disagrees with the setting. Example: with
        // pushEnabled 1 and pushRegistered false, GcmRegistrar starts and the flag becomes true;
        // with pushEnabled 0 the flag is only cleared, and no unregister call is made.
        if (AppData.getInstance().pushRegistered != pushEnabled)
        {
            if (pushEnabled)
            {
                new GcmRegistrar(getApplicationContext()).initialize();
                AppData.getInstance().pushRegistered = true;
            }
            else
            {
                AppData.getInstance().pushRegistered = false;
            }
        }

        MainApplication.applyLocale();
    }

    public static void applyLocale()
    {
        String country = Locale.getDefault().getCountry();
        AppData.Settings settings = AppData.getInstance().settings;
        Log.d("country ISO CODE", country);

        Resources resources = appContext.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        // Example: on first run with language 0, firstLocalChange is still true, so "iw" is
        // chosen; the flag is then cleared and saved, and later calls with language 0 choose "tl".
        // Language 1 always gets "iw" and language 2 always gets "fr".
        if (settings.language == 2)
        {
            configuration.locale = new Locale("fr");
        }
        else if (settings.language != 1 && !settings.firstLocalChange)
        {
            configuration.locale = new Locale("tl");
        }
        else
        {
            configuration.locale = new Locale("iw");
        }

        resources.updateConfiguration(configuration, displayMetrics);
        Log.d("updated configuration", country);

        if (settings.firstLocalChange)
        {
            settings.firstLocalChange = false;
            AppData.getInstance().saveSettings(appContext);
        }
    }

    public static void applyLayoutDirection(View view)
    {
        // Only language 1 gets right-to-left; every other value, including 2, gets left-to-right.
        if (AppData.getInstance().settings.language == 1)
        {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        else
        {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }
}
