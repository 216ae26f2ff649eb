/*
 * Holds the state of one controlled device, reached by its IP address, and runs a one-at-a-time
 * text command exchange with it. outCmd claims the single command slot (cmdType) under this
 * object's lock. It builds the command text from the type plus the sensorNum or mess values set
 * beforehand, and hands it to a CmdOutSocket thread on port 7577. doAfterResponse takes the reply
 * text, parses it according to the claimed type into fields here and into shared HBMainSv state,
 * then sets recvResp and frees the slot. doErrorProcess frees the slot on failure and resets the
 * global connection flags. Event lines from GET EV replies go into a small FIFO queue.
 */
package jp.co.welmerel.hbmoni.add;

import java.io.IOException;

import jp.co.welmerel.hbmoni.add.CtrlMh0x.CmdType;
import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;

/*-----------------------------------------------------------------
 * 制御対象機器　MH0X　情報保持用のクラス
 *-----------------------------------------------------------------*/
public class MHxx {
	/**
	 * Every command connection goes to this port; only the event port differs per instance.
	 */
	private static final int cmdPortFinal = 7577;
	public static final int udpeventPortFinal = 30388;
	/**
	 * Indexed by interval, which comes straight from an INTERVAL: reply line, so only values 0 to
	 * 3 map to text.
	 */
	private static String[] intervalstr = {"2min","10min","30min","60min"};
	/**
	 * Index 0 and 1 are the texts matched in a GET OPMODE reply and map to opmode 0 and 1.
	 */
	public	static String[] opmodestr = {"KAIJO","KEIKAI"};
	/**
	 * Indexed by mailmode from a MAILMODE: reply line, so only values 0 to 2 map to text.
	 */
	private static String[] mailmodestr = {"AUTO","OFF","ON"};

	public int 	udpeventcounter=0;
	/**
	 * These four are filled from the MODULE: and BUILD: or VER: lines of GET PROPERTY and GET VER
	 * replies.
	 */
	public String mh0xModule = "";
	public String mh0xFarmVer_M = "";
	public String mh0xBuild = "";
	public String mh0xFarmVer = "";

	/*----------------------------------------------------------------
	 *  キューイングクラス
	 *----------------------------------------------------------------*/
	public class EventQ {
		/**
		 * Fixed-size FIFO of event strings; ptr is both the number held and the next slot to
		 * write.
		 */
		private final int eventMax = 10;
		private String mess[] = null;
		private int	ptr = 0;

		public EventQ () {
			mess = new String[eventMax];

			for ( int i = 0 ; i < eventMax ; i++ ) {
				mess[i] = new String();
				mess[i] = "";
			}
		}

		/**
		 * When ptr reaches 9 the oldest entry is dropped first. Example: with ptr 9, popQ shifts
		 * down and ptr becomes 8, the new string goes to slot 8, and ptr is 9 again. So at most
		 * nine entries are ever held.
		 */
		public void pushQ(String mess) {
			if ( ptr >= (eventMax-1) ) popQ();
			this.mess[ptr] = mess;
			ptr++;
		}

		/**
		 * Moves every entry down one slot, discarding slot 0, blanks the last slot and lowers the
		 * count.
		 */
		public void popQ() {
			for ( int i = 0 ; i < (eventMax-1) ;i++) {
				this.mess[i] = mess[i+1];
			}
			this.mess[eventMax-1] = "";
			this.ptr--;
		}

		public int getPtr() {
			return ptr;
		}

		/**
		 * Peeks at the oldest entry without removing it; an empty queue yields "", because the
		 * constructor and popQ fill unused slots with it.
		 */
		public String getMess() {
			return mess[0];
		}

	}

	/**
	 * Advertised to the device in the NOTIFY PORT command.
	 */
	private int udpEventPort = 0;
	private String cmdResponse = "";

	/**
	 * The one outstanding command; NONE means the slot is free. It is claimed in outCmd and
	 * released in doAfterResponse or doErrorProcess.
	 */
	private CmdType cmdType = CmdType.NONE;

	private int number = -1;

