/*
 * Downloads an installer package from the URL given to execute into a cache directory, with a
 * cancellable horizontal progress dialog, then asks the system to open the file as a package
 * archive. onPreExecute creates the dialog, and both onPostExecute and onCancelled dismiss it. The
 * background step sets apkFile, which is deleted when the download returns null or is cancelled.
 */
package com.sytaro.msa_shpg_android;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckUpdateThread extends AsyncTask<String, Integer, File> {
	private Context mContext;
	private ProgressDialog mpDialog;
	private File apkFile;

	// execute(url): 下载新版本安装包(显示进度),下载完成后启动安装
	public CheckUpdateThread(Context context) {
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		mpDialog = new ProgressDialog(mContext);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mpDialog.setTitle(R.string.downloading);
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		mpDialog.setMax(100);
		mpDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel(true);
					}
				});
		mpDialog.show();
	}

	@Override
	protected File doInBackground(String... params) {
		String url = params[0];
		// The name is the text after the last slash. A URL ending in "/" gives an empty name,
		// hence the fallback.
		String name = url.substring(url.lastIndexOf('/') + 1);
		if (name.isEmpty())
			name = "update.apk";
		// getExternalCacheDir can return null when external storage is unavailable, so the
		// internal cache is used instead.
		File dir = mContext.getExternalCacheDir();
		if (dir == null)
			dir = mContext.getCacheDir();
		apkFile = new File(dir, name);

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("update", "download failed: " + conn.getResponseCode());
				return null;
			}
			int total = conn.getContentLength();
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(apkFile);
			try {
				byte[] buf = new byte[8192];
				int count = 0;
				int len;
				while ((len = is.read(buf)) != -1) {
					// Checked once per 8 KB chunk so the dialog's cancel stops the copy. The
					// finally block still closes both streams, and onCancelled removes the partial
					// file.
					if (isCancelled())
						return null;
					os.write(buf, 0, len);
					count += len;
					// getContentLength is -1 when the size is unknown, so progress is only
					// published for a positive total. The long multiply keeps count * 100 from
					// overflowing int on large files; for example, 5,000,000 of 20,000,000 bytes
					// gives 25.
					if (total > 0)
						publishProgress((int) (count * 100L / total));
				}
			} finally {
				os.close();
				is.close();
			}
			return apkFile;
		} catch (IOException e) {
			Log.e("update", e.toString());
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mpDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(File file) {
		mpDialog.dismiss();
		if (file == null) {
			deleteApk();
			return;
		}
		Toast.makeText(mContext, R.string.download_complete, Toast.LENGTH_SHORT).show();

		// 安装下载的新版本
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("update", e.toString());
		}
	}

	@Override
	protected void onCancelled() {
		mpDialog.dismiss();
		deleteApk();
		Toast.makeText(mContext, R.string.download_cancel, Toast.LENGTH_SHORT).show();
	}

	private void deleteApk() {
		if (apkFile != null && apkFile.exists())
			apkFile.delete();
	}
}
