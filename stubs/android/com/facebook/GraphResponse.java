// Stand-in for a Facebook Graph API response (a service not reached here): none is ever made.
package com.facebook;

import java.net.HttpURLConnection;

public abstract class GraphResponse {

    public abstract HttpURLConnection getConnection();
}
