/*
 * Stand-in for the Android-Bootstrap library's FontAwesomeText, which no registry here serves.
 * Written from this app's calls: a TextView that shows a plain text mark for each icon name the
 * app uses (no icon font), and a real rotation animation.
 */
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontAwesomeText extends TextView {

	public enum AnimationSpeed {
		FAST(500), MEDIUM(1000), SLOW(2000);

		final long mDuration;

		AnimationSpeed(long duration) {
			mDuration = duration;
		}
	}

	/**
	 * Only these ten icon names have a mark here, while the library's icon font covers many more.
	 */
	private static final Map<String, String> MARKS = new HashMap<String, String>();
	static {
		MARKS.put("fa-check-square-o", "[x]");
		MARKS.put("fa-square-o", "[ ]");
		MARKS.put("fa-picture-o", "PIC");
		MARKS.put("fa-music", "MUSIC");
		MARKS.put("fa-files-o", "FILES");
		MARKS.put("fa-android", "APK");
		MARKS.put("fa-folder", "DIR");
		MARKS.put("fa-file", "FILE");
		MARKS.put("fa-video-camera", "VIDEO");
		MARKS.put("fa-camera", "IMG");
	}

	public FontAwesomeText(Context context) {
		super(context);
	}

	public FontAwesomeText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the mark of the icon name; a name with no mark shows as it is.
	 */
	public void setIcon(String faIcon) {
		String mark = MARKS.get(faIcon);
		setText(mark != null ? mark : faIcon);
	}

	public void startRotate(Context context, boolean clockwise, AnimationSpeed speed) {
		float to = clockwise ? 360f : -360f;
		RotateAnimation rotate = new RotateAnimation(0f, to, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(speed.mDuration);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		startAnimation(rotate);
	}

	public void stopAnimation() {
		clearAnimation();
	}
}
