/*
 * Backs the shop map page: it sets up the title bar, lets the page's script ask for shops around a
 * point, and reacts when the filter page changes the shared FilterViewData. A search takes its
 * point from transition params or the last known location, converting Baidu input to Mars first
 * where needed. It then queries the web service on the shared query queue with the current filter,
 * converts each returned shop's Mars coordinates to Baidu ones, and posts the list, or an empty
 * string, under the caller's notification name. viewDidLoad registers a local broadcast receiver
 * that viewDidUnload removes. Both viewDidAppear and that receiver rerun the page refresh when the
 * map-changed flag is set, clearing the flag first.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.data.View.CardShopData;
import com.tortetor.card360.data.View.FilterViewData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.CommonOptionListService;
import com.tortetor.card360.service.GeoLocationService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CardShopMapViewService extends CommonViewService {
	
	/**
	 * Created in viewDidLoad and unregistered in viewDidUnload, so it is null until the page has
	 * loaded.
	 */
	private CardShopMapReceiver _broadcastReceiver = null;// 广播接收器
	
	@Override
	public void viewDidAppear() {
		// Set ahead of the base call, so super.viewDidAppear already runs with the override flag
		// on.
		this.setGestureActionOverride(true);
		
		super.viewDidAppear();
		
		//设置右键
		String rightBtnTitle = AppService.singleton().getTextByKey("CardShopMap.navi.rightBtn.title");
		// rightState was set to 2 in viewDidLoad, so each appearance sets the label text and binds
		// the filter click again.
		this.setRightButtonSetting(rightState, rightBtnTitle);
		
		//检查筛选数据改变
		if(FilterViewData.singleton().isFilterDataChangedFromMap()) {
			// The flag is cleared before the script calls, so one filter change triggers one
			// refresh even though the receiver checks the same flag.
			FilterViewData.singleton().setFilterDataChangedFromMap(false);
			//重置业务网点种类空间颜色
			this.getThisView().callJavaScript("resetDistanceTypeBackgroundImg",ServiceSupportUtil.newList(new String[]{FilterViewData.singleton().getShopFilterData().getDistanceType()}));
			this.getThisView().callJavaScript("doRefreshBtnClick", null);
		}
		
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_shopMap_Show");
	}

	@Override
	public void viewDidLoad() {
		// The current title text is read before super.viewDidLoad and written back to
		// _titleLabelText afterwards.
		TitleBar titleBar = ((CommonWebViewController)this.getThisView()).getTitleBarLayout();
		String title = titleBar.getTitleTextView().getText().toString();
		
		// These states must be set before super.viewDidLoad; the values match the branches below:
		// 2 for a static title, 1 for the back button, 2 for the text right button.
		this.titleState = 2;
		this.leftState = 1;
		this.rightState = 2;
		
	    super.viewDidLoad();

	    this.setTitleSetting(this.titleState, title);
	    this.setLeftButtonSetting(this.leftState);
	    
		//注册广播接收器
		IntentFilter intentFilter = new IntentFilter();
		// Must equal the action the filter page broadcasts; CardShopMapReceiver checks the same
		// string before acting.
		intentFilter.addAction("FilterViewService.notificationNameForFilterSelect");
        _broadcastReceiver = new CardShopMapReceiver();
        LocalBroadcastManager.getInstance(this.getThisView().getActivity()).registerReceiver(_broadcastReceiver, intentFilter);
	}
	
	@Override
	public void viewDidUnload() {
		//撤销广播接收器
		LocalBroadcastManager.getInstance(this.getThisView().getActivity()).unregisterReceiver(_broadcastReceiver);
	}
	
	//设置标题
	private void setTitleSetting(int state, String title) {
		//静态标题
		if(state == 2) {
			// Only state 2 reaches this page from viewDidLoad, so the title is always the static
			// label here.
			_titleLabelText.setText(title);
		}
		
		//下拉列表
		if(state == 1) {
			_titleEditText.setOnClickListener(new View.OnClickListener(){
				@Override  
                public void onClick(View v) {
					
				}
			});
		}
	}
	
	//设置左键
	private void setLeftButtonSetting(int state) {
		if(state == 1) {
			_leftBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The back button closes this page through popSelf.
					CardShopMapViewService.this.getThisView().popSelf();
				}
			});
		}
	}
	
	//设置右键
	private void setRightButtonSetting(int state, String textContent) {
		if(state == 2) {
			// The text comes from AppService's text table and the click opens the filter page.
			_rightTextView.setText(textContent);
			_rightTextView.setOnClickListener(new View.OnClickListener(){  
        		@Override		    
            	public void onClick(View v) {
        			CardShopMapViewService.this.filterBtnClick();
        		}
	        });
		}
	}
	
	//筛选按钮点击
	private void filterBtnClick() {
		//参看的筛选条件
		FilterViewData.singleton().setFilterFlag("3");
		//清除现有的
		FilterViewData.singleton().setCityCdTmp(null);
		// Both temporary city fields are cleared before the filter page opens.
		FilterViewData.singleton().setCityNameTmp(null);
			
		//跳转
		CommonWebViewController vc = new CommonWebViewController(FilterViewService.class.getSimpleName());
		// The filter page is a new controller tied to FilterViewService by simple class name,
		// loads filter.html and is pushed with animation.
		vc.setTitle(AppService.singleton().getTextByKey("Filter.title"));
		vc.setLocalPage("filter.html");
		((CommonWebViewController)this.getThisView()).pushPageView(vc, true);
	}
	
	//检索商圈数据
	public void searchShopMapData(final String notification) {
		//取得业务参数
		String latitude = this.getThisView().getTransitionParamByName("shopLatMars");
		String longitude = this.getThisView().getTransitionParamByName("shopLngMars");
		// If either param is missing, both come from the last Mars location string split on the
		// comma, latitude first: "31.2,121.5" gives latitude "31.2" and longitude "121.5".
		if(latitude == null || longitude == null) {
			String[] locationArray = GeoLocationService.singleton().getLastLocationStrMars().split(",");
			latitude = locationArray[0];
			longitude = locationArray[1];
		}
		
		//多线程实现	
		final String latitudeTmp = latitude;
		final String longitudeTmp = longitude;
		// The request and the posting both run on a worker from the query queue, not on the
		// calling thread.
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			//WebService返回的业务网点集合XML
			String shopArrayXml = null;
			
			@Override
			public void run() {
				//取得数据
				try {
					// Longitude is passed first to match searchShopMapDataWithMarsLo; any failure
					// leaves shopArrayXml null and takes the empty-string path below.
					shopArrayXml = searchShopMapDataWithMarsLo(longitudeTmp, latitudeTmp);
				}
				catch(Exception e){
					SSLog.e("CardShopMapViewService.searchShopMapData", e.toString(), e);
				}
				
				//检验是否有数据
				if(shopArrayXml == null || shopArrayXml.length() == 0){
					//发送空消息
					AppService.singleton().getDataService().postNotification(notification,"");
					//直接返回
					return;
				}

				//解析XML
				try {
					// An exception while parsing or converting is only logged, so that request
					// posts no notification at all.
					List<CardShopData> shopArray = (List<CardShopData>)XmlDeserializer.stringToObject(shopArrayXml, ArrayList.class, CreditCardMateApplication.singleton());
					
					//检验是否有数据
					if(shopArray != null) {
						//转化为百度经纬度系统
						for(int i=0; i < shopArray.size(); i++) {
							CardShopData shopData = shopArray.get(i);
							// Each shop's Mars latitude and longitude are parsed as doubles,
							// converted to a Baidu "lat,lng" string and split back into the same
							// fields, so the posted list carries Baidu coordinates.
							String[] locationArray = GeoLocationService.singleton().locationBaiduFromMars(Double.valueOf(shopData.getLatitude()), Double.valueOf(shopData.getLongitude())).split(",");
							shopData.setLatitude(locationArray[0]);
							shopData.setLongitude(locationArray[1]);
						}
						
						//发送消息(成功)
						AppService.singleton().getDataService().postNotification(notification,shopArray);
					}
					else{
						//发送空消息
						AppService.singleton().getDataService().postNotification(notification,"");
					}
				}
				catch(Exception e){
					SSLog.e("CardShopMapViewService.searchShopMapData", e.toString(), e);
				}
			}
		});
	}
	
	//检索商圈数据_参数时百度经纬度系统
	public void searchShopMapDataWithBaiduLo(String baiduLo,String baiduLa,final String notification) {
		// The input order is longitude then latitude, but the converter takes latitude first; its
		// "lat,lng" result gives the Mars pair used for the search.
		String[] coordinate = GeoLocationService.singleton().locationMarsFromBaidu(Double.valueOf(baiduLa),Double.valueOf(baiduLo)).split(",");
		final String latitude = coordinate[0];
		final String longitude = coordinate[1];
		//多线程实现		
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			//WebService返回的业务网点集合XML
			String shopArrayXml = null;
			
			@Override
			public void run() {
				//取得数据
				try {
					// From here the flow matches searchShopMapData: an empty reply posts "",
					// otherwise the shops are converted to Baidu coordinates before posting.
					shopArrayXml = searchShopMapDataWithMarsLo(longitude, latitude);
				}
				catch(Exception e){
					SSLog.e("CardShopMapViewService.searchShopMapDataWithBaiduLo", e.toString(), e);
				}
				
				//检验是否有数据
				if(shopArrayXml == null || shopArrayXml.length() == 0){
					//发送空消息
					AppService.singleton().getDataService().postNotification(notification,"");
					//直接返回
					return;
				}

				//解析XML
				try {
					List<CardShopData> shopArray = (List<CardShopData>)XmlDeserializer.stringToObject(shopArrayXml, ArrayList.class, CreditCardMateApplication.singleton());
					
					//检验是否有数据
					if(shopArray != null) {
						
						//转化为百度经纬度系统
						for(int i=0; i < shopArray.size(); i++) {
							CardShopData shopData = shopArray.get(i);
							String[] locationArray = GeoLocationService.singleton().locationBaiduFromMars(Double.valueOf(shopData.getLatitude()), Double.valueOf(shopData.getLongitude())).split(",");
							shopData.setLatitude(locationArray[0]);
							shopData.setLongitude(locationArray[1]);
						}
						
						//发送消息(成功)
						AppService.singleton().getDataService().postNotification(notification,shopArray);
					}
					else{
						//发送空消息
						AppService.singleton().getDataService().postNotification(notification,"");
					}
				}
				catch(Exception e){
					SSLog.e("CardShopMapViewService.searchShopMapDataWithBaiduLo", e.toString(), e);
				}
			}
		});
	}
	
	//将选择的城市更新到筛选数据中
	public void updateCityToFilter(String cityCd,String cityName,String notification){
		//检查是否有更改
		if(!cityCd.equals(FilterViewData.singleton().getShopFilterData().getCityCd()) || !"".equals(FilterViewData.singleton().getShopFilterData().getAreaCd())) {
			// Counts as a change when the city differs or the stored area is anything but "",
			// because the area is reset below; a null stored area also counts as changed. cityCd
			// must not be null or equals throws.
			FilterViewData.singleton().setFilterDataChanged(true);
		}
		//更新到筛选数据
		FilterViewData.singleton().getShopFilterData().setCityCd(cityCd);
		FilterViewData.singleton().getShopFilterData().setCityName(cityName);
		// Area code and name are reset, so the next query sends the new city with no area.
		FilterViewData.singleton().getShopFilterData().setAreaCd("");
		FilterViewData.singleton().getShopFilterData().setAreaName("");
		
		//发消息
		AppService.singleton().getDataService().postNotification(notification, FilterViewData.singleton().getShopFilterData());
	}
	
	//更新“业务网点种类”筛选条件
	public void updateDistanceType(String distanceType,String notification) {
		//更新数据
		FilterViewData.singleton().getShopFilterData().setDistanceType(distanceType);
		//发消息
		AppService.singleton().getDataService().postNotification(notification, FilterViewData.singleton().getShopFilterData());
	}
	
	//跳转到网点导航
	public void gotoShopMapNavi(String naviType, double startLatitude, double startLongitude, double endLatitude, double endLongitude){
		CommonWebViewController vc = new CommonWebViewController(CardShopMapNaviViewService.class.getSimpleName());
		vc.setTitle(AppService.singleton().getTextByKey("CardShopMapNavi.title"));
		vc.setLocalPage("shopMapNavi.html");
		// Points are joined as "lat,lng", e.g. 31.2 and 121.5 give "31.2,121.5";
		// setTransitionParam takes the value first and the name second.
		String startLocation = startLatitude + "," +startLongitude;
		String endLocation = endLatitude + "," +endLongitude;
		vc.setTransitionParam(naviType,"naviType");
		vc.setTransitionParam(startLocation, "startLocation");
		vc.setTransitionParam(endLocation, "endLocation");
		((CommonWebViewController)this.getThisView()).pushPageView(vc, true);
	}
	
	//跳转到商圈详细
	public void gotoCardShopDetail(String shopCd) {
		// Opens the detail page with the given shopCd as its transition param.
		CommonWebViewController vc = new CommonWebViewController(CardShopDetailViewService.class.getSimpleName());
    	vc.setTitle(AppService.singleton().getTextByKey("CardShopDetail.title"));
    	vc.setLocalPage("cardShopDetail.html");
    	vc.setTransitionParam(shopCd, "shopCd");
    	((CommonWebViewController)this.getThisView()).pushPageView(vc, true);
	}
	
	//检索商圈数据
	private String searchShopMapDataWithMarsLo(String longitude,String latitude) {
		//取筛选条件
		String cityCd = "";
		// Each filter field falls back to "" when null, so no request value is null.
		if(FilterViewData.singleton().getShopFilterData().getCityCd() != null) {
			cityCd = FilterViewData.singleton().getShopFilterData().getCityCd();
		}
		String areaCd = "";
		if(FilterViewData.singleton().getShopFilterData().getAreaCd() != null) {
			areaCd = FilterViewData.singleton().getShopFilterData().getAreaCd();
		}
		String busiTypeArray = "";
		if(FilterViewData.singleton().getShopFilterData().getBusiTypeArray() != null) {
			busiTypeArray = FilterViewData.singleton().getShopFilterData().getBusiTypeArray();
			//判断是否全部选择
			if(FilterViewData.singleton().getShopFilterData().getBusiTypeArray().split(",").length == CommonOptionListService.singleton().getBusiTypeValueOptions().length) {
				busiTypeArray = "";
			}
		}
		String distanceType = "";
		if(FilterViewData.singleton().getShopFilterData().getDistanceType() != null) {
			distanceType = FilterViewData.singleton().getShopFilterData().getDistanceType();
		}
		String bankTypeArray = "";
		if(FilterViewData.singleton().getShopFilterData().getBankTypeArray() != null) {
			bankTypeArray = FilterViewData.singleton().getShopFilterData().getBankTypeArray();
			//判断是否全部选择
			if(FilterViewData.singleton().getShopFilterData().getBankTypeArray().split(",").length == CommonOptionListService.singleton().getBankTypeValueOptions().length) {
				bankTypeArray = "";
			}
		}
		
		//执行访问
		String returnValue = null;
		// Names and values are paired by position, so both lists must keep the same length and
		// order; any failure is logged and null returned, which callers treat as no data.
		try {
			//构建URL
			String urlStr = "https://ws.cardservice.example/cardServiceWS/cloudDataService.do";
			//构建请求参数_名称
			List<String> paramNameList = ServiceSupportUtil.newList(new String[]{
				    "serviceType",
				    "serviceMethod",
				    "maxDistance",
				    "cityCd",
				    "areaCd",
				    "busiTypeArray",
				    "distanceType",
				    "bankTypeArray",
				    "latitude",
				    "longitude"});
			//构建请求参数_数值
			List<String> paramValueList = ServiceSupportUtil.newList(new String[]{
			     "com.TorteTor.CreditCardMate.ws.service.ShopService",
				 "searchShopMapDataByBaiduArea",
				 "2.5",
				 cityCd,
				 areaCd,
				 busiTypeArray,
				 distanceType,
				 bankTypeArray,
				 latitude,
				 longitude
				});
			//请求WebService
			returnValue = AppService.singleton().getDataService().getWebService().doGet(urlStr, paramNameList, paramValueList);
		}
		catch (Exception e) {
			SSLog.e("CardShopMapViewService.searchShopMapDataWithMarsLo", e.toString(), e);
		}
		
		//返回
		return returnValue;
	}
	
	/***********************
	 * 定义CardShopMapReceiver广播接收器类
	 */
	private class CardShopMapReceiver extends BroadcastReceiver {

		/**
		 * Acts only on the filter-select action and repeats viewDidAppear's check, so a filter
		 * pick refreshes the map while this page is still loaded.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			//筛选界面选择筛选
	        if (intent.getAction().equals("FilterViewService.notificationNameForFilterSelect")) {
	        	//检查筛选数据改变（来自地图）
	    		if(FilterViewData.singleton().isFilterDataChangedFromMap()) {
	    			// Cleared first so the later viewDidAppear check does not refresh again for
	    			// the same change.
	    			FilterViewData.singleton().setFilterDataChangedFromMap(false);
	    			//重置业务网点种类空间颜色
	    			CardShopMapViewService.this.getThisView().callJavaScript("resetDistanceTypeBackgroundImg",ServiceSupportUtil.newList(new String[]{FilterViewData.singleton().getShopFilterData().getDistanceType()}));
	    			CardShopMapViewService.this.getThisView().callJavaScript("doRefreshBtnClick", null);
	    		}
		    }
		}
		
	}
}
