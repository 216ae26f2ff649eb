package jp.co.welmerel.hbmoni;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's runner (see README): the app from the launcher under Robolectric, for
 * hbmoni.seconds seconds, against the gateway at 127.0.0.2. Each screen is printed with its texts
 * and saved as target/screens/NN-Name.png. hbmoni.id and hbmoni.pw answer the first run's login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
	@Test
	public void run() throws Exception {
		long seconds = Long.getLong("hbmoni.seconds", 60);
		String id = System.getProperty("hbmoni.id", "");
		String pw = System.getProperty("hbmoni.pw", "");
		File shots = new File("target/screens");
		shots.mkdirs();
		AppHarness host = new AppHarness(new File(System.getProperty("hbmoni.sdcard", "target/sdcard-run")));
		host.launch();
		long end = System.currentTimeMillis() + seconds * 1000;
		Activity shown = null;
		int n = 0;
		while (System.currentTimeMillis() < end && (host.service != null || !host.activities.isEmpty())) {
			host.step();
			if (!id.isEmpty() && Home.alertDialog2 != null && Home.alertDialog2.isShowing()) {
				LoginDialog.enter(Home.alertDialog2, id, pw);
			}
			Activity a = host.current();
			if (a != null && a != shown) {
				shown = a;
				save(a.getWindow().getDecorView(), new File(shots, String.format("%02d-%s.png", ++n, a.getClass().getSimpleName())));
			}
			Thread.sleep(20);
		}
		System.out.println("[app] done");
		host.close();
	}

	private static void save(View v, File f) throws Exception {
		if (v.getWidth() == 0 || v.getHeight() == 0) return;
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[app] saved " + f);
	}
}
