/*
 * Entry screen that chooses phone or tablet layout and starts BlmService. Once the network is
 * available, it polls every 100 ms until the service is ready, then opens the matching main screen
 * and finishes. Without a network, a dialog leads to wireless settings, or on cancel stops the
 * service and closes.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.sytaro.msa_shpg_android.tools.Utils;

public class LauncherActivity extends Activity {
	// 手机界面(true)还是平板界面(false)
	public static boolean isPhone;

	private static final int POLL_INTERVAL = 100;

	private Handler mHandler;
	private AlertDialog netDialog;
	private boolean waiting = false;

	// 等待BlmService初始化完成后打开主界面
	private final Runnable waitService = new Runnable() {
		@Override
		public void run() {
			if (!BlmService.isReady()) {
				mHandler.postDelayed(this, POLL_INTERVAL);
				return;
			}
			Intent intent;
			if (isPhone)
				intent = new Intent(LauncherActivity.this, PhoneMainActivity.class);
			else
				intent = new Intent(LauncherActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler(Looper.getMainLooper());

		// 大屏(large/xlarge)或最小宽度>=600dp为平板
		Configuration config = getResources().getConfiguration();
		// For example, a device reporting LARGE, or a smallestScreenWidthDp of 600 or more, counts
		// as a tablet. A NORMAL screen 360dp wide does not.
		int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean tablet = size == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| size == Configuration.SCREENLAYOUT_SIZE_XLARGE
				|| config.smallestScreenWidthDp >= 600;
		isPhone = !tablet;
		Log.i("launcher", "isPhone: " + isPhone);

		// isPhone must be set before BlmService.onCreate builds the port adapters
		startService(new Intent(this, BlmService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once polling has begun, later resumes do not post it again. Until then, each resume
		// rechecks the network, so returning from settings with a connection starts the wait.
		if (waiting)
			return;
		if (Utils.isNetworkAvailable(this)) {
			if (netDialog != null && netDialog.isShowing())
				netDialog.dismiss();
			waiting = true;
			mHandler.post(waitService);
		} else {
			showNetSettingDialog();
		}
	}

	private void showNetSettingDialog() {
		// Keeps a second dialog from stacking when onResume runs again while one is showing.
		if (netDialog != null && netDialog.isShowing())
			return;
		netDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.title_net_setting)
				.setMessage(R.string.tip_net_setting)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						} catch (ActivityNotFoundException e) {
							Log.e("launcher", e.toString());
						}
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopService(new Intent(LauncherActivity.this, BlmService.class));
						finish();
					}
				})
				.create();
		netDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending poll so it cannot open the main screen after this activity is destroyed.
		mHandler.removeCallbacks(waitService);
		if (netDialog != null && netDialog.isShowing())
			netDialog.dismiss();
	}
}
