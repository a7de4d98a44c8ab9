/*
 * Holds a column's name and type as two mutable strings, filled either by the two-argument
 * constructor or by the setters after the empty constructor.
 */
package com.ralvevex.android.datacore;

public class ColDesc {

	private String colName;
	private String colType;
	
	public ColDesc(){
		
	}
	
	public ColDesc(String colName, String colType){
		this.colName = colName;
		this.colType = colType;
	}
	
	public String getColName() {
		return colName;
	}

	public String getColType() {
		return colType;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public void setColType(String colType) {
		this.colType = colType;
	}
	
}
