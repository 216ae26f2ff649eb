/*
 * Sends one text command to a host over TCP and hands the collected reply to the MHxx owner. run()
 * connects with a 5 s connect timeout and a 10 s read timeout, writes the message ending in CRLF,
 * and reads lines until it gets an empty line or the end of the stream. It then passes the text to
 * doAfterResponse, while an IOException reaches doErrorProcess. The run flag, readable through
 * isRun(), is true while run() is working.
 */
package jp.co.welmerel.hbmoni.add;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import jp.co.welmerel.hbmoni.service.HBMainSv;

public class CmdOutSocket implements Runnable {
	
	private MHxx parent;
	
	private String host = "";
	private int port;
	private boolean run = false;
	private String mess = "";
	
	private boolean dbg = false;
	
	private static final int TIMEOUT_connect = 5000; 
	private static final int TIMEOUT_read = 10000;
	
	public CmdOutSocket(MHxx p, String host, int Port, String text) {
		this.parent = p;
		this.host = host;
		this.port = Port;
		this.mess = text;
	}
	
	public boolean isRun() {
		return run;
	}

	public void run() {
		Socket tcpSocket = null;
		BufferedReader socketReader = null;
		BufferedWriter socketWriter = null;
		
		run = true;
		String res = "";
		
		HBMainSv.logd("CmdOutSocket open Host="+host+" Port="+port+" Message="+mess);
		
		try {
			tcpSocket = new Socket();
			tcpSocket.connect(new InetSocketAddress(host, port),TIMEOUT_connect);
			// If readLine waits longer than 10 s it throws SocketTimeoutException, an IOException,
			// so doErrorProcess runs and the partial reply is dropped.
			tcpSocket.setSoTimeout(TIMEOUT_read);
			socketReader = new BufferedReader(new InputStreamReader(tcpSocket.getInputStream()),8*1024);
			socketWriter = new BufferedWriter(new OutputStreamWriter(tcpSocket.getOutputStream()));
			socketWriter.write(mess+"\r\n");
			socketWriter.flush();
			while(this.run) {
				String line = socketReader.readLine();
				
				// an empty line or the end of the stream ends the response
				if (line == null || line.length() == 0) {
					if ( this.dbg ) {
						System.out.println("Found EOF");
					}
					break;
				}
				// readLine strips the line terminators, so CRLF is added back; for example, the
				// replies "OK" and "A" give "OK\r\nA\r\n".
				res += line+"\r\n";
				try {
					Thread.sleep(5);
				}
				catch(InterruptedException e) {

				}
			}
			
			parent.doAfterResponse(res);
			socketReader.close();
			socketWriter.close();
			tcpSocket.close();
		}
		catch( IOException se)
		{
			parent.doErrorProcess();
			se.printStackTrace();
		}
		finally {
			try {
				if (socketReader != null)
					socketReader.close();
				
				if (socketWriter != null)
					socketWriter.close();
				
				if (tcpSocket != null)
					tcpSocket.close();
			}
			catch(IOException ex)
			{
				//do nothing
			}
		}
		run = false;
		HBMainSv.logd("CmdOutSocket closed");
	}	

}
