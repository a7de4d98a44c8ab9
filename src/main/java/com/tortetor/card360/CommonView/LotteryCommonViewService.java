/*
 * Builds the title bar of a web view screen with three slots: a center widget (a text input or a
 * text label inside a background container), a left control and a right control. The three state
 * fields pick each slot's variant, and viewDidLoad passes them once to the three add methods, so
 * subclasses must set them before the view loads. Each add method first removes whichever
 * alternative widget already sits in its slot, then creates its own widget on first use and adds
 * it, so later calls swap slot contents while reusing the same views. viewDidAppear resizes the
 * bar to a fixed density-scaled height.
 */
package com.tortetor.card360.CommonView;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.ralvevex.android.webcore.ViewService;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;

public class LotteryCommonViewService extends ViewService {
	/**
	 * Height in dp, not pixels; viewDidAppear scales it by screen density, e.g. 44 dp at density
	 * 2.0 becomes 88 px.
	 */
	public static final int NaviTitleBarHeight = 44;
	/*
	 * title:1标题为文本输入框，2标题为文本.
	 * left:0无按钮，1左边回退按钮，2左边文字按钮
	 * right:0无按钮，1右边按钮，2右边文字按钮
	 */
	protected EditText		 _titleEditText;	//title为文本输入框
	protected RelativeLayout _centerLayout;		//title中间控件的容器
	protected TextView 		 _titleLabelText;	//title为文本label

	protected Button 	 _leftBtn;				//left为左边回退按钮
	protected TextView 	 _leftTextView;			//left为左边文字按钮
	protected Button 	 _rightBtn;				//right为右边按钮
	protected TextView 	 _rightTextView;		//right为右边文字按钮

	/**
	 * Any value other than 1 or 2, including the default 0, makes the matching add method add
	 * nothing to that slot; the center container is still created and added.
	 */
	protected int titleState = 0;				//标题为标题文本输入框或者标题为文本，当 titleState = 1时，标题为输入框；当titleState = 2 时，标题为文本
	protected int leftState  = 0;				//左边按钮：当leftState = 1时，表示左边返回按钮；当leftState = 2时，表示左边文字；
	protected int rightState = 0;				//右边按钮：当rightState = 1时，表示右边按钮；当rightState = 2时，表示右边按钮为文本；

