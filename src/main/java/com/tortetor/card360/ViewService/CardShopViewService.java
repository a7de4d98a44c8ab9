/*
 * Drives the native side of a web-page screen that lists card shops, either filtered by the user
 * or tied to one card activity. The mode comes from the "cardShopListDispFlag" transition
 * parameter read in viewDidAppear, and searchShop reads it again later, so it must be read before
 * any search runs. Shop and ad queries run on the shared web-service queue, and their XML results
 * come back through postNotification under a name the caller passes in. Filter choices live in the
 * FilterViewData singleton, which the title search field, the filter screen and the broadcast
 * receiver all update. Every change of screen is posted to the UI thread before it pushes or
 * presents a controller.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.WebSiteViewController;
import com.tortetor.card360.data.DB.UserInfo;
import com.tortetor.card360.data.View.FilterViewData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.CommonOptionListService;
import com.tortetor.card360.service.GeoLocationService;
import com.tortetor.card360.service.LoginService;
import com.tortetor.card360.service.SaveAppInfoService;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CardShopViewService extends CommonViewService {
	
	/**
	 * Registered in viewDidLoad and unregistered in viewDidUnload, so the two calls must stay
	 * paired on the same activity.
	 */
	private CardShopReceiver _broadcastReceiver = null;
	
	/**
	 * "1" or "2" marks a list opened for one activity, where "1" takes its city from the activity
	 * filter and "2" from the shop filter; any other value, null included, means the free shop
	 * search.
	 */
	private String _cardShopListDispFlag;
	private String _activityCd;
	private String _brandCd;
	private String _bankType;
	
	/**
	 * Runs each time the screen shows, so the title bar and the transition parameters are set up
	 * again on every return to this screen.
	 */
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		
		setTabBarVisible();
		setGestureActionOverride(true);
		
		
		
		// The flag is read before searchShop can run, because the page's scripts are started at
		// the end of this method.
		_cardShopListDispFlag = this.getThisView().getTransitionParamByName("cardShopListDispFlag");
		if ("1".equals(_cardShopListDispFlag) || "2".equals(_cardShopListDispFlag)) {
			_activityCd = this.getThisView().getTransitionParamByName("activityCd");
			_brandCd = this.getThisView().getTransitionParamByName("brandCd");
			_bankType = this.getThisView().getTransitionParamByName("bankType");
			// State 1 turns the left button into a back button that pops this screen; see
			// setLeftButtonSetting.
			leftState = 1;
			super.addTitleLeftBtn(leftState);
			
			//设置标题栏左按钮
			setLeftButtonSetting(leftState, AppService.singleton().getTextByKey("CardShop.navi.leftBtn.title"));
			
			//隐藏标题栏右按钮
			if(this.rightState == 2) {
				// rightState was set to 2 in viewDidLoad, so in the activity modes the filter text
				// button is hidden rather than given a listener.
				_rightTextView.setVisibility(View.INVISIBLE);		
			}
		}

		// The activity query in searchShop sends these three values as request parameters, so a
		// missing transition parameter becomes an empty string rather than null.
		if (this._activityCd == null) {
			this._activityCd = "";
		}
		if (this._brandCd == null) {
			this._brandCd = "";
		}
		if (this._bankType == null) {
			this._bankType = "";
		}
		
		// Free-search mode: the centre of the title bar becomes a search field (state 1), while
		// the left and right buttons keep state 2 from viewDidLoad and open the map and the
		// filter.
		if (!"1".equals(_cardShopListDispFlag) && !"2".equals(_cardShopListDispFlag)) {
			titleState = 1;
			addTitleCenterView(titleState);
			
			//设置标题输入框内容
			setTitleSetting(titleState, "");
			//设置标题栏左按钮
			setLeftButtonSetting(leftState, AppService.singleton().getTextByKey("CardShop.navi.leftBtn.title"));
			
			//设置标题栏右按钮
			setRightButtonSetting(rightState, AppService.singleton().getTextByKey("CardShop.navi.rightBtn.title"));
			
			this.getThisView().callJavaScript("doRefreshFormWhenError", null);
		}
	
		this.getThisView().callJavaScript("getCurrentLoginIdOrTestId", null);
		
		//友盟-- M -- Begin
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_cardShopList_Show");
		//友盟 -- M -- End
	}
	
	/**
	 * The title text is read before super.viewDidLoad because the title views are set up from
	 * titleState, leftState and rightState during that call.
	 */
	@Override
	public void viewDidLoad() {
		TitleBar titleBar = ((CommonWebViewController) this.getThisView()).getTitleBarLayout();
		
		//保存最初的标题
		String title = titleBar.getTitleTextView().getText().toString();
		
		//设置手机的tab和右按钮是否显示
		this.tabBarHidden = false;
		// State 2 means a text label for the title and text buttons on either side; viewDidAppear
		// may later switch the title and the left button to state 1.
		this.titleState = 2	;
		this.leftState = 2;
		this.rightState = 2;
		
		//设置标题栏,左,中,右按钮的显示
		super.viewDidLoad();
		
		//设置标题栏内容
		setTitleSetting(titleState, title);
	
		
		// 通知过滤器
		IntentFilter localBroadcastIntentFilter = new IntentFilter();
		// The filter screen sends this action through the local broadcast manager; see
		// CardShopReceiver for how it is handled.
		localBroadcastIntentFilter.addAction("FilterViewService.notificationNameForFilterSelect");
		this._broadcastReceiver = new CardShopReceiver();
		LocalBroadcastManager.getInstance(getThisView().getActivity()).registerReceiver(this._broadcastReceiver,localBroadcastIntentFilter);
	}
	
	@Override
	public void viewDidUnload() {
		//释放广播
		LocalBroadcastManager.getInstance(getThisView().getActivity()).unregisterReceiver(this._broadcastReceiver);
	}
	
	
	/**
	 * 设置标题输入框内容
	 */
	private void setTitleSetting(int state, String titleLabelText) {
		// State 2 shows plain text; state 1 only adds a search listener and leaves the field
		// empty.
		if (state == 2) {
			_titleLabelText.setText(titleLabelText);
		}
		
		if (state == 1) {
			_titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Either the keyboard's search action or a hardware Enter key starts a search;
					// other actions return false so the default handling still runs.
					if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						// Saves the keyword into the shop filter and asks the page to search
						// again, then hides the keyboard.
						CardShopViewService.this.searchBarSearchButtonClicked(_titleEditText);
						CardShopViewService.this.collapseSoftInputMethod(_titleEditText);
						return true;
					}
					return false;
				}
			});
		}
	}
	
	
	/**
	 * 设置标题栏左按钮
	 */
	private void setLeftButtonSetting(int state, String cancelBtnText) {
		// State 2 makes the left text open the shop map; state 1 makes the left button pop this
		// screen.
		if (state == 2) {
			_leftTextView.setText(cancelBtnText);
			_leftTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nearBtnClick();
				}
			});
		}
		
		if (state == 1) {
			_leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getThisView().popSelf();
				}
			});
		}
	}
	
	
	/**
	 * 设置标题栏右按钮
	 */
	private void setRightButtonSetting(int state, String btnText) {
		if (state == 2) {
			_rightTextView.setText(btnText);
			_rightTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterBtnClick();
				}
			});
		}
	}
	
	
	/**
	 * 过滤按钮点击
	 */
	private void filterBtnClick() {
		// Flag "2" and cleared temporary city fields set up the shared filter data before the
		// filter page opens, so city choices from an earlier visit do not carry over.
		FilterViewData.singleton().setFilterFlag("2");
		FilterViewData.singleton().setCityCdTmp(null);
		FilterViewData.singleton().setCityNameTmp(null);
		
		//调用主线程画面转移
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The controller is named by the simple class name of its view service, which ties
				// filter.html to FilterViewService.
				CommonWebViewController vc = new CommonWebViewController(FilterViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("Filter.title"));
				vc.setLocalPage("filter.html");
				((CommonWebViewController)CardShopViewService.this.getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	
	/**
	 * 附近的控制点击
	 */
	private void nearBtnClick() {
		// 调用主线程画面转移
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same pattern as filterBtnClick: shopMap.html runs with CardShopMapViewService
				// behind it.
				CommonWebViewController vc = new CommonWebViewController(CardShopMapViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("CardShopMap.title"));
				vc.setLocalPage("shopMap.html");
				((CommonWebViewController)CardShopViewService.this.getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	
	/**
	 * 搜索栏搜索按钮点击
	 */
    private void searchBarSearchButtonClicked(EditText searchBar) {
    	String keyword = searchBar.getText().toString();
    	if (keyword == null) {
    		keyword = "";
    	}
    	// Only the keyword changes; the other shop filter values stay as they are for the next
    	// query.
    	FilterViewData.singleton().getShopFilterData().setKeyword(keyword);
		this.getThisView().callJavaScript("doSearchDataWhenFilterDataChanged", null);
    }
	
	
	/**
	 * 取得商店广告图片信息
	 */
	public void searchAdPicture(final String notification) {
		// The city name is read on the calling thread, before the task is queued, so the request
		// uses the city current at call time.
		final String cityNameTmp = SaveAppInfoService.singleton().getCityName();

		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				String adPictureXml = null;
				try {
					adPictureXml = AppService.singleton().getDataService().getWebService().doGet("https://ws.cardservice.example/creditCardMateWS/cloudDataService.do",
							ServiceSupportUtil.newList(new String[] { "serviceType", "serviceMethod", "adType", "cityName" }),
							ServiceSupportUtil.newList(new String[] { "com.TorteTor.CreditCardMate.ws.service.AdPictureService", "searchAdPictureByCityName", "2", cityNameTmp }));
				} catch (Exception e) {
					SSLog.e("CardActivityViewService.searchAdPicture", e.toString(), e);
				}
				// Always posted, even after an exception, in which case the payload is null.
				AppService.singleton().getDataService().postNotification(notification, adPictureXml);
			}
		});
	}
	
	
	/**
	 * 取得商店信息
	 */
	public void searchShop(final int beginIndex, final int pageSize, final String notification) {
		// Free-search mode builds the query from the shop filter; the else branch queries by
		// activity, brand and bank type.
		if (!"1".equals(_cardShopListDispFlag) && !"2".equals(_cardShopListDispFlag)) {
			
			// Each filter value that is null is sent as an empty string.
			String cityCd = "";				//城市编码
			if (FilterViewData.singleton().getShopFilterData().getCityCd() != null) {
				cityCd = FilterViewData.singleton().getShopFilterData().getCityCd();
			}
			
			String areaCd = "";				//区域编码
			if (FilterViewData.singleton().getShopFilterData().getAreaCd() != null) {
				areaCd = FilterViewData.singleton().getShopFilterData().getAreaCd();
			}
			
			String keyword = "";			//搜索关键字
			if (FilterViewData.singleton().getShopFilterData().getKeyword() != null) {
				keyword = FilterViewData.singleton().getShopFilterData().getKeyword();
			}
			
			String busiTypeArray = "";		//商户大类
			if (FilterViewData.singleton().getShopFilterData().getBusiTypeArray() != null) {
				busiTypeArray = FilterViewData.singleton().getShopFilterData().getBusiTypeArray();
				//如果选中的条数等于所有条数,重新把值设置为空给后台
				if (FilterViewData.singleton().getShopFilterData().getBusiTypeArray().split(",").length == CommonOptionListService.singleton().getBusiTypeValueOptions().length) {
					busiTypeArray = "";
				}
			}
			
			String distanceType = "";		//商户距离
			if (FilterViewData.singleton().getShopFilterData().getDistanceType() != null) {
				distanceType = FilterViewData.singleton().getShopFilterData().getDistanceType();
			}
			
			String bankTypeArray = "";		//所属银行
			if (FilterViewData.singleton().getShopFilterData().getBankTypeArray() != null) {
				bankTypeArray = FilterViewData.singleton().getShopFilterData().getBankTypeArray();
				//如果选中的条数等于所有条数,重新把值设置为空给后台
				if (FilterViewData.singleton().getShopFilterData().getBankTypeArray().split(",").length == CommonOptionListService.singleton().getBankTypeValueOptions().length) {
					bankTypeArray = "";
				}
			}
			
			//取得位置情报
			String[] locationArray = GeoLocationService.singleton().getLastLocationStrMars().split(",");
			// The last location string is split on commas; part 0 is sent as latitude and part 1
			// as longitude.
			final String latitude = locationArray[0];
			final String longitude = locationArray[1];
			
			//输入参数TMP
			final String cityCdTmp = cityCd;
			// Final copies so the queued Runnable can capture the values worked out on this
			// thread.
			final String areaCdTmp = areaCd;
			final String keywordTmp = keyword;
			final String busiTypeArrayTmp = busiTypeArray;
			final String distanceTypeTmp = distanceType;
			final String bankTypeArrayTmp = bankTypeArray;
			
			AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
				@Override
				public void run() {
					String shopArrayXml = null;
					try {
						shopArrayXml = AppService.singleton().getDataService().getWebService().doGet("https://ws.cardservice.example/creditCardMateWS/cloudDataService.do", 
											ServiceSupportUtil.newList(new String[] { "serviceType", "serviceMethod", "beginIndex", "pageSize", "cityCd", "areaCd", "keyword", "busiTypeArray", "distanceType", "bankTypeArray", "latitude", "longitude" }),
											ServiceSupportUtil.newList(new String[] { "com.TorteTor.CreditCardMate.ws.service.ShopService", "searchShopByBaiduArea", String.valueOf(beginIndex), String.valueOf(pageSize), cityCdTmp, areaCdTmp, keywordTmp, busiTypeArrayTmp, distanceTypeTmp, bankTypeArrayTmp, latitude, longitude }));
					} catch (Exception e) {
						SSLog.e("CardShopViewService.searchShop", e.toString(), e);
					}
					
					// A failed or empty reply is posted as "" rather than null, so listeners
					// always get a string.
					if (shopArrayXml == null || shopArrayXml.length() == 0) {
						// 消息发送
						AppService.singleton().getDataService().postNotification(notification, "");
					} else {
						// 消息发送
						AppService.singleton().getDataService().postNotification(notification, shopArrayXml);
					}
				}
			});
			
		} else {
			
			//取得位置情报
			String[] locationArray = GeoLocationService.singleton().getLastLocationStrMars().split(",");
			final String latitude = locationArray[0];
			final String longitude = locationArray[1];
			
			String cityCd = "";				//城市编码
			// Flag "1" takes the city from the activity filter data, and flag "2" from the shop
			// filter data.
			if ("1".equals(_cardShopListDispFlag)) {
				if (FilterViewData.singleton().getActivityFilterData().getCityCd() != null) {
					cityCd = FilterViewData.singleton().getActivityFilterData().getCityCd();
				}
			} else {
				if (FilterViewData.singleton().getShopFilterData().getCityCd() != null) {
					cityCd = FilterViewData.singleton().getShopFilterData().getCityCd();
				}
			}
			final String cityCdTmp = cityCd;
			
			AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
				@Override
				public void run() {
					String shopArrayXml = null;
					try {
						// _activityCd, _brandCd and _bankType are read from the fields when the
						// task runs on the queue, not when it is queued.
						shopArrayXml = AppService.singleton().getDataService().getWebService().doGet("https://ws.cardservice.example/creditCardMateWS/cloudDataService.do", 
											ServiceSupportUtil.newList(new String[] { "serviceType", "serviceMethod", "beginIndex", "pageSize", "activityCd", "brandCd", "bankType", "latitude", "longitude", "cityCd" }),
											ServiceSupportUtil.newList(new String[] { "com.TorteTor.CreditCardMate.ws.service.ShopService", "searchShopByActivity", String.valueOf(beginIndex), String.valueOf(pageSize), _activityCd, _brandCd, _bankType, latitude, longitude, cityCdTmp }));
					} catch (Exception e) {
						SSLog.e("CardShopViewService.searchShop", e.toString(), e);
					}
					
					if (shopArrayXml == null || shopArrayXml.length() == 0) {
						// 消息发送
						AppService.singleton().getDataService().postNotification(notification, "");
					} else {
						// 消息发送
						AppService.singleton().getDataService().postNotification(notification, shopArrayXml);
					}
				}
			});
		}
	}
	
	
	/**
	 * 取得商店过滤器数据
	 */
	public void getFilterData(String notification) {
		// Posts the shop filter object itself, not a copy or XML.
		AppService.singleton().getDataService().postNotification(notification, FilterViewData.singleton().getShopFilterData());
	}
	
	
	/**
	 * 更新过滤器所有城市
	 */
	public void updateCityToFilter(String cityCd, String cityName, String notification) {
		FilterViewData.singleton().getShopFilterData().setCityCd(cityCd);
		FilterViewData.singleton().getShopFilterData().setCityName(cityName);
		// Area code and name are cleared together with the city change, so an area picked under
		// the previous city is not sent with the new one.
		FilterViewData.singleton().getShopFilterData().setAreaCd("");
		FilterViewData.singleton().getShopFilterData().setAreaName("");
		AppService.singleton().getDataService().postNotification(notification, FilterViewData.singleton().getShopFilterData());
	}
	
	
	/**
	 * 转到卡活动详细画面
	 */
	public void gotoCardActivityDetailView(String activityCd) {
		CommonWebViewController vc = new CommonWebViewController(CardActivityDetailViewService.class.getSimpleName());
		vc.setTitle(AppService.singleton().getTextByKey("CardActivityDetail.title"));
		vc.setLocalPage("cardActivityDetail.html");
		// Passes the activity code to the detail page as the "activityCd" transition parameter.
		vc.setTransitionParam(activityCd, "activityCd");
		((CommonWebViewController) this.getThisView()).pushPageView(vc, true);
	}
	
	
	/**
	 * 转到卡商户详细画面
	 */	
	public void gotoCardShopDetail(String shopCd, String activityCd) {
		CommonWebViewController vc = new CommonWebViewController(CardShopDetailViewService.class.getSimpleName());
		vc.setTitle(AppService.singleton().getTextByKey("CardShopDetail.title"));
		vc.setLocalPage("cardShopDetail.html");
		vc.setTransitionParam(shopCd, "shopCd");
		vc.setTransitionParam(activityCd, "activityCd");
		// The flag is passed on only when it was set, so the detail screen sees the same display
		// mode as this list.
		if (_cardShopListDispFlag != null) {
			vc.setTransitionParam(_cardShopListDispFlag, "cardShopListDispFlag");
		}
		((CommonWebViewController) this.getThisView()).pushPageView(vc, true);
	}
	
	
	/**
	 * 转到商城商品详细画面
	 */	
	public void gotoGoodsDetailView(String goodsId) {
		CommonWebViewController vc = new CommonWebViewController(GoodsDetailViewService.class.getSimpleName());
		vc.setTitle(AppService.singleton().getTextByKey("GoodsDetail.title"));
		vc.setLocalPage("goodsDetail.html");
		vc.setTransitionParam(goodsId, "goodsId");
		((CommonWebViewController) this.getThisView()).pushPageView(vc, true);
	}
	
	
	/**
	 * 转到广告网站详细画面
	 */	
	public void gotoAdWebsite(String websiteUrl) {
		// A title found in the URL's card360title parameter wins; when there is none, the
		// localised default title is used.
		String titleTmp = this.getParamsTitle(websiteUrl);
		if ("".equals(titleTmp)) {
			titleTmp = AppService.singleton().getTextByKey("FinancialWeb.title");
		}
		// The path depends on the URL. If "card360param" appears right after "?" or "&" and the
		// user is logged in, the user's name is fetched first. If it appears but no one is logged
		// in, the URL is built with no user data. If it does not appear, the screen opens straight
		// away.
		final String title = titleTmp;

		// 检查参数是否存在card360param
		if (websiteUrl.indexOf("?card360param") != -1 || websiteUrl.indexOf("&card360param") != -1) {
			
			// 已登录
			if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
				String authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
				// The user info request is a network call, so it runs on the web-service queue,
				// and gotoWebSiteView then moves back to the UI thread.
				AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
					@Override
					public void run() {
						try {
							String userName = "";
							String userInfoDataXml = AppService.singleton().getDataService().getWebService().doGet("https://ws.cardservice.example/creditCardMateWS/cloudDataService.do",
									ServiceSupportUtil.newList(new String[] { "serviceType", "serviceMethod", "authTicket" }),
									ServiceSupportUtil.newList(new String[] { "com.TorteTor.CreditCardMate.ws.service.LoginService", "getUserInfoData", authTicket }));
							// When the reply is empty the user name stays "", but the login id is
							// still added to the URL.
							if (userInfoDataXml != null && userInfoDataXml.length() > 0) {
								UserInfo userInfoData = (UserInfo) XmlDeserializer.stringToObject(userInfoDataXml, UserInfo.class);
								userName = userInfoData.getUserName();
							}
							// 取得附加用户参数后的URL
							String websiteUrlTmp = getFinalWebsiteUrl(websiteUrl, LoginService.singleton().getCurrentLoginUser().getLoginId(), userName);
							// Any exception in the request, the parsing or the URL building is
							// only logged, and no page opens.
							gotoWebSiteView(title, websiteUrlTmp);
						} catch (Exception e) {
							SSLog.e("CardActivityViewService", "gotoAdWebsite", e);
						}
					}
				});
			} else {
				// Called here on the caller's thread; gotoWebSiteView itself posts the screen
				// change to the UI thread.
				String websiteUrlTmp = getFinalWebsiteUrl(websiteUrl, "", "");
				gotoWebSiteView(title, websiteUrlTmp);
			}
		} else {
			// Still passed through getFinalWebsiteUrl so that the card360title parameter is
			// removed from the URL.
			String websiteUrlTmp = getFinalWebsiteUrl(websiteUrl, "", "");
			// 调用主线程画面转移
			this.getThisView().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Opens the site modally with presentPageView, not pushed on the stack like
					// the local pages.
					WebSiteViewController websiteViewController = new WebSiteViewController();
					websiteViewController.setTitle(title);
					websiteViewController.setUrl(websiteUrlTmp);
					((CommonWebViewController)CardShopViewService.this.getThisView()).presentPageView(websiteViewController, true);
				}
			});
		}
	}
	
	
	@Override
    protected void actionGestureLeft() {
		super.actionGestureLeft();
		
		// Only flag "1" turns off the filter gesture; in flag "2" the gesture still opens the
		// filter screen even though its button is hidden.
		if (!"1".equals(_cardShopListDispFlag)) {
			filterBtnClick();
		}
	}
	
	
	@Override
	protected void actionGestureRight() {
		super.actionGestureRight();
		
		// In activity mode "1" a right swipe acts as back; otherwise it opens the map, like the
		// left title button.
		if (!"1".equals(_cardShopListDispFlag)) {
			nearBtnClick();
		} else {
			this.getThisView().popSelf();
		}
	}
	
	
	/**
	 * 关闭输入法
	 */
	public void collapseSoftInputMethod(EditText inputText) {
		// 得到InputMethodManager的实例
		InputMethodManager imm = (InputMethodManager) this.getThisView().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// 隐藏软键盘，second param is HIDE_NOT_ALWAYS
		imm.hideSoftInputFromWindow(inputText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	
	/**
	 * 点击新闻列表
	 */	
	public void gotoInformationDetailView(final String infoId, String title) {
		// Each information item is cached in its own folder, res/<infoId>, under the web root. The
		// folder is created first so the zip download has somewhere to be saved.
		String tempZipDirPath = WebManager.getWebController().getWebRootDirPath() + File.separator + "res" + File.separator + infoId;
		String tempZipFilePath = tempZipDirPath + File.separator + infoId + ".zip";
		File dirFile = new File(tempZipDirPath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		// The presence of information.htm is the only cache check; a folder with no such file
		// leads to a new download.
		File detail = new File(tempZipDirPath, "information.htm");
		
		// 如果详细文件存在，则直接进行跳转
		if (detail.exists()) {
			showInformationView(infoId, title);
			
		// 详细文件不存在，则需要从网络中取得
		} else {
			// The download runs on the web-service queue; the alert and the screen change are
			// posted back to the UI thread.
			AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
				@Override
				public void run() {
					try {
						boolean isAvailable = AppService.singleton().getDataService().getWebService().doDownloadToSave("https://ws.cardservice.example/creditCardMateWS/cloudDataService.do", 
								ServiceSupportUtil.newList(new String[] { "serviceType", "serviceMethod", "infoId" }),
								ServiceSupportUtil.newList(new String[] { "com.TorteTor.CreditCardMate.ws.service.InformationService", "downloadFile", infoId }), 
								tempZipFilePath);
						
						// A false result from the download shows a network error alert with a
						// single cancel button.
						if (!isAvailable) {
							getThisView().getActivity().runOnUiThread(new Runnable() {
								public void run() {
									try {
										String message = AppService.singleton().getTextByKey("alert.msg.NetworkError");
										String buttonTitle = AppService.singleton().getTextByKey("title.btn.alert.cancel");
										List<String> buttonTitleList = new ArrayList<String>();
										buttonTitleList.add(buttonTitle);
	
										((CommonWebViewController) getThisView()).showAlert("", message, buttonTitleList, null);
									} catch (Exception e) {
										SSLog.e("InformationListViewService.gotoInformationDetailView", e.toString(), e);
									}
								}
							});
						} else {
							// The archive is unpacked into the item's folder and then deleted. The
							// screen opens only if the unpacked files include information.htm; if
							// not, nothing is shown.
							FileService.singleton().decompressZip(tempZipFilePath, tempZipDirPath);
							FileService.singleton().deleteFile(tempZipFilePath);
							File detailFile = new File(tempZipDirPath, "information.htm");
							if (detailFile.exists()) {
								showInformationView(infoId, title);
							}
						}
					} catch (Exception e) { SSLog.e("CreditCardViewService", "gotoInformationDetailView", e); }
				}
			});
		}
	}


	private void showInformationView(final String infoId, final String title) {
		//调用主线程画面转移
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					CommonWebViewController vc = new CommonWebViewController(InformationViewService.class.getSimpleName());
					vc.setTitle(AppService.singleton().getTextByKey("information.title"));
					// This relative page path matches the folder built in
					// gotoInformationDetailView under the web root.
					vc.setLocalPage("res" + File.separator + infoId + File.separator + "information.htm");
					vc.setTransitionParam(infoId, "infoId");
					vc.setTransitionParam(title, "title");
					((CommonWebViewController) CardShopViewService.this.getThisView()).pushPageView(vc, true);
				} catch (Exception e) {
					SSLog.e("InformationListViewService", "showInformationView", e);
				}
			}
		});
	}

	/*******************   工具方法   *******************/
	private class CardShopReceiver extends BroadcastReceiver {
		/**
		 * Reacts only when the action matches and the filter data is marked changed. The flag is
		 * cleared before the page refresh, so a later broadcast with no new changes does not
		 * search again.
		 */
		@Override
		public void onReceive(Context context, final Intent intent) {
			// 通知过滤器
			if (intent.getAction().equals("FilterViewService.notificationNameForFilterSelect") && FilterViewData.singleton().isFilterDataChanged()) {
				FilterViewData.singleton().setFilterDataChanged(false);			
				getThisView().callJavaScript("doSearchDataWhenFilterDataChanged", null);
			}
		}
	}

	
	/**
	 * Returns the value of card360title, or "" if it is missing. For example,
	 * "...?card360title=Sale&x=1" gives "Sale", and "...&card360title=Sale" gives "Sale" by taking
	 * the rest of the string.
	 */
	private String getParamsTitle(String websiteUrl) {
		String title = "";
	
		if (websiteUrl.indexOf("card360title") != -1) {
			String tmpUrl = websiteUrl.substring(websiteUrl.indexOf("card360title"));
			if (tmpUrl.indexOf("&") != -1) {
				title = tmpUrl.substring(tmpUrl.indexOf("=")+1, tmpUrl.indexOf("&"));
			} else {
				title = tmpUrl.substring(tmpUrl.indexOf("=")+1);
			}
		}
		
		return title;
	}
	
	
	/**
	 * Always removes card360title. card360param is then removed when userId is null or empty;
	 * otherwise it is replaced with card360id and card360name built from userId and userName.
	 */
	private String getFinalWebsiteUrl(String websiteUrl, String userId, String userName) {
		String finalWebsiteUrl = replaceParams(websiteUrl, "card360title", "");
		
		// 检查参数是否存在
		if (websiteUrl.indexOf("card360param") != -1) {
			
			// 未找到对应UID
			if (userId == null || "".equals(userId)) {
				finalWebsiteUrl = replaceParams(finalWebsiteUrl, "card360param", "");
			} else {
				// String.replace swaps every occurrence, so "...?card360param" with userId "u1"
				// and userName "Ann" becomes "...?card360id=u1&card360name=Ann".
				finalWebsiteUrl = finalWebsiteUrl.replace("card360param", ObjCStringFormat.stringWithFormat("card360id=%@&card360name=%@", userId, userName));
			}
		}
		
		return finalWebsiteUrl;
	}
	
	
	/**
	 * Removes the first parameter whose text starts at charValue. If an "&" follows, the cut runs
	 * up to and including that "&": for "?a=1&card360title=X&b=2" it cuts "card360title=X&" and
	 * leaves "?a=1&b=2". If not, the cut starts one character earlier to take the separator:
	 * "?a=1&card360title=X" becomes "?a=1".
	 */
	private String replaceParams(String url, String charValue, String replaceValue) {
		if (url.indexOf(charValue) != -1) {
			String tmpStr = url.substring(url.indexOf(charValue));
			if (tmpStr.indexOf("&") != -1) {
				tmpStr = tmpStr.substring(0, tmpStr.indexOf("&")+1);
			} else {
				tmpStr = url.substring(url.indexOf(charValue)-1);
			}
			// String.replace removes every copy of the cut text, not only the first.
			url = url.replace(tmpStr, replaceValue);
		}
		
		return url;
	}
	
	
	/**
	 * Shared by both card360param paths of gotoAdWebsite, since it may be called from the
	 * web-service queue.
	 */
	private void gotoWebSiteView(final String title, final String url) {
		//调用主线程画面转移
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebSiteViewController websiteViewController = new WebSiteViewController();
				websiteViewController.setTitle(title);
				websiteViewController.setUrl(url);
				((CommonWebViewController)CardShopViewService.this.getThisView()).presentPageView(websiteViewController, true);
			}
		});
	}
}
