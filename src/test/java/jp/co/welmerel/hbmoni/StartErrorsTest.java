/*
 * Launches the app through an AppHarness on the storage folder target/sdcard-errors, with no
 * gateway object started. The tests cover three paths: the login dialog's empty-ID check, the
 * connection failure that ends the program, and the restore prompt reached by the back and menu
 * keys just after launch. Each test gets a new harness, and tearDown closes it.
 */
package jp.co.welmerel.hbmoni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welmerel.hbmoni.service.HBMainSv;

/** Start and leave, error paths: an empty ID, no gateway, and the restore keys. */
@RunWith(RobolectricTestRunner.class)
public class StartErrorsTest {
	private AppHarness host;

	@Before
	public void setUp() {
		// The same folder is used by every test in this class.
		host = new AppHarness(new File("target/sdcard-errors"));
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void emptyIdGivesTheIdErrorAndTheDialogAgain() {
		host.launch();
		// The login dialog is read from Home's static field.
		assertTrue(host.runUntil(() -> Home.alertDialog2 != null && Home.alertDialog2.isShowing(), 5000));
		Dialog login = Home.alertDialog2;
		// Both the ID and the password are empty.
		AppHarness.fill(login, 0, "", "");
		assertTrue(host.runUntil(() -> host.dialog() instanceof AlertDialog && AppHarness.texts(host.dialog().getWindow().getDecorView()).contains("IDを入力"), 5000));
		// The empty ID leaves HBMainSv.altNumber at 1.
		assertEquals(1, HBMainSv.altNumber);
		((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A new login dialog instance must appear; the check against the earlier reference
		// excludes the one already dismissed.
		assertTrue(host.runUntil(() -> Home.alertDialog2 != null && Home.alertDialog2 != login && Home.alertDialog2.isShowing(), 5000));
	}

	@Test
	public void noGatewayEndsTheProgramWithTheConnectionError() {
		Home home = host.launch();
		assertTrue(host.runUntil(() -> Home.alertDialog2 != null && Home.alertDialog2.isShowing(), 5000));
		// With no gateway object running, the login cannot connect, so up to 30 s are allowed for
		// the error dialog.
		AppHarness.fill(Home.alertDialog2, 0, "87654321", "pass");
		// The latest dialog is taken from Robolectric's ShadowDialog here, not from the harness.
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& AppHarness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("本体"), 30000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The result is kept and printed before the assertion, so the service, finishing and main
		// state show up in the output even when the program does not end.
		boolean ended = host.runUntil(() -> host.service == null && home.isFinishing(), 10000);
		System.out.println("DEBUG service=" + host.service + " finishing=" + home.isFinishing() + " main=" + HBMainSv.main);
		assertTrue(ended);
		assertNull(host.current());
	}

	@Test
	public void backAndMenuInTheFirstSecondsRestoreTheSettings() {
		Home home = host.launch();
		// One step runs pending work on the main looper before the two keys are sent.
		host.step();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Back followed by menu sets altNumber to 12.
		assertEquals(12, HBMainSv.altNumber);
		HBMainSv.dbase.sensor.PlaceStr[0] = "玄関";
		// A saved place name lets the test see below that the restore cleared it.
		HBMainSv.dbase.sensor.saveProp(home);
		assertTrue(host.runUntil(() -> host.dialog() instanceof AlertDialog && AppHarness.texts(host.dialog().getWindow().getDecorView()).contains("初期化しますか"), 5000));
		((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.dialog() instanceof AlertDialog && AppHarness.texts(host.dialog().getWindow().getDecorView()).contains("再起動"), 5000));
		// After the restore, the place must be empty or null.
		assertEquals("", HBMainSv.dbase.sensor.PlaceStr[0] == null ? "" : HBMainSv.dbase.sensor.PlaceStr[0]);
		((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.service == null && home.isFinishing(), 10000));
	}
}
