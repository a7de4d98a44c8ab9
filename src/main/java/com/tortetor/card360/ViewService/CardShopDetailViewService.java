/*
 * Backs the native side of the card shop detail page. It sets the title and back button, fetches
 * shop details, review data and favorites on the web-service query queue, and returns each result
 * by posting a named notification. That notification carries the response text, or an empty string
 * on failure. viewDidAppear stores the incoming cardShopListDispFlag transition parameter;
 * gotoCardShopListByBrand later reads it to choose the flag for the next list page. The navigation
 * methods build page controllers for map navigation, shop lists, a review website and
 * registration, then push or present them, mostly from the UI thread.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.WebSiteViewController;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.CommonOptionListService;
import com.tortetor.card360.service.GeoLocationService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CardShopDetailViewService extends CommonViewService {
	
	/**
	 * Null until viewDidAppear has run; read on the UI thread by gotoCardShopListByBrand.
	 */
	private String _cardShopListDispFlag;
		
	@Override
	public void viewDidAppear(){
	    super.viewDidAppear();
			
		// Re-read on every appearance from the transition parameters this page was opened with.
		_cardShopListDispFlag = this.getThisView().getTransitionParamByName("cardShopListDispFlag");
		
	    // Records one analytics event per appearance of the shop detail page.
	    MobclickAgent.onEvent(this.getThisView().getActivity(), "F_cardShopDetail_Show");
	}

	@Override
	public void viewDidLoad(){
				
		// The title is captured from the title bar before super.viewDidLoad() and written to
		// _titleLabelText, since titleState is 2.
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
	
	// 取得店舗详细信息
	public void searchShopDetail(final String shopCd, final String activityCd, final String notification){			
		
	    // Without an unexpired login the request is still sent, with an empty authTicket.
	    String authTicket = "";
	    if(LoginService.singleton().isCurrentLoginUserNotExpired()){
            authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
        }
        
		final String authTicketTmp = authTicket;
		
		// Runs on the query queue; this method returns immediately and the result arrives only as
		// a notification.
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable(){

            @Override
            public void run() {
            	
            	String shopDetailXml = null;
            	try{
            		
            		// Name and value lists pair up by position: shopCd, activityCd and authTicket
            		// fill the last three slots.
            		shopDetailXml = AppService.singleton().getDataService().getWebService().doGet(
							            			"https://ws.cardapp.example/creditCardMateWS/cloudDataService.do",
							            			ServiceSupportUtil.newList("serviceType", "serviceMethod", "shopCd", "activityCd", "authTicket"),
							            			ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.ShopService", "searchShopDetail", shopCd, activityCd, authTicketTmp));
            		
            	}catch(Exception e){
            		SSLog.e("CardShopDetailViewService.searchShopDetail", e.toString(), e);
            	}
            	
            	// One notification per call: the text when non-empty, otherwise "" after an
            	// exception or an empty reply.
            	if(shopDetailXml != null && shopDetailXml.length() != 0){
            		AppService.singleton().getDataService().postNotification(notification, shopDetailXml);
	        	}else{
	        		AppService.singleton().getDataService().postNotification(notification, "");
	        	}			
            	
            }});
	}

	// 取得点评信息
	public void searchDianpinInfo(String url, final String notification){			
		
	    List<String> paramNameArray = new ArrayList<String>();
        List<String> paramValueArray = new ArrayList<String>();
        // Whatever getUrlOptions places in the two lists is later sent as the request's parameter
        // names and values, together with the URL it returns.
        final String dianpinUrl = CommonOptionListService.singleton().getUrlOptions(url, paramNameArray, paramValueArray);
        
		// Final aliases so the anonymous Runnable can capture the lists.
		final List<String> paramNameArrayTmp = paramNameArray;
		final List<String> paramValueArrayTmp = paramValueArray;
		
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable(){

            @Override
            public void run() {
            	
            	String result = null;
            	try{
            		
            		// Unlike the other requests, the target URL and parameters come entirely from
            		// the url argument, as processed by getUrlOptions.
            		result = AppService.singleton().getDataService().getWebService().doGet(dianpinUrl, paramNameArrayTmp, paramValueArrayTmp);
            		
            	}catch(Exception e){
            		SSLog.e("CardShopDetailViewService.searchDianpinInfo", e.toString(), e);
            	}
            	
            	// Same contract as the other requests: "" signals failure or an empty reply.
            	if(result != null && result.length() != 0){
            		AppService.singleton().getDataService().postNotification(notification, result);
	        	}else{
	        		AppService.singleton().getDataService().postNotification(notification, "");
	        	}			
            	
            }});
	}
	
	// 设置收藏
	public void addFavorite(final String shopCd, final String notification){
		
		String authTicket = "";
		if(LoginService.singleton().isCurrentLoginUserNotExpired()){
		    authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		
		final String authTicketTmp = authTicket;
		
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable(){

            @Override
            public void run() {
            	
            	String returnValue = null;
            	try{
            		
            		// dataType "1" with the shop code as dataId; the activity page sends "0" with
            		// an activity code.
            		returnValue = AppService.singleton().getDataService().getWebService().doGet(
            										"https://ws.cardapp.example/creditCardMateWS/cloudDataService.do",
            										ServiceSupportUtil.newList("serviceType", "serviceMethod", "authTicket", "dataType", "dataId"),
            										ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.UserFavoriteService", "doFavorite", authTicketTmp, "1", shopCd));
            		
            	}catch(Exception e){
            		SSLog.e("CardShopDetailViewService.addFavorite", e.toString(), e);
            	}
            	
            	// Null or empty results post "", so callers cannot tell a thrown exception from an
            	// empty reply.
            	if(returnValue != null && returnValue.length() != 0){
            		AppService.singleton().getDataService().postNotification(notification, returnValue);
	        	}else{
	        		AppService.singleton().getDataService().postNotification(notification, "");
	        	}     
            	
            }});
	}

	// 导航页跳转
    public void gotoShopMapNavi(final String naviType, final double latitude, final double longitude){
        
        // Builds and pushes the navigation page on the UI thread.
        this.getThisView().getActivity().runOnUiThread(new Runnable(){

            @Override
            public void run() {
                
                CommonWebViewController vc = new CommonWebViewController(CardShopMapNaviViewService.class.getSimpleName());
                vc.setTitle(
                		AppService.singleton().getTextByKey("CardShopMapNavi.title"));
                
                vc.setLocalPage("shopMapNavi.html");
                
                // The start point is the service's last stored location string. The end point is
                // the given latitude and longitude passed through locationBaiduFromMars.
                String startLocation = GeoLocationService.singleton().getLastLocationStrBaidu();
                String endLocation = GeoLocationService.singleton().locationBaiduFromMars(latitude, longitude);
                
                // naviType, startLocation and endLocation reach the navigation page as named
                // transition parameters.
                vc.setTransitionParam(naviType, "naviType");
                vc.setTransitionParam(startLocation, "startLocation");
                vc.setTransitionParam(endLocation, "endLocation");
                
                ((CommonWebViewController)getThisView()).pushPageView(vc,true);
        
        }});   
    }
    
    // 跳转到卡商列表
    public void gotoCardShopListByBrand(final String brandCd){
        
        this.getThisView().getActivity().runOnUiThread(new Runnable(){

            @Override
            public void run() {
                
                CommonWebViewController vc = new CommonWebViewController(CardShopViewService.class.getSimpleName());
                vc.setTitle(
                		AppService.singleton().getTextByKey("CardShop.title"));
                
                vc.setLocalPage("cardShopList.html");
                
                // Passes "1" on only when this page was opened with flag "1"; any other value,
                // including null before viewDidAppear, becomes "2". For example, a null flag gives
                // the new list "2".
                if("1".equals(_cardShopListDispFlag)){
                	vc.setTransitionParam("1", "cardShopListDispFlag");
                }else{
                	vc.setTransitionParam("2", "cardShopListDispFlag");
                }                
                
                // brandCd filters the new shop list by brand.
                vc.setTransitionParam(brandCd, "brandCd");
                
                ((CommonWebViewController)getThisView()).pushPageView(vc,true);
        
        }});
    }
    
    // 跳转到点评首页
    public void gotoDianpinWebsite(final String websiteUrl){
        
        // Unlike the other navigation methods, this one builds and presents the page on the
        // calling thread, so it must be called on the UI thread.
        WebSiteViewController websiteViewController = new WebSiteViewController();
        websiteViewController.setTitle(AppService.singleton().getTextByKey("DianpinWebsite.title"));
        websiteViewController.setUrl(websiteUrl);
        ((CommonWebViewController)getThisView()).presentPageView(websiteViewController,true);
    }
    
    // 注册页跳转
    public void gotoRegisterView(){
       
       this.getThisView().getActivity().runOnUiThread(new Runnable(){

           @Override
           public void run() {
               
               // Opens the registration page presented modally, with actionName "present".
               CommonWebViewController vc = new CommonWebViewController(UserRegisterViewService.class.getSimpleName());
               vc.setTitle(
                    AppService.singleton().getTextByKey("UserRegisterView.title"));
               
               vc.setLocalPage("userRegister.html");
               vc.setTransitionParam("present", "actionName");

               ((CommonWebViewController)getThisView()).presentPageView(vc,true);
       
       }});   
    }

}
