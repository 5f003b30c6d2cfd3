// Stand-in for Google's sign-in button (Google sign-in is a service not reached here): a
// FrameLayout holding one TextView for its title.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {
    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new TextView(context));
    }

    /**
     * Ignored here; the real button resizes to it.
     */
    public void setSize(int size) {
    }
}
