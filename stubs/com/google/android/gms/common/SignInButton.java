// Stand-in for Google Play services' SignInButton: a plain button that reads "Sign in with Google"
// unless the layout gives it a text.
package com.google.android.gms.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (TextUtils.isEmpty(getText())) {
            setText("Sign in with Google");
        }
    }
}
