/*
 * Builds a full-screen four-digit PIN pad entirely in code. It either sets a start password (type
 * 0: enter it, then confirm it) or verifies one (type 1). onCreateView builds the keypad rows from
 * the bottom up, because each row is anchored ABOVE the next one. It then adds the dot row and the
 * title. Every key goes through buttonClickListener, which maps the pressed view to a position
 * from 0 to 11, and btnClick edits _password or _secondPassword through saveInputContent and
 * redraws the four mask dots. Once four digits are in, btnClick compares the two entries or checks
 * the entry against the AppStartPassword row for AppService's UUID, and on success stores or
 * accepts it and finishes the activity.
 */
package com.tortetor.card360;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortetor.card360.Common.AppConstants;
import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.AppStartPassword;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.BaseViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

/**
 * Setup and verify share this one controller. _type must be set before onCreateView, because it
 * decides both whether a title bar is built and which prompt the title shows.
 */
public class StartPwdViewController extends BaseViewController {
	/**
	 * Id of the container view this controller is shown in. onCreateView overwrites it with the
	 * container's id whenever a container is passed.
	 */
	private int _viewContainerId = 0;
	/**
	 * Back stack entry id, stored and returned unchanged through the BaseViewController accessors.
	 */
	private int _entryId = 0;	
	
	/** 布面容器 **/
	protected RelativeLayout _contentLayout;
	/**
	 * Only created in setup mode (type 0); in verify mode it stays null.
	 */
	protected TitleBar _titleBarLayout;
	protected RelativeLayout _startPwdLayout;
	protected TextView _startPwdTitle;
	/**
	 * Row of four cells, each holding one mask ImageView as child 0. btnClick reads the cells by
	 * index to show one dot per typed digit.
	 */
	protected LinearLayout _pwdLayout;
	/**
	 * Keypad rows from top (1) to bottom (4). Each row is placed ABOVE the id of the row below it,
	 * so they are built in the order 4, 3, 2, 1.
	 */
	protected LinearLayout _keyboardLayout1;
	protected LinearLayout _keyboardLayout2;
	protected LinearLayout _keyboardLayout3;
	protected LinearLayout _keyboardLayout4;
	
	/**
	 * Taken from the title bar's own left button, or created when the bar has none. Clicking it
	 * finishes the hosting activity.
	 */
	protected Button _leftBtn;							//左边按钮
	protected Button _rightBtn;							//右边按钮
	protected TextView _titleLabelText;					//标签
	protected TextView _leftLabelBtn;//左返回按钮
	protected TextView _rightLabelBtn;//右菜单按钮
	
	
	
	/**
	 * Digit keys. buttonClickListener compares the clicked view's id against these, so each key
	 * relies on getting a distinct id from newViewId.
	 */
	protected TextView _tvKey0;
	protected TextView _tvKey1;
	protected TextView _tvKey2;
	protected TextView _tvKey3;
	protected TextView _tvKey4;
	protected TextView _tvKey5;
	protected TextView _tvKey6;
	protected TextView _tvKey7;
	protected TextView _tvKey8;
	protected TextView _tvKey9;
	/**
	 * Clear empties the current entry; back removes its last digit.
	 */
	protected ImageButton _tvKeyClear;
	protected ImageButton _tvKeyBack;

	
	/**
	 * First entry in setup mode and the only entry in verify mode. Digits are appended as
	 * characters, so every comparison is a string comparison.
	 */
	private StringBuilder _password = new StringBuilder();
	/**
	 * Confirmation entry, used only in setup mode.
	 */
	private StringBuilder _secondPassword = new StringBuilder();
	/**
	 * Any other value leaves the title blank and makes btnClick ignore every key.
	 */
	private int _type = 0;	//0:设置密码，1：验证密码
	
	
	private int _gridWidth;
	private int _gridHeight;
	
	
	/**
	 * In setup mode, value 2 matches no branch of btnClick, so keys pressed after a successful
	 * setup change nothing.
	 */
	private int _inputFlag = 0;		//0：第一次输入密码，1：第二次输入密码，2:完成输入
	
