// Stand-in for MSAL's client-side error (Microsoft sign-in is a service not reached here).
package com.microsoft.identity.client;

public class MsalClientException extends MsalException {

    public MsalClientException(String message) {
        super(message);
    }
}
