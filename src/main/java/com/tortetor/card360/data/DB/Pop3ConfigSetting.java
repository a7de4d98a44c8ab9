/*
 * POP3 server settings for one mail domain, held as a mutable serializable bean: host, port, and
 * an SSL flag kept as an int code.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class Pop3ConfigSetting implements Serializable{

    private String _domain = "";

    public String getDomain(){
        return _domain;
    }

    public void setDomain(String value){
        _domain = value;
    }

    private String _popHost = "";

    public String getPopHost(){
        return _popHost;
    }

    public void setPopHost(String value){
        _popHost = value;
    }

    /**
     * Defaults to 0, which is not a usable TCP port, so the port must be set before the setting is
     * used to connect.
     */
    private int _port = 0;

    public int getPort(){
        return _port;
    }

    public void setPort(int value){
        _port = value;
    }

    private int _useSSL = 0;
    /* 0:否 1:是 */
    public int getUseSSL(){
        return _useSSL;
    }

    public void setUseSSL(int value){
        _useSSL = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

}
