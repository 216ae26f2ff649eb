package jp.co.welmerel.hbmoni.add;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import jp.co.welmerel.hbmoni.service.HBMainSv;

/**
 * Listens for UDP datagrams on port 30388 and passes each one from another host to
 * parent.doUdpEventProcess as "/address:payload". Runs until its own stop message arrives from
 * this host or the socket fails.
 */
public class EventInSocket implements Runnable {

	private CtrlMh0x parent;

	private DatagramSocket socket;
	private DatagramPacket reader;
	private byte[] byteForRec = new byte[500];
	private String res = "";
	private boolean run = false;
	private boolean listen = false;
	private int port = MHxx.udpeventPortFinal;	
	private String cltAddr = "";
	String senStr = "";
	DatagramPacket sendPacket;
	
	public EventInSocket(CtrlMh0x p) throws IOException { 
		parent = p;
	}
	
	public String getClientAddr() {
		return cltAddr;
	}
	
	public boolean isListen() {
		return this.listen;
	}
	
	public boolean isRun() {
		return this.run;
	}
	
	// sends the stop message to this device to wake up the blocking receive in run()
	public void stop() {
		if ( socket != null ) {
			try {
				HBMainSv.logd( "EventInSocket - send Stop Event" );
				socket.send(sendPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	public void run() {
		socket = null;
		this.run = true;
        try {
        	
            listen = true;      	
            
        	senStr = "Stop EventInSocket"+"\r\n";
        	byte[] sendByte = senStr.getBytes();
            InetSocketAddress remoteAddress = new InetSocketAddress(HBMainSv.main.wifi_ip, this.port);
            // The stop packet targets wifi_ip on the listening port, and run() ends on it only
            // when the sender address equals HBMainSv.hostIP. It is built before the socket opens,
            // so stop() never finds an open socket without it.
            sendPacket = new DatagramPacket(sendByte, sendByte.length, remoteAddress);
        	socket = new DatagramSocket(this.port);
        	reader = null;
        	while(this.run) { 
        		reader = new DatagramPacket(byteForRec,byteForRec.length);
        		socket.receive(reader);
        		// substring(1) drops the "/" that InetAddress.toString() puts before the address
        		// when no host name is attached.
        		cltAddr = reader.getAddress().toString().substring(1);
        		res = "";
        		if (reader.getLength() != 0)
        		{
        			reader.getData();
					String tmpStr = reader.getAddress().toString()+":";
					// Only the received bytes are decoded; the stop check searches with indexOf.
					tmpStr = tmpStr + new String(byteForRec, 0, reader.getLength());

					String ip_addr = reader.getAddress().toString().substring(1);
					// packets from this host are only checked for the stop message
					if ( HBMainSv.hostIP.equals(ip_addr)) {
						if ( tmpStr.indexOf(senStr) != -1 ) {
							this.run = false;
							break;
						}
					}
					else {
						parent.doUdpEventProcess(tmpStr);
					}
        			reader.setLength(500);	        			
        		}//if reader.getLength()
        	}//while
        }
        catch( SocketException se)
        {
        	HBMainSv.logd("ERROR - EventInSocket() run0:"+se+", Listen="+listen);
        }
        catch( IOException ioe)
        {
        	HBMainSv.logd("ERROR - EventInSocket() run1:"+ioe+", Listen="+listen);
        }
        finally
        {
        	if (reader!=null)
        		reader=null;
        	if (socket!=null){
        		socket.close();
        	}
        }
        
        listen = false;
        
        HBMainSv.logd("EventInSocket - close port="+port+", Listen="+listen);
        		
        
	}
	
}
