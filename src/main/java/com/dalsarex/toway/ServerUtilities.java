/*
 * Push unregistration hook that only logs a warning with the registration id; nothing else is
 * done.
 */
package com.dalsarex.toway;

import android.content.Context;
import android.util.Log;

public final class ServerUtilities {

    public static void unregister(final Context context, final String regId) {
        Log.w("GCM", "unregistering device (regId = " + regId + ")");
    }

}
