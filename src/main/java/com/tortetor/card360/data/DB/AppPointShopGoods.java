/*
 * Holds one entry of goods offered for points as a mutable Serializable bean with a getter and
 * setter per field and no logic.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class AppPointShopGoods implements Serializable {

    private String _consumeType = ""; //此处为行为类型代码AppConst.POINT_TASK_TYPE_XXX
    /**
     * Same field name as in the consume setting and history records, but here the values carry a
     * different meaning, so a number cannot be carried between the classes without translating it.
     */
    private int _consumeRowNum = 0; //0为消费项目积分兑换商城，1为团购项目商品兑换，2为团购项目积分兑换电子券
    private String _shopGoodsSeq = ""; //团购项目编号或者电子礼品的编号 YI+N+YMDHMS+RANDOM两位
    /**
     * Both flags are plain ints; any value other than 0 or 1 is stored as given, and both default
     * to 0, meaning not used and not downloaded.
     */
    private int _usedInShopFlg = 0; //积分商城是否使用 1使用 0不使用
    private int _downloadFlg = 0; //下载标记 1需要 0不需要
    private long _updateTime = 0; //更新时间

    public String getConsumeType() {
        return _consumeType;
    }

    public void setConsumeType(String value) {
        _consumeType = value;
    }

    public int getConsumeRowNum() {
        return _consumeRowNum;
    }

    public void setConsumeRowNum(int value) {
        _consumeRowNum = value;
    }

    public String getShopGoodsSeq() {
        return _shopGoodsSeq;
    }

    public void setShopGoodsSeq(String value) {
        _shopGoodsSeq = value;
    }

    public int getUsedInShopFlg() {
        return _usedInShopFlg;
    }

    public void setUsedInShopFlg(int value) {
        _usedInShopFlg = value;
    }

    public int getDownloadFlg() {
        return _downloadFlg;
    }

    public void setDownloadFlg(int value) {
        _downloadFlg = value;
    }

    public long getUpdateTime() {
        return _updateTime;
    }

    public void setUpdateTime(long value) {
        _updateTime = value;
    }
}
