/*
 * Backs the check-in page: it sets up the title and back button, registers a share listener with
 * the Umeng social service, and serves the script's calls to load check-in data, check in, share
 * and open registration. Each web request runs on the shared query queue with the login ticket,
 * which is empty when no unexpired user is logged in. Replies are posted under the caller's
 * notification name, raw or as an empty string. Sharing captures the web view's drawing cache,
 * which viewDidAppear enables. A finished share with code 200 sends a further request to award
 * points.
 */
package com.tortetor.card360.ViewService;

import android.graphics.Bitmap;
import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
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

import java.util.List;

public class CheckInViewService extends CommonViewService {
	/**
	 * Created in viewDidLoad; shareToWeibo and viewDidUnload both use it, so neither may run
	 * before the page has loaded.
	 */
	private UMSocialService mController;
	/**
	 * Kept in a field so the same instance can be unregistered in viewDidUnload.
	 */
	private SocializeListeners.SnsPostListener mSnsListener;
	/**
	 * Written and read only inside the UI-thread Runnable of shareToWeibo.
	 */
	private String _content;
	
	@Override
	public void viewDidAppear() {
		// After the base call the web view's drawing cache is enabled on every appearance;
		// shareToWeibo takes its screenshot from that cache.
		super.viewDidAppear();
		
		//开启webview绘制缓存，用于截屏分享
    	this.getThisView().getWebView().setDrawingCacheEnabled(true);
    
    	MobclickAgent.onEvent(this.getThisView().getActivity(), "F_checkIn_Show");
	}
	
