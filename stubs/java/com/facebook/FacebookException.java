/*
 * Stands in for com.facebook.FacebookException of the Facebook SDK 3.x (Facebook login is a
 * sign-in service, not available here). Unchecked, as in the SDK.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
