/*
 * Holds one user's app shortcut: its id, numeric type, icon, target data id, title, intro text,
 * sort number, checked state and update time. Unlike most records in this package, it does not
 * implement Serializable and its fields have no initializers. String getters therefore return
 * null, and numeric ones return 0, until set.
 */
package com.tortetor.card360.data.DB;

public class UserAppShortcut {
	private String userId;
	private String shortcutId;
	/**
	 * Numeric type code; the values it takes are not defined in this class.
	 */
	private int shortcutType;
	private String icon;
	private String targetDataId;
	private String title;
	private String intro;
	private int sortNum;
	/**
	 * Stored as an int, not a boolean, and the class places no limit on its values.
	 */
	private int checked;
	private long updateTime;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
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
	public int getChecked() {
		return checked;
	}
	public void setChecked(int checked) {
		this.checked = checked;
	}
	public long getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

}
