// Stand-in for an MSAL sign-in result (Microsoft sign-in is a service not reached here): none is
// ever made.
package com.microsoft.identity.client;

public abstract class AuthenticationResult {

    public abstract User getUser();

    public abstract String getUniqueId();

    public abstract String getAccessToken();
}
