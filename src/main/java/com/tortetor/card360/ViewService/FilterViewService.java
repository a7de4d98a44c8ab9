/*
 * Runs the shop filter page and keeps the shared filter in FilterViewData in step with it.
 * viewDidLoad registers a local broadcast receiver, which viewDidUnload removes. For the city, the
 * right button asks the page script getCitySelected, and afterGetCitySelected then pushes the city
 * picker. The picker's result returns through the receiver and is passed to the page's
 * afterCitySelectedFunc. getFilterData, updateFilterData and resetFilterData read, save and reset
 * the shared filter, and searchBindBank lists the bank types in the user's bills.
 */
package com.tortetor.card360.ViewService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.R;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.View.FilterViewData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class FilterViewService extends CommonViewService {

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();

		// The left button is set on every appearance. The right button shows the stored city name,
		// or the default label text when no name is set, cut to its first three characters.
		setLeftButtonSetting(this.leftState);
		String title = AppService.singleton().getTextByKey("Filter.navi.rightBtn.title");
		if (FilterViewData.singleton().getShopFilterData().getCityName() != null && 
				!"".equals(FilterViewData.singleton().getShopFilterData().getCityName())) {
			title = FilterViewData.singleton().getShopFilterData().getCityName();
		}
		if (title.length() > 3) {
			title = title.substring(0, 3);
		}
		setRightButtonSetting(this.rightState, title);
		
		//页面显示统计
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_filter_Show");
	}

	@Override
	public void viewDidLoad() {
		TitleBar titleBar = ((CommonWebViewController) this.getThisView()).getTitleBarLayout();
		String title = titleBar.getTitleTextView().getText().toString();
		this.titleState = 2; //显示标题
		this.leftState = 1; //显示左侧按钮
		// rightState 2 is only acted on later in viewDidAppear, which builds the right button;
		// this method sets the title and registers the receiver.
		this.rightState = 2; //显示右侧按钮
		super.viewDidLoad();

		setTitleSetting(this.titleState, title);

		//注册广播消息接收
		IntentFilter localBroadcastIntentFilter = new IntentFilter();
		localBroadcastIntentFilter.addAction("FILTER_CITY_VIEW_SERVICE_NOTIFICATION_FINISH_SELECT");
		// The receiver is kept in _broadcastReceiver so viewDidUnload unregisters the same
		// instance; it listens only for the action FilterCityViewService sends after a pick.
		_broadcastReceiver = new FilterReceiver();
		LocalBroadcastManager.getInstance(this.getThisView().getActivity()).registerReceiver(
				_broadcastReceiver, localBroadcastIntentFilter);
	}

	@Override
	public void viewDidUnload() {
		//取消广播消息注册
		LocalBroadcastManager.getInstance(this.getThisView().getActivity()).unregisterReceiver(
				_broadcastReceiver);
	}


	private void setTitleSetting(int titleState, String title) {
		if (titleState == 2) {
			//显示标题
			this._titleLabelText.setText(title);
		}
		if (titleState == 1) {
			this._titleEditText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		}
	}

	/** viewの左ボタンを表示します。*/
	private void setLeftButtonSetting(int leftState) {
		if (leftState == 1) {

			// The left button shows the save image and, when tapped, asks the page script to save
			// through doSaveBtnClick.
			initLeftBtnForDrawable(_leftBtn, R.drawable.btn_filter_save_2x);

			//有效显示左侧第一个按钮
			_leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnCloseClicked();
				}
			});
		}

	}

	/** viewの右ボタンを表示します。*/
	private void setRightButtonSetting(int rightState, String textContent) {
		if (rightState == 2) {
			_rightTextView.setText(textContent);
			_rightTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cityBtnClick();
				}
			});
		}

	}

	
	private void btnCloseClicked() {
		//javascript function 'doSaveBtnClick'
		this.getThisView().callJavaScript("doSaveBtnClick", null);
	}

	/** 调用城市选择页面 */
	private void cityBtnClick() {
		//javascript function 'getCitySelected'
		this.getThisView().callJavaScript("getCitySelected", null);
	}
	public void afterGetCitySelected(String cityInfo) {
		//after javascript function 'getCitySelected'
		//accept the cityInfo

		//cityCd,cityName
		String[] cityInfoArray = cityInfo.split(",");

		String title = AppService.singleton().getTextByKey("FilterCity.title");
		if (cityInfoArray.length > 1) {
			title = ObjCStringFormat.stringWithFormat("%@-%@", title, cityInfoArray[1]);
		}

		CommonWebViewController filterCityView = new CommonWebViewController(FilterCityViewService.class.getSimpleName());
		filterCityView.setTitle(title);
		filterCityView.setLocalPage("filterCity.html");
		// A length of 0 only arises when cityInfo holds nothing but commas, e.g. ",", and then an
		// empty code is passed.
		if (cityInfoArray.length > 0) {
			filterCityView.setTransitionParam(cityInfoArray[0], "cityCd");
		} else {
			filterCityView.setTransitionParam("", "cityCd");
		}
		filterCityView.setTransitionParam("0", "allDispFlag");
		((CommonWebViewController) this.getThisView()).pushPageView(filterCityView, true);
	}

	//receiver
	private FilterReceiver _broadcastReceiver = null;

	/**
	 * Splits the picker's result on commas. The first part is the city code and the second, if
	 * present, the name, so a result of 010 alone yields an empty name.
	 */
	private class FilterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent.getAction().equals("FILTER_CITY_VIEW_SERVICE_NOTIFICATION_FINISH_SELECT")) {
				String[] rtValueArr = ((String) CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result")).split(",");
				String cityCd = rtValueArr[0];
				String cityName = "";
				if (rtValueArr.length > 1) {
					cityName = rtValueArr[1];
				}
				SSLog.d("cityName=========", cityName);
				filterCityDidFinishSelect(cityCd, cityName);
			}
		}
	}

	/**
	 * The page is first told the code and the full name through afterCitySelectedFunc. The right
	 * button label then gets the name cut to three characters, set through runOnUiThread.
	 */
	private void filterCityDidFinishSelect(final String cityCd, final String cityName) {
		//城市选择后的动作事件
		this.getThisView().callJavaScript("afterCitySelectedFunc", ServiceSupportUtil.newList(new String[]{cityCd, cityName}));

		final String cityNameTmp;
		
		if (cityName.length() > 3) {
			cityNameTmp = cityName.substring(0, 3);
		} else {
			cityNameTmp = cityName;
		}
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_rightTextView.setText(cityNameTmp);
			}
		});
	}

	/**
	 * Hands the shared shop filter, as returned by getShopFilterData, to postNotification under
	 * the given name.
	 */
	public void getFilterData(final String notification) {
		AppService.singleton().getDataService().postNotification(
				notification, FilterViewData.singleton().getShopFilterData());
	}

	public void updateFilterData(
			final String cityCd, final String cityName, final String areaCd, final String areaName,
			final String busiTypeArray, final String busiTypeNameArray, final String distanceType, final String distanceTypeName,
			final String bankTypeArray, final String bankTypeNameArray) {
		
		// isChanged is raised by the first differing code among city, area, business type,
		// distance type and bank type, and the later checks are skipped. Display names are stored
		// but never compared, so a change of name alone leaves the flag false.
		boolean isChanged=false;
		/**	City变更	*/
		if (!isChanged) {
			if (!cityCd.equals(FilterViewData.singleton().getShopFilterData().getCityCd())) {
				isChanged=true;
			}
		}
		/**	Area变更	*/
		if (!isChanged) {
			if (!areaCd.equals(FilterViewData.singleton().getShopFilterData().getAreaCd())) {
				isChanged=true;
			}
		}
		/**	BusiType变更	*/
		if (!isChanged) {
			if (!busiTypeArray.equals(FilterViewData.singleton().getShopFilterData().getBusiTypeArray())) {
				isChanged=true;
			}
		}
		/**	DistanceType变更	*/
		if (!isChanged) {
			if (!distanceType.equals(FilterViewData.singleton().getShopFilterData().getDistanceType())) {
				isChanged=true;
			}
		}
		/**	BankType变更	*/
		if (!isChanged) {
			if (!bankTypeArray.equals(FilterViewData.singleton().getShopFilterData().getBankTypeArray())) {
				isChanged=true;
			}
		}
		
		//setter

		FilterViewData.singleton().getShopFilterData().setCityCd(cityCd);
		FilterViewData.singleton().getShopFilterData().setCityName(cityName);

		FilterViewData.singleton().getShopFilterData().setAreaCd(areaCd);
		FilterViewData.singleton().getShopFilterData().setAreaName(areaName);

		FilterViewData.singleton().getShopFilterData().setBusiTypeArray(busiTypeArray);
		FilterViewData.singleton().getShopFilterData().setBusiTypeNameArray(busiTypeNameArray);

		FilterViewData.singleton().getShopFilterData().setDistanceType(distanceType);
		FilterViewData.singleton().getShopFilterData().setDistanceTypeName(distanceTypeName);

		FilterViewData.singleton().getShopFilterData().setBankTypeArray(bankTypeArray);
		FilterViewData.singleton().getShopFilterData().setBankTypeNameArray(bankTypeNameArray);
		
		// All ten values above are stored whether or not anything changed. This method only ever
		// raises the changed flags and never clears them.
		if(isChanged){
			FilterViewData.singleton().setFilterDataChanged(true);
		}
		
		// When the filter flag is "3", a real change also raises the separate from-map flag.
		if("3".equals(FilterViewData.singleton().getFilterFlag())){
			if(isChanged){
				FilterViewData.singleton().setFilterDataChangedFromMap(true);
			}
		} 

		//Notification "FilterViewService.notificationNameForFilterSelect" for the reverse parent view
		CreditCardMateApplication.singleton().sendWrappedLocalBroadcast("FilterViewService.notificationNameForFilterSelect", "", "result");

		//返回父View
		this.getThisView().popSelf();
	}

	/**
	 * Restores the area, business type, distance and bank filters to defaults from the text
	 * resources and leaves the city as it was. It always marks the filter changed and posts the
	 * updated filter under the given name.
	 */
	public void resetFilterData(final String notification) {
		String busiType = AppService.singleton().getTextByKey("const.busiTypeValues");
		String busiTypeName = AppService.singleton().getTextByKey("Filter.busiType.initName");
		String distanceType = "";
		String distanceTypeName = AppService.singleton().getTextByKey("Filter.distanceType.initName");
		String bankType = AppService.singleton().getTextByKey("const.bankTypeValues");
		String bankTypeName = AppService.singleton().getTextByKey("Filter.bankType.initName");

		FilterViewData.singleton().getShopFilterData().setAreaCd("");
		FilterViewData.singleton().getShopFilterData().setAreaName("");
		
		FilterViewData.singleton().getShopFilterData().setBusiTypeArray(busiType);
		FilterViewData.singleton().getShopFilterData().setBusiTypeNameArray(busiTypeName);

		FilterViewData.singleton().getShopFilterData().setDistanceType(distanceType);
		FilterViewData.singleton().getShopFilterData().setDistanceTypeName(distanceTypeName);

		FilterViewData.singleton().getShopFilterData().setBankTypeArray(bankType);
		FilterViewData.singleton().getShopFilterData().setBankTypeNameArray(bankTypeName);
		
		FilterViewData.singleton().setFilterDataChanged(true);

		if("3".equals(FilterViewData.singleton().getFilterFlag())){
			FilterViewData.singleton().setFilterDataChangedFromMap(true);
		}
		
		AppService.singleton().getDataService().postNotification(
				notification, FilterViewData.singleton().getShopFilterData());
	}

	/**
	 * With no logged-in user, an empty string is posted at once so the page still gets a reply.
	 * Otherwise the query runs on the web-service queue, lists each bank type in the user's Bill
	 * rows once, and posts that list; if it fails, the error is logged and nothing is posted.
	 */
	public void searchBindBank(final String notification) {
		if (LoginService.singleton().getCurrentLoginUser() == null) {
			AppService.singleton().getDataService().postNotification(
					notification, "");
			return;
		}

		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() {
				DBDataUtil dbDataUtil = null;
				try {
					dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
					String whereClause = ObjCStringFormat.stringWithFormat("  where a.userId = '%@'", LoginService.singleton().getCurrentLoginUser().getUserId());
					List <Bill> dataList = dbDataUtil.getSqliteUtil().findDataList(
							" select distinct bankType  "
						+ " from Bill a" + whereClause, Bill.class);
					AppService.singleton().getDataService().postNotification(
							notification, dataList);
				} catch (Exception e) {
					SSLog.e("CardActivityViewService.searchActivity", e.toString(), e);
				} finally {
					if (dbDataUtil != null) {
						dbDataUtil.close();
					}
				}
			}
		});
	}
}
