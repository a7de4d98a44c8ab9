/*
 * Backs the native side of the card activity detail page. It sets up the title bar and buttons,
 * and runs activity-detail and favorite requests on the web-service query queue. Each request
 * hands its result back by posting a named notification that carries the response text, or an
 * empty string when the request fails. Navigation methods build new page controllers on the UI
 * thread and push or present them. For sharing, viewDidLoad creates a Umeng social controller and
 * a listener. shareButtonClick checks login and calls the page's onShare script, shareToWeibo
 * configures and opens the share panel, and the listener reports a successful share to the server.
 * viewDidLoad must run before viewDidAppear and viewDidUnload, because they use rightState,
 * mController and mSnsListener, which it sets.
 */
package com.tortetor.card360.ViewService;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.R;
import com.tortetor.card360.Util.ImageUtil;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.WebSiteViewController;
import com.tortetor.card360.data.View.FilterViewData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.datacore.SqliteUtilException;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.WebManager;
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

import java.io.File;

public class CardActivityDetailViewService extends CommonViewService {
		
	@Override
	public void viewDidAppear(){
	    super.viewDidAppear();
							
	    // rightState was set to 1 in viewDidLoad, so each appearance reinstalls the share icon and
	    // its click listener, replacing the one set on an earlier appearance.
	    setRightButtonSetting(rightState);	
	    
	    // Records one analytics event per appearance, keyed by the page's event id.
	    MobclickAgent.onEvent(this.getThisView().getActivity(), "F_cardActivityDetail_Show");
	}

	@Override
	public void viewDidLoad(){
				
		// The title shown in the title bar's text view is captured before super.viewDidLoad()
		// runs, then copied into _titleLabelText by setTitleSetting.
		TitleBar titleBar = ((CommonWebViewController)this.getThisView()).getTitleBarLayout();
        String title = titleBar.getTitleTextView().getText().toString();
		// The state fields are assigned before super.viewDidLoad(). State 2 selects the label
		// branch of setTitleSetting, and state 1 selects the back and share handlers.
		titleState = 2;
		leftState = 1;
		rightState = 1;
		
		super.viewDidLoad();
		
		setTitleSetting(titleState, title);
        setLeftButtonSetting(leftState);
				
	    // 新建UMSocialService对象
        mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
        
        // 设置分享平台的列表顺序
        mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA);
        
        // onStart does nothing; onComplete forwards only the response code, and the platform and
        // entity are dropped.
        mSnsListener = new SocializeListeners.SnsPostListener() {
              @Override
              public void onStart() {
              }
              @Override
              public void onComplete(SHARE_MEDIA platform, int eCode,
                            SocializeEntity entity) {
            	  didFinishGetUMSocialDataInViewController(eCode);
              }
        };
        
