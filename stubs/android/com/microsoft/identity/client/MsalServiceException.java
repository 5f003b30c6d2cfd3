// Stand-in for MSAL's service-side error (Microsoft sign-in is a service not reached here).
package com.microsoft.identity.client;

public class MsalServiceException extends MsalException {

    public MsalServiceException(String message) {
        super(message);
    }
}
