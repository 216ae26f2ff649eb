package jp.co.welmerel.hbmoni;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;

import gateway.Mh0xStandIn;

/**
 * The app logged in and showing Status against the gateway stand-in at 127.0.0.2, with a new SD
 * card folder for each test class.
 */
public abstract class GatewayTest {
	protected Mh0xStandIn gateway;
	protected AppHarness host;
	protected Status status;

	/** The folder under target/ that is this class's SD card. */
	protected abstract String sdcard();

	/** What the gateway holds before the app starts. */
	protected void prepare() throws Exception {
	}

	@Before
	public void connect() throws Exception {
		gateway = new Mh0xStandIn("127.0.0.2");
		gateway.start();
		prepare();
		host = AppHarness.fresh(sdcard());
		status = host.startToStatus("12345678");
		assertNotNull(status);
	}

	@After
	public void disconnect() {
		host.close();
		gateway.close();
	}

	/**
	 * The screen reached from a settings list by tapping the entries with these icons; the list
	 * is opened from the Status menu unless one is in front. An icon the list in front lacks is
	 * passed over.
	 */
	protected Activity open(Class<?> screen, int... icons) {
		host.step();
		if (!(host.current() instanceof SettingFuncList) && !(host.current() instanceof SettingSystemFuncList)) {
			shadowOf(status).clickMenuItem(R.id.item04);
			assertTrue(host.runUntil(() -> host.current() instanceof SettingFuncList, 3000));
		}
		for (int icon : icons) host.clickEntry(icon);
		assertTrue(host.runUntil(() -> screen.isInstance(host.current()), 3000));
		return host.current();
	}
}
