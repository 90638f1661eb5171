/*
 * Shared helper for the impls tests. connect starts StubServer, opens a new connection and expects
 * result 0. login sends an MD5-hashed password through BlmUserManager and returns the server's
 * result code. await pumps the main looper until a condition holds. Results arrive through Network
 * handlers for ids 0 and 3, which store them in the atomic fields, with -1 meaning not yet
 * answered.
 */
package com.renvibex.android.model.impls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvibex.android.model.interfaces.UIHandler;
import com.renvibex.android.network.Connect;
import com.renvibex.android.network.Network;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Test helper: a fresh connection to the stand-in server and a login through BlmUserManager.
 */
final class StubSession {
	static final String CAPTAIN = "captain";

	static final AtomicInteger connectResult = new AtomicInteger(-1);
	static final AtomicInteger loginResult = new AtomicInteger(-1);
	/**
	 * Network keeps every handler added for an id, so this flag makes the two result handlers get
	 * added only once per JVM.
	 */
	private static boolean registered;

	private StubSession() {
	}

	static void connect() {
		StubServer.start();
		if (!registered) {
			Network.GetInstance().RegisterHandler(0, new UIHandler() {
				@Override
				public void process(int id, Object obj) {
					connectResult.set((Integer) obj);
				}
			});
			Network.GetInstance().RegisterHandler(3, new UIHandler() {
				@Override
				public void process(int id, Object obj) {
					loginResult.set((Integer) obj);
				}
			});
			registered = true;
		}
		// an app service started by an earlier test would log its device account in on these replies
		BlmUserManager.instance().RegisterHandler(287, (id, obj) -> { });
		BlmUserManager.instance().RegisterHandler(5455, (id, obj) -> { });
		// Reset before connecting, so the wait sees this connection's result and not an earlier
		// one.
		connectResult.set(-1);
		new Connect().execute("");
		await(() -> connectResult.get() != -1);
		assertEquals(0, connectResult.get());
	}

	static int login(String uid, String pwd) {
		loginResult.set(-1);
		// The password is sent as its hash, the same form the tests pass to Register.
		BlmUserManager.instance().Login(uid, md5(pwd));
		await(() -> loginResult.get() != -1);
		return loginResult.get();
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// BigInteger with signum 1 reads the digest as unsigned, and %032x pads with leading
			// zeros, giving 32 hex digits just as MD5.md5s does.
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	static void await(BooleanSupplier done) {
		// 200 rounds with 50 ms sleeps make the 10 s limit. Each round first idles the main
		// looper, which runs the posted UIHandler callbacks that set the results.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("no reply within 10 s");
	}
}
