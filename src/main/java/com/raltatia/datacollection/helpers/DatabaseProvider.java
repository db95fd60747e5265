/*
 * Supplies the SQLite database that the table helpers run their statements against.
 */
package com.raltatia.datacollection.helpers;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseProvider {
	SQLiteDatabase getDatabase();
}
