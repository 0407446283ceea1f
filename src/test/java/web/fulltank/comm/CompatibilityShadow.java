/*
 * Overrides Robolectric's Compatibility shadow so that, for an app targeting below SDK 30, the
 * text-toast change reads as disabled. Every other change id, and this one at target 30 or above,
 * goes to ShadowCompatibility.
 */
package web.fulltank.comm;

import android.compat.Compatibility;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

/**
 * Keeps text toasts in the app's process below target SDK 30, as a device does.
 */
@Implements(Compatibility.class)
public class CompatibilityShadow extends ShadowCompatibility {
    private static final long CHANGE_TEXT_TOASTS_IN_THE_SYSTEM = 147798919L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == CHANGE_TEXT_TOASTS_IN_THE_SYSTEM
                && RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < 30)
            return false;
        return ShadowCompatibility.isChangeEnabled(changeId);
    }
}
