/*
 * Stands in for com.facebook.SessionState of the Facebook SDK 3.x (Facebook login is a sign-in
 * service, not available here): the states the stand-in Session goes through.
 */
package com.facebook;

/**
 * Fewer states than the SDK, which also has OPENING.
 */
public enum SessionState {
    CREATED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED
}
