/*
 * One shop's listing data held as a mutable serializable bean. It covers location codes, a brand
 * code, contact text, up to three picture ids, coordinates and two on/off flags. Each sits behind
 * an unchecked getter and setter pair.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class Shop implements Serializable{

    private String _shopCd = "";

    public String getShopCd(){
        return _shopCd;
    }

    public void setShopCd(String value){
        _shopCd = value;
    }

    /**
     * A plain int defaulting to 0, and this class lists no codes for it.
     */
    private int _busiType = 0;

    public int getBusiType(){
        return _busiType;
    }

    public void setBusiType(int value){
        _busiType = value;
    }

    /**
     * The city, area and sub-area codes are three independent Strings, so nothing here checks that
     * a sub-area belongs to its area or the area to its city.
     */
    private String _cityCd = "";

    public String getCityCd(){
        return _cityCd;
    }

    public void setCityCd(String value){
        _cityCd = value;
    }

    private String _areaCd = "";

    public String getAreaCd(){
        return _areaCd;
    }

    public void setAreaCd(String value){
        _areaCd = value;
    }

    private String _subAreaCd = "";

    public String getSubAreaCd(){
        return _subAreaCd;
    }

    public void setSubAreaCd(String value){
        _subAreaCd = value;
    }

    /**
     * Has the same field name as the code field of Brand in this package, but this class holds
     * only the code, not a Brand object.
     */
    private String _brandCd = "";

    public String getBrandCd(){
        return _brandCd;
    }

    public void setBrandCd(String value){
        _brandCd = value;
    }

    private String _shopName = "";

    public String getShopName(){
        return _shopName;
    }

    public void setShopName(String value){
        _shopName = value;
    }

    /**
     * The address, phone, parking and route texts are free Strings with no format or length check.
     */
    private String _shopAddress = "";

    public String getShopAddress(){
        return _shopAddress;
    }

    public void setShopAddress(String value){
        _shopAddress = value;
    }

    private String _shopTel = "";

    public String getShopTel(){
        return _shopTel;
    }

    public void setShopTel(String value){
        _shopTel = value;
    }

    private String _parkEnviro = "";

    public String getParkEnviro(){
        return _parkEnviro;
    }

    public void setParkEnviro(String value){
        _parkEnviro = value;
    }

    private String _trafficRoute = "";

    public String getTrafficRoute(){
        return _trafficRoute;
    }

    public void setTrafficRoute(String value){
        _trafficRoute = value;
    }

    /**
     * Three fixed slots, so a shop carries at most three picture ids, and unused slots read "".
     */
    private String _pictureId1 = "";

    public String getPictureId1(){
        return _pictureId1;
    }

    public void setPictureId1(String value){
        _pictureId1 = value;
    }

    private String _pictureId2 = "";

    public String getPictureId2(){
        return _pictureId2;
    }

    public void setPictureId2(String value){
        _pictureId2 = value;
    }

    private String _pictureId3 = "";

    public String getPictureId3(){
        return _pictureId3;
    }

    public void setPictureId3(String value){
        _pictureId3 = value;
    }

    /**
     * Both coordinates default to 0.0, so an unset shop sits at latitude 0 and longitude 0 rather
     * than being marked unknown.
     */
    private double _latitude = 0;
    /* 纬度 */
    public double getLatitude(){
        return _latitude;
    }

    public void setLatitude(double value){
        _latitude = value;
    }

    private double _longitude = 0;
    /* 经度 */
    public double getLongitude(){
        return _longitude;
    }

    public void setLongitude(double value){
        _longitude = value;
    }

    /**
     * Stored as an int, so values other than 0 and 1 are accepted, and a fresh shop reads 0 for
     * both flags.
     */
    private int _recommendFlg = 0;
    /* 0:否 1:是 */
    public int getRecommendFlg(){
        return _recommendFlg;
    }

    public void setRecommendFlg(int value){
        _recommendFlg = value;
    }

    private int _activeFlg = 0;
    /* 0:否 1:是 */
    public int getActiveFlg(){
        return _activeFlg;
    }

    public void setActiveFlg(int value){
        _activeFlg = value;
    }

    /**
     * Stays 0 until a caller sets it.
     */
    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

}
