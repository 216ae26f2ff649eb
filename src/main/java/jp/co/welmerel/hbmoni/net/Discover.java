/*
 * Collects discovery replies by running one UDPDiscoverer per address on its own thread and
 * merging the result strings of those that report no error. With an empty address list it sends to
 * the limited broadcast address instead.
 */
package jp.co.welmerel.hbmoni.net;

import java.util.ArrayList;

import jp.co.welmerel.hbmoni.logger.Logger;

public class Discover
{

	private static final String BROADCAST_ADDRESS = "255.255.255.255";
	private Logger logger;
	
	public Discover(Logger logger)
	{
		this.logger = logger;
	}
	public ArrayList<String> searchMHXX(ArrayList<String> ads)
	{
		
		ArrayList<String> entry = new ArrayList<String>();
		
		boolean logout = false;
		
		ArrayList<String> searchRes = new ArrayList<String>();
		
		int donecnt;
		int netcnt;
		
		if(ads.size()!=0)
		{
			UDPDiscoverer [] proc = new UDPDiscoverer[ads.size()];
			
			for(netcnt=0;netcnt<ads.size();netcnt++)
			{
				proc[netcnt]=new UDPDiscoverer(ads.get(netcnt),logger);
				new Thread(proc[netcnt]).start();
				// Spins until this discoverer is done before starting the next, so the addresses
				// are searched one after another.
				while (proc[netcnt].isDone()==false){}
			}
			while(true)
			{
				donecnt=0;
				for(netcnt=0;netcnt<ads.size();netcnt++)
				{
					if(proc[netcnt].isDone()) donecnt++;
				}
				
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {}
				
				// Results are gathered only once every discoverer reports done; the loop rechecks
				// every 50 ms.
				if(donecnt==ads.size())
				{
					for(netcnt=0;netcnt<ads.size();netcnt++)
					{
						if(proc[netcnt].isError()==false)
						{
							searchRes.addAll( proc[netcnt].getResultString());
						}
					}
					//開放
					for(netcnt=0;netcnt<ads.size();netcnt++)
					{
						proc[netcnt]=null;
					}
					break;
				}
			}		
		}
		else
		{
		    UDPDiscoverer proc;
		    proc=new UDPDiscoverer(BROADCAST_ADDRESS,logger);
		    new Thread(proc).start();
		    while (proc.isDone()==false){}
		    if(proc.isError()==false)
		    {
		        searchRes.addAll(proc.getResultString());
            }
        }
		if(logout)
			logger.writeEntry(entry);
		
		entry.clear();

		return searchRes;
	
	}
	
}
