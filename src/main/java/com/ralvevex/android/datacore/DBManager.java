/*
 * Resolves a database file path from the application context, makes sure its folder exists, and
 * hands out data helpers that each open their own SqliteUtil on that path.
 */
package com.ralvevex.android.datacore;

import android.content.Context;

import com.ralvevex.android.util.SSLog;

import java.io.File;

public class DBManager {
	
	private String dbFilePath; 
	
	public DBManager(Context context, String dbFileName){
		File dbFile = context.getApplicationContext().getDatabasePath(dbFileName);
		dbFilePath = dbFile.getAbsolutePath();
		SSLog.i("DBManager","dbFilePath:" + dbFilePath);	
		// The parent folder is created up front so later opens of the file find it present.
		File dbRoot = dbFile.getParentFile();
		if(!dbRoot.exists()){
			dbRoot.mkdirs();
		}
	}
	
	/**
	 * Each call opens a new SqliteUtil, so each returned helper has its own connection.
	 */
	public DBDataUtil createNewDBDataUtil(){
		SqliteUtil sqliteUtil = new SqliteUtil(dbFilePath);
		sqliteUtil.open();
		return new DBDataUtil(sqliteUtil);	
	}

}
