/*
 * Drives a prize-wheel lottery screen. It wires the wheel, start button, rules overlay and share
 * service onto views supplied by the hosting controller, and exposes methods that fetch settings,
 * user info, rules and prizes and submit winner details. Each server call runs on the data
 * service's query queue with the current login's auth ticket, which is empty when logged out,
 * posts the raw response XML or an empty string under the given notification name, and changes
 * views only through runOnUiThread. A spin starts the animation first; its start callback calls
 * drawLottery, whose result moves the animation's end angle while the wheel turns, and the end
 * callback hands that result to the page. The prize list must be loaded before a win can be mapped
 * to a wheel slot.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortetor.card360.CommonView.LotteryCommonViewService;
import com.tortetor.card360.CommonView.LotteryWebViewController;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.Util.ImageUtil;
import com.tortetor.card360.Util.MyRotateAnimation;
import com.tortetor.card360.Util.MyStringUtil;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.AppPointConsumeSetting;
import com.tortetor.card360.data.DB.LotteryPrize;
import com.tortetor.card360.data.DB.UserInfo;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.LocalWebView;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LotteryViewService extends LotteryCommonViewService{

	protected TextView _lotteryPointDisp;
    private ImageView _lottery_turntable;
    /**
     * Wheel angles in degrees for each slot; setRotateAnimStop swaps the nothing angle in the
     * animation's end angle for one of these.
     */
    private static int specialDeg = 1;
    private static int nothingDeg = 76;
    private static int thirdDeg = 182;
    private static int secondDeg = 266;
    private static int firstDeg = 326;
    /**
     * Indexed by position in _prizeList: list entry 0 lands on specialDeg, 1 on firstDeg, 2 on
     * secondDeg, 3 on thirdDeg and 4 on nothingDeg, so the order of the server's list decides
     * which slot each prize stops on.
     */
    private static int[] prizeDeg = new int[]{specialDeg,firstDeg,secondDeg,thirdDeg,nothingDeg};
    private MyRotateAnimation rotateAnim;
    private long _startAnimTime;
    protected ImageView _lottery_start;
	protected RelativeLayout _contentLayout;
	protected TextView _ruleText;
	protected RelativeLayout _rulesLayout;
	protected LocalWebView _rulesWebView;
	/**
	 * Last drawLottery response, or an empty string when the server returned nothing; read by the
	 * animation end callback.
	 */
	private String _returnValue;
	/**
	 * Stays null until getLotteryRule receives a non-empty response; doRulesBtnClick passes it on
	 * as it is.
	 */
	protected String _rulesXml;
	/**
	 * These are separate from the parent's same-named fields; viewDidLoad writes the parent's
	 * copies through super.
	 */
	protected int titleState = 0;
	protected int leftState = 0;
	protected int rightState = 0;
	
	private UMSocialService mController;
	private String _content;
	/**
	 * Null until findLotteryPrizeList gets a non-empty response; setRotateAnimStop walks it to
	 * find the won prize's slot.
	 */
	private List<LotteryPrize> _prizeList;
    @Override
	public void viewDidAppear() {
		super.viewDidAppear();
		// shareToWeibo takes its share image from this drawing cache, so the cache has to be
		// enabled before a share is opened.
		_contentLayout.setDrawingCacheEnabled(true);
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_lottery_Show");
	}


	@Override
	public void viewDidLoad(){
		TitleBar titleBar = ((LotteryWebViewController)(this.getThisView())).getTitleBarLayout();
		// The current title text is captured before super.viewDidLoad and applied again afterwards
		// through setTitleSetting.
		String title= titleBar.getTitleTextView().getText().toString();
		// Writing through super sets the parent class's fields, not the same-named ones declared
		// here; both are set before super.viewDidLoad runs.
		super.titleState = 2;
		super.leftState = 1;
		super.viewDidLoad();
		setTitleSetting(title);
		setLeftButtonSetting();
		_lottery_turntable = ((LotteryWebViewController)(this.getThisView())).getLottery_turntable();
		
		rotateAnim = ((LotteryWebViewController)(this.getThisView())).getRotateAnim();
		_lottery_start =  ((LotteryWebViewController)(this.getThisView())).getLottery_start();
		
		_lotteryPointDisp = ((LotteryWebViewController)(this.getThisView())).getLotteryPointDisp();
		
		_lottery_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SSLog.d("onClick","onClick start");
				// Ignores taps while a spin is running: it proceeds only when no animation exists
				// yet, or the animation has not started, or it has ended.
				if(rotateAnim==null||(!rotateAnim.hasStarted()||rotateAnim.hasEnded())){
					SSLog.d("onClick","rotateAnim in");
					onStartBtnClick();
				}
			}
		});
		_ruleText = ((LotteryWebViewController)(this.getThisView())).getRuleText();
		_ruleText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				doRulesBtnClick();
			}
		});
		
		_contentLayout = ((LotteryWebViewController)(this.getThisView())).getContentLayout();
		
		// Full-screen overlay, hidden at first; a tap anywhere on it hides it again. It is added
		// to _contentLayout last, so it is drawn over the wheel.
		_rulesLayout = new RelativeLayout(this.getThisView().getActivity());
        RelativeLayout.LayoutParams rulesLayoutParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,//宽
        		RelativeLayout.LayoutParams.MATCH_PARENT);//高
        _rulesLayout.setLayoutParams(rulesLayoutParams);
        _rulesLayout.setVisibility(RelativeLayout.INVISIBLE);
        _rulesLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Visibility is changed from the UI thread.
				getThisView().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_rulesLayout.setVisibility(RelativeLayout.INVISIBLE);
					}
				});
				
			}
		});
        _rulesWebView = new LocalWebView(this.getThisView().getActivity());
        // 253 x 320 dp converted to pixels with the app's display metrics and centred in the
        // overlay; the transparent background lets the overlay show around the page.
        RelativeLayout.LayoutParams rulesWebViewLayoutParams = new RelativeLayout.LayoutParams(
        		(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 253.0f, CreditCardMateApplication.singleton().getResources().getDisplayMetrics()),
        		(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0f, CreditCardMateApplication.singleton().getResources().getDisplayMetrics()));
        rulesWebViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        _rulesWebView.setLayoutParams(rulesWebViewLayoutParams);
        _rulesWebView.loadLocalPage("lotteryRules.html");
        _rulesWebView.setBackgroundColor(Color.TRANSPARENT);
        _rulesLayout.addView(_rulesWebView);
        _contentLayout.addView(_rulesLayout);
        
        // Share results reach didFinishGetUMSocialDataInViewController through mSnsListener, which
        // viewDidUnload unregisters.
        mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
	    
	    mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA);
        
        mSnsListener = new SocializeListeners.SnsPostListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				SSLog.d("SnsPostListener====onComplete","onComplete====" + String.valueOf(eCode));
				didFinishGetUMSocialDataInViewController(eCode);
			}
		};
		mController.registerListener(mSnsListener);
	}
	
	@Override
	public void viewDidUnload() {
		super.viewDidUnload();
		// Pairs with the registerListener call in viewDidLoad.
		mController.unregisterListener(mSnsListener);
	}
	private SocializeListeners.SnsPostListener mSnsListener;
    
    private void initAnim(){
        // Ten full turns plus the "nothing" slot: 3600 + 76 = 3676 degrees over 10 s. The wheel
        // always starts out aimed at "nothing", and setRotateAnimStop later moves the end angle to
        // the prize that was won.
        rotateAnim = new MyRotateAnimation(0,3600+nothingDeg,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnim.setDuration(10000);
        rotateAnim.setFillAfter(true);
        rotateAnim.setAnimationListener(new Animation.AnimationListener() {
    		@Override
    		public void onAnimationStart(Animation animation) {
    			_startAnimTime = AnimationUtils.currentAnimationTimeMillis();
    			SSLog.d("onAnimationStart","onAnimationStart === " + String.valueOf(_startAnimTime));
    			// _startFlag limits each spin to one server draw; onAnimationEnd clears it so the
    			// next spin can draw again.
    			if(!_startFlag){
    				_startFlag = true;
    				drawLottery();
    			}
    		}
    		
    		@Override
    		public void onAnimationRepeat(Animation animation) {
    			
    		}
    
    		@Override
    		public void onAnimationEnd(Animation animation) {
    			long animTime = AnimationUtils.currentAnimationTimeMillis();
    			SSLog.d("onAnimationEnd","onAnimationEnd === " + String.valueOf(animTime));
    			_startFlag = false;
    			// Hands the draw response, an empty string when the server returned nothing, to
    			// the page's afterDrawLottery script.
    			getThisView().callJavaScript("afterDrawLottery", ServiceSupportUtil.<String>newList(_returnValue));
    		}
    	});
    }
    
    int savedPrizeDeg = 0;
    private boolean _startFlag =false;
    /**
     * Builds a fresh animation for every spin, since the previous one has ended and its end angle
     * may have been moved. The same running check as the button guards direct calls.
     */
    public void onStartBtnClick(){
    	if(rotateAnim==null||(!rotateAnim.hasStarted()||rotateAnim.hasEnded())){
        	initAnim();
    		_lottery_turntable.startAnimation(rotateAnim);
    	}
    }
    
    /**
     * Moves the running spin's end angle onto the won slot. It reads the first comma-separated
     * part of the returnCode node: -20 cancels the spin, -10 keeps the nothing slot, and any other
     * code looks up wonPrizeId in _prizeList. The end angle already includes nothingDeg, so the
     * slot is swapped by subtracting it and adding the target. For list index 2: 3676 - 76 + 266 =
     * 3866 degrees, still ten full turns.
     */
    private void setRotateAnimStop(String returnValue){
    	// Stays at nothingDeg when no prize id in the list matches.
    	int curPrizeDeg =nothingDeg ; 
    	
		if((returnValue==null||"".equals(returnValue))){
			if (rotateAnim.hasStarted()) {
				SSLog.d("rotateAnim====","rotateAnim====nothing");
				float toDeg = rotateAnim.getmToDegrees();
				rotateAnim.setmToDegrees(toDeg);
			}
		}
		String[] returnCodeArray = MyStringUtil.searchNodeInXmlNoNode(returnValue, "returnCode", 0).split(",");
        if("-20".equals(returnCodeArray[0])){
        	SSLog.d("afterDrawLottery=====","afterDrawLottery start");
        	if (rotateAnim.hasStarted()) {
    			SSLog.d("rotateAnim====","rotateAnim====nothing");
				rotateAnim.cancel();
			}
        }else{
        	if("-10".equals(returnCodeArray[0])){
				curPrizeDeg = nothingDeg;
        	}else{
				String wonPrizeId = MyStringUtil.searchNodeInXmlNoNode(returnValue, "wonPrizeId", 0);
				// The first matching entry wins, and its position selects the angle from prizeDeg.
				for (int i = 0; i < _prizeList.size(); i++) {
					LotteryPrize data = _prizeList.get(i);
					SSLog.d("data.getPrizeId()====","data.getPrizeId()==" + data.getPrizeId());
					SSLog.d("wonPrizeId====","wonPrizeId==" + wonPrizeId);
					if(data.getPrizeId().equals(wonPrizeId)){
						SSLog.d("i====","i==" + String.valueOf(i));
						curPrizeDeg =prizeDeg[i];
						break;
					}
				}
        	}
			if (rotateAnim.hasStarted()) {
				SSLog.d("rotateAnim====","rotateAnim====curPrizeDeg");
				float toDeg = rotateAnim.getmToDegrees();
				rotateAnim.setmToDegrees(toDeg - nothingDeg + curPrizeDeg);
				SSLog.d("rotateAnim====","rotateAnim====curPrizeDeg" + " === " + rotateAnim.getmToDegrees());
			}
        }
    }
	
	/**
	 * Fetches the points cost per draw, posts the raw XML, then shows the cost on
	 * _lotteryPointDisp.
	 */
	public void getLotterySetting(final String notification){
		// The auth ticket is read on the calling thread; with no unexpired login, the request is
		// sent with an empty ticket.
		String authTicketTmp = "";
		if(LoginService.singleton().isCurrentLoginUserNotExpired()){
			authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicket = authTicketTmp;
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				try{
					String returnXml = AppService.singleton().getDataService().getWebService().doGet(
							"https://ws.app-service.example/ws/cloudDataService.do",
							ServiceSupportUtil.newList(
											"serviceType",
											"serviceMethod",
											"authTicket"
										),
							ServiceSupportUtil.newList(
							"com.TorteTor.CreditCardMate.ws.service.LotteryService",
							"getLotterySetting",
							authTicket
					    )
					);
					String pricePoint ="";
					if(returnXml != null && returnXml.length() != 0)
					{
						// The raw XML is posted before it is parsed, so listeners still get it if
						// parsing then throws.
						AppService.singleton().getDataService().postNotification(notification,returnXml);
						
						AppPointConsumeSetting data = (AppPointConsumeSetting)XmlDeserializer.stringToObject(returnXml, AppPointConsumeSetting.class);
						{    
							// Thousands separators and no decimals: 12345 becomes 12,345.
							DecimalFormat df = new DecimalFormat("#,##0");

							pricePoint= df.format(data.getPricePoint());
						}
					}else{
						AppService.singleton().getDataService().postNotification(notification,"");
					}
					// An empty response leaves pricePoint empty, so the label shows no number; an
					// exception anywhere skips the label update entirely.
					final String pricePointTmp = pricePoint;
					LotteryViewService.this.getThisView().getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Network work runs on the queue, so the label is set back on the UI
							// thread.
							_lotteryPointDisp.setText("每次抽奖花费" + pricePointTmp + "积分");
						}
					});
				
				}catch(Exception e){
					SSLog.e("LotteryViewService.getLotterySetting",e.toString(),e);
				}
			}
		});
	}
	/**
	 * Fetches the lottery user info and only posts it; nothing is kept here.
	 */
	public void getLotteryUserInfo(final String notification){
		
		String authTicketTmp = "";
		if(LoginService.singleton().isCurrentLoginUserNotExpired()){
			authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicket = authTicketTmp;
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				try{
					String resultXml = AppService.singleton().getDataService().getWebService().doGet(
							"https://ws.app-service.example/ws/cloudDataService.do",
							ServiceSupportUtil.newList(
											"serviceType",
											"serviceMethod",
											"authTicket"
										),
							ServiceSupportUtil.newList(
							"com.TorteTor.CreditCardMate.ws.service.LotteryService",
							"getLotteryUserInfo",
							authTicket
					    )
					);
					if(resultXml != null && resultXml.length() != 0)
					{
						AppService.singleton().getDataService().postNotification(notification,resultXml);
						SSLog.d("getLotteryUserInfo","getLotteryUserInfo ======" + resultXml);
					}else{
						AppService.singleton().getDataService().postNotification(notification,"");
					}
				}catch(Exception e){
					SSLog.e("LotteryViewService.getLotteryUserInfo",e.toString(),e);
					
				}
			}
		});
	}
	/**
	 * Fetches the rules, posts them and keeps a copy in _rulesXml for the rules overlay.
	 */
	public void getLotteryRule(final String notification){
		
		String authTicketTmp = "";
		if(LoginService.singleton().isCurrentLoginUserNotExpired()){
			authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicket = authTicketTmp;
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				try{
					String resultXml = AppService.singleton().getDataService().getWebService().doGet(
							"https://ws.app-service.example/ws/cloudDataService.do",
							ServiceSupportUtil.newList(
											"serviceType",
											"serviceMethod",
											"authTicket"
										),
							ServiceSupportUtil.newList(
							"com.TorteTor.CreditCardMate.ws.service.LotteryService",
							"getLotteryRule",
							authTicket
					    )
					);
					if(resultXml != null && resultXml.length() != 0)
					{
						AppService.singleton().getDataService().postNotification(notification,resultXml);
						// Only a non-empty response replaces the stored rules.
						_rulesXml = resultXml;
					}else{
						AppService.singleton().getDataService().postNotification(notification,"");
					}
				}catch(Exception e){
					SSLog.e("LotteryViewService.getLotteryRule",e.toString(),e);
				}
			}
		});
	}
	
	/**
	 * Loads the prize list. _prizeList is assigned before the notification is posted.
	 */
	public void findLotteryPrizeList(final String notification){
		
		String authTicketTmp = "";
		if(LoginService.singleton().isCurrentLoginUserNotExpired()){
			authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicket = authTicketTmp;
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				try{
					String resultXml = AppService.singleton().getDataService().getWebService().doGet(
							"https://ws.app-service.example/ws/cloudDataService.do",
							ServiceSupportUtil.newList(
											"serviceType",
											"serviceMethod",
											"authTicket"
										),
							ServiceSupportUtil.newList(
							"com.TorteTor.CreditCardMate.ws.service.LotteryService",
							"findLotteryPrizeList",
							authTicket
					    )
					);
					if(resultXml != null && resultXml.length() != 0)
					{
						// Deserialized into a list of LotteryPrize; the list's order fixes each
						// prize's wheel slot through prizeDeg.
						_prizeList = (List<LotteryPrize>)XmlDeserializer.stringToObject(resultXml, ArrayList.class,CreditCardMateApplication.singleton());
						AppService.singleton().getDataService().postNotification(notification,resultXml);
					}else{
						AppService.singleton().getDataService().postNotification(notification,"");
					}
				}catch(Exception e){
					SSLog.e("LotteryViewService.findLotteryPrizeList",e.toString(),e);
				}
			}
		});
	}
	
	/**
	 * Called from the spin's start callback. It asks the server for a draw on the query queue,
	 * broadcasts the result, moves the running spin's end angle through setRotateAnimStop and
	 * stops the controller's waiting spinner. An exception skips both the angle change and the
	 * spinner stop.
	 */
	public void drawLottery(){
		
		final String authTicket;
		String authTicketTmp = "";
		if(LoginService.singleton().isCurrentLoginUserNotExpired()){
			authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		authTicket = authTicketTmp;
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				try{
					String resultXml = AppService.singleton().getDataService().getWebService().doGet(
							"https://ws.app-service.example/ws/cloudDataService.do",
							ServiceSupportUtil.newList(
											"serviceType",
											"serviceMethod",
											"authTicket"
										),
							ServiceSupportUtil.newList(
							"com.TorteTor.CreditCardMate.ws.service.LotteryService",
							"drawLottery",
							authTicket
					    )
					);
					if(resultXml != null && resultXml.length() != 0)
					{
						// The broadcast carries the response under the key result, or an empty
						// string on an empty response.
						CreditCardMateApplication.singleton().sendWrappedLocalBroadcast("NOTIFICATION_NAME_LOTTERY_START",resultXml,"result");
						// Kept for onAnimationEnd, which passes it to the page.
						_returnValue = resultXml;
						SSLog.d("LotteryViewService.drawLottery","LotteryViewService.drawLottery NOTIFICATION_NAME_LOTTERY_START");
						// UserInfoUpdated is posted only after a non-empty draw response.
						AppService.singleton().getDataService().postNotification("UserInfoUpdated", "");
					}else{
						CreditCardMateApplication.singleton().sendWrappedLocalBroadcast("NOTIFICATION_NAME_LOTTERY_START","","result");
						_returnValue = "";
					}
					// Runs on the worker thread while the 10 s spin is still turning, so the new
					// end angle takes effect before the wheel stops.
					setRotateAnimStop(_returnValue);
					((LotteryWebViewController)(getThisView())).stopWaitingSpinnerAnimating();
				}catch(Exception e){
					SSLog.e("LotteryViewService","drawLottery",e);
				}
			}
		});
		
		
	}
	
	/**
	 * Sends the winner's name, phone and address for one prize-history entry through the server's
	 * updatePrizeOfRealGoodsUserInfo method and posts the reply.
	 */
	public void updatePrizeInfo(final String prizeHistId,final String userName,final String phoneNum,final String address,final String notification){
		
		String authTicketTmp = "";
		if(LoginService.singleton().isCurrentLoginUserNotExpired()){
			authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicket = authTicketTmp;
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				try{
					String resultXml = AppService.singleton().getDataService().getWebService().doGet(
							"https://ws.app-service.example/ws/cloudDataService.do",
							ServiceSupportUtil.newList(
											"serviceType",
											"serviceMethod",
											"authTicket",
											"prizeHistId",
											"userName",
											"phoneNum",
											"address"
										),
							ServiceSupportUtil.newList(
							"com.TorteTor.CreditCardMate.ws.service.LotteryService",
							"updatePrizeOfRealGoodsUserInfo",
							authTicket,
							prizeHistId,
							userName,
							phoneNum,
							address
					    )
					);
					if(resultXml != null && resultXml.length() != 0)
					{
						AppService.singleton().getDataService().postNotification(notification,resultXml);
					}else{
						
						AppService.singleton().getDataService().postNotification(notification,"");
					}
				}catch(Exception e){
					SSLog.e("LotteryViewService.updatePrizeInfo",e.toString(),e);
				}
			}
		});
	}
	
	/**
	 * Does nothing unless checkLogin reports a logged-in user; any exception is logged and the
	 * share panel is not opened.
	 */
	public void shareToWeibo(final String awardsLevel,final String awardsName){
		try{
		Boolean isAlreadyLogin = LoginService.singleton().checkLogin((CommonWebViewController)getThisView());
		if (isAlreadyLogin){
			UserInfo userInfo = LoginService.singleton().findUserInfoByUserId(LoginService.singleton().getCurrentLoginUser().getUserId());
			final String userNameDisp;
			// Uses the stored user name, falling back to the id part of the login id when the
			// record or its name is null or empty.
			if(userInfo!=null&&userInfo.getUserName()!=null&&userInfo.getUserName().length()!=0){
				userNameDisp = userInfo.getUserName();
			}else{
				userNameDisp = LoginService.getIdPartOfLoginId(LoginService.singleton().getCurrentLoginUser().getLoginId());
			}
			getThisView().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The share text is built from the award level and name; the title puts the
					// display name in front, and the body adds the app page URL.
					_content = ObjCStringFormat.stringWithFormat("在“信用卡360”抽奖获得%@，奖品为%@", awardsLevel,awardsName); 
					String appWebUrl = ObjCStringFormat.stringWithFormat("http://www.app-service.example/ws/%@", "creditCard.html");
					String shareTitle = ObjCStringFormat.stringWithFormat("%@%@，邀你一起参与", userNameDisp, _content);
					String shareContent = shareTitle + appWebUrl;
					
					// Drops SMS and email, sets Sina and the WeChat chat and moments handlers, and
					// gives both WeChat handlers shareTitle as their title.
					mController.getConfig().removePlatform(SHARE_MEDIA.SMS,SHARE_MEDIA.EMAIL);
					mController.getConfig().setPlatforms(SHARE_MEDIA.SINA);
					mController.getConfig().setPlatformOrder(SHARE_MEDIA.SINA,SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE);
					
					UMWXHandler wxHandler = mController.getConfig().supportWXPlatform(getThisView().getActivity(),"YOUR_WECHAT_APP_ID", appWebUrl);
					UMWXHandler wxCircleHandler = mController.getConfig().supportWXCirclePlatform(getThisView().getActivity(),"YOUR_WECHAT_APP_ID", appWebUrl);
					
			        wxHandler.setWXTitle(shareTitle);
			        wxCircleHandler.setCircleTitle(shareTitle);
					
					mController.setShareContent(shareContent);
					// A snapshot of the content layout from the drawing cache enabled in
					// viewDidAppear, scaled according to the app's share-image flag.
					Bitmap img = _contentLayout.getDrawingCache();
					Bitmap scaleImg = ImageUtil.scaleImageToShare(img, AppService.singleton().getScaleShareImgFlag());
					mController.setShareMedia(new UMImage(getThisView().getActivity(), scaleImg));

					mController.openShare(getThisView().getActivity(),false);
					
					
				}
			});
			
			
			
		}
		}catch(Exception e){
			SSLog.e("LotteryViewService.shareToWeibo",e.toString(),e);
		}
	}
	
	/**
	 * Called by mSnsListener when a share finishes. Only response code 200 triggers the server's
	 * doWeiboTask call, and its response is ignored.
	 */
	public void didFinishGetUMSocialDataInViewController(int responseCode) {
		
		//根据`responseCode`得到发送结果,如果分享成功
		if(responseCode == 200){
			String authTicketTmp = "";
			if(LoginService.singleton().isCurrentLoginUserNotExpired()){
				authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
			}
			final String authTicket = authTicketTmp;
			AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
				@Override
				public void run() {
					try{
						AppService.singleton().getDataService().getWebService().doGet(
								"https://ws.app-service.example/ws/cloudDataService.do",
								ServiceSupportUtil.newList(
												"serviceType",
												"serviceMethod",
												"authTicket"
											),
								ServiceSupportUtil.newList(
								"com.TorteTor.CreditCardMate.ws.service.AppPointService",
								"doWeiboTask",
								authTicket
						    )
						);
					}catch(Exception e){
						SSLog.e("LotteryViewService.didFinishGetUMSocialDataInViewController",e.toString(),e);
					}
				}
			});
			
			
		}
	}
	/**
	 * Pushes the points purchase page from the UI thread.
	 */
	public void gotoAppPointPurchaseListView(){
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonWebViewController vc = new CommonWebViewController(AppPointPurchaseListViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("AppPointPurchaseList.title"));
				vc.setLocalPage("appPointPurchaseList.html");
				((CommonWebViewController)getThisView()).pushPageView(vc,true);
			}
		});
	}
	/**
	 * Presents, rather than pushes, the registration page from the UI thread.
	 */
	public void gotoRegisterView(){
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonWebViewController vc = new CommonWebViewController(UserRegisterViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("UserRegisterView.title"));
				vc.setLocalPage("userRegister.html");
				//用于临时传递一些参数，可以通过webviewcontroller的getTransitionParam，根据propertyName获取该参数，获取的值的类型依propertyValue为依据。
				vc.setTransitionParam("present", "actionName");
				((CommonWebViewController)getThisView()).presentPageView(vc,true);
			}
		});
	}
	
	
	@Override
	public void gotoBeforeViewService(){
		getThisView().popSelf();
	}
	/**
	 * The back button pops this page, the same as gotoBeforeViewService.
	 */
	private void setLeftButtonSetting(){
		
		_leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				getThisView().popSelf();
				
			}
		});
	}
	private void setTitleSetting(String title){
		_titleLabelText.setText(title);
	}
	/**
	 * Shows the overlay and hands the rules XML to the rules page's doRuleBtnClick script; before
	 * getLotteryRule succeeds that value is null.
	 */
	private void doRulesBtnClick()
	{
		_rulesLayout.setVisibility(RelativeLayout.VISIBLE);
		_rulesWebView.callJavaScript("doRuleBtnClick", ServiceSupportUtil.<String>newList(_rulesXml));
	}

}
