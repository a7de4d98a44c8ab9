package com.tortetor.card360;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tortetor.card360.service.AppService;

/**
 * The app's main screen: the five tab activities, each with its own stack of screens, above a tab
 * bar that switches between them. Pages hide the bar through setTabBarHidden.
 */
public class MainTabBarActivity extends ActivityGroup {

	private static final Class<?>[] TAB_ACTIVITIES = { TabTopPage0Activity.class, TabTopPage1Activity.class,
			TabTopPage2Activity.class, TabTopPage3Activity.class, TabTopPage4Activity.class };

	private FrameLayout _tabContentLayout;
	private LinearLayout _tabBarLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before any tab page is made: the pages show or hide the bar as they load.
		AppService.singleton().setMainTabBarActivity(this);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		_tabContentLayout = new FrameLayout(this);
		mainLayout.addView(_tabContentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		_tabBarLayout = new LinearLayout(this);
		_tabBarLayout.setBackgroundColor(Color.rgb(40, 40, 40));
		for (int i = 0; i < TAB_ACTIVITIES.length; i++) {
			final int index = i;
			Button tabButton = new Button(this);
			tabButton.setText(AppService.singleton().getTextByKey("tabbar.item" + i + ".title"));
			tabButton.setBackgroundColor(Color.TRANSPARENT);
			tabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(index);
				}
			});
			_tabBarLayout.addView(tabButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		mainLayout.addView(_tabBarLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(mainLayout);
		setCurrentTab(0);
	}

	/**
	 * Shows the tab's activity, made on its first showing and kept with its stack after that; the
	 * selected tab's title is white, the others grey.
	 */
	public void setCurrentTab(int index) {
		Window window = getLocalActivityManager().startActivity("tab" + index, new Intent(this, TAB_ACTIVITIES[index]));
		_tabContentLayout.removeAllViews();
		_tabContentLayout.addView(window.getDecorView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		for (int i = 0; i < _tabBarLayout.getChildCount(); i++) {
			((Button) _tabBarLayout.getChildAt(i)).setTextColor(i == index ? Color.WHITE : Color.GRAY);
		}
	}

	/**
	 * Back goes to the shown tab: it pops that tab's top screen, and closes the app from its root.
	 */
	@Override
	public void onBackPressed() {
		getLocalActivityManager().getCurrentActivity().onBackPressed();
	}

	public void setTabBarHidden(boolean hidden) {
		_tabBarLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}
}
