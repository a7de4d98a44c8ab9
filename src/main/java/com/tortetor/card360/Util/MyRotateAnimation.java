/*
 * initialize turns the pivot type and value pairs into pixel positions for the view's size.
 * applyTransformation then computes the angle from the fields on every frame, so a change to the
 * end angle through setmToDegrees is picked up by the next frame.
 */
package com.tortetor.card360.Util;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A RotateAnimation whose end angle may be moved while it runs: each frame reads mToDegrees
 * again, so the lottery wheel can be retargeted to the prize once the draw result arrives.
 */
public class MyRotateAnimation extends Animation {
	private float mFromDegrees;
	/**
	 * volatile so that a write from another thread is seen by the next frame's read.
	 */
	private volatile float mToDegrees;

	/**
	 * Types are Animation's ABSOLUTE, RELATIVE_TO_SELF or RELATIVE_TO_PARENT, paired with the
	 * values resolved by resolveSize.
	 */
	private int mPivotXType;
	private int mPivotYType;
	private float mPivotXValue;
	private float mPivotYValue;

	/**
	 * Pixel pivot, valid only after initialize has run.
	 */
	private float mPivotX;
	private float mPivotY;

	public MyRotateAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue,
			int pivotYType, float pivotYValue) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mPivotXType = pivotXType;
		mPivotXValue = pivotXValue;
		mPivotYType = pivotYType;
		mPivotYValue = pivotYValue;
	}

	public float getmToDegrees() {
		return mToDegrees;
	}

	public void setmToDegrees(float toDegrees) {
		mToDegrees = toDegrees;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// Example: RELATIVE_TO_SELF with 0.5 on a view 200 pixels wide gives mPivotX 100.
		mPivotX = resolveSize(mPivotXType, mPivotXValue, width, parentWidth);
		mPivotY = resolveSize(mPivotYType, mPivotYValue, height, parentHeight);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: from 0 to 1080 at interpolated time 0.5 gives 540 degrees; raising mToDegrees
		// to 1440 at that moment makes the frame 720, since the angle is recomputed from the new
		// end.
		float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
		// The pivot is multiplied by the scale factor the animation runs under.
		float scale = getScaleFactor();
		// A pivot of exactly (0,0) uses the plain rotation about the origin.
		if (mPivotX == 0.0f && mPivotY == 0.0f) {
			t.getMatrix().setRotate(degrees);
		} else {
			t.getMatrix().setRotate(degrees, mPivotX * scale, mPivotY * scale);
		}
	}
}
