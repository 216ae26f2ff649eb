/*
 * Runs on GatewayTest's Status screen with a door at slot 2 and a GreenMail server holding two
 * users. prepare starts the server before the app launches, and stopMail shuts it down after each
 * test. setAccount writes the account and one recipient straight into HBMainSv.dbase.mail, and
 * CameraTest reuses it. The tests count mails across the whole example.com domain, and they check
 * the subject and decoded text of the newest one. That count includes every command mail the test
 * itself sends, not just the app's replies.
 */
package jp.co.welmerel.hbmoni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.welmerel.hbmoni.service.HBMainSv;

/** Notification mails and remote command mails, against GreenMail on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MailTest extends GatewayTest {
	/**
	 * These ports are package-visible so that CameraTest can start a server on the same loopback
	 * setup.
	 */
	static final ServerSetup SMTP = new ServerSetup(587, "127.0.0.1", "smtp");
	static final ServerSetup POP3 = new ServerSetup(110, "127.0.0.1", "pop3");
	static final ServerSetup IMAP = new ServerSetup(143, "127.0.0.1", "imap");
	private GreenMail mailServer;

	@Override
	protected String sdcard() {
		return "sdcard-mail";
	}

	@Override
	protected void prepare() {
		// prepare runs before the app starts, so the server is already listening when the app
		// first tries to reach it.
		mailServer = new GreenMail(new ServerSetup[] {SMTP, POP3, IMAP});
		mailServer.start();
		mailServer.setUser("hb@example.com", "hbuser", "hbpass");
		mailServer.setUser("family@example.com", "family", "familypass");
		gateway.command("add 2 door");
	}

	@After
	public void stopMail() {
		mailServer.stop();
	}

	/** The account and one recipient, as the Acount and Member screens keep them. */
	static void setAccount() {
		HBMainSv.dbase.mail.MailAddress = "hb@example.com";
		HBMainSv.dbase.mail.UserID = "hbuser";
		// The password is stored in the form produced by HBMainSv.getPassWordEncrypt, not as plain
		// text.
		HBMainSv.dbase.mail.PassWord = HBMainSv.getPassWordEncrypt("hbpass");
		HBMainSv.dbase.mail.popSvName = "127.0.0.1";
		HBMainSv.dbase.mail.smtpSvName = "127.0.0.1";
		HBMainSv.dbase.mail.mailTo[0] = "family@example.com";
		HBMainSv.dbase.mail.ActiveMailTo[0] = true;
		HBMainSv.dbase.mail.ActiveMailFrom[0] = true;
		HBMainSv.dbase.mail.KakuninKankaku = 0;
	}

	private boolean received(int count) {
		// Counts mail for the whole domain, both mailboxes together; at least count passes, so
		// mail arriving later never makes it fail.
		return mailServer.getReceivedMessagesForDomain("example.com").length >= count;
	}

	private MimeMessage last() {
		MimeMessage[] all = mailServer.getReceivedMessagesForDomain("example.com");
		// Takes the final element of the domain's received array.
		return all[all.length - 1];
	}

	@Test
	public void modeChangesAndAlarmsAreMailedToTheRecipients() throws Exception {
		setAccount();
		HBMainSv.dbase.sensor.PlaceStr[2] = "玄関";
		gateway.command("mode keikai");
		assertTrue(host.runUntil(() -> received(1), 15000));
		assertEquals("Home Barrier センサー動作変更", last().getSubject());
		assertTrue(GreenMailUtil.getBody(last()).length() > 0);
		assertEquals("family@example.com", last().getRecipients(Message.RecipientType.TO)[0].toString());

		// With the gateway armed by the mode change above, opening the door brings the count to 2
		// with an alarm mail.
		gateway.command("open 2");
		assertTrue(host.runUntil(() -> received(2), 15000));
		assertEquals("Home Barrier 異常検出", last().getSubject());
		// MailText.of joins all text parts, so the place name is found even when the body is
		// multipart.
		assertTrue(MailText.of(last()).contains("玄関"));
	}

	@Test
	public void commandMailsAreCarriedOutAndAnswered() throws Exception {
		setAccount();
		GreenMailUtil.sendTextEmail("hb@example.com", "family@example.com", "お出かけ", "安心", SMTP);
		// Two mails are expected: the command mail itself, which counts toward the domain, and the
		// app's reply.
		assertTrue(host.runUntil(() -> gateway.opmode == 1 && received(2), 15000));
		assertEquals("Home Barrier センサー動作変更", last().getSubject());
		assertTrue(MailText.of(last()).contains("family@example.com"));

		Thread.sleep(1100);
		GreenMailUtil.sendTextEmail("hb@example.com", "family@example.com", "お出かけ", "違う", SMTP);
		// 4 is 2 + 2: this command mail plus its error reply. Likewise 6 below.
		assertTrue(host.runUntil(() -> received(4), 15000));
		assertEquals("Home Barrier リモートエラー", last().getSubject());

		Thread.sleep(1100);
		GreenMailUtil.sendTextEmail("hb@example.com", "family@example.com", "こんにちは", "安心", SMTP);
		assertTrue(host.runUntil(() -> received(6), 15000));
		assertEquals("Home Barrier リモートエラー", last().getSubject());

		Thread.sleep(1100);
		GreenMailUtil.sendTextEmail("hb@example.com", "stranger@example.com", "お出かけ", "安心", SMTP);
		host.runUntil(() -> false, 4000);
		// The stranger's mail is counted, making 7, but no reply follows within the 4 s.
		assertEquals(7, mailServer.getReceivedMessagesForDomain("example.com").length);

		// read over IMAP when chosen: the second command disarms
		HBMainSv.dbase.mail.imapFlag = true;
		Thread.sleep(1100);
		GreenMailUtil.sendTextEmail("hb@example.com", "family@example.com", "在宅", "安心", SMTP);
		// 9 is 7 + 2: the command mail read over IMAP plus its reply, and the gateway is now in
		// opmode 0.
		assertTrue(host.runUntil(() -> gateway.opmode == 0 && received(9), 15000));
		assertTrue(MailText.of(last()).contains("在宅"));
	}

	@Test
	public void missingSettingsSendNothingAndSaySo() {
		gateway.command("mode keikai");
		assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null
				&& AppHarness.texts(ShadowToast.getLatestToast().getView()).contains("メールの設定がありません"), 10000));
		// Nothing reaches the server when the account was never set; only the toast is shown.
		assertEquals(0, mailServer.getReceivedMessages().length);
	}
}
