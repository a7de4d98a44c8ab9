/*
 * Holds one shortcut bar entry as a mutable bean with a getter and setter per field. Each entry
 * has an id, a type code, display text, an icon, a target id, a sort number, an active flag and an
 * update time, all stored exactly as the setters receive them.
 */
package com.tortetor.card360.data.DB;

/**
 * Unlike most records this is not Serializable, and its fields have no initializers. Strings
 * start as null, not "".
 */
public class AppShortcutSetting {

    /**
     * As an int it starts at 0, so an entry whose flag was never set reads the same as one
     * explicitly marked inactive.
     */
    private int activeFlg; //快捷栏服务有效标记
    private String icon; //快捷栏服务图标
    private String intro; //快捷栏服务描述
    private String shortcutId; //快捷栏服务项目编号
    /**
     * Stored as an int code; the class does not check it against any list of allowed types.
     */
    private int shortcutType; //快捷栏服务颗粒度代码 AppConst.SHORTCUT_TYPE_XXX
    /**
     * Defaults to 0, so entries that were never given a sort number tie with each other and with
     * any entry set to 0.
     */
    private int sortNum; //快捷栏服务排序号
    private String targetDataId; //目标编号 例如popwindow的日程计算器代码等
    private String title; //快捷栏服务标题
    private long updateTime; //更新时间

    public String getShortcutId() {
        return shortcutId;
    }

    public void setShortcutId(String shortcutId) {
        this.shortcutId = shortcutId;
    }

    public int getShortcutType() {
        return shortcutType;
    }

    public void setShortcutType(int shortcutType) {
        this.shortcutType = shortcutType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTargetDataId() {
        return targetDataId;
    }

    public void setTargetDataId(String targetDataId) {
        this.targetDataId = targetDataId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public int getSortNum() {
        return sortNum;
    }

    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
    }

    public int getActiveFlg() {
        return activeFlg;
    }

    public void setActiveFlg(int activeFlg) {
        this.activeFlg = activeFlg;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
