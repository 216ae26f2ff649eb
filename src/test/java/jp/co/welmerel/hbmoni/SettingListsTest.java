/*
 * Robolectric tests that each settings list shows its labelled entries with the right icon
 * drawables, and that clicking an entry starts the expected screen. An HBMainSv service controller
 * is created before each test and destroyed after it, so every list runs with a fresh service
 * object. Both tests pass parallel arrays to checkList, which walks the rows in order.
 */
package jp.co.welmerel.hbmoni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import jp.co.welmerel.hbmoni.service.HBMainSv;

/** The settings lists show their entries with icons, and each entry opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingListsTest {
	/**
	 * Built in startService and destroyed in stopService, so it lives for exactly one test.
	 */
	private ServiceController<HBMainSv> service;

	@Before
	public void startService() {
		// Only create() is driven; the service is never started with a command.
		service = Robolectric.buildService(HBMainSv.class).create();
	}

	@After
	public void stopService() {
		// Ends the service from startService so that the next test builds a new one.
		service.destroy();
	}

	/**
	 * The three arrays are parallel: index i gives row i's label, icon resource and target
	 * activity class. A null class means the row is still clicked, but its started intent is not
	 * checked. icons and screens must be at least as long as labels.
	 */
	private static void checkList(Activity activity, String[] labels, int[] icons, Class<?>[] screens) {
		ListView lv = activity.findViewById(R.id.listview01);
		// The row count must equal the label count exactly, so an added entry needs all three
		// arrays extended.
		assertEquals(labels.length, lv.getAdapter().getCount());
		for (int i = 0; i < labels.length; i++) {
			// Passing a null convertView makes the adapter build a new row view for each index.
			android.view.View row = lv.getAdapter().getView(i, null, lv);
			assertEquals(labels[i], ((TextView) row.findViewById(R.id.TextView)).getText().toString());
			// The shadow reports the resource id the ImageView's drawable was created from, and
			// that id is compared with R.drawable.
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.ImageView01)).getDrawable()).getCreatedFromResId());
			lv.performItemClick(row, i, i);
			// The next started intent is taken off Robolectric's queue even for rows that are not
			// checked, so an intent left by such a row cannot be read as a later row's intent.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (screens[i] == null) continue;
			assertNotNull(labels[i], next);
			// The label is the assertion message, so a failure names the row.
			assertEquals(labels[i], screens[i].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void settingFuncListOpensEachScreen() {
		// setup() takes the activity through create, start and resume before the list is read.
		Activity a = Robolectric.buildActivity(SettingFuncList.class).setup().get();
		// Nine rows; the last row opens SettingSystemFuncList itself.
		checkList(a,
				new String[] {"センサー登録", "リモコン登録", "登録センサー一覧", "メールアカウント", "通知メール宛先", "問い合わせ通知用キーワード", "受信信号強度確認", "周囲電波状態確認", "システム設定"},
				new int[] {R.drawable.i_regist_s, R.drawable.i_regist_r, R.drawable.i_list, R.drawable.i_mail, R.drawable.i_send_name, R.drawable.i_send_remote, R.drawable.i_chk_rssi, R.drawable.i_ch_setting, R.drawable.i_sys_setting},
				new Class<?>[] {jp.co.welmerel.hbmoni.set1_sensor.SensorRegist.class, jp.co.welmerel.hbmoni.set1_sensor.RemoconRegist.class, jp.co.welmerel.hbmoni.set1_sensor.RegistConfirm.class,
					jp.co.welmerel.hbmoni.set2_mail.Acount.class, jp.co.welmerel.hbmoni.set2_mail.Member.class, jp.co.welmerel.hbmoni.set2_mail.Remote.class,
					jp.co.welmerel.hbmoni.set1_sensor.RssiConfirm.class, jp.co.welmerel.hbmoni.set3_system.Channel.class, SettingSystemFuncList.class});
	}

	@Test
	public void settingSystemFuncListOpensEachScreen() {
		Activity a = Robolectric.buildActivity(SettingSystemFuncList.class).setup().get();
		// Seven rows; the first, second and last have null classes, so only their labels, icons
		// and the click are checked.
		checkList(a,
				new String[] {"プログラムバージョン表示", "ログインパスワード変更", "デバイス基本設定", "デバイスネットワーク情報", "報知音設定", "カメラ設定", "MH0Xアップデート"},
				new int[] {R.drawable.i_info, R.drawable.i_pwd_setting, R.drawable.i_device_setting, R.drawable.i_device_network, R.drawable.i_sound, R.drawable.i_camera_setting, R.drawable.i_save},
				new Class<?>[] {null, null, jp.co.welmerel.hbmoni.set3_system.DeviceSetting.class, jp.co.welmerel.hbmoni.set3_system.DeviceNetworkInfo.class,
					jp.co.welmerel.hbmoni.set3_system.NotificationSetting.class, jp.co.welmerel.hbmoni.set3_system.SettingCamera.class, null});
		// The row clicks leave this static HBMainSv flag set. Because it is static, it outlasts
		// this test within the same process.
		assertEquals(true, HBMainSv.isChgLoginPwdDialogFlg);
	}
}
