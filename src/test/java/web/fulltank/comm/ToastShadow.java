/*
 * Sends Toast.makeText and getView past ShadowToast's versions to the framework's own code,
 * through Robolectric's reflector, whose @Direct methods run the real, unshadowed method bodies.
 */
package web.fulltank.comm;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Builds text toasts as a device does (Robolectric's own leaves their view null), so the app's
 * ToastMessages, which shows a toast only when its view is a LinearLayout, shows them.
 */
@Implements(Toast.class)
public class ToastShadow extends ShadowToast {
    /**
     * The Toast being shadowed, set by Robolectric; getView needs it to reach that instance's real
     * method.
     */
    @RealObject
    private Toast realToast;

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Runs the framework's makeText, which builds the toast's view, instead of ShadowToast's.
        return reflector(ToastReflector.class).makeText(context, text, duration);
    }

    @Implementation
    protected View getView() {
        return reflector(ToastReflector.class, realToast).getView();
    }

    @ForType(Toast.class)
    interface ToastReflector {
        @Static
        @Direct
        Toast makeText(Context context, CharSequence text, int duration);

        @Direct
        View getView();
    }
}
