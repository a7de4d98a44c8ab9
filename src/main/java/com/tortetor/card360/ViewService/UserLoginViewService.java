/*
 * Backs the login web page. It sets a text title, replaces the left button with a close button
 * that dismisses the page and logs an analytics event on every appearance. The navigation methods
 * push the register or forgot-password page on the UI thread. getLastLoginUser reads the most
 * recent stored login, skipping one fixed login ID, from the local database on the calling thread.
 * login runs LoginService on the shared query queue and reports its return code through a
 * notification.
 */
package com.tortetor.card360.ViewService;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.R;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.LoginUser;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class UserLoginViewService extends CommonViewService {
	
	/**
	 * 跳转用户注册画面
	 */
	public void gotoRegisterView() {
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonWebViewController vc = new CommonWebViewController(UserRegisterViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("UserRegisterView.title"));
				vc.setLocalPage("userRegister.html"); 
				// The register page receives actionName "push" as a transition parameter.
				vc.setTransitionParam("push", "actionName");
				((CommonWebViewController)getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	/**
	 * 跳转忘记密码画面
	 */
	public void gotoForgetPwdView() {
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonWebViewController vc = new CommonWebViewController(ForgetPwdViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("ForgetPwdView.title"));
				vc.setLocalPage("forgetPwd.html");
				((CommonWebViewController)getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	/**
	 * 取得最后一个登录的用户
	 * @return 最后一次登录的用户资料
	 */
	public LoginUser getLastLoginUser() {
		DBDataUtil dbDataUtil = null;
		try {
			dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
			// Selects the one row with the latest expiringTime whose loginId differs from the
			// fixed ID; "limit 0,1" means offset 0, one row.
			String sql = ObjCStringFormat.stringWithFormat("select * from LoginUser where loginId != '%@' order by expiringTime desc limit 0,1", "guest@service.example");
			List<LoginUser> dataList = dbDataUtil.getSqliteUtil().findDataList(sql, LoginUser.class);
			// Null comes back for no result, an empty result or an exception, and the finally
			// block closes the database helper on every path, including these early returns.
			if(dataList == null) {
				return null;
			}
			if(dataList.size() <= 0) {
				return null;
			}
			return dataList.get(0);
		} catch (Exception e) {
			SSLog.e("UserLoginViewService.getLastLoginUser", e.toString(), e);
		} finally {
			if(dbDataUtil != null) {
				dbDataUtil.close();
			}
		}
		
		return null;
	}
	
	/**
	 * 后台登录处理
	 * @param loginId 登录ID
	 * @param loginPwd 登录密码
	 * @param utcTime 登录用utc时刻
	 */
	public void login(final String loginId, final String loginPwd, final long utcTime, final String notificationName) {
		// The ID passed in is completed with a fixed domain suffix before it reaches LoginService.
		final String loginIdTmp = loginId + "@service.example";
		//在后台登录处理
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				String rtCode = "";
				// Runs on the queue thread; a null user leaves rtCode empty, so the page always
				// gets a notification, with an empty code when no user came back.
				LoginUser loginUser = LoginService.singleton().loginWithLoginId(loginIdTmp, loginPwd, utcTime);
				if(loginUser != null) {
					rtCode = loginUser.getReturnCode();
				}
				//发通知
				AppService.singleton().getDataService().postNotification(notificationName, rtCode);
			}
		});
	}
	
	private void btnCloseClicked(){
		//关闭当前画面
		((CommonWebViewController)getThisView()).dismissSelf(true);
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		MobclickAgent.onEvent(getThisView().getActivity(), "F_userLogin_Show");
	}
	
	@Override
	public void viewDidLoad() {
		TitleBar titleBar = ((CommonWebViewController)getThisView()).getTitleBarLayout();
		String titleStr = titleBar.getTitleTextView().getText().toString();
		//标题设置(0, 不显示, 1:图片标题, 2:文字标题)
		titleState = 2;
		//左按钮设置(0, 不显示, 1:返回按钮) 
		leftState = 1;
		
		super.viewDidLoad();
		
		// The title read before super.viewDidLoad is written back into the label directly.
		_titleLabelText.setText(titleStr);
		//重新指定了关闭按钮的版面控制和图片
		Drawable leftBtnDrawable = getThisView().getActivity().getResources().getDrawable(R.drawable.btn_close_2x);
		// The button is half the drawable's intrinsic size in each direction; for example a 60x60
		// drawable gives a 30x30 button, centered vertically at the parent's left edge with a
		// 15-pixel margin.
		int imgHeight = leftBtnDrawable.getIntrinsicHeight()/2;
		int imgWidth = leftBtnDrawable.getIntrinsicWidth()/2;
  	  	RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
  	  	btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
  	  	btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
  	  	btnLayoutParams.leftMargin = 15;
  	  	_leftBtn.setLayoutParams(btnLayoutParams);
  	  	_leftBtn.setVisibility(View.VISIBLE);
  	  	_leftBtn.setBackgroundDrawable(leftBtnDrawable);
		// A click closes the page through btnCloseClicked.
		_leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnCloseClicked();
			}
		});
	}
}
