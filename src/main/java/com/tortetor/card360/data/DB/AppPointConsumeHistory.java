/*
 * Holds one record of points a user spent as a mutable Serializable bean with a getter and setter
 * per field and no logic. The consume type and row number mirror the same-named fields of the
 * consume setting and shop goods records, but the object stores them as given and does not look up
 * or check either.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class AppPointConsumeHistory implements Serializable {

    private String _consumeHistId = ""; //编号
    private String _userId = ""; //用户编号
    /**
     * Stored as a String even though its note points to a code constant, so callers must convert
     * or compare as text.
     */
    private String _consumeType = ""; //此处为行为类型代码AppConst.POINT_TASK_TYPE_XXX
    private int _consumeRowNum = 0; //消费历史记录商品
    /**
     * Points and units are doubles, so fractional amounts are allowed and summing many entries can
     * pick up binary rounding, for example 0.1 + 0.2 giving 0.30000000000000004.
     */
    private double _pointAmount = 0; //消耗积分数量
    private double _unitAmount = 0; //消耗单位数量
    private String _shopGoodsSeq = ""; //兑换的实体商品的编号
    private long _updateTime = 0; //更新时间

    public String getConsumeHistId() {
        return _consumeHistId;
    }

    public void setConsumeHistId(String value) {
        _consumeHistId = value;
    }

    public String getUserId() {
        return _userId;
    }

    public void setUserId(String value) {
        _userId = value;
    }

    public String getConsumeType() {
        return _consumeType;
    }

    public void setConsumeType(String value) {
        _consumeType = value;
    }

    public int getConsumeRowNum() {
        return _consumeRowNum;
    }

    public void setConsumeRowNum(int value) {
        _consumeRowNum = value;
    }

    public double getPointAmount() {
        return _pointAmount;
    }

    public void setPointAmount(double value) {
        _pointAmount = value;
    }

    public double getUnitAmount() {
        return _unitAmount;
    }

    public void setUnitAmount(double value) {
        _unitAmount = value;
    }

    public String getShopGoodsSeq() {
        return _shopGoodsSeq;
    }

    public void setShopGoodsSeq(String value) {
        _shopGoodsSeq = value;
    }

    public long getUpdateTime() {
        return _updateTime;
    }

    public void setUpdateTime(long value) {
        _updateTime = value;
    }
}
