/*
 * Posts the handling of each network broadcast to the main looper instead of running it inside
 * onReceive. When the network is up and the service is ready, it starts a server connection unless
 * the status already says connected.
 */
package com.sytaro.msa_shpg_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvibex.android.network.Connect;
import com.sytaro.msa_shpg_android.tools.Utils;

public class BlmNetworkStateReceiver extends BroadcastReceiver {
	private static final String TAG = "BlmNetworkStateReceiver";

	// 网络状态变化时(注册时也会收到当前状态),网络可用且未连接服务器则连接服务器
	@Override
	public void onReceive(final Context context, Intent intent) {
		// 注册时的粘性广播可能在BlmService.onCreate结束前就收到,所以在主线程稍后处理
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				boolean available = Utils.isNetworkAvailable(context);
				Log.d(TAG, "network available: " + available);
				// Both checks must pass. A missing network, or a service that has not finished
				// starting, means nothing is sent.
				if (!available || !BlmService.isReady())
					return;
				// CONN_SERVER_STATUS: -1未连接 0已连接 1连接断开 2连接失败
				if (BlmService.instance().CONN_SERVER_STATUS != 0) {
					Log.d(TAG, "connect to server");
					new Connect().execute("");
				}
			}
		});
	}
}
