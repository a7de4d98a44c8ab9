/*
 * Stacks screen fragments in one container of a FragmentActivity and drives their appear and
 * disappear hooks. pushView and popSelf post their work to the UI thread, where fragment
 * transactions must run, and treat the fragment that findFragmentById returns for the container as
 * the top controller. Subclasses store the container id and the back stack id that commit returns.
 * popSelf uses that id to pop this entry together with everything above it.
 */
package com.ralvevex.android.webcore;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ralvevex.android.util.SSLog;

/**
 * A screen of the app: a fragment in its activity's container (id 40), on that activity's own
 * back stack. The controller on top is the last one added to the container; only it gets the
 * appear and disappear events.
 */
public abstract class BaseViewController extends Fragment {

	public abstract int getViewContainerId();

	public abstract void setViewContainerId(int value);

	public abstract int getBackStackEntryId();

	public abstract void setBackStackEntryId(int value);

	/**
	 * Pushes a controller over this one, in the same container, without animation.
	 */
	public void pushView(BaseViewController viewController) {
		pushView(viewController, 0, 0);
	}

	/**
	 * The controller on top gets its disappear events before the push, while the back stack
	 * still counts the old entries; the pushed one gets load and appear as it is added.
	 */
	protected void pushView(final BaseViewController viewController, final int enterAnim, final int exitAnim) {
		final FragmentActivity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Looked up before the add, because once the transaction runs the new fragment
					// is what findFragmentById returns.
					BaseViewController top = getTopViewController(activity, getViewContainerId());
					if (top != null) {
						top.fireViewDisappear();
					}
					viewController.setViewContainerId(getViewContainerId());
					FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
					if (enterAnim != 0 || exitAnim != 0) {
						trans.setCustomAnimations(enterAnim, exitAnim);
					}
					// A web controller is tagged with its page path and any other controller with
					// its class name, so findFragmentByTag can find it later.
					if (viewController instanceof LocalWebViewFragment) {
						trans.add(getViewContainerId(), viewController, ((LocalWebViewFragment) viewController).getLocalPage());
					} else {
						trans.add(getViewContainerId(), viewController, viewController.getClass().getName());
					}
					trans.addToBackStack(null);
					// commit returns the back stack id because addToBackStack was called, and
					// popSelf needs that id.
					viewController.setBackStackEntryId(trans.commit());
				} catch (Exception ex) {
					SSLog.e("BaseViewController", "pushView()", ex);
				}
			}
		});
	}

	/**
	 * Removes this controller: disappear, the pop, unload (in onDestroyView), then appear on the
	 * controller it uncovers. The base controller of the activity closes the activity instead.
	 */
	public void popSelf() {
		final FragmentActivity activity = getActivity();
		// A detached controller has no activity and nothing to pop.
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				// With one entry or fewer, or when this controller owns the first entry, popping
				// would leave the container empty, so the activity closes instead.
				if (fragmentManager.getBackStackEntryCount() <= 1
						|| fragmentManager.getBackStackEntryAt(0).getId() == getBackStackEntryId()) {
					activity.finish();
					return;
				}
				int containerId = getViewContainerId();
				// Only the top controller is visible, so a covered controller that is popped gets
				// no disappear event of its own.
				if (getTopViewController(activity, containerId) == BaseViewController.this) {
					fireViewDisappear();
				}
				// The immediate pop runs synchronously, so the lookup below already sees the
				// uncovered controller. POP_BACK_STACK_INCLUSIVE also removes every entry pushed
				// after this one.
				fragmentManager.popBackStackImmediate(getBackStackEntryId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				BaseViewController top = getTopViewController(activity, containerId);
				if (top != null) {
					top.fireViewAppear();
				}
			}
		});
	}

	/**
	 * The controller on top of the activity's container, or null.
	 */
	protected static BaseViewController getTopViewController(FragmentActivity activity, int containerId) {
		Fragment top = activity.getSupportFragmentManager().findFragmentById(containerId);
		return top instanceof BaseViewController ? (BaseViewController) top : null;
	}

	/* Hooks for the appear and disappear events; the web controllers hand them to their ViewService. */
	protected void fireViewAppear() {
	}

	protected void fireViewDisappear() {
	}
}
