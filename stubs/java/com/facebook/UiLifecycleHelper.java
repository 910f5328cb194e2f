/*
 * Stands in for com.facebook.UiLifecycleHelper of the Facebook SDK 3.x (Facebook login is a
 * sign-in service, not available here). The stand-in Session signs in at once and keeps no UI
 * state, so there is nothing to carry across the activity's lifecycle: every method does nothing.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
