/*
 * Uploads one local file to an FTP server in active mode over plain sockets, reporting results
 * through HBMainSv. connectFtp checks the file and starts a CommandSocket thread, which reads
 * reply lines and passes each to cmdReadReady. That method is a state machine keyed on cmdString,
 * the last command sent, moving through USER, PASS, PORT, STOR and QUIT. After login the whole
 * file is read into memory, and a DataConnectionSocket thread listens on a local port, announces
 * it with PORT and, once the server connects, writes the file in chunks of up to 128 bytes. Any
 * unexpected reply halts the command loop and ends the upload with UP_ERROR_CMD.
 */
package jp.co.welmerel.hbmoni.add;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import jp.co.welmerel.hbmoni.service.HBMainSv;

public class UpLoad extends Activity {
	/**
	 * Holds host, credentials and port for the command connection; filled by connectFtp.
	 */
	public Url url;
	private static UpLoad upload;

	public String ip;
	public String myIp;
	public String pass;
	/**
	 * Last command sent. cmdReadReady picks the next step from it, so setCmdString records it
	 * before the line goes out.
	 */
	public String cmdString;
	public String hostAddr;
	public String path;
	public String user;
	public String filename;
	public int writeSize;
	public int positioncount;
	/**
	 * Bytes of the file still to send; once it is 0, the next reply starting with '#' closes the
	 * data connection.
	 */
	public long readSize;
	/**
	 * Running total of bytes sent, used only in the log.
	 */
	public long writeposition;
	public File dataFile;
	public SettingMh0x settingmh0x;
	/**
	 * Whole file contents; its position advances as each chunk is taken with get.
	 */
	public ByteBuffer block;
	public int writeSizeOnetime;
	public byte[] cmdBuff;
	public CommandSocket cmdSCT;
	public Socket cmd;
	public DataConnectionSocket dataconnectionSCT;

	public ServerSocket data;
	public Socket dataConnection;

	/**
	 * The buffer length, 2000, also sets how many bytes each read of the command socket takes.
	 */
	public UpLoad() {
		url = new Url();
		cmdBuff = new byte[2000];
		for (int i = 0; i < cmdBuff.length; i++) {
			cmdBuff[i] = 0x00;
		}
		writeSizeOnetime = 128;
	}

