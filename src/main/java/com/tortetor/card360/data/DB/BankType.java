/*
 * Pairs a numeric bank code with its display name, both stored as given through plain getters and
 * setters.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class BankType implements Serializable {

    private int _bankType = 0; //银行代码
    private String _bankName = ""; //银行名称

    public int getBankType() {
        return _bankType;
    }

    public void setBankType(int value) {
        _bankType = value;
    }

    public String getBankName() {
        return _bankName;
    }

    public void setBankName(String value) {
        _bankName = value;
    }

}
