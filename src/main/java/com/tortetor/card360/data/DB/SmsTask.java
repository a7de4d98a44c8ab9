/*
 * One text message queued for a phone number on behalf of a user, held as a mutable serializable
 * bean with content, a sent flag and a sent time.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class SmsTask implements Serializable{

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

    /**
     * Kept as given with no format check, so any spaces or country prefix stay in the value.
     */
    private String _phoneNum = "";

    public String getPhoneNum(){
        return _phoneNum;
    }

    public void setPhoneNum(String value){
        _phoneNum = value;
    }

    private String _content = "";

    public String getContent(){
        return _content;
    }

    public void setContent(String value){
        _content = value;
    }

    /**
     * Stays 0 until set, so read it together with the sent flag, since a fresh task has both at 0.
     */
    private long _sentTime = 0L;

    public long getSentTime(){
        return _sentTime;
    }

    public void setSentTime(long value){
        _sentTime = value;
    }

    private int _sentFlg = 0;
    /* 0:待发送 1:已发送 */
    public int getSentFlg(){
        return _sentFlg;
    }

    public void setSentFlg(int value){
        _sentFlg = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

}
