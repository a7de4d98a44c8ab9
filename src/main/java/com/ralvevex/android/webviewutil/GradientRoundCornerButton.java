/*
 * Overrides setBackgroundColor to build a top-to-bottom GradientDrawable instead of a flat fill.
 */
package com.ralvevex.android.webviewutil;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

/**
 * A button drawn as a rounded rectangle, its colour fading from a lighter shade at the top.
 */
public class GradientRoundCornerButton extends Button {

	public GradientRoundCornerButton(Context context) {
		super(context);
	}

	@Override
	public void setBackgroundColor(int color) {
		// Each colour channel moves halfway toward 255 and alpha is kept, e.g. (107, 74, 47)
		// becomes (181, 164, 151).
		int lighter = Color.argb(Color.alpha(color), (Color.red(color) + 255) / 2,
				(Color.green(color) + 255) / 2, (Color.blue(color) + 255) / 2);
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { lighter, color });
		// The 8 dp radius is converted to pixels, e.g. 16 px at density 2.0.
		drawable.setCornerRadius(8 * getResources().getDisplayMetrics().density);
		setBackgroundDrawable(drawable);
	}
}
