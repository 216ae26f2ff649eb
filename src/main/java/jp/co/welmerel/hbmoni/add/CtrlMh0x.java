/*
 * Controls a set of networked MH0x devices found by a search. makeMhxx builds the mhxx array from
 * search results filtered by name, and connectMh0xbyCMD takes or releases ownership of devices
 * whose MAC appears in HBMainSv.macData_strAry. setMh0x and the setMh0x... helpers send commands
 * through doCommand, which blocks until the device reports a response. doPolling is a state
 * machine over pollingStatus that queries the HBMainSv.selNode device, reconnects after errors and
 * shuts down on CLOSE. Incoming data goes either through doUdpEventProcess, which checks event
 * counters, or through getMh0xEvent, which pops queued text messages into mh0xEventProcess; device
 * fields are accessed under a lock on the mhxx array.
 */
package jp.co.welmerel.hbmoni.add;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.logger.Logger;
import jp.co.welmerel.hbmoni.mhxx.SearchElement;
import jp.co.welmerel.hbmoni.mhxx.SearchMhxx;
import jp.co.welmerel.hbmoni.service.HBMainSv;
import jp.co.welmerel.hbmoni.set3_system.Channel;

public class CtrlMh0x {

	/**
	 * Command kinds handed to MHxx.outCmd by doCommand; setMh0x dispatches only a subset of them,
	 * and any kind not in its switch sends nothing.
	 */
	public enum CmdType {
		NONE,
		NOTIFY_PORT,
		NOTIFY_PORT_CLOSE,
		GET_OWNER,
		SET_OWNER,
		GET_DBASE_SENSOR,
		GET_STAUS_SENSORS,
		SET_REGIST_SENSOR,
		SET_REGIST_CANCEL,
		SET_DELETE_SENSOR,
		SET_REGIST_REMOTE,
		SET_DELETE_REMOTE,
		SET_FLAGS_SENSOR,
		SET_OPMODE,
		GET_OPMODE,
		SET_RF_RESET,
		SET_SCAN,
		GET_PROPERTY,
		MASTERRESET,
		SET_MAIL_TX,
		SET_MAIL_RX,
		GET_VER,
		GET_EV,
		SET_LED,
		SET_BUZZ
	}
	
	/**
	 * States of the doPolling state machine; each call acts on the current value and usually moves
	 * it back to NONE, except CLOSE, which stays set until shutdown completes.
	 */
	public enum Polling {
		NONE,
		SEARCH,
		CONNECT,
		GETOWNER,
		GETSTATUS,
		NOTIFY,
		GETOPMODE,
		RELEASE,
		CLOSE,
		MASTERRESET,
		GETEVENT
	}

	public enum OpMode {
		OP_KAIJO,
		OP_KEIKAI
	}
	
	public enum MailMode {
		MAIL_AUTO,
		MAIL_OFF,
		MAIL_ON
	}
	
	/**
	 * Limited broadcast address for IPv4.
	 */
	public static final String Broadcast = "255.255.255.255";
	
	public static final int remoteIdNum = 8;
	/**
	 * recvFrameLen, remoteIdNum and soundBytesNum size recData, remoteIDs and sound in the
	 * constructor.
	 */
	public static final int recvFrameLen = 8;
	public static final int soundBytesNum = 8;

	/**
	 * One entry per device kept by makeMhxx, in search-result order; also used as the lock object
	 * for device access, so code that replaces the array while others wait on it will not share
	 * their lock.
	 */
	public MHxx[] mhxx = null;
	public EventInSocket udpEventIn = null;

	private String ev = "";
	/**
	 * Round-robin cursor for getMh0xEvent, advanced before each read so successive calls visit
	 * each device in turn.
	 */
	public int mh0xsel = 0;
	public int eventCnt = 0;
	private int mh0xNum = 0;
	private int mh0xScanCnt = 0;
	/**
	 * Overwritten in the constructor by the database value, which then sets the first dimension of
	 * Rssi.
	 */
	public int scanAvgMax = 3;
	public int scanAvgCnt;
	/**
	 * scanAvgMax rows of 9 RSSI bytes each, with RssiAvg holding 9 matching averages.
	 */
	public byte[][] Rssi = null;
	public int[] RssiAvg = null;
	static Timer PollingTimer;

	public byte[] recData = null;
	public byte[] remoteIDs = null;
	public byte[] sound = null;
	public int sensorNumber;
	public int sensorType;
	public int remoteNumber;
	public byte[] recvBuff = null;

	public int event;
	public int frameType;
	public boolean recFromSencorFlag;
	public int recvRSSI;
	public int sensCond;
	public int sensID;
	public int sensType;

	/**
	 * One flag per device, recreated with mhxx in makeMhxx and set by receiveEvent when a new UDP
	 * event counter arrives; static, so it is shared by every instance.
	 */
	static public boolean[] receiveEventFlag;
	
	private SearchMhxx srch = null;
	private SearchElement[] elmt = null;
	
	public List<String> mhxxIpList = null;
	/**
	 * Port passed to every MHxx created in makeMhxx; it is always 0 here.
	 */
	public final int eventPortFinal = 0;
	static public int portNum;
	static public InetAddress addr;
	public InetAddress addr2;
	static public boolean RegistTypeErrorFl;
	static public boolean RegistDoneFl;
	static public boolean DeleteDoneFl;
	
	/**
	 * Current doPolling state; other code may set it (for example to CONNECT, CLOSE or
	 * MASTERRESET) so the next poll acts on it.
	 */
	public Polling pollingStatus = Polling.NONE;
	/**
	 * Cycles 0 to 20 in doPolling; the error-to-CONNECT check runs only when it is 0, so once
	 * every 21 calls.
	 */
	public int reconnect_count = 0;
	/**
	 * Seconds reported for the registration countdown; reset to 30 on every processed event, and
	 * set from REGIST TIMER or to 0 on timeout and type errors.
	 */
	public int countDownTime;
	/**
	 * Counts consecutive UDP events that repeat the last counter value; reset when a new counter
	 * arrives.
	 */
	private int eventcnt = 0;

	private Logger logger = null;
	
