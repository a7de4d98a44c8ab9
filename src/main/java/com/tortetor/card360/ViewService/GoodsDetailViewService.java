/*
 * Sets up the title bar of a web-view detail page. viewDidLoad reads the text the
 * CommonWebViewController's title bar already shows, lets the parent load the standard bar, then
 * writes that text into the title label and makes the left button pop the view. It also records an
 * analytics event each time the view appears.
 */
package com.tortetor.card360.ViewService;

import android.view.View;
import android.widget.TextView;

import com.tortetor.card360.CommonView.CommonViewService;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

public class GoodsDetailViewService extends CommonViewService {
	
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_aboutUs_Show");
	}
	
	@Override
	public void viewDidLoad() {
		
		// The cast requires the hosting view to be a CommonWebViewController. The title is
		// captured before super.viewDidLoad(), so the text present at that point is what gets
		// shown.
		TitleBar titleBar = ((CommonWebViewController) this.getThisView()).getTitleBarLayout();
		String title = "";
		
		// Obtain the title of  information
		TextView titleTextView = titleBar.getTitleTextView();
		title = titleTextView.getText().toString();
		
		// ==========================固定属性设定开始==========================
		this.titleState = 2;		// 控制标题栏状态的属性
		this.leftState = 1;			// 控制导航栏的左边按钮状态属性
		// ==========================固定属性设定结束==========================
		
		// 调用父类的ViewDidLoad方法
		super.viewDidLoad();

		// Set the information title
		this.setTitleSetting(this.titleState, title);
		
		this.setLeftButtonSetting(this.leftState);
	}
	
	// 标题栏的设定
	private void setTitleSetting(int titleStatus, String title) {
		if (titleStatus == 2) {
			// Only state 2 writes the captured text; any other state leaves the label as it is.
			this._titleLabelText.setText(title);
		}
	}
	
	// 左延边按钮的设定
	private void setLeftButtonSetting(int btnStatus) {
		
		if (btnStatus == 1) {
			this._leftBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GoodsDetailViewService.this.popSelfView();
				}
				
			});
		}
	}
	
	private void popSelfView() {
		
		this.getThisView().popSelf();
	}
	
}