	/**
	 * When true, a successful verify shows a confirmation alert whose button finishes the
	 * activity. When false, the activity finishes after a short delay with no message.
	 */
	private boolean _isShowMsg = false;
	
	
	/**
	 * Prompt texts shown in _startPwdTitle. The alert texts below are passed to showAlert.
	 */
	private static String text_Content_input_new = "请输入新密码";
	private static String text_Content_input_again = "请再次输入新密码";
	private static String text_Content_input_pwd = "请输入启动密码";

	private static String alert_Content_input_err = "当前密码输入不正确，请再试一次";
	
	private static String alert_Content_success = "密码验证成功";
	private static String alert_Content_set_err = "两次输入密码不匹配，请再试一次";
	private static String alert_Content_set_success = "密码设置成功";


	/**
	 * Margin for the title-bar back button, given to LayoutParams as raw pixels.
	 */
	protected static int leftMargin = 15;
	protected static int rightMargin = 15;
	
	public boolean getIsShowMsg() {
		return _isShowMsg;
	}
	public void setIsShowMsg(boolean isShowMsg) {
		this._isShowMsg = isShowMsg;
	}
	
	public int getType() {
		return _type;
	}
	public void setType(int _type) {
		this._type = _type;
	}
	
	/**
	 * The verify screen (type 1) stays until the right password is entered: Back does not pass it.
	 */
	@Override
	public void popSelf() {
		// Any other type, including an unexpected value, pops normally.
		if (_type != 1) {
			super.popSelf();
		}
	}
	
	@Override
	public int getViewContainerId() {
		return _viewContainerId;
	}
	
	@Override
	public void setViewContainerId(int viewContainerId) {
		_viewContainerId = viewContainerId;
	}
	
	@Override
	public int getBackStackEntryId() {
		return _entryId;
	}
	
	@Override
	public void setBackStackEntryId(int entryId) {
		_entryId = entryId;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Without a container, the preset _viewContainerId is kept.
		if(container != null)
		{
			_viewContainerId = container.getId();
		}
		
		/* 创建布面容器 */
		_contentLayout = new RelativeLayout(getActivity());
		
		/* 设置容器参数 */
		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		_contentLayout.setLayoutParams(contentLayoutParams);
		_contentLayout.setBackgroundResource(R.drawable.startpwd_bg);
		
		// The title bar, with its back button, is only added in setup mode, so the verify screen
		// shows no back button.
		if( _type == 0)
		{
		/* 创建标题栏 */
		_titleBarLayout = createTitleBarLayout();
		if( _titleBarLayout != null){ _contentLayout.addView(_titleBarLayout); }
		}
		
		
		
		// Holds the title, dots and keypad. In setup mode it is placed below the title bar; in
		// verify mode it starts at the top of _contentLayout.
		_startPwdLayout = new RelativeLayout(getActivity());
		_startPwdLayout.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if( _type == 0)
		{
		rLayoutParams.addRule(RelativeLayout.BELOW, _titleBarLayout.getId());
		}
		_startPwdLayout.setLayoutParams(rLayoutParams);
		_startPwdLayout.setGravity(Gravity.CENTER);
		_startPwdLayout.setBackgroundResource(R.drawable.startpwd_bg_2x);
		_contentLayout.addView(_startPwdLayout);
		
		// Order matters here. Each keyboard row, and the dot row, refers through
		// RelativeLayout.ABOVE to the id of the view beneath it, so that view must already exist.
		// The title is pinned to the top and can come last.
		createKeyboard4();
		createKeyboard3();
		createKeyboard2();
		createKeyboard1();
		createPwd();
		createTitle();
		
		// Records the screen's display as an analytics event every time the view is created.
		MobclickAgent.onEvent(getActivity(), "F_startPwd_Show");
		return _contentLayout;
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}

	
	
