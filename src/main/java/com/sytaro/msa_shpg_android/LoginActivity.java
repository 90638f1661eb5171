/*
 * Login screen that restores the last account and its settings from shared preferences, validates
 * input and sends the login through BlmUserManager. The result arrives on the network thread
 * through showLoginResult, reached via the static instance, and only a login started here is
 * handled. On success, the name, password hash, checkbox choices and status are saved to
 * preferences and to the application's BlmUser.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.renvibex.android.model.impls.BlmUserManager;
import com.sytaro.msa_shpg_android.model.BlmUser;
import com.sytaro.msa_shpg_android.tools.MD5;

public class LoginActivity extends Activity {
	private static LoginActivity instance = null;

	private static final int REQ_REGISTER = 1;
	private static final int REQ_RESET = 2;

	// 在线状态图标,顺序为 0在线 1忙碌 2离线 3隐身
	private static final int[] STATUS_ICONS = { R.drawable.user_online, R.drawable.user_busy,
			R.drawable.user_offline, R.drawable.user_hide };

	private BlmUserManager user;
	private BlmUser mUser;
	private SharedPreferences mPref;

	private EditText nameText;
	private EditText pwdText;
	private CheckBox rempwdChk;
	private CheckBox autologinChk;
	private ImageButton statusBtn;
	/**
	 * Index into STATUS_ICONS, kept within 0..3 by onCreate and by the status dialog.
	 */
	private int status;

	// 本界面发出的登录请求还没有结果
	private boolean loginPending = false;
	/**
	 * loginName and loginPwd hold what the pending request sent. saveAccount reads them from
	 * showLoginResult, so the saved account is the one actually used.
	 */
	private String loginName;
	private String loginPwd;

	public static LoginActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LauncherActivity.isPhone)
			setContentView(R.layout.login);
		else
			setContentView(R.layout.phone_login);

		user = BlmUserManager.instance();
		mUser = (BlmUser) getApplication();
		mPref = PreferenceManager.getDefaultSharedPreferences(this);

		nameText = (EditText) findViewById(R.id.login_name);
		pwdText = (EditText) findViewById(R.id.login_pwd);
		rempwdChk = (CheckBox) findViewById(R.id.rempwd_chk);
		autologinChk = (CheckBox) findViewById(R.id.autologin_chk);
		statusBtn = (ImageButton) findViewById(R.id.login_setting);

		// 上次登录的账号(设备账号不显示)
		String name = mPref.getString(getString(R.string.pref_name_key), "");
		if (!name.equals(BlmService.Imei))
			nameText.setText(name);
		rempwdChk.setChecked(mPref.getBoolean(getString(R.string.pref_save_key), true));
		// Auto-login is restored only when remember-password is also on, matching the listener
		// rule below.
		autologinChk.setChecked(mPref.getBoolean(getString(R.string.pref_auto_key), true)
				&& rempwdChk.isChecked());
		status = mPref.getInt(getString(R.string.pref_status_key), 0);
		// A stored status outside the icon array falls back to 0 so the lookup cannot go out of
		// bounds.
		if (status < 0 || status >= STATUS_ICONS.length)
			status = 0;
		statusBtn.setImageResource(STATUS_ICONS[status]);

		// 自动登录需要记住密码
		rempwdChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked)
					autologinChk.setChecked(false);
			}
		});
		// With the listener above, this keeps auto-login implying remember-password. setChecked
		// only fires a listener when the state changes, so the two do not loop.
		autologinChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					rempwdChk.setChecked(true);
			}
		});

		statusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatusDialog();
			}
		});

		Button login_btn = (Button) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		Button reg_btn = (Button) findViewById(R.id.login2reg);
		reg_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				intent.putExtra("username", nameText.getText().toString());
				intent.putExtra("email", mUser.getDetail().getM_userEmail());
				startActivityForResult(intent, REQ_REGISTER);
			}
		});

		Button reset_btn = (Button) findViewById(R.id.login2reset);
		reset_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ResetpwdActivity.class);
				intent.putExtra("username", nameText.getText().toString());
				startActivityForResult(intent, REQ_RESET);
			}
		});

		instance = this;
	}

	private void login() {
		// Status 1 or 2 stops the login with a message. Other statuses, including not yet
		// connected, still send the request.
		if (BlmService.instance().CONN_SERVER_STATUS == 1) {
			showDialog(getString(R.string.conn_server_failed));
			return;
		} else if (BlmService.instance().CONN_SERVER_STATUS == 2) {
			showDialog(getString(R.string.server_ip_error));
			return;
		}

		String name = nameText.getText() == null ? "" : nameText.getText().toString().trim();
		String pwd = pwdText.getText() == null ? "" : pwdText.getText().toString();
		if (name.isEmpty()) {
			showDialog(getString(R.string.name_tip));
			return;
		}
		String md5pwd;
		// A typed password is hashed with MD5. The saved preference already holds such a hash, so
		// the other branch reuses it as is.
		if (!pwd.isEmpty()) {
			md5pwd = MD5.md5s(pwd);
		} else {
			// 记住了密码的账号可以不再输入密码
			String savedName = mPref.getString(getString(R.string.pref_name_key), "");
			String savedPwd = mPref.getString(getString(R.string.pref_pwd_key), "");
			// An empty field is accepted only when the name matches the saved one, a hash was
			// saved and remember-password was on. Typing another account with no password asks for
			// one.
			if (!name.equals(savedName) || savedPwd.isEmpty()
					|| !mPref.getBoolean(getString(R.string.pref_save_key), true)) {
				showDialog(getString(R.string.pwd_tip));
				return;
			}
			md5pwd = savedPwd;
		}

		// Written under the same lock that showLoginResult takes, so a result on the network
		// thread sees the whole request.
		synchronized (this) {
			loginName = name;
			loginPwd = md5pwd;
			loginPending = true;
		}
		user.Login(name, md5pwd);
	}

	/*
	 * 登录结果,在网络线程调用: 0成功, 2用户未注册, 其他失败
	 */
	public void showLoginResult(final int result) {
		synchronized (this) {
			// 不是本界面发出的登录(如断线重连时的自动登录)的结果不处理
			if (!loginPending)
				return;
			// Cleared before acting, so a second result for the same request is ignored.
			loginPending = false;
			if (result == 0)
				saveAccount();
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skipped when the screen is already closing, so no dialog is shown for it.
				if (isFinishing())
					return;
				if (result == 0) {
					finish();
				} else if (result == 2) {
					new AlertDialog.Builder(LoginActivity.this)
							.setMessage(R.string.unregister_tip)
							.setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
									intent.putExtra("username", nameText.getText().toString());
									startActivityForResult(intent, REQ_REGISTER);
								}
							})
							.setNegativeButton(R.string.Cancel, null)
							.show();
				} else {
					showDialog(getString(R.string.failed_login));
				}
			}
		});
	}

	// 登录成功后保存账号设置
	private void saveAccount() {
		boolean savepwd = rempwdChk.isChecked();
		boolean autologin = autologinChk.isChecked();

		mPref.edit()
				.putString(getString(R.string.pref_name_key), loginName)
				.putString(getString(R.string.pref_pwd_key), savepwd ? loginPwd : "")
				.putBoolean(getString(R.string.pref_save_key), savepwd)
				.putBoolean(getString(R.string.pref_auto_key), autologin)
				.putInt(getString(R.string.pref_status_key), status)
				.commit();

		mUser.setName(loginName);
		mUser.setPwd(loginPwd);
		mUser.setSavepwd(savepwd);
		mUser.setAutoLogin(autologin);
		mUser.setStatus(status);
	}

	// 在线状态选择
	private void showStatusDialog() {
		final Dialog dialog = new Dialog(this, R.style.settingdialog);
		if (!LauncherActivity.isPhone)
			dialog.setContentView(R.layout.login_setting);
		else
			dialog.setContentView(R.layout.phone_login_setting);

		int[] rows = { R.id.online, R.id.busy, R.id.offline, R.id.hide };
		int[] chks = { R.id.online_chk, R.id.busy_chk, R.id.offline_chk, R.id.hide_chk };
		// The row and its checkbox share one listener per index, so tapping either picks that
		// status. The box of the current status starts checked.
		for (int i = 0; i < rows.length; i++) {
			final int newStatus = i;
			View.OnClickListener select = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					status = newStatus;
					statusBtn.setImageResource(STATUS_ICONS[status]);
					dialog.dismiss();
				}
			};
			CheckBox chk = (CheckBox) dialog.findViewById(chks[i]);
			chk.setChecked(i == status);
			chk.setOnClickListener(select);
			dialog.findViewById(rows[i]).setOnClickListener(select);
		}
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful register or reset that returned extras is handled.
		if (resultCode != RESULT_OK || data == null || data.getExtras() == null)
			return;
		// 注册或重置密码成功: 返回用户名和提示信息
		String username = data.getExtras().getString("username");
		String msg = data.getExtras().getString("msg");
		if (username != null)
			nameText.setText(username);
		// A null msg shows no dialog, since showDialog ignores null.
		pwdText.setText("");
		showDialog(msg);
	}

	private void showDialog(String msg) {
		if (msg != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create().show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only if it still points here, so a newer LoginActivity created before this one
		// is destroyed stays reachable.
		if (instance == this)
			instance = null;
	}
}
