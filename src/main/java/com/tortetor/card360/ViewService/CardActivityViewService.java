/*
 * Backs a card-discount activity screen shown in a web view: it labels three navigation-bar
 * buttons from the shared activity filter in FilterViewData and wires each one to open the city
 * list or to call page JavaScript. It also serves page requests by running remote queries on a
 * background queue and posting the results under a notification name the caller gives. It opens
 * follow-up screens (detail pages, city list, ad web pages, downloaded information pages) on the
 * UI thread. The filter is shared state: the reset and update methods write it, and the searches
 * read it when they are called. viewDidLoad registers the city-selection receiver that
 * viewDidUnload removes, and viewDidAppear picks one of two modes from the cardActivityDispFlag
 * transition parameter.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.R;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.WebSiteViewController;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.UserInfo;
import com.tortetor.card360.data.View.CardActivityData;
import com.tortetor.card360.data.View.FilterData;
import com.tortetor.card360.data.View.FilterViewData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.CommonOptionListService;
import com.tortetor.card360.service.GeoLocationService;
import com.tortetor.card360.service.LoginService;
import com.tortetor.card360.service.SaveAppInfoService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 商家优惠活动Service
 */
public class CardActivityViewService extends CommonViewService {

	/**
	 * 信用卡特惠页面中，城市选择区域中所用的局部广播的Receiver
	 */
	private CardActivityReceiver _broadcastReceiver = null;

	/**
	 * 城市列表页面标记位
	 */
	private String _cardActivityDispFlag;

	/**
	 * 银行类型List
	 */
	private String _bankType;

	/*
	 * 	(非 Javadoc)
	 * 	@see	com.tortetor.card360.CommonView.CommonViewService#viewDidAppear()
	 */
	@Override
	public void viewDidAppear(){

		//调用父类的方法
		super.viewDidAppear();

		//导航栏显示
		tabBarHidden = false;
		//设置
		setTabBarVisible();

		//取得CardActivityViewController中的参数：cardActivityDispFlag
		_cardActivityDispFlag = getThisView().getTransitionParamByName("cardActivityDispFlag");
		// 分支判断
		if ("1".equals(_cardActivityDispFlag)) {
			// 从信用卡特惠列表画面跳往过来的画面，取得CardActivityViewController中的参数：bankType
			_bankType = getThisView().getTransitionParamByName("bankType");
		}

		// _bankType keeps its value across appearances. When the flag is "1" but the parameter is
		// missing, or no value was ever set, it becomes "" so the bank-type query sends an empty
		// value rather than null.
		if (_bankType == null) {
			// 银行类型设定
			_bankType = "";
		}

		// In flag "1" mode this block is skipped, so the left and right buttons get no text or
		// click handler here, and the title keeps only what viewDidLoad gave it.
		if (!"1".equals(_cardActivityDispFlag)) {
			// 正常处理
			// 左边按钮位置：显示左按钮
			String title = AppService.singleton().getTextByKey("CardActivity.navi.leftBtn.title");
			// The stored city name replaces the default label only when it is neither null nor
			// empty.
			if (FilterViewData.singleton().getActivityFilterData().getCityName() != null 
					&& !"".equals(FilterViewData.singleton().getActivityFilterData().getCityName())) {
				title = FilterViewData.singleton().getActivityFilterData().getCityName();
			}
			// Labels are cut to their first three characters, so a five-character city name shows
			// only its first three. filterCityDidFinishSelect applies the same cut, but
			// resetCityInfo sets the text without cutting it.
			if (title.length() > 3) {
				// 城市名设定
				title = title.substring(0, 3);
			}
			// 设定左边按钮
			setLeftButtonSetting(leftState, title);

			// 中央按钮位置：显示中央按钮
			String titleBankTypeName = AppService.singleton().getTextByKey("CardActivity.navi.centerBtn.title");
			// The bank type name string stored in the filter is used directly as the title text
			// whenever it is non-empty.
			if (FilterViewData.singleton().getActivityFilterData().getBankTypeNameArray() != null 
					&& !"".equals(FilterViewData.singleton().getActivityFilterData().getBankTypeNameArray())) {
				titleBankTypeName = FilterViewData.singleton().getActivityFilterData().getBankTypeNameArray();
			}
			// 设定中央按钮
			setTitleSetting(titleState, titleBankTypeName);

			// 右边按钮位置：显示右按钮
			String titleActivityTypeName = AppService.singleton().getTextByKey("CardActivity.navi.rightBtn.title");
			// The activity type name string stored in the filter becomes the right button text
			// whenever it is non-empty.
			if (FilterViewData.singleton().getActivityFilterData().getActivityTypeNameArray() != null 
					&& !"".equals(FilterViewData.singleton().getActivityFilterData().getActivityTypeNameArray())) {
				titleActivityTypeName = FilterViewData.singleton().getActivityFilterData().getActivityTypeNameArray();
			}
			// 设定右边按钮
			setRightButtonSetting(rightState, titleActivityTypeName);
		}

		// 画面初期化处理
		getThisView().callJavaScript("doRefreshFormWhenError", null);

		// 取得用户ID
		// 调用Javascript的getCurrentLoginIdOrTestId函数
		getThisView().callJavaScript("getCurrentLoginIdOrTestId", null);

		//Umeng--data 数据统计添加,标记发起点
		MobclickAgent.onEvent(getThisView().getActivity(), "F_cardActivity_Show");
	}

