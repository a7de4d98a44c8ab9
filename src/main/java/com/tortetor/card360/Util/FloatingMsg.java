/*
 * Shows a short message as a toast whose custom view is a translucent black bar spanning the
 * display width, with centered white text. The constructor builds the view and keeps its TextView
 * so setTitle() can change the text later. show() applies the edge gravity from the enum plus the
 * stored offsets each time it is called, so offset changes made through the setters take effect on
 * the next show.
 */
package com.tortetor.card360.Util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetor.card360.CreditCardMateApplication;

/**
 * 
 * this class is a floating message shown as a toast
 *	It is displayed at the top or bottom of the screen.
 *
 */
public class FloatingMsg {
	
	private FloatingMsgAnimationType _animationType;
	private  Toast _toast;
	private  int _xOffset  =0;
	private  int _yOffset  =0;
	private  TextView _titleView;
	@SuppressLint("ShowToast")
	public FloatingMsg( Context context,String title,FloatingMsgAnimationType animationType) {
		super();
		
		 
		_toast =Toast. makeText(context, title, Toast.LENGTH_SHORT);
		// The context must be an Activity because it is cast to one to read the display width; the
		// bar height is 44 dp converted to pixels, e.g. 132 px at density 3.
		int _toastWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
		int  _toastHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, CreditCardMateApplication.singleton().getResources().getDisplayMetrics());
		
		
		LinearLayout backGroundLayout = new LinearLayout(context);
		LinearLayout.LayoutParams backGroundLayoutParams = new LinearLayout.LayoutParams(_toastWidth,_toastHeight);
		 
		backGroundLayout.setLayoutParams(backGroundLayoutParams);
		backGroundLayout.setBackgroundColor(Color.BLACK);
		// Alpha 150 out of 255 keeps the black bar partly see-through.
		backGroundLayout.getBackground().setAlpha(150);
		
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(_toastWidth  , _toastHeight );
	    titleParams.setMargins(0, 0, 0, 0);
	    titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    titleParams.addRule(RelativeLayout.CENTER_VERTICAL);

	    TextView titleView = new TextView(backGroundLayout.getContext());
        titleView.setLayoutParams(titleParams);
        titleView.setText(title);
        titleView.setTextSize(16);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        
        titleView.setBackgroundColor(Color.TRANSPARENT);
        
        backGroundLayout.addView(titleView);
        _titleView = titleView;
        
		// The custom view replaces the toast's default layout, so the title appears through
		// titleView.
		_toast.setView(backGroundLayout);
		_animationType = animationType;
	}
	public void setTitle(String title){
		_titleView.setText(title);
	}
 
	public void setXOffset(int xOffset) {
		this._xOffset = xOffset;
	}
	public void setYOffset(int yOffset) {
		this._yOffset = yOffset;
	}

	/**
	 * time is passed straight to Toast.setDuration, so pass Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	public void showFor(int time){
		_toast.setDuration(time);
		show();
		
	}
	public void show(){
		_toast.setGravity(_animationType.getValue(), _xOffset, _yOffset);
		_toast.show();
	}
	/**
	 * Each value only selects the gravity edge, bottom or top; this code sets no animation.
	 */
	public enum FloatingMsgAnimationType{
		FloatingMsgAnimationTypeMoveUpFromBottom(Gravity.BOTTOM),
		FloatingMsgAnimationTypeMoveDownFromTop(Gravity.TOP);
		
		private final int value;
        private FloatingMsgAnimationType(int value) {
			this.value  = value;
		}
        
        public int getValue() {
			return value;
		}
	};
	 
	
	

}
