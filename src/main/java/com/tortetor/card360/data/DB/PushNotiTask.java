/*
 * One push notification to a device token for a user, held as a mutable serializable bean with
 * content, an action, a sent flag and a sent time.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class PushNotiTask implements Serializable{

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
     * Kept as given, with no check that it is non-empty.
     */
    private String _pushNotiToken = "";

    public String getPushNotiToken(){
        return _pushNotiToken;
    }

    public void setPushNotiToken(String value){
        _pushNotiToken = value;
    }

    private String _content = "";

    public String getContent(){
        return _content;
    }

    public void setContent(String value){
        _content = value;
    }

    /**
     * Free text, and this class attaches no meaning to it.
     */
    private String _action = "";

    public String getAction(){
        return _action;
    }

    public void setAction(String value){
        _action = value;
    }

    /**
     * Stays 0 until set, so a fresh task has a zero sent time whether or not it was sent.
     */
    private long _sentTime = 0L;

    public long getSentTime(){
        return _sentTime;
    }

    public void setSentTime(long value){
        _sentTime = value;
    }

    /**
     * A plain int, 0 by default, with no check on the values callers store.
     */
    private int _sentFlg = 0;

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
