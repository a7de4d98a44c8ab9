/*
 * One lottery prize entry with a level code, a stock count, a prize type and a point amount. It is
 * held as a mutable bean whose setters store values without checks.
 */
package com.tortetor.card360.data.DB;

/**
 * Unlike most classes in this package, it does not implement Serializable, so Java
 * serialization of it throws NotSerializableException.
 */
public class LotteryPrize {

    private String _prizeId = "";

    public String getPrizeId(){
        return _prizeId;
    }

    public void setPrizeId(String value){
        _prizeId = value;
    }

    /**
     * 0 is both the default and a listed code, so a prize whose level was never set reads as the
     * code-0 level.
     */
    private int _level = 0;
    /* 奖级 1:一等奖 2:二等奖 3:三等奖 0:谢谢参与 */
    public int getLevel(){
        return _level;
    }

    public void setLevel(int value){
        _level = value;
    }

    /**
     * A plain int with no lower bound, so nothing here stops it from dropping below 0, and no
     * synchronization guards concurrent changes.
     */
    private int _inventoryCnt = 0;
    /* 库存数量 */
    public int getInventoryCnt(){
        return _inventoryCnt;
    }

    public void setInventoryCnt(int value){
        _inventoryCnt = value;
    }

    /**
     * Defaults to 0, which is not among the listed codes, so an unset type matches none of them.
     */
    private int _prizeType = 0;
    /* 1:APP积分 */
    public int getPrizeType(){
        return _prizeType;
    }

    public void setPrizeType(int value){
        _prizeType = value;
    }

    private String _title = "";

    public String getTitle(){
        return _title;
    }

    public void setTitle(String value){
        _title = value;
    }

    private String _image = "";

    public String getImage(){
        return _image;
    }

    public void setImage(String value){
        _image = value;
    }

    /**
     * Defaults to 0.0 and keeps its value even when the type is not the points type, because
     * nothing here clears it.
     */
    private double _appPointAmount = 0;
    /* 礼品类型 1:APP积分 时,有值 */
    public double getAppPointAmount(){
        return _appPointAmount;
    }

    public void setAppPointAmount(double value){
        _appPointAmount = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

}
