/*
 * Checks BlmUserManager login and registration against StubServer through StubSession. Login
 * returns 1 for a wrong password and 2 for an unknown user, both leaving IsLogin false. It returns
 * 0 on success, after which IsLogin turns true and handler 20484 receives 0; Logout clears the
 * flag. Registration returns 0 for a new name and 4 for a taken one, and the new account can then
 * log in.
 */
package com.renvibex.android.model.impls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlmUserManagerTest {

	@Test
	public void loginChecksNameAndPassword() {
		BlmUserManager user = BlmUserManager.instance();
		AtomicInteger trace = new AtomicInteger(-1);
		user.RegisterHandler(20484, (id, obj) -> trace.set((Integer) obj));
		StubSession.connect();

		assertEquals(1, StubSession.login(StubSession.CAPTAIN, "secret2"));
		assertFalse(user.IsLogin());
		// A random suffix ensures the name has never been registered.
		assertEquals(2, StubSession.login("nobody-" + UUID.randomUUID(), "secret1"));
		assertFalse(user.IsLogin());

		assertEquals(0, StubSession.login(StubSession.CAPTAIN, "secret1"));
		assertTrue(user.IsLogin());
		StubSession.await(() -> trace.get() != -1);
		assertEquals(0, trace.get());

		user.Logout(0);
		assertFalse(user.IsLogin());
	}

	@Test
	public void registerNewNameThenTakenName() {
		StubSession.connect();
		BlmUserManager user = BlmUserManager.instance();
		AtomicInteger ret = new AtomicInteger(-1);
		user.RegisterHandler(288, (id, obj) -> ret.set((Integer) obj));
		// An eight-character random name avoids clashing with names registered by other tests.
		String name = "u" + UUID.randomUUID().toString().substring(0, 8);

		user.Register(name, name + "@example.com", StubSession.md5("pw1"));
		StubSession.await(() -> ret.get() != -1);
		assertEquals(0, ret.get());

		// Reset to -1 so the second wait passes only on the second reply.
		ret.set(-1);
		user.Register(name, name + "-2@example.com", StubSession.md5("pw1"));
		StubSession.await(() -> ret.get() != -1);
		assertEquals(4, ret.get());

		assertEquals(0, StubSession.login(name, "pw1"));
	}
}