	private int 	opmode = 0;
	private int 	mailmode = 0;
	private int		channel = 0;
	private int		interval = 0;
	private String  keikai;
	private String sound;
	private boolean channelExtend = false;
	private boolean checkFlag = false;
	private int qroup = 0;
	private int mimamori = 0;


	private int debugFlag = 0;
	private String debugFlagStr  = "";

	public  EventQ event=null;

	private String fileName="";
	private boolean readFileError=false;
	/**
	 * Cleared by outCmd, set by doAfterResponse; read through isRecvResp.
	 */
	private boolean	recvResp = false;


	public	CmdOutSocket	cmdOut=null;
	private	Notify		notify = new Notify();
	public	EventQ		udpevent =null;

	/**
	 * sensorNum and mess are inputs for the next outCmd and must be set before it is called.
	 */
	private	int			sensorNum = 0;
	private	String		mess = "";

	private String ip = "";
	private String model = "";
	private String mac = "";
	private String owner = "0.0.0.0";

	/**
	 * evport becomes the port sent in NOTIFY PORT.
	 */
	public MHxx(int evport) {
		super();
		event = new EventQ();
		udpEventPort = evport;
	}

	public void setNumber(int num) {
		number = num;
	}

	public boolean isReadFileError() {
		return readFileError;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Does nothing until an address is set; an IOException from socket creation is ignored.
	 */
	public void sendNotify() {
		if ( this.ip.length() == 0 )
			return;

		try {
			notify.sendNotify(this.ip);
		} catch (IOException e) {
		}
	}

	public void setNum(int num) {
		this.sensorNum = num;
	}

	public int getNum() {
		return sensorNum;
	}

	public void setMess(String mess) {
		this.mess = mess;
	}
	
	public String getMess() {
		return this.mess;
	}

	/**
	 * True only when no command is outstanding and either a reply was parsed or the global error
	 * flag is set. This lets a poller stop waiting on both success and failure.
	 */
	public boolean isRecvResp() {
		synchronized (this) {
			if ( this.cmdType == CmdType.NONE && (HBMainSv.mh0xErrorFlag || recvResp) )
				return true;
			else
				return false;
		}
	}

	public String getCmdResp() {
		return this.cmdResponse;
	}
	/*********************************************************
	 * コマンドの実行
	 *********************************************************/
	public boolean outCmd(CmdType type) {
		// Cleared before any check, so these reset even when the call then returns false.
		this.recvResp = false;
		this.readFileError = false;
		// With no address, nothing is sent and the slot stays free.
		if ( this.ip.length() == 0 )
			return false;

		String cmd = "";
		// The check and the claim are one step on this object, so only one command is outstanding.
		synchronized (this) {
			if ( this.cmdType != CmdType.NONE )
				return false;
			this.cmdType = type;
		}

		// Arguments come from fields set earlier. Example: sensorNum 3 and mess "1" give "SET
		// FLAGS:SENSOR:3;1".
		switch(type) {
		case NOTIFY_PORT:
			cmd = "NOTIFY PORT:" + this.udpEventPort;
			break;
		case NOTIFY_PORT_CLOSE:
			cmd = "NOTIFY PORT:CLOSE";
			break;
		case GET_OWNER:
			cmd = "GET OWNER";
			break;
		case SET_OWNER:
			cmd = "SET OWNER";
			break;
		case GET_DBASE_SENSOR:
			cmd = "GET DBASE:SENSOR";
			break;
		case GET_STAUS_SENSORS:
			cmd = "GET STATUS:SENSORS";
			break;
		case SET_REGIST_SENSOR:
			cmd = "SET REGIST:SENSOR:" + mess;
			break;
		case SET_REGIST_CANCEL:
			cmd = "SET REGIST:CANCEL";
			break;
		case SET_DELETE_SENSOR:
			cmd = "SET DELETE:SENSOR:" + sensorNum;
			break;
		case SET_REGIST_REMOTE:
			cmd = "SET REGIST:REMOTE:" + mess;
			break;
		case SET_DELETE_REMOTE:
			cmd = "SET DELETE:REMOTE:" + sensorNum;
			break;
		case SET_FLAGS_SENSOR:
			cmd = "SET FLAGS:SENSOR:" + sensorNum + ";" +mess;
			break;
		case SET_OPMODE:
			cmd = "SET OPMODE:" + mess;
			break;
		case GET_OPMODE:
			cmd = "GET OPMODE";
			break;
		case SET_RF_RESET:
			cmd = "SET RF:RESET";
			break;
		case SET_SCAN:
			cmd = "SET SCAN:"+mess;
			break;
		case GET_PROPERTY:
			cmd = "GET PROPERTY";
			break;
		case MASTERRESET:
			cmd ="MASTERRESET";
			break;
		case SET_MAIL_TX:
			cmd = "SET MAIL:TX";
			break;
		case SET_MAIL_RX:
			cmd = "SET MAIL:RX";
			break;
		case GET_VER:
			cmd = "GET VER";
			break;
		case GET_EV:
			cmd = "GET EV";
			break;
		case SET_LED:
			cmd = "SET LED:"+sensorNum;
			break;
		case SET_BUZZ:
			// Number 9 is sent as itself, any other number sends mess instead. sensorNum is then
			// set to -1, so a later BUZZ without setNum sends mess.
			if ( sensorNum == 9 )
				cmd = "SET BUZZ:"+sensorNum;
			else
				cmd = "SET BUZZ:"+mess;
			sensorNum = -1;
			break;
		case NONE:
		default:
			break;
		}

		HBMainSv.logd( "CMD->To:" + this.ip + ":" + cmd );
		// The exchange runs on its own thread; outCmd returns at once, and callers see the outcome
		// through isRecvResp and getCmdResp.
		cmdOut = new CmdOutSocket( this, this.ip, cmdPortFinal, cmd );
		new Thread(cmdOut).start();

		return true;
	}

	/**
	 * Parses the reply by the type claimed in outCmd. recvResp is set and the slot freed only
	 * after parsing, so isRecvResp turns true only once the results are stored.
	 */
	public void doAfterResponse(String res) {
		this.cmdResponse = res;

		switch ( this.cmdType ) {
		case NOTIFY_PORT:
			break;
		case NOTIFY_PORT_CLOSE:
			// owner is reset only on the exact reply PORT:CLOSE.
			if ( cmdResponse.trim().equals("PORT:CLOSE") ) {
				owner = "0.0.0.0";
			}
			break;
		case GET_OWNER:
		case SET_OWNER:
		{
			// A reply of the form OWNER:x stores x. If x equals this host's IP, the connection is
			// marked up and break skips the warning; any other owner is logged.
			String[] resStr = cmdResponse.trim().split(":");
			do {
				if ( resStr.length == 2 ) {
					if ( resStr[0].equals("OWNER") ) {
						owner = resStr[1].trim();
						if ( HBMainSv.hostIP.equals(owner) ) {
							HBMainSv.mh0xConnectionFlag = true;
							break;
						}
						HBMainSv.loge("WARNING - Target is already connected to " + owner);
					}
				}
       	 	}while(false);
		}
            break;
		case GET_DBASE_SENSOR:
			break;
		case GET_STAUS_SENSORS:
		{
			// The reply must be KEY:list, with exactly RegistSensorMax hex values, or it is
			// ignored. If any value has the linked bit, every status takes the whole low byte.
			// Otherwise only low nibbles merge: old 0x25 with "03" gives 0x27, and with "00" gives
			// 0x20.
			String[] resStr = cmdResponse.trim().split(":");
			do {
				if ( resStr.length == 2 ) {
					Boolean linkedFlag = false;
					resStr = resStr[1].trim().split(",");
					if ( resStr.length == HBMainSv.RegistSensorMax ) {
						for ( int num = 0 ; num < resStr.length ; num++ ) {
							if ( (Integer.parseInt(resStr[num],16) & DBase.SensorDataBase.sensorLinked ) != 0 )
								linkedFlag = true;
						}

						for ( int num = 0 ; num < resStr.length ; num++ ) {
							if ( linkedFlag ) {
                                HBMainSv.dbase.sensor.Status[num] = Integer.parseInt(resStr[num],16) & 0xff;
							}
                            else {
                            	int	oldNibble =( HBMainSv.dbase.sensor.Status[num] & 0x0f );
                            	int newNibble = ( Integer.parseInt(resStr[num],16) & 0x0f );
                            	if ( newNibble == 0 ) {
                                    HBMainSv.dbase.sensor.Status[num] &= ~(oldNibble & 0x0f);
                            	}
                            	else {
                                    HBMainSv.dbase.sensor.Status[num] |= newNibble & 0x0f;
                            	}
                            }
						}
						// Raised only when the list length matched and the statuses were written.
						HBMainSv.changeFl = true;
					}
				}
			}while(false);
		}
		break;
		case SET_REGIST_SENSOR:
			break;
		case SET_REGIST_CANCEL:
			break;
		case SET_DELETE_SENSOR:
		case SET_DELETE_REMOTE:
		{
			String[] resStr = cmdResponse.trim().split(":");
			// "DELETE:SENSOR:n" stores n in sensorNumber, "DELETE:REMOTE:n" in remoteNumber, and
			// both mark the delete as done.
			do {
				// Replies of any other shape leave DeleteDoneFl unset.
				if ( resStr.length == 3 ) {
					if ( resStr[0].equals("DELETE") ) {
						if ( resStr[1].equals("SENSOR") ) {
							HBMainSv.ctrlMh0x.sensorNumber = Integer.parseInt(resStr[2]);
						}
						if ( resStr[1].equals("REMOTE") ) {
							HBMainSv.ctrlMh0x.remoteNumber = Integer.parseInt(resStr[2]);
						}
						CtrlMh0x.DeleteDoneFl = true;
					}
				}
			}while(false);
		}
		break;
		case SET_MAIL_TX:
		{
			String[] resStr = cmdResponse.trim().split(":");
			do {
				// Only in the SET2_MEMBER plane does a three-part reply ending in FAIL set
				// altNumber to 19.
				if (HBMainSv.plane ==  HBMainSv.PlaneType.SET2_MEMBER) {
					if ( resStr.length != 2 ) {
						if ( resStr.length == 3 ) {
							if ( resStr[2].equals("FAIL") ) {
								HBMainSv.altNumber = 19;
							}
						}
					}
				}
			}while(false);
		}
		break;
		case SET_MAIL_RX:
		{
			String[] resStr = cmdResponse.trim().split(":");
			do {
				if ( resStr.length != 2 ) {
					if ( resStr.length == 3 ) {
						if ( resStr[2].equals("FAIL") ) {
						}
					}
				}
			}while(false);
		}
		break;
		case SET_OPMODE:
			break;
		case GET_OPMODE:
		{
			String[] resStr = cmdResponse.trim().split(":");
			do {
				// KAIJO gives 0 and KEIKAI gives 1. Any other value keeps the previous opmode but
				// still copies it to HBMainSv and switches the main screen mode.
				if ( resStr.length == 2 ) {
					if ( resStr[0].equals("OPMODE") ) {
						if ( resStr[1].equals(opmodestr[0]) ) {
							opmode =0;
						}
						if ( resStr[1].equals(opmodestr[1])) {
							opmode = 1;
						}
						HBMainSv.logd("GET_OPMODE:->" +this.opmode);
						HBMainSv.opmode = this.opmode;
						if ( HBMainSv.opmode == 0 )
							HBMainSv.main.setZaitaku();
						else
							HBMainSv.main.setOdekake();
					}
				}
			}while(false);
		}
		break;
		case SET_RF_RESET:
			break;
		case SET_FLAGS_SENSOR:
			break;
		case SET_SCAN:
			break;
		case GET_PROPERTY:
		{
			// The reply is CRLF-separated KEY:value lines, matched by prefix; unknown lines are
			// skipped. The BUILD firmware version is the fifth space-separated word minus its
			// first character, and the MODULE version is the second word minus its first
			// character.
			String[] resStr = cmdResponse.split("\r\n");

			for ( int i = 0 ; i < resStr.length ; i++ ) {
				if ( resStr[i].length() >= 6 && resStr[i].substring(0,6).equals("BUILD:") ) {
					mh0xBuild = resStr[i].substring(6);
					mh0xFarmVer = resStr[i].split(" ")[4].substring(1);
					continue;
				}

				if ( resStr[i].length() >= 7 && resStr[i].substring(0,7).equals("MODULE:") ) {
					mh0xModule = resStr[i].substring(7);
					mh0xFarmVer_M = resStr[i].split(" ")[1].substring(1);
					continue;
				}

				if ( resStr[i].length() >= 8 && resStr[i].substring(0,8).equals("CHANNEL:") ) {
					this.channel = Integer.parseInt(resStr[i].substring(8));
					continue;
				}

				if ( resStr[i].length() >= 7 && resStr[i].substring(0,7).equals("OPMODE:") ) {
					// Here opmode arrives as a number. The main screen mode is switched, but
					// HBMainSv.opmode is not updated, unlike in the GET OPMODE case.
					this.opmode = Integer.parseInt(resStr[i].substring(7));
	    			if ( this.opmode == 0 )
						HBMainSv.main.setZaitaku();
	    			else
						HBMainSv.main.setOdekake();
					continue;
				}

				if ( resStr[i].length() >= 9 && resStr[i].substring(0,9).equals("MAILMODE:") ) {
					this.mailmode = Integer.parseInt( resStr[i].substring(9) );
					continue;
				}

				if ( resStr[i].length() >= 9 && resStr[i].substring(0,9).equals("INTERVAL:") ) {
					this.interval = Integer.parseInt(resStr[i].substring(9));
					continue;
				}

				if ( resStr[i].length() >= 6 && resStr[i].substring(0,6).equals("GROUP:") ) {
					this.qroup = Integer.parseInt(resStr[i].substring(6));
					continue;
				}

				if ( resStr[i].length() >= 9 && resStr[i].substring(0,9).equals("MIMAMORI:") ) {
					this.mimamori = Integer.parseInt(resStr[i].substring(9));
					continue;
				}

				if ( resStr[i].length() >= 6 && resStr[i].substring(0,6).equals("CHNUM:") ) {
					// Only the value EXT means extended channels; anything else clears the flag.
					if ( resStr[i].substring(6).equals("EXT") ) {
						this.channelExtend = true;
					}
					else {
						this.channelExtend = false;
					}
					continue;
				}

				if ( resStr[i].length() >= 6 && resStr[i].substring(0,6).equals("DFLAG:") ) {
					this.debugFlagStr = resStr[i].substring(6);
					this.debugFlag = Integer.parseInt(this.debugFlagStr);
					continue;
				}

				if ( resStr[i].length() >= 6 && resStr[i].substring(0,6).equals("CHECK:") ) {
					// Only T sets the check flag; any other value clears it.
					if ( resStr[i].substring(6).equals("T") ) {
						this.checkFlag = true;
					}
					else {
						this.checkFlag = false;
					}
					continue;
				}
			}
		}
		break;
		case GET_VER:
		{
			// Like GET PROPERTY, but the build line has the prefix VER:, and build and module are
			// also copied into HBMainSv.
			String[] resStr = cmdResponse.split("\r\n");

			for ( int i = 0 ; i < resStr.length ; i++ ) {
				if ( resStr[i].length() < 4 ) continue;

				if ( resStr[i].substring(0,4).equals("VER:") ) {
					mh0xBuild = resStr[i].substring(4);
					mh0xFarmVer = resStr[i].split(" ")[4].substring(1);

					HBMainSv.build = mh0xBuild;
					continue;
				}

				// The length check comes before substring(0, 7) so that short lines are skipped
				// instead of throwing.
				if ( resStr[i].length() < 7 ) continue;
				if ( resStr[i].substring(0, 7).equals("MODULE:") ) {
					mh0xModule = resStr[i].substring(7);
					mh0xFarmVer_M = resStr[i].split(" ")[1].substring(1);
					HBMainSv.module = mh0xModule;
					continue;
				}
			}
		}
		break;
		case GET_EV:
		{
			// The first line is NUMBER:n, and up to n event lines follow. The loop stops at n or
			// at the end of the reply, so NUMBER:3 with two lines after it queues two events.
			String[] resStr = cmdResponse.split("\r\n");

			String[] evNum = resStr[0].split(":");

			if ( evNum.length >= 2 && evNum[0].equals("NUMBER") ) {
				int eventNumber = Integer.parseInt(evNum[1]);

				for ( int i = 0 ; i < eventNumber && (i+1) < resStr.length ; i++ ) {
					doEventProcess(resStr[i+1]);
				}
			}
		}
		break;
		case SET_LED:
			break;
		case SET_BUZZ:
			break;
		case MASTERRESET:
			break;
		case NONE:
		default:
			break;
		}

		HBMainSv.logd("RES " + cmdResponse +"\r\n" );

		// Set before the slot is freed, so a poller that sees a free slot also sees the response
		// flag.
		this.recvResp = true;

		synchronized (this) {
			this.cmdType = CmdType.NONE;
		}
	}

	/*****************************************************
	 * 応答エラー時の処理
	 *****************************************************/
	public void doErrorProcess() {
		// Under the same lock as the slot, it resets the global connection and polling state so
		// that polling restarts from CONNECT. A failed SET OWNER while Wi-Fi is up also requests a
		// forced reset, and the slot is freed last.
		synchronized (this) {
			HBMainSv.mh0xErrorFlag = true;
			HBMainSv.mh0xSearchFlag = false;
			HBMainSv.mh0xConnectionFlag = false;
			HBMainSv.PollingTimerFlag = false;
			if ( HBMainSv.ctrlMh0x != null ) {
				HBMainSv.ctrlMh0x.pollingStatus = CtrlMh0x.Polling.CONNECT;
			}
			HBMainSv.isSettingFlag = false;
			HBMainSv.logd("ERROR - Response error:" + this.cmdType.toString() + ", RSSI = " + HBMainSv.main.wifi_rssi + ", Wifi:"+ (HBMainSv.wifiConnectionFlag ? "T" : "F"));
			if ( this.cmdType == CmdType.SET_OWNER ) {
				if ( HBMainSv.wifiConnectionFlag ) {
					/*****************************************************
					 * SET OWNER 失敗時は強制リセットを要求
					 *****************************************************/
					HBMainSv.strongResetMH0XFlg = true;
					HBMainSv.loge("WARNING - Set Force Reset" +"\r\n");
				}
			}
			this.cmdType = CmdType.NONE;
		}
    }

	public void setOwner(String own) {
		owner = own;
	}

	public String getOwner() {
		return this.owner;
	}

	public String getKeikai() {
		return keikai;
	}

	public String getSound() {
		return sound;
	}

	public boolean isChannelExpand() {
		return this.channelExtend;
	}

	public boolean isCheckFlag() {
		return this.checkFlag;
	}

	public int getUdpEventPort() {
		return udpEventPort;
	}

	/**
	 * Queues the event line, then records the source IP before raising the event flag.
	 */
	public void doEventProcess(String res) {
		event.pushQ(res);

		HBMainSv.mh0xEventIP = getIp();
		HBMainSv.mh0xEventFlag=true;
	}

	public String getIp() {
		return ip;
	}

	public String getModel() {
		return model;
	}

	public String getMac() {
		return mac;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setChannel(int  ch) {
		this.channel = ch;
	}

	public int getChannel() {
		return this.channel;
	}

	public int getInterval() {
		return this.interval;
	}

	/**
	 * interval indexes the table directly; a value outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getIntervalStr() {

		return intervalstr[this.interval];
	}

	public int getOpMode() {
		return this.opmode;
	}

	/**
	 * opmode values other than 0 and 1 throw here.
	 */
	public String getOpModeStr() {
		return opmodestr[this.opmode];
	}

	public int getMailMode() {
		return this.mailmode;
	}

	/**
	 * mailmode values outside 0 to 2 throw here.
	 */
	public String getMailModeStr() {
		return mailmodestr[this.mailmode];

	}

	public int getGroup() {
		return this.qroup;
	}

	public int getMimamori() {
		return this.mimamori;
	}

	public void setDebugFlag(int flag) {
		this.debugFlag = flag;
	}

	public int getDebugFlag() {
		return this.debugFlag;
	}

	public String getDebugFlagStr() {
		return this.debugFlagStr;
	}

}
