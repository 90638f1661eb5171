/*
 * Keeps one random UUID per app install in the "device_id.xml" shared preferences. The constructor
 * either reads the stored value or makes and stores a new one, and getDeviceUuid returns it.
 */
package com.sytaro.msa_shpg_android.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUuidFactory {
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";

	private UUID uuid;

	// 首次启动时生成随机UUID并保存,以后一直使用同一个(设备账号的用户名)
	public DeviceUuidFactory(Context context) {
		// Locking on the class keeps two constructors running at once from each making a different
		// UUID when none is stored yet.
		synchronized (DeviceUuidFactory.class) {
			final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
			final String id = prefs.getString(PREFS_DEVICE_ID, null);
			if (id != null) {
				uuid = UUID.fromString(id);
			} else {
				uuid = UUID.randomUUID();
				prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
