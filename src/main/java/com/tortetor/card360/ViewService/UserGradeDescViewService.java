/*
 * Backs a static user-grade description page: it counts an analytics event each time the page
 * appears and, on load, sets the title and wires the back button.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

public class UserGradeDescViewService extends CommonViewService
{
	public void viewDidAppear() {
		super.viewDidAppear();
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_userGradeDesc_Show");
	}
	
	public void viewDidLoad() {
		TitleBar titleLayout = ((CommonWebViewController) this.getThisView()).getTitleBarLayout();
		String title = titleLayout.getTitleTextView().getText().toString();

		// States are set before super.viewDidLoad() and then applied by the local setters; 2 shows
		// the captured title and 1 makes the left button close the page.
		this.titleState = 2;
		this.leftState = 1;

		super.viewDidLoad();

		this.setTitleSetting(this.titleState, title);
		this.setLeftButtonSetting(this.leftState);
	}

	private void setLeftButtonSetting(final int state)
	{
		if (state == 1)
		{

			_leftBtn.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					UserGradeDescViewService.this.getThisView().popSelf();
				}
			});
		}
		
	}
	
	private void setTitleSetting(final int state, final String str) {
		if (state == 2) {
			this._titleLabelText.setText(str);
		}
	}
}