	@Override
	public void viewDidLoad() {
		// The title text is read before super.viewDidLoad and reapplied afterwards; no right
		// button state is set on this page.
		TitleBar titleBar = ((CommonWebViewController)this.getThisView()).getTitleBarLayout();
		String title = titleBar.getTitleTextView().getText().toString();
		
		this.titleState = 2;
		this.leftState = 1;
		
	    super.viewDidLoad();

	    this.setTitleSetting(this.titleState, title);
	    this.setLeftButtonSetting(this.leftState);
	    
	    //实例化UMSocialService对象
	    mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
	    
	    //设置分享列表顺序
	    mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA);
	    //设置分享监听器
	    mSnsListener = new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
				
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
                // eCode is the share result code; only 200 leads to the points request.
                SSLog.d("SnsPostListener====onComplete", "onComplete====" + String.valueOf(eCode));
    			CheckInViewService.this.didFinishGetUMSocialDataInViewController(eCode);
			}
		};
		// Registered once per load and removed in viewDidUnload with the same listener object.
		mController.registerListener(mSnsListener);
	}
	
	@Override
	public void viewDidUnload() {
		// Unregistering uses mController from viewDidLoad, so the order load then unload must
		// hold.
		super.viewDidUnload();
		mController.unregisterListener(mSnsListener);
	}
	
	//检索用户签到数据
	public void searchUserCheckInData(final String notification){
		//取得登陆用户票据
		String authTicketTmp = "";
		// An absent or expired login leaves the ticket empty, and the request is still sent with
		// it.
		if(LoginService.singleton().isCurrentLoginUserNotExpired()) {
			authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicket = authTicketTmp;
		
		//多线程实现
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				try {
					//构建URL
					String urlStr = "https://ws.cardservice.example/cardServiceWS/cloudDataService.do";
					//构建请求参数_名称
					List<String> paramNameList = ServiceSupportUtil.newList(new String[]{
					    "serviceType",
					    "serviceMethod",
					    "authTicket"});
					//构建请求参数_数值
					List<String> paramValueList = ServiceSupportUtil.newList(new String[]{
					     "com.TorteTor.CreditCardMate.ws.service.AppPointService",
					     "searchUserCheckInData",
					     authTicket
					});
					//请求WebService
					String returnXml =  AppService.singleton().getDataService().getWebService().doGet(urlStr, paramNameList, paramValueList);
					// A null or empty reply posts ""; otherwise the raw reply string is posted
					// unparsed for the page to read. An exception posts nothing.
					if(returnXml == null || returnXml.length() == 0){
						//发送空消息
						AppService.singleton().getDataService().postNotification(notification, "");
					}
					else {
						//发送通知
						AppService.singleton().getDataService().postNotification(notification, returnXml);
					}
				} catch (Exception e) {
					SSLog.e("CheckInViewService.searchUserCheckInData", e.toString(), e);
				}
			}
		});
	}
	
	//签到
	public void checkIn(final String notification){
		//取得登陆用户票据
		String authTicketTmp = "";
		if(LoginService.singleton().isCurrentLoginUserNotExpired()) {
			authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicket = authTicketTmp;
		
		//多线程实现
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				try {
					//构建URL
					String urlStr = "https://ws.cardservice.example/cardServiceWS/cloudDataService.do";
					//构建请求参数_名称
					List<String> paramNameList = ServiceSupportUtil.newList(new String[]{
					    "serviceType",
					    "serviceMethod",
					    "authTicket"});
					//构建请求参数_数值
					List<String> paramValueList = ServiceSupportUtil.newList(new String[]{
					     "com.TorteTor.CreditCardMate.ws.service.AppPointService",
					     "checkIn",
					     authTicket
					});
					//请求WebService
					String returnXml =  AppService.singleton().getDataService().getWebService().doGet(urlStr, paramNameList, paramValueList);
					// The reply is always posted first; if it also starts with "0,", a
					// UserInfoUpdated notification with an empty payload follows so listeners
					// reload user data.
					if(returnXml == null || returnXml.length() == 0){
						//发送空消息
						AppService.singleton().getDataService().postNotification(notification, "");
					}
					else {
						//发送通知
						AppService.singleton().getDataService().postNotification(notification, returnXml);
						
						//处理
						if("0,".equals(returnXml.substring(0, 2))) {
							//签到更新了用户数据，所以需要重新取得
							AppService.singleton().getDataService().postNotification("UserInfoUpdated", "");
						}
					}
				} catch (Exception e) {
					SSLog.e("CheckInViewService.searchUserCheckInData", e.toString(), e);
				}
			}
		});
	}
	
	//分享到微博
	public void shareToWeibo(final String checkinPoint){
		// The share is built only when checkLogin returns true; all share setup is posted to the
		// UI thread.
		try{
			//检查登陆
			boolean isAlreadyLogin = LoginService.singleton().checkLogin((CommonWebViewController)this.getThisView());
			if(isAlreadyLogin) {
				this.getThisView().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run(){
						//构建微博分享内容
						_content = "我在“信用卡360”签到成功，获得%@积分";
						// The content, title and page link are each built by filling %@ through
						// ObjCStringFormat, with the check-in points going into the content text.
						_content = ObjCStringFormat.stringWithFormat(_content, checkinPoint);
						
						//appUrl
						String appUrl = "creditCard.html";
						String wappUrl = "http://www.cardservice.example/cardServiceWS/%@";
						String appWebUrl = ObjCStringFormat.stringWithFormat(wappUrl, appUrl);
						
						//构建标题
						String title = ObjCStringFormat.stringWithFormat("%@，邀你一起参与", _content);
						//构建微信朋友圈文案
						String contentCircle = title + appWebUrl;
						 
						//设置分享平台
						mController.getConfig().removePlatform(SHARE_MEDIA.SMS,SHARE_MEDIA.EMAIL);
						// SMS and EMAIL are removed and the platform list is set to
						// SHARE_MEDIA.SINA; the two WEIXIN platforms are added through the
						// handlers below, both linking to appWebUrl.
						mController.getConfig().setPlatforms(SHARE_MEDIA.SINA);
						mController.getConfig().setPlatformOrder(SHARE_MEDIA.SINA,SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE);
					
						//配置分享参数
						// 添加微信
						UMWXHandler wxHandler = mController.getConfig().supportWXPlatform(CheckInViewService.this.getThisView().getActivity(), "YOUR_WX_APP_ID", appWebUrl);
						// 支持微信朋友圈
						UMWXHandler wxCircleHandler = mController.getConfig().supportWXCirclePlatform(CheckInViewService.this.getThisView().getActivity(),"YOUR_WX_APP_ID",appWebUrl);
						// Both WEIXIN handlers show the same title, which is the check-in text
						// followed by the invitation.
						wxHandler.setWXTitle(title);
						wxCircleHandler.setCircleTitle(title);
						
						//截屏
						Bitmap img = CheckInViewService.this.getThisView().getWebView().getDrawingCache();
						// The screenshot is scaled with the app's share flag before it becomes the
						// share image; it depends on viewDidAppear having enabled the cache.
						Bitmap scaleImg = ImageUtil.scaleImageToShare(img, AppService.singleton().getScaleShareImgFlag());

						//设置分享内容
						mController.setShareContent(contentCircle);
						//设置分享图片
						mController.setShareMedia(new UMImage(CheckInViewService.this.getThisView().getActivity(), scaleImg));
						//打开分享面板
						mController.openShare(CheckInViewService.this.getThisView().getActivity(), false);
					}
				});
			}
		}
		catch(Exception e){
			SSLog.e("CheckInViewService.shareToWeibo", e.toString(), e);
		}
	}
	
	//分享微博完成，给微博分享加积分
	public void didFinishGetUMSocialDataInViewController(int responseCode) {
		//微博分享成功，加积分
		if(responseCode == 200) {
			//取得登陆用户票据
			String authTicketTmp = "";
			// Awards points only for code 200, with the same empty-ticket fallback as the other
			// requests.
			if(LoginService.singleton().isCurrentLoginUserNotExpired()) {
				authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
			}
			final String authTicket = authTicketTmp;
			
			// The reply is ignored and no notification is posted, so the page is not told the
			// outcome.
			AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
				@Override
				public void run() {
					try{
						//构建URL
						String urlStr = "https://ws.cardservice.example/cardServiceWS/cloudDataService.do";
						//构建请求参数_名称
						List<String> paramNameList = ServiceSupportUtil.newList(new String[]{
						    "serviceType",
						    "serviceMethod",
						    "authTicket"});
						//构建请求参数_数值
						List<String> paramValueList = ServiceSupportUtil.newList(new String[]{
						     "com.TorteTor.CreditCardMate.ws.service.AppPointService",
						     "doWeiboTask",
						     authTicket
						});
						//请求WebService
						AppService.singleton().getDataService().getWebService().doGet(urlStr, paramNameList, paramValueList);
						
						//成功不通知
					}
					catch(Exception e){
						SSLog.e("CheckInViewService.didFinishGetUMSocialDataInViewController", e.toString(), e);
					}
				}
			});
		}
	}
	
	//跳转到注册界面
	public void gotoRegisterView() {
		// Navigation is done inside runOnUiThread; the register page is opened with
		// presentPageView rather than pushPageView and gets actionName "present".
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run(){
				//跳转到注册界面
				CommonWebViewController vc = new CommonWebViewController(UserRegisterViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("UserRegisterView.title"));
		    	vc.setLocalPage("userRegister.html");
		    	vc.setTransitionParam("present", "actionName");
		    	((CommonWebViewController)CheckInViewService.this.getThisView()).presentPageView(vc, true);
			}
		});
	}
	
	//设置左键
	private void setLeftButtonSetting(int state) {
		if(state == 1) {
			_leftBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The back button closes this page through popSelf.
					CheckInViewService.this.getThisView().popSelf();
				}
			});
		}
	}
	
	//设置标题
	private void setTitleSetting(int state, String title) {
		//静态标题
		if(state == 2) {
			// viewDidLoad sets titleState to 2, so this static label is the only title path.
			_titleLabelText.setText(title);
		}
	}
}
