/*
 * Holds one set of filter criteria: city and area codes with their names, a keyword, and
 * value/name pairs for busi type, distance type, bank type and activity type. Each "Array" field
 * is a single String, so any multiple choice is packed into one string by the caller, and this
 * class neither splits nor checks it. FilterViewData builds two of these with default values.
 */
package com.tortetor.card360.data.View;

public class FilterData {
	private String cityCd;
	private String cityName;
	private String areaCd;
	private String areaName;
	private String keyword;
	/**
	 * Each value field has a matching name field, but nothing here keeps the two consistent;
	 * setting one does not update the other.
	 */
	private String busiTypeArray;
	private String busiTypeNameArray;
	private String distanceType;
	private String distanceTypeName;
	private String bankTypeArray;
	private String bankTypeNameArray;
	/**
	 * FilterViewData's constructor never sets the activity type fields or the keyword, so they
	 * stay null until some caller sets them.
	 */
	private String activityTypeArray;
	private String activityTypeNameArray;

	public String getCityCd() {
		return cityCd;
	}

	public void setCityCd(String cityCd) {
		this.cityCd = cityCd;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getAreaCd() {
		return areaCd;
	}

	public void setAreaCd(String areaCd) {
		this.areaCd = areaCd;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getBusiTypeArray() {
		return busiTypeArray;
	}

	public void setBusiTypeArray(String busiTypeArray) {
		this.busiTypeArray = busiTypeArray;
	}

	public String getBusiTypeNameArray() {
		return busiTypeNameArray;
	}

	public void setBusiTypeNameArray(String busiTypeNameArray) {
		this.busiTypeNameArray = busiTypeNameArray;
	}

	public String getDistanceType() {
		return distanceType;
	}

	public void setDistanceType(String distanceType) {
		this.distanceType = distanceType;
	}

	public String getDistanceTypeName() {
		return distanceTypeName;
	}

	public void setDistanceTypeName(String distanceTypeName) {
		this.distanceTypeName = distanceTypeName;
	}

	public String getBankTypeArray() {
		return bankTypeArray;
	}

	public void setBankTypeArray(String bankTypeArray) {
		this.bankTypeArray = bankTypeArray;
	}

	public String getBankTypeNameArray() {
		return bankTypeNameArray;
	}

	public void setBankTypeNameArray(String bankTypeNameArray) {
		this.bankTypeNameArray = bankTypeNameArray;
	}

	public String getActivityTypeArray() {
		return activityTypeArray;
	}

	public void setActivityTypeArray(String activityTypeArray) {
		this.activityTypeArray = activityTypeArray;
	}

	public String getActivityTypeNameArray() {
		return activityTypeNameArray;
	}

	public void setActivityTypeNameArray(String activityTypeNameArray) {
		this.activityTypeNameArray = activityTypeNameArray;
	}

}
