// Stand-in for MSAL's error (Microsoft sign-in is a service not reached here).
package com.microsoft.identity.client;

public class MsalException extends Exception {

    public MsalException(String message) {
        super(message);
    }
}
