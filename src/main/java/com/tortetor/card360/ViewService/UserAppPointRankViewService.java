/*
 * Backs the points-ranking page. Three queries (the user's city, the user's own rank, and a rank
 * list) run on the data service's query queue and post the raw reply text to a script callback.
 * The share button checks login and then calls the page's onShare script. shareToWeibo configures
 * the Umeng share panel with the ranking text and a snapshot of the web view. mController and
 * mSnsListener are created in viewDidLoad and released in viewDidUnload, so sharing relies on
 * viewDidLoad having run. A completed share with code 200 triggers a background request crediting
 * the weibo task.
 */
package com.tortetor.card360.ViewService;

import android.graphics.Bitmap;
import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.R;
import com.tortetor.card360.Util.ImageUtil;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMWXHandler;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

/** 
 * 积分排名view类 
 *
 */
public class UserAppPointRankViewService extends CommonViewService  {
	//================== 友盟分享 ===============
	//本地分享对象
    private UMSocialService mController;
    
    //回调控制器
	private SocializeListeners.SnsPostListener mSnsListener;
	
	//===================== super =======================
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		// Enabling the drawing cache lets getDrawingCache in shareToWeibo return a snapshot of the
		// page to use as the share image.
		this.getThisView().getWebView().setDrawingCacheEnabled(true);
		
