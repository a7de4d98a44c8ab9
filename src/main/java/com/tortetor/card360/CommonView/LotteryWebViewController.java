/*
 * Builds a screen whose area below the title bar is one scrolling column: a lottery stage of
 * layered, centred images, then the local web page, then a point tip pulled up over the stage's
 * bottom edge. onCreateView repeats the parent's setup instead of calling it. It creates the stage
 * before the web view so the stage's id can anchor the views below, and it fires viewDidLoad only
 * once every view exists. The stage's views, the light frames and a rotate animation are exposed
 * through accessors. addTitleCenterView and addTitleLeftBtn restyle the title bar and may be
 * called again, reusing the views built on the first call.
 */
package com.tortetor.card360.CommonView;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.R;
import com.tortetor.card360.Util.MyRotateAnimation;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;

/**
 * Fragment that stacks a lottery stage above a local web page in one scroll view. The lint
 * suppression covers the String constructor, which the system does not call when it recreates the
 * fragment, so viewServiceName is lost then.
 */
@SuppressLint("ValidFragment")
public class LotteryWebViewController extends CommonWebViewController {

	/**
	 * A ScrollView accepts a single child, so everything that scrolls goes into
	 * _scrollContentLayout, which is added to it in onCreateView.
	 */
	protected ScrollView _scrollView;
	/**
	 * Holds the stage, the web view and the point tip, added in that order; later children draw
	 * over earlier ones where they overlap.
	 */
	protected RelativeLayout _scrollContentLayout;
	/**
	 * Rebuilt by createLotteryStage on each onCreateView; its id anchors the BELOW rules of the
	 * web view and the tip.
	 */
	protected RelativeLayout _stageLayout;

	/**
	 * A 100 dp square start image drawn above the lights. It is made clickable here but gets no
	 * click listener in this class.
	 */
	protected ImageView _lottery_start;
	/**
	 * A 224 dp square wheel image that sits under the lights and the start button; it is exposed
	 * through its getter and setter.
	 */
	protected ImageView _lottery_turntable;

	/**
	 * A 320x282 dp backdrop and the stage's first, lowest child; _ruleText aligns its right edge
	 * to this view's id.
	 */
	protected ImageView _lottery_zhuanpanbackground;

	/**
	 * A title holder created on the first addTitleCenterView call and reused after that.
	 */
	protected RelativeLayout _centerLayout;
	protected TextView _titleLabelText;

	/**
	 * No code in this class creates it; addTitleCenterView only takes it out of _centerLayout when
	 * it is there.
	 */
	protected EditText _titleEditText;

	/**
	 * Built on the first addTitleLeftBtn call, unless setLeftBtn supplied a button before that.
	 */
	protected Button _leftBtn;
	/**
	 * Margins in raw pixels, not dp. They are static, so changing one affects every instance.
	 */
	protected static int leftMargin = 15;
	protected static int rightMargin = 15;

	protected TextView _rightTextView;

	protected Button _rightBtn;

	/**
	 * This class never assigns it; addTitleLeftBtn only detaches it from the title bar.
	 */
	protected TextView _leftTextView;

	protected TextView _ruleText;

	/**
	 * Created on every onCreateView; this class gives it a size, style and place but no text.
	 */
	protected TextView _lotteryPointDisp;

	/**
	 * Replaced by a new AnimationDrawable each time createLotteryStage runs, so a value passed to
	 * setAnim earlier does not survive onCreateView.
	 */
	protected AnimationDrawable anim;

	/**
	 * Only set through setRotateAnim; this class never creates it.
	 */
	protected MyRotateAnimation rotateAnim;

	public TextView getTitleLabelText() {
		return _titleLabelText;
	}

	/**
	 * A label set before the first addTitleCenterView call is used as it is, and its text is not
	 * replaced by _title.
	 */
	public void setTitleLabelText(TextView _titleLabelText) {
		this._titleLabelText = _titleLabelText;
	}

	public Button getLeftBtn() {
		return _leftBtn;
	}

	/**
	 * A button given here before addTitleLeftBtn runs is added as it is, without the back image,
	 * the margins or the popSelf listener.
	 */
	public void setLeftBtn(Button _leftBtn) {
		this._leftBtn = _leftBtn;
	}

	public TextView getRuleText() {
		return _ruleText;
	}

