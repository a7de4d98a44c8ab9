/*
 * One line of a user's card bill, held as a mutable serializable bean. Each field has a getter and
 * a setter that stores the value without checks. The String fields start as "", so a fresh object
 * returns null only after null has been set.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class BillDetail implements Serializable{

    private String _billDetailId = "";

    public String getBillDetailId(){
        return _billDetailId;
    }

    public void setBillDetailId(String value){
        _billDetailId = value;
    }

    private String _billId = "";

    public String getBillId(){
        return _billId;
    }

    public void setBillId(String value){
        _billId = value;
    }

    private String _userId = "";

    public String getUserId(){
        return _userId;
    }

    public void setUserId(String value){
        _userId = value;
    }

    /**
     * Stored as a plain int, so codes outside the listed ones are accepted and kept as given. 0 is
     * both the default and a listed code, so an unset record reads as that first code.
     */
    private int _bankType = 0;
    /* 0:中国工商银行商行 1:中国建设银行 2:招商银行 */
    public int getBankType(){
        return _bankType;
    }

    public void setBankType(int value){
        _bankType = value;
    }

    private String _billMonth = "";

    public String getBillMonth(){
        return _billMonth;
    }

    public void setBillMonth(String value){
        _billMonth = value;
    }

    /**
     * As with the bank code, any int is kept, and an unset record reads as code 0.
     */
    private int _currency = 0;
    /* 0:人民币 1:美元 */
    public int getCurrency(){
        return _currency;
    }

    public void setCurrency(int value){
        _currency = value;
    }

    /**
     * Defaults to 0, and nothing here keeps it unique within a bill.
     */
    private int _rowNum = 0;

    public int getRowNum(){
        return _rowNum;
    }

    public void setRowNum(int value){
        _rowNum = value;
    }

    /**
     * Both dates are free-text Strings. Sorting them as text matches date order only if every
     * value uses one fixed-width format such as yyyyMMdd.
     */
    private String _transDate = "";

    public String getTransDate(){
        return _transDate;
    }

    public void setTransDate(String value){
        _transDate = value;
    }

    private String _postDate = "";

    public String getPostDate(){
        return _postDate;
    }

    public void setPostDate(String value){
        _postDate = value;
    }

    private String _description = "";

    public String getDescription(){
        return _description;
    }

    public void setDescription(String value){
        _description = value;
    }

    /**
     * Held as a double with no unit of its own, so read it together with the currency code of the
     * same record.
     */
    private double _amount = 0;

    public double getAmount(){
        return _amount;
    }

    public void setAmount(double value){
        _amount = value;
    }

    private String _transArea = "";

    public String getTransArea(){
        return _transArea;
    }

    public void setTransArea(String value){
        _transArea = value;
    }

    /**
     * Free text, and nothing here limits its length or content.
     */
    private String _cardPartialNum = "";

    public String getCardPartialNum(){
        return _cardPartialNum;
    }

    public void setCardPartialNum(String value){
        _cardPartialNum = value;
    }

    /**
     * Stays 0 until a caller sets it.
     */
    private long _createTime = 0L;

    public long getCreateTime(){
        return _createTime;
    }

    public void setCreateTime(long value){
        _createTime = value;
    }

}
