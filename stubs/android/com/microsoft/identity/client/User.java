// Stand-in for an MSAL user (Microsoft sign-in is a service not reached here): none is ever
// signed in.
package com.microsoft.identity.client;

public abstract class User {

    public abstract String getDisplayableId();

    public abstract String getName();
}
