/*
 * Runs a device search on its own thread. run() passes the broadcast addresses from
 * HBMainSv.ifInfo to Discover and keeps the raw reply strings. procResult then parses each reply
 * into a SearchElement. Callers poll isDone() and then read getSearchElements(); done is a plain
 * field, set only at the end of run().
 */
package jp.co.welmerel.hbmoni.mhxx;

import java.util.ArrayList;

import jp.co.welmerel.hbmoni.logger.Logger;
import jp.co.welmerel.hbmoni.net.Discover;
import jp.co.welmerel.hbmoni.service.HBMainSv;

public class SearchMhxx implements Runnable
{

	private ArrayList<String> searchRes = null;

	private SearchElement[] elmt = null;

	private boolean done = false;

	private boolean logout = false;

	
	private Logger logger;
	
	public SearchMhxx(Logger logger)
	{
		this.logger = logger;
	}

	@Override
	public void run()
	{
		done = false;

		searchRes = new ArrayList<String>();
		ArrayList<String> entry = new ArrayList<String>();

		boolean error = false;

		// 全ＮＩＣから探しにいく。親からわたされた
		Discover srch = new Discover(logger);
		searchRes = srch.searchMHXX( HBMainSv.ifInfo.getBroadCastAddr());

		procResult(entry);

		if (error)
		{
			logger.writeEntry("search error !");
		}

		logger.writeEntry(entry);
		entry.clear();

	
		done = true;
	}

	public boolean isDone()
	{
		return done;
	}

	public SearchElement[] getSearchElements()
	{
		return elmt;
	}

	public void procResult(ArrayList<String> entry)
	{
		String lines[];
		String macParts[];
		String mac;
		String logstr;
		int j;

		j = 0;
		if (searchRes.size() != 0)
		{
			// The array has one slot per reply; a reply with fewer than three lines keeps
			// SearchElement's defaults.
			elmt = new SearchElement[searchRes.size()];
			for (int i = 0; i < searchRes.size(); i++)
			{
				elmt[j] = new SearchElement();
				// "¥r¥n
				// 192.168.1.5¥r¥nMHD00000000¥r¥n00-00-00-00-00-00 ¥r¥nOWNER"

				lines = searchRes.get(i).split("\r\n");
				if (lines.length > 2)
				{
					elmt[j].ip = lines[0].trim().substring(1);
					elmt[j].name = lines[1].trim();
					// Hyphens are stripped from the MAC, so 00-1A-2B-3C-4D-5E becomes
					// 001A2B3C4D5E.
					macParts = lines[2].trim().split("-");
					mac = "";
					for (int k = 0; k < macParts.length; k++)
						mac += macParts[k];
					elmt[j].mac = mac;
					logstr = "Searched IP:" + elmt[j].ip + ", MODEL:" + elmt[j].name + ", MAC:" + elmt[j].mac;
					if (lines.length >= 4)
					{
						// A missing or blank fourth line gives the placeholder owner _._._._.
						elmt[j].owner = lines[3].trim();
						if (elmt[j].owner.length() == 0)
							elmt[j].owner = "_._._._";
						logstr += ", OWNER:" + elmt[j].owner;
					}
					else
						elmt[j].owner = "_._._._";
					if (logout) logger.writeEntryln(logstr);
				}
				j++;

			}
		}
	}
}
