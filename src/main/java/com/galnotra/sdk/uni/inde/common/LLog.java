/*
 * Forwards debug messages unchanged to Android's Log.d under the caller's tag.
 */
package com.galnotra.sdk.uni.inde.common;

import android.util.Log;

public class LLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
