/*
 * Tracks one bill-parsing job for a user and a mail address, held as a mutable serializable bean
 * with a status code and two counters.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class BillParserTask implements Serializable{

    private String _taskId = "";

    public String getTaskId(){
        return _taskId;
    }

    public void setTaskId(String value){
        _taskId = value;
    }

    private String _userId = "";

    public String getUserId(){
        return _userId;
    }

    public void setUserId(String value){
        _userId = value;
    }

    private String _userMail = "";

    public String getUserMail(){
        return _userMail;
    }

    public void setUserMail(String value){
        _userMail = value;
    }

    /**
     * Any int is accepted, so moving through the listed codes in order is left to callers, and a
     * fresh task reads 0.
     */
    private int _status = 0;
    /* 0:未处理 1:进行中 2:处理完毕 */
    public int getStatus(){
        return _status;
    }

    public void setStatus(int value){
        _status = value;
    }

    /**
     * Both counters start at 0, and nothing keeps the succeeded count at or below the bill count.
     * For example, 3 bills with 2 parsed would be stored as 3 and 2.
     */
    private int _billCnt = 0;

    public int getBillCnt(){
        return _billCnt;
    }

    public void setBillCnt(int value){
        _billCnt = value;
    }

    private int _billParserSucceedCnt = 0;

    public int getBillParserSucceedCnt(){
        return _billParserSucceedCnt;
    }

    public void setBillParserSucceedCnt(int value){
        _billParserSucceedCnt = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

}
