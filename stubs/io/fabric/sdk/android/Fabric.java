/*
 * Stand-in for the Fabric SDK, a crash-reporting service that can't be had here: with() starts
 * nothing, so the app runs without crash reports.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
