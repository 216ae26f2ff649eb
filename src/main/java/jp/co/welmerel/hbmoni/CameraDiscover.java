/*
 * Sends one UDP discovery request to port 13364 from the constructor, then gathers replies until
 * none arrives for two seconds. Each reply of the expected size becomes an "address:model" entry,
 * and duplicates are dropped. When the wait times out, the collected entries are printed. All work
 * runs inside construction, so discoverAddress must be set before the object is created.
 */
package jp.co.welmerel.hbmoni;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class CameraDiscover {

	private static final int TIMEOUT = 2000;
	/** Where the request goes: every network by default, or one network's broadcast address. */
	public static String discoverAddress = "255.255.255.255";

	public CameraDiscover() throws IOException {
		final int PORT = 13364, GELTMAX = 32;
		final byte COMMAND = 0x04;
		int sendLen;
		byte bufSnd[];
		byte bufRcv[];
		int recvLen, recvPos;

		List<String> Model = new ArrayList<String>();

		/*** Initialize ***/

		bufSnd = new byte[]{-1,-1,-1,-1,-1,-1,0,COMMAND,-1,-5};
		sendLen = 10;
		bufRcv = new byte[100];
		// Only replies of exactly 76 bytes are parsed; packets of any other length are silently
		// skipped.
		recvLen = 76;
		// model name starts right after the echoed command header
		recvPos = sendLen;

		Model.clear();

		/*** Send Broadcast ***/

		DatagramSocket broadcastSocket = new DatagramSocket();
		// The 2000 ms timeout applies to each receive call, so every reply restarts the wait and
		// discovery ends two seconds after the last one.
		broadcastSocket.setSoTimeout(TIMEOUT);
		SocketAddress broadcastAddress = 
				new InetSocketAddress(discoverAddress, PORT);

		DatagramPacket broadcastPacket = 
				new DatagramPacket(bufSnd, bufSnd.length, broadcastAddress);

		try {
			broadcastSocket.send(broadcastPacket);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			// The loop has no normal exit; it ends only through an exception, and the timeout is
			// the expected one.
			do{
				
				DatagramPacket recvPacket = new DatagramPacket(bufRcv, bufRcv.length);
				broadcastSocket.receive(recvPacket);

				if(recvPacket.getLength() == recvLen){
					String TmpStr = recvPacket.getAddress().toString().substring(1) + ":";

					byte[] b = bufRcv;
					int cnt=0, i;

					// The model name stops at the first byte at or below a space, or after 32
					// bytes. For example, a name of "ABC" followed by a zero byte gives cnt = 3.
					for(cnt=0;cnt < GELTMAX;cnt ++)
					{
						if(b[recvPos+cnt] <= ' '){
							break;
						}
					}
					
					byte[] buf = new byte[cnt];
					for(i=0;i<cnt;i++) {
						buf[i] = b[i + recvPos];
					}
					TmpStr += new String(buf);

					if(!Model.isEmpty()){
						boolean existfl=false;
						for(i=0;i<Model.size();i++)
						{
							// An identical address-and-model string already in the list sets
							// existfl, so a device that answers twice is listed once.
							if(Model.get(i).startsWith(TmpStr))
							{
								existfl=true;
							}
						}

						if(!existfl)
						{
							Model.add(TmpStr);
						}
					}else{
						Model.add(TmpStr);
					}
				}
			}while(true);

		} catch (InterruptedIOException e) {

			System.out.println("TimeOut");

			for(int i=0;i<Model.size();i++)
			{
				System.out.println(Model.get(i));
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		broadcastSocket.close();
	}
}
