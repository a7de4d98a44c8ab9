/*
 * Backs the city picker page opened from the filter page. It sets the title and back button on
 * load and logs a show event on each appearance. When the page reports a choice, updateFilterData
 * broadcasts it locally and closes the picker.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CreditCardMateApplication;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

public class FilterCityViewService extends CommonViewService {

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		
		//页面显示统计
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_filterCity_Show");
	}

	@Override
	public void viewDidLoad() {
		TitleBar titleBar = ((CommonWebViewController) this.getThisView()).getTitleBarLayout();
		String title = titleBar.getTitleTextView().getText().toString();
		this.titleState = 2; //显示标题
		this.leftState = 1; //显示左侧按钮
		super.viewDidLoad();

		setTitleSetting(this.titleState, title);
		setLeftButtonSetting(this.leftState);
	}

	private void setTitleSetting(int titleState, String title) {
		if (titleState == 2) {
			//显示标题
			this._titleLabelText.setText(title);
		}
	}

	private void setLeftButtonSetting(int leftState) {
		if (leftState == 1) {
			//有效显示左侧第一个按钮
			_leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getThisView().popSelf();
				}
			});
		}
	}

	public void updateFilterData(String cityCd, String cityName) {
		// Code and name are joined as cityCd,cityName under the result key, and
		// FilterViewService's receiver splits on the comma to recover both, so a comma inside
		// either value would shift the parts.
		CreditCardMateApplication.singleton().sendWrappedLocalBroadcast("FILTER_CITY_VIEW_SERVICE_NOTIFICATION_FINISH_SELECT", cityCd + "," + cityName, "result");

		//返回父view
		this.getThisView().popSelf();
	}
}
