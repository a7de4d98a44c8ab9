/*
 * A value and display name pair, both null until set.
 */
package com.tortetor.card360.data.View;

/**
 * One option of a list: its value and shown name.
 */
public class OptionData {
	private String value;
	private String name;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
