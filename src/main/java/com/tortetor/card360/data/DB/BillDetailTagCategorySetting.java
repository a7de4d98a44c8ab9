/*
 * One keyword-to-category mapping held as a mutable serializable bean. Each instance carries a
 * single keyword, so a category with several keywords needs several instances that share the same
 * code and name.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class BillDetailTagCategorySetting implements Serializable{

    private String _categoryCode = "";

    public String getCategoryCode(){
        return _categoryCode;
    }

    public void setCategoryCode(String value){
        _categoryCode = value;
    }

    private String _categoryName = "";

    public String getCategoryName(){
        return _categoryName;
    }

    public void setCategoryName(String value){
        _categoryName = value;
    }

    private String _keyword = "";

    public String getKeyword(){
        return _keyword;
    }

    public void setKeyword(String value){
        _keyword = value;
    }

    /**
     * A plain int defaulting to 0. Nothing here keeps sort numbers distinct, so the caller decides
     * the order of two entries with equal numbers.
     */
    private int _keywordSortNum = 0;

    public int getKeywordSortNum(){
        return _keywordSortNum;
    }

    public void setKeywordSortNum(int value){
        _keywordSortNum = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

}
