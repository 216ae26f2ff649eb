/*
 * Sends one UDP datagram carrying a fixed, CRLF-terminated owner announcement to port 30333 on the
 * given host, then closes the socket.
 */
package jp.co.welmerel.hbmoni.add;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class Notify {
	private	static final int port = 30333;

	public void sendNotify(String remote) throws IOException {
		DatagramSocket gramSocket = new DatagramSocket();

		String senStr = "NOTIFY: I'm owner" + "\r\n";
		// Encoded with the platform default charset.
		byte sendByte[] = senStr.getBytes();

		InetSocketAddress remoteAddress = new InetSocketAddress(remote,port);
		DatagramPacket sendPacket = new DatagramPacket(sendByte, sendByte.length, remoteAddress);

		// A send failure is printed, not rethrown, so the socket is still closed.
		try {
			gramSocket.send(sendPacket);
		} catch (IOException e) {
			e.printStackTrace();
		}
		gramSocket.close();
	}
}
