/*
 * Holds one advertising picture record as a mutable Serializable bean with plain getter and setter
 * pairs and no behavior of its own. The picture content is not stored here, only an id that
 * callers resolve elsewhere.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class AdPicture implements Serializable {

    /**
     * Unlike the other fields this one has no initializer, but as an int it still starts at 0; it
     * is independent of _num, and nothing here keeps the two orders consistent.
     */
    private int sortNum; //排序序号
    private int _adType = 0; //图片所属位置代码 AppConst.AD_TYPE_XXX
    private String _cityCd = ""; //图片所属城市代码
    /**
     * A second ordering number alongside sortNum; both are accepted as any int, including
     * negatives and duplicates.
     */
    private int _num = 0; //顺序号
    private String _pictureId = ""; //图片id 从图片表里面查询图片内容，以base64的格式解码还原
    private String _linkUrl = ""; //链接地址
    private String _desc = ""; //描述
    private long _updateTime = 0; //更新时间

    public int getAdType() {
        return _adType;
    }

    public void setAdType(int value) {
        _adType = value;
    }

    public String getCityCd() {
        return _cityCd;
    }

    public void setCityCd(String value) {
        _cityCd = value;
    }

    public int getNum() {
        return _num;
    }

    public void setNum(int value) {
        _num = value;
    }

    public String getPictureId() {
        return _pictureId;
    }

    public void setPictureId(String value) {
        _pictureId = value;
    }

    public String getLinkUrl() {
        return _linkUrl;
    }

    public void setLinkUrl(String value) {
        _linkUrl = value;
    }

    public String getDesc() {
        return _desc;
    }

    public void setDesc(String value) {
        _desc = value;
    }

    public long getUpdateTime() {
        return _updateTime;
    }

    public void setUpdateTime(long value) {
        _updateTime = value;
    }

    public int getSortNum() {
        return sortNum;
    }

    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
    }
}
