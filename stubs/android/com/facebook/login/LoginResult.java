// Stand-in for a Facebook sign-in result (sign-in service not reached here): none is ever made.
package com.facebook.login;

import com.facebook.AccessToken;

public abstract class LoginResult {

    public abstract AccessToken getAccessToken();
}