	/**
	 * Builds the setup-mode title bar. Its height is NaviTitleBarHeight converted from dp to
	 * pixels for the current display. Its left button finishes the whole hosting activity rather
	 * than popping this controller.
	 */
	protected TitleBar createTitleBarLayout()
	{
		TitleBar titleBarLayout = new TitleBar(getActivity());
		titleBarLayout.setBackgroundColor(AppConstants.titleColor);
		titleBarLayout.setId(CreditCardMateApplication.singleton().newViewId());
		titleBarLayout.setClickable(true);
		
		/* 设定TitleBar高度 */
		int titleBarHeight = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, CommonViewService.NaviTitleBarHeight, 
				CreditCardMateApplication.singleton().getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams titleLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, titleBarHeight);
		
		titleBarLayout.setLayoutParams(titleLayoutParam);
		
		/* 创建显示返回按钮 */
		_leftBtn = titleBarLayout.getLeftButton();		
		if( _leftBtn == null )
		{
			_leftBtn = new Button(getActivity());
			_leftBtn.setId(CreditCardMateApplication.singleton().newViewId());
			titleBarLayout.addView(_leftBtn);
		}
		
		Drawable leftBtnDrawable = getActivity().getResources().getDrawable(R.drawable.btn_back_2x);
		
		// The button is sized at half the drawable's intrinsic pixels; for example, an 88×88
		// drawable gives a 44×44 button.
		int imgHeight = leftBtnDrawable.getIntrinsicHeight()/2;
		int imgWidth = leftBtnDrawable.getIntrinsicWidth()/2;
		RelativeLayout.LayoutParams btnLayoutParams =
				new RelativeLayout.LayoutParams( imgWidth, imgHeight);
		
		btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		btnLayoutParams.leftMargin = leftMargin;
		
		_leftBtn.setLayoutParams(btnLayoutParams);
		_leftBtn.setBackgroundDrawable(leftBtnDrawable);
		
		_leftBtn.setVisibility(View.VISIBLE);
		
