/*
 * Base controller for web pages that builds the navigation title bar and adds swipe-back handling.
 * Subclasses set titleState, leftState and rightState before viewDidLoad, which reads them to
 * build a center view (a search field or a label inside a shared background layout) and left and
 * right buttons or text labels. Each of these views is created once and then reused across calls.
 * viewDidAppear sizes the bar, makes this object the web view's touch listener and records the
 * first back-stack entry id; onTouch uses that id to turn the swipe off on the root page, and
 * otherwise drags the page right and pops it once the drag passes a third of its width.
 * setGestureActionOverride(true) turns that drag off and routes horizontal flings to the
 * actionGestureRight and actionGestureLeft hooks instead.
 */
package com.tortetor.card360.CommonView;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortetor.card360.Common.AppConstants;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.R;
import com.tortetor.card360.service.AppService;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.ViewService;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;

public class CommonViewService extends ViewService implements View.OnTouchListener, GestureDetector.OnGestureListener {
	/**
	 * Title bar height in dip; viewDidAppear converts it to pixels with the current display
	 * metrics, e.g. 132 px at a density of 3.
	 */
	public final static int NaviTitleBarHeight=44;

	/**
	 * Gap in pixels between a left-side title view and the bar's edge, used by both left states
	 * and by initLeftBtnForDrawable; rightMargin plays the same role on the right.
	 */
	private static int leftMargin = 15;
	private static int rightMargin = 15;

	/**
	 * Center view that viewDidLoad builds: 1 is a search field and 2 is a text label; any other
	 * value adds the background layout empty. It must be set before viewDidLoad runs.
	 */
	protected int titleState = 0;
	/**
	 * 1 is an image back button and 2 is a text label; other values add nothing on the left.
	 */
	protected int leftState = 0;
	/**
	 * 1 is a plain button and 2 is a text label; other values add nothing on the right.
	 */
	protected int rightState = 0;
	// Handed to setTabBarHidden as is: true, a pushed page's default, hides the tab bar, and the
	// tabs' root pages set false to show it.
	protected boolean tabBarHidden = true;
	
	/**
	 * Each title view below is created on first use, given a fresh id from the application, and
	 * then reused; the add methods find it among the parent's children by that id.
	 */
	protected RelativeLayout _centerLayout;
	protected TextView _titleLabelText;
	protected Button _leftBtn;
	protected TextView _leftTextView;
	protected Button _rightBtn;
	protected TextView _rightTextView;
    protected EditText _titleEditText;
	
    /**
     * Created in viewDidAppear; onTouch forwards every event to it, so touch events must not reach
     * onTouch before that call.
     */
    private GestureDetector _gestureDetector=null;
    /**
     * Sum of horizontal finger movement since the last ACTION_DOWN, in pixels, where positive
     * means rightward; it drives the page's translation and the pop decision.
     */
    private float _viewTransDx=0;
    /**
     * Set once a drag step turns mostly horizontal; while it is set, move events are consumed
     * instead of reaching the web view.
     */
    private boolean _touchHorizontalAnimMode=false;
    private float _touchedBeganPositionX=0;
    private float _touchedBeganPositionY=0;
    private float _touchedLastPositionX=0;
    private float _touchedLastPositionY=0;
    private boolean _webViewScrollEnable=false;
    /**
     * When true, the drag-to-pop path is skipped and flings call the direction hooks.
     */
    private boolean _gestureActionOverride=false;
    /**
     * Id of back-stack entry 0 as read in viewDidAppear; it stays -1 until then, or if that lookup
     * throws, and isRootViewController treats -1 as root.
     */
    private int _rootBackStackEntryId=-1;
    
	@Override
	public void viewDidLoad() {
		// The cast requires every view this service drives to be a CommonWebViewController; any
		// other view makes it throw ClassCastException.
		TitleBar titleBar = ((CommonWebViewController) getThisView()).getTitleBarLayout();

		titleBar.setBackgroundColor(AppConstants.titleColor);

		// Built in the order center, left, right; each builder removes its earlier views before
		// adding, so calling one again with another state swaps the view.
		addTitleCenterView(titleState);
		addTitleLeftBtn(leftState);
		addTitleRightBtn(rightState);

		// Returning true marks every long press as handled, so the web view's own long-press
		// behavior never runs.
		getThisView().getWebView().setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		// Runs last, so the tab bar follows whatever tabBarHidden a subclass set before loading.
		setTabBarVisible();
	}
    
