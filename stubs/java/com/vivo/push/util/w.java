// Stand-in for the vivo push SDK's screen helper: whether an activity is shown in landscape.
package com.vivo.push.util;

import android.app.Activity;
import android.content.res.Configuration;

public final class w {

    private w() {
    }

    public static boolean a(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
