/*
 * Opens the local SQLite file usrdata.db at schema version 1, which holds a key/value config table
 * and a search history table. SQLiteOpenHelper calls onCreate when the database is first created.
 * It calls onUpgrade when the stored version is below this version, and that deletes both tables
 * and all their rows before recreating them.
 */
package com.renvibex.android.model.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDataBaseOpenHelper extends SQLiteOpenHelper{
	
	private static String dbname="usrdata.db";
	/**
	 * Raising this number triggers onUpgrade on an existing database, which discards all saved
	 * config and history.
	 */
	private static int version = 1;
	private static String configTableName = "t_userconfig";
    private static String searchHistoryTableName = "t_searchhistory";
	
	public UserDataBaseOpenHelper(Context context){
		super(context,dbname, null,version);
	}
	/**
	 * Lets callers choose the file name, cursor factory and version; the table names stay the
	 * same.
	 */
	public UserDataBaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// key is the primary key, so a second plain insert with the same key fails. SQLite does
		// not enforce the 36 length.
		String strconfigsql = "create table "+configTableName+"(key varchar2(36) primary key,value varchar2(36));";
		// id integer primary key aliases the SQLite rowid, so it is assigned automatically when
		// left out of an insert.
		String strsearchsql = "create table "+searchHistoryTableName+"(id integer primary key,searchtype varchar2(36),searchkey varchar2(256),searchtimes int,lastsearchdate varchar2(64));";
		db.execSQL(strconfigsql);
        db.execSQL(strsearchsql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops both tables, so onCreate can create them again.
		db.execSQL("DROP TABLE IF EXISTS "+configTableName);
		db.execSQL("DROP TABLE IF EXISTS "+searchHistoryTableName);
		onCreate(db);
	}
	
	/**
	 * Only the config table name is exposed; the history table name has no getter.
	 */
	public String getConfigTableName(){
		return configTableName;
	}
	
}
