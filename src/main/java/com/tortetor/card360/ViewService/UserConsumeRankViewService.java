/*
 * Backs a web page that shows the user's consumption rank for last month and lets the user share
 * it. viewDidLoad sets up the title bar and the share service and registers a post listener, and
 * viewDidUnload removes that listener. searchConsumeRank fetches the rank XML on a background
 * queue and delivers it through a named notification. The share button asks the page to run its
 * onShare script, and shareToWeibo builds the message and a WebView snapshot and opens the share
 * panel. When a post reports code 200, didFinishGetUMSocialDataInViewController sends a
 * doWeiboTask request for the logged-in user.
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

public class UserConsumeRankViewService extends CommonViewService
{
	/**
	 * Share service created in viewDidLoad; shareToWeibo and viewDidUnload both use it, so neither
	 * may run before viewDidLoad.
	 */
	private UMSocialService mController;
	/**
	 * Listener that forwards each post's status code; it is registered in viewDidLoad and
	 * unregistered in viewDidUnload with the same instance.
	 */
	private SocializeListeners.SnsPostListener mSnsListener;
	/**
	 * Last share sentence built by shareToWeibo on the UI thread; it is reused as the WeChat and
	 * WeChat-circle title.
	 */
	private String _content;
	public void viewDidAppear() {
		super.viewDidAppear();
		
		// 请尽可能在view将要显示时添加：此函数可对WebView的内容生成图片（缓存）
		this.getThisView().getWebView()
				.setDrawingCacheEnabled(true);
		// Counts one analytics event every time the view appears, not only on first load.
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_userConsumeRank_Show");
	}
	
	public void viewDidLoad() {
		TitleBar titleLayout = ((CommonWebViewController) this
				.getThisView()).getTitleBarLayout();
		String title = titleLayout.getTitleTextView().getText()
				.toString();

		// State codes: 2 shows the title text read above, and 1 wires the left or right button.
		// They are assigned before super.viewDidLoad() runs and are passed to the local setters
		// afterwards.
		this.titleState = 2;
		this.leftState = 1;
		this.rightState = 1;

		super.viewDidLoad();

		this.setTitleSetting(this.titleState, title);
		this.setLeftButtonSetting(this.leftState);
		this.setRightButtonSetting(this.rightState);
		
		// All later share configuration in this class goes through this one controller, obtained
		// for key "com.umeng.share" with the SOCIAL request type.
		mController = UMServiceFactory.getUMSocialService("com.umeng.share",
				RequestType.SOCIAL);

		// This is only the initial platform order; every shareToWeibo call overwrites it with Sina
		// first.
		mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA);
		
		mSnsListener = new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,
					SocializeEntity entity) {
				
				SSLog.d("SnsPostListener====onComplete",("onComplete====" + String.valueOf(eCode))); 
				
				// Passes the raw status code on; only 200 leads to any further work.
				UserConsumeRankViewService.this.didFinishGetUMSocialDataInViewController(eCode);
			}
		};
		
		// This listener must stay paired with the unregisterListener call in viewDidUnload, or a
		// closed view would keep receiving callbacks.
		mController.registerListener(mSnsListener);
	}
	
	@Override
	public void viewDidUnload() {
		super.viewDidUnload();
		mController.unregisterListener(mSnsListener);
	}
	
	/**
	 * 查询上月消费排名
	 * @param notification
	 */
	@SuppressWarnings("unchecked")
	public void searchConsumeRank(final String notification){
		 // With no unexpired login the ticket stays "" and the request is still sent.
		 String authTicket = "";
		    	
    	if(LoginService.singleton().isCurrentLoginUserNotExpired())
    	{
    		authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
    	}
    	
    	final String authTicketTmp = authTicket;
    	
    	// The request runs on the shared query queue, so this method returns at once; the result
    	// reaches observers only through the notification name.
    	AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				String lastMonthRankXml;
				try {
					lastMonthRankXml = AppService.singleton().getDataService().getWebService().doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
							ServiceSupportUtil.newList("serviceType", "serviceMethod","authTicket"),
							ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.RankService","searchConsumeRank",authTicketTmp));
					 // Null and empty responses both become "", so observers always receive a
					 // String here.
					 if(lastMonthRankXml == null || lastMonthRankXml.length() == 0){
	                	 AppService.singleton().getDataService().postNotification(notification, "");
	                 }else{
	                 
	                	 AppService.singleton().getDataService().postNotification(notification, lastMonthRankXml);
	                 }
				} catch (Exception e) {
					// On an exception the error is only logged and no notification is posted.
					SSLog.e("UserConsumeRankViewService.searchConsumeRank", e.toString(), e);
				}
			}
		});
	}
	
	public void shareButtonClick(){
		try {
			// checkLogin receives the current controller; when it returns false, this method does
			// nothing more.
			final boolean isAlreadyLogin = LoginService.singleton().checkLogin((CommonWebViewController) this.getThisView());
			if(isAlreadyLogin){
				this.getThisView().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Calls the page's onShare function with no arguments, on the UI thread.
						UserConsumeRankViewService.this.getThisView().callJavaScript("onShare",null);
					}
				});
			}
		} catch (Exception e) {
			SSLog.e("UserConsumeRankViewService.shareButtonClick", e.toString(), e);
		}
		
	}
	
	public void shareToWeibo(final String cityName,final String cityRank){
     
		try {
			this.getThisView().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				   
					 // cityRank replaces %@; for example, cityRank "12" yields the sentence with
					 // 12 in the rank position.
					 _content = ObjCStringFormat.stringWithFormat("我目前在“信用卡360”的用户中累计上月信用卡消费排名%@，你也来试试排名吧！", cityRank);
				     String appWebUrl = ObjCStringFormat.stringWithFormat("http://www.service.example/creditCardMateWS/%@","creditCard.html");
				     // Message text and page URL are joined with no separator between them.
				     String shareContent = ObjCStringFormat.stringWithFormat("%@%@",_content,appWebUrl);
				     
				    // These settings change the shared controller on each call and replace the
				    // WeChat-first order set in viewDidLoad.
				    mController.getConfig().removePlatform( SHARE_MEDIA.SMS,SHARE_MEDIA.EMAIL );
				    mController.getConfig().setPlatforms(SHARE_MEDIA.SINA);
				    mController.getConfig().setPlatformOrder(SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE);
				    UMWXHandler wxHandler = mController.getConfig().supportWXPlatform(UserConsumeRankViewService.this.getThisView().getActivity(), "YOUR_WX_APP_ID",appWebUrl);
					UMWXHandler wxCircleHandler = mController.getConfig().supportWXCirclePlatform(UserConsumeRankViewService.this.getThisView().getActivity(),"YOUR_WX_APP_ID",appWebUrl);
					
					wxHandler.setWXTitle(_content);
					wxCircleHandler.setCircleTitle(_content);
				    
				    // 设置分享内容
		       		mController.setShareContent(shareContent);
		       		
		       		//设置分享图片
				    // 对webview快照进行一次裁减
					Bitmap img = UserConsumeRankViewService.this.getThisView().getWebView().getDrawingCache();
					// The snapshot comes from the drawing cache enabled in viewDidAppear; it is
					// then scaled according to the app-wide share-image flag.
					Bitmap scaleImg = ImageUtil.scaleImageToShare(img,AppService.singleton().getScaleShareImgFlag());
					mController.setShareMedia(new UMImage(UserConsumeRankViewService.this.getThisView().getActivity(), scaleImg));

					// Opens the share panel; the outcome arrives later in mSnsListener.onComplete.
					mController.openShare(UserConsumeRankViewService.this.getThisView().getActivity(), false);
					
				}
			}); 
		} catch (Exception e) {
			SSLog.e("UserConsumeRankViewService.shareToWeibo", e.toString(), e);
		} 
		
	}
	
	public void didFinishGetUMSocialDataInViewController(int eCode){
		// Any other status code is ignored.
		if(eCode == 200){
			
			String authTicket = "";
		    	
		    if(LoginService.singleton().isCurrentLoginUserNotExpired())
		    {
		    	authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		    }
		    	
		    final String authTicketTmp = authTicket;
		    	
		    AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
					@Override
					public void run() {
						try {
							// The response is discarded, and failures are only logged.
							AppService.singleton().getDataService().getWebService().doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
									ServiceSupportUtil.newList("serviceType", "serviceMethod","authTicket"),
									ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.AppPointService","doWeiboTask",authTicketTmp));
						} catch (Exception e) {
							SSLog.e("UserConsumeRankViewService.didFinishGetUMSocialDataInViewController", e.toString(), e);
						}
					}
				});
		}
	}
	
	private void setRightButtonSetting(final int state)
	{
		// Only state 1 sets the share icon and the click handler.
		if (state == 1)
		{
			
			this.initRightBtnForDrawable(this._rightBtn, R.drawable.btn_share_2x);
			
			_rightBtn.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					UserConsumeRankViewService.this.shareButtonClick();
				}
			});
		}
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
					// Closes this page and returns to the previous one.
					UserConsumeRankViewService.this.getThisView().popSelf();
				}
			});
		}
		
	}
	
	private void setTitleSetting(final int state, final String str) {
		// Only state 2 writes the captured title back into the label.
		if (state == 2) {
			this._titleLabelText.setText(str);
		}
	}
}
