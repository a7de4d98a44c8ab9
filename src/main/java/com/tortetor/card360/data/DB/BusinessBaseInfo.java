/*
 * A record holding a USD-to-RMB rate with an id and an update time, kept as a mutable serializable
 * bean.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class BusinessBaseInfo implements Serializable{

    private int _baseInfoId = 0;

    public int getBaseInfoId(){
        return _baseInfoId;
    }

    public void setBaseInfoId(int value){
        _baseInfoId = value;
    }

    /**
     * Reads 0.0 until set, so any amount multiplied by an unset rate gives 0.0.
     */
    private double _usdToRmbRate = 0;

    public double getUsdToRmbRate(){
        return _usdToRmbRate;
    }

    public void setUsdToRmbRate(double value){
        _usdToRmbRate = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

}