        // The same listener instance is unregistered in viewDidUnload, so mSnsListener must not be
        // replaced in between or the old one stays registered.
        mController.registerListener(mSnsListener);
	}
	
	@Override
	public void viewDidUnload(){
	    super.viewDidUnload();
	    // Unregisters the listener created in viewDidLoad, so share completions no longer reach
	    // this service after unload.
	    mController.unregisterListener(mSnsListener);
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
                	// Back button closes this page and returns to the one below it in the page
                	// stack.
                	getThisView().popSelf();
                }});
        }
	}
	
	// 右侧按钮的共通处理
	private void setRightButtonSetting(int state){
	    if(state == 1){
	    	// Gives the right button the share icon; the click then goes through the login check
	    	// in shareButtonClick.
	    	initRightBtnForDrawable(this._rightBtn, R.drawable.btn_share_2x);
            this._rightBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                	shareButtonClick();
                }});
	    }
	}
	
	// 取得活动详细信息
	public void searchActivityDetail(final String activityCd, final String notification){			
		
	    // With no unexpired login the request is still sent, carrying an empty authTicket instead
	    // of being skipped.
	    String authTicket = "";
	    if(LoginService.singleton().isCurrentLoginUserNotExpired()){
            authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
        }
        
		String cityCd = "";
		// cityCd comes from the shared activity filter; a null city is sent as an empty value.
		if(FilterViewData.singleton().getActivityFilterData().getCityCd() != null){
		    cityCd = FilterViewData.singleton().getActivityFilterData().getCityCd();
		}
		
		// Final copies let the anonymous Runnable capture values that were reassigned above.
		final String authTicketTmp = authTicket;
		final String cityCdTmp = cityCd;
		
		// The request runs on the query queue, so this method returns at once. Callers learn the
		// outcome only through the notification named by the notification argument.
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable(){

            @Override
            public void run() {
            	
            	String activityDetailXml = null;
            	try{
            		
            		// Parameter names and values are parallel lists matched by position, e.g. the
            		// third name "activityCd" pairs with the third value activityCd.
            		activityDetailXml = AppService.singleton().getDataService().getWebService().doGet(
            							"https://ws.cardapp.example/creditCardMateWS/cloudDataService.do",
            							ServiceSupportUtil.newList("serviceType", "serviceMethod", "activityCd", "cityCd", "authTicket"),
            							ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.ActivityService", "getActivityDetail", activityCd, cityCdTmp, authTicketTmp));
            		
            	}catch(Exception e){
            		SSLog.e("CardActivityDetailViewService.searchActivityDetail", e.toString(), e);
            	}
            	
            	// Exactly one notification is posted per call. It carries the response text when
            	// non-empty; a null result (after an exception) or an empty response both post "",
            	// so observers must treat "" as failure.
            	if(activityDetailXml != null && activityDetailXml.length() != 0){
            		AppService.singleton().getDataService().postNotification(notification, activityDetailXml);
	        	}else{
	        		AppService.singleton().getDataService().postNotification(notification, "");
	        	}			
            	
            }});
	}
	
	// 设置收藏
	public void addFavorite(final String activityCd, final String notification){
		
		String authTicket = "";
		if(LoginService.singleton().isCurrentLoginUserNotExpired()){
		    authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		
		final String authTicketTmp = authTicket;
		
		// Same queue-and-notify pattern as searchActivityDetail, with the outcome delivered only
		// through the notification.
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable(){

            @Override
            public void run() {
            	
            	String returnValue = null;
            	try{
            		
            		// dataType is sent as "0" with the activity code as dataId;
            		// CardShopDetailViewService.addFavorite sends "1" with a shop code to the same
            		// service method.
            		returnValue = AppService.singleton().getDataService().getWebService().doGet(
            									"https://ws.cardapp.example/creditCardMateWS/cloudDataService.do",
            									ServiceSupportUtil.newList("serviceType", "serviceMethod", "authTicket", "dataType", "dataId"),
            									ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.UserFavoriteService", "doFavorite", authTicketTmp, "0", activityCd));
            		
            	}catch(Exception e){
            		SSLog.e("CardActivityDetailViewService.addFavorite", e.toString(), e);
            	}
            	
            	// A failed or empty response posts "", so the page cannot tell an exception from
            	// an empty reply.
            	if(returnValue != null && returnValue.length() != 0){
            		AppService.singleton().getDataService().postNotification(notification, returnValue);
	        	}else{
	        		AppService.singleton().getDataService().postNotification(notification, "");
	        	}     
            	
            }});
	}

	/********************************************************分享********************************************************/
	    
	private UMSocialService     mController;    
	    
	/**
	 * Created and registered in viewDidLoad; its onComplete is the only caller of
	 * didFinishGetUMSocialDataInViewController.
	 */
	private SocializeListeners.SnsPostListener     mSnsListener;
	    
	/**
	 * 分享操作
	 */
	private void shareButtonClick(){
		try{
			// checkLogin receives this page's controller and reports whether a user is logged in;
			// when it returns false this method does nothing more.
			boolean isAlreadyLogin = LoginService.singleton().checkLogin((CommonWebViewController)this.getThisView());
			if(isAlreadyLogin){
					// js回调                                    		                
        		this.getThisView().callJavaScript("onShare", null);
			}
		
		}catch(Exception e){
			// Any exception from the login check or the script call is logged and swallowed, so
			// the button click never throws.
			SSLog.e("CardActivityDetailViewService.shareButtonClick", e.toString(), e);
		}				
	}
	
	// 跳转到网站
	public void gotoWebsite(final String websiteUrl){
		
		// Page creation and presentation are posted to the UI thread, because Android views may
		// only be touched there.
		this.getThisView().getActivity().runOnUiThread(new Runnable(){

            @Override
            public void run() {
            	// The website page is presented over this one rather than pushed onto the stack,
            	// with its title looked up by text key.
            	WebSiteViewController websiteViewController = new WebSiteViewController();
            	websiteViewController.setTitle(AppService.singleton().getTextByKey("Website.title"));
            	websiteViewController.setUrl(websiteUrl);
            	((CommonWebViewController)getThisView()).presentPageView(websiteViewController,true);
            }});
	}
	
    // 跳转到卡商列表
	public void gotoCardShopListByActivity(final String activityCd){
        
        this.getThisView().getActivity().runOnUiThread(new Runnable(){

            @Override
            public void run() {
                
                // The new page is bound to the service named by CardShopViewService's simple class
                // name and loads the local cardShopList.html.
                CommonWebViewController vc = new CommonWebViewController(CardShopViewService.class.getSimpleName());
                vc.setTitle(
                		AppService.singleton().getTextByKey("CardShop.title"));
                
                vc.setLocalPage("cardShopList.html");
                
                // Display flag "1" plus the activity code are passed to the shop list as
                // transition parameters.
                vc.setTransitionParam("1", "cardShopListDispFlag");
                vc.setTransitionParam(activityCd, "activityCd");
                
                ((CommonWebViewController)getThisView()).pushPageView(vc,true);
        
        }});
	}
	
	// 跳转到卡商列表
    public void gotoCardShopListByActivityBrand(final String activityCd, final String brandCd){
        
        this.getThisView().getActivity().runOnUiThread(new Runnable(){

            @Override
            public void run() {
                
                CommonWebViewController vc = new CommonWebViewController(CardShopViewService.class.getSimpleName());
                vc.setTitle(
                		AppService.singleton().getTextByKey("CardShop.title"));
                
                vc.setLocalPage("cardShopList.html");
                
                vc.setTransitionParam("1", "cardShopListDispFlag");
                vc.setTransitionParam(activityCd, "activityCd");
                // Same as gotoCardShopListByActivity, plus brandCd to narrow the list by brand as
                // well.
                vc.setTransitionParam(brandCd, "brandCd");
                
                ((CommonWebViewController)getThisView()).pushPageView(vc,true);
        
        }});
    }
    
    // 分享操作
    public void shareToWeibo(final String activityCd, final String activityName, final String picId)throws SqliteUtilException{
        
    	// All share setup runs on the UI thread, so this method returns before the share panel
    	// opens.
    	this.getThisView().getActivity().runOnUiThread(new Runnable(){

            @Override
            public void run() {
                
            	// 微博中的链接
            	String shareUrl = ObjCStringFormat.stringWithFormat("http://www.cardapp.example/creditCardMateWS/%@", ObjCStringFormat.stringWithFormat("cardActivityDetail.html?activityCd=%@", activityCd));
            	
            	// The two %@ slots are filled in order with activityName and shareUrl to build the
            	// text posted with the share.
            	String shareContentWeibo = ObjCStringFormat.stringWithFormat("%@\uff0c\u4e86\u89e3\u8be6\u60c5\u70b9\u51fb%@", activityName, shareUrl);
            	
            	// 本地图片名
                String imgLocalPath = WebManager.getWebController().getWebRootDirPath() + File.separator + "res" + File.separator + picId;
            	
                // These config calls change the shared mController configuration. The platform
                // order set here replaces the one set in viewDidLoad for later shares too.
                mController.getConfig().removePlatform(SHARE_MEDIA.SMS,SHARE_MEDIA.EMAIL);

                // Limits the panel's platform list to SINA through setPlatforms; the WeChat
                // handlers below add WEIXIN and WEIXIN_CIRCLE.
                mController.getConfig().setPlatforms(SHARE_MEDIA.SINA);
                
                // 设置分享平台的列表顺序
                mController.getConfig().setPlatformOrder(SHARE_MEDIA.SINA,SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE);
                
                // 分享到微信及朋友圈的链接
                UMWXHandler wxHandler = mController.getConfig().supportWXPlatform(CardActivityDetailViewService.this.getThisView().getActivity(),"YOUR_WEIXIN_APP_ID",shareUrl);
                // Both WeChat handlers link to the same shareUrl, and the next two lines title
                // them with the activity name.
                UMWXHandler wxCircleHandler = mController.getConfig().supportWXCirclePlatform(CardActivityDetailViewService.this.getThisView().getActivity(), "YOUR_WEIXIN_APP_ID", shareUrl);
                wxHandler.setWXTitle(activityName);
                wxCircleHandler.setCircleTitle(activityName); 
                
                // 设置分享内容和图片
                mController.setShareContent(shareContentWeibo);                
                // The image is read from the web root's res folder, e.g. picId "a.png" gives
                // webRoot/res/a.png, then scaled by ImageUtil according to the app's share-image
                // flag.
                mController.setShareMedia(new UMImage(getThisView().getActivity(),ImageUtil.scaleImageToShare(imgLocalPath,AppService.singleton().getScaleShareImgFlag())));
                                
                // Opens the share panel for the current activity; completion arrives later through
                // mSnsListener.
                mController.openShare(getThisView().getActivity(), false);                        
        }});
    }
    
    // 分享成功后通知服务器
    private void didFinishGetUMSocialDataInViewController(int responseCode) { 
        // Only code 200 reports the share to the server; any other code is ignored without
        // logging.
        if (responseCode == 200) { 
            
            String authTicket = "";
            if(LoginService.singleton().isCurrentLoginUserNotExpired()){
                authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
            }

            final String authTicketTmp = authTicket;
            
            // Fire-and-forget request: the response is discarded and no notification is posted, so
            // failures are only logged.
            AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable(){

                @Override
                public void run() {
                    
                    try{
                        
                        AppService.singleton().getDataService().getWebService().doGet(
                                                            "https://ws.cardapp.example/creditCardMateWS/cloudDataService.do",
                                                            ServiceSupportUtil.newList("serviceType", "serviceMethod", "authTicket"),
                                                            ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.AppPointService", "doWeiboTask", authTicketTmp));
                        
                    }catch(Exception e){
                        SSLog.e("CreditCardCalendarViewService.searchBillCalendarDay", e.toString(), e);
                    }   
                    
                }});
        }
    }
    
    // 发送短信
    public void sendSms(String smsCode, String smsTelNum){
        // ACTION_SENDTO with an smsto: URI opens a compose screen with the number and the sms_body
        // text filled in; the user still has to send it.
        Uri smsToUri = Uri.parse("smsto:"+smsTelNum);
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", smsCode);
        this.getThisView().getActivity().startActivity(intent);
    }
    
    // 拨打电话
    public void makePhoneCall(String tel){
        
        Uri uri = Uri.parse("tel:" + tel);
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call
        // itself.
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        this.getThisView().getActivity().startActivity(intent);
    }
    
    // 注册页跳转
    public void gotoRegisterView(){
       
       this.getThisView().getActivity().runOnUiThread(new Runnable(){

           @Override
           public void run() {
               
               // Opens the registration page on the UI thread, presented modally rather than
               // pushed.
               CommonWebViewController vc = new CommonWebViewController(UserRegisterViewService.class.getSimpleName());
               vc.setTitle(
                       AppService.singleton().getTextByKey("UserRegisterView.title"));
               
               vc.setLocalPage("userRegister.html");
               // actionName "present" is passed to the registration page, matching the
               // presentPageView call below.
               vc.setTransitionParam("present", "actionName");

               ((CommonWebViewController)getThisView()).presentPageView(vc,true);
       
       }});   
    }
}
