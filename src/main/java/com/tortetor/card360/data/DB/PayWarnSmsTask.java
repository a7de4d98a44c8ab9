/*
 * One queued warning text message about a user's bank card, held as a mutable serializable bean.
 * It holds the recipient, the bank, the card digits and a sent flag with its time.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class PayWarnSmsTask implements Serializable{

    private String _smsTaskId = "";

    public String getSmsTaskId(){
        return _smsTaskId;
    }

    public void setSmsTaskId(String value){
        _smsTaskId = value;
    }

    private String _userId = "";

    public String getUserId(){
        return _userId;
    }

    public void setUserId(String value){
        _userId = value;
    }

    /**
     * A free-text date whose format nothing here checks, and it is not compared with the sent
     * time.
     */
    private String _sendDate = "";

    public String getSendDate(){
        return _sendDate;
    }

    public void setSendDate(String value){
        _sendDate = value;
    }

    /**
     * A plain int with no check, and 0 is both the default and a listed code.
     */
    private int _bankType = 0;
    /* 0:中国工商银行商行 1:中国建设银行 2:招商银行 */
    public int getBankType(){
        return _bankType;
    }

    public void setBankType(int value){
        _bankType = value;
    }

    private String _userName = "";

    public String getUserName(){
        return _userName;
    }

    public void setUserName(String value){
        _userName = value;
    }

    /**
     * Kept as given, and nothing here trims a longer card number to its last four digits, so
     * callers must pass the digits already cut.
     */
    private String _mainCardPartialNum = "";
    /* 设为主卡标记为1的银行卡的partial_card_num的后四位 */
    public String getMainCardPartialNum(){
        return _mainCardPartialNum;
    }

    public void setMainCardPartialNum(String value){
        _mainCardPartialNum = value;
    }

    private long _sentTime = 0L;
    /* 发送时间 */
    public long getSentTime(){
        return _sentTime;
    }

    public void setSentTime(long value){
        _sentTime = value;
    }

    /**
     * A fresh task reads 0, the first listed code, so new instances stay unsent until a caller
     * sets 1.
     */
    private int _sentFlg = 0;
    /* 发送标记 0:待发送 1:已发送 */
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