	@Override
	public void viewDidAppear() {
		int titleHeight = NaviTitleBarHeight;
		// applyDimension multiplies by the display density and the cast truncates, e.g. 44 dp at
		// density 1.5 gives 66.0, stored as 66.
		titleHeight = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, titleHeight, CreditCardMateApplication.singleton().getResources().getDisplayMetrics());
		((CommonWebViewController)getThisView()).getTitleBarLayout().getLayoutParams().height = titleHeight;
	}

	@Override
	public void viewDidDisappear() {
	}

	@Override
	public void viewDidLoad() {
		// The cast requires the host view to be a LotteryWebViewController.
		TitleBar titleBar = ((LotteryWebViewController)getThisView()).getTitleBarLayout();
		titleBar.setBackgroundColor(AppConstants.titleColor);

		// Must run before the next line, because addTitleCenterView is what creates _centerLayout
		// the first time; it never attaches the container to the bar itself, so viewDidLoad does
		// that here.
		addTitleCenterView(titleState);	//添加标题

		titleBar.addView(_centerLayout);
		addTitleLeftBtn(leftState);
		addTitleRightBtn(rightState);

		// Returning true marks the long press as consumed, so the WebView's own long-press
		// handling does not run.
		getThisView().getWebView().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				//屏蔽长按时的提示
				return true;
			}
		});
	}

	@Override
	public void viewDidUnload() {
	}

	@Override
	public void viewWillAppear() {
	}

	@Override
	public void viewWillDisappear() {
	}

	@Override
	public void viewWillUnload() {
	}

	/**
	 * 返回上一个页面
	 */
	public void gotoBeforeViewService(){
		getThisView().popSelf();
	}

	/**
	 * Raw pixel margins, applied to the left and right slots without density scaling, unlike the
	 * bar height and the input's top margin.
	 */
	private static int leftMargin = 15;
	private static int rightMargin = 15;

	/**
	 * 添加标题中间控件
	 */
	protected void addTitleCenterView(int titleState) {
		// Center slot: strips the bar's built-in title and any old container, builds the container
		// once, then fills it with the widget chosen by titleState (1 input, 2 label).
		TitleBar titleBar = 	((LotteryWebViewController)getThisView()).getTitleBarLayout();
		int i;
		// The checks inside run only when the bar has a built-in title text view; without one,
		// nothing is removed from the bar here.
		for (i = 0; i < titleBar.getChildCount(); i++) {
			if (titleBar.getTitleTextView() != null) {
				if (titleBar.getChildAt(i).getId() == titleBar.getTitleTextView().getId()) {
					titleBar.removeView(titleBar.getTitleTextView());
				}
				if (_centerLayout != null && titleBar.getChildAt(i).getId() == _centerLayout.getId()) {
					titleBar.removeView(_centerLayout);
				}
			}
		}
		// The container is created once and reused; its size is half the drawable's intrinsic
		// size, e.g. a 400x60 px drawable gives a 200x30 px container, centered with 5 px top and
		// bottom margins.
		if (_centerLayout == null) {
			_centerLayout = new RelativeLayout(getThisView().getActivity());
			_centerLayout.setId(CreditCardMateApplication.singleton().newViewId());
			Drawable d = getThisView().getResources().getDrawable(R.drawable.navi_center_back_2x);
			int height = d.getIntrinsicHeight() / 2, width = d.getIntrinsicWidth() / 2;
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					width, height);
			p.addRule(RelativeLayout.CENTER_IN_PARENT);
			p.topMargin = 5;
			p.bottomMargin = 5;
			_centerLayout.setLayoutParams(p);
			_centerLayout.setBackgroundDrawable(d);
			_centerLayout.setGravity(Gravity.CENTER);
		}
		//title为文本输入框
		if (titleState == 1) {
			// Removes whichever title widget the container currently holds, so it keeps at most
			// one; adding a view that still has a parent would throw, so this removal must come
			// before addView.
			for (i = 0; i < _centerLayout.getChildCount(); i++) {
				if (_titleEditText != null && _centerLayout.getChildAt(i).getId() == _titleEditText.getId()) {
					_centerLayout.removeView(_titleEditText);
					break;
				}
				if (_titleLabelText != null && _centerLayout.getChildAt(i).getId() == _titleLabelText.getId()) {
					_centerLayout.removeView(_titleLabelText);
					break;
				}
			}
			if (_titleEditText == null) {
				_titleEditText = new EditText(getThisView().getActivity());
				_titleEditText.setId(CreditCardMateApplication.singleton().newViewId());
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				int topMargin = 10;
				// 10 dp converted to pixels and used for both the top and bottom margin.
				topMargin = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, topMargin, CreditCardMateApplication.singleton().getResources().getDisplayMetrics());
				p.topMargin = p.bottomMargin = topMargin;
				_titleEditText.setLayoutParams(p);
				Drawable d = getThisView().getActivity().getResources().getDrawable(R.drawable.searchicon);
				int searchHeight = d.getIntrinsicHeight(), searchWidth = d.getIntrinsicWidth();
				// setCompoundDrawables draws nothing unless bounds are set first; these keep the
				// icon's intrinsic size but shift it 5 px down, e.g. a 20x20 icon gets bounds
				// (0,5,20,25).
				d.setBounds(0, 5, searchWidth, searchHeight + 5);
				_titleEditText.setCompoundDrawables(d, null, null, null);
				_titleEditText.setEms(7);
				_titleEditText.setSingleLine(true);
				_titleEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				_titleEditText.setBackgroundColor(Color.WHITE);
			}

			_centerLayout.addView(_titleEditText);
		}

		//title为文本
		if (titleState == 2) {
			// Same removal as the input branch, so switching titleState between 1 and 2 swaps the
			// container's child instead of stacking both.
			for (i = 0; i < _centerLayout.getChildCount(); i++) {
				if (_titleEditText != null && _centerLayout.getChildAt(i).getId() == _titleEditText.getId()) {
					_centerLayout.removeView(_titleEditText);
					break;
				}
				if (_titleLabelText != null && _centerLayout.getChildAt(i).getId() == _titleLabelText.getId()) {
					_centerLayout.removeView(_titleLabelText);
					break;
				}
			}
			if (_titleLabelText == null) {
				_titleLabelText = new TextView(getThisView().getActivity());
				_titleLabelText.setId(CreditCardMateApplication.singleton().newViewId());
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				p.topMargin = p.bottomMargin = 5;
				_titleLabelText.setLayoutParams(p);
				// TextView.setTextSize with one argument takes sp, so the label scales with the
				// user's font setting.
				_titleLabelText.setTextSize(22);
				_titleLabelText.setTextColor(Color.rgb(147, 104, 69));
			}

			_centerLayout.addView(_titleLabelText);
		}
	}
	/**
	 * 添加标题左边按钮
	 */
	protected void addTitleLeftBtn(int leftState){
		// Left slot: 1 places an image back button and 2 a text control, both centered vertically
		// against the bar's left edge; other values add nothing.
		TitleBar titleBar = 	((LotteryWebViewController)getThisView()).getTitleBarLayout();
		int i;
		if (leftState == 1) {
			// Clears the left slot, whether it holds this class's text view, its button or the
			// bar's built-in left button; break stops after the first removal.
			for (i = 0; i < titleBar.getChildCount(); i++) {
				if (_leftTextView != null && titleBar.getChildAt(i).getId() == _leftTextView.getId()) {
					titleBar.removeView(_leftTextView);
					break;
				}
				if (_leftBtn != null && titleBar.getChildAt(i).getId() == _leftBtn.getId()) {
					titleBar.removeView(_leftBtn);
					break;
				}
				if (titleBar.getLeftButton() != null && titleBar.getChildAt(i).getId() == titleBar.getLeftButton().getId()) {
					titleBar.removeView(titleBar.getLeftButton());
					break;
				}
			}

			if (_leftBtn == null) {
				_leftBtn = new Button(getThisView().getActivity());
				_leftBtn.setId(CreditCardMateApplication.singleton().newViewId());
				Drawable backBtnD = getThisView().getActivity().getResources().getDrawable(R.drawable.btn_back_2x);
				// Button size is half the drawable's intrinsic size, e.g. a 100x60 px image gives
				// a 50x30 px button.
				int backBtnH = backBtnD.getIntrinsicHeight() / 2, backBtnW = backBtnD.getIntrinsicWidth() / 2;
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(backBtnW, backBtnH);
				p.addRule(RelativeLayout.CENTER_VERTICAL);
				p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				p.leftMargin = leftMargin;
				_leftBtn.setLayoutParams(p);
				_leftBtn.setBackgroundDrawable(backBtnD);
			}

			// The loop above has already removed this button if it was still attached, which keeps
			// addView from failing on a view that already has a parent.
			titleBar.addView(_leftBtn);

		}
		
		if (leftState == 2) {
			for (i = 0; i < titleBar.getChildCount(); i++) {
				if (_leftTextView != null && titleBar.getChildAt(i).getId() == _leftTextView.getId()) {
					titleBar.removeView(_leftTextView);
					break;
				}
				if (_leftBtn != null && titleBar.getChildAt(i).getId() == _leftBtn.getId()) {
					titleBar.removeView(_leftBtn);
					break;
				}
				if (titleBar.getLeftButton() != null && titleBar.getChildAt(i).getId() == titleBar.getLeftButton().getId()) {
					titleBar.removeView(titleBar.getLeftButton());
					break;
				}
			}

			// The text view is created without text or a click listener; clickable and focusable
			// let it take touch and focus once a listener is attached through the protected field.
			if (_leftTextView == null) {
				_leftTextView = new TextView(getThisView().getActivity());
				_leftTextView.setId(CreditCardMateApplication.singleton().newViewId());
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				p.addRule(RelativeLayout.CENTER_VERTICAL);
				p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				p.leftMargin = leftMargin;
				_leftTextView.setLayoutParams(p);
				_leftTextView.setTextSize(18);
				_leftTextView.setTextColor(Color.WHITE);
				_leftTextView.setClickable(true);
				_leftTextView.setFocusable(true);
			}
			titleBar.addView(_leftTextView);
		}
	}
	/**
	 * 添加标题右边按钮
	 */
	protected void addTitleRightBtn(int rightState){
		// Right slot mirrors the left one but aligns to the bar's right edge: 1 places a button
		// and 2 a text control.
		TitleBar titleBar = 	((LotteryWebViewController)getThisView()).getTitleBarLayout();
		int i;
		//右边为按钮
		if (rightState == 1) {
			// Removes this class's right text view, its right button or the bar's built-in right
			// button, stopping after the first match.
			for (i = 0; i < titleBar.getChildCount(); i++) {
				if (_rightTextView != null && titleBar.getChildAt(i).getId() == _rightTextView.getId()) {
					titleBar.removeView(_rightTextView);
					break;
				}
				if (_rightBtn != null && titleBar.getChildAt(i).getId() == _rightBtn.getId()) {
					titleBar.removeView(_rightBtn);
					break;
				}
				if (titleBar.getRightButton() != null && titleBar.getChildAt(i).getId() == titleBar.getRightButton().getId()) {
					titleBar.removeView(titleBar.getRightButton());
					break;
				}
			}

			// Unlike the left back button, this button gets no background drawable and wraps its
			// content, so its size comes from whatever text or style is later applied.
			if (_rightBtn == null) {
				_rightBtn = new Button(getThisView().getActivity());
				_rightBtn.setId(CreditCardMateApplication.singleton().newViewId());
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				p.addRule(RelativeLayout.CENTER_VERTICAL);
				p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				p.rightMargin = rightMargin;
				_rightBtn.setLayoutParams(p);
			}

			titleBar.addView(_rightBtn);
		}
		//右边为文本
		if (rightState == 2) {
			for (i = 0; i < titleBar.getChildCount(); i++) {
				if (_rightTextView != null && titleBar.getChildAt(i).getId() == _rightTextView.getId()) {
					titleBar.removeView(_rightTextView);
					break;
				}
				if (_rightBtn != null && titleBar.getChildAt(i).getId() == _rightBtn.getId()) {
					titleBar.removeView(_rightBtn);
					break;
				}
				if (titleBar.getRightButton() != null && titleBar.getChildAt(i).getId() == titleBar.getRightButton().getId()) {
					titleBar.removeView(titleBar.getRightButton());
					break;
				}
			}

			// Same setup as the left text view: 18 sp white text, clickable and focusable, created
			// once and re-added on each call.
			if (_rightTextView == null) {
				_rightTextView = new TextView(getThisView().getActivity());
				_rightTextView.setId(CreditCardMateApplication.singleton().newViewId());
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				p.addRule(RelativeLayout.CENTER_VERTICAL);
				p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				p.rightMargin = rightMargin;
				_rightTextView.setLayoutParams(p);
				_rightTextView.setTextSize(18);
				_rightTextView.setTextColor(Color.WHITE);
				_rightTextView.setClickable(true);
				_rightTextView.setFocusable(true);
			}
			titleBar.addView(_rightTextView);
		}
	}
}