	/**
	 * Sets all three navigation states to 2 (text mode) before the superclass load runs. It then
	 * registers a local broadcast receiver for the city-list finish action; viewDidUnload
	 * unregisters the same instance.
	 */
	@Override
	public void viewDidLoad(){
		//下面代码用于设定导航栏
		// 取得界面的标题
		TitleBar titleBar = ((CommonWebViewController)this.getThisView()).getTitleBarLayout();
		// The current title-bar text is read before super.viewDidLoad(). It is applied again
		// through setTitleSetting so the title gains the dropdown icon and the bank-selection
		// click handler.
		String title = titleBar.getTitleTextView().getText().toString();
		/**
		 * 设定画面里的左按钮的形式：
		 * 1：图片
		 * 2：标题
		 */
		leftState = 2;
		rightState = 2;
		titleState = 2;
		tabBarHidden = false;

		//调用父类的方法
		super.viewDidLoad();

		// 标题设定
		setTitleSetting(titleState, title);

		// 实例化IntentFilter对象
		IntentFilter filter = new IntentFilter();
		// 注册城市列表页面界面上的“城市选择”按钮的Receiver
		filter.addAction("FILTER_CITY_VIEW_SERVICE_NOTIFICATION_FINISH_SELECT");
		// 实例化BroadcastReceiver子类对象
		_broadcastReceiver = new CardActivityReceiver();
		// 注册本地Receiver：LocalBroadcastManager本地广播机制
		LocalBroadcastManager.getInstance(getThisView().getActivity())
		.registerReceiver(_broadcastReceiver, filter);
	}

	/*
	 * 	（非 Javadoc）
	 * 	@see	com.tortetor.card360.CommonView.CommonViewService#viewDidUnload()
	 */
	@Override
	public void viewDidUnload(){
		// 取消注册本地Receiver
		LocalBroadcastManager.getInstance(getThisView().getActivity())
		.unregisterReceiver(_broadcastReceiver);
	}

