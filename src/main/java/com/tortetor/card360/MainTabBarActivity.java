/*
 * Hosts five tab activities inside one ActivityGroup. onCreate builds a vertical layout: a content
 * frame that takes all spare height, above a bar of equal-width buttons. It then shows tab 0.
 * setCurrentTab starts or resumes a tab's activity through the LocalActivityManager under the id
 * "tab" plus the index, and swaps that activity's decor view into the frame. Push actions come
 * either from AppService._notiAction, pending at creation, or from a local broadcast while
 * running; both go through handleNotiAction, which selects the tab and re-broadcasts the payload
 * under an action name made for that tab.
 */
package com.tortetor.card360;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;
import com.tortetor.card360.ViewService.UserCenterViewService;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.GeoLocationService;

/**
 * The app's main screen: the five tab activities, each with its own stack of screens, above a tab
 * bar that switches between them. Pages hide the bar through setTabBarHidden. It routes the push
 * actions of tapped notifications to their tabs, and locks the app behind the start password.
 */
public class MainTabBarActivity extends ActivityGroup {

	/**
	 * The index in this array is the tab index used by setCurrentTab, the button order and the
	 * "tabbar.itemN.title" text key, so reordering it changes all three together.
	 */
	private static final Class<?>[] TAB_ACTIVITIES = { TabTopPage0Activity.class, TabTopPage1Activity.class,
			TabTopPage2Activity.class, TabTopPage3Activity.class, TabTopPage4Activity.class };

	/**
	 * Holds only the decor view of the shown tab; setCurrentTab empties it before adding the next
	 * one.
	 */
	private FrameLayout _tabContentLayout;
	/**
	 * One Button per tab, in TAB_ACTIVITIES order; setCurrentTab relies on child i being the
	 * button of tab i.
	 */
	private LinearLayout _tabBarLayout;

	/* A tap on a notification while the app is in front. */
	private final BroadcastReceiver _pushMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action string is unwrapped from the "result" key and takes the same path as an
			// action pending at launch.
			handleNotiAction((String) CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A process started by a tap on a notification did not pass MainActivity.
		if (AppService.singleton().getInitFlag() == 0) {
			// Runs app setup and registers the geo location native service under
			// "geoLocationService"; both happen only while the init flag is still 0, so a second
			// creation does not repeat them.
			AppService.singleton().initApp();
			WebManager.getWebController().getNativeService().registerService("geoLocationService", GeoLocationService.singleton());
		}
		// Registered before any tab page is made: the pages show or hide the bar as they load.
		AppService.singleton().setMainTabBarActivity(this);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		_tabContentLayout = new FrameLayout(this);
		// Height 0 with weight 1 makes the content frame take all the height the tab bar leaves,
		// so hiding the bar grows the content.
		mainLayout.addView(_tabContentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		_tabBarLayout = new LinearLayout(this);
		_tabBarLayout.setBackgroundColor(Color.rgb(40, 40, 40));
		for (int i = 0; i < TAB_ACTIVITIES.length; i++) {
			// Copied into a final local so that each listener keeps its own tab index.
			final int index = i;
			Button tabButton = new Button(this);
			// Titles come from the text table, keys tabbar.item0.title to tabbar.item4.title.
			tabButton.setText(AppService.singleton().getTextByKey("tabbar.item" + i + ".title"));
			tabButton.setBackgroundColor(Color.TRANSPARENT);
			tabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(index);
				}
			});
			// Width 0 with weight 1 gives the five buttons equal shares of the bar's width.
			_tabBarLayout.addView(tabButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		mainLayout.addView(_tabBarLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(mainLayout);
		// Called after setContentView and after every button exists, since setCurrentTab colours
		// the buttons by index.
		setCurrentTab(0);

		// Registered only once the layout and tab 0 exist, so an incoming broadcast can switch
		// tabs at once.
		LocalBroadcastManager.getInstance(this).registerReceiver(_pushMessageReceiver, new IntentFilter("NOTIFICATION_NAME_PUSH_MESSAGE"));
		// An action set before this activity existed is handled once and then cleared, so a later
		// creation does not repeat it.
		if (AppService._notiAction != null) {
			handleNotiAction(AppService._notiAction);
			AppService._notiAction = null;
		}
		// When checkStartPwdExists gives "1", the start password screen is presented over the tabs
		// with type 1; any other value, null included, skips it.
		if ("1".equals(new UserCenterViewService().checkStartPwdExists())) {
			StartPwdViewController vc = new StartPwdViewController();
			vc.setType(1);
			BaseViewControllerActivity.presentViewController(this, vc);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, pairing the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_pushMessageReceiver);
		super.onDestroy();
	}

	/**
	 * A push action is "tab,payload" (README): it shows the tab and hands it the payload, an
	 * offer's activityCd for tab 1, "infoId,title" of a news item for tab 3.
	 */
	private void handleNotiAction(String notiAction) {
		try {
			// Example: "3,42,Sale" gives comma 1 and tab 3, and the payload "42,Sale" is sent on
			// NOTIFICATION_NAME_HANDLE_NOTIFICATION_TOPPAGE3; only the first comma splits.
			int comma = notiAction.indexOf(',');
			// A missing comma makes substring throw, a non-number fails parseInt, a null action or
			// a tab outside 0 to 4 throws too; each is caught and logged, and no broadcast is
			// sent.
			int tab = Integer.parseInt(notiAction.substring(0, comma));
			// The tab is started before the payload is broadcast, so its activity exists by then.
			setCurrentTab(tab);
			CreditCardMateApplication.singleton().sendWrappedLocalBroadcast(
					"NOTIFICATION_NAME_HANDLE_NOTIFICATION_TOPPAGE" + tab, notiAction.substring(comma + 1), "result");
		} catch (Exception e) {
			SSLog.e("MainTabBarActivity", "handleNotiAction() " + notiAction, e);
		}
	}

	/**
	 * Shows the tab's activity, made on its first showing and kept with its stack after that; the
	 * selected tab's title is white, the others grey.
	 */
	public void setCurrentTab(int index) {
		// For an id already started with an equal intent, LocalActivityManager returns the running
		// activity's window instead of making a new one, which is how each tab keeps its stack.
		Window window = getLocalActivityManager().startActivity("tab" + index, new Intent(this, TAB_ACTIVITIES[index]));
		// Only one tab's view is attached at a time; the others stay alive in the manager but off
		// screen.
		_tabContentLayout.removeAllViews();
		_tabContentLayout.addView(window.getDecorView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Child i of the bar is the button of tab i, matching the order they were added in
		// onCreate.
		for (int i = 0; i < _tabBarLayout.getChildCount(); i++) {
			((Button) _tabBarLayout.getChildAt(i)).setTextColor(i == index ? Color.WHITE : Color.GRAY);
		}
	}

	/**
	 * Back goes to the shown tab: it pops that tab's top screen, and closes the app from its root.
	 */
	@Override
	public void onBackPressed() {
		// The group does no back handling of its own; the tab last started by setCurrentTab
		// decides.
		getLocalActivityManager().getCurrentActivity().onBackPressed();
	}

	/**
	 * GONE rather than INVISIBLE, so the freed height goes to the weighted content frame.
	 */
	public void setTabBarHidden(boolean hidden) {
		_tabBarLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}
}
