package jp.co.welmerel.hbmoni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import jp.co.welmerel.hbmoni.add.PlaySound;
import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;

/** The Status screen follows the gateway's sensors, mode and alarms. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest extends GatewayTest {
	@Override
	protected String sdcard() {
		return "sdcard-monitor";
	}

	@Override
	protected void prepare() {
		gateway.command("add 0 crescent");
		gateway.command("add 1 window");
		gateway.command("add 2 door");
		gateway.command("add 4 emergency");
	}

	@Before
	public void rowsShown() {
		assertTrue(host.runUntil(() -> position("1,2") >= 0 && position("3") >= 0, 10000));
	}

	private View rowView(int position) {
		ListView list = status.findViewById(R.id.ListView02);
		return list.getAdapter().getView(position, null, list);
	}

	/** The row that shows sensor number, or -1. */
	private int position(String number) {
		ListView list = status.findViewById(R.id.ListView02);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (number.equals(row(i, R.id.list_number))) return i;
		}
		return -1;
	}

	private String row(int position, int id) {
		return ((TextView) rowView(position).findViewById(id)).getText().toString();
	}

	private int rowIcon(int position) {
		return rowIcon(position, R.id.sensor_status);
	}

	private int rowIcon(int position, int id) {
		ImageView v = rowView(position).findViewById(id);
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void sensorRowsFollowTheGatewayAndTheirOrderIsSaved() {
		// the crescent (1) and its window (2) share one row, "1,2"
		int door = position("3");
		assertEquals(R.drawable.door_lock, rowIcon(door));
		gateway.command("open 2");
		assertTrue(host.runUntil(() -> rowIcon(door) == R.drawable.door_unlock, 3000));
		gateway.command("close 2");
		assertTrue(host.runUntil(() -> rowIcon(door) == R.drawable.door_lock, 3000));
		// a lost link shows the yellow lamp at once, a low battery its icon
		gateway.command("linkfail 2");
		assertTrue(host.runUntil(() -> rowIcon(door, R.id.sensor_link) == R.drawable.lamp_yellow, 3000));
		gateway.command("battlow 4");
		assertTrue(host.runUntil(() -> rowIcon(position("5"), R.id.sensor_battery) == R.drawable.battery_1, 3000));

		ListView list = status.findViewById(R.id.ListView02);
		list.getOnItemLongClickListener().onItemLongClick(list, rowView(door), door, door);
		((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> position("3") == door - 1, 3000));
		DBase stored = new DBase();
		stored.sensor.loadProc(status);
		assertEquals(door - 1, stored.sensor.order[2]);

		shadowOf(status).clickMenuItem(R.id.item07);
		assertTrue(HBMainSv.autoScrollON);

		// the crescent leaves the gateway: its window at slot 2 is drawn without it
		gateway.command("del 0");
		assertTrue(host.runUntil(() -> HBMainSv.dbase.sensor.Status[0] == 0 && position("1,2") < 0, 15000));
	}

	@Test
	public void modeFollowsTheGatewayAndTheDepartureCountDownArms() {
		gateway.command("mode keikai");
		assertTrue(host.runUntil(() -> (HBMainSv.mainStatus & 0x20) != 0 && HBMainSv.opmode == 1, 3000));
		gateway.command("mode kaijo");
		assertTrue(host.runUntil(() -> (HBMainSv.mainStatus & 0x20) == 0 && HBMainSv.opmode == 0, 3000));
		gateway.remoteIds[0] = 5;
		gateway.command("remote 0 keikai");
		assertTrue(host.runUntil(() -> (HBMainSv.mainStatus & 0x20) != 0, 3000));
		// armed, a guarded door that opens is an alarm; disarming ends it
		gateway.command("open 2");
		assertTrue(host.runUntil(() -> HBMainSv.totalLevel == HBMainSv.SensorState.STATE_CHANGE_6, 3000));
		assertTrue((HBMainSv.mainStatus & 0x80) != 0);
		gateway.command("mode kaijo");
		assertTrue(host.runUntil(() -> (HBMainSv.mainStatus & 0xa0) == 0
				&& HBMainSv.totalLevel == HBMainSv.SensorState.NOTUSED_0, 3000));
		gateway.command("close 2");
		gateway.command("open 2");
		host.runUntil(() -> false, 2000);
		assertEquals(HBMainSv.SensorState.NOTUSED_0, HBMainSv.totalLevel);

		HBMainSv.OdekakeWaitTimerCnt = 2;
		assertTrue(host.runUntil(() -> (HBMainSv.mainStatus & 0x20) != 0, 4000));
		assertEquals(0, HBMainSv.OdekakeWaitTimerCnt);
	}

	/** The sound file PlaySound is playing now is the app's copy of name. */
	private static boolean playing(String name) {
		return PlaySound.mpAlarm != null && PlaySound.mpAlarm.isPlaying() && shadowOf(PlaySound.mpAlarm).getDataSource()
				.equals(DataSource.toDataSource(HBMainSv.sdHbRoot + HBMainSv.sdSound + "/" + name));
	}

	@Test
	public void alarmsSoundAndTheButtonsReachTheGateway() {
		// the buzzer button: the gateway's buzzer and the app's speaker follow it, and it is saved
		assertTrue(HBMainSv.dbase.barrier.bIsSuppressBuzzer);
		assertFalse(HBMainSv.soundON);
		status.iv2.performClick();
		assertTrue(gateway.buzzer);
		assertTrue(HBMainSv.soundON);
		DBase stored = new DBase();
		stored.barrier.loadProc(status);
		assertFalse(stored.barrier.bIsSuppressBuzzer);

		gateway.command("alarm 2");
		assertTrue(host.runUntil(() -> HBMainSv.totalLevel.ordinal() >= HBMainSv.SensorState.STATE_CHANGE_5.ordinal()
				&& playing("02.wav"), 3000));
		shadowOf(status).clickMenuItem(R.id.item05);
		assertFalse(HBMainSv.soundON);
		assertFalse(HBMainSv.main.isSoundPlay());
		shadowOf(status).clickMenuItem(R.id.item05);

		// the report button asks the gateway for its report and plays the notification
		status.iv1.performClick();
		assertEquals(1, gateway.buzzReportCount);
		assertTrue(host.runUntil(() -> playing("bell.wav"), 3000));

		gateway.command("open 4");
		// the alarm sound follows once the bell's current play (2 s) has ended
		assertTrue(host.runUntil(() -> HBMainSv.warnigLevel == HBMainSv.SensorState.STATE_CHANGE_7
				&& playing("01.wav"), 5000));

		// the gateway's own buttons: stop the sound, then the buzzer off
		gateway.command("button 1");
		assertTrue(host.runUntil(() -> !HBMainSv.main.isSoundPlay(), 3000));
		gateway.command("button 3");
		assertTrue(host.runUntil(() -> HBMainSv.dbase.barrier.bIsSuppressBuzzer && !HBMainSv.soundON, 3000));
	}
}
