/*
 * Runs on GatewayTest's Status screen, with the gateway given a 300 s registration time before the
 * app starts. register types a name and sends a request, then waits until the gateway's pending
 * slot matches HBMainSv.sensorRegNum. A gateway command then completes or fails the pairing, and
 * the result dialog is checked. The tests also check the app's list screens, its stored dbase
 * values and the gateway's own fields. Screens are displayed 1-based, so slot 0 shows as "1" and
 * slot 2 as "3".
 */
package jp.co.welmerel.hbmoni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.welmerel.hbmoni.service.HBMainSv;
import jp.co.welmerel.hbmoni.set1_sensor.RegistConfirm;
import jp.co.welmerel.hbmoni.set1_sensor.RemoconRegist;
import jp.co.welmerel.hbmoni.set1_sensor.RssiConfirm;
import jp.co.welmerel.hbmoni.set1_sensor.SensorRegist;
import jp.co.welmerel.hbmoni.set3_system.Channel;

/** Registering sensors and remotes, the registered list, signal strength, channel scan. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends GatewayTest {
	@Override
	protected String sdcard() {
		return "sdcard-regist";
	}

	@Override
	protected void prepare() {
		gateway.registTimeoutSec = 300;
	}

	/** The slot numbers SensorRegist offers for the type at position type. */
	private static List<String> slots(SensorRegist sr, int type) {
		// Idling the main looper lets the selection listener refill spinner2 before it is read.
		// Each item is a map whose "sensorNumber" entry gives the slot number as displayed.
		sr.sp_Type.setSelection(type);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Spinner num = sr.findViewById(R.id.spinner2);
		List<String> res = new ArrayList<>();
		Adapter a = num.getAdapter();
		for (int i = 0; i < a.getCount(); i++) res.add((String) ((Map<?, ?>) a.getItem(i)).get("sensorNumber"));
		return res;
	}

	private void register(SensorRegist sr, int type, String name) {
		sr.sp_Type.setSelection(type);
		// One step runs the type selection's work before the name is typed and the request button
		// pressed.
		host.step();
		((EditText) sr.findViewById(R.id.EditText01)).setText(name);
		((Button) sr.findViewById(R.id.Button02)).performClick();
		assertTrue(host.runUntil(() -> gateway.pendingRegSensor == HBMainSv.sensorRegNum, 5000));
	}

	@Test
	public void aRegisteredDoorIsNamedListedAndDeleted() {
		SensorRegist sr = (SensorRegist) open(SensorRegist.class, R.drawable.i_regist_s);
		// The first type offers slots displayed "1" and "2", and register below takes the first of
		// them, gateway slot 0.
		assertEquals(List.of("1", "2"), slots(sr, 0));
		register(sr, 0, "玄関");
		gateway.command("pair door");
		assertTrue(host.runUntil(() -> host.dialogSays("登録が完了"), 5000));
		assertTrue(host.runUntil(() -> "玄関".equals(gateway.getSensorName(0)), 5000));
		assertEquals(1, gateway.sensors[0].type);
		// The completion dialog is dismissed before navigating, so back reaches the activity and
		// not the dialog.
		host.ok();

		host.back();
		assertTrue(host.current() instanceof SettingFuncList);
		RegistConfirm rc = (RegistConfirm) open(RegistConfirm.class, R.drawable.i_list);
		ListView list = rc.findViewById(R.id.ListView01);
		// The item's spacing and colon are compared exactly; slot 0 is displayed as "1".
		assertEquals("   1  :  玄関", list.getAdapter().getItem(0));
		host.back();
		// Two backs leave RegistConfirm and then the settings list, ending on a new Status screen;
		// the field is replaced with it below.
		host.back();
		assertTrue(host.runUntil(() -> host.current() instanceof Status, 3000));
		status = (Status) host.current();
		ListView rows = status.findViewById(R.id.ListView02);
		assertTrue(host.runUntil(() -> "玄関".equals(((TextView) rows.getAdapter().getView(0, null, rows)
				.findViewById(R.id.sensor_name)).getText().toString()), 5000));

		sr = (SensorRegist) open(SensorRegist.class, R.drawable.i_regist_s);
		((Button) sr.findViewById(R.id.Button05)).performClick();
		assertTrue(host.runUntil(() -> host.dialogSays("削除しました"), 5000));
		assertEquals(false, gateway.sensors[0].registered);
		// After deletion the gateway slot is unregistered, and bit 0x20 of the app's status for
		// slot 0 is cleared.
		assertEquals(0, HBMainSv.dbase.sensor.Status[0] & 0x20);
	}

	@Test
	public void aWrongTypeAndNoSensorEachGiveTheirDialog() {
		SensorRegist sr = (SensorRegist) open(SensorRegist.class, R.drawable.i_regist_s);
		// Types 1 and 2 interleave their slots: the first three are displayed 3, 5, 7 and 4, 6, 8.
		assertEquals(List.of("3", "5", "7"), slots(sr, 1).subList(0, 3));
		assertEquals(List.of("4", "6", "8"), slots(sr, 2).subList(0, 3));
		register(sr, 0, "玄関");
		gateway.command("pair window");
		// A window pairing for a door request gives the wrong-type dialog, and gateway slot 0
		// stays unregistered.
		assertTrue(host.runUntil(() -> host.dialogSays("種別が違う"), 8000));
		assertEquals(false, gateway.sensors[0].registered);
		host.ok();

		register(sr, 0, "玄関");
		// mDownCount is set to 2 after the request is sent, so the no-sensor dialog appears within
		// the 6 s wait.
		SensorRegist.mDownCount = 2;
		assertTrue(host.runUntil(() -> host.dialogSays("見つかりませんでした"), 6000));
	}

	@Test
	public void aRemoteRegistersWithItsId() {
		RemoconRegist rr = (RemoconRegist) open(RemoconRegist.class, R.drawable.i_regist_r);
		((EditText) rr.findViewById(R.id.EditText01)).setText("鍵");
		((CheckBox) rr.findViewById(R.id.CheckBox01)).setChecked(true);
		((Button) rr.findViewById(R.id.Button02)).performClick();
		// A pending remote value of 0 shows the request for remote slot 0 reached the gateway.
		assertTrue(host.runUntil(() -> gateway.pendingRegRemote == 0, 5000));
		gateway.command("pairremote 7");
		assertTrue(host.runUntil(() -> HBMainSv.dbase.remote.ID[0] == 7, 5000));
		assertEquals("鍵", HBMainSv.dbase.remote.name[0]);
		// The name typed in the app is sent on to the gateway once the ID 7 is stored.
		assertTrue(host.runUntil(() -> "鍵".equals(gateway.remoteNames[0]), 5000));
	}

	@Test
	public void signalStrengthAndChannelScan() {
		// The door is added after the app started, so the RSSI list has a sensor at slot 2 to
		// show.
		gateway.command("add 2 door");
		RssiConfirm rc = (RssiConfirm) open(RssiConfirm.class, R.drawable.i_chk_rssi);
		HBMainSv.dbase.sensor.PlaceStr[2] = "勝手口";
		gateway.command("rssi 2 -80");
		ListView list = rc.findViewById(R.id.ListView01);
		assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 1 && "-80".equals(((TextView) list.getAdapter()
				.getView(0, null, list).findViewById(R.id.rssi_value)).getText().toString()), 5000));
		// A reading of -80 gives the yellow lamp.
		assertEquals(R.drawable.lamp_yellow, shadowOf(((android.widget.ImageView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.rssi_lamp)).getDrawable()).getCreatedFromResId());
		host.back();

		// With these fifteen readings, the channel screen shows -70, the third entry, in
		// textView3.
		gateway.scanRssi = new int[] {-50, -60, -70, -80, -90, -100, -55, -65, -75, -85, -95, -105, -45, -35, -25};
		Channel ch = (Channel) open(Channel.class, R.drawable.i_ch_setting);
		assertTrue(host.runUntil(() -> "-70".equals(((TextView) ch.findViewById(R.id.textView3)).getText().toString()), 8000));
		((RadioButton) ch.findViewById(R.id.RadioButton04)).setChecked(true);
		((Button) ch.findViewById(R.id.Button01)).performClick();
		// Choosing the fourth radio button sets HBMainSv.altNumber to 9, and the gateway and the
		// stored setting then both read channel 3.
		assertEquals(9, HBMainSv.altNumber);
		// The channel change is given up to 20 s to finish and return to the settings list.
		assertTrue(host.runUntil(() -> host.current() instanceof SettingFuncList, 20000));
		assertEquals(3, gateway.getChannel());
		assertEquals(3, HBMainSv.dbase.barrier.Channel);
		assertTrue(HBMainSv.mh0xConnectionFlag);
	}
}
