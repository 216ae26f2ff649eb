package jp.co.welmerel.hbmoni;

import javax.mail.Multipart;
import javax.mail.Part;

/** The decoded text of a received mail, all its text parts together. */
final class MailText {
	private MailText() {
	}

	static String of(Part p) throws Exception {
		if (p.isMimeType("text/*")) return String.valueOf(p.getContent());
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mp.getCount(); i++) sb.append(of(mp.getBodyPart(i)));
			return sb.toString();
		}
		return "";
	}
}