		_leftBtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) 
			{

				getActivity().finish();
			}});
		
			return titleBarLayout;
	}
	
	/**
	 * Adds a strip pinned to the top of _startPwdLayout, as tall as the title background
	 * drawable's intrinsic height. It holds _startPwdTitle, which btnClick later rewrites to ask
	 * for the second entry.
	 */
	protected void createTitle()
	{
		Drawable img = getResources().getDrawable(R.drawable.startpwd_titlebg);
		
		RelativeLayout startPwdTitleLayout = new RelativeLayout(getActivity());
		startPwdTitleLayout.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, img.getIntrinsicHeight());
		rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		startPwdTitleLayout.setLayoutParams(rLayoutParams);
		startPwdTitleLayout.setGravity(Gravity.CENTER);
		startPwdTitleLayout.setBackgroundResource(R.drawable.startpwd_titlebg);
		

		_startPwdTitle = new TextView(getActivity());
		_startPwdTitle.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams startPwdTitleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		_startPwdTitle.setLayoutParams(startPwdTitleLayoutParams);
		if( _type == 0)
		{
			_startPwdTitle.setText(text_Content_input_new);
		}
		else if( _type == 1 )
		{
			_startPwdTitle.setText(text_Content_input_pwd);
		}
		
		// The value 30 is in sp, the default unit of setTextSize(float).
		_startPwdTitle.setTextSize(30);
		_startPwdTitle.setTextColor(Color.WHITE);
		_startPwdTitle.setGravity(Gravity.CENTER);
		
		
		startPwdTitleLayout.addView(_startPwdTitle);
		_startPwdLayout.addView(startPwdTitleLayout);

	}
	
	/**
	 * Builds the dot row directly above the first keypad row. It has four cells of weight 1 within
	 * a weightSum of 4, each holding a mask image that starts hidden. btnClick makes cell i
	 * visible when the current entry holds more than i digits.
	 */
	protected void createPwd()
	{
		

		_pwdLayout = new LinearLayout(getActivity());
		_pwdLayout.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rLayoutParams.addRule(RelativeLayout.ABOVE, _keyboardLayout1.getId());
		_pwdLayout.setLayoutParams(rLayoutParams);
		_pwdLayout.setWeightSum(4.0f);
		_pwdLayout.setBackgroundResource(R.drawable.startpwd_pwdbg);
		_pwdLayout.setOrientation(LinearLayout.HORIZONTAL);

		for(int i = 0; i < 4; i++ )
		{
			RelativeLayout pwdContentLayout = new RelativeLayout(getActivity());
			pwdContentLayout.setId(CreditCardMateApplication.singleton().newViewId());
			LayoutParams pwdContentLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			pwdContentLayoutParams.gravity = Gravity.CENTER;
			pwdContentLayoutParams.weight = 1.0f;
			pwdContentLayout.setLayoutParams(pwdContentLayoutParams);
			pwdContentLayout.setGravity(Gravity.CENTER);
			
			
			ImageView pwdImage = new ImageView(getActivity());
			pwdImage.setId(CreditCardMateApplication.singleton().newViewId());
			RelativeLayout.LayoutParams pwdImageLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pwdImage.setLayoutParams(pwdImageLayoutParams);
			
			// Per-cell margins shift the dots: 10 and 5 px on the left for cells 0 and 1, none for
			// cell 2, and 5 px on the right for cell 3. These edits still take effect because they
			// change the params object already attached to the image.
			if(i == 0)
			{
				pwdImageLayoutParams.leftMargin = 10;
				SSLog.d("pwdImageLayoutParams.leftMargin", "7777777777");
			}
			else if(i == 1)
			{
				pwdImageLayoutParams.leftMargin = 5;
				SSLog.d("pwdImageLayoutParams.leftMargin", "5555555555");
			}
			else if(i == 2)
			{
				pwdImageLayoutParams.leftMargin = 0;
			}
			else if(i == 3)
			{
				pwdImageLayoutParams.rightMargin = 5;
				SSLog.d("pwdImageLayoutParams.rightMargin", "5555555555");
			}
			pwdImage.setImageResource(R.drawable.startpwd_pwd_mask);
			// INVISIBLE rather than GONE, so hidden dots keep their space and the row does not
			// shift as digits are typed.
			pwdImage.setVisibility(View.INVISIBLE);
			pwdContentLayout.addView(pwdImage);
			_pwdLayout.addView(pwdContentLayout);
		}

		_startPwdLayout.addView(_pwdLayout);
		
	}
	
	/**
	 * Top keypad row, keys 1 to 3, placed above row 2. weightSum 3 with weight-1 keys gives each
	 * key a third of the width. It is the only row given a white background.
	 */
	protected void createKeyboard1()
	{
		_keyboardLayout1 = new LinearLayout(getActivity());
		_keyboardLayout1.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lLayoutParams.addRule(RelativeLayout.ABOVE, _keyboardLayout2.getId());
		_keyboardLayout1.setLayoutParams(lLayoutParams);
		_keyboardLayout1.setWeightSum(3.0f);
		_keyboardLayout1.setBackgroundColor(Color.WHITE);
		
		
		_tvKey1 = initTextView("1");
		_keyboardLayout1.addView(_tvKey1);

		_tvKey2 = initTextView("2");
		_keyboardLayout1.addView(_tvKey2);

		_tvKey3 = initTextView("3");
		_keyboardLayout1.addView(_tvKey3);
		
		_startPwdLayout.addView(_keyboardLayout1);

	}
	
	
	/**
	 * Keys 4 to 6, placed above row 3, with the same thirds split.
	 */
	protected void createKeyboard2()
	{
		_keyboardLayout2 = new LinearLayout(getActivity());
		_keyboardLayout2.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lLayoutParams.addRule(RelativeLayout.ABOVE, _keyboardLayout3.getId());
		_keyboardLayout2.setLayoutParams(lLayoutParams);
		_keyboardLayout2.setWeightSum(3.0f);
		_tvKey4 = initTextView("4");
		_keyboardLayout2.addView(_tvKey4);

		_tvKey5 = initTextView("5");
		_keyboardLayout2.addView(_tvKey5);

		_tvKey6 = initTextView("6");
		_keyboardLayout2.addView(_tvKey6);
		
		_startPwdLayout.addView(_keyboardLayout2);

	}
	
	/**
	 * Keys 7 to 9, placed above the bottom row.
	 */
	protected void createKeyboard3()
	{
		_keyboardLayout3 = new LinearLayout(getActivity());
		_keyboardLayout3.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lLayoutParams.addRule(RelativeLayout.ABOVE, _keyboardLayout4.getId());
		_keyboardLayout3.setLayoutParams(lLayoutParams);
		_keyboardLayout3.setWeightSum(3.0f);

		_tvKey7 = initTextView("7");
		_keyboardLayout3.addView(_tvKey7);

		_tvKey8 = initTextView("8");
		_keyboardLayout3.addView(_tvKey8);

		_tvKey9 = initTextView("9");
		_keyboardLayout3.addView(_tvKey9);
		
		_startPwdLayout.addView(_keyboardLayout3);

	}
	
	/**
	 * Bottom row, pinned to the parent's bottom: clear, 0, back. Clear and back are image buttons
	 * with the same key background and weight 1 as the digit keys, so all three share the width
	 * equally.
	 */
	protected void createKeyboard4()
	{
		_keyboardLayout4 = new LinearLayout(getActivity());
		_keyboardLayout4.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		_keyboardLayout4.setLayoutParams(lLayoutParams);
		_keyboardLayout4.setWeightSum(3.0f);

		_tvKeyClear = new ImageButton(getActivity());
		_tvKeyClear.setId(CreditCardMateApplication.singleton().newViewId());
		 LinearLayout.LayoutParams tvKeyClearLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		_tvKeyClear.setLayoutParams(tvKeyClearLp);
		 // Setting the weight after setLayoutParams still applies, because it changes the same
		 // params instance.
		 tvKeyClearLp.weight = 1.0f;
		_tvKeyClear.setBackgroundResource(R.drawable.startpwd_btn_n);
		_tvKeyClear.setImageResource(R.drawable.startpwd_clearbtn);
		_tvKeyClear.setOnClickListener(buttonClickListener);
		_keyboardLayout4.addView(_tvKeyClear);

		_tvKey0 = initTextView("0");
		_keyboardLayout4.addView(_tvKey0);

		_tvKeyBack = new ImageButton(getActivity());
		_tvKeyBack.setId(CreditCardMateApplication.singleton().newViewId());
		LinearLayout.LayoutParams tvKeyBackLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		_tvKeyBack.setLayoutParams(tvKeyBackLp);
		tvKeyBackLp.weight = 1.0f;
		_tvKeyBack.setBackgroundResource(R.drawable.startpwd_btn_n);
		_tvKeyBack.setImageResource(R.drawable.startpwd_backbtn);
		_tvKeyBack.setOnClickListener(buttonClickListener);
		_keyboardLayout4.addView(_tvKeyBack);
		
		_startPwdLayout.addView(_keyboardLayout4);

	}
	
	/**
	 * Makes one digit key: weight 1 of its row's sum of 3, large white centred text, and the
	 * shared click listener.
	 */
	private TextView initTextView(String text)
	{
		TextView tvKey = new TextView(getActivity());
		tvKey.setId(CreditCardMateApplication.singleton().newViewId());
		LinearLayout.LayoutParams tvKeyLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tvKey.setLayoutParams(tvKeyLp);
		tvKeyLp.weight = 1.0f;
		tvKey.setText(text);
		tvKey.setTextSize(30);
		tvKey.setTextColor(Color.WHITE);
		
		tvKey.setGravity(Gravity.CENTER);
		tvKey.setBackgroundResource(R.drawable.startpwd_btn_n);
		tvKey.setOnClickListener(buttonClickListener);
		
		return tvKey;
	}
	
	

	/**
	 * Maps the clicked view to a keypad position by id: 0 to 8 for keys 1 to 9, 9 for clear, 10
	 * for 0 and 11 for back. This is the order saveInputContent decodes. A view matching none of
	 * the keys keeps position 0, which types a 1.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			int position = 0;
			
			if( v.getId() == _tvKey1.getId() )
			{
				position = 0;
			}
			else if( v.getId() == _tvKey2.getId() )
			{
				position = 1;
			}
			else if( v.getId() == _tvKey3.getId() )
			{
				position = 2;
			}
			else if( v.getId() == _tvKey4.getId() )
			{
				position = 3;
			}
			else if( v.getId() == _tvKey5.getId() )
			{
				position = 4;
			}
			else if( v.getId() == _tvKey6.getId() )
			{
				position = 5;
			}
			else if( v.getId() == _tvKey7.getId() )
			{
				position = 6;
			}
			else if( v.getId() == _tvKey8.getId() )
			{
				position = 7;
			}
			else if( v.getId() == _tvKey9.getId() )
			{
				position = 8;
			}
			else if( v.getId() == _tvKeyClear.getId() )
			{
				position = 9;
			}
			else if( v.getId() == _tvKey0.getId() )
			{
				position = 10;
			}
			else if( v.getId() == _tvKeyBack.getId() )
			{
				position = 11;
			}
			
			btnClick(position);

		}
	};

	
	/**
	 * Drives both flows from a single keypress. In setup, _password fills to four digits, then the
	 * title and _inputFlag move on and _secondPassword fills; matching entries are stored, while a
	 * mismatch resets only the second entry. In verify, _password fills to four digits and is
	 * checked against the database; a miss clears it, and a hit starts a ticket login and closes
	 * the screen.
	 */
	private void btnClick(int position)
	{
		
		if( _type == 0) //设置启动密码
		{
			
				if( _inputFlag == 0 ) //输入启动密码
				{
					saveInputContent(_password, position);
					//设置密码图片是否可见
					for(int i = 0; i < 4; i++ )
					{
						RelativeLayout lineLayout = (RelativeLayout) _pwdLayout.getChildAt(i);
						ImageView img = (ImageView)lineLayout.getChildAt(0);
						// Dot i shows when the entry is longer than i. For example, after typing 3
						// and 7 the length is 2, so dots 0 and 1 show and dots 2 and 3 are hidden.
						if(i < _password.length())
						{
							img.setVisibility(View.VISIBLE);
						}
						else
						{
							img.setVisibility(View.INVISIBLE);
						}
						
						SSLog.d("image margin=====", String.valueOf(((RelativeLayout.LayoutParams)img.getLayoutParams()).leftMargin));
					}
					
					// The entry cannot grow past four here, because this branch moves to the
					// confirmation as soon as the fourth digit arrives.
					if( _password.length() >= 4 )
					{
						_inputFlag = 1;
						
						_startPwdTitle.setText(text_Content_input_again);
						
						//清空界面密码内容
						for(int i = 0; i < 4; i++ )
						{
							RelativeLayout lineLayout = (RelativeLayout) _pwdLayout.getChildAt(i);
							ImageView img = (ImageView)lineLayout.getChildAt(0);
								img.setVisibility(View.INVISIBLE);
						}
					}
				}
				else if( _inputFlag == 1 ) //输入第二次启动密码
				{
					saveInputContent(_secondPassword, position);
					//设置密码图片是否可见
					for(int i = 0; i < 4; i++ )
					{
						RelativeLayout lineLayout = (RelativeLayout) _pwdLayout.getChildAt(i);
						ImageView img = (ImageView)lineLayout.getChildAt(0);
						if(i < _secondPassword.length())
						{
							img.setVisibility(View.VISIBLE);
						}
						else
						{
							img.setVisibility(View.INVISIBLE);
						}
					}
					
					if( _secondPassword.length() >= 4 )
					{
						
						//验证输入密码
						SSLog.d("_password=====", "_password=====" + _password.length());
						SSLog.d("_secondPassword=====", "_secondPassword=====" + _secondPassword.length());
						
						// Compares by content. For example, 1234 followed by 1243 fails, and only
						// the second entry is reset, so the user retypes just the confirmation.
						if( _password.toString().equals(_secondPassword.toString() ) )
						{
							_inputFlag = 2;

							// setStartPassword returns nothing and catches its own errors, so the
							// success alert follows this call in every case.
							setStartPassword(_password.toString());
							showAlert("", alert_Content_set_success, true);
						}
						else
						{
							//清空第二次输入
							_inputFlag = 1;
							// StringBuilder.delete clamps an end past the length, so this empties
							// the whole confirmation.
							_secondPassword.delete(0, _password.length());
							_startPwdTitle.setText(text_Content_input_again);
							SSLog.d("_secondPassword=========", _secondPassword.toString());
							// Passing false keeps the activity open after the alert, so the user
							// can type the confirmation again.
							showAlert("", alert_Content_set_err, false);
							
							//清空界面密码内容
							for(int i = 0; i < 4; i++ )
							{
								RelativeLayout lineLayout = (RelativeLayout) _pwdLayout.getChildAt(i);
								ImageView img = (ImageView)lineLayout.getChildAt(0);
									img.setVisibility(View.INVISIBLE);
							}
							
							
						}
					}

				}
		}
		else if(_type == 1) //启动密码验证
		{
			// After a successful check, _inputFlag is 2 and further keys no longer change
			// _password.
			if( _inputFlag == 0 ) //输入启动密码
			{
				saveInputContent(_password, position);
			}
			
			//设置密码图片是否可见
			for(int i = 0; i < 4; i++ )
			{
				RelativeLayout lineLayout = (RelativeLayout) _pwdLayout.getChildAt(i);
				ImageView img = (ImageView)lineLayout.getChildAt(0);
				if(i < _password.length())
				{
					img.setVisibility(View.VISIBLE);
				}
				else
				{
					img.setVisibility(View.INVISIBLE);
				}
			}
			
			if( _password.length() >= 4 )
			{

				// checkCurrentPwd returns false when there is no stored row, when the password
				// does not match, or on any database error. Each of these cases lands in the retry
				// path below.
				boolean checkFlag = checkCurrentPwd(_password.toString());
				
				if( !checkFlag )
				{
					showAlert("", alert_Content_input_err, false);
					
					// Clearing the entry lets the next four keys start a fresh attempt.
					_password.delete(0, _password.length());
					
					for(int i = 0; i < 4; i++ )
					{
						RelativeLayout lineLayout = (RelativeLayout) _pwdLayout.getChildAt(i);
						ImageView img = (ImageView)lineLayout.getChildAt(0);
							img.setVisibility(View.INVISIBLE);
					}
					
				}
				else
				{
					_inputFlag = 2;
					//启动密码验证成功后，登录过
					AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
								   public void run() 
								   {
									   try
									   {
										   
										   LoginService.singleton().loginByTicket();
										   
									   }
									   catch(Exception e)
									   {
										   SSLog.e("StartPwdViewController.onItemClick", e.toString(), e);
										   
									   }
								   }	
								});
					
					if( _isShowMsg )
					{
						showAlert("", alert_Content_success, true);
					}
					else
					{
						// The Handler is created on the click's UI thread, so finish runs there
						// 100 ms later.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
						{
						    public void run()
						    {
						        getActivity().finish();
						    }
						}, 100);

					}
					
				}
			}
		}
	}
	
	
	/**
	 * Looks up the AppStartPassword row for AppService's UUID through a fresh DBDataUtil, which is
	 * closed in finally on every path. Returns true only when a row exists and its password equals
	 * the given string.
	 */
	public boolean checkCurrentPwd(String password)
	{
		// Only ever stays true; every failure returns false early.
		boolean result = true;
		
		String uuidTmp = AppService.singleton().getUUID();

		DBDataUtil dbDataUtil = null;
		try {
			dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();

			AppStartPassword appPwd = (AppStartPassword) dbDataUtil.getSqliteUtil().findData (ObjCStringFormat.stringWithFormat("select * from AppStartPassword where uuid = '%@'",uuidTmp), AppStartPassword.class);

			//如果没设置过启动密码或者密码不正确
			if( appPwd == null || ( appPwd != null && !appPwd.getPassword().equals(password)) )
			{
				return false;
			}
		} catch (Exception e) {
			SSLog.e("StartPwdViewController.checkCurrentPwd", e.toString(), e);
			
			return false;
		}
		finally {
			if (dbDataUtil != null) {
				dbDataUtil.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Builds an AppStartPassword from AppService's UUID and the entry, and passes it to
	 * insertOrUpdateDataByPK on a fresh DBDataUtil, closed in finally. Errors are logged and not
	 * rethrown, so callers cannot tell whether the password was stored.
	 */
	private void setStartPassword(String password)
	{
		String uuidTmp = AppService.singleton().getUUID();

		DBDataUtil dbDataUtil = null;
		try {
			dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();

			AppStartPassword appStartPassword = new AppStartPassword();
			appStartPassword.setUuid(uuidTmp);
			appStartPassword.setPassword(password);
			dbDataUtil.insertOrUpdateDataByPK("AppStartPassword", appStartPassword);


		} catch (Exception e) {
			SSLog.e("StartPwdViewController.checkCurrentPwd", e.toString(), e);

		}
		finally {
			if (dbDataUtil != null) {
				dbDataUtil.close();
			}
		}
		
	}
	
	/**
	 * Shows a one-button dialog on the UI thread, so it may be called from any thread. If
	 * closeFormFlag is true, pressing the button finishes the hosting activity; otherwise the
	 * press only dismisses the dialog.
	 */
	public void showAlert(final String title, final String message, final boolean closeFormFlag)
	{
		

		getActivity().runOnUiThread(new Runnable() {           
	        public void run() {
		
		
	        	
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		AlertDialog alert = alertBuilder.create();
		alert.setTitle(title);
		alert.setMessage(message);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(closeFormFlag)
				{
					getActivity().finish();
				}
			}
		};
		// The button label is looked up by key through AppService.
		alert.setButton(AppService.singleton().getTextByKey("title.btn.alert.cancel"), listener);
		alert.show();

	        }
		});
		
	}
	
	
	/**
	 * Applies one keypad position to an entry: 9 clears it, 10 appends 0, 11 removes the last
	 * digit, and 0 to 8 append position + 1 (for example, position 4, key 5, appends "5"). No
	 * length limit is enforced here; btnClick acts once the entry reaches four digits.
	 */
	private void saveInputContent(StringBuilder pwd, int position)
	{
		if (position == 9)//clear
		{
			pwd.delete(0, pwd.length());
		} 
		else if (position == 10) 
		{
			pwd.append("0");
		} 
		else if (position == 11) //back
		{
			// Back on an empty entry does nothing instead of throwing from deleteCharAt(-1).
			if (pwd.length() > 0)
			{
				pwd.deleteCharAt(pwd.length() - 1);
			}
		} 
		else //1-9
		{
			pwd.append(String.valueOf(position + 1));
		}
		
	}
	
}
