/*
 * Hosts BaseViewController fragments in one FrameLayout whose id is fixed in code. The base
 * controller either comes from setBaseViewController before onCreate, or presentViewController
 * parks it in a static map under a new counter value and puts that value in the launch intent,
 * after which the new activity's onCreate takes it back out. The base controller goes in with a
 * back-stack entry whose id it keeps. Back asks the top controller to pop itself, and
 * onDestroyListener is told when the activity is destroyed.
 */
package com.ralvevex.android.webviewutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.ralvevex.android.webcore.BaseViewController;
import com.ralvevex.android.webcore.LocalWebViewFragment;

import java.util.HashMap;

/**
 * An activity holding a stack of controllers in its container (id 40), the base controller at
 * the bottom of its back stack. Back pops the controller on top. Presented controllers get a
 * plain BaseViewControllerActivity of their own.
 */
public class BaseViewControllerActivity extends FragmentActivity {

	private static final int VIEW_CONTAINER_ID = 40;
	private static final String EXTRA_PRESENTED_ID = "BaseViewControllerActivity.presentedId";
	/* Presented controllers, kept until their activity takes them. */
	private static final HashMap<Integer, BaseViewController> _presentedViewControllers = new HashMap<Integer, BaseViewController>();
	/**
	 * Guarded by the map's lock. It starts at 0 and is raised before each use, so the first id is
	 * 1 and 0 never names a presented controller.
	 */
	private static int _presentedCount = 0;

	public OnDestroyListener onDestroyListener;

	private BaseViewController _baseViewController;

	public interface OnDestroyListener {
		public void onDestroy();
	}

	/**
	 * Stores the base controller; it is added when the activity is created.
	 */
	public void setBaseViewController(BaseViewController viewController) {
		_baseViewController = viewController;
	}

	public static void presentViewController(final Activity from, final BaseViewController viewController) {
		// The work is posted to the UI thread, so the caller may be on any thread.
		from.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(from, BaseViewControllerActivity.class);
				synchronized (_presentedViewControllers) {
					_presentedCount++;
					_presentedViewControllers.put(_presentedCount, viewController);
					intent.putExtra(EXTRA_PRESENTED_ID, _presentedCount);
				}
				from.startActivity(intent);
			}
		});
	}

	/**
	 * Saved fragments are not restored: the controllers are made in code.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		if (_baseViewController == null) {
			synchronized (_presentedViewControllers) {
				// When the intent carries no id, the default 0 matches no entry, so the activity
				// opens with an empty container. Removing the entry hands the controller to this
				// activity, and the static map stops holding it.
				_baseViewController = _presentedViewControllers.remove(getIntent().getIntExtra(EXTRA_PRESENTED_ID, 0));
			}
		}
		FrameLayout container = new FrameLayout(this);
		container.setId(VIEW_CONTAINER_ID);
		setContentView(container);
		if (_baseViewController != null) {
			_baseViewController.setViewContainerId(VIEW_CONTAINER_ID);
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			if (_baseViewController instanceof LocalWebViewFragment) {
				// Web pages are tagged with their local page name and other controllers with their
				// class name.
				trans.add(VIEW_CONTAINER_ID, _baseViewController, ((LocalWebViewFragment) _baseViewController).getLocalPage());
			} else {
				trans.add(VIEW_CONTAINER_ID, _baseViewController, _baseViewController.getClass().getName());
			}
			trans.addToBackStack(null);
			// commit() returns the back-stack entry id, and the controller keeps it.
			_baseViewController.setBackStackEntryId(trans.commit());
		}
	}

	@Override
	public void onBackPressed() {
		Fragment top = getSupportFragmentManager().findFragmentById(VIEW_CONTAINER_ID);
		if (top instanceof BaseViewController) {
			((BaseViewController) top).popSelf();
		} else {
			// When no controller is on top, for example because the container was left empty, Back
			// simply finishes the activity.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (onDestroyListener != null) {
			onDestroyListener.onDestroy();
		}
	}
}
