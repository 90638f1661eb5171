/*
 * Builds the login JSON from the constructor's uid and pwd plus the Android tag, and sends it off
 * the main thread; arguments passed to execute are ignored.
 */
package com.sytaro.msa_shpg_android;

import android.os.AsyncTask;

import com.renvibex.android.network.Network;
import com.sytaro.msa_shpg_android.tools.Constants;
import com.sytaro.msa_shpg_android.tools.MTST;
import com.google.gson.JsonObject;

/**
 * 发送登录请求（消息3）；pwd为密码的MD5。结果由Network分发给消息3的处理者。
 */
public class Login extends AsyncTask<String, Void, Void> {
	private String uid;
	private String pwd;

	public Login(String uid, String pwd) {
		this.uid = uid;
		this.pwd = pwd;
	}

	@Override
	protected Void doInBackground(String... params) {
		JsonObject js = new JsonObject();
		js.addProperty("uid", uid);
		js.addProperty("pwd", pwd);
		js.addProperty("tag", Constants.ANDROID_TAG);
		Network.GetInstance().SendPacket(MTST.LoginCMD, js.toString());
		return null;
	}
}
