/*
 * Runs on GatewayTest's logged-in Status screen, with door sensors at slots 2 and 4 on the
 * gateway. setCamera fills the camera settings screen with host, port, user and password and then
 * returns to Status, replacing the status field. The first two tests open the monitor from menu
 * item06 and judge it by the window title and by HBMainSv.camera.camGet. The alarm test starts its
 * own mail server, reuses MailTest's account, and counts the images attached to the alarm mails.
 * The discovery test captures standard output and checks it for the camera's line.
 */
package jp.co.welmerel.hbmoni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;
import jp.co.welmerel.hbmoni.set3_system.SettingCamera;

/** The live camera monitor, alarm snapshots in the alarm mail, camera discovery. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest extends GatewayTest {
	@Override
	protected String sdcard() {
		// Each test class gets its own folder, so camera settings saved here never reach another
		// class.
		return "sdcard-camera";
	}

	@Override
	protected void prepare() {
		gateway.command("add 2 door");
		gateway.command("add 4 door");
	}

	/**
	 * The settings screen is opened by tapping the system-settings entry and then the camera
	 * entry, which leaves up to two settings lists under it.
	 */
	private void setCamera(String password) {
		Activity sc = open(SettingCamera.class, R.drawable.i_sys_setting, R.drawable.i_camera_setting);
		((EditText) sc.findViewById(R.id.EditText01)).setText("127.0.0.2");
		((EditText) sc.findViewById(R.id.EditText02)).setText("8080");
		((EditText) sc.findViewById(R.id.EditText03)).setText("root");
		((EditText) sc.findViewById(R.id.EditText04)).setText(password);
		((Button) sc.findViewById(R.id.Button01)).performClick();
		host.step();
		// At most two backs are used, one for each list under the settings screen; the loop stops
		// as soon as Status is in front.
		for (int i = 0; i < 2 && !(host.current() instanceof Status); i++) host.back();
		assertTrue(host.runUntil(() -> host.current() instanceof Status, 3000));
		// The field is replaced with the activity now in front, so that later menu clicks go to
		// the instance actually shown.
		status = (Status) host.current();
	}

	private String title() {
		// The window's texts come back joined with " | ", so splitting on that and taking the
		// first piece gives the title; for "camX.jpg | …" this is "camX.jpg".
		return AppHarness.texts(host.current().getWindow().getDecorView()).split(" \\| ")[0];
	}

	@Test
	public void theMonitorShowsChangingFramesAndBackStopsTheCamera() {
		setCamera("pass");
		// A DBase loaded afresh from storage shows the host was saved, not just held in memory.
		DBase stored = new DBase();
		stored.camera.loadProc(status);
		assertEquals("127.0.0.2", stored.camera.getHost());
		shadowOf(status).clickMenuItem(R.id.item06);
		assertTrue(host.runUntil(() -> host.current() instanceof ImageDisplay, 3000));
		Set<String> names = new HashSet<>();
		// Distinct frame names are collected, and the wait ends once two different names have
		// appeared, which shows the frames change.
		assertTrue(host.runUntil(() -> {
			String t = title();
			if (t.startsWith("cam") && t.endsWith(".jpg")) names.add(t);
			return names.size() >= 2;
		}, 10000));
		host.back();
		assertTrue(host.runUntil(() -> host.current() instanceof Status, 3000));
		assertNull(HBMainSv.camera.camGet);
	}

	@Test
	public void wrongCameraCredentialsShowNoFrames() {
		setCamera("wrong");
		shadowOf(status).clickMenuItem(R.id.item06);
		assertTrue(host.runUntil(() -> host.current() instanceof ImageDisplay, 3000));
		// A condition that is always false just lets the app run for the full 4 s.
		host.runUntil(() -> false, 4000);
		// Without accepted credentials, the title stays at HBMainSv.sampleImg.
		assertEquals(HBMainSv.sampleImg, title());
		assertEquals(0, gateway.camFramesServed);
		// the camera closed its refusal, and the thread that read it has ended
		assertFalse(((Thread) (Object) HBMainSv.camera.camGet).isAlive());
	}

	/**
	 * getSubject throws a checked exception. Wrapping it means callers, including the runUntil
	 * conditions, do not have to handle it.
	 */
	private static List<MimeMessage> alarmMails(GreenMail mailServer) {
		List<MimeMessage> res = new ArrayList<>();
		for (MimeMessage m : mailServer.getReceivedMessages()) {
			try {
				if ("Home Barrier 異常検出".equals(m.getSubject())) res.add(m);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return res;
	}

	/** The attached images of a mail. */
	private static int images(Multipart mp) throws Exception {
		int images = 0;
		// Only parts that carry a file name are counted; for example, a text body plus three files
		// gives 3.
		for (int i = 0; i < mp.getCount(); i++) if (mp.getBodyPart(i).getFileName() != null) images++;
		return images;
	}

	@Test
	public void anAlarmOnACameraLinkedSensorMailsItsSnapshots() throws Exception {
		// GatewayTest starts no mail server, so this test starts one on MailTest's ports and stops
		// it in the finally block so the ports are free for the next test.
		GreenMail mailServer = new GreenMail(new ServerSetup[] {MailTest.SMTP, MailTest.POP3, MailTest.IMAP});
		mailServer.start();
		mailServer.setUser("hb@example.com", "hbuser", "hbpass");
		try {
			setCamera("pass");
			MailTest.setAccount();
			HBMainSv.dbase.mail.ActiveMailFrom[0] = false;
			// Alarms on slot 2 now trigger snapshots.
			HBMainSv.dbase.sensor.setCamera(2, true);
			gateway.command("alarm 2");
			assertTrue(host.runUntil(() -> alarmMails(mailServer).size() >= 1, 30000));
			Multipart mp = (Multipart) alarmMails(mailServer).get(0).getContent();
			assertEquals(3, images(mp));
			// The last attachment's file name must also exist under the archives folder on the SD
			// card.
			assertTrue(new File(HBMainSv.sdHbRoot + HBMainSv.archivesDir, mp.getBodyPart(mp.getCount() - 1).getFileName()).exists());

			// the monitor opened while an alarm's snapshots are taken leaves them to be taken
			HBMainSv.dbase.sensor.setCamera(4, true);
			gateway.command("alarm 4");
			// A non-null camGet means snapshot capture has started. The monitor is opened only
			// after that, so it overlaps the capture, and the second mail must still carry three
			// images.
			assertTrue(host.runUntil(() -> HBMainSv.camera.camGet != null, 5000));
			host.step();
			shadowOf(status).clickMenuItem(R.id.item06);
			assertTrue(host.runUntil(() -> alarmMails(mailServer).size() >= 2, 30000));
			assertEquals(3, images((Multipart) alarmMails(mailServer).get(1).getContent()));
			host.back();
			assertTrue(host.runUntil(() -> host.current() instanceof Status, 3000));
		} finally {
			mailServer.stop();
		}
	}

	@Test
	public void cameraDiscoveryListsTheCamera() throws Exception {
		// The address is a shared static field that AppRunner also sets, so it is reset here.
		CameraDiscover.discoverAddress = "127.255.255.255";
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The stream flushes automatically and writes UTF-8, so the buffer can be decoded the same
		// way below.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			new CameraDiscover();
		} finally {
			System.setOut(out);
		}
		// The captured output is the assertion message, so a failure shows what discovery printed.
		assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").contains("127.0.0.2:STANDIN-CAM"));
	}
}