	public void setRuleText(TextView _ruleText) {
		this._ruleText = _ruleText;
	}

	public TextView getLotteryPointDisp() {
		return _lotteryPointDisp;
	}

	public void setLotteryPointDisp(TextView lotteryPointDisp) {
		this._lotteryPointDisp = lotteryPointDisp;
	}

	public ImageView getLottery_start() {
		return _lottery_start;
	}

	public void setLottery_start(ImageView _lottery_start) {
		this._lottery_start = _lottery_start;
	}

	public AnimationDrawable getAnim() {
		return anim;
	}

	public void setAnim(AnimationDrawable anim) {
		this.anim = anim;
	}

	public MyRotateAnimation getRotateAnim() {
		return rotateAnim;
	}

	public void setRotateAnim(MyRotateAnimation rotateAnim) {
		this.rotateAnim = rotateAnim;
	}

	public ImageView getLottery_turntable() {
		return _lottery_turntable;
	}

	public void setLottery_turntable(ImageView lottery_turntable) {
		this._lottery_turntable = lottery_turntable;
	}

	public LotteryWebViewController() {
		super();
	}

	public LotteryWebViewController(String viewServiceName) {
		super(viewServiceName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without a container, _viewContainerId keeps whatever value it already had.
		if (container != null) {
			_viewContainerId = container.getId();
			Log.d("CommonWebViewFragment", "container != null :"
					+ _viewContainerId);
		}

		// The parent's onCreateView is not called, so the root layout, the title bar and the view
		// events are all set up again here.
		_contentLayout = new RelativeLayout(getActivity());

		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		_contentLayout.setLayoutParams(contentLayoutParams);
		_contentLayout.setBackgroundColor(Color.WHITE);

		// The title bar is added to the root first; the scroll content, the scroll view and the
		// stage all take their BELOW rules from its id.
		_titleBarLayout = createTitleBarLayout();
		if (_titleBarLayout != null) {
			_contentLayout.addView(_titleBarLayout);
		}

		// Its height wraps the stage, the page and the tip, so the ScrollView can scroll once that
		// total is taller than the space left.
		_scrollContentLayout = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams scrollLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollLayoutParams
				.addRule(RelativeLayout.BELOW, _titleBarLayout.getId());
		_scrollContentLayout.setLayoutParams(scrollLayoutParams);

		_scrollView = new ScrollView(getActivity());
		RelativeLayout.LayoutParams scrollViewLp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollViewLp.addRule(RelativeLayout.BELOW, _titleBarLayout.getId());
		_scrollView.setLayoutParams(scrollViewLp);
		// Stretches the content to at least the viewport height when the page is short.
		_scrollView.setFillViewport(true);
		_scrollView.addView(_scrollContentLayout);

		// Must run before the web view is laid out. The web view's BELOW rule needs _stageLayout's
		// id, and the stage is added to the scroll content first.
		createLotteryStage();

		_webView = createWebView();
		// createWebView can be overridden. If it returns null, the column holds only the stage and
		// the tip, and no page is loaded.
		if (_webView != null) {
			setWebView(_webView);

			// Without this rule the web view would be laid out at the top of the column, over the
			// stage.
			if (_stageLayout != null) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, _stageLayout.getId());
				_webView.setLayoutParams(lp);
			}

			// Sits below the stage and shares its anchor with the point tip added later. Later
			// children draw on top, so the tip covers the top edge of the page.
			_scrollContentLayout.addView(_webView);

			// Same order as the parent screen: start loading the local page, then apply the web
			// view settings.
			_webView.loadLocalPage(getLocalPage());
			loadWebViewSettings();

		}
		// The root ends up with two children: the title bar and this scroll view.
		_contentLayout.addView(_scrollView);

		// Created after the web view so it is drawn over it.
		_lotteryPointDisp = new TextView(getActivity());

		// 320x60 dp becomes pixels by density and is truncated, e.g. 640x120 px at density 2.0.
		RelativeLayout.LayoutParams lotteryPointLayoutParams = new RelativeLayout.LayoutParams(
				((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						320,
						CreditCardMateApplication.singleton().getResources()
								.getDisplayMetrics())),
				((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						60, CreditCardMateApplication.singleton()
								.getResources().getDisplayMetrics())));

