/*
 * Stand-in for the Android host (Robolectric plays the device): starts the stand-in server on
 * loopback, then does what Android does for the app and no more: delivers the sticky
 * connectivity broadcast, launches LauncherActivity, creates the services and opens the
 * activities it starts. The README's start command runs it through the start tests, as a phone
 * and as a tablet, and each writes a screenshot of its main screen to target/.
 */
package com.sytaro.msa_shpg_android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.renvibex.android.network.Network;

import stubserver.StubServer;

public class HostLauncher {

	/** Runs the app from LauncherActivity until it shows the activity it opens, and returns that. */
	public static Activity launch() throws Exception {
		// a start is a new process: the app's statics live once per JVM (surefire forks one per test class)
		if (System.getProperties().put("hostlauncher.started", "1") != null)
			throw new IllegalStateException("one start per JVM: put each start in a test class of its own");
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// This connectivity broadcast carries no extras, unlike Android's, which carries the
		// network's state in them.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Activity current = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null)
				Robolectric.buildService(BlmService.class, service).create().startCommand(0, 1);
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null) {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				current = Robolectric.buildActivity(cls, next).setup().visible().get();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			if (current != null && !(current instanceof LauncherActivity) && next == null && service == null
					&& BlmService.isReady() && BlmService.instance().CONN_SERVER_STATUS == 0
					&& Network.GetInstance().GetIsLogin())
				break;
		}
		return current;
	}

	public static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + activity.getClass().getSimpleName() + " -> " + file);
	}
}
