// Stand-in for Google Play services' API error (Google sign-in is a service not reached here).
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
