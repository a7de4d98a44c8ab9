/*
 * Keeps one shared pair of filter settings, one for shops and one for activities, plus flags that
 * tell screens to refresh. singleton() creates the instance on first use, and the constructor
 * fills both FilterData objects with defaults read through AppService.singleton().getTextByKey, so
 * AppService must be ready before the first call. The two filters start with the same empty city
 * and area, busi type and distance defaults, and differ only in bank type. cityCdTmp and
 * cityNameTmp hold a city apart from either filter, and the three boolean flags start false.
 */
package com.tortetor.card360.data.View;

import com.tortetor.card360.service.AppService;

public class FilterViewData
{
	/**
	 * A free-form String; no set of values is defined or checked in this class.
	 */
	private String filterFlag;
	
	private FilterData _shopFilterData;
	private FilterData _activityFilterData;
	
	/**
	 * Kept apart from both FilterData objects, so changing it does not change either filter's
	 * city.
	 */
	private String cityCdTmp;
	private String cityNameTmp;
	
	private boolean isFilterDataChanged; //是否刷新表示（圏子）
	
	private boolean isFilterDataChangedFromCity; //活动頁是否刷新（城市）

	private boolean isFilterDataChangedFromMap; //地图頁是否刷新

	public String getCityCdTmp() {
		return cityCdTmp;
	}

	public void setCityCdTmp(String cityCdTmp) {
		this.cityCdTmp = cityCdTmp;
	}

	public String getCityNameTmp() {
		return cityNameTmp;
	}

	public void setCityNameTmp(String cityNameTmp) {
		this.cityNameTmp = cityNameTmp;
	}

	public FilterData getActivityFilterData() {
		return _activityFilterData;
	}

	public void setActivityFilterData(FilterData activityFilterData) {
		this._activityFilterData = activityFilterData;
	}

	public FilterData getShopFilterData() {
		return _shopFilterData;
	}

	public void setShopFilterData(FilterData shopFilterData) {
		this._shopFilterData = shopFilterData;
	}

	public String getFilterFlag() {
		return filterFlag;
	}

	public void setFilterFlag(String filterFlag) {
		this.filterFlag = filterFlag;
	}

	public boolean isFilterDataChanged() {
		return isFilterDataChanged;
	}

	public void setFilterDataChanged(boolean isFilterDataChanged) {
		this.isFilterDataChanged = isFilterDataChanged;
	}

	public boolean isFilterDataChangedFromCity() {
		return isFilterDataChangedFromCity;
	}

	public void setFilterDataChangedFromCity(boolean isFilterDataChangedFromCity) {
		this.isFilterDataChangedFromCity = isFilterDataChangedFromCity;
	}

	public boolean isFilterDataChangedFromMap() {
		return isFilterDataChangedFromMap;
	}

	public void setFilterDataChangedFromMap(boolean isFilterDataChangedFromMap) {
		this.isFilterDataChangedFromMap = isFilterDataChangedFromMap;
	}

	
	/**
	 * Created on the first call to singleton(), after which every call returns that same object.
	 */
	private static FilterViewData _singleton = null;
    
    public static FilterViewData singleton() {
        if (_singleton == null) {
            _singleton = new FilterViewData();
        }
        return _singleton;
    }
    
    /**
     * The constructor is public, so a new FilterViewData() is a separate object from the one
     * singleton() returns, built with fresh defaults.
     */
    public FilterViewData(){
    	// 業種用
		String busiType = AppService.singleton().getTextByKey("const.busiTypeValues");
		String busiTypeName = AppService.singleton().getTextByKey("Filter.busiType.initName");
		// Distance type starts empty for both filters; only its display name comes from the text
		// lookup.
		String distanceType = "";
		String distanceTypeName = AppService.singleton().getTextByKey("Filter.distanceType.initName");
		String bankType = AppService.singleton().getTextByKey("const.bankTypeValues");
		String bankTypeName = AppService.singleton().getTextByKey("Filter.bankType.initName");
		// The activity filter starts with an empty bank type value and the label from
		// const.bankTypeOptionAllNameForActivity, while the shop filter gets the full
		// const.bankTypeValues string.
		String activityBankType = "";
		String activityBankTypeName = AppService.singleton().getTextByKey("const.bankTypeOptionAllNameForActivity");
		
		// Keyword and the activity type fields are not set here, so they stay null in both
		// filters.
		_activityFilterData = new FilterData();
		
		_activityFilterData.setCityCd("");
		_activityFilterData.setCityName("");
		_activityFilterData.setAreaCd("");
		_activityFilterData.setAreaName("");
		_activityFilterData.setBusiTypeArray(busiType);
		_activityFilterData.setBusiTypeNameArray(busiTypeName);
		_activityFilterData.setDistanceType(distanceType);
		_activityFilterData.setDistanceTypeName(distanceTypeName);
		_activityFilterData.setBankTypeArray(activityBankType);
		_activityFilterData.setBankTypeNameArray(activityBankTypeName);
		
		_shopFilterData = new FilterData();
		
		_shopFilterData.setCityCd("");
		_shopFilterData.setCityName("");
		_shopFilterData.setAreaCd("");
		_shopFilterData.setAreaName("");
		_shopFilterData.setBusiTypeArray(busiType);
		_shopFilterData.setBusiTypeNameArray(busiTypeName);
		_shopFilterData.setDistanceType(distanceType);
		_shopFilterData.setDistanceTypeName(distanceTypeName);
		_shopFilterData.setBankTypeArray(bankType);
		_shopFilterData.setBankTypeNameArray(bankTypeName);
    }
}
