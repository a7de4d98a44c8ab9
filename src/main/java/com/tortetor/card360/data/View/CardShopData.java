/*
 * Holds a shop's code, name, address, phone, first picture id and coordinates, all as strings with
 * a getter and setter each.
 */
package com.tortetor.card360.data.View;

/**
 * A shop on the map; its position is text.
 */
public class CardShopData {
	private String shopCd;
	private String shopName;
	private String shopAddress;
	private String shopTel;
	/**
	 * A single picture id; no others are held.
	 */
	private String pictureId1;
	/**
	 * Latitude and longitude are strings, so callers must parse them before using them as numbers;
	 * both are null until set.
	 */
	private String latitude;
	private String longitude;

	public String getShopCd() {
		return shopCd;
	}

	public void setShopCd(String shopCd) {
		this.shopCd = shopCd;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getShopAddress() {
		return shopAddress;
	}

	public void setShopAddress(String shopAddress) {
		this.shopAddress = shopAddress;
	}

	public String getShopTel() {
		return shopTel;
	}

	public void setShopTel(String shopTel) {
		this.shopTel = shopTel;
	}

	public String getPictureId1() {
		return pictureId1;
	}

	public void setPictureId1(String pictureId1) {
		this.pictureId1 = pictureId1;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
}
