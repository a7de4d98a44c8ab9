/*
 * Holds one credit card statement as a mutable Serializable bean with a getter and setter per
 * field and no calculations. Amounts come in two parallel sets, one per currency, followed by a
 * set of reward point totals. None of these is derived from the others here, so any totals that
 * should agree must be set consistently by whatever fills the object. Strings default to "" and
 * numbers to 0.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class Bill implements Serializable {

    private String _billId = ""; //账单表Id 自主设定
    private String _userId = ""; //手机用户id
    private int _bankType = 0; //所属银行代码 AppConst.SUPPORT_BANK_TYPE
    /**
     * A text month that is not parsed; in its fixed six-digit form, string order matches month
     * order.
     */
    private String _billMonth = ""; //所属月份 格式为 YYYYMM
    private String _mainCardPartialNum = ""; //主卡部分卡号 cardPartialNumStartSeq为x1，此处为以cardPartialNumStartSeq为开始，共八个数字。
    /**
     * The statement cycle, bill date and due date are free text with no format set by this class,
     * so their order cannot be assumed from string comparison the way it can for _billMonth.
     */
    private String _statementCycleBegin = ""; //账单周期开始
    private String _statementCycleEnd = ""; //账单周期结束
    private String _userName = ""; //用户名称
    private String _billDate = ""; //账单日期
    private String _paymentDueDate = ""; //到期还款日
    /**
     * Money is kept in doubles, so values such as 0.1 + 0.2 become 0.30000000000000004; round
     * before display or comparison.
     */
    private double _creditLimit = 0; //信用额度
    private double _cashAdvanceLimit = 0; //可提现额度
    /**
     * Only selects which currency set a reader should treat as primary; both sets are stored at
     * all times, and any int is accepted.
     */
    private int _majorCurrency = 0; //主要货币 0为人民币 1为美元
    /**
     * The RMB amounts that follow are stored independently; the class never checks that, for
     * example, the previous balance minus payments plus charges matches the new balance.
     */
    private double _rmbNewBalance = 0; //RMB本期应还金额
    private double _rmbMinPayment = 0; //RMB本期最低还款额
    private double _rmbBalanceBF = 0; //RMB上期账单余额
    private double _rmbPayment = 0; //RMB还款
    private double _rmbNewCharges = 0; //RMB本期消费
    private double _rmbAdjustment = 0; //RMB调整金额
    private double _rmbInterest = 0; //RMB循环利息
    /**
     * The USD set mirrors the RMB set field for field and stays 0 unless set, whatever
     * _majorCurrency says.
     */
    private double _usdNewBalance = 0; //USD本期应还金额
    private double _usdMinPayment = 0; //USD本期最低还款额
    private double _usdBalanceBF = 0; //USD上期账单余额
    private double _usdPayment = 0; //USD还款
    private double _usdNewCharges = 0; //USD本期消费
    private double _usdAdjustment = 0; //USD调整金额
    private double _usdInterest = 0; //USD循环利息
    /**
     * The point totals are stored as given; nothing here checks that opening plus earned plus
     * adjusted minus redeemed equals the closing figure.
     */
    private double _openingBalancePoint = 0; //期初余额点数
    private double _earnedThisMonthPoint = 0; //本月获得点数
    private double _adjustPoint = 0; //调整点数
    private double _redeemedPoint = 0; //已兑换点数
    private double _closingBalancePoint = 0; //期末余额点数
    /**
     * Named as a creation time rather than the update time used by the other records; its unit is
     * not fixed by this class.
     */
    private long _createTime = 0; //账单创建时间

    public String getBillId() {
        return _billId;
    }

    public void setBillId(String value) {
        _billId = value;
    }

    public String getUserId() {
        return _userId;
    }

    public void setUserId(String value) {
        _userId = value;
    }

    public int getBankType() {
        return _bankType;
    }

    public void setBankType(int value) {
        _bankType = value;
    }

    public String getBillMonth() {
        return _billMonth;
    }

    public void setBillMonth(String value) {
        _billMonth = value;
    }

    public String getMainCardPartialNum() {
        return _mainCardPartialNum;
    }

    public void setMainCardPartialNum(String value) {
        _mainCardPartialNum = value;
    }

    public String getStatementCycleBegin() {
        return _statementCycleBegin;
    }

    public void setStatementCycleBegin(String value) {
        _statementCycleBegin = value;
    }

    public String getStatementCycleEnd() {
        return _statementCycleEnd;
    }

    public void setStatementCycleEnd(String value) {
        _statementCycleEnd = value;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String value) {
        _userName = value;
    }

    public String getBillDate() {
        return _billDate;
    }

    public void setBillDate(String value) {
        _billDate = value;
    }

    public String getPaymentDueDate() {
        return _paymentDueDate;
    }

    public void setPaymentDueDate(String value) {
        _paymentDueDate = value;
    }

    public double getCreditLimit() {
        return _creditLimit;
    }

    public void setCreditLimit(double value) {
        _creditLimit = value;
    }

    public double getCashAdvanceLimit() {
        return _cashAdvanceLimit;
    }

    public void setCashAdvanceLimit(double value) {
        _cashAdvanceLimit = value;
    }

    public int getMajorCurrency() {
        return _majorCurrency;
    }

    public void setMajorCurrency(int value) {
        _majorCurrency = value;
    }

    public double getRmbNewBalance() {
        return _rmbNewBalance;
    }

    public void setRmbNewBalance(double value) {
        _rmbNewBalance = value;
    }

    public double getRmbMinPayment() {
        return _rmbMinPayment;
    }

    public void setRmbMinPayment(double value) {
        _rmbMinPayment = value;
    }

    public double getRmbBalanceBF() {
        return _rmbBalanceBF;
    }

    public void setRmbBalanceBF(double value) {
        _rmbBalanceBF = value;
    }

    public double getRmbPayment() {
        return _rmbPayment;
    }

    public void setRmbPayment(double value) {
        _rmbPayment = value;
    }

    public double getRmbNewCharges() {
        return _rmbNewCharges;
    }

    public void setRmbNewCharges(double value) {
        _rmbNewCharges = value;
    }

    public double getRmbAdjustment() {
        return _rmbAdjustment;
    }

    public void setRmbAdjustment(double value) {
        _rmbAdjustment = value;
    }

    public double getRmbInterest() {
        return _rmbInterest;
    }

    public void setRmbInterest(double value) {
        _rmbInterest = value;
    }

    public double getUsdNewBalance() {
        return _usdNewBalance;
    }

    public void setUsdNewBalance(double value) {
        _usdNewBalance = value;
    }

    public double getUsdMinPayment() {
        return _usdMinPayment;
    }

    public void setUsdMinPayment(double value) {
        _usdMinPayment = value;
    }

    public double getUsdBalanceBF() {
        return _usdBalanceBF;
    }

    public void setUsdBalanceBF(double value) {
        _usdBalanceBF = value;
    }

    public double getUsdPayment() {
        return _usdPayment;
    }

    public void setUsdPayment(double value) {
        _usdPayment = value;
    }

    public double getUsdNewCharges() {
        return _usdNewCharges;
    }

    public void setUsdNewCharges(double value) {
        _usdNewCharges = value;
    }

    public double getUsdAdjustment() {
        return _usdAdjustment;
    }

    public void setUsdAdjustment(double value) {
        _usdAdjustment = value;
    }

    public double getUsdInterest() {
        return _usdInterest;
    }

    public void setUsdInterest(double value) {
        _usdInterest = value;
    }

    public double getOpeningBalancePoint() {
        return _openingBalancePoint;
    }

    public void setOpeningBalancePoint(double value) {
        _openingBalancePoint = value;
    }

    public double getEarnedThisMonthPoint() {
        return _earnedThisMonthPoint;
    }

    public void setEarnedThisMonthPoint(double value) {
        _earnedThisMonthPoint = value;
    }

    public double getAdjustPoint() {
        return _adjustPoint;
    }

    public void setAdjustPoint(double value) {
        _adjustPoint = value;
    }

    public double getRedeemedPoint() {
        return _redeemedPoint;
    }

    public void setRedeemedPoint(double value) {
        _redeemedPoint = value;
    }

    public double getClosingBalancePoint() {
        return _closingBalancePoint;
    }

    public void setClosingBalancePoint(double value) {
        // Stores the closing points as given, without recomputing them from the other point
        // fields.
        _closingBalancePoint = value;
    }

    public long getCreateTime() {
        return _createTime;
    }

    public void setCreateTime(long value) {
        _createTime = value;
    }

}
