// Stand-in for Crashlytics (not served by any registry, an outside crash-reporting service): the kit
// that Fabric starts; crashes are only logged on the device.
package com.crashlytics.android;

/**
 * Empty here; the real kit has logging and crash-reporting methods.
 */
public class Crashlytics {
}
