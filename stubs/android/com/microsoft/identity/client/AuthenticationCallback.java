// Stand-in for MSAL's sign-in callback (Microsoft sign-in is a service not reached here).
package com.microsoft.identity.client;

public interface AuthenticationCallback {

    void onSuccess(AuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
