// Stand-in for the vivo push client core: the push service's features (system property "vivo.push.features") and the app's notification switch.
package com.vivo.push.restructure;

import android.app.Activity;

import androidx.core.app.NotificationManagerCompat;

public final class a {

    private static final a INSTANCE = new a();

    private final ServiceFeatures mFeatures = new ServiceFeatures();
    private final NotifySettings mNotifySettings = new NotifySettings();

    private a() {
    }

    public static a a() {
        return INSTANCE;
    }

    public ServiceFeatures g() {
        return mFeatures;
    }

    public NotifySettings f() {
        return mNotifySettings;
    }

    /**
     * What the push service on the phone supports, as feature bits. The service is not rebuilt:
     * its bits are the integer system property "vivo.push.features" (default 16384, the
     * notification guide).
     */
    public static final class ServiceFeatures {

        public boolean a(int feature) {
            return (Integer.getInteger("vivo.push.features", 16384) & feature) != 0;
        }
    }

    /** The app's notification switch. */
    public static final class NotifySettings {

        /** True when the app's notifications are already on, so no guide is needed. */
        public boolean b(Activity activity) {
            return NotificationManagerCompat.from(activity).areNotificationsEnabled();
        }
    }
}