	/**
	 * 设定标题
	 * 
	 * @param aTitleState 标题状态
	 */
	private void setTitleSetting(final int aTitleState, final String aTitleString) {
		// 标题设定
		if (aTitleState == 2) {
			// 下拉图标设定
			Drawable down = getThisView().getResources().getDrawable(R.drawable.dropdown);
			// The dropdown icon is scaled to one eighth of its intrinsic size using integer
			// division and shifted down 5 pixels. For example, an 80×48 drawable gets bounds (0,
			// 5, 10, 11).
			int down_y = (down.getIntrinsicHeight()/8);
			int down_x = (down.getIntrinsicWidth()/8);
			down.setBounds(0, 5, down_x, down_y + 5);
			// 标题设定
			_titleLabelText.setText(aTitleString);
			//将设置好的图片显示在组件上
			_titleLabelText.setCompoundDrawables(null, null, down, null);
			// Each call replaces any earlier listener. Tapping the title hands control to page
			// JavaScript through bankBtnClick.
			_titleLabelText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 按钮动作函数处理
					bankBtnClick();
				}
			});
		}
		// In state 1 the title is an edit field, and a tap copies its text into the filter keyword
		// before refreshing the page.
		if (aTitleState == 1) {
			_titleEditText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 按钮动作函数处理
					searchBarSearchButtonClicked(_titleEditText);
				}
			});
		}
	}

	/**
	 * 设定左按钮
	 * 
	 * @param aLeftButtonState 左按钮状态
	 */
	private void setLeftButtonSetting(int aLeftButtonState, final String aTextContent) {
		// 左按钮设定
		if (aLeftButtonState == 2) {
			// The left button shows the given city label, and a tap opens the city list through
			// cityBtnClick.
			_leftTextView.setText(aTextContent);
			_leftTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 按钮动作函数处理
					cityBtnClick();
				}
			});
		}
	}

	/**
	 * 设定右按钮
	 * 
	 * @param aRightButtonState 右按钮状态
	 */
	private void setRightButtonSetting(int aRightButtonState, final String aTextContent) {
		// 右按钮设定
		if (aRightButtonState == 2) {
			// The right button shows the activity type label, and a tap hands control to page
			// JavaScript.
			_rightTextView.setText(aTextContent);
			_rightTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 按钮动作函数处理
					activityTypeBtnClick();
				}
			});
		}
	}

	/**
	 * 搜索画面广告图片
	 * 
	 * @param notification
	 */
	public void searchAdPicture(final String notification) {
		// 取得城市名称
		final String cityNameTmp = SaveAppInfoService.singleton().getCityName();
		// cityNameTmp is read on the calling thread before queuing. The notification is always
		// posted, and it carries null when the request throws.
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				String adPictureXml = null;
				try {
					adPictureXml = AppService.singleton().getDataService()
							.getWebService().doGet(
									"https://ws.service-host.example/dataWS/cloudDataService.do",
									ServiceSupportUtil.newList(new String[] {
											"serviceType",
											"serviceMethod",
											"adType", "cityName" }),
											ServiceSupportUtil.newList(new String[]{
											"com.TorteTor.CreditCardMate.ws.service.AdPictureService", "searchAdPictureByCityName", "1", cityNameTmp }));
				} catch (Exception e) {
					SSLog.e("CardActivityViewService.searchAdPicture", e.toString(), e);
				}

				// 发出统知
				AppService.singleton().getDataService()
				.postNotification(notification, adPictureXml);
			}
		});
	}

	/**
	 * 搜索优惠活动信息
	 * 
	 * @param beginIndex 起始条数
	 * @param pageSize 数据个数
	 * @param activityType 活动种类编号
	 * @param notification
	 */
	public void searchActivity(int beginIndex, int pageSize, String activityType, final String notification) {
		// There are two query modes. Flag "1" searches by the single _bankType from the transition
		// parameter and sends no keyword. Otherwise the search uses the filter's bank type list
		// and keyword.
		if ("1".equals(_cardActivityDispFlag)) {
			// 从信用卡特惠列表画面跳往过来的画面时

			// 取得 城市编号
			String cityCdTmp = "";
			// A null city code in the filter becomes "" so the request always has a string value.
			if (FilterViewData.singleton().getActivityFilterData().getCityCd() != null) {
				cityCdTmp = FilterViewData.singleton().getActivityFilterData().getCityCd();
			}
			final String cityCd = cityCdTmp;
			// 取得地理位置
			String locationStrMars = GeoLocationService.singleton().getLastLocationStrMars();
			// 按“，”分割
			String[] latitudeAndLongitudeArray = locationStrMars.split(",");
			// 纬度
			String  latitude = latitudeAndLongitudeArray[0];
			// 经度
			String  longitude = latitudeAndLongitudeArray[1];

			// _bankType is a field read inside run(), so the worker thread sends the value current
			// when the task executes, not when it was queued.
			AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
				@Override
				public void run() {
					try {
						String activityArrayXml = AppService.singleton().getDataService()
								.getWebService().doGet(
										"https://ws.service-host.example/dataWS/cloudDataService.do",
										ServiceSupportUtil.newList(new String[] {
												"serviceType",
												"serviceMethod",
												"beginIndex",
												"pageSize",
												"activityType",
												"cityCd",
												"bankType",
												"latitude",
												"longitude" }),
												ServiceSupportUtil.newList(new String[]{
												"com.TorteTor.CreditCardMate.ws.service.ActivityService", "searchActivityByBankType",
												String.valueOf(beginIndex),
												String.valueOf(pageSize),
												activityType,
												cityCd,
												_bankType,
												latitude,
												longitude }));
						// A null or empty response is posted as "" instead of a list, so listeners
						// on this notification must accept either a String or a List.
						if(activityArrayXml!=null&&activityArrayXml.length()!=0){
							// 首先把返回的xml串 转换为LIST java object	
							List<CardActivityData> activityArray = (List<CardActivityData>)XmlDeserializer.stringToObject(activityArrayXml,
									ArrayList.class,
									CreditCardMateApplication.singleton());
							// Each item's bank name is found by using getBankType() as an index
							// into the bank type name options. A bank type of 2 takes the third
							// entry. An index outside the array throws, and the catch below then
							// posts "".
							for(int i=0;i<activityArray.size();i++){
								CardActivityData data =  activityArray.get(i);
								data.setBankName(CommonOptionListService.singleton().getBankTypeNameOptions()[data.getBankType()]);
							}
							
							AppService.singleton().getDataService().postNotification(notification, activityArray);
						}else{
							AppService.singleton().getDataService().postNotification(notification, "");
						}
					} catch (Exception e) {
						SSLog.e("CardActivityViewService.searchActivity", e.toString(), e);
						// Any failure in the request or in parsing also posts "", so the page
						// always gets exactly one reply per search.
						AppService.singleton().getDataService().postNotification(notification, "");
					}
				}
			});
		} else {
			// The parameters are copied into final locals because the anonymous Runnable can only
			// capture final variables.
			final String beginIndexTmp = String.valueOf(beginIndex);
			final String pageSizeTmp = String.valueOf(pageSize);
			final String activityTypeTmp = activityType;
			// 取得 城市编号
			String cityCdTmp = "";
			if (FilterViewData.singleton().getActivityFilterData().getCityCd() != null) {
				cityCdTmp = FilterViewData.singleton().getActivityFilterData().getCityCd();
			}
			final String cityCd = cityCdTmp;
			// The stored bank type list is sent as is. The special value "-1" is replaced by the
			// user's bound bank types, found by a local database query on the calling thread. That
			// query returns "" when no one is logged in or when every bank is bound, which means
			// the bank type is not restricted.
			String bankTypeArrayTmp = "";
			if (FilterViewData.singleton().getActivityFilterData().getBankTypeArray() != null) {
				bankTypeArrayTmp = FilterViewData.singleton().getActivityFilterData().getBankTypeArray();
				if ("-1".equals(bankTypeArrayTmp)) {
					//当选择了绑定银行按钮时需要将绑定的银行类型取出
					bankTypeArrayTmp = searchBindBankType();
				}
			}
			final String bankTypeArray = bankTypeArrayTmp;
			// 取得关键字
			String keywordTmp = "";
			if (FilterViewData.singleton().getActivityFilterData().getKeyword() != null) {
				keywordTmp = FilterViewData.singleton().getActivityFilterData().getKeyword();
			}
			final String keyword = keywordTmp;
			// 取得地理位置
			String locationStrMars = GeoLocationService.singleton().getLastLocationStrMars();
			// 按“，”分割
			String[] latitudeAndLongitudeArray = locationStrMars.split(",");
			// 纬度
			final String  latitude = latitudeAndLongitudeArray[0];
			// 经度
			final String  longitude = latitudeAndLongitudeArray[1];

			// Debug log of the city code that will be sent.
			SSLog.d("cityCd=====","cityCd===="+cityCd);
			AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
				@Override
				public void run() {
					try {
						String activityArrayXml = AppService.singleton().getDataService()
								.getWebService().doGet(
										"https://ws.service-host.example/dataWS/cloudDataService.do",
										ServiceSupportUtil.newList(new String[] {
												"serviceType",
												"serviceMethod",
												"beginIndex",
												"pageSize",
												"activityType",
												"cityCd",
												"keyword",
												"bankTypeArray",
												"latitude",
												"longitude" }),
												ServiceSupportUtil.newList(new String[]{
												"com.TorteTor.CreditCardMate.ws.service.ActivityService", "searchActivity",
												beginIndexTmp,
												pageSizeTmp,
												activityTypeTmp,
												cityCd,
												keyword,
												bankTypeArray,
												latitude,
												longitude }));
						// Same reply rule as the other mode: the parsed list on success, and "" on
						// an empty response or any exception.
						if(activityArrayXml!=null&&activityArrayXml.length()!=0){
							// 首先把返回的xml串 转换为LIST java object	
							List<CardActivityData> activityArray = (List<CardActivityData>)XmlDeserializer.stringToObject(activityArrayXml,
									ArrayList.class,
									CreditCardMateApplication.singleton());
							for(int i=0;i<activityArray.size();i++){
								CardActivityData data =  activityArray.get(i);
								data.setBankName(CommonOptionListService.singleton().getBankTypeNameOptions()[data.getBankType()]);
							}
							
							AppService.singleton().getDataService().postNotification(notification, activityArray);
						}else{
							AppService.singleton().getDataService().postNotification(notification, "");
						}
					} catch (Exception e) {
						SSLog.e("CardActivityViewService.searchActivity", e.toString(), e);
						AppService.singleton().getDataService().postNotification(notification, "");
					}
				}
			});
		}
	}

	/**
	 * 取得筛选查询信息
	 * 
	 * @param notification
	 */
	public void getFilterData(String notification) {
		// Posts the live shared filter object itself, so a receiver that changes it changes the
		// filter every search uses.
		AppService.singleton().getDataService().postNotification(notification, 
				FilterViewData.singleton().getActivityFilterData());
	}

	/**
	 * 更新筛选条件中的城市
	 * 
	 * @param notification
	 */
	public void updateCityToFilter(String cityCd, String cityName, String notification) {

		// 筛选条件对象
		FilterData filterData = FilterViewData.singleton().getActivityFilterData();
		// 城市编号
		filterData.setCityCd(cityCd);
		// 城市名称
		filterData.setCityName(cityName);

		// 通知更新后的筛选条件
		AppService.singleton().getDataService().postNotification(notification, filterData);
	}

	/**
	 * 画面城市选择后的城市处理
	 * 
	 * @param cityName
	 */
	public void resetCityInfo(final String cityName){
		// 分支判断
		if (!"1".equals(_cardActivityDispFlag)) {
			// In normal mode this changes only the left label, on the UI thread, and leaves the
			// filter data untouched. In flag "1" mode it does nothing.
			getThisView().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 取得城市名显示
					_leftTextView.setText(cityName);
				}
			});
		}
	}
	
	/**
	 * 画面Bank选择后的Bank类型处理
	 * 
	 * @param bankType
	 * @param bankTypeName
	 */
	public void resetBankTypeInfo(final String bankType, final String bankTypeName){
		// 筛选条件设定
		FilterViewData.singleton().getActivityFilterData().setBankTypeArray(bankType);
		// The filter is updated at once on the calling thread, and only the label change is posted
		// to the UI thread. A search started right after therefore already sees the new bank type.
		FilterViewData.singleton().getActivityFilterData().setBankTypeNameArray(bankTypeName);
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 银行类型显示
				_titleLabelText.setText(bankTypeName);
			}
		});
	}

	/**
	 * 画面活动类型选择后的活动类型处理
	 * 
	 * @param activityType
	 * @param activityTypeName
	 */
	public void resetActivityTypeInfo(final String activityType, final String activityTypeName){
		// 筛选条件设定
		FilterViewData.singleton().getActivityFilterData().setActivityTypeArray(activityType);
		// As with bank type, the filter changes first and the label update is queued to the UI
		// thread.
		FilterViewData.singleton().getActivityFilterData().setActivityTypeNameArray(activityTypeName);
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 活动种类显示
				_rightTextView.setText(activityTypeName);
			}
		});
	}

	/**
	 * 跳转到网络优惠活动详细画面
	 * 
	 * @param activityCd
	 */
	public void gotoCardActivityDetailView(final String activityCd){
		// Navigation runs on the UI thread because these methods may be called from page
		// JavaScript on another thread. setTransitionParam takes the value first and the name
		// second.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 创建新的画面控制器。
				CommonWebViewController vc = new
						CommonWebViewController(CardActivityDetailViewService.class.getSimpleName());
				// 标题设定
				vc.setTitle(AppService.singleton().getTextByKey("CardActivityDetail.title"));
				// 网络优惠活动详细画面（机身页面路径）
				vc.setLocalPage("cardActivityDetail.html");
				// 设置需要向新画面传递的参数:活动主键
				vc.setTransitionParam(activityCd, "activityCd");
				// 推（push）一个新的画面控制器
				((CommonWebViewController)getThisView()).pushPageView(vc, true);
			}
		});
	}

	/**
	 * 跳转到商家活动页
	 * 
	 * @param shopCd
	 * @param activityCd
	 */
	public void gotoCardShopDetail(final String shopCd, final String activityCd){
		// Pushes the shop detail screen with both shop and activity keys, so it can open on a
		// specific activity of that shop.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 创建新的画面控制器。
				CommonWebViewController cardShopDetailView = new
						CommonWebViewController(CardShopDetailViewService.class.getSimpleName());
				// 标题设定
				cardShopDetailView.setTitle(AppService.singleton().getTextByKey("CardShopDetail.title"));
				// 线下活动详细画面（机身页面路径） 
				cardShopDetailView.setLocalPage("cardShopDetail.html");
				// 设置需要向新画面传递的参数:商家主键
				cardShopDetailView.setTransitionParam(shopCd, "shopCd");
				// 设置需要向新画面传递的参数:活动主键
				cardShopDetailView.setTransitionParam(activityCd, "activityCd");
				// 推（push）一个新的画面控制器
				((CommonWebViewController)getThisView()).pushPageView(cardShopDetailView, true);
			}
		});
	}

	/**
	 * 跳转商品活动页
	 * 
	 * @param goodsId
	 */
	public void gotoGoodsDetailView(final String goodsId){
		// Opens the goods detail page and passes goodsId as its only parameter.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonWebViewController vc = new CommonWebViewController(GoodsDetailViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("GoodsDetail.title"));
				vc.setLocalPage("goodsDetail.html");
				vc.setTransitionParam(goodsId, "goodsId");
				((CommonWebViewController) getThisView()).pushPageView(vc, true);
			}
		});
	}

	/**
	 * 网络广告点击跳转处理
	 * 
	 * @param websiteUrl 链接模型
	 */
	public void gotoAdWebsite(final String websiteUrl) {
		// The page title comes from the card360title parameter in the link, and falls back to the
		// default web page title text when that parameter is absent or empty.
		String titleTmp = getParamsTitle(websiteUrl);
		if ("".equals(titleTmp)) {
			titleTmp = AppService.singleton().getTextByKey("FinancialWeb.title");
		}
		final String title = titleTmp;
		// The user marker is recognised only right after "?" or "&". With a logged-in, unexpired
		// user, the user name is fetched on the background queue before the link is built. All
		// other cases build the link at once with empty user data.
		if (websiteUrl.indexOf("?card360param") != -1 || websiteUrl.indexOf("&card360param") != -1) {
			if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
				// 取得验证码
				String authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
				
				// The web page is opened from the worker thread via gotoWebSiteView, which hops to
				// the UI thread. If the request throws, the exception is logged and no page opens.
				AppService.singleton().getDataService()
				.getQueueForQueryWebService().execute(new Runnable() {
					@Override
					public void run() {
						String finalWebsiteUrl = "";

						String userName = "";
						// 服务器连接处理
						try {
							// 服务器连接，取得用户信息
							String userInfoDataXml = AppService.singleton().getDataService()
									.getWebService().doGet(
											"https://ws.service-host.example/dataWS/cloudDataService.do",
											ServiceSupportUtil.newList(new String[] {
													"serviceType",
													"serviceMethod",
													"authTicket"}),
													ServiceSupportUtil.newList(new String[]{
															"com.TorteTor.CreditCardMate.ws.service.LoginService", "getUserInfoData", authTicket}));
							
							// An empty user info response leaves userName as "", but the link is
							// still built with the login id.
							if (userInfoDataXml != null && userInfoDataXml.length() > 0) {
								UserInfo userInfo = (UserInfo)XmlDeserializer.
										stringToObject(userInfoDataXml, UserInfo.class);
								userName = userInfo.getUserName();
							}
							
							// The login id, not the numeric user id, fills the card360id value.
							finalWebsiteUrl = getFinalWebsiteUrl(websiteUrl,
									LoginService.singleton().getCurrentLoginUser().getLoginId(),
									userName);
							gotoWebSiteView(title, finalWebsiteUrl);
						} catch (Exception ex) {
							SSLog.e("CreditCardViewService", "gotoAdWebsite", ex);
						}
					}
				});
			} else {
				// With no valid login, getFinalWebsiteUrl gets an empty id, so the marker
				// parameter is removed from the link instead of being filled in.
				String finalWebsiteUrl = getFinalWebsiteUrl(websiteUrl, "", "");
				gotoWebSiteView(title, finalWebsiteUrl);
			}
		} else {
			String finalWebsiteUrl = getFinalWebsiteUrl(websiteUrl, "", "");
			gotoWebSiteView(title, finalWebsiteUrl);
		}
	}

	/**
	 * 检索绑定的银行类型
	 * 
	 * @return 银行类型
	 */
	private String searchBindBankType() {
		// 检索已绑定卡的银行
		if (LoginService.singleton().getCurrentLoginUser() == null) {
			//当前用户尚未登陆，不能查询出对应的绑定银行，返回空
			return "";
		}
		// Builds a query for the distinct bank types among the current user's Bill rows. The user
		// id is formatted straight into the SQL through the %@ placeholder.
		StringBuilder sql = new StringBuilder();
		sql.append(" select distinct bankType");
		sql.append("   from Bill a");
		sql.append(ObjCStringFormat
				.stringWithFormat("  where a.userId = '%@'",
						LoginService.singleton().getCurrentLoginUser().getUserId()));
		DBDataUtil db = null;
		try {
			//创建新的数据访问层工具对象
			db = AppService
					.singleton().getDataService().getDbManager().createNewDBDataUtil();
			List<Bill> resultList = db.getSqliteUtil().findDataList(
					sql.toString(), Bill.class);
			// When the number of distinct bound bank types equals the number of comma-separated
			// values in const.bankTypeValues, the result is "" so no bank filter is sent. For
			// example, 5 configured types and 5 bound types return "".
			if (resultList.size() == AppService.singleton()
					.getTextByKey("const.bankTypeValues").split(",").length) {
				//如果绑定了全部的银行，那么不传入bankType的条件
				return "";
			} 
			StringBuilder bankTypeList = new StringBuilder();
			// Joins the types with commas and no trailing separator, for example types 1, 3 and 7
			// give "1,3,7".
			for(int i = 0; i < resultList.size(); i++) {
				Bill bill = resultList.get(i);//for循环得到银行类型
				if (i > 0) {
					//在得到的银行后面加上","
					bankTypeList.append(",");
				}
				bankTypeList.append(bill.getBankType());
			}
			//返回绑定的银行类型
			return bankTypeList.toString();
		}catch(Exception  ex){
			SSLog.e("CardActivityViewService.searchBindBankType", ex.toString(), ex);
		}finally{
			// The database helper is closed on every path, including the early return above and
			// after an exception.
			if (db != null) {
				db.close();
			}
		}
		// Reached only after a logged exception, and then the result is null rather than a string.
		return null;
	}

	/**
	 * 按钮动作函数处理：左按钮被触发时的动作处理
	 * 
	 */
	private void cityBtnClick(){
		/**
		 * 跳转到城市列表页面
		 */
		FilterViewData.singleton().setFilterFlag("1");
		//指定要跳转到城市列表画面的参数
		String cityCdTmp = "";
		// A null city code or name becomes "" so the city list always gets a defined cityCd
		// parameter.
		if (FilterViewData.singleton().getActivityFilterData().getCityCd() != null) {
			cityCdTmp = FilterViewData.singleton().getActivityFilterData().getCityCd();
		}
		final String cityCd = cityCdTmp;
		String cityNameTmp = "";
		if (FilterViewData.singleton().getActivityFilterData().getCityName() != null) {
			cityNameTmp = FilterViewData.singleton().getActivityFilterData().getCityName();
		}
		// 显示标题
		final String title = ObjCStringFormat.stringWithFormat(AppService.singleton()
				.getTextByKey("FilterCity.title"), cityNameTmp);
		// The city list title is the FilterCity.title text formatted with the current city name.
		// The new screen gets allDispFlag "1" along with the current code.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 创建新的画面控制器。
				CommonWebViewController filterCityView = new
						CommonWebViewController(FilterCityViewService.class.getSimpleName());
				// 标题设定
				filterCityView.setTitle(title);
				// 城市列表画面（机身页面路径） 
				filterCityView.setLocalPage("filterCity.html");
				// 设置城市编号（为空也已经跳转）
				filterCityView.setTransitionParam(cityCd, "cityCd");
				// 画面表示标记位
				filterCityView.setTransitionParam("1", "allDispFlag");
				// 推（push）一个新的画面控制器
				((CommonWebViewController)getThisView()).pushPageView(filterCityView, true);
			}
		});
	}

	/**
	 * 设定cityCell
	 * 
	 */
	public void gotoCityView() {
		/**
		 * 跳转到城市列表页面
		 */
		cityBtnClick();
	}

	/**
	 * 按钮动作函数处理：中央按钮被触发时的动作处理
	 */
	private void bankBtnClick(){
		// 调用Javascript的bankTypeComboxCommon.naviCenterSelectBtnClick函数
		getThisView().callJavaScript("bankTypeComboxCommon.naviCenterSelectBtnClick", null);
	}

	/**
	 * 按钮动作函数处理：搜索栏位输入文字被触发时的动作处理
	 */
	private void searchBarSearchButtonClicked(EditText paramEditText){
		// Stores the typed text as the filter keyword, then asks the page to refresh through
		// afterCitySelectedFunc with no arguments.
		String searchValue = paramEditText.getText().toString();
		FilterViewData.singleton().getActivityFilterData().setKeyword(searchValue);
		getThisView().callJavaScript("afterCitySelectedFunc", null);
	}

	/**
	 * 按钮动作函数处理：右按钮被触发时的动作处理
	 */
	private void activityTypeBtnClick(){
		// Hands the right-button tap to page JavaScript, which shows the activity type chooser.
		getThisView().callJavaScript("activityTypeComboxCommon.naviSelectBtnClick", null);
	}

	/**
	 * 城市选择后的处理函数：
	 * 处理内容包括将城市名称显示在主画面的城市列里及更新主画面上方的传递参数
	 * 
	 * @param cityCd
	 * @param cityName
	 */
	private void filterCityDidFinishSelect(String cityCd, String cityName){
		// 城市编号设定
		FilterViewData.singleton().getActivityFilterData().setCityCd(cityCd);
		// 城市名称设定
		FilterViewData.singleton().getActivityFilterData().setCityName(cityName);
		// The filter keeps the full city name, but both the left label and the
		// afterCitySelectedFunc argument get the shortened one. A four-character name is stored
		// whole and passed on as its first three characters.
		if (cityName.length() > 3) {
			// 城市名设定
			cityName = cityName.substring(0, 3);
		}
		final String titleTmp = cityName;
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 城市名称设定
				_leftTextView.setText(titleTmp);
			}
		});
		// Passes the city code and the possibly shortened name to the page so it can search again
		// with the new city.
		getThisView().callJavaScript("afterCitySelectedFunc", ServiceSupportUtil.newList(
				// 城市编号
				new String[]{cityCd,
						// 城市名称
						cityName}));
	}

	/**
	 * 准备并跳转到优惠信息的详细页面
	 * 
	 * @param infoId 优惠信息主键
	 * @param title 优惠信息标题
	 */
	public void gotoInformationDetailView(final String infoId, final String title) {
		// 解压缩目录和文件设定
		String resDirPath = WebManager.getWebController().getWebRootDirPath()
				+ File.separator + "res";
		// Everything for one item goes under <web root>/res/<infoId>, and the archive is
		// downloaded as <infoId>.zip inside that directory.
		String tempZipDirPath = resDirPath + File.separator + infoId;
		String tempZipFilePath = tempZipDirPath + File.separator + infoId + ".zip";

		File dirFile = new File(tempZipDirPath);
		// 目录必须位于res目录之下
		File resDir = new File(resDirPath);
		// Canonical-path checks require the item directory to resolve strictly inside res and the
		// zip to resolve inside that directory. An infoId such as "../x" resolves outside res, so
		// the method returns without doing anything.
		if (!isWithinDir(resDir, dirFile) || !isWithinDir(dirFile, new File(tempZipFilePath))) {
			return;
		}
		// 目录判断
		if (!dirFile.exists()) {
			// 没有目录时，新建目录
			dirFile.mkdirs();
		}
		// 需要从网络上另存的内容文件
		File detail = new File(tempZipDirPath, "information.htm");
		// 内容文件判断
		if (detail.exists()) {
			// 已经从网络上另存过
			showInformationView(infoId, title);
		} else {
			// information.htm works as a cache marker: when it already exists the page opens with
			// no download. Otherwise the archive is fetched on the background queue.
			AppService.singleton().getDataService()
			.getQueueForQueryWebService().execute(new Runnable() {
				@Override
				public void run() {
					// 服务器连接处理
					try {
						// 服务器连接，下载zip文件
						boolean syncSucceeded = AppService.singleton().getDataService()
								.getWebService().doDownloadToSave(
										"https://ws.service-host.example/dataWS/cloudDataService.do",
										ServiceSupportUtil.newList(new String[] {
												"serviceType",
												"serviceMethod",
												"infoId"}),
												ServiceSupportUtil.newList(new String[]{
														"com.TorteTor.CreditCardMate.ws.service.InformationService", "downloadFile", infoId}),
														tempZipFilePath);
						// A failed download shows the network-error alert with a single cancel
						// button on the UI thread. Nothing is unpacked and no page opens.
						if (syncSucceeded == false) {
							getThisView().getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// 取道默认提示框的内容
									try {
										String message = AppService.singleton().getTextByKey("alert.msg.NetworkError");
										String buttonTitle = AppService.singleton().getTextByKey("title.btn.alert.cancel");
										List<String> buttonTitleList = new ArrayList<String>();
										buttonTitleList.add(buttonTitle);
										// 提示框
										((CommonWebViewController)getThisView())
												.showAlert("", message, 
														buttonTitleList,
														null);
									} catch(Exception ex) {
										SSLog.e("InformationListViewService.gotoInformationDetailView", ex.toString(), ex);
									}
								}
							});
						} else {
							// 对zip文件进行解压
							FileService.singleton().decompressZip(tempZipFilePath, tempZipDirPath);
							// 删除zip文件
							FileService.singleton().deleteFile(tempZipFilePath);
							// The zip is removed after unpacking, and the page opens only if the
							// archive put information.htm directly in the item directory.
							// Otherwise the method ends silently.
							File detail = new File(tempZipDirPath, "information.htm");
							if (detail.exists()) {
								showInformationView(infoId, title);
							}
						}
					} catch (Exception ex) {
						SSLog.e("CreditCardViewService", "gotoInformationDetailView", ex);
					}
				}
			});
		}
	}

	/**
	 * 判断文件是否位于指定目录之下
	 * 
	 * @param baseDir 目录
	 * @param target 文件
	 * @return 位于目录之下时为true
	 */
	private static boolean isWithinDir(File baseDir, File target) {
		// Appending the separator makes the prefix match only on whole path segments, so /w/res
		// does not accept /w/res2/a. A target equal to the base also returns false. If either path
		// cannot be resolved, the IOException makes the answer false.
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * 显示优惠信息的详细页面
	 * 
	 * @param infoId 优惠信息主键
	 * @param title 优惠信息标题
	 */
	private void showInformationView(final String infoId, final String title) {
		// The local page path res/<infoId>/information.htm matches where gotoInformationDetailView
		// unpacks the archive, relative to the web root.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 创建新的画面控制器。
				try {
					CommonWebViewController vc = new
							CommonWebViewController(InformationViewService.class.getSimpleName());
					// 标题设定
					vc.setTitle(AppService.singleton().getTextByKey("information.title"));
					// 优惠信息详细画面（机身页面路径）
					vc.setLocalPage("res" + File.separator + infoId + File.separator + "information.htm");
					// 画面参数
					vc.setTransitionParam(infoId, "infoId");
					// 画面参数
					vc.setTransitionParam(title, "title");
					// 推（push）一个新的画面控制器
					((CommonWebViewController)getThisView()).pushPageView(vc, true);
				}catch(Exception  ex){
					SSLog.e("InformationListViewService", "showInformationView", ex);
				}
			}
		});
	}

	/**
	 * 取得参数里的标题
	 * 
	 * @param websiteUrl 网址链接
	 * @return
	 */
	private String getParamsTitle(String websiteUrl) {
		// Takes the text after the first "=" that follows card360title, up to the next "&" or the
		// end of the link. For example, "p?card360title=Deals&a=1" gives "Deals". The value is
		// returned as is, and "" is returned when the marker is absent.
		String rtValue = "";
		if (websiteUrl.indexOf("card360title") != -1) {
			String tmpUrl = websiteUrl.substring(websiteUrl
					.indexOf("card360title"));
			if (tmpUrl.indexOf("&") != -1) {
				rtValue = tmpUrl.substring(
						tmpUrl.indexOf("=") + 1,
						tmpUrl.indexOf("&"));
			} else {
				rtValue = tmpUrl.substring(
						tmpUrl.indexOf("=") + 1);
			}
		}
		return rtValue;
	}

	/**
	 * 取得最终网址链接
	 * 
	 * @param websiteUrl 网址链接
	 * @param userId 用户ID
	 * @param userName 用户名
	 * @return
	 */
	private String getFinalWebsiteUrl(String websiteUrl, String userId, String userName) {
		String finalWebsiteUrl = websiteUrl;
		// The title parameter is always removed from the final link, whether or not a user marker
		// is present.
		finalWebsiteUrl = replaceParams(finalWebsiteUrl, "card360title", "");
		// 该链接中是否包含card360param
		if (websiteUrl.indexOf("card360param") != -1) {
			// With a user id, the marker token itself is replaced by two parameters. For example,
			// "p?card360param&a=1" with id u1 and name Bob becomes
			// "p?card360id=u1&card360name=Bob&a=1".
			if (userId != null && !"".equals(userId)) {
				finalWebsiteUrl = finalWebsiteUrl.replace(
						"card360param", 
						ObjCStringFormat.stringWithFormat(
								"card360id=%@&card360name=%@", 
								userId, 
								userName));
			} else {
				// 当未登陆时，将card360param替换为空
				finalWebsiteUrl = replaceParams(finalWebsiteUrl, "card360param", "");
			}
		}
		return finalWebsiteUrl;
	}

	/**
	 * 替换链接中的参数
	 * 
	 * @param url 优惠地址
	 * @param charValue 待替换参数
	 * @param replaceValue 替换为参数
	 * @return 替换后优惠地址
	 */
	private String replaceParams(String url, String charValue, String replaceValue) {
		// If another "&" follows the parameter, it is removed along with that "&", so
		// "a?card360title=X&b=1" becomes "a?b=1". If it is the last parameter, the character
		// before it is removed too, so "a?b=1&card360title=X" becomes "a?b=1". String.replace
		// removes every copy of the matched text.
		if (url.indexOf(charValue) != -1) {
			String tmpStr = url.substring(url.indexOf(charValue));
			if (tmpStr.indexOf("&") != -1) {
				tmpStr = tmpStr.substring(0, tmpStr.indexOf("&") + 1);
			} else {
				tmpStr = url.substring(url.indexOf(charValue) - 1);
			}
			url = url.replace(tmpStr, replaceValue);
		}
		return url;
	}

	/**
	 * 显示优惠网址链接
	 * 
	 * @param title 优惠标题
	 * @param url 优惠地址
	 */
	private void gotoWebSiteView(final String title, final String url) {
		// The ad page is shown through presentPageView, unlike the detail screens, which are
		// pushed.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebSiteViewController websiteViewController = new WebSiteViewController();
				
				websiteViewController.setTitle(title);
				websiteViewController.setUrl(url);
				
				((CommonWebViewController)getThisView())
					.presentPageView(websiteViewController, true);
			}
		});
	}

	/**
	 * 画面按钮切换所用的局部广播Receiver
	 *
	 */
	private class CardActivityReceiver extends BroadcastReceiver {
		/**
		 * 构造函数
		 */
		public CardActivityReceiver() {}

		/*
		 * (非 Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// 得到广播的Action
			String action = intent.getAction();
			// 城市选择完成的Action
			if (action.equals("FILTER_CITY_VIEW_SERVICE_NOTIFICATION_FINISH_SELECT")) {
				// 取得城市编号和城市名称
				String rtStr = (String) CreditCardMateApplication.singleton()
						.getWrappedDataFromLocalBroadcast(intent, "result");
				// The result must be "code,name" with at least two comma-separated parts. For
				// example, "c1,Name" gives cityCd "c1" and cityName "Name", and any text after a
				// second comma is ignored.
				String[] rtValueArr = rtStr.split(",");
				String cityCd = rtValueArr[0];
				String cityName = rtValueArr[1];
				// 城市选择后的处理函数：
				// 处理内容包括将城市名称显示在主画面的城市列里及更新主画面上方的传递参数
				filterCityDidFinishSelect(cityCd, cityName);
			}
		}
	}
}
