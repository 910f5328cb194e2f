/*
 * Stands in for com.facebook.Session of the Facebook SDK 3.x (Facebook login is a sign-in service,
 * not available here). Only the members the SDK calls. Signing in needs no login screen: a session
 * opens at once with the permissions asked for and a random access token, and its callbacks are
 * told on the calling thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {

        private final List<String> permissions;

        /**
         * The activity is ignored; the SDK uses it to start its login screen.
         */
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }
    }

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Makes a new active session and opens it with the basic permission, telling the callback.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        // allowLoginUI is ignored, unlike the SDK, where false with no cached token returns null.
        Session session = new Session(activity);
        setActiveSession(session);
        if (callback != null) {
            session.callbacks.add(callback);
        }
        session.permissions.add("public_profile");
        session.accessToken = UUID.randomUUID().toString();
        session.changeState(SessionState.OPENED);
        return session;
    }

    /**
     * Grants the permissions asked for at once; the callbacks hear OPENED_TOKEN_UPDATED.
     */
    public void requestNewReadPermissions(NewPermissionsRequest request) {
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        changeState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /**
     * Nothing to handle: no login screen is ever started.
     *
     * @return false
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    /**
     * @return the token made when the session opened, or null when it never opened or was cleared
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Closes the session, keeping its token information; the callbacks hear CLOSED.
     */
    public void close() {
        if (!isClosed()) {
            changeState(SessionState.CLOSED);
        }
    }

    /**
     * Closes the session and forgets its token and permissions.
     */
    public void closeAndClearTokenInformation() {
        accessToken = null;
        permissions.clear();
        close();
    }

    private void changeState(SessionState newState) {
        state = newState;
        // A copy, since a callback may act on the session again
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, null);
        }
    }
}
