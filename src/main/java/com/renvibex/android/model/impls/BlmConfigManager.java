/*
 * Stores string settings as key/value rows in a SQLite config table obtained from
 * UserDataBaseOpenHelper. setConfig looks the key up and then updates the existing row or inserts
 * a new one, while getConfig reads the value back. One instance is shared through
 * instance(Context), and both methods catch exceptions and signal failure through their return
 * value.
 */
package com.renvibex.android.model.impls;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renvibex.android.model.sqlite.UserDataBaseOpenHelper;

public class BlmConfigManager {
	private static BlmConfigManager m_pInstance = null;
	
	/**
	 * Only the Context passed on the first call is used; later contexts are ignored.
	 */
	public static BlmConfigManager instance(Context context) {
		if (null == m_pInstance) {
			m_pInstance = new BlmConfigManager(context);
		}
		return m_pInstance;
	}
	
	private UserDataBaseOpenHelper userDBOpenHelper;
	
	public BlmConfigManager(Context context) {
		userDBOpenHelper = new UserDataBaseOpenHelper(context);
	}
	
	/**
	 * Returns true once the update or insert has run, and false if any step, including the lookup,
	 * throws.
	 */
	public boolean setConfig(String key, String value) {
		boolean success = true;
		try {
			boolean bexist = false;
	        String strsql = "select " + "key,value" + " from "
	                + this.userDBOpenHelper.getConfigTableName()
	                + " where key = ?";
	        SQLiteDatabase sqliteDatabase = this.userDBOpenHelper
	                .getReadableDatabase();
	        Cursor cursor = sqliteDatabase.rawQuery(strsql,
	                new String[] { key });
	        // One matching row is enough to choose update over insert; if the key has several
	        // rows, the update changes all of them.
	        if (cursor.moveToNext()) {
	            bexist = true;
	        }
	        
	        if (bexist) {
	            // 有历史数据的处理方式：更新历史数据
	            String sql = "update " + this.userDBOpenHelper.getConfigTableName() 
	                    + " set value=? where key=?";
	            sqliteDatabase = this.userDBOpenHelper.getWritableDatabase();
	            sqliteDatabase.execSQL(sql, new Object[] { value, key });
	        } else { // 无历史数据
	            // 无历史数据的处理方式：插入历史数据
	            String sql = "insert into "
	                    + this.userDBOpenHelper.getConfigTableName()
	                    + " (key,value) values (?,?)";
	            sqliteDatabase = this.userDBOpenHelper
	                    .getWritableDatabase();
	            sqliteDatabase.execSQL(sql, new Object[] { key, value });
	        }
		}
		catch (Exception e) {
			Log.e("[BlmConfigManger]", e.toString());
			success = false;
		}
        return success;
	}
	
	// 无此配置时返回空串，出错时返回null
	public String getConfig(String key) {
		try {
	        String strsql = "select " + "value" + " from "
	                + this.userDBOpenHelper.getConfigTableName()
	                + " where key = ?";
	        SQLiteDatabase sqliteDatabase = this.userDBOpenHelper
	                .getReadableDatabase();
	        Cursor cursor = sqliteDatabase.rawQuery(strsql,
	                new String[] { key });
	        // Only the first matching row's value is returned.
	        if (cursor.moveToNext()) {
	            return cursor.getString(0);
	        } else {
	            return "";
	        }
		}
		catch (Exception e) {
			Log.e("[BlmConfigManger]", e.toString());
        	return null;
		}
	}
}
