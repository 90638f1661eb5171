/*
 * Checks BlmPortImpl's port replies against StubServer. It covers base info and VHF channels,
 * weather built from the bundled port database and a server XML reply, and the parsing of empty or
 * error replies. Each request reports a result code to a handler registered under its message id,
 * with -1 meaning no reply yet. Results are then read from BlmPortImpl's static getters.
 */
package com.renvibex.android.model.impls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.renvibex.android.model.types.PortWeatherInfo;
import com.renvibex.android.model.types.VHFPortInfoType;
import com.renvibex.android.model.types.WeatherDayInfo;
import com.sytaro.msa_shpg_android.DBFileManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BlmPortImplTest {

	@Test
	public void portBaseInfoAndVhf() {
		StubSession.connect();
		BlmPortImpl ports = BlmPortImpl.Instance();
		AtomicInteger base = new AtomicInteger(-1);
		AtomicInteger vhf = new AtomicInteger(-1);
		ports.RegisterHandler(1552, (id, obj) -> base.set((Integer) obj));
		ports.RegisterHandler(1555, (id, obj) -> vhf.set((Integer) obj));
		ports.reqPortBaseInfo("1002");
		ports.reqPortVhfInfo("1002");
		// Both requests go out before a single wait, so the wait needs both codes set, in
		// whichever order they arrive.
		StubSession.await(() -> base.get() != -1 && vhf.get() != -1);

		assertEquals(0, base.get());
		assertEquals("ROTTERDAM", BlmPortImpl.getPort().getNa());
		assertEquals("NLD", BlmPortImpl.getPort().getIso());
		assertEquals(0, vhf.get());
		VHFPortInfoType channels = BlmPortImpl.getPortVHFInfo();
		assertEquals(3, channels.m_vecWorkVHFChannel.size());
		assertEquals(2, channels.m_vecListenVHFChannel.size());
		assertEquals("Maas Approach", channels.m_vecListenVHFChannel.get(0).getM_szName());
	}

	@Test
	public void weatherFromPortDatabaseAndXml() throws Exception {
		StubSession.connect();
		// Copies the app's port database into place before BlmDBManager opens it.
		new DBFileManager(RuntimeEnvironment.getApplication()).copyDatabase();
		// the manager keeps the database of an earlier test's app open otherwise
		Field single = BlmDBManager.class.getDeclaredField("m_pInstance");
		single.setAccessible(true);
		single.set(null, null);
		// Confirms that the copied database maps port id 1002 before weather is requested.
		assertEquals("ROTTERDAM", BlmDBManager.instance().GetPortNameById("1002"));

		BlmPortImpl ports = BlmPortImpl.Instance();
		AtomicInteger ret = new AtomicInteger(-1);
		ports.RegisterHandler(1777, (id, obj) -> ret.set((Integer) obj));
		ports.reqPortWeatherInfo("1002");
		StubSession.await(() -> ret.get() != -1);

		assertEquals(0, ret.get());
		PortWeatherInfo w = BlmPortImpl.getPortWeatherInfo();
		assertTrue(w.m_weatherloc.getDnam().contains("Rotterdam"));
		// The reply holds five forecast days, and the first day's daytime and night parts carry
		// different sun times.
		assertEquals(5, w.m_foreweather.size());
		WeatherDayInfo day = w.m_foreweather.get(0);
		assertNotEquals(day.m_daypart.getSuntime(), day.m_nightpart.getSuntime());
	}

	@Test
	public void repliesAfterAnEmptyOneStillFillThePort() {
		StubSession.connect();
		BlmPortImpl ports = BlmPortImpl.Instance();
		AtomicInteger base = new AtomicInteger(-1);
		AtomicInteger logo = new AtomicInteger(-1);
		ports.RegisterHandler(1552, (id, obj) -> base.set((Integer) obj));
		ports.RegisterHandler(3587, (id, obj) -> logo.set((Integer) obj));
		// Empty replies are fed straight to the parsers without any request, and each must report
		// code 1000 to its handler.
		BlmPortImpl.parsePortBaseInfo("");
		BlmPortImpl.parsePortLogoNamesInfo("");
		// getAndSet(-1) checks the code and clears it in one step, so the wait below passes only
		// on fresh replies.
		assertEquals(1000, base.getAndSet(-1));
		assertEquals(1000, logo.getAndSet(-1));

		ports.reqPortBaseInfo("1002");
		ports.reqPortPicNamesInfo("1002");
		// After the empty replies, real replies still fill the port. The base reply gives 0 and
		// the name; the logo names reply gives -20 yet still lists two files.
		StubSession.await(() -> base.get() != -1 && logo.get() != -1);
		assertEquals(0, base.get());
		assertEquals("ROTTERDAM", BlmPortImpl.getPort().getNa());
		assertEquals(-20, logo.get());
		assertEquals(2, BlmPortImpl.getPortLogo().getFiles().size());
	}

	@Test
	public void weatherErrorReplyIsReported() {
		AtomicInteger ret = new AtomicInteger(-1);
		BlmPortImpl.Instance().RegisterHandler(1777, (id, obj) -> ret.set((Integer) obj));
		// parsePortWeatherInfo is called through ReflectionHelpers with a server error document.
		// The handler must receive 1000 rather than nothing.
		ReflectionHelpers.callStaticMethod(BlmPortImpl.class, "parsePortWeatherInfo", ClassParameter.from(String.class,
				"<error><err type=\"0\">Invalid location provided.</err></error>"));
		assertEquals(1000, ret.get());
	}
}
