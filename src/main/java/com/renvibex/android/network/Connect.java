/*
 * Runs Network.Connect off the caller's thread and returns its code, 0 on success or 1 on failure.
 */
package com.renvibex.android.network;

import android.os.AsyncTask;

/**
 * 在后台线程上连接服务器；结果由Network在主线程上报给事件0。
 */
public class Connect extends AsyncTask<String, Void, Integer> {

	@Override
	protected Integer doInBackground(String... params) {
		return Network.GetInstance().Connect();
	}
}