	public void connectFtp(String localIp, String host, String id, String password, String filePath) {
		myIp = localIp;
		ip = host;
		user = id;
		pass = password;
		path = filePath;

		// Backslashes become slashes so the last segment is the file name with either separator,
		// e.g. dir\sub\a.csv gives a.csv.
		path = path.replace("\\", "/");
		filename = path;
		String[] tmp = filename.split("/");
		filename = tmp[tmp.length - 1];

		url.setHost(host);
		url.setUserName(id);
		url.setPassword(password);
		url.setPort(21);

		// A missing file ends the upload before any connection is made, with UP_ERROR_PARA.
		File file = new File(path);
		if (!file.exists()) {
			HBMainSv.logd("ERROR - File " + path + " is not found.");
			HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_PARA);
		} else {
			// メイン接続
			cmdSCT = new CommandSocket();
			// The CONNECT marker makes the server's greeting the first reply handled.
			cmdString = "CONNECT";
			new Thread(cmdSCT).start();
		}
	}

	/**
	 * Halt only stops the read loop after its current read returns; the socket itself is closed
	 * when that loop exits.
	 */
	public void cmdDisConnect() {
		cmdSCT.Halt();
		HBMainSv.ftpClosed();
	}

	/**
	 * Records para1 as the current state, then sends the line ending in CRLF; an empty para2 sends
	 * the bare command, e.g. "QUIT\r\n".
	 */
	public void setCmdString(String para1, String para2) {
		String cmdStr;
		cmdString = para1;
		if (para2.length() == 0)
			cmdStr = para1 + "\r\n";
		else
			cmdStr = para1 + " " + para2 + "\r\n";
		cmdSendByteArray(cmdStr.getBytes());
	}

	// --------------------------------------------------------
	// CMDサインオンベースのFTP
	// --------------------------------------------------------

	public void cmdConnected() {
		HBMainSv.logd("UpLoad - cmdConnected()");
	}

	public void cmdDisConnectedByServer() {
		HBMainSv.logd("UpLoad - cmdDisConnectedByServer()");
		cmdDisConnect();
	}

	/**
	 * A write failure ends the upload with UP_ERROR_CMD. The line is logged only after a
	 * successful send, with the password masked.
	 */
	public void cmdSendByteArray(byte[] bout) {
		OutputStream out = null;
		try {
			out = cmd.getOutputStream();
			out.write(bout);
			out.flush();
		} catch (IOException e) {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
				}
			}
			HBMainSv.logd("ERROR - cmdSendByteArray():" + e);
			cmdDisConnect();
			HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_CMD);
			return;
		}
		String sent = new String(bout).trim();
		// パスワードはログに出さない
		if (sent.startsWith("PASS"))
			sent = "PASS ****";
		HBMainSv.logd("CMD SND:" + sent);
	}

	/**
	 * Runs on the command thread for each non-empty reply line; a reply that does not fit the
	 * current state halts and reports UP_ERROR_CMD.
	 */
	public void cmdReadReady(String line) {
		if (line != "") {
			String resp = line;
			HBMainSv.logd("CMD REC:" + line);
			// 受信待ち
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {

			}
			for (int i = 0; i < cmdBuff.length; i++) {
				cmdBuff[i] = 0x00;
			}
			if (cmdString.startsWith("CONNECT")) {
				if (resp.startsWith("220")) {
					setCmdString("USER", url.getUserName());
				} else {
					cmdDisConnect();
					HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_CMD);
				}
			} else if (cmdString.startsWith("USER")) {
				if (resp.startsWith("331")) {
					setCmdString("PASS", url.getPassword());
				} else {
					cmdDisConnect();
					HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_CMD);
				}
			} else if (cmdString.startsWith("PASS")) {
				if (resp.startsWith("230")) {
					// Login accepted: read the file and start the data thread, which sends PORT
					// itself.
					dataMakeConnection();
				} else {
					cmdDisConnect();
					HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_CMD);
				}
			} else if (cmdString.startsWith("PORT")) {
				if (resp.startsWith("200")) {
					String para2 = filename.replace("\\", ".").replace("/", ".");
					setCmdString("STOR", para2);
				} else {
					cmdDisConnect();
					HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_CMD);
				}
			} else if (cmdString.startsWith("STOR")) {
				// 150 only announces the transfer; the data thread sends the first chunk once the
				// server connects.
				if (resp.startsWith("150")) {
				} else if (resp.startsWith("226")) {
					// Success is reported on 226, before QUIT; the 221 that follows then reports
					// the close.
					HBMainSv.ftpEnd(UPLOADERROR.UP_SUCCESS);
					setCmdString("QUIT", "");
				} else if (resp.startsWith("#")) {
					if (readSize > 0) {
						sendDataToDataConnection();
					} else {
						dataFile = null;
						try {
							dataConnection.close();
						} catch (IOException e) {
							HBMainSv.logd("ERROR - data.close()" + e);
						}
					}
				} else {
					cmdDisConnect();
					HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_CMD);
				}
			} else if (cmdString.startsWith("QUIT")) {
				if (resp.startsWith("221")) {
					HBMainSv.ftpClosed();
				} else {
					cmdDisConnect();
					HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_CMD);
				}
			} else {
				cmdDisConnect();
				HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_CMD);
			}
		} else {
			HBMainSv.logd("ATTENTION - cmd.isConnected():false");
		}
	}

	// --------------------------------------------------------
	// アクティブ・データコネクションFTP
	// --------------------------------------------------------

	public void dataMakeConnection() {
		block = null;
		dataSendFiles();
		// The file could not be read (dataSendFiles has reported it): no data connection.
		if (block == null) {
			cmdDisConnect();
			return;
		}

		// The data thread is created once per UpLoad object; a non-null dataconnectionSCT means no
		// new thread is started.
		if (dataconnectionSCT == null) {
			dataconnectionSCT = new DataConnectionSocket();
			new Thread(dataconnectionSCT).start();
		}
	}

	/**
	 * Reads the whole file into block in one pass and sets readSize to its length; a missing,
	 * unreadable or failing file reports UP_ERROR_DATA_PARA.
	 */
	public void dataSendFiles() {
		HBMainSv.logd("UpLoad - dataSendFiles()");
		dataFile = new File(path);
		if (!dataFile.exists()) {
			HBMainSv.logd("ERROR - File " + path + " is not found.");
			HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_DATA_PARA);
		} else if (!dataFile.canRead()) {
			HBMainSv.logd("File " + path + " is open error " + dataFile);
			HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_DATA_PARA);
		} else {
			// 読み込み開始
			try {
				FileInputStream infile = new FileInputStream(dataFile);
				FileChannel channel = infile.getChannel();
				block = ByteBuffer.allocate((int) channel.size());
				channel.read(block);
				// clear resets the position to 0 after the read, so get later takes bytes from the
				// start.
				block.clear();
				channel.close();

				readSize = block.capacity();

				HBMainSv.logd("UpLoad - dataSendFiles() total=" + readSize);
			} catch (FileNotFoundException e0) {
				HBMainSv.logd("ERROR - FileInputStream():" + e0);
				HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_DATA_PARA);
			} catch (IOException e) {
				HBMainSv.logd("ERROR - dataSendFiles():" + e);
				e.printStackTrace();
				block = null;
				HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_DATA_PARA);
			}
		}
	}

	/**
	 * Sends the smaller of 128 and the bytes left: a 300-byte file goes out as 128, 128 and 44,
	 * with readSize falling 300, 172, 44, 0.
	 */
	public void sendDataToDataConnection() {
		int tmpsize = writeSizeOnetime;
		if (readSize <= writeSizeOnetime)
			tmpsize = (int) readSize;
		byte[] blockbyte = new byte[tmpsize];

		try {
			// With no data connection nothing is written and readSize stays unchanged.
			if (dataConnection != null) {
				block.get(blockbyte);
				OutputStream os = dataConnection.getOutputStream();
				os.write(blockbyte);
				os.flush();
				writeSize = tmpsize;

				if (writeSize > 0) {
					readSize -= writeSize;
					writeposition += writeSize;
					HBMainSv.logd("UpLoad - sendDataToDataConnection() write=" + writeposition + ", remain=" + readSize);
				}
			}
		} catch (IOException e) {
			// A failed write halts the command loop and ends the upload with UP_ERROR_DATA.
			HBMainSv.logd("ERROR - sendDataToDataConnection():" + e);
			cmdDisConnect();
			HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_DATA);
			return;
		}

		bytesWritten(tmpsize);
	}

	// 送信完了を通知
	public void bytesWritten(long val) {
		HBMainSv.logd("UpLoad - bytesWritten(" + val + ")");
	}

	public class DataConnectionSocket implements Runnable {

		private boolean run = false;

		public void Halt() {
			run = false;
		}

		/**
		 * Listens on any free port with a backlog of one and sends PORT, then blocks in accept
		 * until the server connects after STOR.
		 */
		public void run() {
			run = true;

			// データ接続を待ち受けるためのソケット作成
			try {
				data = new ServerSocket(0, 1);
				String tmp = myIp.replace(".", ",");
				String para2 = tmp + "," + ((data.getLocalPort() / 256) & 0xFF) + "," + (data.getLocalPort() & 0xFF);
				setCmdString("PORT", para2);

				// 接続を受け付ける
				dataConnection = null;
				dataConnection = data.accept();
				// The listening socket is closed once the single data connection is accepted. The
				// first chunk is written at once, and the rest follow '#' replies.
				data.close();
				writeSize = 0;
				sendDataToDataConnection();
			} catch (IOException e) {
				HBMainSv.logd("ERROR - dataConnection:" + e);
				try {
					cmd.close();
					data.close();
				} catch (IOException e1) {
					HBMainSv.logd("ERROR - cmd/data.close():" + e);
				}
				HBMainSv.ftp = null;
			}
		}
	}

	public class CommandSocket implements Runnable {

		private volatile boolean run = false;

		public void Halt() {
			run = false;
		}

		/**
		 * Connects to the server, then reads with a 120-second timeout. One read may carry several
		 * CRLF-separated replies, each handled in order.
		 */
		public void run() {
			run = true;
			cmd = null;

			try {//サーバ接続するためのソケット作成
				cmd = new Socket(url.getHost(), url.getPort());
				InputStream in = cmd.getInputStream();
				cmd.setSoTimeout(120 * 1000);

				String tmpstr[];
				while (run) {
					// 受信待ち
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {

					}

					// Waits for the server's next line; -1 means the server closed the connection.
					byte[] b = new byte[cmdBuff.length];
					int n = in.read(b);
					if (n < 0) {
						cmdDisConnectedByServer();
						break;
					}
					if (n > 0) {
						tmpstr = new String(b, 0, n).split("\r\n");
						for (int i = 0; i < tmpstr.length; i++) {
							if (!tmpstr[i].equals(""))
								cmdReadReady(tmpstr[i]);
						}
					}

				}
			} catch (UnknownHostException e) {
				HBMainSv.logd("ERROR - new Socket()_1:" + e);
			} catch (IOException e) {
				HBMainSv.logd("ERROR - new Socket()_2:" + e);
			} finally {
				// Not halted by the upload: the connection failed or broke, and the upload ends with the error.
				if (run) {
					cmdDisConnect();
					HBMainSv.ftpEnd(UPLOADERROR.UP_ERROR_CMD);
				}
				// The command socket is closed whether the loop ended by halt, server close or
				// error.
				try {
					if (cmd != null)
						cmd.close();
				} catch (IOException e) {
					HBMainSv.logd("ERROR - cmd.close():" + e);
				}
			}

		}

	}

	/**
	 * Result passed to HBMainSv.ftpEnd; UP_ERROR_PARA means the file was missing when connectFtp
	 * was called.
	 */
	public enum UPLOADERROR {
		UP_SUCCESS, // 成功
		UP_ERROR_PARA,
		UP_ERROR_CMD, // コマンドチャンネルのエラー
		UP_ERROR_DATA, // データチャンネルのエラー
		UP_ERROR_DATA_PARA // データチャンネル送信のパラメータ
	}

	/**
	 * Keeps host, user name and password as UTF-8 bytes and decodes them on each get; the port
	 * defaults to 21.
	 */
	public class Url
	{

		private static final long serialVersionUID = 20111103L;

		private byte[] hostByte = null;

		private byte[] userNameByte = null;

		private byte[] passwordByte = null;

		private int ftpport = 21;

		public void setHost(String host) {
			try {
				hostByte = host.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				HBMainSv.logd("ERROR - setHost():" + e);
			}
		}

		public void setUserName(String userName) {
			try {
				userNameByte = userName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				HBMainSv.logd("ERROR - setUserName():" + e);
			}
		}

		public void setPassword(String password) {
			try {
				passwordByte = password.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				HBMainSv.logd("ERROR - setPassword():" + e);
			}
		}

		public void setPort(int port) {
			ftpport = port;
		}

		public String getHost() {
			String result = "";
			try {
				result = new String(hostByte, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				HBMainSv.logd("ERROR - getHost():" + e);
			}
			return result;
		}

		public String getUserName() {
			String result = "";
			try {
				result = new String(userNameByte, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				HBMainSv.logd("ERROR - getUserName():" + e);
			}
			return result;
		}

		public String getPassword() {
			String result = "";
			try {
				result = new String(passwordByte, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				HBMainSv.logd("ERROR - getPassword():" + e);
			}
			return result;
		}

		public int getPort() {
			return ftpport;
		}

	}

}
