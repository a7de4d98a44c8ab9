/*
 * Links a picture id to a bill detail id for a user, held as a mutable serializable bean. It holds
 * only ids, not picture data.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class BillDetailTagPic implements Serializable{

    /**
     * The link's own id, "" until set. The three other ids are kept as given, with no check that
     * they match any stored record.
     */
    private String _billDetailTagPicId = "";

    public String getBillDetailTagPicId(){
        return _billDetailTagPicId;
    }

    public void setBillDetailTagPicId(String value){
        _billDetailTagPicId = value;
    }

    private String _billDetailId = "";

    public String getBillDetailId(){
        return _billDetailId;
    }

    public void setBillDetailId(String value){
        _billDetailId = value;
    }

    private String _userId = "";

    public String getUserId(){
        return _userId;
    }

    public void setUserId(String value){
        _userId = value;
    }

    private String _pictureId = "";

    public String getPictureId(){
        return _pictureId;
    }

    public void setPictureId(String value){
        _pictureId = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

}
