/*
 * One notification template text keyed by a type code, held as a mutable serializable bean.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class PushNotiTemplate implements Serializable{

    /**
     * A plain int, and 0 is both the default and a listed code, so an unset template reads as that
     * type.
     */
    private int _templateType = 0;
    /* 0:APP升级通知 1:账单更新通知 2:用户邮箱设置完成通知 */
    public int getTemplateType(){
        return _templateType;
    }

    public void setTemplateType(int value){
        _templateType = value;
    }

    private String _template = "";

    public String getTemplate(){
        return _template;
    }

    public void setTemplate(String value){
        _template = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

}
