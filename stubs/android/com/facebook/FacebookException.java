// Stand-in for Facebook's error (sign-in service not reached here).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
