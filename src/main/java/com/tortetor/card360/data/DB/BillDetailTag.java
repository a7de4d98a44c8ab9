/*
 * A user's category and remark attached to a bill detail id, held as a mutable serializable bean
 * with unchecked getter and setter pairs.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class BillDetailTag implements Serializable{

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

    /**
     * The code and the name are both stored on the tag, so changing one does not update the other.
     */
    private String _categoryCode = "";

    public String getCategoryCode(){
        return _categoryCode;
    }

    public void setCategoryCode(String value){
        _categoryCode = value;
    }

    private String _categoryName = "";

    public String getCategoryName(){
        return _categoryName;
    }

    public void setCategoryName(String value){
        _categoryName = value;
    }

    private String _remark = "";

    public String getRemark(){
        return _remark;
    }

    public void setRemark(String value){
        _remark = value;
    }

    /**
     * Both timestamps default to 0 and are set only by callers, and nothing here checks their
     * order.
     */
    private long _createTime = 0L;

    public long getCreateTime(){
        return _createTime;
    }

    public void setCreateTime(long value){
        _createTime = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }
    /**
     * This field has no initializer and no underscore prefix, unlike the others, but as an int
     * field it still starts at 0.
     */
    private int hideDescFlg ;

    public int getHideDescFlg() {
        return hideDescFlg;
    }

    public void setHideDescFlg(int hideDescFlg) {
        this.hideDescFlg = hideDescFlg;
    }

}
