/*
 * Plain stand-in for the Facebook sign-in service's LoginButton. A click runs the app's click
 * listener, then tries to sign in; there is no account to sign in with, so the new active session
 * fails to open (a test opens one with Session.openForTest).
 */
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {

    private OnClickListener listener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                Session.tryLogin();
            }
        });
    }

    /** The listener runs before the sign-in attempt. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored, unlike the SDK, which passes the login result to this fragment.
     */
    public void setFragment(Fragment fragment) {
    }

    /**
     * Ignored, unlike the SDK's button, which asks for these permissions at sign-in.
     */
    public void setReadPermissions(List<String> permissions) {
    }
}
