package com.renvinor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renvinor.cache.PersistentCache;
import com.renvinor.log.Log;

import java.io.File;

/**
 * Persistent SQLite cache interface to save tiles persistently.
 */
public class PersistentCacheDbHelper {

	/**
	 * Opened in the constructor. Every operation checks isOpen, so calls after closeDb do nothing,
	 * or return null for get.
	 */
	private SQLiteDatabase database;

	/**
	 * Constructor. Creates a SQLite table with fields (tile id, compressed
	 * data, timestamp).
	 * 
	 * @param databasePath
	 *            tile database path to use
	 * @param persistentCache
	 *            owning persistent cache
	 */
	public PersistentCacheDbHelper(final String databasePath,
			final PersistentCache persistentCache) {
		// create path
		final File dbFile = new File(databasePath);
		dbFile.getParentFile().mkdirs();

		// Checked before opening, because openOrCreateDatabase creates the file.
		final boolean databaseExisted = dbFile.exists();
		database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
		if (!databaseExisted) {
			try {
				// page size can only be set for a new database
				final SQLiteStatement statement = database
						.compileStatement("PRAGMA page_size=4096");
				statement.execute();
			} catch (final RuntimeException re) {
				Log.debug("PersistentCacheDbHelper: could not set page size!");
			}
		}

		final SQLiteStatement sql = database
				.compileStatement("CREATE TABLE IF NOT EXISTS persistent_cache (tileId INTEGER NOT NULL PRIMARY KEY, compressed BLOB, time INTEGER)");
		sql.execute();
	}

	/**
	 * Add compressed tile data to the cache.
	 * 
	 * @param tileId
	 *            tile id of the compressed data
	 * @param stream
	 *            compressed data
	 */
	public void add(final long tileId, final byte[] stream) {
		if (database.isOpen()) {
			final ContentValues values = new ContentValues();
			values.put("tileId", tileId);
			values.put("compressed", stream);
			values.put("time", System.currentTimeMillis());
			// insert reports a constraint failure instead of throwing. A duplicate tileId
			// therefore keeps the existing row and its timestamp.
			database.insert("persistent_cache", null, values);
		}
	}

	/**
	 * Get compressed tile data from the cache.
	 * 
	 * @param tileId
	 *            tile id to query
	 * @return cached compressed data bytes. May be null.
	 */
	public byte[] get(final long tileId) {
		byte[] ret = null;
		if (database.isOpen()) {
			final Cursor cursor = database.rawQuery(
					"SELECT compressed FROM persistent_cache WHERE tileId = ?",
					new String[] { Long.toString(tileId) });
			if (cursor != null) {
				// Only a hit refreshes the timestamp. Missing tiles return null and write nothing.
				if (cursor.moveToNext()) {
					// if we got data, then update also the timestamp for LRU
					final SQLiteStatement sql = database
							.compileStatement("UPDATE persistent_cache SET time = ? WHERE tileId = ?");
					sql.bindLong(1, System.currentTimeMillis());
					sql.bindLong(2, tileId);
					sql.execute();
					sql.close();
					// The blob is read before closing the cursor, because the cursor is unusable
					// after close.
					ret = cursor.getBlob(0);
				}
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * Remove a single tile.
	 * 
	 * @param tileId
	 *            tile to be removed
	 */
	public void remove(final long tileId) {
		if (database.isOpen()) {
			final SQLiteStatement sql = database
					.compileStatement("DELETE FROM persistent_cache WHERE tileId = ?");
			sql.bindLong(1, tileId);
			sql.execute();
			sql.close();
		}
	}

	/**
	 * Close the database if it was open.
	 */
	public void closeDb() {
		if (database != null && database.isOpen()) {
			database.close();
		}
	}
}