	@Override
	public void viewWillAppear() {
	}

	@Override
	public void viewDidAppear() {
		// applyDimension scales the dip height by the display density, and the int cast truncates
		// the result toward zero.
		int titleBarHeight=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,NaviTitleBarHeight,CreditCardMateApplication.singleton().getResources().getDisplayMetrics());
		((CommonWebViewController) getThisView()).getTitleBarLayout().getLayoutParams().height=titleBarHeight;
		
		// The listener and the detector are set in the same call because onTouch dereferences the
		// detector on every event.
		getThisView().getWebView().setOnTouchListener(this);
		_gestureDetector=new GestureDetector(this);
		_webViewScrollEnable=getThisView().getWebView().isVerticalScrollBarEnabled();

		// The root id is read again on every appearance; when the back stack is empty,
		// getBackStackEntryAt(0) throws, so isRootViewController treats this page as root and the
		// swipe stays off.
		try{
			//we assume first backstack == rootViewController
			_rootBackStackEntryId=getThisView().getActivity().getSupportFragmentManager().getBackStackEntryAt(0).getId();
			SSLog.d("CommonViewService", "viewDidAppear() getBackStackEntryAt(0).id:"+_rootBackStackEntryId);
		}catch(Exception e){
			//so, if this is not in backstack(ex. root), _rootBackStackEntryId will keep -1
			SSLog.d("CommonViewService", "viewDidAppear() getBackStackEntryAt(0) Exception:Treated as root entry");
		}

	}

	@Override
	public void viewWillDisappear() {
	}

	@Override
	public void viewDidDisappear() {
		// Two or fewer back-stack entries show the tab bar no matter what tabBarHidden says; with
		// three entries the tab bar is left as it is.
		if(getThisView().getActivity().getSupportFragmentManager().getBackStackEntryCount()<=2){
			AppService.singleton().getMainTabBarActivity().setTabBarHidden(false);
		}
	}

	@Override
	public void viewWillUnload() {
	}

	@Override
	public void viewDidUnload() {
	}

	//----------------------------------------------------------------------------------------
	//View Action functions
	//----------------------------------------------------------------------------------------	
	public void gotoBeforeViewService(){
		// Pops this page off the back stack, the same call a completed swipe makes.
		getThisView().popSelf();
	}
	
	
	//----------------------------------------------------------------------------------------
	//Style-ViewService interface
	//----------------------------------------------------------------------------------------	
	protected void addTitleCenterView(int state){
		TitleBar titleBar = ((CommonWebViewController) getThisView()).getTitleBarLayout();

		// Detaches the bar's own title text and any earlier center layout before adding again,
		// because addView throws IllegalStateException for a view that still has a parent. These
		// removals run only while the bar reports a title text view.
		for (int i = 0; i < titleBar.getChildCount(); i++) {
			if(titleBar.getTitleTextView()!=null){
				if (titleBar.getChildAt(i).getId() == titleBar.getTitleTextView().getId()) {
					titleBar.removeView(titleBar.getTitleTextView());
				}
				
				if (_centerLayout != null && titleBar.getChildAt(i).getId() == _centerLayout.getId()) {
					titleBar.removeView(_centerLayout);
				}	
			}
		}		
		
		// Built once; the background is laid out at half its intrinsic size (e.g. 300x88 px
		// becomes 150x44 px), centered in the bar with 5 px top and bottom margins.
		if (_centerLayout == null) { 
			_centerLayout=new RelativeLayout(getThisView().getActivity());
			_centerLayout.setId(CreditCardMateApplication.singleton().newViewId());
			
			Drawable backImg = getThisView().getResources().getDrawable(R.drawable.navi_center_back_2x);
			int imgHeight=backImg.getIntrinsicHeight()/2;
			int imgWidth=backImg.getIntrinsicWidth()/2;
			
			RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(imgWidth,imgHeight);
			rLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			rLayoutParams.topMargin=5;
			rLayoutParams.bottomMargin=5;
			_centerLayout.setLayoutParams(rLayoutParams);
			backImg.setBounds(0, 0, imgWidth, imgHeight);
			_centerLayout.setBackgroundDrawable(backImg);
			_centerLayout.setGravity(Gravity.CENTER);
		}
		
		// Because of the breaks, at most one child is removed per call; each state 1 or 2 call
		// then adds exactly one view back, so the layout holds at most one of the two.
		if(state == 1){
			//search field
			for (int i = 0; i < this._centerLayout.getChildCount(); i++) {
				if(_titleEditText!=null){
					if (_centerLayout.getChildAt(i).getId() == _titleEditText.getId()) {
						_centerLayout.removeView(_titleEditText);
						break;
					}	
				}
				
				if(_titleLabelText!=null){
					if (_centerLayout.getChildAt(i).getId() == _titleLabelText.getId()) {
						_centerLayout.removeView(_titleLabelText);
						break;
					}	
				}
			}	
			
			// The search field is created once, with 6 dip vertical margins, a search icon on the
			// left, a single line and the keyboard's action key set to search.
			if (_titleEditText == null) {
				_titleEditText = new EditText(getThisView().getActivity());
				_titleEditText.setId(CreditCardMateApplication.singleton().newViewId());
				RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				int dip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,6,CreditCardMateApplication.singleton().getResources().getDisplayMetrics());
				textLayoutParams.topMargin=dip;
				textLayoutParams.bottomMargin=dip;
				_titleEditText.setLayoutParams(textLayoutParams);

				Drawable leftDrawable = getThisView().getActivity().getResources().getDrawable(R.drawable.searchicon);
				int imgHeight = leftDrawable.getIntrinsicHeight();
				int imgWidth = leftDrawable.getIntrinsicWidth();
				// Shifts the icon 5 px down while keeping its intrinsic size; a 40 px tall icon
				// spans from 5 to 45.
				leftDrawable.setBounds(0, 5, imgWidth, imgHeight+5);
				
				_titleEditText.setCompoundDrawables(leftDrawable, null, null, null);	
				_titleEditText.setEms(8);
				_titleEditText.setSingleLine(true);
				_titleEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				_titleEditText.setGravity(Gravity.BOTTOM);
				
				_titleEditText.setBackgroundColor(Color.WHITE);
				_titleEditText.setPadding(0, 0, 0, 0);
			}
			_centerLayout.addView(_titleEditText);
		}
		
		if(state == 2){
			//text
			for (int i = 0; i < this._centerLayout.getChildCount(); i++) {
				if(_titleEditText!=null){
					if (_centerLayout.getChildAt(i).getId() == _titleEditText.getId()) {
						_centerLayout.removeView(_titleEditText);
						break;
					}	
				}
				
				if(_titleLabelText!=null){
					if (_centerLayout.getChildAt(i).getId() == _titleLabelText.getId()) {
						_centerLayout.removeView(_titleLabelText);
						break;
					}	
				}
			}	
			// The label is created once, with 22 sp brown text, and made clickable; its text is
			// not set here.
			if (_titleLabelText == null) {
				_titleLabelText = new TextView(getThisView().getActivity());
				_titleLabelText.setId(CreditCardMateApplication.singleton().newViewId());
				RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				textLayoutParams.topMargin=5;
				textLayoutParams.bottomMargin=5;
				_titleLabelText.setLayoutParams(textLayoutParams);
				_titleLabelText.setTextSize(22);
				_titleLabelText.setTextColor(Color.rgb(147, 104, 69));
				_titleLabelText.setClickable(true);
			}
			_centerLayout.addView(_titleLabelText);
		}
		
		// Added even when the state is neither 1 nor 2, so the empty background still shows in
		// that case.
		titleBar.addView(_centerLayout);
	}
	
	/**
	 * Hook for a rightward fling; onFling calls it only while the gesture override is on, and it
	 * is empty here.
	 */
	protected void actionGestureRight(){
		
	}
	
	/**
	 * Hook for a leftward fling, called under the same conditions as actionGestureRight.
	 */
	protected void actionGestureLeft(){
		
	}

	/**
	 * True when no root id was recorded or when this page's own back-stack entry is the recorded
	 * first entry; onTouch skips the drag in both cases.
	 */
	protected boolean isRootViewController(){
		return _rootBackStackEntryId<0||
				getThisView().getBackStackEntryId()==_rootBackStackEntryId;
	}
	
	/**
	 * Sizes the given button to half of the drawable's intrinsic size and pins it, vertically
	 * centered, at the bar's right edge with a gap of rightMargin pixels.
	 */
	protected void initRightBtnForDrawable(Button rightBtn,int resId){
		Drawable rightBtnDrawable = getThisView().getActivity().getResources().getDrawable(resId);
		int imgHeight=rightBtnDrawable.getIntrinsicHeight()/2;
		int imgWidth=rightBtnDrawable.getIntrinsicWidth()/2;
		
		RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
		btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnLayoutParams.rightMargin = rightMargin;
		rightBtn.setLayoutParams(btnLayoutParams);
		rightBtn.setBackgroundDrawable(rightBtnDrawable);
	 }

	/**
	 * Left counterpart of initRightBtnForDrawable, with the same sizing and pinning that
	 * addTitleLeftBtn gives its back button.
	 */
	protected void initLeftBtnForDrawable(Button leftBtn,int resId){
		Drawable leftBtnDrawable = getThisView().getActivity().getResources().getDrawable(resId);
		int imgHeight=leftBtnDrawable.getIntrinsicHeight()/2;
		int imgWidth=leftBtnDrawable.getIntrinsicWidth()/2;
		
		RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
		btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btnLayoutParams.leftMargin = leftMargin;
		leftBtn.setLayoutParams(btnLayoutParams);
		leftBtn.setBackgroundDrawable(leftBtnDrawable);
	 }
	 

	 
	protected void addTitleLeftBtn(int state) {
		TitleBar titleBar = ((CommonWebViewController) getThisView()).getTitleBarLayout();
		// Removes whichever it meets first among the bar's children: the left text, the cached
		// back button or the bar's own left button. The breaks limit this to one view per call,
		// and then the back button is added.
		if(state==1){
			//backBtn
			for (int i = 0; i < titleBar.getChildCount(); i++) {
				if(this._leftTextView!=null){
					if (titleBar.getChildAt(i).getId() == this._leftTextView.getId()) {
						titleBar.removeView(_leftTextView);
						break;
					}	
				}
				
				if(this._leftBtn!=null){
					if (titleBar.getChildAt(i).getId() == this._leftBtn.getId()) {
						titleBar.removeView(_leftBtn);
						break;
					}	
				}
				
				if(titleBar.getLeftButton()!=null){
					if (titleBar.getChildAt(i).getId() == titleBar.getLeftButton().getId()) {
						titleBar.removeView(titleBar.getLeftButton());
						break;
					}	
				}
			}
			
			// The back button is built once, sized to half of its drawable and pinned left,
			// vertically centered.
			if (_leftBtn == null) {
				_leftBtn = new Button(getThisView().getActivity());
				_leftBtn.setId(CreditCardMateApplication.singleton().newViewId());
				
				Drawable leftBtnDrawable = getThisView().getActivity().getResources().getDrawable(R.drawable.btn_back_2x);
				int imgHeight=leftBtnDrawable.getIntrinsicHeight()/2;
				int imgWidth=leftBtnDrawable.getIntrinsicWidth()/2;
				
				RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
				btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				btnLayoutParams.leftMargin = leftMargin;
				_leftBtn.setLayoutParams(btnLayoutParams);
				_leftBtn.setBackgroundDrawable(leftBtnDrawable);
			}
			titleBar.addView(_leftBtn);
		}
		
		// Same removal as state 1, followed by adding the text label.
		if(state==2){
			//text backBtn
			for (int i = 0; i < titleBar.getChildCount(); i++) {
				if(this._leftTextView!=null){
					if (titleBar.getChildAt(i).getId() == this._leftTextView.getId()) {
						titleBar.removeView(_leftTextView);
						break;
					}	
				}
				
				if(this._leftBtn!=null){
					if (titleBar.getChildAt(i).getId() == this._leftBtn.getId()) {
						titleBar.removeView(_leftBtn);
						break;
					}	
				}
				
				if(titleBar.getLeftButton()!=null){
					if (titleBar.getChildAt(i).getId() == titleBar.getLeftButton().getId()) {
						titleBar.removeView(titleBar.getLeftButton());
						break;
					}	
				}
			}
			
			// The text label gets 18 sp white text and is clickable and focusable; its text and
			// tap handling are left to the caller.
			if (_leftTextView == null) {
				_leftTextView = new TextView(getThisView().getActivity());
				_leftTextView.setId(CreditCardMateApplication.singleton().newViewId());
				RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				btnLayoutParams.leftMargin = leftMargin;
				_leftTextView.setLayoutParams(btnLayoutParams);
				_leftTextView.setTextSize(18);
				_leftTextView.setTextColor(Color.WHITE);
				_leftTextView.setClickable(true);
				_leftTextView.setFocusable(true);
			}
			titleBar.addView(_leftTextView);
		}
	}
	protected void addTitleRightBtn(int state) {
		TitleBar titleBar = ((CommonWebViewController) getThisView()).getTitleBarLayout();
		// Removes the first matching right-side view, at most one per call, then adds the plain
		// button.
		if(state==1){
			//button
			for (int i = 0; i < titleBar.getChildCount(); i++) {
				if(this._rightTextView!=null){
					if (titleBar.getChildAt(i).getId() == this._rightTextView.getId()) {
						titleBar.removeView(_rightTextView);
						break;
					}	
				}
				
				if(this._rightBtn!=null){
					if (titleBar.getChildAt(i).getId() == this._rightBtn.getId()) {
						titleBar.removeView(_rightBtn);
						break;
					}	
				}
				
				if(titleBar.getRightButton()!=null){
					if (titleBar.getChildAt(i).getId() == titleBar.getRightButton().getId()) {
						titleBar.removeView(titleBar.getRightButton());
						break;
					}	
				}
			}
			
			// A plain button with wrap-content size and no background or text, pinned right and
			// vertically centered.
			if (_rightBtn == null) {
				_rightBtn = new Button(getThisView().getActivity());
				_rightBtn.setId(CreditCardMateApplication.singleton().newViewId());
				RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				btnLayoutParams.rightMargin = rightMargin;
				_rightBtn.setLayoutParams(btnLayoutParams);
			}
			titleBar.addView(_rightBtn);
		}
		
		if(state==2){
			//text button
			for (int i = 0; i < titleBar.getChildCount(); i++) {
				if(this._rightTextView!=null){
					if (titleBar.getChildAt(i).getId() == this._rightTextView.getId()) {
						titleBar.removeView(_rightTextView);
						break;
					}	
				}
				
				if(this._rightBtn!=null){
					if (titleBar.getChildAt(i).getId() == this._rightBtn.getId()) {
						titleBar.removeView(_rightBtn);
						break;
					}	
				}
				
				if(titleBar.getRightButton()!=null){
					if (titleBar.getChildAt(i).getId() == titleBar.getRightButton().getId()) {
						titleBar.removeView(titleBar.getRightButton());
						break;
					}	
				}
			}
			
			// The right text label is styled like the left one and pinned to the right edge.
			if (_rightTextView == null) {
				_rightTextView = new TextView(getThisView().getActivity());
				_rightTextView.setId(CreditCardMateApplication.singleton().newViewId());
				RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				btnLayoutParams.rightMargin = rightMargin;
				_rightTextView.setLayoutParams(btnLayoutParams);
				_rightTextView.setTextSize(18);
				_rightTextView.setTextColor(Color.WHITE);
				_rightTextView.setClickable(true);
				_rightTextView.setFocusable(true);
			}
			titleBar.addView(_rightTextView);
		}
	}

	/**
	 * Apart from onFling, the detector callbacks only log; onTouch discards the detector's result,
	 * so their return values change nothing there.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		SSLog.d("CommonViewService", "onLongPress()");
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
		SSLog.d("CommonViewService", "onShowPress()");
	}

	@Override
	public boolean onDown(MotionEvent e) {
		SSLog.d("CommonViewService", "onDown()");
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		SSLog.d("CommonViewService", "onSingleTapUp()");
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		SSLog.d("CommonViewService", "onFling() vx:"+velocityX+" vy:"+velocityY);
		// A fling counts as horizontal when its speed exceeds 200 px/s and the ratio of vertical
		// to horizontal speed is at most 0.9. With vx 500 and vy 300 the ratio is 0.6, so
		// actionGestureRight runs; with vx -300 and vy 400 the ratio is 1.33, so nothing happens.
		if(_gestureActionOverride){
			if (velocityX>200){
				float tangent=Math.abs(velocityY/velocityX);
				if(tangent<=0.9){
					actionGestureRight();
				}
			}else if(velocityX<-200){
				float tangent=Math.abs(velocityY/velocityX);
				if(tangent<=0.9){
					actionGestureLeft();
				}
			}
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		//unused
		return false;
	}
	
	/**
	 * Every event goes to the detector first so flings are seen, and the drag logic then branches
	 * on the raw action value; actions that match none of the three branches fall through to the
	 * final return.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//near-time touch callback
		_gestureDetector.onTouchEvent(event);
		// On release, horizontal mode is cleared first so the next gesture starts fresh; then the
		// page either slides out or snaps back.
		if(event.getAction()==MotionEvent.ACTION_UP){
			//up->end
			if(!_gestureActionOverride&&!isRootViewController()){
				// Only a drag that became horizontal moves the view, so only it is acted on.
				boolean dragged=_touchHorizontalAnimMode;
				if(_touchHorizontalAnimMode){
					_touchHorizontalAnimMode=false;
				}
				
				// The width of this page's root view is the reference for both the one-third
				// threshold and the slide-out distance.
				int containerWidth=getThisView().getView().getWidth();
				AnimatorProxy animProxy=AnimatorProxy.wrap(getThisView().getView());
				float x=ViewHelper.getX(getThisView().getView());
				
				SSLog.d("CommonViewService", "onTouch() up screenWidth:"+containerWidth+" x:"+x+" _viewTransDx:"+_viewTransDx);
				// For a 1080 px wide container the threshold is 1080*0.33 = 356.4 px, so a 400 px
				// drag pops the view, and a 300 px drag or one back past its start snaps it back.
				if(dragged){
					//right-swipe
					if(_viewTransDx>containerWidth*0.33){
						//over the 1/3 -->pop
						animProxy.setDuration(600);
						// Translates the page by its full width to the right, then pops it.
						animProxy.setTranslationX(containerWidth);
						getThisView().popSelf();
					}else{
						//under the 1/3 -->back
						animProxy.setDuration(300);
						// Resets the translation to zero, returning the page to where it started.
						animProxy.setTranslationX(0);
					}	
				}
			}
		}else if(event.getAction()==MotionEvent.ACTION_DOWN){
			//down->begin
			SSLog.d("CommonViewService", "onTouch() down");
			// A new touch clears the accumulated drag and the mode, and both the start and last
			// positions take the touch point.
			_viewTransDx=0;
			_touchHorizontalAnimMode=false;
			_touchedBeganPositionX=event.getX();
			_touchedBeganPositionY=event.getY();
			_touchedLastPositionX=_touchedBeganPositionX;
			_touchedLastPositionY=_touchedBeganPositionY;
		}else if(event.getAction()==MotionEvent.ACTION_MOVE){
			//move->drag
			if(!_gestureActionOverride&&!isRootViewController()){
				float curTouchX=event.getX();
				float curTouchY=event.getY();
				
				// Each step is measured from the previous move event, not from the start, and
				// _viewTransDx adds these steps up.
				float dx=curTouchX-_touchedLastPositionX;
				float dy=curTouchY-_touchedLastPositionY;
				float curDx=curTouchX-_touchedLastPositionX;
				_viewTransDx+=curDx;

				SSLog.d("CommonViewService", "onTouch() event_move touchX:"+curTouchX+" lastTouchX:"+_touchedLastPositionX+" curDx:"+curDx+" _viewTransDx:"+_viewTransDx);
				
				_touchedLastPositionX=curTouchX;
				_touchedLastPositionY=curTouchY;
				
				// Mode is decided from a single step: a ratio |dy/dx| below 0.9 switches it on (dx
				// 10 and dy 5 give 0.5), and a step with dx 0 never counts as horizontal.
				if(!_touchHorizontalAnimMode){
					//not on anim
					if(dx!=0){
						float tangent=Math.abs(dy/dx);
						
						if(tangent<0.9){
							_touchHorizontalAnimMode=true;
						}
					}
				}
				if(_touchHorizontalAnimMode){
					// Only a net rightward drag moves the page, and only on steps larger than 10
					// px; smaller steps still add to _viewTransDx, so the page catches up on the
					// next large step.
					if(_viewTransDx>0){
						//right-swipe
						if(Math.abs(curDx)>10){
							AnimatorProxy animProxy=AnimatorProxy.wrap(getThisView().getView());
							animProxy.setTranslationX(_viewTransDx);	
						}
					}
					// Consumes the move so the web view does not scroll while the page is being
					// dragged.
					return true;
				}
			}else{
				return false;
			}
		}
		// After the reset on ACTION_DOWN this is false, so the web view still receives the press.
		return _touchHorizontalAnimMode;
	}
	
	/**
	 * When true, drag-to-pop is off and flings call the direction hooks; each touch event reads
	 * the flag, so it can change between gestures.
	 */
	public void setGestureActionOverride(boolean gestureActionOverride){
		_gestureActionOverride=gestureActionOverride;
	}
	
    /**
     * Applies tabBarHidden to the main tab bar activity; viewDidLoad calls this last.
     */
    protected void setTabBarVisible(){
    	AppService.singleton().getMainTabBarActivity().setTabBarHidden(tabBarHidden);
    }
	
}