		// The tip shares the stage anchor with the web view, so without the margin it would start
		// exactly at the page's top edge.
		lotteryPointLayoutParams.addRule(RelativeLayout.BELOW,
				_stageLayout.getId());
		lotteryPointLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Negative top margin pulls the tip up so it overlaps the bottom of the stage
		lotteryPointLayoutParams
				.setMargins(
						0,
						(int) TypedValue
								.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP,
										-28,
										CreditCardMateApplication.singleton()
												.getResources()
												.getDisplayMetrics()), 0, 0);

		// With the -28 dp margin at density 2.0, the tip's top moves up 56 px, so a 120 px tall
		// tip covers the stage's last 56 px and the page's first 64 px.
		_lotteryPointDisp.setLayoutParams(lotteryPointLayoutParams);
		_lotteryPointDisp.setTextSize(12);
		_lotteryPointDisp.setGravity(Gravity.CENTER_HORIZONTAL);

		_lotteryPointDisp.setTextColor(Color.rgb(95, 47, 1));
		_lotteryPointDisp.setBackgroundResource(R.drawable.ld_tipbg);

		_scrollContentLayout.addView(_lotteryPointDisp);

		// Runs only after the whole view tree exists, so the service and handlers can reach every
		// view built above.
		if (getThisViewService() != null) {
			getThisViewService().viewDidLoad();
		}
		// The native view service hears viewDidLoad before the page is told through
		// handleViewEvent.
		handleViewEvent("viewDidLoad");
		return _contentLayout;
	}

	/**
	 * Needs _scrollContentLayout and the title bar to exist already, because the stage reads the
	 * bar's id and adds itself to the scroll content as the first child.
	 */
	private void createLotteryStage() {
		_stageLayout = new RelativeLayout(getActivity());
		// A fresh id is needed because the web view and point tip use it in BELOW rules.
		_stageLayout.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams stageLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		stageLayoutParams.addRule(RelativeLayout.BELOW, getTitleBarLayout()
				.getId());
		_stageLayout.setLayoutParams(stageLayoutParams);
		_stageLayout.setBackgroundColor(Color.rgb(233, 228, 222));
		_stageLayout.setGravity(Gravity.CENTER);

		// Every image is centred in the stage, so they share one centre. Later adds draw on top:
		// background, back, turntable, lights, start button, rule text. For example, 320x282 dp
		// gives 480x423 px at density 1.5.
		_lottery_zhuanpanbackground = initImageView(
				R.drawable.lottery_zhuanpanbackground,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						320, CreditCardMateApplication.singleton()
								.getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						282, CreditCardMateApplication.singleton()
								.getResources().getDisplayMetrics()));
		_stageLayout.addView(_lottery_zhuanpanbackground);

		// 236x229 dp; kept only in a local variable, since nothing else refers to it after it is
		// added.
		ImageView lottery_back = initImageView(R.drawable.lottery_back,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						236, CreditCardMateApplication.singleton()
								.getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						229, CreditCardMateApplication.singleton()
								.getResources().getDisplayMetrics()));
		_stageLayout.addView(lottery_back);

		// The turntable is smaller than the 236x229 dp back and shares its centre, so the back
		// shows as a rim around it.
		_lottery_turntable = initImageView(R.drawable.lottery_turntable,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						224, CreditCardMateApplication.singleton()
								.getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						224, CreditCardMateApplication.singleton()
								.getResources().getDisplayMetrics()));
		_stageLayout.addView(_lottery_turntable);

		// Built by hand instead of with initImageView because its background is a frame animation,
		// not a resource. At 250 dp square it is larger than the turntable, so the light frames
		// surround it.
		ImageView light_1_3 = new ImageView(getActivity());
		light_1_3.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
				((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						250,
						CreditCardMateApplication.singleton().getResources()
								.getDisplayMetrics())),
				((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						250, CreditCardMateApplication.singleton()
								.getResources().getDisplayMetrics())));
		imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		light_1_3.setLayoutParams(imageLayoutParams);

		// Kept in the field, which the pre-draw listener below reads each time it runs.
		anim = new AnimationDrawable();

		Drawable lottery_light15848 = getActivity().getResources()
				.getDrawable(R.drawable.lottery_light15848);
		Drawable lottery_light25848 = getActivity().getResources()
				.getDrawable(R.drawable.lottery_light25848);
		Drawable lottery_light35848 = getActivity().getResources()
				.getDrawable(R.drawable.lottery_light35848);

		// Three 300 ms frames make a 900 ms cycle, repeated until stopped.
		anim.addFrame(lottery_light15848, 300);
		anim.addFrame(lottery_light25848, 300);
		anim.addFrame(lottery_light35848, 300);
		anim.setOneShot(false);

		// As a background, every frame is stretched to the view's 250x250 dp.
		light_1_3.setBackgroundDrawable(anim);
		// The frame animation can only start once the view is attached, so start it before drawing
		light_1_3.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// The listener is never removed, so this runs before every draw. start()
						// does nothing while the animation is already running. Returning true lets
						// the draw go ahead.
						anim.start();
						return true;
					}
				});

		_stageLayout.addView(light_1_3);

		// A 100 dp square, e.g. 150 px at density 1.5; it is the smallest image in the stack and
		// is centred on the turntable.
		_lottery_start = initImageView(R.drawable.lottery_btn,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						100, CreditCardMateApplication.singleton()
								.getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						100, CreditCardMateApplication.singleton()
								.getResources().getDisplayMetrics()));

		_lottery_start.setClickable(true);
		_lottery_start.setSelected(true);
		_lottery_start.bringToFront();

		// Added after the lights so the button draws above them. Within the stage, add order alone
		// sets stacking.
		_stageLayout.addView(_lottery_start);

		// 33x38 dp, e.g. 66x76 px at density 2.0.
		_ruleText = new TextView(getActivity());

		RelativeLayout.LayoutParams ruleTextLayoutParams = new RelativeLayout.LayoutParams(
				((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						33,
						CreditCardMateApplication.singleton().getResources()
								.getDisplayMetrics())),
				((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						38, CreditCardMateApplication.singleton()
								.getResources().getDisplayMetrics())));
		ruleTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Keeps the rule label inside the background image's right edge instead of the stage edge.
		ruleTextLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
				_lottery_zhuanpanbackground.getId());

		// Raw pixels, unlike the dp sizes around it.
		ruleTextLayoutParams.rightMargin = 20;

		_ruleText.setLayoutParams(ruleTextLayoutParams);
		_ruleText.setText("规则");

		_ruleText.setTextSize(12);
		_ruleText.setTextColor(Color.WHITE);
		_ruleText.setGravity(Gravity.CENTER);
		_ruleText.setBackgroundResource(R.drawable.rulebutton);

		_stageLayout.addView(_ruleText);

		// Added before the web view and the tip, so it is the first child of the scroll content
		// and the lowest in drawing order.
		_scrollContentLayout.addView(_stageLayout);

	}

	/**
	 * With wrap content and no src image, the view takes its size from the background drawable.
	 */
	private ImageView initImageView(int resId) {
		ImageView imageView = new ImageView(getActivity());
		imageView
				.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setLayoutParams(imageLayoutParams);
		imageView.setBackgroundResource(resId);

		return imageView;

	}

	/**
	 * The drawable is set as background, so it is scaled to exactly width x height.
	 */
	private ImageView initImageView(int resId, int width, int height) {
		ImageView imageView = new ImageView(getActivity());
		// A fresh id for each image lets RelativeLayout rules target it, as _ruleText's
		// ALIGN_RIGHT does with the background image.
		imageView
				.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setLayoutParams(imageLayoutParams);
		imageView.setBackgroundResource(resId);

		return imageView;

	}

	/**
	 * Reuses _centerLayout and _titleLabelText across calls. Each is detached before being added
	 * again, because adding a view that still has a parent throws.
	 */
	protected void addTitleCenterView() {
		// Reads _titleBarLayout without a null check, so this method must run after onCreateView
		// has built the bar.
		TitleBar titleBar = _titleBarLayout;

		// Clears the title area: the bar's own title text and any _centerLayout left from an
		// earlier call are taken off the bar.
		for (int i = 0; i < titleBar.getChildCount(); i++) {

			if (titleBar.getTitleTextView() != null) {
				if (titleBar.getChildAt(i).getId() == titleBar
						.getTitleTextView().getId()) {
					titleBar.removeView(titleBar.getTitleTextView());
				}

				if (_centerLayout != null
						&& titleBar.getChildAt(i).getId() == _centerLayout
								.getId()) {
					titleBar.removeView(_centerLayout);

				}

			}
		}

		// Built only on the first call; later calls reuse the same layout with its size and
		// background.
		if (_centerLayout == null) {

			_centerLayout = new RelativeLayout(getActivity());
			_centerLayout.setId(CreditCardMateApplication.singleton()
					.newViewId());

			Drawable backImg = getResources().getDrawable(
					R.drawable.navi_center_back_2x);
			// Half the intrinsic size, truncated, e.g. 181x64 becomes 90x32 px.
			int imgHeight = backImg.getIntrinsicHeight() / 2;
			int imgWidth = backImg.getIntrinsicWidth() / 2;

			RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(
					imgWidth, imgHeight);
			// Centred in the title bar, in the place of the removed title text.
			rLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Margins here are in pixels.
			rLayoutParams.topMargin = 5;
			rLayoutParams.bottomMargin = 5;

			_centerLayout.setLayoutParams(rLayoutParams);

			_centerLayout.setBackgroundDrawable(backImg);
			_centerLayout.setGravity(Gravity.CENTER);

		}

		// Takes off only the first title view found, then stops.
		for (int i = 0; i < _centerLayout.getChildCount(); i++) {

			if (_titleEditText != null
					&& (_centerLayout.getChildAt(i).getId() == _titleEditText
							.getId())) {
				_centerLayout.removeView(_titleEditText);

				break;

			} else if (_titleLabelText != null
					&& _centerLayout.getChildAt(i).getId() == _titleLabelText
							.getId()) {
				_centerLayout.removeView(_titleLabelText);

				break;
			}
		}

		if (_titleLabelText == null) {

			_titleLabelText = new TextView(getActivity());
			_titleLabelText.setId(CreditCardMateApplication.singleton()
					.newViewId());
			RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			textLayoutParams.topMargin = 5;
			textLayoutParams.bottomMargin = 5;
			_titleLabelText.setLayoutParams(textLayoutParams);
			_titleLabelText.setTextSize(22);
			// Text is taken from _title only when the label is first built. Later calls keep the
			// old text.
			_titleLabelText.setText(_title);

		}

		_centerLayout.addView(_titleLabelText);
		// Added last, so the centre block draws over any bar child it overlaps.
		titleBar.addView(_centerLayout);

	}

	/**
	 * Detaches at most one of three views: the custom left text, _leftBtn, or the title bar's own
	 * left button, whichever is met first. Then it adds _leftBtn, so calling it again does not
	 * attach the button twice.
	 */
	protected void addTitleLeftBtn() {
		// Same precondition as addTitleCenterView: the title bar must already exist.
		TitleBar titleBar = _titleBarLayout;

		for (int i = 0; i < titleBar.getChildCount(); i++) {

			if (_leftTextView != null
					&& titleBar.getChildAt(i).getId() == _leftTextView.getId()) {
				titleBar.removeView(_leftTextView);
				break;
			} else if (_leftBtn != null
					&& titleBar.getChildAt(i).getId() == _leftBtn.getId()) {
				titleBar.removeView(_leftBtn);
				break;
			} else if (titleBar.getLeftButton() != null
					&& titleBar.getChildAt(i).getId() == titleBar
							.getLeftButton().getId()) {
				titleBar.removeView(titleBar.getLeftButton());
				break;
			}
		}
		// Built once; later calls re-add the same button with its existing listener.
		if (_leftBtn == null) {

			_leftBtn = new Button(getActivity());
			_leftBtn.setId(CreditCardMateApplication.singleton().newViewId());
			Drawable leftBtnDrawable = getActivity().getResources().getDrawable(
					R.drawable.btn_back_2x);
			// Half the back image's intrinsic pixel size, truncated, as in addTitleCenterView.
			int imgHeight = leftBtnDrawable.getIntrinsicHeight() / 2;
			int imgWidth = leftBtnDrawable.getIntrinsicWidth() / 2;

			RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(
					imgWidth, imgHeight);
			btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Uses the shared static left margin in pixels.
			btnLayoutParams.setMargins(leftMargin, 0, 0, 0);

			_leftBtn.setBackgroundDrawable(leftBtnDrawable);
			_leftBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Back navigation: the button closes this controller.
					popSelf();
				}
			});
			_leftBtn.setLayoutParams(btnLayoutParams);

		}

		// Aligned to the bar's left edge like the bar's own left button, which stays detached if
		// the loop above removed it.
		titleBar.addView(_leftBtn);
	}
}
