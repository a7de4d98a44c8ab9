/*
 * Holds one rule for what a kind of point spending costs, as a mutable Serializable bean with
 * plain getters and setters. Its type and row number pair is the same pair carried by the consume
 * history and shop goods records.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class AppPointConsumeSetting implements Serializable {

    private String _consumeType = ""; //此处为行为类型代码AppConst.POINT_TASK_TYPE_XXX
    /**
     * Because the field defaults to 0, a newly built object describes the general rule rather than
     * one for a specific item until a setter changes it.
     */
    private int _consumeRowNum = 0; // 0为统一设置，其他为指具体商品ShopGoodsSeq
    /**
     * A double, so fractional prices are possible; nothing prevents a negative value.
     */
    private double _pricePoint = 0; //商品价格，如果需要积分的话，单位为积分
    private double _unit = 0; //单位 此设置分类项需要使用，比如打车金额，行程距离
    private String _desc = ""; //描述
    private long _updateTime = 0; //更新时间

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

    public double getPricePoint() {
        return _pricePoint;
    }

    public void setPricePoint(double value) {
        _pricePoint = value;
    }

    public double getUnit() {
        return _unit;
    }

    public void setUnit(double value) {
        _unit = value;
    }

    public String getDesc() {
        return _desc;
    }

    public void setDesc(String value) {
        _desc = value;
    }

    public long getUpdateTime() {
        return _updateTime;
    }

    public void setUpdateTime(long value) {
        _updateTime = value;
    }
}
