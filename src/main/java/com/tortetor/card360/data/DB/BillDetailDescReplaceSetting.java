/*
 * Pairs a source string with its replacement text as a mutable serializable bean. The class only
 * stores the pair and applies no replacement itself.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class BillDetailDescReplaceSetting implements Serializable{

    /**
     * Starts as "", and no check here stops an empty or duplicate source string.
     */
    private String _originalStr = "";

    public String getOriginalStr(){
        return _originalStr;
    }

    public void setOriginalStr(String value){
        _originalStr = value;
    }

    private String _replaceToStr = "";

    public String getReplaceToStr(){
        return _replaceToStr;
    }

    public void setReplaceToStr(String value){
        _replaceToStr = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

}
