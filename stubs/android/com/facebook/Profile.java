// Stand-in for the Facebook profile (sign-in service not reached here): there is never a current
// profile.
package com.facebook;

import android.net.Uri;

public abstract class Profile {

    public static Profile getCurrentProfile() {
        return null;
    }

    public abstract Uri getProfilePictureUri(int width, int height);
}
