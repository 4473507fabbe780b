/*
 * Stand-in for the Android-Bootstrap library's BootstrapButton, which no registry here serves:
 * a plain Button, all that this app uses of it.
 */
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The library's button draws its own Bootstrap background. This one keeps the platform Button
 * look.
 */
public class BootstrapButton extends Button {

	public BootstrapButton(Context context) {
		super(context);
	}

	public BootstrapButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
