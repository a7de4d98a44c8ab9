/*
 * Holds one promotional activity record as a mutable bean whose private fields are each reached
 * through a plain getter and setter pair, with no validation, conversion or side effects in either
 * direction. String fields start as "" and numeric fields as 0, so a newly built object returns no
 * null until a caller passes null to a setter. Several fields only make sense together: the link
 * mode chooses which of the URL, SMS or phone fields a caller should read, and the object itself
 * does not enforce this. Serializable lets instances go through Java object serialization, which
 * every field here supports as a String or a primitive.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class Activity implements Serializable {

    private String _activityCd = ""; //活动编码
    private int _activityType = 0; //活动分类代码 AppConst.SUPPORT_ACTIVITY_TYPE
    private int _bankType = 0; //所属银行代码 AppConst.SUPPORT_BANK_TYPE
    /**
     * Dates are kept as text and never parsed here, so comparing two of them as strings gives date
     * order only while every value keeps the zero-padded form; an unpadded single-digit month
     * would sort after a two-digit one.
     */
    private String _beginDate = ""; //开始日期 格式为 YYYY.MM.DD
    private String _endDate = ""; //结束日期 格式为 YYYY.MM.DD
    private String _supportCard = ""; //适用卡种
    private String _promoTitle = ""; //活动标题
    private String _promoBriefDesc = ""; //活动概要 列表显示
    private String _promoDesc = ""; //活动描述 单条显示
    private String _promoDetail = ""; //活动详情 使用HTML格式，图文并茂
    private String _pictureId = ""; //图片id 从图片表里面查询图片内容，以base64的格式解码还原
    /**
     * Any int can be stored, including values outside 0 to 3, and changing the mode leaves the
     * URL, SMS and phone fields holding whatever they held before, so readers should pick fields
     * by the current mode rather than by which ones are non-empty.
     */
    private int _hasLink = 0; //是否有链接 0为没有，应用内消费商品的活动 1为有 2为有并且是sms发送信息 3为有并且是tel拨打电话
    private String _linkUrl = ""; //是否有链接为1有效，此为链接地址
    private String _smsCode = ""; //是否有链接为2有效，此为短信内容
    private String _smsTelNum = ""; //是否有链接为2有效，此为短信号码
    private String _tel = ""; //是否有链接为3有效，此为电话号码
    private String _websiteUrl = ""; //官网链接
    private String _coveredCityDisp = ""; //适用城市文字显示
    /**
     * Kept as one delimited string that callers must split on ';' themselves; because the default
     * is "", a new object counts as nationwide until a setter replaces it.
     */
    private String _coveredCity = ""; //适用城市代码 例如 200;890;510 以;分割,为空时，代表全国各地
    private int _recommendFlg = 0; //首页推荐标记
    /**
     * The default of 0 means a freshly built object reads as inactive until setActiveFlg(1) is
     * called.
     */
    private int _activeFlg = 0; //活动是否有效 0为无效，1为有效
    /**
     * A long with no unit fixed by this class; whatever writes it decides whether it is
     * milliseconds, seconds or something else.
     */
    private long _updateTime = 0; //更新时间

    public String getActivityCd() {
        return _activityCd;
    }

    public void setActivityCd(String value) {
        _activityCd = value;
    }

    public int getActivityType() {
        return _activityType;
    }

    public void setActivityType(int value) {
        _activityType = value;
    }

    public int getBankType() {
        return _bankType;
    }

    public void setBankType(int value) {
        _bankType = value;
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

    public String getPromoDesc() {
        return _promoDesc;
    }

    public void setPromoDesc(String value) {
        _promoDesc = value;
    }

    public String getPromoDetail() {
        return _promoDetail;
    }

    public void setPromoDetail(String value) {
        _promoDetail = value;
    }

    public String getPictureId() {
        return _pictureId;
    }

    public void setPictureId(String value) {
        _pictureId = value;
    }

    public int getHasLink() {
        return _hasLink;
    }

    /**
     * Stores the mode only; it does not clear or fill _linkUrl, _smsCode, _smsTelNum or _tel.
     */
    public void setHasLink(int value) {
        _hasLink = value;
    }

    public String getLinkUrl() {
        return _linkUrl;
    }

    public void setLinkUrl(String value) {
        _linkUrl = value;
    }

    public String getSmsCode() {
        return _smsCode;
    }

    public void setSmsCode(String value) {
        _smsCode = value;
    }

    public String getSmsTelNum() {
        return _smsTelNum;
    }

    public void setSmsTelNum(String value) {
        _smsTelNum = value;
    }

    public String getTel() {
        return _tel;
    }

    public void setTel(String value) {
        _tel = value;
    }

    public String getWebsiteUrl() {
        return _websiteUrl;
    }

    public void setWebsiteUrl(String value) {
        _websiteUrl = value;
    }

    public String getCoveredCityDisp() {
        return _coveredCityDisp;
    }

    public void setCoveredCityDisp(String value) {
        _coveredCityDisp = value;
    }

    public String getCoveredCity() {
        return _coveredCity;
    }

    /**
     * Stores the raw text without trimming or splitting, so "200; 890" keeps the space before 890
     * and callers that split must trim.
     */
    public void setCoveredCity(String value) {
        _coveredCity = value;
    }

    public int getRecommendFlg() {
        return _recommendFlg;
    }

    public void setRecommendFlg(int value) {
        _recommendFlg = value;
    }

    public int getActiveFlg() {
        return _activeFlg;
    }

    public void setActiveFlg(int value) {
        _activeFlg = value;
    }

    public long getUpdateTime() {
        return _updateTime;
    }

    public void setUpdateTime(long value) {
        _updateTime = value;
    }

}
