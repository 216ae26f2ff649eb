/*
 * Sends one UDP discovery datagram to port 30303 at the given broadcast address and collects every
 * reply that arrives before a one-second silence. Each reply becomes the sender address plus its
 * trimmed payload. As a Runnable, run() fills the result list, writes its log lines through the
 * Logger and finally sets done. Callers poll isDone() and then read isError() and
 * getResultString(). error starts true and is cleared only when sending and receiving end without
 * an exception other than the timeout.
 */
package jp.co.welmerel.hbmoni.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jp.co.welmerel.hbmoni.logger.Logger;

public class UDPDiscoverer implements Runnable {
	/**
	 * Receive timeout in ms; every reply restarts it, so discovery ends one second after the last
	 * reply, or after the send if nobody answers.
	 */
	private static final int TIMEOUT=1000;
	private String	broadCast="";
	private volatile boolean	error=true;
	private volatile boolean	done=false;
	private boolean	logout=true;
	private ArrayList<String> info;
	private Logger	logger;
	
	public UDPDiscoverer(String bCast,Logger logger)
	{
		info = new ArrayList<String>();
		broadCast=bCast;
		this.logger = logger;
	}
	
	public ArrayList<String> getResultString()
	{
		return info;
	}
	
	public boolean isDone()
	{
		return done;
	}
	
	public boolean isError()
	{
		return error;
	}
	
	@Override
	public void run() {
		done=false;
		boolean ruun=true ;
		DatagramPacket recPacket;
		byte[] byteForRec = new byte[2000];
        
		info.clear();//initialize
		
		// Destination port only; replies come back to the socket's own ephemeral local port.
		int port = 30303;
		String senStr = "Discovery: Who is out there?\r\n";
		byte[] sendByte = senStr.getBytes();
		ArrayList<String> entry = new ArrayList<String>();
		InetSocketAddress remoteAddress = new InetSocketAddress(broadCast,port);

		DatagramSocket dSocket=null;
		// set when receiving fails for a reason other than the timeout
		boolean recvError=false;
		try
		{
			dSocket = new DatagramSocket();
			dSocket.setSoTimeout(TIMEOUT);
			DatagramPacket sendPacket = new DatagramPacket(sendByte, sendByte.length,remoteAddress);
	        dSocket.send(sendPacket);
	        
	        while(ruun)
			{
        		try {
					recPacket = new DatagramPacket(byteForRec, byteForRec.length);
					dSocket.receive(recPacket);
					// The entry has the form "<InetAddress.toString()>\r\n<payload>\r\n", where
					// the payload uses the platform charset and only the received length.
					info.add(recPacket.getAddress().toString()+"\r\n"+new String(byteForRec, 0, recPacket.getLength()).trim()+"\r\n");
			
				} catch (InterruptedIOException  e) {
					ruun=false;
				} catch (UnknownHostException  e) {
					entry.add("UDPDiscoverer : UnknownHostException="+ e.getMessage());
					ruun=false;
					recvError=true;
					break;
				} catch (IOException e) {
					entry.add("UDPDiscoverer : IOException="+ e.getMessage());
					ruun=false;
					recvError=true;
					break;
				}
			}
			// A receive failure skips the result lines and leaves error true; only a clean finish
			// copies the replies into the log and clears error.
			if(!recvError){
				entry.add("UDPDiscoverer : res bcast="+broadCast);
				entry.addAll(info);
				entry.add("UDPDiscoverer : End");
				error=false;
			}
		}
		catch(SocketException e)
		{
       		entry.add("UDPDiscoverer : SocketException="+ e.getMessage());
		}
		catch (IOException e) {
       		entry.add("UDPDiscoverer : IOException="+ e.getMessage());
		}
		// This runs on every path out of the try, so the socket is closed whether discovery
		// succeeded or not.
		if(dSocket!=null){
			dSocket.close();
		}
		if(logout)
		{
			logger.writeEntry(entry);
			entry.clear();
		}

		done=true;
	}
}
