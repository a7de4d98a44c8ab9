/*
 * One city's code, name, pinyin spelling and sort number, held as a mutable serializable bean with
 * unchecked getters and setters.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class City implements Serializable{

    private String _cityCd = "";

    public String getCityCd(){
        return _cityCd;
    }

    public void setCityCd(String value){
        _cityCd = value;
    }

    private String _cityName = "";

    public String getCityName(){
        return _cityName;
    }

    public void setCityName(String value){
        _cityName = value;
    }

    /**
     * Kept as a separate String that nothing here derives from the name, so the pinyin and the
     * name can disagree.
     */
    private String _cityPinyin = "";

    public String getCityPinyin(){
        return _cityPinyin;
    }

    public void setCityPinyin(String value){
        _cityPinyin = value;
    }

    /**
     * Defaults to 0, like the other sort numbers in this package.
     */
    private int _sortNum = 0;

    public int getSortNum(){
        return _sortNum;
    }

    public void setSortNum(int value){
        _sortNum = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

}
