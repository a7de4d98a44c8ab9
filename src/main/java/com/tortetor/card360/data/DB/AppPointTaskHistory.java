/*
 * Holds one record of points a user earned for an action, as a mutable Serializable bean with
 * plain getter and setter pairs. The day the record belongs to is kept twice: once as separate
 * year, month and day ints and once as a long update time. Nothing here derives one from the other
 * or keeps them consistent, so whatever writes a record must set both.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class AppPointTaskHistory implements Serializable {

    private String _taskHistId = ""; //编号
    private String _userId = ""; //用户编号
    private String _taskType = ""; //此处为行为类型代码AppConst.POINT_TASK_TYPE_XXX
    private String _action = ""; //此处为行为代码AppConst.POINT_ACTION_XXX
    private double _getPoint = 0; //获得积分
    /**
     * A count kept as a double, so it can hold fractional values even though it counts actions.
     */
    private double _actionCount = 0; //当天对应行为次数
    /**
     * Year, month and day all default to 0, which is not a valid calendar date, so a record whose
     * date was never set can be spotted by a zero month or day.
     */
    private int _updateYear = 0; //年
    private int _updateMon = 0; //月
    private int _updateDay = 0; //日
    private long _updateTime = 0; //更新时间

    public String getTaskHistId() {
        return _taskHistId;
    }

    public void setTaskHistId(String value) {
        _taskHistId = value;
    }

    public String getUserId() {
        return _userId;
    }

    public void setUserId(String value) {
        _userId = value;
    }

    public String getTaskType() {
        return _taskType;
    }

    public void setTaskType(String value) {
        _taskType = value;
    }

    public String getAction() {
        return _action;
    }

    public void setAction(String value) {
        _action = value;
    }

    public double getGetPoint() {
        return _getPoint;
    }

    public void setGetPoint(double value) {
        _getPoint = value;
    }

    public double getActionCount() {
        return _actionCount;
    }

    public void setActionCount(double value) {
        _actionCount = value;
    }

    public int getUpdateYear() {
        return _updateYear;
    }

    public void setUpdateYear(int value) {
        _updateYear = value;
    }

    public int getUpdateMon() {
        return _updateMon;
    }

    public void setUpdateMon(int value) {
        _updateMon = value;
    }

    public int getUpdateDay() {
        return _updateDay;
    }

    public void setUpdateDay(int value) {
        _updateDay = value;
    }

    public long getUpdateTime() {
        return _updateTime;
    }

    public void setUpdateTime(long value) {
        _updateTime = value;
    }
}
