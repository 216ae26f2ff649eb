/*
 * Runs the app for a fixed time so a person can watch it, rather than to assert anything. It
 * starts the mail server and camera discovery first, then launches the app and steps it in a
 * polling loop. On each pass the loop answers the login dialog when credentials were given and
 * saves a picture of every new screen. After the loop it records the final screen, closes the app
 * and prints the received mails. Closing the app before reading the mails means every mail sent up
 * to shutdown is listed.
 */
package jp.co.welmerel.hbmoni;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's runner (see README): the app from the launcher under Robolectric, for
 * hbmoni.seconds seconds, against the gateway at 127.0.0.2. Each screen is printed with its texts
 * and saved as target/screens/NN-Name.png. hbmoni.id and hbmoni.pw answer the first run's login.
 * GreenMail serves the mail on loopback and lists the mails it received at the end. CameraDiscover
 * first lists the cameras answering at hbmoni.camera.broadcast (this machine's 127.255.255.255).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
	@Test
	public void run() throws Exception {
		// Long.getLong falls back to 60 when the property is absent or not a number, so the loop
		// below runs for at most 60 × 1000 = 60000 ms.
		long seconds = Long.getLong("hbmoni.seconds", 60);
		String id = System.getProperty("hbmoni.id", "");
		String pw = System.getProperty("hbmoni.pw", "");
		File shots = new File("target/screens");
		shots.mkdirs();
		GreenMail mailServer = new GreenMail(new ServerSetup[] {
			new ServerSetup(587, "127.0.0.1", "smtp"), new ServerSetup(110, "127.0.0.1", "pop3"), new ServerSetup(143, "127.0.0.1", "imap")});
		mailServer.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mailServer.start();
		System.out.println("[mail] GreenMail at 127.0.0.1: SMTP 587, POP3 110, IMAP 143; any account logs in");
		// The static address must be set before the constructor runs, because constructing
		// CameraDiscover is what performs the discovery and prints its results.
		CameraDiscover.discoverAddress = System.getProperty("hbmoni.camera.broadcast", "127.255.255.255");
		System.out.println("[camera] discovery at " + CameraDiscover.discoverAddress + ":");
		new CameraDiscover();
		AppHarness host = new AppHarness(new File(System.getProperty("hbmoni.sdcard", "target/sdcard-run")));
		host.launch();
		long end = System.currentTimeMillis() + seconds * 1000;
		Activity shown = null;
		int n = 0;
		// The loop also stops early once the app has no service and no activity left, which is
		// what happens when it shuts itself down.
		while (System.currentTimeMillis() < end && (host.service != null || !host.activities.isEmpty())) {
			host.step();
			// This check runs on every pass, so the dialog is filled whenever it shows, but only
			// if an id was supplied.
			if (!id.isEmpty() && Home.alertDialog2 != null && Home.alertDialog2.isShowing()) {
				AppHarness.fill(Home.alertDialog2, 0, id, pw);
			}
			Activity a = host.current();
			// A picture is saved only when a different activity instance comes to the front, so a
			// screen that stays up is saved once; %02d numbers them 01, 02, … in the order they
			// appeared.
			if (a != null && a != shown) {
				shown = a;
				save(a.getWindow().getDecorView(), new File(shots, String.format("%02d-%s.png", ++n, a.getClass().getSimpleName())));
			}
			// The pause between steps keeps the loop from spinning and gives the app's background
			// threads time to run.
			Thread.sleep(20);
		}
		// The last screen is saved again under the next number with a -last suffix, even if it was
		// already saved when it appeared.
		if (host.current() != null) {
			Activity a = host.current();
			System.out.println("[app] last screen " + a.getClass().getSimpleName() + ": " + AppHarness.texts(a.getWindow().getDecorView()));
			save(a.getWindow().getDecorView(), new File(shots, String.format("%02d-%s-last.png", ++n, a.getClass().getSimpleName())));
		}
		System.out.println("[app] done");
		host.close();
		for (javax.mail.internet.MimeMessage m : mailServer.getReceivedMessages()) {
			System.out.println("[mail] to " + m.getAllRecipients()[0] + ": " + m.getSubject());
		}
		mailServer.stop();
	}

	private static void save(View v, File f) throws Exception {
		// Bitmap.createBitmap rejects a zero width or height, so a view that has not been laid out
		// is skipped and no file is written.
		if (v.getWidth() == 0 || v.getHeight() == 0) return;
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[app] saved " + f);
	}
}
