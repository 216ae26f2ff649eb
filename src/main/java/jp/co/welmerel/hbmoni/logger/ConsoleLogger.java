/*
 * Implements Logger by passing each entry string to HBMainSv.logd; synchronized methods keep a
 * collection's lines together against other calls on the same instance.
 */
package jp.co.welmerel.hbmoni.logger;

import java.util.Collection;
import java.util.Iterator;

import jp.co.welmerel.hbmoni.service.HBMainSv;

public class ConsoleLogger implements Logger
{

	@Override
	public synchronized void writeEntry(Collection<String> entry)
	{
		Iterator<String> line = entry.iterator();
		while (line.hasNext())
		{
			HBMainSv.logd(line.next());
		}

	}

	@Override
	public synchronized void writeEntry(String entry)
	{
		HBMainSv.logd(entry);
		
	}

	@Override
	public synchronized void writeEntryln(String entry)
	{
		HBMainSv.logd(entry);
	}

}
