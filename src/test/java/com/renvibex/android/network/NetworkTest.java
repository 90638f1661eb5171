/*
 * Checks how Network delivers replies from StubServer. Handlers registered under one id all run,
 * in order. CommonInterface handlers get the raw JSON on the reader thread, UIHandler handlers get
 * their result on the main looper, and a throwing handler does not stop the others. A second test
 * logs in, stops the server and expects event 255 on the main thread with the login flag cleared.
 */
package com.renvibex.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvibex.android.model.interfaces.CommonInterface;
import com.renvibex.android.model.interfaces.UIHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/**
	 * A CopyOnWriteArrayList, because handlers add to it from the reader thread while the test
	 * thread reads it.
	 */
	private final List<String> seen = new CopyOnWriteArrayList<String>();

	/**
	 * Same loop as StubSession.await: 200 rounds of 50 ms, idling the main looper each time so
	 * UIHandler callbacks run.
	 */
	private static void await(BooleanSupplier done) {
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

	@Test
	public void handlersRunInOrderOnReaderAndFailuresStayLocal() {
		StubServer.start();
		Network net = Network.GetInstance();
		int id = 1555;
		net.RegisterHandler(id, (CommonInterface) (mid, json) -> seen.add("a:" + Thread.currentThread().getName()));
		net.RegisterHandler(id, (CommonInterface) (mid, json) -> {
			throw new IllegalStateException("handler fails");
		});
		net.RegisterHandler(id, (UIHandler) (mid, obj) -> seen.add("b:" + obj.getClass().getSimpleName()));
		net.RegisterHandler(0, (UIHandler) (mid, obj) -> seen.add("connect:" + obj + ":" + (Looper.myLooper() == Looper.getMainLooper())));

		new Connect().execute("");
		await(() -> seen.contains("connect:0:true"));
		net.SendPacket(id, "{id:\"1001\"}");
		net.SendPacket(id, "{id:\"1002\"}");
		// Five entries: the connect entry, then an "a" and a "b" entry for each of the two
		// packets; the failing handler adds nothing.
		await(() -> seen.size() == 5);
		// Entries 1 and 3 are the CommonInterface calls for the two packets; both ran on one
		// thread other than the test's. Entry 2 shows that the UIHandler received the reply as a
		// String.
		assertEquals("b:String", seen.get(2));
		assertTrue(seen.get(1).startsWith("a:"));
		assertNotEquals("a:" + Thread.currentThread().getName(), seen.get(1));
		assertEquals(seen.get(1), seen.get(3));
	}

	@Test
	public void lostConnectionReportsEventAndLogsOut() {
		StubServer.start();
		Network net = Network.GetInstance();
		net.RegisterHandler(0, (UIHandler) (mid, obj) -> seen.add("connect:" + obj));
		net.RegisterHandler(3, (UIHandler) (mid, obj) -> seen.add("login:" + obj));
		net.RegisterHandler(255, (UIHandler) (mid, obj) -> seen.add("lost:" + obj + ":" + (Looper.myLooper() == Looper.getMainLooper())));
		new Connect().execute("");
		await(() -> seen.contains("connect:0"));
		// A login packet for the user "captain", sent straight through Network.
		net.SendPacket(3, "{\"uid\":\"captain\",\"pwd\":\"e52d98c459819a11775936d8dfbb7929\",\"tag\":1}");
		await(() -> seen.contains("login:0"));
		assertTrue(net.GetIsLogin());

		// Stopping the server drops the connection; the finally block restarts it so later tests
		// can connect.
		StubServer.stop();
		try {
			await(() -> seen.contains("lost:0:true"));
			assertFalse(net.GetIsLogin());
		} finally {
			StubServer.start();
		}
	}
}
