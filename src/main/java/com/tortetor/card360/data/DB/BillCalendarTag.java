/*
 * One user's note for a calendar date, held as a mutable serializable bean whose getter and setter
 * pairs store values without any check.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class BillCalendarTag implements Serializable{

    private String _userId = "";

    public String getUserId(){
        return _userId;
    }

    public void setUserId(String value){
        _userId = value;
    }

    /**
     * Free text with no format check, and a fresh object reads "" here.
     */
    private String _date = "";

    public String getDate(){
        return _date;
    }

    public void setDate(String value){
        _date = value;
    }

    private String _remark = "";

    public String getRemark(){
        return _remark;
    }

    public void setRemark(String value){
        _remark = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

}