	/**
	 * MH0x制御を初期化します
	 * @param     logger ロガー
	 */
	public CtrlMh0x(Logger logger) {
		super();
		this.logger = logger;
		HBMainSv.logd("CtrlMh0x - CtrlMh0x()");
		// Host IP is refreshed here, and again at the start of most public operations, because
		// ownership checks compare device owner strings against it.
		HBMainSv.hostIP = HBMainSv.getHostIP();
		scanAvgMax = HBMainSv.dbase.barrier.getscanAvgMax();
		// The 9 columns match RssiAvg; the row count depends on the stored averaging setting.
		Rssi = new byte[scanAvgMax][9];
		scanAvgCnt =0;
		RssiAvg = new int[9];
		recData = new byte[recvFrameLen];
		remoteIDs = new byte[remoteIdNum];
		sound = new byte[soundBytesNum];
		for (int i=0; i<remoteIdNum; i++)	remoteIDs[i] = 0;	// 初期化
		for (int i=0; i<soundBytesNum; i++) sound[i] = 0;		// 初期化
	}

	/**
	 * コマンドの区分によってMH0x登録・解除をする
	 * 
	 */
	public void connectMh0xbyCMD(boolean flag) {
	// Only the last device read under the lock is used; if mhxx[m] is null the MAC and owner from
	// the previous index are kept.
	String mac_tmp = null;
	String owner_tmp = null;
	boolean foundFl = false;
		
		HBMainSv.hostIP = HBMainSv.getHostIP();
		// Without a prior successful search nothing is sent and the connection flag is just
		// cleared.
		if (HBMainSv.mh0xSearchFlag) {
			for (int m=0; m<mhxx.length; m++) {
				// Stops after the first device that was connected, so at most one device is taken
				// per call.
				if (foundFl) break;		// 再登録を防ぐ
				synchronized(mhxx) {
					if (mhxx[m] != null) {
						mac_tmp = mhxx[m].getMac();
						owner_tmp = mhxx[m].getOwner();
					}
				}
				// The scan stops at the first null slot, so MACs after a gap in macData_strAry are
				// never matched.
				for (int i=0; i<HBMainSv.macDataNum && HBMainSv.macData_strAry[i] != null; i++) {
						if (mac_tmp.equals(HBMainSv.macData_strAry[i])) {
							HBMainSv.logd("Match in=" + HBMainSv.macData_strAry[i] + " " + mac_tmp);
							if (flag) {
								boolean firstregfl = ((owner_tmp.equals("0.0.0.0"))? true : false);
								boolean anotherreg = ((owner_tmp.equals(HBMainSv.hostIP))? false : true);
								if (firstregfl || anotherreg) {
									// break leaves only the MAC loop; while an error flag stays
									// set every later matching device also breaks here at once, so
									// no further commands go out.
									if (checkError()) break;
									// Sequence for a device not yet owned by this host: close
									// event notification, set owner, read version, with 200 ms
									// between commands, checking the error flags after each step.
									setMh0xNotyfyClose(m);
									if (checkError()) break;
									try { Thread.sleep(200);
									}catch (Exception e) {
									}
									setMh0xSetOwner(m);
									// stop when setting the owner fails
									if (checkError()) break;
									try { Thread.sleep(200);
									}catch (Exception e) {
									}
									setMh0xGetVersion(m);
									if (checkError()) break;
									try { Thread.sleep(200);
									}catch (Exception e) {
									}
									// Reaching here means every step passed checkError, so both
									// error flags are cleared and the device counts as connected.
									HBMainSv.PCHOSTIPErrorFlag =false;
									HBMainSv.mh0xErrorFlag = false;
									foundFl = true;
								} else {
									if (!anotherreg) {
										HBMainSv.logd("CtrlMh0x - Host already owned " + mac_tmp);
										// The device already belongs to this host, so close
										// notification is skipped; ownership is set again and the
										// version read.
										HBMainSv.mh0xConnectionFlag = HBMainSv.mh0xSearchFlag;
										HBMainSv.PCHOSTIPErrorFlag =false;
										HBMainSv.mh0xErrorFlag = false;
										if (checkError()) break;
										setMh0xSetOwner(m);
										if (checkError()) break;
										try { Thread.sleep(200);
										}catch (Exception e) {
										}
										setMh0xGetVersion(m);
										if (checkError()) break;
										try { Thread.sleep(200);
										}catch (Exception e) {
										}
										foundFl = true;
									} else {
										HBMainSv.logd("ERROR - " + owner_tmp + "has owned " + mac_tmp);
									}
								}
								if (foundFl) {
									// After a successful connection a sensor status query follows;
									// the loop ends whether or not it fails.
									setMh0xGetStatus(m);
									if (!checkError()) {
										try { Thread.sleep(200);
										}catch (Exception e) {
										}
									}
									break;
								}
							} else {
								// With flag false each matching device only gets its notification
								// closed, then connection and error flags are cleared.
								setMh0xNotyfyClose(m);
								if (checkError()) break;
								try { Thread.sleep(500);
								}catch (Exception e) {
								}
								HBMainSv.mh0xConnectionFlag = false;
								HBMainSv.PCHOSTIPErrorFlag =false;
								HBMainSv.mh0xErrorFlag = false;
								HBMainSv.logd("CtrlMh0x - connectMh0xbyCMD(false):Mh0x released");
							}
						}
				}
			}
		} else {
			HBMainSv.mh0xConnectionFlag = false;
		}
	}
	
