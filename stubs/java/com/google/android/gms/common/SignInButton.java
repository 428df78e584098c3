// Stand-in for the Google Play services client (com.google.android.gms.common.SignInButton).
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The "Sign in with Google" button: a plain button with that text. */
public final class SignInButton extends Button {

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in with Google");
    }
}
