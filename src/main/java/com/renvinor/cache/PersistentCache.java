package com.renvinor.cache;

import com.renvinor.db.PersistentCacheDbHelper;

/**
 * Tile cache on disk (SQLite, see PersistentCacheDbHelper). Nothing is stored until a path is
 * set; the database is opened on first use.
 */
public class PersistentCache {
	private String path;
	private PersistentCacheDbHelper dbHelper;
	private int maxSize;

	/**
	 * Size limit in bytes. Kept only: the database helper offers no way to trim by size.
	 */
	public synchronized void setSize(int maxSize) {
		// The value is stored but not applied.
		this.maxSize = maxSize;
	}

	public synchronized void setPath(String path) {
		// The same path keeps the open database. A different path, or null, closes it, and it
		// reopens on next use.
		if (path != null && path.equals(this.path)) {
			return;
		}
		if (dbHelper != null) {
			dbHelper.closeDb();
			dbHelper = null;
		}
		this.path = path;
	}

	/**
	 * @return compressed tile image, null if not cached or no path set
	 */
	public synchronized byte[] get(long tileId) {
		PersistentCacheDbHelper db = open();
		// With no path set, get returns null and add and remove do nothing.
		return db != null ? db.get(tileId) : null;
	}

	public synchronized void add(long tileId, byte[] data) {
		PersistentCacheDbHelper db = open();
		if (db != null) {
			db.add(tileId, data);
		}
	}

	public synchronized void remove(long tileId) {
		PersistentCacheDbHelper db = open();
		if (db != null) {
			db.remove(tileId);
		}
	}

	private PersistentCacheDbHelper open() {
		if (dbHelper == null && path != null) {
			// The database is opened here on first use, so setting a path costs nothing until a
			// tile is read or written.
			dbHelper = new PersistentCacheDbHelper(path, this);
		}
		return dbHelper;
	}
}
