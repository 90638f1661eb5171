/*
 * Exercises BlmFleetManager against StubServer with a newly registered user. The test adds a
 * fleet, renames it, adds a ship, deletes the ship and deletes the fleet, checking each change
 * through the next fleet list. reqFleet counts replies to message 1056 and waits for a new one, so
 * every check reads a list received after the earlier changes.
 */
package com.renvibex.android.model.impls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renvibex.android.model.types.FleetsBaseInfo;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlmFleetManagerTest {
	private final BlmFleetManager fleets = BlmFleetManager.instance();
	private final AtomicInteger replies = new AtomicInteger();

	/** Asks for the fleets and waits for them; replies come in order, so earlier ones are in. */
	private void reqFleet() {
		// The count is read before sending. Waiting for it to pass this snapshot, rather than to
		// reach a fixed value, works however many replies came in earlier.
		int before = replies.get();
		fleets.ReqFleet();
		StubSession.await(() -> replies.get() > before);
	}

	/**
	 * Returns the first fleet with this name in the last received list, or null when none has it.
	 */
	private FleetsBaseInfo fleet(String name) {
		for (FleetsBaseInfo f : fleets.GetFleet()) {
			if (f.fleetname.equals(name)) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void fleetAndShipChangesShowInNextReqFleet() {
		fleets.RegisterHandler(1056, (id, obj) -> replies.incrementAndGet());
		StubSession.connect();
		// a new user starts without fleets
		String name = "f" + UUID.randomUUID().toString().substring(0, 8);
		// -1 means no reply yet; the handler for message 288 stores the register result code.
		AtomicInteger reg = new AtomicInteger(-1);
		BlmUserManager.instance().RegisterHandler(288, (id, obj) -> reg.set((Integer) obj));
		BlmUserManager.instance().Register(name, name + "@example.com", StubSession.md5("pw"));
		StubSession.await(() -> reg.get() != -1);
		assertEquals(0, StubSession.login(name, "pw"));
		reqFleet();
		assertEquals(0, fleets.GetFleet().size());

		fleets.AddFleet(name, "Tankers");
		reqFleet();
		assertEquals(0, fleets.GetAddFleetRet());
		FleetsBaseInfo f = fleet("Tankers");
		assertNotNull(f);
		// The fleet id is kept so the test can check that renaming leaves it unchanged and can
		// address the later calls.
		String ci = f.fleetid;

		fleets.RenameFleet(ci, "Crude");
		// Both changes are sent before a single reqFleet, so the next list must reflect the rename
		// and the added ship together.
		fleets.AddFleetShip(ci, "100002", 413000202, "EASTERN PEARL", "");
		reqFleet();
		assertNull(fleet("Tankers"));
		f = fleet("Crude");
		assertEquals(ci, f.fleetid);
		assertEquals(0, fleets.GetAddFleetShipRet());
		assertEquals(1, f.m_shipList.size());
		assertEquals(413000202, f.m_shipList.get(0).mmsi);
		// ReqShipFleet returns the id of the fleet that holds ship 100002.
		assertEquals(ci, fleets.ReqShipFleet("100002"));

		fleets.DeleteFleetShip(ci, "100002", 0, "", "");
		reqFleet();
		assertEquals(0, fleet("Crude").m_shipList.size());

		fleets.DeleteFleet(ci);
		reqFleet();
		assertEquals(0, fleets.GetFleet().size());
	}
}
