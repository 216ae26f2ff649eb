package jp.co.welmerel.hbmoni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.Mh0xStandIn;
import jp.co.welmerel.hbmoni.service.HBMainSv;

/** From the launcher to the Status screen against the gateway, and out again. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Mh0xStandIn gateway;

	@Before
	public void startGateway() throws Exception {
		gateway = new Mh0xStandIn("127.0.0.2");
		gateway.start();
		// add registers slot 0 with type DOOR and queues its sensor event.
		gateway.command("add 0 door");
		gateway.command("add 2 window");
	}

	@After
	public void stopGateway() {
		gateway.close();
	}

	/**
	 * Builds a new row view for position 0 and returns its number text.
	 */
	private static String firstRowNumber(Status status) {
		ListView list = status.findViewById(R.id.ListView02);
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_number)).getText().toString();
	}

	@Test
	public void loginConnectsThenTheStoredIdIsReusedAndItem08EndsTheApp() {
		// fresh gives new storage, so the login dialog must appear.
		AppHarness host = AppHarness.fresh("sdcard-start");
		Home home = host.launch();
		assertTrue(host.runUntil(() -> Home.alertDialog2 != null && Home.alertDialog2.isShowing(), 5000));
		AppHarness.fill(Home.alertDialog2, 0, "12345678", "pass1234");
		assertTrue(host.runUntil(() -> host.current() instanceof Status, 30000));
		assertTrue(home.isFinishing());
		// The gateway object takes the owner from the peer address of SET OWNER, which is the
		// app's address.
		assertEquals("127.0.0.1", gateway.owner);
		Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
		assertEquals("作動中", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Status status = (Status) host.current();
		// Slot 0 is shown as "1" in the first row once the sensor data arrives.
		assertTrue(host.runUntil(() -> "1".equals(firstRowNumber(status)), 10000));

		assertTrue(shadowOf(status).clickMenuItem(R.id.item08));
		assertTrue(host.runUntil(() -> host.service == null && host.current() == null, 15000));
		assertEquals("0.0.0.0", gateway.owner);

		// again, on a network without a default gateway, and turned before it connects
		AppHarness again = new AppHarness(new File("target/sdcard-start"));
		// Only the address and mask are set; the gateway field stays 0.
		DhcpInfo noGateway = new DhcpInfo();
		noGateway.ipAddress = AppHarness.APP_IP;
		noGateway.netmask = AppHarness.APP_MASK;
		shadowOf((WifiManager) again.app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(noGateway);
		again.launch();
		// The wake lock is kept before the recreate, so that lock can also be checked as released.
		PowerManager.WakeLock first = HBMainSv.wakelock;
		again.activities.get(0).recreate();
		assertTrue(again.runUntil(() -> again.current() instanceof Status, 30000));
		// With the stored ID, no login dialog is shown.
		assertFalse(Home.alertDialog2 != null && Home.alertDialog2.isShowing());
		assertNotNull(HBMainSv.main);
		// The condition is always false, so this just runs the app for 2000 ms.
		again.runUntil(() -> false, 2000);
		assertEquals(1, again.activities.size());
		// Neither the first wake lock nor the current one may still be held.
		assertFalse(first.isHeld() || HBMainSv.wakelock.isHeld());
		again.close();
	}
}
