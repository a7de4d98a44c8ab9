/*
 * Backs the shop map navigation page: on load it shows the title-bar text and makes the left
 * button close the page. On each appearance it turns on the gesture action override before the
 * base appearance handling runs, then logs an analytics event.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

public class CardShopMapNaviViewService extends CommonViewService {		
	
	@Override
	public void viewDidAppear(){
	    
        // 透传setGestureActionOverride方法
        setGestureActionOverride(true);
	    
	    // Runs after setGestureActionOverride(true), so the override is already in place when the
	    // base viewDidAppear runs.
	    super.viewDidAppear();
				
	    MobclickAgent.onEvent(this.getThisView().getActivity(), "F_shopMapNavi_Show");
	}

	@Override
	public void viewDidLoad(){
				
		TitleBar titleBar = ((CommonWebViewController)this.getThisView()).getTitleBarLayout();
        String title = titleBar.getTitleTextView().getText().toString();
		titleState = 2;
		leftState = 1;
		
		super.viewDidLoad();
		
		setTitleSetting(titleState, title);
        setLeftButtonSetting(leftState);
				
	}
		
	// 标题栏的共通处理
	private void setTitleSetting(int state, final String title){
		
		if(state == 2){
            this._titleLabelText.setText(title);
		}
		
		if(state == 1){
			this._titleEditText.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
				}});
		}		
	}
	
	// 左侧按钮的共通处理
	private void setLeftButtonSetting(int state){
	    if(state == 1){
            this._leftBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                	getThisView().popSelf();
                }});
        }
	} 	
}
