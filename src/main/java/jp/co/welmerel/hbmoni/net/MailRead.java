package jp.co.welmerel.hbmoni.net;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;

/**
 * Reads the mailbox (POP3, or IMAP when chosen in Acount) for remote command mails: each mail
 * newer than Mail.lastMailDateAndTime is logged in the mailbox, and the newest one from a
 * registered sender sets Mail.senderNum, cmdNum, confirmCmd and confirmKey.
 */
public class MailRead {
	public Folder folder = null;
	public Store store = null;
	private Mail mail;

	/** Connects to the mail server with the account's settings. */
	public MailRead(Mail mail) throws Exception {
		this.mail = mail;
		mail.setUserPassword();
		Properties props = new Properties();
		String protocol = DBase.dbase.mail.imapFlag ? "imap" : "pop3";
		props.setProperty("mail." + protocol + ".connectiontimeout", HBMainSv.mailBaseTimeout);
		props.setProperty("mail." + protocol + ".timeout", HBMainSv.mailBaseTimeout);
		Session session = Session.getInstance(props, null);
		store = session.getStore(protocol);
		store.connect(DBase.dbase.mail.popSvName, -1, DBase.dbase.mail.UserID, Mail.userPassword);
	}

	/** Reads the INBOX. */
	public void getFolder() throws Exception {
		Mail.senderNum = -1;
		Mail.cmdNum = -1;
		Mail.confirmCmd = false;
		Mail.confirmKey = false;
		folder = store.getFolder("INBOX");
		folder.open(Folder.READ_ONLY);
		Date newest = Mail.lastMailDateAndTime;
		for (Message m : folder.getMessages()) {
			Date date = m.getSentDate();
			if (date == null) date = new Date();
			if (Mail.lastMailDateAndTime != null && !date.after(Mail.lastMailDateAndTime)) continue;
			if (newest == null || date.after(newest)) newest = date;
			String subject = m.getSubject() == null ? "" : m.getSubject().trim();
			String body = text(m);
			logMail(subject, date, body);
			int sender = senderOf(m.getFrom());
			if (sender < 0) continue;
			Mail.senderNum = sender;
			Mail.cmdNum = -1;
			for (int i = 0; i < Mail.mailCmdMax; i++) {
				String cmd = DBase.dbase.mail.mailCmdStr[i];
				if (cmd != null && cmd.length() > 0 && subject.equals(cmd)) {
					Mail.cmdNum = i;
					break;
				}
			}
			Mail.confirmCmd = Mail.cmdNum >= 0;
			Mail.confirmKey = DBase.dbase.mail.mailAikotoba.length() > 0 && body.contains(DBase.dbase.mail.mailAikotoba);
		}
		Mail.lastMailDateAndTime = newest;
	}

	/** The registered sender slot of a mail, or -1. */
	private static int senderOf(Address[] from) {
		if (from == null) return -1;
		for (Address a : from) {
			String addr = a instanceof InternetAddress ? ((InternetAddress) a).getAddress() : a.toString();
			for (int i = 0; i < DBase.mailToMax; i++) {
				if (DBase.dbase.mail.ActiveMailFrom[i] && addr.equalsIgnoreCase(DBase.dbase.mail.mailTo[i])) return i;
			}
		}
		return -1;
	}

	/** The plain text of a mail. */
	private static String text(Part p) throws Exception {
		if (p.isMimeType("text/*")) return String.valueOf(p.getContent());
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mp.getCount(); i++) sb.append(text(mp.getBodyPart(i)));
			return sb.toString();
		}
		return "";
	}

	/** Keeps the newest mails in the mailbox, newest first. */
	private static void logMail(String subject, Date date, String body) {
		DBase.MailBoxDataBase box = DBase.dbase.mailbox;
		for (int i = DBase.mailBoxMax - 1; i > 0; i--) {
			box.Subject[i] = box.Subject[i - 1];
			box.DateTime[i] = box.DateTime[i - 1];
			box.OpMode[i] = box.OpMode[i - 1];
			box.Message[i] = box.Message[i - 1];
			box.checkFlag[i] = box.checkFlag[i - 1];
		}
		box.Subject[0] = subject;
		box.DateTime[0] = date;
		box.OpMode[0] = HBMainSv.opmode;
		box.Message[0] = body;
		box.checkFlag[0] = false;
	}
}
