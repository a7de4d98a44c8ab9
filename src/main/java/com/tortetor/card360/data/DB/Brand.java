/*
 * One brand's display data held as a mutable serializable bean: text fields, up to three picture
 * ids and a sort number. Each is read and written through an unchecked getter and setter pair.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class Brand implements Serializable{

    private String _brandCd = "";

    public String getBrandCd(){
        return _brandCd;
    }

    public void setBrandCd(String value){
        _brandCd = value;
    }

    private String _brandName = "";

    public String getBrandName(){
        return _brandName;
    }

    public void setBrandName(String value){
        _brandName = value;
    }

    private String _brandIntro = "";

    public String getBrandIntro(){
        return _brandIntro;
    }

    public void setBrandIntro(String value){
        _brandIntro = value;
    }

    /**
     * A plain String, and this class does not decide whether it holds a path, an id or image data.
     */
    private String _brandLogo = "";

    public String getBrandLogo(){
        return _brandLogo;
    }

    public void setBrandLogo(String value){
        _brandLogo = value;
    }

    /**
     * Three fixed slots instead of a list, so a brand carries at most three picture ids, and an
     * unused slot reads "".
     */
    private String _pictureId1 = "";

    public String getPictureId1(){
        return _pictureId1;
    }

    public void setPictureId1(String value){
        _pictureId1 = value;
    }

    private String _pictureId2 = "";

    public String getPictureId2(){
        return _pictureId2;
    }

    public void setPictureId2(String value){
        _pictureId2 = value;
    }

    private String _pictureId3 = "";

    public String getPictureId3(){
        return _pictureId3;
    }

    public void setPictureId3(String value){
        _pictureId3 = value;
    }

    /**
     * Defaults to 0, so brands never given a number share that value and their relative order is
     * left to whatever sorts them.
     */
    private int _sortNum = 0;

    public int getSortNum(){
        return _sortNum;
    }

    public void setSortNum(int value){
        _sortNum = value;
    }

    private long _updateTime = 0L;

    public long getUpdateTime(){
        return _updateTime;
    }

    public void setUpdateTime(long value){
        _updateTime = value;
    }

}
