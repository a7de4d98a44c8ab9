/*
 * Holds one activity-to-shop record as a mutable Serializable bean with a getter and setter per
 * field and no logic beyond storing values. It repeats several promotion fields that also appear
 * on Activity, and the activity code is the only field the two share by name; nothing here keeps
 * the copies in step. Strings default to "" and the update time to 0.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class ActivityShop implements Serializable {

    private String _activityCd = ""; //活动编码
    /**
     * Together with _activityCd this pair is what distinguishes one row from another; the class
     * does not check either for emptiness or uniqueness.
     */
    private String _shopCd = ""; //行内商家编码
    /**
     * Text dates in the same zero-padded form as Activity; string comparison only orders them
     * correctly while that form holds.
     */
    private String _beginDate = ""; //开始日期 格式为 YYYY.MM.DD
    private String _endDate = ""; //结束日期 格式为 YYYY.MM.DD
    private String _supportCard = ""; //适用卡种
    private String _promoTitle = ""; //活动标题
    private String _promoBriefDesc = ""; //活动概要 列表显示
    private String _promoDetail = ""; //活动详情 使用HTML格式，图文并茂
    private String _promoDesc = ""; //活动描述 详情显示
    private long _updateTime = 0; //更新时间

    public String getActivityCd() {
        return _activityCd;
    }

    public void setActivityCd(String value) {
        _activityCd = value;
    }

    public String getShopCd() {
        return _shopCd;
    }

    public void setShopCd(String value) {
        _shopCd = value;
    }

    public String getBeginDate() {
        return _beginDate;
    }

    public void setBeginDate(String value) {
        _beginDate = value;
    }

    public String getEndDate() {
        return _endDate;
    }

    public void setEndDate(String value) {
        _endDate = value;
    }

    public String getSupportCard() {
        return _supportCard;
    }

    public void setSupportCard(String value) {
        _supportCard = value;
    }

    public String getPromoTitle() {
        return _promoTitle;
    }

    public void setPromoTitle(String value) {
        _promoTitle = value;
    }

    public String getPromoBriefDesc() {
        return _promoBriefDesc;
    }

    public void setPromoBriefDesc(String value) {
        _promoBriefDesc = value;
    }

    public String getPromoDetail() {
        return _promoDetail;
    }

    public void setPromoDetail(String value) {
        _promoDetail = value;
    }

    public String getPromoDesc() {
        return _promoDesc;
    }

    public void setPromoDesc(String value) {
        _promoDesc = value;
    }

    public long getUpdateTime() {
        return _updateTime;
    }

    public void setUpdateTime(long value) {
        _updateTime = value;
    }
}
