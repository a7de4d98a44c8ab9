/*
 * Builds all its children in the constructor: a white 20sp title centred in the bar, then left and
 * right buttons that are vertically centred and aligned to the bar's edges. Every child gets a
 * fresh id from the application, so sibling layouts can anchor on it. The buttons start GONE and
 * take no space until a caller makes them visible through the getters.
 */
package com.ralvevex.android.webviewutil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvevex.android.developer.RalvevexApplication;

/**
 * A screen's title bar: the title in the middle, and a left and a right button, hidden until a
 * screen shows them.
 */
public class TitleBar extends RelativeLayout {

	private Button _leftButton;
	private Button _rightButton;
	private TextView _titleTextView;

	public TitleBar(Context context) {
		super(context);
		_titleTextView = new TextView(context);
		_titleTextView.setId(RalvevexApplication.singleton().newViewId());
		_titleTextView.setTextColor(Color.WHITE);
		_titleTextView.setTextSize(20);
		LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(CENTER_IN_PARENT);
		// The title is added first, so the buttons, added later, draw over it where they overlap.
		addView(_titleTextView, titleParams);

		_leftButton = createButton(context, ALIGN_PARENT_LEFT);
		_rightButton = createButton(context, ALIGN_PARENT_RIGHT);
	}

	private Button createButton(Context context, int alignRule) {
		Button button = new Button(context);
		button.setId(RalvevexApplication.singleton().newViewId());
		button.setVisibility(View.GONE);
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_VERTICAL);
		// alignRule is one of RelativeLayout's verb constants; here it is ALIGN_PARENT_LEFT or
		// ALIGN_PARENT_RIGHT.
		params.addRule(alignRule);
		addView(button, params);
		return button;
	}

	public Button getLeftButton() {
		return _leftButton;
	}

	public Button getRightButton() {
		return _rightButton;
	}

	public TextView getTitleTextView() {
		return _titleTextView;
	}

	public void setTitle(String title) {
		_titleTextView.setText(title);
	}
}
