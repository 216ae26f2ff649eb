/*
 * Drives the mail, device, password and firmware-update screens against a gateway object inherited
 * from GatewayTest, together with its host harness and open helper. Each test checks three things:
 * what the gateway object decoded from the config frames or the upload it received, what the app
 * keeps in HBMainSv's static dbase, and which dialogs appeared on the way. open takes the screen
 * class plus the icon resources of the list entries leading to it. The mail test also runs a
 * GreenMail server and stops it in finally, so its ports are released even when an assertion
 * fails.
 */
package jp.co.welmerel.hbmoni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;
import jp.co.welmerel.hbmoni.set2_mail.Acount;
import jp.co.welmerel.hbmoni.set2_mail.Member;
import jp.co.welmerel.hbmoni.set2_mail.Remote;
import jp.co.welmerel.hbmoni.set3_system.DeviceNetworkInfo;
import jp.co.welmerel.hbmoni.set3_system.DeviceSetting;
import jp.co.welmerel.hbmoni.set3_system.NotificationSetting;

/** Mail and system settings reach the gateway, and the gateway's firmware update. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends GatewayTest {
	/**
	 * Gives this class its own storage folder name, separate from the folders other test classes
	 * use.
	 */
	@Override
	protected String sdcard() {
		return "sdcard-settings";
	}

	/**
	 * Sets the text directly; no key events are sent.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * performClick runs the button's click listener at once, on the test thread.
	 */
	private static void press(Activity a, int id) {
		((Button) a.findViewById(id)).performClick();
	}

	@Test
	public void mailSettingsReachTheGatewayAndItsTestMailIsReported() throws Exception {
		// One GreenMail instance serves the SMTP, POP3 and IMAP setups defined in MailTest.
		GreenMail mailServer = new GreenMail(new ServerSetup[] {MailTest.SMTP, MailTest.POP3, MailTest.IMAP});
		mailServer.start();
		// The address, login and password must match what is typed into the account screen below,
		// or the receive test cannot log in.
		mailServer.setUser("hb@example.com", "hbuser", "hbpass");
		try {
			Activity member = open(Member.class, R.drawable.i_send_name);
			// No account is set yet, so the send test must end in the failure dialog.
			press(member, R.id.Button02);
			assertTrue(host.runUntil(() -> host.dialogSays("送信できませんでした"), 3000));
			host.ok();
			// ok dismisses the dialog and back leaves the Member screen, so the next open starts
			// from the list.
			host.back();

			Activity acount = open(Acount.class, R.drawable.i_mail);
			type(acount, R.id.EditText01, "hb@example.com");
			type(acount, R.id.EditText02, "hbuser");
			type(acount, R.id.EditText03, "hbpass");
			// Both servers are loopback, where GreenMail listens.
			type(acount, R.id.EditText04, "127.0.0.1");
			type(acount, R.id.EditText05, "127.0.0.1");
			press(acount, R.id.Button01);
			// The stored password must decrypt back to the typed one, and the check on the next
			// line requires that the plain text does not appear in the stored form.
			assertEquals("hbpass", HBMainSv.getPassWordDecrypt(HBMainSv.dbase.mail.PassWord));
			assertTrue(!HBMainSv.dbase.mail.PassWord.contains("hbpass"));

			member = open(Member.class, R.drawable.i_send_name);
			type(member, R.id.EditText01, "family@example.com");
			press(member, R.id.Button01);
			// These fields come from the gateway object's names pages, which it decodes by
			// concatenating the 252-byte payloads of every page received.
			assertTrue(host.runUntil(() -> "family@example.com".equals(gateway.namesMail().mailTo[0])
					&& "127.0.0.1".equals(gateway.namesMail().txServer), 5000));
			member = open(Member.class, R.drawable.i_send_name);
			// In its default auto mode, the gateway object answers SET MAIL:TX with OK only when
			// the decoded SMTP server is non-empty and some recipient contains an @. The two
			// previous steps supply both.
			press(member, R.id.Button02);
			assertTrue(host.runUntil(() -> host.dialogSays("送信しました"), 8000));
			host.ok();
			host.back();

			Activity remote = open(Remote.class, R.drawable.i_send_remote);
			type(remote, R.id.EditText01, "様子");
			type(remote, R.id.EditText03, "合言葉");
			press(remote, R.id.Button02);
			// The receive test runs against the POP3 server registered above, and is given 8000
			// ms.
			assertTrue(host.runUntil(() -> host.dialogSays("受信できました"), 8000));
			host.ok();
			press(remote, R.id.Button01);
			// The keyword arrives in the names block's 46-byte field, which is decoded as
			// ISO-2022-JP, so non-ASCII text must round-trip.
			assertTrue(host.runUntil(() -> "合言葉".equals(gateway.namesMail().mailPassword), 5000));
		} finally {
			mailServer.stop();
		}
	}

	@Test
	public void deviceSettingsReachTheGatewayAndTheScreenClosesAfterTheWait() {
		Activity ds = open(DeviceSetting.class, R.drawable.i_sys_setting, R.drawable.i_device_setting);
		((CheckBox) ds.findViewById(R.id.CheckBox01)).setChecked(false);
		// Eight characters fit the base frame's 12-byte network key field, which starts at byte
		// 58.
		type(ds, R.id.EditText01, "key12345");
		// The node name is read from bytes 71 to 86 of the base frame, with zero bytes skipped.
		type(ds, R.id.EditText03, "HOUSE1");
		((RadioButton) ds.findViewById(R.id.RadioButton02)).setChecked(true);
		press(ds, R.id.Button01);
		assertTrue(host.runUntil(() -> host.dialogSays("しばらくお待ち"), 3000));
		// The screen must return to the system list and the connection flag must be set again,
		// within 20 s.
		assertTrue(host.runUntil(() -> host.current() instanceof SettingSystemFuncList && HBMainSv.mh0xConnectionFlag, 20000));
		assertEquals("HOUSE1", gateway.getNodeName());
		assertEquals("key12345", gateway.getNetworkKey());
		// A fresh DBase loading from storage shows that the name was saved to disk, not only held
		// in HBMainSv.dbase.
		DBase stored = new DBase();
		stored.barrier.loadProc(ds);
		assertEquals("HOUSE1", stored.barrier.NodeName);
		// channelExtend is bit 0x40 of byte 92 in the last base frame the app sent, so
		// RadioButton02 must have set it.
		assertTrue(gateway.baseConfig().channelExtend);
		// reopened with the expanded channels, the screen offers all 15; an empty timer saves as 0
		ds = open(DeviceSetting.class, R.drawable.i_sys_setting, R.drawable.i_device_setting);
		assertEquals(15, ((Spinner) ds.findViewById(R.id.Spinner01)).getAdapter().getCount());
		((Spinner) ds.findViewById(R.id.Spinner01)).setSelection(10);
		type(ds, R.id.EditText04, "");
		press(ds, R.id.Button01);
		assertTrue(host.runUntil(() -> host.current() instanceof SettingSystemFuncList && HBMainSv.mh0xConnectionFlag, 20000));
		// With the extended list, spinner position 10 is stored as Channel 10.
		assertEquals(10, HBMainSv.dbase.barrier.Channel);
		assertEquals(0, HBMainSv.dbase.barrier.NotifyTimer);
		// back to the normal channels, channel 11 is not among them; the timer's + reads "" as 0
		ds = open(DeviceSetting.class, R.drawable.i_sys_setting, R.drawable.i_device_setting);
		((RadioButton) ds.findViewById(R.id.RadioButton01)).setChecked(true);
		// One step lets the radio change rebuild the spinner's adapter before its size is read.
		host.step();
		// Nine normal channels means positions 0 to 8, so the position 10 saved above no longer
		// exists in this list.
		assertEquals(9, ((Spinner) ds.findViewById(R.id.Spinner01)).getAdapter().getCount());
		type(ds, R.id.EditText04, "");
		press(ds, R.id.button2);
		// Pressing button2 on an empty field gives "1", which is 0 plus 1.
		assertEquals("1", ((EditText) ds.findViewById(R.id.EditText04)).getText().toString());
		// Leaves without pressing save, so the channel and timer stored above are unchanged.
		host.back();

		Activity ni = open(DeviceNetworkInfo.class, R.drawable.i_sys_setting, R.drawable.i_device_network);
		((CheckBox) ni.findViewById(R.id.CheckBox01)).setChecked(false);
		// The base frame carries the gateway's own IP at bytes 4 to 7, and the assertion below
		// reads it there.
		type(ni, R.id.EditText01, "192.0.2.10");
		press(ni, R.id.Button01);
		assertTrue(host.runUntil(() -> host.current() instanceof SettingSystemFuncList && HBMainSv.mh0xConnectionFlag, 20000));
		assertEquals("192.0.2.10", gateway.baseConfig().myIp);

		Activity ns = open(NotificationSetting.class, R.drawable.i_sys_setting, R.drawable.i_sound);
		((Spinner) ns.findViewById(R.id.spinner1)).setSelection(4);
		host.back();
		// Reloads the same DBase object from storage to read what the screen saved.
		stored.barrier.loadProc(ns);
		// Spinner position 4 is stored as a count of 5, which is the position plus one.
		assertEquals(5, stored.barrier.soundPlayCount);
	}

	@Test
	public void passwordChangeVersionAndTheForcedChange() {
		open(SettingSystemFuncList.class, R.drawable.i_sys_setting);
		host.clickEntry(R.drawable.i_info);
		// The gateway object's version string splits on spaces, and its fifth word is "V1.05".
		assertTrue(host.runUntil(() -> host.dialogSays("V1.05"), 3000));
		host.ok();

		host.clickEntry(R.drawable.i_pwd_setting);
		assertTrue(host.runUntil(() -> SettingSystemFuncList.chgPwdDialog != null && SettingSystemFuncList.chgPwdDialog.isShowing(), 3000));
		// A two-character entry is answered with the prompt dialog below instead of a change.
		AppHarness.fill(SettingSystemFuncList.chgPwdDialog, 1, "ab", "ab");
		assertTrue(host.runUntil(() -> host.dialogSays("新しいパスワードを確認"), 3000));
		host.ok();
		host.clickEntry(R.drawable.i_pwd_setting);
		assertTrue(host.runUntil(() -> SettingSystemFuncList.chgPwdDialog.isShowing(), 3000));
		AppHarness.fill(SettingSystemFuncList.chgPwdDialog, 1, "newpass1", "newpass1");
		// The new password must appear in the base frame's 12-byte field at byte 93, with
		// altNumber back to 0 and the connection restored.
		assertTrue(host.runUntil(() -> "newpass1".equals(gateway.getLoginPassword()) && HBMainSv.altNumber == 0
				&& HBMainSv.mh0xConnectionFlag, 20000));
		assertEquals("newpass1", HBMainSv.dbase.barrier.PassWord);

		// Changing the stored password and going back makes the app ask for a forced change on the
		// next entry into the system list.
		HBMainSv.dbase.barrier.PassWord = "12345678";
		host.back();
		assertTrue(host.current() instanceof SettingFuncList);
		host.back();
		// The dialog is matched by its text, gathered from the whole decor view.
		assertTrue(host.runUntil(() -> host.current() instanceof SettingSystemFuncList && SettingSystemFuncList.chgPwdDialog != null
				&& SettingSystemFuncList.chgPwdDialog.isShowing()
				&& AppHarness.texts(SettingSystemFuncList.chgPwdDialog.getWindow().getDecorView()).contains("変更して下さい"), 8000));
		// Back on the dialog drops the request, which would otherwise outlast this run in the process
		SettingSystemFuncList.chgPwdDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back must clear the static flag, or it would stay set for later tests in the same
		// process.
		assertFalse(HBMainSv.isChgLoginPwdDialogFlg);
	}

	@Test
	public void anUpdateFileReachesTheGatewayByteForByte() throws Exception {
		// 1000 bytes are 7 full 128-byte blocks, which is 896 bytes, plus a last block of 104. The
		// gateway object answers each full block with a "#" line and the short block once the data
		// goes quiet.
		byte[] firmware = new byte[1000];
		// Each byte is i * 7 truncated to 8 bits; for example, i = 40 gives 280, which is stored
		// as 24. This makes byte-order errors show up.
		for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
		// The file goes into the update folder under the app's SD root, where the file list is
		// read from.
		try (FileOutputStream out = new FileOutputStream(HBMainSv.sdHbRoot + HBMainSv.sdUpdate + "/mh0x_v2.bin")) {
			out.write(firmware);
		}
		open(SettingSystemFuncList.class, R.drawable.i_sys_setting);
		host.clickEntry(R.drawable.i_save);
		assertTrue(host.runUntil(() -> host.dialog() instanceof AlertDialog && ((AlertDialog) host.dialog()).getListView() != null, 3000));
		ListView files = ((AlertDialog) host.dialog()).getListView();
		// Item 0 is the file written above; the "old" folder does not exist yet at this point.
		assertEquals("mh0x_v2.bin", files.getAdapter().getItem(0));
		files.performItemClick(files.getChildAt(0), 0, 0);
		assertTrue(host.runUntil(() -> host.dialogSays("送信しました"), 15000));
		assertEquals("mh0x_v2.bin", gateway.getFtpFileName());
		assertArrayEquals(firmware, gateway.getFtpFileBytes());
		// After the upload the app's ftp field is cleared and polling resumes.
		assertTrue(host.runUntil(() -> HBMainSv.ftp == null && HBMainSv.PollingTimerFlag, 5000));
		host.ok();

		// a folder in the update folder is no file to send: the upload ends with the error
		new File(HBMainSv.sdHbRoot + HBMainSv.sdUpdate + "/old").mkdir();
		// The folder is picked by name, because its list position is not fixed.
		sendUpdate("old");
		assertTrue(host.runUntil(() -> host.dialogSays("送信できませんでした"), 15000));
		assertTrue(host.runUntil(() -> HBMainSv.ftp == null && HBMainSv.PollingTimerFlag, 5000));
		host.ok();

		// a gateway that takes no upload connection: the upload ends with the error
		gateway.close();
		// close() shuts every socket of the gateway object, the FTP listener included, so the
		// upload cannot connect.
		sendUpdate("mh0x_v2.bin");
		assertTrue(host.runUntil(() -> host.dialogSays("送信できませんでした"), 15000));
		// Only the ftp field is checked here, not polling.
		assertTrue(host.runUntil(() -> HBMainSv.ftp == null, 5000));
	}

	/** Picks the named entry from the update folder's list on the system settings list. */
	private void sendUpdate(String name) {
		// Opens the file list dialog from the system list, which must be the current screen.
		host.clickEntry(R.drawable.i_save);
		assertTrue(host.runUntil(() -> host.dialog() instanceof AlertDialog && ((AlertDialog) host.dialog()).getListView() != null, 3000));
		ListView list = ((AlertDialog) host.dialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every entry whose text equals name is clicked, with a null view. If name is missing,
			// nothing is clicked, and the caller's wait for a dialog fails.
			if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
		}
	}
}