	/**
	 * 指定文字列を含むAPの接続関係を生成する
	 * @param filter 検索文字列
	 * @return 見つかった場合true
	 */
	public boolean makeMhxx(String filter) {
		boolean res = false;
		// Nothing is searched once shutdown has begun, and the method returns false.
		if (!HBMainSv.programEndFlag) {
			// The IP list is recreated on every call, so it is empty when no device matches the
			// filter.
			mhxxIpList	= new ArrayList<String>();
			srch = new SearchMhxx(logger);
			// The search runs on its own thread but join makes the call synchronous; on
			// interruption elmt keeps its previous value.
			Thread th = new Thread(srch);
			th.start();
			try {
				th.join();
				elmt = srch.getSearchElements();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// An empty filter skips matching, leaving mhxx unchanged and returning false.
			if ((elmt!=null) && ((elmt.length>0) && (filter.length()!=0))) {
				// elmt is replaced by the filtered subset, so getSearchElements() afterwards
				// returns only matching entries.
				elmt = getSearchElements(filter);
				if ((elmt!=null) && (elmt.length>0)) {
					if (mhxx!=null) {
						// Old entries are dropped before the array is rebuilt so no device from an
						// earlier search remains.
						for (int i=0;i<mhxx.length;i++) {
							if (mhxx[i]!=null) {
								mhxx[i] = null;
							}
						}
						mhxx = null;
					}
					
					int eport = eventPortFinal;
					mhxx = new MHxx[elmt.length];
					// Recreated with the same length as mhxx so receiveEvent(k) indexes the same
					// device as mhxx[k].
					receiveEventFlag = new boolean[elmt.length];	// Socket用
					for (int i=0; i<elmt.length; i++) {
						mhxx[i] = new MHxx(eport);
						mhxxIpList.add(elmt[i].ip);
						receiveEventFlag[i] = false;					// Socket用
						mhxx[i].setIp(elmt[i].ip);
						mhxx[i].setMac(elmt[i].mac);
						mhxx[i].setModel(elmt[i].name);
						mhxx[i].setOwner(elmt[i].owner);
						res = true;
					}
					HBMainSv.logd("Found " + filter + " = " + elmt.length);
				} else {
					HBMainSv.logd("Cannot found " + filter);
				}
			}
		}
		return res;
	}
	
	/**
	 * Returns the last stored search result, filtered if makeMhxx matched a filter; may be null.
	 */
	public SearchElement[] getSearchElements() {
		return elmt;
	}

	/**
	 * 指定文字列を含むAPの格納変数を返す
	 * @param filter 検索文字列
	 * @return SearchElement []
	 */
	public SearchElement[] getSearchElements(String filter) {
		SearchElement[] res = null;

		// Two passes: first counts names containing the filter, then copies those entries into new
		// SearchElement objects in the same order. For names "MH01", "AP", "MH02" and filter "MH"
		// the result has two entries; with no match null is returned instead of an empty array.
		if ((elmt!=null) && (elmt.length!=0)) {
			int rescnt = 0;
			for (int i=0;i<elmt.length;i++) {
				// lastIndexOf returns -1 only when the filter does not occur, so this is a plain
				// "contains" test.
				int foundIdx = (elmt[i].name).lastIndexOf(filter);
				if (foundIdx>=0) {
					rescnt++;
				}
			}
			
			if (rescnt > 0) {
				res = new SearchElement[rescnt];
				for (int i=0,j=0;i<elmt.length;i++) {
					int foundIdx = (elmt[i].name).lastIndexOf(filter);
					if (foundIdx>=0) {
						res[j] = new SearchElement();
						res[j].ip = elmt[i].ip;
						res[j].name = elmt[i].name;
						res[j].mac = elmt[i].mac;
						res[j].owner = elmt[i].owner;
						j++;
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Runs one command on device nodenum, only if its MAC is registered in macData_strAry and its
	 * owner equals this host IP. The parameters are cast per command, for example SET_FLAGS_SENSOR
	 * expects Integer, Boolean, Boolean and SET_OPMODE expects OpMode, Integer; a wrong type
	 * throws ClassCastException.
	 */
	public void setMh0x(int nodenum, CmdType cm, Object param1, Object param2, Object param3) {
	String mac_tmp = null;
	String owner_tmp = null;
		
		HBMainSv.hostIP = HBMainSv.getHostIP();
		if (HBMainSv.mh0xSearchFlag) {
			int m = nodenum;
			synchronized(mhxx) {
				if (mhxx[m] != null) {
					mac_tmp = mhxx[m].getMac();
					owner_tmp = mhxx[m].getOwner();
				}
			}
			// Unlike connectMh0xbyCMD, null slots are skipped rather than ending the scan.
			for (int i=0; i<HBMainSv.macDataNum; i++) {
				if (HBMainSv.macData_strAry[i] != null) {
					if (mac_tmp.equals(HBMainSv.macData_strAry[i])) {
						boolean ownfl = ((owner_tmp.equals(HBMainSv.hostIP))? true : false);
						if (ownfl) {
						switch (cm) {
							case SET_REGIST_SENSOR:
								setMh0xRegistSensor(m, (Integer)param1, (Integer)param2);
								break;
							case SET_REGIST_CANCEL:
								setMh0xRegCancel(m);
								break;
							case SET_DELETE_SENSOR:
								setMh0xDeleteSensor(m, (Integer)param1);
								break;
							case SET_REGIST_REMOTE:
								setMh0xRegistRemote(m, (Integer)param1, (Boolean)param2);
								break;
							case SET_DELETE_REMOTE:
								setMh0xDeleteRemote(m, (Integer)param1);
								break;
							case SET_FLAGS_SENSOR:
								setMh0xFlagsSensor(m, (Integer)param1, (Boolean)param2, (Boolean)param3);
								break;
							case SET_OPMODE:
								setMh0xSetOpMode(m, (OpMode)param1, (Integer)param2);
								break;
							case GET_OPMODE:
								setMh0xGetOpMode(m);
								break;
							case SET_RF_RESET:
								setMh0xReset(m);
								break;
							case SET_SCAN:
								setMh0xScan(m, (String)param1);
								break;
							case MASTERRESET:
								setMh0xMasterReset(m);
								break;
							case SET_MAIL_TX:
								setMh0xSetMailTxMode(m);
								break;
							case SET_MAIL_RX:
								setMh0xSetMailRxMode(m);
								break;
							default:
							}
							// After any dispatch, including command kinds the switch ignores, the
							// error flag is cleared and the thread waits 500 ms.
							HBMainSv.mh0xErrorFlag = false;
							try { Thread.sleep(500);
							}catch (Exception e) {
							}
						} else {
							// The device is owned by another host, so no command is sent.
							HBMainSv.loge("WARNING - DIFF_HOSTIP_NODE(" + nodenum + ")=" + owner_tmp + ", hostIP=" + HBMainSv.hostIP);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 検索済みの指定した添字のMH0xに対してコマンドを送信し結果を戻す
	 * @param node MH0xの添字
	 * @param cmdType コマンド
	 * @return 送信結果
	 */
	public boolean doCommand(int node, CmdType cmdType) {
		// Checks that the device exists and has an IP, sends under the mhxx lock, then waits
		// outside the lock until the device reports a response, polling every 5 ms. The return
		// value is only whether the command was accepted for sending; any reply data stays in the
		// MHxx object.
		boolean res = false;

		if (mhxx==null) {
			HBMainSv.logd("ERROR - No mh0x");
			return res;
		}
		if (mhxx[node]==null) {
			HBMainSv.logd("ERROR - No mh0x[ " + node + " ]");
			return res;
		}
		if (mhxx[node].getIp().length()==0) {
			HBMainSv.logd("ERROR - No IP in mh0x[ " + node + " ]");
			return res;
		}
		
		synchronized(mhxx) {
			res = mhxx[node].outCmd(cmdType);
		}
		if (res) {
			boolean respFl = false;
			while(true) {
				// If the array or entry disappears meanwhile, respFl keeps its last value and the
				// wait goes on.
				if (mhxx!=null && mhxx[node]!=null) {
					respFl = mhxx[node].isRecvResp();		// Response flag
				}
				if (respFl) {
					break;
				} else {
					try { Thread.sleep(5);
					} catch (InterruptedException e) {
					}
				}
			}
		} else {
			HBMainSv.logd("Refuse " + cmdType.toString());
		}
		return res;
	}
	
	/**
	 * Overloads store a message and/or number on the device before sending; the command reads them
	 * from the device object.
	 */
	boolean doCommand(int node, CmdType cmdType, String mess) {
		synchronized(mhxx) {
			mhxx[node].setMess(mess);
		}
		return doCommand(node, cmdType);
	}
	
	public boolean doCommand(int node, CmdType cmdType, int num) {
		synchronized(mhxx) {
			mhxx[node].setNum(num);
		}
		return doCommand(node, cmdType);
	}
	
	boolean doCommand(int node, CmdType cmdType, int num, String mess) {
		synchronized(mhxx) {
			mhxx[node].setNum(num);
			mhxx[node].setMess(mess);
		}
		return doCommand(node, cmdType);
	}
	
	public void setMh0xNotify(int node) {
		doCommand(node, CmdType.NOTIFY_PORT);
	}

	public void setMh0xNotyfyClose(int node) {
		doCommand(node, CmdType.NOTIFY_PORT_CLOSE);
	}

	public void setMh0xSetOwner(int node) {
		doCommand(node, CmdType.SET_OWNER);
	}

	public void setMh0xGetOwner(int node) {
		doCommand(node, CmdType.GET_OWNER);
	}

	public void setMh0xGetProperty(int node) {
		doCommand(node, CmdType.GET_PROPERTY);
	}
	
	public void setMh0xGetDbaseSensor(int node) {
		doCommand(node, CmdType.GET_DBASE_SENSOR);
	}

	/**
	 * Besides reporting an error it clears mh0xConnectionFlag, so each call during an error marks
	 * the device disconnected.
	 */
	public boolean checkError() {
	boolean res = false;
		if (HBMainSv.PCHOSTIPErrorFlag || HBMainSv.mh0xErrorFlag) {
			HBMainSv.mh0xConnectionFlag = false;
			res = true;
		}
		return res;
	}

	public void setMh0xReset(int node) {
		doCommand(node, CmdType.SET_RF_RESET);
	}

	public void setMh0xMasterReset(int node) {
		doCommand(node, CmdType.MASTERRESET);
	}
	
	public void setMh0xGetOpMode(int node) {
		doCommand(node, CmdType.GET_OPMODE);
	}
	
	public void setMh0xScan(int node, String st) {
		doCommand(node, CmdType.SET_SCAN, st);
	}
	
	public void setMh0xRegistSensor(int node, int sens, int type) {
		// For sensor 3 of type 5 the message is "3,5".
		doCommand(node, CmdType.SET_REGIST_SENSOR, String.format("%d,%d", sens, type));
	}
	
	public void setMh0xDeleteSensor(int node, int sens) {
		doCommand(node, CmdType.SET_DELETE_SENSOR, sens);
	}
	
	public void setMh0xRegistRemote(int node, int remote, boolean chk) {
		// For remote 2 with chk true the message is "2,T".
		doCommand(node, CmdType.SET_REGIST_REMOTE, String.valueOf(remote) + "," + (chk?"T":"F"));
	}
	
	public void setMh0xDeleteRemote(int node, int remote) {
		doCommand(node, CmdType.SET_DELETE_REMOTE, remote);
	}
	
	public void setMh0xRegCancel(int node) {
		doCommand(node, CmdType.SET_REGIST_CANCEL);
	}
	
	public void setMh0xFlagsSensor(int node, int sens, boolean sound, boolean keikai) {
		String soundFlag = sound?"T":"F";
		String keikaiFlag = keikai?"T":"F";
		String cmd = soundFlag + "," + keikaiFlag;
		// The sensor number goes as the number and the two flags as the message, e.g. sound on and
		// keikai off gives "T,F".
		doCommand(node, CmdType.SET_FLAGS_SENSOR, sens, cmd);
	}
	
	/**
	 * Builds "KAIJO" or "KEIKAI", adding ",cnt" only for a positive cnt: OP_KEIKAI with 30 gives
	 * "KEIKAI,30", with 0 just "KEIKAI".
	 */
	public void setMh0xSetOpMode(int node, OpMode mode, int cnt) {
		String cmd = "KAIJO";
		if (mode==OpMode.OP_KEIKAI) {
			cmd = "KEIKAI";
		}
		if (cnt>0) {
			cmd += ("," + Integer.toString(cnt));
		}
		doCommand(node, CmdType.SET_OPMODE, cmd);
	}
	
	public void setMh0xSetMailTxMode(int node) {
		// Sends with number 0, whereas setMh0xMailTxTest sends the same kind without setting a
		// number.
		doCommand(node, CmdType.SET_MAIL_TX, 0);
	}
	
	public void setMh0xSetMailRxMode(int node) {
		doCommand(node, CmdType.SET_MAIL_RX, 0);
	}

	public void setMh0xGetVersion(int node) {
		doCommand(node, CmdType.GET_VER);
	}

	public void setMh0xGetEv(int node) {
		doCommand(node, CmdType.GET_EV);
	}

	/**
	 * Polling status and operation
	 * 
	 */
	public void doPolling() {
		// Called repeatedly; each call performs at most one step of the state machine for device
		// HBMainSv.selNode, then handles MASTERRESET, CONNECT or a periodic error check.
		HBMainSv.hostIP = HBMainSv.getHostIP();
		if (HBMainSv.ctrlMh0x != null) {
			if (!HBMainSv.programEndFlag) {
					try {
						if (HBMainSv.mh0xConnectionFlag && HBMainSv.mainStatus != 0) {
							mh0xScanCnt = HBMainSv.selNode;
							// An out-of-range selNode makes the device part a no-op.
							if (mhxx.length>mh0xScanCnt && mh0xScanCnt >= 0) {
								String owner_tmp0 = mhxx[mh0xScanCnt].getOwner();
								// Commands go out only when this host owns the device and no
								// device error is pending; otherwise the else branch drops the
								// connection and queues a reconnect.
								if (owner_tmp0.equals(HBMainSv.hostIP) && !HBMainSv.mh0xErrorFlag) {
										switch(pollingStatus) {
										case GETOWNER:
											setMh0xGetOwner(mh0xScanCnt);
											// While settings are being edited polling pauses at
											// NONE instead of moving to the event query.
											if (HBMainSv.isSettingFlag) {
												pollingStatus = Polling.NONE;
												HBMainSv.logd("Ctrlmh0x - Polling in Setting");
											} else {
												// On error the state stays GETOWNER, so the owner
												// query is repeated on the next call.
												if (HBMainSv.PCHOSTIPErrorFlag || HBMainSv.mh0xErrorFlag) {
													//Nothing to do
												} else {
													pollingStatus = Polling.GETEVENT;
												}
											}
											break;
										case GETSTATUS:
											setMh0xGetStatus(mh0xScanCnt);
											pollingStatus = Polling.NONE;
											break;
										case GETOPMODE:
											setMh0xGetOpMode(mh0xScanCnt);
											pollingStatus = Polling.NONE;
											break;
										case RELEASE:
											HBMainSv.ctrlMh0x.connectMh0xbyCMD(false);
											pollingStatus = Polling.NONE;
											break;
										// CLOSE is not reset here; the state stays CLOSE so
										// shutdown continues once the connection is gone.
										case CLOSE:
											HBMainSv.ctrlMh0x.connectMh0xbyCMD(false);
											HBMainSv.logd("CtrlMh0x - pollingStatus.CLOSE:Mh0x released again");
											break;
										case GETEVENT:
											setMh0xGetEvent(mh0xScanCnt);
											pollingStatus = Polling.NONE;
											break;
										case NONE:
										default:
										}
								} else {
									// An owner mismatch means this host's IP no longer matches the
									// device owner, reported through PCHOSTIPErrorFlag; a matching
									// owner here means the device error flag caused the drop.
									if (!owner_tmp0.equals(HBMainSv.hostIP)) {
										HBMainSv.loge("WARNING - HostIP_changed:" + owner_tmp0 + "->" + HBMainSv.hostIP);
										HBMainSv.PCHOSTIPErrorFlag = true;
									} else {
										HBMainSv.PCHOSTIPErrorFlag = false;
									}
									HBMainSv.mh0xConnectionFlag = false;
									HBMainSv.PollingTimerFlag = false;
									pollingStatus = Polling.CONNECT;
									HBMainSv.isSettingFlag = false;
								}
							}
						} else if (pollingStatus == Polling.CLOSE) {
							if (HBMainSv.ctrlMh0x.udpEventIn != null) {
								boolean stopped = false;
								for (int i=0; i<=10; i++) {
									if (udpEventIn.isListen()) {
										closeUdpEventPort();
										try { Thread.sleep(500);
										}catch (InterruptedException e) {
										}
										HBMainSv.logd("CtrlMh0x - closeUdpEventPort():Retry(" + i + ")");
									} else {
										stopped = true;
										break;
									}
								}
								// released only when the port is still listening after all retries
								if (!stopped) {
									HBMainSv.ctrlMh0x.udpEventIn = null;
								}
							}
							try { Thread.sleep(1000);
							}catch (InterruptedException e) {
							}
							// programEndFlag is set once the selected device's command output has
							// stopped, or at once when there is no connected device.
							if (HBMainSv.ctrlMh0x.mhxx != null && HBMainSv.mh0xConnectionFlag) {
								if (!HBMainSv.ctrlMh0x.mhxx[HBMainSv.selNode].cmdOut.isRun()) {
									pollingStatus = Polling.NONE;
									HBMainSv.programEndFlag = true;
								}
							} else {
								pollingStatus = Polling.NONE;
								HBMainSv.programEndFlag = true;
							}
						}
						
						if (pollingStatus == Polling.MASTERRESET) {
							pollingStatus = Polling.NONE;
							setMh0xMasterReset(HBMainSv.selNode);
						} else if (pollingStatus == Polling.CONNECT) {
							// A reconnect waits while Wi-Fi is down or the plane is HOME; the
							// state stays CONNECT for later calls.
							if (HBMainSv.wifiConnectionFlag && HBMainSv.plane != HBMainSv.PlaneType.HOME) {
								pollingStatus = Polling.NONE;
								// With an earlier search, ownership is retaken directly; otherwise
								// a new search starts only if the setsuzoku worker exists and has
								// finished.
								if (HBMainSv.mh0xSearchFlag) {
									HBMainSv.loge("WARNING - Reconnect to MHSX");
									HBMainSv.ctrlMh0x.connectMh0xbyCMD(true);
									if (HBMainSv.mh0xConnectionFlag) {
										HBMainSv.PollingTimerFlag = true;
										HBMainSv.isSettingFlag = false;
									}
								} else if (HBMainSv.main.setsuzoku != null && !HBMainSv.main.setsuzoku.isRun()) {
									HBMainSv.loge("WARNING - Research MHSX");
									HBMainSv.main.connectMh0x();
								} else if (HBMainSv.main.setsuzoku != null && HBMainSv.main.setsuzoku.isRun()) {
									HBMainSv.logd("CtrlMh0x - Setsuzoku is still running");
								} else {
									HBMainSv.logd("CtrlMh0x - setsuzoku = NULL");
								}
							}
						} else if (reconnect_count == 0) {
							// Runs on one call in 21; an idle state with either error flag set
							// schedules a reconnect.
							if (pollingStatus == Polling.NONE && (HBMainSv.PCHOSTIPErrorFlag || HBMainSv.mh0xErrorFlag)) {
								pollingStatus = Polling.CONNECT;
								HBMainSv.isSettingFlag = false;
							}
						}
						reconnect_count++;
						if (reconnect_count > 20) reconnect_count = 0;
					} catch (java.lang.NullPointerException e) {
						HBMainSv.mh0xErrorFlag = true;
						HBMainSv.logd("ERROR - doPolling()0:" + e);
					} catch (java.lang.ArrayIndexOutOfBoundsException e) {
						HBMainSv.logd("ERROR - doPolling()1:" + e);
					}
			}
		}
	}

	/**
	 * Read MH0x event messages and store common area
	 * 
	 */
	public void getMh0xEvent() {
		// Processes at most one queued message from one device per call, then sleeps 10 ms.
		int nodeNum = -1;
		if (mhxx == null || mhxx.length == 0) {
			return;
		}
		// The cursor advances before use, so with three devices successive calls read indexes 1,
		// 2, 0, 1 and so on.
		mh0xsel++;
		if (mh0xsel>=mhxx.length) {
			mh0xsel=0;
		}
		if (mhxx[mh0xsel] != null && mhxx[mh0xsel].event != null) {
			if (mhxx[mh0xsel].event.getPtr() > 0) {
				String mess;
				String macAddress_tmp;
				// Message and MAC are read and the message removed under one lock so no other
				// thread sees the entry half consumed.
				synchronized(mhxx) {
					mess = mhxx[mh0xsel].event.getMess();
					macAddress_tmp = mhxx[mh0xsel].getMac();
					mhxx[mh0xsel].event.popQ();
				}
				// The node passed on is the MAC's index in macData_strAry, not the mhxx index; a
				// MAC not listed there discards the message.
				for (int i=0; i<HBMainSv.macDataNum && HBMainSv.macData_strAry[i] != null; i++) {
					if (macAddress_tmp.equals(HBMainSv.macData_strAry[i])) {
						nodeNum = i;
						HBMainSv.logd(macAddress_tmp + ":" + mess);
						HBMainSv.mh0xEventFlag = false;
						HBMainSv.mh0xEventIP = null;
						break;
					}
				}
				if (nodeNum != -1) mh0xEventProcess(nodeNum, mess);
			}
		}
		try { Thread.sleep(10);
		}catch (InterruptedException e) {
		}
	}
	
	/**
	 * Process an MH0x event message and store it in the common area
	 * 
	 */
	public void mh0xEventProcess(int node, String msg) {
	// Parses one space-separated message such as "EVENT SENSOR:3:..." and updates the sensor
	// database, registration state or HBMainSv. Registration flags, sensorNumber and countDownTime
	// are reset first, so after each call they describe only this message. Malformed numbers or
	// missing fields throw out of this method.
	int no;
	
		// initial values
		RegistDoneFl = false;
		DeleteDoneFl = false;
		sensorNumber = -1;
		sensorType = -1;
		countDownTime = 30;
		String[] eventPara = msg.trim().split(" ");
		if (eventPara[0].startsWith("EVENT")) {
			if (eventPara.length == 2) {
				if (eventPara[1].startsWith("SENSOR")) {
					String[] para = eventPara[1].split(":");
					// A sensor event looks like "SENSOR:no:payload"; an index that fails
					// isSensorIndex drops the whole event.
					no = Integer.parseInt(para[1]);
					if (!isSensorIndex(no)) {
						HBMainSv.logd("ERROR - sensor number out of range:" + no);
						return;
					}
					if (para[2].startsWith("LINK_FAIL")) {
						HBMainSv.dbase.sensor.Status[no] &= ~DBase.SensorDataBase.sensorLinked;			// set failure status
						HBMainSv.dbase.sensor.IntervalTimer[no] = HBMainSv.TimeToResetMaster;	// reset alive timer
					} else if (para[2].startsWith("BATT_LOW")) {
						HBMainSv.dbase.sensor.Status[no] |= DBase.SensorDataBase.sensorStatusBattLow;				// set low battery status
						HBMainSv.dbase.sensor.IntervalTimer[no] = 0;			// Reset alive timer
					} else if (para[2].startsWith("FLAGS")) {
						// Payload "FLAGS:T,F" sets sound on and keikai off for the sensor.
						String[] flags = para[3].split(",");
						if (flags[0].equals("T")) {
							HBMainSv.dbase.sensor.sound[no] = true;
						} else {
							HBMainSv.dbase.sensor.sound[no] = false;
						}
						if (flags[1].equals("T")) {
							HBMainSv.dbase.sensor.KeikaiMode[no] = true;
						} else {
							HBMainSv.dbase.sensor.KeikaiMode[no] = false;
						}
					} else {
						// Full status payload is "type,status,sound,keikai,rssi" with type and
						// status in hex: "1A,FF,T,F,-60" gives type 26, status 0xFF masked by 0xCF
						// to 0xCF before the registered and linked bits are added, sound on,
						// keikai off and RSSI -60.
						HBMainSv.dbase.sensor.IntervalTimer[no] = 0;
						String[] stat = para[2].split(",");
						// Reset Sensor status
						HBMainSv.dbase.sensor.Type[no] = Integer.parseInt(stat[0], 16);
						// 0xCF clears bits 4 and 5 (0x30) of the reported status; the registered
						// and linked bits are then set from the database constants.
						HBMainSv.dbase.sensor.Status[no] = Integer.parseInt(stat[1], 16) & 0xCF;
						HBMainSv.dbase.sensor.Status[no] |= DBase.SensorDataBase.sensorRegistered | DBase.SensorDataBase.sensorLinked;				// reset abnormal status
						HBMainSv.dbase.sensor.sound[no] = false;
						if (stat[2].startsWith("T")) {
							HBMainSv.dbase.sensor.sound[no] = true;
						}
						HBMainSv.dbase.sensor.KeikaiMode[no] = false;
						if (stat[3].startsWith("T")) {
							HBMainSv.dbase.sensor.KeikaiMode[no] = true;
						}
						recvRSSI = Integer.parseInt(stat[4]);
						HBMainSv.sensorRssi.setRssiValue(no, recvRSSI);
						HBMainSv.sensorRssi.setRssiValue2(no, recvRSSI);
					}
					// Every valid sensor event, whatever its payload, marks a change and triggers
					// the voice notification for that sensor.
					HBMainSv.changeFl = true;
					HBMainSv.changedSensNumber = no;
					HBMainSv.main.setVoiceNotification(no);
				} else if (eventPara[1].startsWith("REMOTE")) {
					String[] res = eventPara[1].split(":");
					// Payload "REMOTE:2,KEIKAI" switches via setOdekake and "REMOTE:2,KAIJO" via
					// setZaitaku; with no mode part nothing changes.
					String[] opmode = res[1].split(",");
					// remote number must be numeric
					Integer.parseInt(opmode[0]);
					if (opmode.length != 1) {
						if (opmode[1].startsWith("KEIKAI")) {
							HBMainSv.main.setOdekake();
						} else if (opmode[1].startsWith("KAIJO")) {
							HBMainSv.main.setZaitaku();
						}
					}
				} else if (eventPara[1].startsWith("MODE")) {
					String[] para = eventPara[1].split(":");
					// If the mode matches neither string, opmode keeps its previous value and that
					// value still decides the call below.
					if (para[1].equals(MHxx.opmodestr[0])) {
						HBMainSv.opmode = 0;
					}
					if (para[1].equals(MHxx.opmodestr[1])) {
						HBMainSv.opmode = 1;
					}
					HBMainSv.logd("GET_OPMODE:->" + HBMainSv.opmode);

					if (HBMainSv.opmode==0) {
						HBMainSv.main.setZaitaku();
					} else {
						HBMainSv.main.setOdekake();
					}
				} else if (eventPara[1].startsWith("ALARM")) {
					no = Integer.parseInt(eventPara[1].split(":")[1]);
					// Alarm numbers 0 and 1 are door-lock alarms; any other number is treated as a
					// sensor index.
					switch(no) {
					case 0:
						// enable new alert messages (first door lock)
				    	HBMainSv.setSoundPlay(no, HBMainSv._SoundType.SOUND_DOOR_0_UNLOCK, true);
				    	break;
					case 1:
						// enable new alert messages (second door lock)
				    	HBMainSv.setSoundPlay(no, HBMainSv._SoundType.SOUND_DOOR_1_UNLOCK, true);
				    	break;
					default:
						if (!isSensorIndex(no)) {
							HBMainSv.logd("ERROR - sensor number out of range:" + no);
							break;
						}
						// && binds tighter than ||, so a stand-alone crescent sensor always plays,
						// while a paired crescent plays only when the next sensor is a window with
						// the magnet bit clear.
						if (HBMainSv.dbase.sensor.Type[no] == HBMainSv._Sensor_Type.ST_CRESCENT_ALONE.ordinal() || HBMainSv.dbase.sensor.Type[no] == HBMainSv._Sensor_Type.ST_CRESCENT.ordinal() && isSensorIndex(no + 1) && HBMainSv.dbase.sensor.Type[no + 1] == HBMainSv._Sensor_Type.ST_WINDOW.ordinal() && (HBMainSv.dbase.sensor.Status[no+1] & DBase.SensorDataBase.sensorStatusMagnet) == 0) {
							// window close:0, open:1
					    	HBMainSv.setSoundPlay(no, HBMainSv._SoundType.SOUND_WINDOW_UNLOCK, true);
						} 
						if (HBMainSv.dbase.sensor.Type[no] == HBMainSv._Sensor_Type.ST_WINDOW_ALONE.ordinal()) {
					    	HBMainSv.setSoundPlay(no, HBMainSv._SoundType.SOUND_WINDOW_OPEN, true);
						} 
						if (HBMainSv.dbase.sensor.Type[no] == HBMainSv._Sensor_Type.ST_DOOR.ordinal()) {
					    	HBMainSv.setSoundPlay(no, HBMainSv._SoundType.SOUND_DOOR_UNLOCK, true);
						}
						break;
					}
				} else if (eventPara[1].startsWith("BUTTON")) {
					String[] para = eventPara[1].split(":");
					// Button 0 plays the report sound, 1 stops all sounds, 2 and 3 turn the buzzer
					// on and off and save that setting; the speaker display is refreshed after any
					// button.
					if (para[1].startsWith("0")) {
						HBMainSv.setSoundReport();
					} else if (para[1].startsWith("1")) {
						// Stop Report Sound
						HBMainSv.setSoundPlayStopAll();
					} else if (para[1].startsWith("2")) {
						HBMainSv.dbase.barrier.setbIsSuppressBuzzerFlag("F");
						HBMainSv.dbase.barrier.saveProp(null);
						HBMainSv.soundON = true;
					} else if (para[1].startsWith("3")) {
						HBMainSv.dbase.barrier.setbIsSuppressBuzzerFlag("T");
						HBMainSv.dbase.barrier.saveProp(null);
						HBMainSv.soundON = false;
					}
					// speaker button status
					HBMainSv.main.setSpeaker();
				}
			}
		} else if (eventPara[0].startsWith("REGIST")) {
			// REGIST messages need a second field; a bare "REGIST" throws
			// ArrayIndexOutOfBoundsException.
			if (eventPara[1].startsWith("SENSOR")) {
				String[] para = eventPara[1].split(":");
				sensorNumber = Integer.parseInt(para[1]);
				if (para[2].startsWith("DONE")) {
					// DONE counts only for the sensor number currently being registered; a DONE
					// for another number leaves RegistDoneFl false from the reset above.
					if (sensorNumber == HBMainSv.sensorRegNum) {
						RegistDoneFl = true;
						RegistTypeErrorFl = false;
					}
				} else if (para[2].startsWith("TIMEOUT")) {
					// Timeout and type error both end the countdown at 0; only the type error sets
					// RegistTypeErrorFl.
					countDownTime = 0;
					RegistDoneFl = false;
					RegistTypeErrorFl = false;
				} else if (para[2].startsWith("TYPE_ERROR")) {
					countDownTime = 0;
					RegistDoneFl = false;
					RegistTypeErrorFl = true;
				}
			} else if (eventPara[1].startsWith("REMOCON")) {
				String[] para = eventPara[1].split(":");
				remoteNumber = Integer.parseInt(para[1]);
				if (para[2].startsWith("DONE")) {
					RegistDoneFl = true;
				} else if (para[2].startsWith("TIMEOUT")) {
					countDownTime = 0;
					RegistDoneFl = false;
				}
			} else if (eventPara[1].startsWith("TIMER")) {
				String[] para = eventPara[1].split(":");
				// "REGIST TIMER:12" sets countDownTime to 12; any other message puts it back to
				// 30.
				countDownTime = Integer.parseInt(para[1]);
			}
		} else if (eventPara[0].startsWith("MAIL")) {
			if (eventPara[1].startsWith("TEST")) {
				String format = null;
				if (eventPara[3].startsWith("HTML")) {
					format = eventPara[3];
				} else if (eventPara[3].startsWith("TEXT")) {
					format = eventPara[3];
				}
				// The fifth field looks like "KEY=00"; 00 selects alert number 18 (send test), any
				// other value 19 (receive test).
				if (eventPara[4].split("=")[1].equals("00")) {
					HBMainSv.altNumber = 18;	// On test send
				} else {
					HBMainSv.altNumber = 19;	// On test receive
				}
			}
		} else if (eventPara[0].startsWith("RSSI")) {
			// "RSSI:a,b,c" fills Channel.Rssi from the start, stopping at the shorter of the two
			// lists.
			String[] para = eventPara[0].split(":");
			String[] tmp_rssi = para[1].split(",");
			if (tmp_rssi != null) {
				for (int r=0; r<tmp_rssi.length && r<Channel.Rssi.length; r++) {
					Channel.Rssi[r] = Integer.parseInt(tmp_rssi[r]);
				}
			}
		}
	}

	/**
	 * The index must fit all five sensor arrays, so every write in mh0xEventProcess is in range
	 * even if their lengths differ.
	 */
	private static boolean isSensorIndex(int no) {
		return no >= 0
				&& no < HBMainSv.dbase.sensor.Status.length
				&& no < HBMainSv.dbase.sensor.IntervalTimer.length
				&& no < HBMainSv.dbase.sensor.Type.length
				&& no < HBMainSv.dbase.sensor.sound.length
				&& no < HBMainSv.dbase.sensor.KeikaiMode.length;
	}
	
	// 最新のセンサ/リモコン登録や削除などを通知する変数値取得
	public boolean isMh0xRegistTypeError() {
		return RegistTypeErrorFl;
	}
	
	public boolean isMh0xRegistDone() {
		return RegistDoneFl;
	}
	
	public boolean isMh0xDeleteDone () {
		return DeleteDoneFl;
	}
	
	public int getSetSensorID() {
		return sensorNumber;
	}
	
	public int getCountDownTime() {
		return countDownTime;
	}

    /**
     * Returns -1 for an index outside the Type array.
     */
    public int getSensorType(int sn) {
    	int sensorType = -1;
    	if (sn >= 0 && sn < HBMainSv.dbase.sensor.Type.length) {
    		sensorType = HBMainSv.dbase.sensor.Type[sn];
    	}
		return sensorType;
	}
	
	/**
	 * Fills only the first 4 of the 8 sound bytes; they are zeroed while the mainWatching bit of
	 * mainStatus is clear, otherwise copied from the sensor database.
	 */
	public void setSoundBytes() {
		int i;
		if ((HBMainSv.mainStatus & DBase.mainWatching) == 0) {
			for (i=0; i<4; i++) {
				sound[i] = 0;
			}
			return;
		}
		
		byte[] res = HBMainSv.dbase.sensor.getSoundBytes();
		for (i=0; i<4; i++) {
			sound[i] = res[i];
		}
	}
	
	public int getSetRemoteID() {
		return remoteNumber;
	}

	/**
	 * process UDP packet data received from MH0x
	 * @param data received from UDP port
	 */
	public void doUdpEventProcess(String res) {
		ev = res;
		String[] resStr = ev.trim().split(":");
		if (resStr.length == 3 && mhxx != null) {
			if (resStr[1].equals("EVENT")) {
				int k = HBMainSv.selNode;
				// Text after the first CRLF is dropped before parsing; a non-numeric counter
				// throws NumberFormatException.
				int tmp_count = Integer.valueOf(resStr[2].split("\r\n")[0].trim());
				if (mhxx[k].getIp().equals(udpEventIn.getClientAddr())) {
					if (tmp_count != mhxx[k].udpeventcounter) {
						eventcnt = 0;				// Reset delay count
						int tmp_current = tmp_count;
						int tmp_previous = mhxx[k].udpeventcounter;
						// Counters run 1 to 99 and wrap to 1, skipping 0: after 99 the expected
						// next is 1, so 99 then 1 is not an error, while 5 then 7 expects 6 and
						// reports a counter error with previous 6 and current 7.
						if (tmp_previous == 99) tmp_previous = 1; // 0 is exception number
						else tmp_previous++;
						// A stored counter of 0 means no event was seen yet, so the first counter
						// is accepted without a gap check.
						if (tmp_previous != tmp_current && mhxx[k].udpeventcounter != 0) {
							HBMainSv.counterError =true;		// Notify error
							HBMainSv.previousNumber = tmp_previous;
							HBMainSv.counterNumber  = tmp_current;
						} else {
							HBMainSv.counterError =false;
						}
						mhxx[k].udpeventcounter = tmp_count;
						receiveEvent(k);
						HBMainSv.logd(res.trim() + " " + eventcnt);
					} else {
						eventcnt++;
						HBMainSv.logd(res.trim() + " " + eventcnt);
					}
				}
			}
		}
	}
	
	/**
	 * num must be a valid index into receiveEventFlag, which has one entry per device from
	 * makeMhxx.
	 */
	static public void receiveEvent(int num) {
		receiveEventFlag[num] = true;
	}
	
	/**
	 * MH0x UDP Event Port Open
	 * 
	 */
	public void openUdpEventPort() {
		// Starts a listener thread when none exists, keeps one that is still listening, and
		// replaces one that has stopped; an IOException from the socket constructor is only
		// logged.
		try {
			if(udpEventIn ==null){
				udpEventIn = new EventInSocket(this);
				new Thread(udpEventIn).start();
				HBMainSv.logd("CtrlMh0x - Opened EventInSocket()");
			} else if (udpEventIn.isListen()) {
				HBMainSv.logd("CtrlMh0x - EventInSocket() is still listening");
			} else {
				HBMainSv.logd("CtrlMh0x - Already closed EventInSocket()");
				udpEventIn = null;
				HBMainSv.logd("CtrlMh0x - udpEventIn = null");
				udpEventIn = new EventInSocket(this);
				new Thread(udpEventIn).start();
				HBMainSv.logd("CtrlMh0x - Opened EventInSocket():");
			}
		} catch (IOException e) {
			HBMainSv.logd("ERROR - EventInSocket():" + e);
		}
	}
	
	/**
	 * Only stops a listening socket; the reference is kept, so openUdpEventPort later sees it as
	 * closed and replaces it.
	 */
	public void closeUdpEventPort() {
		if (udpEventIn != null) {
			if (udpEventIn.isListen()) {
				udpEventIn.stop();
			}
		}
	}
	
	public boolean setMh0xMailTxTest(int node) {
		return doCommand(node, CmdType.SET_MAIL_TX);
	}

	public boolean setMh0xMailRxTest(int node) {
		return doCommand(node, CmdType.SET_MAIL_RX);
	}

	public boolean setMh0xLED(int node, int num) {
		return doCommand(node, CmdType.SET_LED, num);
	}

	public boolean setMh0xBUZZ(int node, int num) {
		return doCommand(node, CmdType.SET_BUZZ, num);
	}

	public boolean setMh0xBUZZ(int node, boolean b) {
		return doCommand(node, CmdType.SET_BUZZ, b?"T":"F");
	}

	/**
	 * num must be a valid index into the sensor Status array; no range check is done here.
	 */
	public boolean chkStatusVib(int num) {
		if ((HBMainSv.dbase.sensor.Status[num] & DBase.SensorDataBase.sensorStatusVib) != 0) {
			return true;
		}
		return false;
	}
	
	public boolean chkStatusMag(int num) {
		if ((HBMainSv.dbase.sensor.Status[num] & DBase.SensorDataBase.sensorStatusMagnet) != 0) {
			return true;
		}
		return false;
	}

	public boolean setMh0xGetStatus(int node) {
		return doCommand(node, CmdType.GET_STAUS_SENSORS);
	}

	public boolean setMh0xGetEvent(int node) {
		return doCommand(node, CmdType.GET_EV);
	}

}
