/*
 * Unchecked error of the database layer, with the failing SQL, table, column or path as its
 * message.
 */
package com.ralvevex.android.datacore;

/**
 * A failure of the local database layer.
 */
public class SqliteUtilException extends RuntimeException {

	public SqliteUtilException(String message) {
		super(message);
	}

	public SqliteUtilException(String message, Throwable cause) {
		super(message, cause);
	}
}
