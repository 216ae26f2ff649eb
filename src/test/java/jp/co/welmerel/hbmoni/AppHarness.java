package jp.co.welmerel.hbmoni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.co.welmerel.hbmoni.service.HBMainSv;

/**
 * Plays the Android host for the app under Robolectric: Wi-Fi on this machine, the SD card in a
 * folder, the services and activities the app starts created, finished ones destroyed, and the
 * main looper run while the app's own threads work.
 */
public class AppHarness {
	public static final int APP_IP = 0x0100007f;		// 127.0.0.1, little-endian as DhcpInfo holds it
	public static final int APP_MASK = 0x000000ff;		// 255.0.0.0
	public final Application app;
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	public ServiceController<HBMainSv> service;
	public final List<String> screenLog = new ArrayList<>();
	private Dialog lastDialog;
	private long lastStep = 0;

	public AppHarness(File sdcard) {
		app = RuntimeEnvironment.getApplication();
		if (Boolean.getBoolean("hbmoni.log")) ShadowLog.stream = System.out;
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.getAbsoluteFile().toPath());
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = APP_IP;
		dhcp.netmask = APP_MASK;
		dhcp.gateway = APP_IP;
		shadowOf(wm).setDhcpInfo(dhcp);
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource ds) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	public Home launch() {
		ActivityController<Home> home = Robolectric.buildActivity(Home.class);
		activities.add(home);
		home.setup();
		screen(home.get());
		return home.get();
	}

	/** A host whose SD card is a new empty folder under target/. */
	public static AppHarness fresh(String name) {
		File sdcard = new File("target/" + name);
		deleteTree(sdcard);
		return new AppHarness(sdcard);
	}

	static void deleteTree(File f) {
		File[] list = f.listFiles();
		if (list != null) for (File c : list) deleteTree(c);
		f.delete();
	}

	/** Taps the entry with this icon in the settings list in front. */
	public void clickEntry(int icon) {
		ListView lv = current().findViewById(R.id.listview01);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((ArrayItemForList) lv.getAdapter().getItem(i)).getIconResource() == icon) lv.performItemClick(null, i, i);
		}
		step();
	}

	/** The Back key on the screen in front. */
	public void back() {
		current().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		step();
	}

	public boolean dialogSays(String text) {
		Dialog d = dialog();
		return d != null && texts(d.getWindow().getDecorView()).contains(text);
	}

	/** The OK button of the alert dialog in front. */
	public void ok() {
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
	}

	/** Every view of a tree, depth first. */
	public static List<View> views(View root) {
		List<View> out = new ArrayList<>();
		out.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
		}
		return out;
	}

	/** Types texts into a dialog's text fields from the one at first on, then taps its button. */
	public static void fill(Dialog dialog, int first, String... texts) {
		List<EditText> edits = new ArrayList<>();
		Button button = null;
		for (View v : views(dialog.getWindow().getDecorView())) {
			if (v instanceof EditText) edits.add((EditText) v);
			else if (v instanceof Button) button = (Button) v;
		}
		for (int i = 0; i < texts.length; i++) edits.get(first + i).setText(texts[i]);
		button.performClick();
	}

	/** From the launcher to the Status screen, logging in with id on a first run. */
	public Status startToStatus(String id) {
		launch();
		long end = System.currentTimeMillis() + 30000;
		while (!(current() instanceof Status) && System.currentTimeMillis() < end) {
			step();
			if (Home.alertDialog2 != null && Home.alertDialog2.isShowing()) fill(Home.alertDialog2, 0, id, "pass1234");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		return (Status) current();
	}

	/** One turn of the host: start what was asked for, end what finished, run the main looper. */
	public void step() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastStep == 0 ? 0 : now - lastStep));
		lastStep = now;
		Intent si;
		while ((si = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(HBMainSv.class, si).create();
			}
			service.startCommand(0, 1);
		}
		while (shadowOf(app).getNextStoppedService() != null) {
			destroyService();
		}
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			destroyService();
		}
		Intent ai;
		while ((ai = shadowOf(app).getNextStartedActivity()) != null) {
			startActivity(ai);
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
			if (c.get().isFinishing()) {
				c.pause().stop().destroy();
				activities.remove(c);
			}
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d != lastDialog && d.isShowing()) {
			lastDialog = d;
			log("dialog: " + texts(d.getWindow().getDecorView()));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!activities.isEmpty()) {
				ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
				if (!top.get().isFinishing()) top.pause();
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			activities.add(c);
			c.setup();
			screen(c.get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void destroyService() {
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/** Steps the host until cond holds, at most ms; true when it held. */
	public boolean runUntil(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
			if (cond.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return cond.getAsBoolean();
	}

	public Activity current() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).get().isFinishing()) return activities.get(i).get();
		}
		return null;
	}

	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Ends the app's threads and screens. */
	public void close() {
		HBMainSv.programEndFlag = true;
		runUntil(() -> service == null, 8000);
		for (ActivityController<? extends Activity> c : activities) {
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
		activities.clear();
		destroyService();
	}

	private void screen(Activity a) {
		log("screen " + a.getClass().getSimpleName() + ": " + texts(a.getWindow().getDecorView()));
	}

	private void log(String line) {
		screenLog.add(line);
		System.out.println("[app] " + line);
	}

	/** The texts a person sees in a view tree. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) sb.append(t).append(" | ");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
		}
	}
}
