/*
 * Sends one configuration datagram to a device over UDP and waits briefly for its reply.
 * settingMh0xStartIpSetting opens a socket with a one-second receive timeout and sends the bytes
 * that tmpConfig builds for the given type to port 30345 of the target. It then runs
 * processPendingDatagrams and closes the socket. The receive loop passes the first reply of the
 * expected size from the target to HBMainSv.main.recIpSetting.
 */
package jp.co.welmerel.hbmoni.add;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import jp.co.welmerel.hbmoni.service.HBMainSv;

public class SettingMh0x {
	private static final int port = 30345;
	/**
	 * Receive timeout in milliseconds; one second with no packet ends the wait.
	 */
	private static final int TIMEOUT = 1000;
	private DatagramSocket udpsocket;
	private DatagramPacket reader;
	private byte[] byteForRec = new byte[2000];
	private byte[] datagram;
	private MH0xConfig recvCfg = new MH0xConfig();
	private int code0;
	private int code1;

	public String targetip = "";

	public void settingMh0xStartIpSetting(String trgIp, HBMainSv._DataType type, MH0xConfig tmpConfig) {
		try {
			udpsocket = new DatagramSocket();
			udpsocket.setSoTimeout(TIMEOUT);
		} catch (SocketException e) {
			e.printStackTrace();
		}

		targetip = trgIp;
		code0 = tmpConfig.code0;
		code1 = tmpConfig.code1;

		datagram = null;
		datagram = tmpConfig.getByteFromStruct(type);

		InetSocketAddress remoteAddress = new InetSocketAddress(trgIp, port);
		DatagramPacket sendPacket = new DatagramPacket(datagram, datagram.length, remoteAddress);
		try {
			udpsocket.send(sendPacket);
		} catch (IOException e) {
			HBMainSv.logd("ERROR - SM_startIpSetting()_2");
			e.printStackTrace();
		}

		// すぐに返事が来るはずなので処理をしてしまう
		processPendingDatagrams();

		udpsocket.close();
	}

	public void processPendingDatagrams() {
		reader = null;
		// Each receive waits up to TIMEOUT afresh, so packets from other hosts or of the wrong
		// size keep the loop going until one second passes with no packet.
		while (true) {
			try {
				reader = new DatagramPacket(byteForRec, byteForRec.length);
				udpsocket.receive(reader);
				byte[] data = null;
				if (reader.getLength() == 0) {
					// None
				} else {
					data = reader.getData();
				}

				String tmpStr = reader.getAddress().toString().replace("/", "");

				if(tmpStr.startsWith(targetip)){
					// Only a packet exactly buffMax bytes long is parsed, and the struct is filled
					// from the reused receive buffer.
					if(reader.getLength() == recvCfg.buffMax){
						recvCfg.setStructFromByte(byteForRec);
						HBMainSv.main.recIpSetting(recvCfg);
						break;
					}
				}

			} catch (InterruptedIOException e) {
				HBMainSv.logd("End of discover");
				break;
			} catch (UnknownHostException e) {
				HBMainSv.logd("ERROR - processPendingDatagrams()_1");
				e.printStackTrace();
				break;
			} catch (IOException e) {
				HBMainSv.logd("ERROR - processPendingDatagrams()_2");
				e.printStackTrace();
				break;
			}
		}
	}

	public void TEST_outMessage(HBMainSv._SettingPage page) {
		if (page == HBMainSv._SettingPage.PAGE_BASE) {
			recvCfg.test1();
		}
		if (page == HBMainSv._SettingPage.PAGE_SENSOR_REMOTE) {
			recvCfg.test2();
		}
		if (page == HBMainSv._SettingPage.PAGE_NAME_AND_MAIL) {
			recvCfg.test3();
		}
		if (page == HBMainSv._SettingPage.PAGE_PROGRAM_END_MARK) {
			recvCfg.test4();
		}
	}

}
