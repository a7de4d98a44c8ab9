/*
 * Holds one rule for earning points as a mutable Serializable bean with plain getters and setters
 * and no logic. Each rule pairs a task type with an action, carries two separate ordering numbers,
 * and states its threshold twice: once as a number and once as display text.
 */
package com.tortetor.card360.data.DB;

import java.io.Serializable;

public class AppPointTaskSetting implements Serializable {

    private String _taskType = ""; //此处为行为类型代码AppConst.POINT_TASK_TYPE_XXX
    private String _action = ""; //此处为行为代码AppConst.POINT_ACTION_XXX
    /**
     * The two sort numbers are independent ints with default 0; neither is checked for range or
     * uniqueness, so rules left at the default tie with each other.
     */
    private int _taskTypeSortNum = 0; //行为感知排序顺序号
    private int _actionSortNum = 0; //对应行为排序顺序号
    private double _getPoint = 0; //获得积分
    private double _actionCount = 0; //当天对应行为次数
    /**
     * The numeric threshold and the text in _conditionDesc are stored separately; changing one
     * does not update the other, so a rule can display a threshold different from the one held in
     * the number.
     */
    private double _condition = 0; //获得积分对应的条件 比如消费金额多少元以上,距离多少公里以上
    private String _conditionDesc = ""; //积分条件描述 比如 ¥100元以上或相隔1公里以上
    private String _desc = ""; //描述 比如 ¥100元以上相隔1公里以上
    private long _updateTime = 0; //更新时间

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

    public int getTaskTypeSortNum() {
        return _taskTypeSortNum;
    }

    public void setTaskTypeSortNum(int value) {
        _taskTypeSortNum = value;
    }

    public int getActionSortNum() {
        return _actionSortNum;
    }

    public void setActionSortNum(int value) {
        _actionSortNum = value;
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

    public double getCondition() {
        return _condition;
    }

    public void setCondition(double value) {
        _condition = value;
    }

    public String getConditionDesc() {
        return _conditionDesc;
    }

    public void setConditionDesc(String value) {
        _conditionDesc = value;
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
}
