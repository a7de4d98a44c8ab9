package com.tortetor.card360.Common;

import android.graphics.Color;

/**
 * Constants shared by the app's screens.
 */
public class AppConstants {
	// Background of every native title bar: a dark brown that keeps the white button text readable.
	public static final int titleColor = Color.rgb(107, 74, 47);
}
