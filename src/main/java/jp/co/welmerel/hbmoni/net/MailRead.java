package jp.co.welmerel.hbmoni.net;

import javax.mail.Folder;
import javax.mail.Store;

/**
 * Reads the mailbox for remote command mails (POP3, or IMAP when chosen).
 */
public class MailRead {
	public Folder folder = null;
	public Store store = null;
	private Mail mail;

	public MailRead(Mail mail) {
		this.mail = mail;
	}

	public void getFolder() throws Exception {
	}
}
