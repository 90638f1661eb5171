/*
 * Works out the database directory from the Context and copies the bundled raw database there
 * once, skipping the copy when the file already exists.
 */
package com.sytaro.msa_shpg_android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 港口数据库blmdb.db：首次使用时从R.raw.blmdb复制到应用的数据库目录。
 */
public class DBFileManager {
	private static final String DB_NAME = "blmdb.db";

	// 以"/"结尾，由构造函数按Context设置
	public static String BLM_DB_PATH;

	private Context mContext;

	public DBFileManager(Context context) {
		mContext = context;
		// The path is a static field, so it stays null until some DBFileManager has been
		// constructed.
		BLM_DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
	}

	/**
	 * 文件已存在时不复制。
	 */
	public void copyDatabase() {
		File db = new File(BLM_DB_PATH + DB_NAME);
		if (db.exists()) {
			return;
		}
		db.getParentFile().mkdirs();
		// The copy goes to a .tmp file and is renamed only when complete. An interrupted copy
		// therefore never leaves a partial file under the real name, which the exists check would
		// then skip forever.
		File tmp = new File(BLM_DB_PATH + DB_NAME + ".tmp");
		try {
			InputStream is = mContext.getResources().openRawResource(R.raw.blmdb);
			OutputStream os = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
			}
			os.close();
			is.close();
			if (!tmp.renameTo(db)) {
				throw new IOException("rename to " + db);
			}
		} catch (IOException e) {
			Log.e("DBFileManager", "copy database failed: " + e);
			tmp.delete();
		}
	}
}