		//友盟页面统计 开始
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_userAppPointRank_Show");
		//友盟页面统计 结束	
	}
	@Override
	public void viewDidLoad() {
		TitleBar titleBar=((CommonWebViewController)this.getThisView()).getTitleBarLayout();
		String title=titleBar.getTitleTextView().getText().toString();
		
		titleState=2;		
		leftState=1;
		// rightState 1 makes setRightButtonSetting show the share icon and wire it to
		// shareButtonClick.
		rightState = 1;
		super.viewDidLoad();		
		
		setTitleSetting(titleState,title);
		setLeftButtonSetting(leftState);
		setRightButtonSetting(rightState);
		
		//初始友盟分享
		mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);		
		
        //设置分享平台顺序，微信在前
		mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN,SHARE_MEDIA.SINA);

		//友盟分享
		mSnsListener = new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,
					SocializeEntity entity) {
				SSLog.d("SnsPostListener====onComplete", "onComplete====" + String.valueOf(eCode));
				// The platform's result code goes straight to
				// didFinishGetUMSocialDataInViewController, which acts only on 200.
				didFinishGetUMSocialDataInViewController(eCode);
			}		
		};		
		// The same listener instance is unregistered in viewDidUnload, so mSnsListener must not be
		// replaced in between.
		mController.registerListener(mSnsListener);
	}
	
	@Override
	public void viewDidUnload() {
		super.viewDidUnload();
		mController.unregisterListener(mSnsListener);
	}

	/** 
	 * 取得当前城市
	 * @param callback
	 */
	public void searchUserCity(final String callback) {
		// The ticket stays empty unless the current user is logged in and not expired; the request
		// is still sent with the empty ticket.
		String authTicket = "";
		if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
			authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		// Captured into a final local so the anonymous Runnable can use it.
		final String authTicketTmp = authTicket;
		// The request runs on the query queue, off the UI thread, and the callback is posted from
		// there.
		AppService.singleton().getDataService().getQueueForQueryWebService()
				.execute(new Runnable() {
					public void run() {
						try {
							String ret = AppService.singleton().getDataService()
									.getWebService().doGet("https://ws.cardapp.example/creditCardMateWS/cloudDataService.do", 
											ServiceSupportUtil.newList(new String[]{"serviceType", "serviceMethod", "authTicket"}), 
											ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.RankService", "searchUserCity", authTicketTmp}));

							// A null or empty reply is posted as "", so the page can tell there
							// was no data. When an exception is thrown, it is only logged and the
							// callback never fires.
							if(ret == null || ret.length() == 0){
								AppService.singleton().getDataService()
								.postNotification(callback, "");
							}
							else{
								//ret 为xml
								AppService.singleton().getDataService()
								.postNotification(callback, ret);
							};
						} catch (Exception ex) {
							SSLog.e("UserAppPointRankViewService.searchUserCity",
									ex.toString(), ex);
						}
					}
				});
	}
	
	/** 
	 * 取得积分排名
	 * @param callback
	 */
	public void searchAppPointRank(final String callback) {
		String authTicket = "";
		if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
			authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicketTmp = authTicket;
		AppService.singleton().getDataService().getQueueForQueryWebService()
				.execute(new Runnable() {
					public void run() {
						try {
							String ret = AppService.singleton().getDataService()
									.getWebService().doGet("https://ws.cardapp.example/creditCardMateWS/cloudDataService.do", 
											ServiceSupportUtil.newList(new String[]{"serviceType", "serviceMethod", "authTicket"}), 
											ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.RankService", "searchAppPointRank", authTicketTmp}));

							// Same reply handling as searchUserCity: no data posts "", otherwise
							// the reply text is posted.
							if(ret == null || ret.length() == 0){
								AppService.singleton().getDataService()
								.postNotification(callback, "");
							}
							else{
								//ret 为xml
								AppService.singleton().getDataService()
								.postNotification(callback, ret);
							};
						} catch (Exception ex) {
							SSLog.e("UserAppPointRankViewService.searchAppPointRank",
									ex.toString(), ex);
						}
					}
				});
	}	
	
	/** 
	 * 取得积分排名列表
	 * @param rankType
	 * @param cityCd
	 * @param callback
	 */
	public void searchAppPointRankList(final String rankType, final String cityCd, final String callback) {
		String authTicket = "";
		if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
			authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicketTmp = authTicket;
		AppService.singleton().getDataService().getQueueForQueryWebService()
				.execute(new Runnable() {
					public void run() {
						try {
							// The name and value lists are paired by position, so rankType and
							// cityCd must stay in the same order in both.
							String ret = AppService.singleton().getDataService()
									.getWebService().doGet("https://ws.cardapp.example/creditCardMateWS/cloudDataService.do", 
											ServiceSupportUtil.newList(new String[]{"serviceType", "serviceMethod", "authTicket", "rankType", "cityCd"}), 
											ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.RankService", "searchAppPointRankList", authTicketTmp, rankType, cityCd}));
							if(ret == null || ret.length() == 0){
								AppService.singleton().getDataService()
								.postNotification(callback, "");
							}
							else{
								//ret 为xml
								AppService.singleton().getDataService()
								.postNotification(callback, ret);
							};
						} catch (Exception ex) {
							SSLog.e("UserAppPointRankViewService.searchAppPointRankList",
									ex.toString(), ex);
						}
					}
				});				
	}
	
	public void shareButtonClick() {
		try {
			// A false result from checkLogin leaves this method doing nothing further.
			boolean isAlreadyLogin = LoginService.singleton().checkLogin((CommonWebViewController)this.getThisView());
			if(isAlreadyLogin){
				this.getThisView().getActivity().runOnUiThread(new Runnable(){
					public void run() {
						// onShare is invoked with no arguments, and on the UI thread.
						getThisView().callJavaScript("onShare", null);
					}
				});
			}
		} catch (Exception ex) {
			SSLog.e("UserConsumeRankViewService.shareButtonClick", ex.toString(), ex);
		}
	}	
	
	//	分享到微博 
	private String _content;
	
	public void shareToWeibo(final String cityName, final String cityRank) {
		try {
			this.getThisView().getActivity().runOnUiThread(new Runnable(){
				public void run() {
					// _content is the ranking sentence with cityRank filled in. It serves both as
					// the start of the shared text, followed by the app page link, and as the
					// title for both WeChat handlers.
					_content = ObjCStringFormat.stringWithFormat("我目前在“信用卡360”的用户中累计积分排名%@，你也来试试排名吧！", cityRank);
					String appWebUrl = ObjCStringFormat.stringWithFormat("http://www.cardapp.example/creditCardMateWS/%@", "creditCard.html");
					String shareContent = ObjCStringFormat.stringWithFormat("%@%@", _content, appWebUrl);
			
					// The platform setup runs again on every share call, so it replaces whatever
					// configuration the previous call left.
					mController.getConfig().removePlatform( SHARE_MEDIA.SMS,  SHARE_MEDIA.EMAIL);
			        //微博相关配置
					mController.getConfig().setPlatforms(SHARE_MEDIA.SINA);
					mController.getConfig().setPlatformOrder(SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE);

					UMWXHandler wxHandler = mController.getConfig().supportWXPlatform(getThisView().getActivity(), "YOUR_WX_APP_ID", appWebUrl);
					UMWXHandler wxCircleHandler = mController.getConfig().supportWXCirclePlatform(getThisView().getActivity(), "YOUR_WX_APP_ID", appWebUrl);
					
					wxHandler.setWXTitle(_content);
					wxCircleHandler.setCircleTitle(_content);
					//设置分享内容
					mController.setShareContent(shareContent);
					//图片
					Bitmap img = getThisView().getWebView().getDrawingCache();
					// The cached snapshot is scaled by ImageUtil according to the app-wide flag
					// before being wrapped in a UMImage.
					img=ImageUtil.scaleImageToShare(img, AppService.singleton().getScaleShareImgFlag());
					mController.setShareMedia(new UMImage(getThisView().getActivity(), img));

					// openShare shows the panel; the outcome arrives later through
					// mSnsListener.onComplete.
					mController.openShare(getThisView().getActivity(), false);
				}
			});
		} catch (Exception ex) {
			SSLog.e("UserConsumeRankViewService.shareToWeibo", ex.toString(), ex);
		}
	}
	
	/**
	 * Only code 200 leads to the request; the reply is ignored and any exception is only logged.
	 */
	public void didFinishGetUMSocialDataInViewController(int responseCode) {
		//根据返回参数处理
		if(responseCode == 200){
			String authTicket = "";
			if(LoginService.singleton().isCurrentLoginUserNotExpired()){
				authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
			}
			final String authTicketTmp = authTicket;
			
			AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() { 
				public void run()  { 
					try{ 
						AppService.singleton().getDataService().getWebService().doGet(
								"https://ws.cardapp.example/creditCardMateWS/cloudDataService.do", 
								ServiceSupportUtil.newList(new String[]{"serviceType", "serviceMethod", "authTicket"}), 
								ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.AppPointService", "doWeiboTask", authTicketTmp}));
					}catch(Exception ex){
						SSLog.e("UserAppPointRankViewService.didFinishGetUMSocialDataInViewController", ex.toString(), ex); 
					};
		        } 
			});	
		}
	}
	
	//==================== private method ================
	private void setRightButtonSetting(final int rightState){
		if(rightState == 1){
			// The share icon is set on _rightBtn before its click listener is attached.
			initRightBtnForDrawable(_rightBtn, R.drawable.btn_share_2x);
			
			_rightBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					shareButtonClick();
				}
			});
		}
	}
	
	private void setLeftButtonSetting(final int leftState){
		// State 1 makes the back button pop this page.
		if(leftState == 1){
			_leftBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					getThisView().popSelf();
				}
			});
		}
	}
	
	private void setTitleSetting(final int titleState, final String title){
		// Only state 2 writes the captured title back into the label.
		if(titleState == 2){
			_titleLabelText.setText(title);
		}
	}
}
