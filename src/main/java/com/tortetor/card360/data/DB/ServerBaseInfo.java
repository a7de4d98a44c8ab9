/*
 * A server-wide settings row with an id, a mail crypto key string, a service count and an update
 * time, held as a mutable serializable bean.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class ServerBaseInfo implements Serializable{

    private int _baseInfoId = 0;

    public int getBaseInfoId(){
        return _baseInfoId;
    }

    public void setBaseInfoId(int value){
        _baseInfoId = value;
    }

    /**
     * Kept as a String exactly as set, and this class does no crypto work with it.
     */
    private String _userMailCryptoKey = "";

    public String getUserMailCryptoKey(){
        return _userMailCryptoKey;
    }

    public void setUserMailCryptoKey(String value){
        _userMailCryptoKey = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

    /**
     * Defaults to 0, and nothing here keeps it positive.
     */
    private int _userMailSyncServiceCount = 0;

    public int getUserMailSyncServiceCount(){
        return _userMailSyncServiceCount;
    }

    public void setUserMailSyncServiceCount(int value){
        _userMailSyncServiceCount = value;
    }

}
