/*
 * What a data service offers its users: access to its DBManager.
 */
package com.ralvevex.android.dataservice;

import com.ralvevex.android.datacore.DBManager;

/**
 * A data service as the app's services use it: its local database.
 */
public interface DataService {

	DBManager getDbManager();
}
