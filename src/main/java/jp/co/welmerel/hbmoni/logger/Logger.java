/*
 * Output contract for log text: single strings, string collections, and lines.
 */
package jp.co.welmerel.hbmoni.logger;

import java.util.Collection;

public interface Logger
{

	public void writeEntry(String entry);
	public void writeEntry(Collection<String> entry);
	public void writeEntryln(String entry);

}
