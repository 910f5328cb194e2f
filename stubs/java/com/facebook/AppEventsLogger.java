/*
 * Stands in for com.facebook.AppEventsLogger of the Facebook SDK 3.x (app-install reporting to
 * Facebook, not available here). Records nothing.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }
}
