/*
 * Shows a bottom-anchored menu of buttons inside a full-screen PopupWindow and reports which
 * button ended it. The constructor stores the title, the button titles and the delegate, and hooks
 * up the dismiss listener. show() builds the view tree each time it is called, sizes the menu from
 * the button count and displays it over the activity's content view. Every button shares one click
 * listener that parses the button's string tag into _buttonIndex and then dismisses the popup. The
 * dismiss listener hands that index to the delegate, so the index must be set before dismiss()
 * runs.
 */
package com.tortetor.card360.Util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvevex.android.webviewutil.GradientRoundCornerButton;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class ActionSheet extends PopupWindow {
	/**
	 * Reserved negative indices keep cancel and destructive apart from the other buttons, whose
	 * tags run from 0 upward in list order.
	 */
	public static final int CANCEL_BUTTON_INDEX = -1;
	public static final int DESTRUCTIVE_BUTTON_INDEX = -2;
	/**
	 * Pixel sizes used only to compute the menu height in show(): one row per button plus fixed
	 * space above and below.
	 */
	private static int PER_BTN_MENU_HEIGHT = 100;
	private static int TOP_EMPTY_HEIGHT = 100;
	private static int BOTTOM_EMPTY_HEIGHT = 60;
	/**
	 * Starts at the cancel index, so until a button is tapped any dismissal, such as by the back
	 * key on this focusable popup, reports CANCEL_BUTTON_INDEX.
	 */
	private int _buttonIndex = CANCEL_BUTTON_INDEX;
	private String _title;
	private  ActionSheetDelegate _delegate;
	private String _cancelButtonTitle;
	private String _destructiveButtonTitle;
	private List<String> _otherButtonTitles;

	
	private Activity _activity;

	public ActionSheet(String title, ActionSheetDelegate delegate, String cancelButtonTitle,
			String destructiveButtonTitle,  List<String> otherButtonTitles, Activity activity) {

		super(activity);

		_title = title;
		_delegate = delegate;
		_cancelButtonTitle = cancelButtonTitle;
		_destructiveButtonTitle = destructiveButtonTitle;

		// Copies the caller's list so later changes to it don't alter the sheet; a null or empty
		// list becomes an empty list, so _otherButtonTitles is never null.
		if(otherButtonTitles!=null && otherButtonTitles.size()>0){
			_otherButtonTitles = new ArrayList<String>(otherButtonTitles.size());
			for (int i = 0; i < otherButtonTitles.size(); i++) {
				_otherButtonTitles.add(otherButtonTitles.get(i));
			}
		}else{
			_otherButtonTitles  =  new ArrayList<String>(0);
		}
		_activity = activity;
		// Makes the popup window's own background fully transparent, so only the views built in
		// show() are visible.
		super.getBackground().setAlpha(0);
		// Dismissal from any cause, a button tap or otherwise, reaches the delegate with whatever
		// _buttonIndex holds at that moment.
		this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            	_delegate.didDismissWithButtonIndex(ActionSheet.this, _buttonIndex);
            }
        });
	}
	
	

	public void show() {
		
		// Display size in pixels; the popup is later sized to exactly this, and the height also
		// caps the menu height.
		int screenWidth = _activity.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = _activity.getWindowManager().getDefaultDisplay().getHeight();
		
		
		RelativeLayout  backGroundLayout = new RelativeLayout(_activity);

		RelativeLayout.LayoutParams backGroundLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		backGroundLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM);
		backGroundLayout.setLayoutParams(backGroundLayoutParams);
		// The full-screen backdrop is dark gray with alpha 0, so it is invisible and only hosts
		// the menu aligned to its bottom.
		backGroundLayout.setBackgroundColor(Color.DKGRAY);
		backGroundLayout.getBackground().setAlpha(0);
		
		
		
		
		
		
		// Counts one row per other title, plus one each for a non-empty destructive title and a
		// non-empty cancel title; the title and bottom blank rows are not counted and get their
		// space from the fixed top and bottom heights.
		int menuCount = 0;
		if(_otherButtonTitles!=null)
			menuCount+=_otherButtonTitles.size();
		if(_destructiveButtonTitle!=null && !_destructiveButtonTitle.equals(""))
			menuCount++;
		if(_cancelButtonTitle!=null && !_cancelButtonTitle.equals(""))
			menuCount++;
		
		int menuHeight ;
		// Example: two other titles and a cancel title give 3 * 100 + 100 + 60 = 460 px; on a
		// screen shorter than that, the menu takes the full screen height.
		if(PER_BTN_MENU_HEIGHT*menuCount+TOP_EMPTY_HEIGHT+BOTTOM_EMPTY_HEIGHT>screenHeight){
			menuHeight = screenHeight;
		}else{
			menuHeight = PER_BTN_MENU_HEIGHT*menuCount+TOP_EMPTY_HEIGHT+BOTTOM_EMPTY_HEIGHT;
		}
		
		
		
		
		LinearLayout menuLayout = new LinearLayout(backGroundLayout.getContext());
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		menuLayout.setBackgroundColor(Color.GRAY);
		
		paintMenuBackGround(menuLayout,menuHeight,screenWidth);
		
		RelativeLayout.LayoutParams menuLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,menuHeight);
		// Pins the menu to the bottom of the full-screen backdrop, so a taller menu grows upward.
		menuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		menuLayout.setLayoutParams(menuLayoutParams);
	
	
	
		// Views are added top to bottom: the title (hidden when empty), the destructive button,
		// the other buttons in list order, the cancel button, then a 40 px blank spacer.
		final TextView titleView = generateActionSheetTitle(menuLayout.getContext());
		menuLayout.addView(titleView);

		if(_destructiveButtonTitle!=null && !_destructiveButtonTitle.equals("")){
			GradientRoundCornerButton btnDestructive = generateDestructiveButton(menuLayout.getContext());
			btnDestructive.setOnClickListener(_btnClickListener);
			
			menuLayout.addView(btnDestructive);
		}

		if(_otherButtonTitles!=null && _otherButtonTitles.size()>0){
			for (int i = 0; i < _otherButtonTitles.size(); i++) {
				// The loop position becomes the tag, so the delegate gets 0 for the first title, 1
				// for the second, and so on.
				GradientRoundCornerButton btnOther = generateOtherButton(menuLayout.getContext(), _otherButtonTitles.get(i), i);
				btnOther.setOnClickListener(_btnClickListener);
				menuLayout.addView(btnOther);
			}
			
		}

		
		if(_cancelButtonTitle!=null && !_cancelButtonTitle.equals("")){
			GradientRoundCornerButton  btnCancel   = generateCancelButton(menuLayout.getContext());
			btnCancel.setOnClickListener(_btnClickListener);
			menuLayout.addView(btnCancel);
		}

		
		
		//add bottom 
		final TextView bottomView = generateActionSheetBlank(menuLayout.getContext(), 40);
		menuLayout.addView(bottomView);
		
		backGroundLayout.addView(menuLayout,menuLayoutParams);
		// The view tree is rebuilt on every show() and replaces any earlier content view.
		setContentView(backGroundLayout);
		  
		
		this.setFocusable(true);
		
		// Because the window covers the whole screen, taps above the menu hit the transparent
		// backdrop, which has no click handler, so they do nothing.
		this.setWidth(screenWidth);
        this.setHeight(screenHeight);
		
		
        View parentView = _activity.findViewById(android.R.id.content);
        // Centered with zero offsets on a screen-sized window, the popup covers the whole display;
        // the content view supplies the window token.
        showAtLocation(parentView, Gravity.CENTER, 0,0);
	}

	/**
	 * Title row of 100 px; it is set to GONE when the title is null or empty, so it takes no
	 * space.
	 */
	protected TextView generateActionSheetTitle(Context context){
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 100);
		titleParams.setMargins(0, 10, 0, 10);
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleParams.addRule(RelativeLayout.CENTER_VERTICAL);

		TextView titleView = new TextView(context);
		titleView.setLayoutParams(titleParams);
		titleView.setText(_title);
		titleView.setTextSize(16);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER);

		titleView.setBackgroundColor(Color.TRANSPARENT);
		if(_title == null || "".equals(_title)){
			titleView.setVisibility(View.GONE);
		}
		
		return titleView;
	}
	
	/**
	 * Empty, transparent row of the given pixel height, used as padding under the last button.
	 */
	protected TextView generateActionSheetBlank(Context context, int height){
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		titleParams.setMargins(0, 10, 0, 10);
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleParams.addRule(RelativeLayout.CENTER_VERTICAL);

		TextView titleView = new TextView(context);
		titleView.setLayoutParams(titleParams);
		titleView.setText("");
		titleView.setTextSize(16);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER);

		titleView.setBackgroundColor(Color.TRANSPARENT);
		
		return titleView;
	}
	
	

	/**
	 * Side margins are 5% of the display width, e.g. 54 px on a 1080 px display; weight 1 lets the
	 * buttons share any leftover menu height equally.
	 */
	protected LinearLayout.LayoutParams getButtonLayoutParams(){
		 int margin = (int)(_activity.getWindowManager().getDefaultDisplay().getWidth() *0.05);
		 LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnParams.setMargins(margin, 10, margin,  10);
		 btnParams.weight=1;
		return btnParams;
	}

	
	
	/**
	 * Cancel button in white on dark gray, tagged with CANCEL_BUTTON_INDEX as a string because the
	 * click listener reads the tag with Integer.parseInt.
	 */
	protected GradientRoundCornerButton generateCancelButton(Context context){
		GradientRoundCornerButton  btnCancel   = new GradientRoundCornerButton(context);
		btnCancel.setLayoutParams(getButtonLayoutParams());
		btnCancel.setTextSize(16);
		btnCancel.setTextColor(Color.WHITE);
		btnCancel.setText(_cancelButtonTitle);
		btnCancel.setBackgroundColor(Color.DKGRAY);
		btnCancel.setTag(String.valueOf( CANCEL_BUTTON_INDEX));
		return btnCancel;
	}
	
	/**
	 * Destructive button in white on red, tagged with DESTRUCTIVE_BUTTON_INDEX as a string.
	 */
	protected GradientRoundCornerButton generateDestructiveButton(Context context){
		GradientRoundCornerButton  btnDestructive   = new GradientRoundCornerButton(context);
		btnDestructive.setLayoutParams(getButtonLayoutParams());
		btnDestructive.setTextSize(16);
		btnDestructive.setTextColor(Color.WHITE);
		btnDestructive.setText(_destructiveButtonTitle);
		btnDestructive.setBackgroundColor(Color.RED);
		btnDestructive.setTag(String.valueOf( DESTRUCTIVE_BUTTON_INDEX));
		return btnDestructive;
	}
	
	

	
	
	/**
	 * Other button in black on white; the tag argument is its position in the title list.
	 */
	protected GradientRoundCornerButton generateOtherButton(Context context,String btnName,int tag){
		GradientRoundCornerButton  btnOther   = new GradientRoundCornerButton(context);
		btnOther.setLayoutParams(getButtonLayoutParams());
		btnOther.setTextSize(16);
		btnOther.setTextColor(Color.BLACK);
		btnOther.setText(btnName);
		btnOther.setBackgroundColor(Color.WHITE);
		btnOther.setTag(String.valueOf(tag));
		return btnOther;
	}
	
	/**
	 * The gradient band is 20% of the menu height capped at 40 px, running from white to gray
	 * across the menu width; e.g. a 460 px menu gives 92, which is capped to 40.
	 */
	protected void paintMenuBackGround(LinearLayout  menuLayout,int menuHeight,int menuWidth){
		
		int graduallyHeight = ( int )(menuHeight*0.2);
		 if(graduallyHeight > 40){
			 graduallyHeight = 40;
		 }
		
		 int colorFrom = Color.WHITE;
         int colorTo = Color.GRAY;
		 
         LinearGradient linearGradientShader =  new LinearGradient(0, 0, menuWidth, graduallyHeight, colorFrom, colorTo, Shader.TileMode.CLAMP);  
         
         Paint paint  = new Paint();
         paint.setShader(linearGradientShader);
         Canvas canvas = new Canvas();
         canvas.drawRect(new Rect(0, 0, menuWidth, graduallyHeight), paint);
         menuLayout.getBackground().draw(canvas);
         
	}
	
	
	
	private View.OnClickListener _btnClickListener   = new View.OnClickListener() {
		public void onClick(View v) {

			// Each tag is a decimal string set by a generate method; the index is stored before
			// dismiss() so that the dismiss listener reports this button.
			_buttonIndex =  Integer.parseInt((String)v.getTag());
			dismiss();
			
			
		}
	};
	
}
