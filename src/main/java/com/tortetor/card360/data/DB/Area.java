/*
 * Holds one district of a city as a mutable Serializable bean with plain getter and setter pairs
 * and no logic. The city code ties the district to its parent city by value only.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class Area implements Serializable {

    private String _cityCd = ""; //城市代码
    private String _areaCd = ""; //地区代码
    private String _areaName = ""; //地区名称
    /**
     * Stored separately from _areaName and never derived from it, so setting a new name leaves the
     * pinyin as it was until it is set too.
     */
    private String _areaPinyin = ""; //地区名称拼音
    private int _sortNum = 0; //排序号
    private long _updateTime = 0; //更新时间

    public String getCityCd() {
        return _cityCd;
    }

    public void setCityCd(String value) {
        _cityCd = value;
    }

    public String getAreaCd() {
        return _areaCd;
    }

    public void setAreaCd(String value) {
        _areaCd = value;
    }

    public String getAreaName() {
        return _areaName;
    }

    public void setAreaName(String value) {
        _areaName = value;
    }

    public String getAreaPinyin() {
        return _areaPinyin;
    }

    public void setAreaPinyin(String value) {
        _areaPinyin = value;
    }

    public int getSortNum() {
        return _sortNum;
    }

    public void setSortNum(int value) {
        _sortNum = value;
    }

    public long getUpdateTime() {
        return _updateTime;
    }

    public void setUpdateTime(long value) {
        _updateTime = value;
    }

}
