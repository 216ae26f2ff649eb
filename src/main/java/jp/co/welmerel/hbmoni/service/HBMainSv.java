/*
 * Long-running service that keeps the app's shared state in static fields and drives it from a
 * one-second Timer. Each tick first runs networkTick on the timer thread: Wi-Fi check, gateway
 * search and connect, polling, and event dispatch. It then posts uiTick to the main looper for
 * screen refreshes, dialogs, sound pacing and mail results. onCreate loads every settings block,
 * copies the bundled sounds to the card, and starts the Mail reader and a sender thread that
 * drains the queue requestMail fills. Sensor events raise the alarm level and queue sounds, mails
 * and camera snapshots, while settings go to the gateway as config frames on a single-thread
 * executor.
 */
package jp.co.welmerel.hbmoni.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.welmerel.hbmoni.Home;
import jp.co.welmerel.hbmoni.ImageDisplay;
import jp.co.welmerel.hbmoni.SettingSystemFuncList;
import jp.co.welmerel.hbmoni.Status;
import jp.co.welmerel.hbmoni.add.CtrlMh0x;
import jp.co.welmerel.hbmoni.add.MH0xConfig;
import jp.co.welmerel.hbmoni.add.PlaySound;
import jp.co.welmerel.hbmoni.add.SettingMh0x;
import jp.co.welmerel.hbmoni.add.UpLoad;
import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.logger.ConsoleLogger;
import jp.co.welmerel.hbmoni.net.Mail;
import jp.co.welmerel.hbmoni.set1_sensor.RemoconRegist;
import jp.co.welmerel.hbmoni.set1_sensor.RssiConfirm;
import jp.co.welmerel.hbmoni.set1_sensor.SensorRegist;
import jp.co.welmerel.hbmoni.set2_mail.Remote;
import jp.co.welmerel.hbmoni.set3_system.Channel;
import jp.co.welmerel.hbmoni.set3_system.DeviceNetworkInfo;
import jp.co.welmerel.hbmoni.set3_system.DeviceSetting;
import jp.co.welmerel.hbmoni.utils.GetActiveNetworkInterfaceInfoForAndroid;
import jp.co.welmerel.hbmoni.utils.MyBroadcastReceiver;

/**
 * The main service: owns the settings data base, the gateway controller, the mail worker and the
 * camera, and drives every screen from its 1-second main timer.
 */
public class HBMainSv extends Service {

	/**
	 * The screen in front; uiTick refreshes a screen only when plane names it, and dialogContext
	 * uses it to fall back to Home.
	 */
	public enum PlaneType {
		NONE, HOME, STATUS, SETTING_FUNC, SETTING_SYSTEM_FUNC, SET_SENCOR_REGIST, SET_REMOCON_REGIST,
		SET_REGIST_CONFIRM, RSSI_CONFIRM, SET2_ACOUNT, SET2_MEMBER, SET2_REMOTE, SET3_CHANNEL,
		DEVICE_SETTING, DEVICE_INFO, NOTIFICATION_SETTING, CAMERA_SET, IMAGE_DISPLAY
	}

	public enum HomeIconMode {
		NONE, ZAITAKU, ODEKAKE, ODEKAKE_MACHI, ODEKAKE_MACHI1, ODEKAKE_MACHI3, KEIHOU, KEIHOU1, REMOTEMAIL
	}

	/**
	 * MAIN_WAIT_SET_OWNER makes networkTick return at once and has uiTick count checktimer down in
	 * waitSetOwner before it reconnects.
	 */
	public enum _MainTimerState {
		MAIN_NORMAL, MAIN_WAIT_SET_OWNER
	}

	public enum _SettingPage {
		PAGE_BASE, PAGE_SENSOR_REMOTE, PAGE_NAME_AND_MAIL, PAGE_PROGRAM_END_MARK
	}

	/** Ordinals are the gateway's sensor type codes. */
	public enum _Sensor_Type {
		ST_NONE, ST_DOOR, ST_WINDOW, ST_CRESCENT, ST_HUMAN, ST_FIRE_ALARM, ST_EMERGENCY, ST_MIMAMORI,
		ST_RISYO, ST_REMOCON, ST_REPEATER, ST_SHOCK, ST_WINDOW_ALONE, ST_CRESCENT_ALONE
	}

	/** Same codes as _Sensor_Type, under the names the mail texts use. */
	public enum SensorType {
		NONE, DOOR, WINDOW, CRESCENT, HUMAN, KASAI, EMERGENCY, MIMAMORI, RISHO, REMOCON, REPEATER,
		SHOCK, WINDOW_ALONE, CRESCENT_ALONE
	}

	public enum _SoundType {
		SOUND_NONE, SOUND_DOOR_0_UNLOCK, SOUND_DOOR_1_UNLOCK, SOUND_DOOR_UNLOCK, SOUND_WINDOW_UNLOCK,
		SOUND_WINDOW_OPEN, SOUND_REPORT
	}

	public enum MailType {
		NONE, TEST, MAIL_OSHIETE, MAIL_KEIKAI, MAIL_KAIJO, BATTERY_LOW, KEIKAI, KAIJYO, SENSOR_KEIKAI,
		SENSOR_KAIJYO, REMOCON_KEIKAI, REMOCON_KAIJYO, REMOCON_PUSHED, SHOCK_WARNIG, WINDOW_WARNIG,
		SHOCK_WINDOW_WARNIG, HUMAN_SENS_WARNING, EMERGENCY_CALL, REMOTE_ERROR, CAMERA_ON, CAMERA_OFF,
		CAMERA_IMAGE
	}

	public enum MailState {
		NONE, READING, OK, ERROR
	}

	/** Ordered so that STATE_CHANGE_5 and every later state mean an alarm. */
	public enum SensorState {
		/**
		 * alarm keeps the highest ordinal seen in warnigLevel: setSoundPlay raises STATE_CHANGE_5,
		 * a guarded sensor while armed STATE_CHANGE_6, and an emergency or fire sensor
		 * STATE_CHANGE_7.
		 */
		NOTUSED_0, STATE_CHANGE_1, STATE_CHANGE_2, STATE_CHANGE_3, STATE_CHANGE_4, STATE_CHANGE_5,
		STATE_CHANGE_6, STATE_CHANGE_7
	}

	/**
	 * Which block of the MH0xConfig a config frame carries; setMh0xDbase pairs each _SettingPage
	 * with its type and request code.
	 */
	public enum _DataType {
		DATA_APP_AND_BARRIER, DATA_SENSOR_AND_REMOTE, DATA_NAME_AND_MAIL, DATA_PROG_END_MARK
	}

	// ---- product flags ----
	public static boolean support = true;
	public static boolean cameraFunction = true;
	public static boolean updateFunction = true;
	public static boolean remoconFunction = true;
	public static boolean SEKISUI_MASK = false;
	public static boolean RF920MHZ_MODULE_VERSION = true;
	public static boolean displayLock = false;
	public static boolean slaveModeFlag = false;
	public static boolean isDebugMode = false;
	public static boolean debugMail = false;
	public static boolean debugDoSASL = false;
	public static boolean debugSmtpPort = false;
	public static String debugSmtpPortNum = "25";
	/**
	 * Milliseconds, kept as a string because MailRead puts it straight into the mail Session
	 * properties as both the connection and the read timeout.
	 */
	public static String mailBaseTimeout = "10000";
	public static String[] exclusivePackageName = {};

	// ---- application ----
	public static HBMainSv main = null;
	public static String LOGTAG = "hbmoni";
	public static String appliName = "";
	public static int appliIcon = 0;
	public static int versionCode = 0;
	public static String versionName = "";
	public static ComponentName mService = null;
	public static boolean mRunning = false;
	public static Window window = null;
	public static PowerManager powerManager = null;
	public static PowerManager.WakeLock wakelock = null;
	public static AudioManager manager = null;
	public static int period = 4;
	public static boolean landscapeFlag = false;
	public static boolean screenOn = true;

	// ---- storage paths ----
	public static String sdRoot = "";
	public static String path = "";
	public static String sdDir = "/welmerel";
	public static String sdHbRoot = "";
	public static String sdProp = "/prop";
	public static String sdImg = "/img";
	public static String sdSound = "/sound";
	public static String sdUpdate = "/update";
	public static String archivesDir = "/archives";
	public static String HbUpDateRoot = "/welmerel/hbmoni/update";
	public static String sampleImg = "sample.jpg";

	// ---- data ----
	public static DBase dbase = null;
	public static CtrlMh0x ctrlMh0x = null;
	public static MH0xConfig sendCfg = null;
	public static Camera camera = null;
	public static UpLoad ftp = null;
	public static SensorRssi sensorRssi = new SensorRssi();
	public static GetActiveNetworkInterfaceInfoForAndroid ifInfo = null;

	// ---- gateway ----
	public static final int macDataNum = 5;
	/**
	 * setMacData fills only slot 0, with selMac minus its hyphens; the other slots stay null.
	 */
	public static String[] macData_strAry = new String[macDataNum];
	/**
	 * Hyphenated MAC text, 17 characters when set. networkTick does nothing until it has that
	 * length, and reStore and the ID error dialog empty it.
	 */
	public static String selMac = "";
	public static String lastmac = null;
	public static String selPwd = "";
	/**
	 * Index into ctrlMh0x.mhxx of the gateway that settings and updates go to; gatewayIp returns
	 * null when it is out of range.
	 */
	public static int selNode = 0;
	public static String hostIP = "";
	public static String myIp = "";
	public static String build = "";
	public static String module = "";
	public static int versionOfMH01 = 0;
	public static boolean wifiConnectionFlag = false;
	public static boolean mh0xConnectionFlag = false;
	public static boolean mh0xSearchFlag = false;
	public static boolean mh0xErrorFlag = false;
	public static boolean PCHOSTIPErrorFlag = false;
	public static boolean PollingTimerFlag = false;
	public static boolean isSettingFlag = false;
	public static boolean isMh0xConnectingFlg = false;
	public static boolean strongResetMH0XFlg = false;
	public static boolean mh0xEventFlag = false;
	public static String mh0xEventIP = null;
	public static boolean udpProcessRun = false;
	public static boolean counterError = false;
	public static int previousNumber = 0;
	public static int counterNumber = 0;

	// ---- state ----
	public static PlaneType plane = PlaneType.NONE;
	public static _MainTimerState mainTimerState = _MainTimerState.MAIN_NORMAL;
	public static int altNumber = 0;
	public static int mainStatus = 0;
	public static int opmode = 0;
	public static int OdekakeWaitTimerCnt = 0;
	public static final int OdekakeWait1 = 60;
	public static final int OdekakeWait3 = 180;
	public static final int RegistSensorMax = 32;
	/**
	 * Seconds, one hour: soundTick counts each sensor's IntervalTimer up once per tick and stops
	 * at this value.
	 */
	public static final int TimeToResetMaster = 60 * 60;
	public static final int ActiveTimerValue = 10 * 60;
	public static final int RESET_COMPLETE_TIMER = 3;
	public static int checktimer = 0;
	/**
	 * checkCount is the test-mail timeout in ticks, counted down by uiTick while dialog 17 is up.
	 */
	public static final int checkTimeoutMax = 30;
	public static int checkCount = 0;
	public static int sensorRegNum = 0;
	public static int remoconRegNum = 0;
	public static boolean changeFl = false;
	public static int changedSensNumber = -1;
	/**
	 * Per-sensor bits of alarm mails already queued: 1 for an opening or other alarm, 2 for shock
	 * or human sensing, 3 for both, 64 for low battery. sendMail clears the bits Mail.eventFlag
	 * names, and only then can the same alarm mail again.
	 */
	public static int[] sensorMailEvent = new int[RegistSensorMax];
	/**
	 * soundTick copies warnigLevel here once per tick.
	 */
	public static SensorState totalLevel = SensorState.NOTUSED_0;
	public static SensorState warnigLevel = SensorState.NOTUSED_0;
	public static boolean programEndFlag = false;
	public static boolean shutdownFlag = false;
	public static boolean reStoreFunction = true;
	/**
	 * Set by reStore; from then on showALTDialog shows dialog 13 whatever altNumber says,
	 * networkTick stops searching, and its OK ends the program.
	 */
	public static boolean reStoreDone = false;
	public static boolean gotoRestoreFl = false;
	public static boolean gotoConnectionFl = false;
	public static boolean isInputAttnMacDialogFlg = false;
	public static boolean isChgLoginPwdDialogFlg = false;
	public static boolean error_exist = false;
	/**
	 * Recomputed every tick by mailTick from checkMailAcount; scheduled mail reads run only while
	 * it is true.
	 */
	public static boolean remoteMailFlag = false;
	/**
	 * One-shot: doMailCommand sets it before changing the mode, so modeMail skips the ordinary
	 * mode mail once and only the answer to the sender goes out.
	 */
	public static boolean mailRemoteSuppress = false;
	/**
	 * Asks for one test read; mailTick clears it, marks mailRemoteState READING and shows the
	 * result on the remote screen.
	 */
	public static boolean mailRecTest = false;
	public static MailState mailRemoteState = MailState.NONE;
	public static boolean autoScrollON = false;
	/**
	 * The one service dialog on screen; showALTDialog and clearAlartDialog keep it in step with
	 * shownAltNumber.
	 */
	public static Dialog alertDialog0 = null;
	public static File selectedUpDateFile = null;

	// ---- sound ----
	public static boolean soundON = true;
	public static boolean stopSoundFlag = false;
	public static boolean resSoundPlayEnd = false;

	// ---- camera ----
	public static boolean imageSet = false;
	public static boolean camImageMonitor = false;
	public static boolean camImageMonitorEmargency = false;
	public static String lastImageFileName = "";
	public static Date lastImageDate = null;

	// ---- instance ----
	public Setsuzoku setsuzoku = null;
	public Mail mail = null;
	public String[] soundwave = null;
	public String[] soundFileNameList = null;
	public String wifi_ip = "";
	public int wifi_rssi = 0;
	public int tmp0 = 0;
	/**
	 * Ticks left before the next queued play; soundTick reloads it with soundSpace after each
	 * play, and playSound zeroes it so a new sound starts on the next tick.
	 */
	public int soundReportPlayWaitCnt = 0;
	public boolean camTryStart = false;

	/**
	 * While true the mail sender leaves requests in the queue; they go out in order once it is
	 * cleared.
	 */
	private static boolean mailDelayUnderEdit = false;
	/**
	 * Connect attempts before networkTick stops searching and posts the Home alert.
	 */
	private static final int SEARCH_RETRY_MAX = 3;
	/**
	 * Every tenth idle poll asks for status and the other nine for the owner; for example pollTick
	 * 10, 20 and 30 give GETSTATUS.
	 */
	private static final int STATUS_POLL_TICKS = 10;
	private static int searchFailCount = 0;
	private static int shownAltNumber = 0;
	private int pollTick = 0;
	/**
	 * Message of the gateway event being handled, written on the timer thread and read by modeMail
	 * while that event's handlers run; volatile so the read sees the latest write. Empty between
	 * events.
	 */
	private volatile String currentEvent = "";
	/**
	 * Once a connection has been made, a lost link is never searched for again; networkTick only
	 * keeps polling.
	 */
	private boolean everConnected = false;
	/**
	 * Digits that come before the 8-digit login ID in the gateway MAC: changeIDToMACAddress adds
	 * them and loadUpdateFile strips them.
	 */
	private static final String MAC_PREFIX = "0004";
	private Handler handler;
	private Timer mainTimer;
	private MyBroadcastReceiver screenReceiver;
	private PlaySound player = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first: the static helpers and the mail sender loop test main before doing anything.
		main = this;
		mService = new ComponentName(this, HBMainSv.class);
		handler = new Handler(Looper.getMainLooper());
		manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		sdRoot = Environment.getExternalStorageDirectory().getPath();
		path = sdRoot;
		// sdHbRoot is absolute under the card root, while HbUpDateRoot stays relative to it.
		sdHbRoot = sdRoot + sdDir + "/hbmoni";
		HbUpDateRoot = sdDir + "/hbmoni" + sdUpdate;

		// Defaults go in before each settings block loads its stored values.
		dbase = new DBase();
		dbase.setDefault();
		dbase.appConfig.loadProc(this);
		dbase.barrier.loadProc(this);
		dbase.sensor.loadProc(this);
		dbase.remote.loadProc(this);
		dbase.mail.loadProc(this);
		dbase.camera.loadProc(this);
		dbase.mailbox.loadProc(this);
		// The buzzer-suppress setting decides whether playSound queues anything at all.
		soundON = !dbase.barrier.bIsSuppressBuzzer;

		installSounds();
		// Column 0 of each SoundSrc row goes to soundwave, column 1, the file name installSounds
		// copies, to soundFileNameList.
		soundwave = new String[DBase.SoundSrc.length];
		soundFileNameList = new String[DBase.SoundSrc.length];
		for (int i = 0; i < DBase.SoundSrc.length; i++) {
			soundwave[i] = DBase.SoundSrc[i][0];
			soundFileNameList[i] = DBase.SoundSrc[i][1];
		}

		// resetState empties selMac, so the saved gateway MAC is put back right after it; the
		// 00-00-00-00-00-00 value is taken as no gateway saved yet.
		resetState();
		if (!dbase.appConfig.MyMACAddr.equals("00-00-00-00-00-00")) {
			selMac = dbase.appConfig.MyMACAddr;
			lastmac = selMac;
			selPwd = dbase.barrier.PassWord;
		}
		setMacData();

		updateWifiState();
		ctrlMh0x = new CtrlMh0x(new ConsoleLogger());
		sendCfg = new MH0xConfig();

		// If Mail cannot be built, mail stays null and mailTick does nothing for the life of the
		// service; the error is only logged.
		try {
			mail = new Mail();
			mail.onCreate();
			Thread th = new Thread(mail);
			th.setDaemon(true);
			th.start();
		} catch (Exception e) {
			loge("HBMainSv - Mail " + e);
		}

		camera = new Camera();
		// The sender thread loops while main is this service, so it must start after main is set.
		startMailSender();

		// Screen on, off and unlock broadcasts go to MyBroadcastReceiver; the lifecycle callbacks
		// track the resumed activity that dialogs use.
		screenReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(screenReceiver, filter);
		getApplication().registerActivityLifecycleCallbacks(screens);

		programEndFlag = false;
		shutdownFlag = false;
		mRunning = true;
		mainTimer = new Timer();
		// First tick after one second, then every second.
		mainTimer.schedule(new MainTimerTask(), 1000, 1000);
		logd("HBMainSv - onCreate()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the process is killed, the system does not restart the service on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The timer goes first so no further tick runs against the state cleared below.
		if (mainTimer != null) {
			mainTimer.cancel();
			mainTimer = null;
		}
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		getApplication().unregisterActivityLifecycleCallbacks(screens);
		if (camera != null) camera.stopCamera();
		if (ctrlMh0x != null) ctrlMh0x.closeUdpEventPort();
		mRunning = false;
		wifiConnectionFlag = false;
		mh0xConnectionFlag = false;
		// Clearing main also ends the mail sender loop at its next check.
		main = null;
		super.onDestroy();
	}

	/** The sound files PlaySound reads ship with the app and are copied to the card once. */
	private void installSounds() {
		// A file already on the card is left as it is, so each sound is copied once; a failed copy
		// is logged and the next file is tried.
		File dir = new File(sdHbRoot + sdSound);
		dir.mkdirs();
		for (String[] src : DBase.SoundSrc) {
			File f = new File(dir, src[1]);
			if (f.exists()) continue;
			try (InputStream in = getAssets().open("sound/" + src[1]);
					OutputStream out = new FileOutputStream(f)) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			} catch (IOException e) {
				loge("HBMainSv - installSounds " + e);
			}
		}
	}

	/** A new start begins unconnected, with nothing pending from an earlier run. */
	private void resetState() {
		selMac = "";
		lastmac = null;
		mh0xConnectionFlag = false;
		mh0xSearchFlag = false;
		mh0xErrorFlag = false;
		PCHOSTIPErrorFlag = false;
		PollingTimerFlag = false;
		isSettingFlag = false;
		altNumber = 0;
		mainStatus = 0;
		mainTimerState = _MainTimerState.MAIN_NORMAL;
		totalLevel = SensorState.NOTUSED_0;
		warnigLevel = SensorState.NOTUSED_0;
		OdekakeWaitTimerCnt = 0;
		reStoreFunction = true;
		reStoreDone = false;
		gotoRestoreFl = false;
		gotoConnectionFl = false;
		searchFailCount = 0;
		// The CtrlMh0x registration flags are static and persist in the process across service
		// restarts, so they are cleared here as well.
		CtrlMh0x.RegistDoneFl = false;
		CtrlMh0x.RegistTypeErrorFl = false;
		CtrlMh0x.DeleteDoneFl = false;
	}

	/** Registered MACs, without their hyphens, as the discovery replies give them. */
	private static void setMacData() {
		for (int i = 0; i < macDataNum; i++) macData_strAry[i] = null;
		// Example: AA-BB-CC-DD-EE-FF, 17 characters, becomes AABBCCDDEEFF; any other length leaves
		// every slot null.
		if (selMac.length() == 17) {
			macData_strAry[0] = selMac.replace("-", "");
		}
	}

	private void updateWifiState() {
		// Wi-Fi counts as connected only when DHCP has given the device a nonzero address, and the
		// first active interface address then becomes wifi_ip. The RSSI is read whenever
		// connection info exists, connected or not.
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm == null) {
			wifiConnectionFlag = false;
			return;
		}
		DhcpInfo dhcp = wm.getDhcpInfo();
		WifiInfo info = wm.getConnectionInfo();
		if (ifInfo == null) ifInfo = new GetActiveNetworkInterfaceInfoForAndroid(new ConsoleLogger());
		if (dhcp != null && dhcp.ipAddress != 0) {
			ifInfo.getActiveNetworkInterfaceInfoForAndroid(dhcp);
			wifi_ip = ifInfo.getActiveInterface().get(0);
			wifiConnectionFlag = true;
		} else {
			wifiConnectionFlag = false;
		}
		if (info != null) wifi_rssi = info.getRssi();
	}

	/**
	 * The app's own IPv4 address on the Wi-Fi network, or "" without one.
	 */
	public static String getHostIP() {
		if (ifInfo != null && ifInfo.getActiveInterface().size() > 0) {
			return ifInfo.getActiveInterface().get(0);
		}
		return "";
	}

	/**
	 * The login ID is the last 8 digits of the gateway's MAC.
	 */
	public String changeIDToMACAddress(String id) {
		// Shorter IDs are left-padded with zeros to eight digits before the prefix goes on: 123456
		// becomes 00123456 and then 000400123456. Longer IDs are not cut.
		StringBuilder sb = new StringBuilder(id);
		while (sb.length() < 8) sb.insert(0, '0');
		return MAC_PREFIX + sb.toString();
	}

	// ---- main timer ----

	class MainTimerTask extends TimerTask {
		@Override
		public void run() {
			// Logging the exception keeps the Timer thread alive, since an uncaught exception
			// would end the Timer, and lets uiTick still run this tick.
			try {
				networkTick();
			} catch (RuntimeException e) {
				loge("HBMainSv - networkTick " + e, e);
			}
			// handler is read once so the null check and the post use the same value.
			Handler h = handler;
			if (h != null) {
				h.post(new Runnable() {
					public void run() {
						uiTick();
					}
				});
			}
		}
	}

	/** Runs on the timer thread: search, connect, polling and events. */
	private void networkTick() {
		// Nothing happens while the program ends, before the controller exists, or while waiting
		// for owner setup; the gateway MAC must be in its full 17-character form.
		if (programEndFlag || ctrlMh0x == null || mainTimerState == _MainTimerState.MAIN_WAIT_SET_OWNER) return;
		updateWifiState();
		if (selMac.length() != 17) return;
		setMacData();
		// After a first connection only polling continues; no new search is started.
		if (!mh0xConnectionFlag && everConnected) {
			ctrlMh0x.doPolling();
			return;
		}
		if (!mh0xConnectionFlag) {
			// A search starts only when the user asked to connect, no restore has happened and no
			// worker is running. Each finished worker that left no connection counts as one
			// failure.
			if (gotoConnectionFl && !reStoreDone && (setsuzoku == null || !setsuzoku.isRun())) {
				if (setsuzoku != null) searchFailCount++;
				// Trace: the count starts at 0 with no worker, so the first search starts;
				// failures 1 and 2 start two more. At 3 the Home alert is posted once and the
				// count becomes 4, after which nothing is started until a connection or resetState
				// sets it back to 0.
				if (searchFailCount >= SEARCH_RETRY_MAX) {
					if (searchFailCount == SEARCH_RETRY_MAX) {
						searchFailCount++;
						handler.post(new Runnable() {
							public void run() {
								if (Home.home != null) Home.alertDialog();
							}
						});
					}
				} else {
					connectMh0x();
				}
			}
			return;
		}
		// Connected: the failure count resets, and the first connected tick sets the standby bit
		// and starts polling with an operating-mode query.
		searchFailCount = 0;
		everConnected = true;
		if ((mainStatus & DBase.mainStandBy) == 0) {
			mainStatus |= DBase.mainStandBy;
			ctrlMh0x.pollingStatus = CtrlMh0x.Polling.GETOPMODE;
			PollingTimerFlag = true;
		}
		ctrlMh0x.openUdpEventPort();
		// A new poll is chosen only when the last one has finished, polling is on and no settings
		// are being sent.
		if (ctrlMh0x.pollingStatus == CtrlMh0x.Polling.NONE && PollingTimerFlag && !isSettingFlag) {
			pollTick++;
			ctrlMh0x.pollingStatus = (pollTick % STATUS_POLL_TICKS == 0) ? CtrlMh0x.Polling.GETSTATUS : CtrlMh0x.Polling.GETOWNER;
		}
		ctrlMh0x.doPolling();
		// Each raised flag is cleared before its event is fetched, so a flag the controller raises
		// again meanwhile stays set for the next tick.
		if (CtrlMh0x.receiveEventFlag != null) {
			for (int i = 0; i < CtrlMh0x.receiveEventFlag.length; i++) {
				if (CtrlMh0x.receiveEventFlag[i]) {
					CtrlMh0x.receiveEventFlag[i] = false;
					ctrlMh0x.setMh0xGetEvent(i);
				}
			}
		}
		CtrlMh0x c = ctrlMh0x;
		// The first gateway's queued events are handled one by one; currentEvent holds each
		// message while its handlers run, so modeMail can tell a remote-control change by the word
		// REMOTE.
		while (c != null && c.mhxx != null && c.mhxx.length > 0 && c.mhxx[0] != null && c.mhxx[0].event.getPtr() > 0) {
			currentEvent = c.mhxx[0].event.getMess();
			c.getMh0xEvent();
		}
		currentEvent = "";
	}

	/** Starts the search-and-connect worker. */
	public void connectMh0x() {
		// setsuzoku is replaced by each call; networkTick counts the previous worker's end without
		// a connection as one failure.
		setsuzoku = new Setsuzoku();
		setsuzoku.start();
	}

	/** Runs on the main thread: screens, dialogs and the end of the program. */
	private void uiTick() {
		// Once programEndFlag is set, the tick does nothing but endProgram, which acts only the
		// first time.
		if (programEndFlag) {
			endProgram();
			return;
		}
		if (mh0xConnectionFlag && !dbase.appConfig.MyMACAddr.equals(selMac)) {
			// the first login: its ID and password are kept for later starts
			dbase.appConfig.MyMACAddr = selMac;
			dbase.appConfig.saveProp(this);
			dbase.barrier.PassWord = selPwd;
			dbase.barrier.saveProp(this);
		}
		if (plane == PlaneType.HOME && Home.home != null) Home.setTimeDisp();
		// The delay-timer dialog of Status is updated whenever that screen exists, whatever plane
		// says.
		if (Status.status != null) Status.initDelayTimerDialog();
		if (plane == PlaneType.STATUS && Status.status != null) Status.status.setStatusDisplay1();
		if (plane == PlaneType.IMAGE_DISPLAY) ImageDisplay.setImageDisp();
		if (plane == PlaneType.SET_SENCOR_REGIST && SensorRegist.sRegist != null) {
			SensorRegist.setSensorRegistSequence();
			SensorRegist.setSensorRegistDisp();
		}
		if (plane == PlaneType.SET_REMOCON_REGIST && RemoconRegist.rRegist != null) {
			RemoconRegist.setRemoconRegistDisp();
		}
		if (plane == PlaneType.SET3_CHANNEL && Channel.channel != null) Channel.setChannelDisp();
		// RssiConfirm is reached through the resumed activity rather than a static field.
		if (plane == PlaneType.RSSI_CONFIRM && resumedActivity instanceof RssiConfirm) ((RssiConfirm) resumedActivity).setStatusDisplay2();
		if (plane == PlaneType.SETTING_SYSTEM_FUNC && isChgLoginPwdDialogFlg && SettingSystemFuncList.sSysFuncList != null) {
			SettingSystemFuncList.sSysFuncList.showChgLoginPwdDialog();
		}
		if (mainTimerState == _MainTimerState.MAIN_WAIT_SET_OWNER) waitSetOwner();
		soundTick();
		mailTick();
		// Test-mail timeout: while dialog 17 is up, checkCount drops by one each tick, and at zero
		// the dialog becomes 19, not sent.
		if (altNumber == 17 && checkCount > 0 && --checkCount == 0) altNumber = 19;
		// Dialog 20 is never shown; it ends the program on the next tick. Any other pending dialog
		// is shown, and a dialog left up after altNumber went back to 0 is closed.
		if (altNumber == 20) {
			altNumber = 0;
			programEndFlag = true;
		} else if (altNumber != 0 || reStoreDone) {
			showALTDialog();
		} else if (alertDialog0 != null && alertDialog0.isShowing()) {
			clearAlartDialog();
		}
	}

	private void waitSetOwner() {
		// Counts checktimer down one per tick. At zero the gateway is reconnected by command on a
		// worker thread, off the main thread, and polling is turned back on there.
		if (checktimer > 0) {
			checktimer--;
			return;
		}
		mainTimerState = _MainTimerState.MAIN_NORMAL;
		new Thread(new Runnable() {
			public void run() {
				if (ctrlMh0x != null) ctrlMh0x.connectMh0xbyCMD(true);
				PollingTimerFlag = true;
			}
		}).start();
		// The settings-sending dialog 9 closes, and the settings screens go back to their lists.
		if (altNumber == 9) {
			altNumber = 0;
			clearAlartDialog();
		}
		if (DeviceSetting.devicesetting != null && plane == PlaneType.DEVICE_SETTING) DeviceSetting.devicesetting.backToSettingList();
		if (DeviceNetworkInfo.deviceinfo != null && plane == PlaneType.DEVICE_INFO) DeviceNetworkInfo.deviceinfo.backToSetting();
		if (Channel.channel != null && plane == PlaneType.SET3_CHANNEL) Channel.channel.backToSetting2();
	}

	private void endProgram() {
		// shutdownFlag makes the shutdown run once, though uiTick keeps calling it while
		// programEndFlag is set.
		if (shutdownFlag) return;
		shutdownFlag = true;
		logd("HBMainSv - endProgram()");
		setSoundPlayStopAll();
		final CtrlMh0x ctrl = ctrlMh0x;
		// The disconnect command runs on a worker thread; the main thread waits at most five
		// seconds for it, then marks the link down and stops the service either way.
		Thread th = new Thread(new Runnable() {
			public void run() {
				if (ctrl != null && mh0xConnectionFlag) ctrl.connectMh0xbyCMD(false);
				if (ctrl != null) ctrl.closeUdpEventPort();
			}
		});
		th.start();
		try {
			th.join(5000);
		} catch (InterruptedException e) {
		}
		mh0xConnectionFlag = false;
		if (Status.status != null) Status.status.MH0xForceOff();
		if (Home.home != null) {
			Home.home.MH0xForceOff();
		}
		stopSelf();
	}

	// ---- dialogs ----

	public static void clearAlartDialog() {
		if (alertDialog0 != null) {
			if (alertDialog0.isShowing()) alertDialog0.dismiss();
			alertDialog0 = null;
		}
	}

	/** The screen in front, for the service's dialogs and screen refreshes. */
	private Activity resumedActivity = null;

	/**
	 * Only resume and pause matter. A pause clears the record only if it still names that
	 * activity, so a later screen that has already resumed is kept.
	 */
	private final Application.ActivityLifecycleCallbacks screens = new Application.ActivityLifecycleCallbacks() {
		public void onActivityResumed(Activity a) {
			resumedActivity = a;
		}

		public void onActivityPaused(Activity a) {
			if (resumedActivity == a) resumedActivity = null;
		}

		public void onActivityCreated(Activity a, Bundle b) {
		}

		public void onActivityStarted(Activity a) {
		}

		public void onActivityStopped(Activity a) {
		}

		public void onActivitySaveInstanceState(Activity a, Bundle b) {
		}

		public void onActivityDestroyed(Activity a) {
		}
	};

	/** Home resumes before the service starts, so it is not seen resuming. */
	private Context dialogContext() {
		if (resumedActivity == null && plane == PlaneType.HOME) return Home.home;
		return resumedActivity;
	}

	/**
	 * Shows the dialog that altNumber asks for on the screen in front. After a restore, the
	 * dialog that ends the program.
	 */
	public void showALTDialog() {
		// After a restore, 13 overrides altNumber. The same dialog already up is left alone and a
		// different one is replaced. With no screen in front nothing is shown, and the next tick
		// tries again.
		final int num = reStoreDone ? 13 : altNumber;
		if (alertDialog0 != null && alertDialog0.isShowing()) {
			if (shownAltNumber == num) return;
			clearAlartDialog();
		}
		Context ctx = dialogContext();
		if (ctx == null) return;
		String title = "";
		String msg = "";
		boolean button = true;
		// Numbers not listed show nothing. 9, 17 and 21 have no button and stay up until altNumber
		// changes and uiTick replaces or clears them.
		switch (num) {
		case 1: title = "IDエラー"; msg = "IDを入力してください"; break;
		case 9: title = "設定中"; msg = "本体に設定を送信しています。しばらくお待ちください"; button = false; break;
		case 12: title = "初期化"; msg = "設定を初期化しますか？"; break;
		case 13: title = "初期化"; msg = "初期化しました。アプリを再起動してください"; break;
		case 15: title = "メール設定エラー"; msg = "メールアカウントと宛先を確認してください"; break;
		case 17: title = "テストメール"; msg = "テストメールを送信しています"; button = false; break;
		case 18: title = "テストメール"; msg = "テストメールを送信しました"; break;
		case 19: title = "テストメール"; msg = "テストメールを送信できませんでした"; break;
		case 21: title = "センサー削除"; msg = "センサーを削除しています"; button = false; break;
		case 22: title = "センサー登録"; msg = "センサーの登録が完了しました"; break;
		case 23: title = "センサー削除"; msg = "センサーを削除しました"; break;
		case 24: title = "センサー登録"; msg = "センサーの種別が違うため削除しました"; break;
		case 25: title = "センサー登録"; msg = "センサーが見つかりませんでした"; break;
		case 30: title = "バージョン"; msg = "アプリ " + versionName + "\n本体 " + build + "\nモジュール " + module; break;
		case 31: title = "パスワードエラー"; msg = "新しいパスワードを確認してください（4～12文字）"; break;
		case 35: title = "パスワードエラー"; msg = "現在のパスワードが違います"; break;
		default:
			return;
		}
		AlertDialog.Builder alt = new AlertDialog.Builder(ctx);
		alt.setTitle(title);
		alt.setMessage(msg);
		if (button) {
			alt.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onAltOk(num);
				}
			});
		}
		// Only the reset question 12 has Cancel, which drops the request without resetting.
		if (num == 12) {
			alt.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					altNumber = 0;
					alertDialog0 = null;
				}
			});
		}
		// Not cancelable, so only its buttons or uiTick close it.
		alt.setCancelable(false);
		alertDialog0 = alt.create();
		alertDialog0.show();
		shownAltNumber = num;
	}

	/**
	 * altNumber is cleared only if it still names the dialog answered, so a newer request made
	 * while it was up is kept.
	 */
	private void onAltOk(int num) {
		alertDialog0 = null;
		if (altNumber == num) altNumber = 0;
		switch (num) {
		// 1 drops the entered ID so it is asked for again, 12 resets the settings, and 13 ends the
		// program.
		case 1:
			selMac = "";
			isInputAttnMacDialogFlg = false;
			break;
		case 12:
			reStore();
			break;
		case 13:
			programEndFlag = true;
			break;
		default:
			break;
		}
	}

	/** Back to the settings of a new installation: the login ID is asked for again. */
	private void reStore() {
		// gotoRestoreFl is set only while this runs. Every file in the prop folder is deleted,
		// then a fresh default DBase is written back block by block.
		gotoRestoreFl = true;
		dbase.removeDbase();
		File prop = new File(sdHbRoot + sdProp);
		File[] files = prop.listFiles();
		if (files != null) {
			for (File f : files) f.delete();
		}
		// The old DBase is dropped here, so any reference held from before the restore points at
		// the discarded settings.
		dbase = new DBase();
		dbase.setDefault();
		dbase.appConfig.saveProp(this);
		dbase.barrier.saveProp(this);
		dbase.sensor.saveProp(this);
		dbase.remote.saveProp(this);
		dbase.mail.saveProp(this);
		dbase.camera.saveProp(this);
		selMac = "";
		lastmac = null;
		setMacData();
		gotoRestoreFl = false;
		reStoreDone = true;
	}

	public static void setMailDelayUnderEditFlag(boolean flag) {
		mailDelayUnderEdit = flag;
	}

	public static void setUnlock() {
		if (wakelock != null && wakelock.isHeld()) wakelock.release();
	}

	// ---- operating mode ----

	/** Disarmed (at home); an alarm that was on is over. */
	public void setZaitaku() {
		// Only a change from armed sends a mail and resets the departure count and alarm level;
		// while already disarmed the alarm bits are just cleared.
		boolean changed = (mainStatus & DBase.mainWatching) != 0;
		mainStatus &= ~(DBase.mainWatching | DBase.mainWarning | DBase.mainChgWarning);
		opmode = 0;
		if (changed) {
			OdekakeWaitTimerCnt = 0;
			warnigLevel = SensorState.NOTUSED_0;
			changeFl = true;
			modeMail(MailType.KAIJYO, MailType.REMOCON_KAIJYO);
		}
	}

	/** Armed (away). */
	public void setOdekake() {
		// Only a change from disarmed sends the arm mail; the departure count is reset either way.
		boolean changed = (mainStatus & DBase.mainWatching) == 0;
		mainStatus |= DBase.mainWatching;
		opmode = 1;
		OdekakeWaitTimerCnt = 0;
		if (changed) {
			changeFl = true;
			modeMail(MailType.KEIKAI, MailType.REMOCON_KEIKAI);
		}
	}

	/** The mode-change mail, unless a remote command mail made the change and answers it. */
	private void modeMail(MailType type, MailType byRemocon) {
		// Otherwise an event whose message holds REMOTE picks the remote-control variant of the
		// mail.
		if (mailRemoteSuppress) {
			mailRemoteSuppress = false;
			return;
		}
		requestMail(currentEvent.contains("REMOTE") ? byRemocon : type, -1, null);
	}

	/** The departure count-down has run out. */
	public void setOdekakeCount() {
		setOdekake();
	}

	// ---- sound ----

	private static final int SOUND_BELL = 0;
	private static final int SOUND_WARN = 1;
	private static final int SOUND_EMR = 2;
	/**
	 * Index of the queued sound: 0 bell, 1 warning, 2 emergency. A higher index still queued is
	 * not replaced by a lower one.
	 */
	private int soundFile = -1;
	private int soundRemain = 0;
	private int soundSpace = 0;
	/**
	 * Previous detection and status of each sensor, so setVoiceNotification acts only on changes.
	 */
	private final boolean[] lastDetect = new boolean[RegistSensorMax];
	private final int[] lastStatus = new int[RegistSensorMax];

	/** Queues count plays of one sound file, space seconds apart, when the speaker is on. */
	private void playSound(int file, int count, int space) {
		if (!soundON) return;
		if (soundRemain > 0 && soundFile > file) return;	// an alarm is not replaced by a lesser sound
		// A new sound replaces the queue, count and spacing included, and the wait is zeroed so
		// the first play starts on the next tick.
		soundFile = file;
		soundRemain = count;
		soundSpace = space;
		soundReportPlayWaitCnt = 0;
	}

	private void soundTick() {
		if (stopSoundFlag) {
			stopSoundFlag = false;
			setSoundPlayStopAll();
		}
		// A play starts only when the last one has stopped and the gap has passed. Example: count
		// 3 and space 2 play at ticks 1, 4 and 7 when each play ends within a tick.
		if (soundRemain > 0 && (player == null || !player.isAlarmSoundPlaying())) {
			if (soundReportPlayWaitCnt > 0) {
				soundReportPlayWaitCnt--;
			} else {
				soundRemain--;
				soundReportPlayWaitCnt = soundSpace;
				resSoundPlayEnd = false;
				player = new PlaySound(soundFile, false, 1.0, this);
			}
		}
		totalLevel = warnigLevel;
		// Each sensor's interval counter grows by one a second up to TimeToResetMaster; negative
		// values are left alone.
		if (dbase != null) {
			for (int i = 0; i < RegistSensorMax; i++) {
				int t = dbase.sensor.IntervalTimer[i];
				if (t >= 0 && t < TimeToResetMaster) dbase.sensor.IntervalTimer[i] = t + 1;
			}
		}
	}

	/** An alarm: the alarm state, its sound, and the alarm mail when the sensor is newly marked. */
	private void alarm(int no, SensorState level, int file) {
		// warnigLevel only rises here, and setZaitaku lowers it. The sound and changeFl happen for
		// any sensor number, the mail only for a valid one.
		if (level.ordinal() > warnigLevel.ordinal()) warnigLevel = level;
		mainStatus |= DBase.mainWarning;
		playSound(file, dbase.barrier.emr_play_max, dbase.barrier.emr_space_sec);
		changeFl = true;
		if (no < 0 || no >= RegistSensorMax) return;
		MailType type = alarmMailType(no);
		// A mail goes out only if some of these bits were not yet set: with bit 1 already marked,
		// a shock-and-open alarm (3) still mails, but a second plain alarm (1) does not.
		int bits = type == MailType.SHOCK_WINDOW_WARNIG ? 3 : (type == MailType.SHOCK_WARNIG || type == MailType.HUMAN_SENS_WARNING) ? 2 : 1;
		boolean fresh = (sensorMailEvent[no] & bits) != bits;
		sensorMailEvent[no] |= bits;
		if (!fresh) return;
		// For a camera-linked sensor the snapshot is requested first and the mail waits for it on
		// the sender thread; if the camera cannot start, the mail goes out without images.
		if (dbase.sensor.camera[no] && startCamera()) {
			camera.camProc.reqSaveImage(no);
			requestMail(type, -1, null, no);
		} else {
			requestMail(type, -1, null);
		}
	}

	/** The alarm mail for a sensor, by its type and what it detected. */
	private static MailType alarmMailType(int no) {
		// Emergency and fire sensors always give EMERGENCY_CALL and the presence types
		// HUMAN_SENS_WARNING. For the rest the status bits decide, and WINDOW_WARNIG also covers
		// neither bit set.
		int type = dbase.sensor.Type[no];
		int st = dbase.sensor.Status[no];
		if (type == _Sensor_Type.ST_EMERGENCY.ordinal() || type == _Sensor_Type.ST_FIRE_ALARM.ordinal()) return MailType.EMERGENCY_CALL;
		if (type == _Sensor_Type.ST_HUMAN.ordinal() || type == _Sensor_Type.ST_MIMAMORI.ordinal()
				|| type == _Sensor_Type.ST_RISYO.ordinal()) return MailType.HUMAN_SENS_WARNING;
		boolean open = (st & DBase.SensorDataBase.sensorStatusMagnet) != 0;
		boolean shock = (st & DBase.SensorDataBase.sensorStatusVib) != 0;
		if (open && shock) return MailType.SHOCK_WINDOW_WARNIG;
		if (shock) return MailType.SHOCK_WARNIG;
		return MailType.WINDOW_WARNIG;
	}

	/**
	 * A sensor event: a new detection sounds the alarm for an emergency or fire sensor and for a
	 * guarded sensor while armed, else the sensor's notification; a new low battery or lost link
	 * its notice.
	 */
	public void setVoiceNotification(int no) {
		if (no < 0 || no >= RegistSensorMax || dbase == null) return;
		int st = dbase.sensor.Status[no];
		int type = dbase.sensor.Type[no];
		// The previous status is swapped out first, so the checks below compare with the status at
		// the last call.
		int before = lastStatus[no];
		lastStatus[no] = st;
		boolean detect = (st & (DBase.SensorDataBase.sensorStatusMagnet | DBase.SensorDataBase.sensorStatusVib)) != 0;
		// Only the rising edge of magnet-or-vibration detection counts; a sensor that stays
		// detected does not alarm again.
		boolean newDetect = detect && !lastDetect[no];
		lastDetect[no] = detect;
		if (newDetect) {
			// Emergency and fire sensors alarm armed or not; other sensors alarm only while armed
			// and marked for guarding. Otherwise a bell plays if both the global and the sensor's
			// sound settings are on.
			if (type == _Sensor_Type.ST_EMERGENCY.ordinal() || type == _Sensor_Type.ST_FIRE_ALARM.ordinal()) {
				alarm(no, SensorState.STATE_CHANGE_7, SOUND_EMR);
			} else if ((mainStatus & DBase.mainWatching) != 0 && dbase.sensor.KeikaiMode[no]) {
				alarm(no, SensorState.STATE_CHANGE_6, SOUND_WARN);
			} else if (dbase.barrier.allSensorSound && dbase.sensor.sound[no]) {
				playSound(SOUND_BELL, dbase.barrier.soundPlayCount, dbase.barrier.soundPlayWait);
			}
		} else if ((st & DBase.SensorDataBase.sensorStatusBattLow) != 0 && (before & DBase.SensorDataBase.sensorStatusBattLow) == 0) {
			// Reached only when there was no new detection, and only on the change to low battery;
			// bit 64 marks that sensor's battery mail.
			if (dbase.barrier.batteryLowSound) playSound(SOUND_BELL, 1, 0);
			sensorMailEvent[no] |= 64;
			if (!dbase.barrier.bIsSuppressBattLowMail) requestMail(MailType.BATTERY_LOW, -1, null);
		} else if ((st & DBase.SensorDataBase.sensorLinked) == 0 && (before & DBase.SensorDataBase.sensorLinked) != 0) {
			// A lost link, the linked bit going from set to clear, only sounds the bell; no mail
			// is queued.
			if (dbase.barrier.linkFailSound) playSound(SOUND_BELL, 1, 0);
		}
	}

	/** The speaker setting changed: the Status buttons follow it, and off stops the sound. */
	public void setSpeaker() {
		if (!soundON) setSoundPlayStopAll();
		if (Status.status != null && Status.status.iv1 != null) {
			Status.status.setReportButton();
			Status.status.setBuzzerButton();
		}
	}

	public boolean isSoundPlay() {
		// True while plays are still queued, not only while one is sounding.
		return soundRemain > 0 || (player != null && player.isAlarmSoundPlaying());
	}

	/** The gateway's alarm for sensor no (0 and 1 are its door locks). */
	public static void setSoundPlay(int no, _SoundType type, boolean on) {
		// Every on request raises a STATE_CHANGE_5 alarm with the warning sound, whatever the
		// sound type; off requests are ignored.
		if (main == null || !on) return;
		main.alarm(no, SensorState.STATE_CHANGE_5, SOUND_WARN);
	}

	/** The report sound: the notification, as many times as set. */
	public static void setSoundReport() {
		if (main == null) return;
		main.playSound(SOUND_BELL, dbase.barrier.soundPlayCount, dbase.barrier.soundPlayWait);
	}

	public static void setSoundPlayStopAll() {
		if (main == null) return;
		// The count is cleared first so soundTick starts no further play.
		main.soundRemain = 0;
		if (main.player != null) {
			main.player.stopAlarmSound();
			main.player = null;
		}
	}

	public static void stopSound() {
		setSoundPlayStopAll();
	}

	public static void recSoundPlayEnd() {
		resSoundPlayEnd = true;
	}

	public static boolean isRecSoundPlayEnd() {
		return resSoundPlayEnd;
	}

	public static boolean isChange() {
		return changeFl;
	}

	// ---- gateway settings ----

	/** Request codes of the config frames; the gateway answers each with the code plus one. */
	public static final int CFG_SET_BASE = 4;
	public static final int CFG_SET_SENSOR = 18;
	public static final int CFG_SET_NAME = 34;
	public static final int CFG_SET_END = 294;
	/**
	 * One worker thread, so pages from successive calls go out in call order and never overlap.
	 */
	private static final ExecutorService cfgSender = Executors.newSingleThreadExecutor();

	/**
	 * Sends one page of the settings to the gateway as config frames, off the main thread, in the
	 * order asked for.
	 */
	public static void setMh0xDbase(final _SettingPage page) {
		// With no gateway found nothing is built or sent. The base and sensor blocks are filled on
		// the caller's thread before the send is queued, while the name pages use whatever sendCfg
		// already holds.
		final String ip = gatewayIp();
		if (ip == null) return;
		final MH0xConfig cfg = sendCfg;
		if (page == _SettingPage.PAGE_BASE) setByBaseDatabase(cfg);
		if (page == _SettingPage.PAGE_SENSOR_REMOTE) setBySensorDatabase(cfg);
		cfgSender.execute(new Runnable() {
			public void run() {
				synchronized (cfg) {
					switch (page) {
					case PAGE_BASE:
						send(ip, cfg, CFG_SET_BASE, 0, _DataType.DATA_APP_AND_BARRIER);
						break;
					case PAGE_SENSOR_REMOTE:
						// the sensor block goes with its names and the mail settings
						send(ip, cfg, CFG_SET_SENSOR, 0, _DataType.DATA_SENSOR_AND_REMOTE);
						// pageMax name-and-mail frames, numbered in code1 from 0.
						for (int p = 0; p < cfg.pageMax; p++) send(ip, cfg, CFG_SET_NAME, p, _DataType.DATA_NAME_AND_MAIL);
						break;
					case PAGE_NAME_AND_MAIL:
						for (int p = 0; p < cfg.pageMax; p++) send(ip, cfg, CFG_SET_NAME, p, _DataType.DATA_NAME_AND_MAIL);
						break;
					case PAGE_PROGRAM_END_MARK:
						send(ip, cfg, CFG_SET_END, 0, _DataType.DATA_PROG_END_MARK);
						break;
					}
				}
			}
		});
	}

	private static void send(String ip, MH0xConfig cfg, int code0, int code1, _DataType type) {
		// code0 and code1 are written into the shared cfg just before each frame, and the caller
		// holds the cfg lock for the whole page.
		cfg.code0 = code0;
		cfg.code1 = code1;
		new SettingMh0x().settingMh0xStartIpSetting(ip, type, cfg);
	}

	/** The selected gateway's IP, or null before one is found. */
	private static String gatewayIp() {
		CtrlMh0x c = ctrlMh0x;
		if (c == null || c.mhxx == null || selNode >= c.mhxx.length || c.mhxx[selNode] == null) return null;
		return c.mhxx[selNode].getIp();
	}

	/** The gateway's answer to a config frame. */
	public void recIpSetting(MH0xConfig cfg) {
		// Only logs the answer; nothing waits on it.
		logd("HBMainSv - recIpSetting code0=" + cfg.code0 + " code1=" + cfg.code1);
	}

	/** The network and system settings into cfg's app and barrier block. */
	private static void setByBaseDatabase(MH0xConfig cfg) {
		DBase.AppCfgDataBase app = dbase.appConfig;
		DBase.BarrierCfgDataBase bar = dbase.barrier;
		cfg.setIpAddr(cfg.appCfg.MyIPAddr, app.MyIPAddr);
		cfg.setIpAddr(cfg.appCfg.MyMask, app.MyMask);
		cfg.setIpAddr(cfg.appCfg.MyGateway, app.MyGateway);
		cfg.setIpAddr(cfg.appCfg.PrimaryDNSServer, app.PrimaryDNSServer);
		cfg.setIpAddr(cfg.appCfg.SecondaryDNSServer, app.SecondaryDNSServer);
		cfg.setIpAddr(cfg.appCfg.DefaultIPAddr, app.DefaultIPAddr);
		cfg.setIpAddr(cfg.appCfg.DefaultMask, app.DefaultMask);
		// The MAC sent is selMac, not the stored appConfig value.
		cfg.setMacAddr(cfg.appCfg.MyMACAddr, selMac);
		cfg.setNetBIOSName(app.NetBIOSName);
		cfg.appCfg.Flags_bIsDHCPEnabled = app.bIsDHCPEnabled;
		cfg.appCfg.Flags_bInConfigMode = app.bInConfigMode;
		cfg.barCfg.Channel = bar.Channel;
		// A negative network ID is sent as 0.
		cfg.barCfg.NetworkID = Math.max(bar.networkID, 0);
		cfg.setNetworkIdKey(bar.netWorkKey);
		cfg.setNodeName(bar.NodeName);
		cfg.barCfg.OpMode = bar.OpMode;
		cfg.barCfg.MailMode = bar.MailMode;
		cfg.barCfg.NotifyTimer = bar.NotifyTimer;
		cfg.barCfg.ActiveChkInterval = bar.ActiveChkInterval;
		cfg.barCfg.MimamoriInterval = bar.MimamoriInterval;
		cfg.barCfg.Flags_bIsSuppressWinOpen = bar.bIsSuppressWinOpen;
		cfg.barCfg.Flags_bIsSuppressBuzzer = bar.bIsSuppressBuzzer;
		cfg.barCfg.Flags_bIsSuppressBattLowMail = bar.bIsSuppressBattLowMail;
		cfg.barCfg.Flags_bIsChannelExtend = bar.bIsChannelExtend;
		cfg.barCfg.Flags_bIsNetworkIdFl = bar.networkIdFl;
		cfg.setPassWord(bar.PassWord);
	}

	/**
	 * The sensors, remotes, their names and the mail settings (text in the gateway's ISO-2022-JP) into
	 * cfg's sensor block and its name-and-mail pages.
	 */
	public static void setBySensorDatabase(MH0xConfig cfg) {
		DBase.SensorDataBase sen = dbase.sensor;
		byte[] sound = sen.getSoundBytes();
		for (int j = 0; j < RegistSensorMax; j++) {
			cfg.sensorCfg.Status[j] = sen.Status[j] & 0xff;
			// Status and type are cut to one byte each, a negative type is sent as 0, and a null
			// name is sent as empty.
			cfg.sensorCfg.Type[j] = Math.max(sen.Type[j], 0) & 0xff;
			cfg.sensorName[j] = sen.PlaceStr[j] == null ? "" : cfg.convertLocalToJIS(sen.PlaceStr[j]);
		}
		// The length of the sound array sets how many Sound and Mail entries are written, and
		// every Mail entry is sent as 0.
		for (int j = 0; j < sound.length; j++) {
			cfg.sensorCfg.Sound[j] = sound[j] & 0xff;
			cfg.sensorCfg.Mail[j] = 0;
		}
		// With the remote function off, cfg keeps whatever remote values it held before.
		if (remoconFunction) {
			DBase.RemoteDataBase rem = dbase.remote;
			for (int j = 0; j < DBase.RmoteMax; j++) {
				cfg.remoteCfg.Id[j] = rem.ID[j];
				cfg.remoteCfg.Status[j] = rem.status[j] & 0xff;
				cfg.remoteCfg.MailStatus[j] = rem.MailStatus[j] & 0xff;
				cfg.remoteName[j] = rem.name[j] == null ? "" : cfg.convertLocalToJIS(rem.name[j]);
			}
			cfg.remoteCfg.LastID = rem.lastID;
		}
		DBase.MailDataBase m = dbase.mail;
		cfg.address = m.MailAddress;
		cfg.userId = m.UserID;
		// The stored password is decrypted before it goes into cfg; a value that cannot be
		// decrypted goes as empty.
		cfg.password = getPassWordDecrypt(m.PassWord);
		cfg.txServer = m.smtpSvName;
		cfg.txAuth = m.smtpAuthFlag ? "1" : "0";
		cfg.rxServer = m.popSvName;
		cfg.rxImap = m.imapFlag ? "1" : "0";
		// Booleans become the strings 1 and 0.
		for (int j = 0; j < DBase.mailToMax; j++) {
			cfg.mailTo[j] = m.mailTo[j];
			cfg.mailToChange[j] = m.ActiveMailTo[j] ? "1" : "0";
			cfg.mailToEmergency[j] = m.ActiveWarnMailTo[j] ? "1" : "0";
			cfg.mailToHtml[j] = m.mailToHtml[j] ? "1" : "0";
			cfg.mailFromEna[j] = m.ActiveMailFrom[j] ? "1" : "0";
		}
		// Only the first two command strings are sent.
		cfg.mailCommand0 = m.mailCmdStr[0] == null ? "" : cfg.convertLocalToJIS(m.mailCmdStr[0]);
		cfg.mailCommand1 = m.mailCmdStr[1] == null ? "" : cfg.convertLocalToJIS(m.mailCmdStr[1]);
		cfg.mailPassword = cfg.convertLocalToJIS(m.mailAikotoba);
		cfg.setSensorInfoToData(cfg);
		cfg.setMailAndNameToData();
	}

	/** A sensor's name changed: the names go to the gateway. */
	public static void setSensorName(int num) {
		// The whole sensor block is rebuilt into sendCfg first, because PAGE_NAME_AND_MAIL sends
		// only what is already there.
		setBySensorDatabase(sendCfg);
		setMh0xDbase(_SettingPage.PAGE_NAME_AND_MAIL);
	}

	/** A remote's name changed: the names go to the gateway. */
	public static void setRemoteName(int num) {
		setBySensorDatabase(sendCfg);
		setMh0xDbase(_SettingPage.PAGE_NAME_AND_MAIL);
	}

	// ---- gateway firmware update ----

	/**
	 * Sends the chosen update file to the gateway by its FTP-style upload, logged in with the
	 * login ID and password; polling stays stopped until it ends.
	 */
	public static void loadUpdateFile(File file) {
		String ip = gatewayIp();
		if (file == null || ip == null) return;
		// Polling stops before the upload starts, and ftpClosed turns it back on.
		PollingTimerFlag = false;
		final UpLoad up = new UpLoad();
		ftp = up;
		// A 17-character MAC has 12 digits without hyphens; dropping the 4-digit prefix leaves the
		// 8-digit login ID.
		final String id = selMac.replace("-", "").substring(MAC_PREFIX.length());
		final String path = file.getAbsolutePath();
		new Thread(new Runnable() {
			public void run() {
				up.connectFtp(getHostIP(), ip, id, dbase.barrier.PassWord, path);
			}
		}).start();
	}

	/** The upload's result, shown on the system settings screen. */
	public static void ftpEnd(final UpLoad.UPLOADERROR err) {
		logd("HBMainSv - ftpEnd " + err);
		if (main == null) return;
		// Posted so the dialog is built on the main thread; it shows only if the system settings
		// screen is in front.
		main.handler.post(new Runnable() {
			public void run() {
				if (SettingSystemFuncList.sSysFuncList == null || plane != PlaneType.SETTING_SYSTEM_FUNC) return;
				AlertDialog.Builder alt = new AlertDialog.Builder(SettingSystemFuncList.sSysFuncList);
				alt.setTitle("MH0Xアップデート");
				alt.setMessage(err == UpLoad.UPLOADERROR.UP_SUCCESS ? "アップデートファイルを送信しました" : "アップデートファイルを送信できませんでした");
				alt.setPositiveButton("OK", null);
				alt.show();
			}
		});
	}

	/** The upload's connection closed: its thread ends and polling resumes. */
	public static void ftpClosed() {
		UpLoad up = ftp;
		if (up != null) {
			if (up.cmdSCT != null) up.cmdSCT.Halt();
			try {
				if (up.cmd != null) up.cmd.close();
				if (up.data != null) up.data.close();
			} catch (IOException e) {
				logd("HBMainSv - ftpClosed " + e);
			}
		}
		ftp = null;
		// Polling restarts from idle, and only if the gateway is still connected.
		if (ctrlMh0x != null) ctrlMh0x.pollingStatus = CtrlMh0x.Polling.NONE;
		PollingTimerFlag = mh0xConnectionFlag;
	}

	// ---- mail ----

	/** One notification mail waiting to be sent; snapSensor >= 0 waits for that sensor's snapshots. */
	private static class MailRequest {
		final MailType type;
		/**
		 * A code of 0 or more marks an answer to a remote command and lets it through even with
		 * mail off.
		 */
		final int code;
		final ImageInfo[] images;
		final int snapSensor;

		MailRequest(MailType type, int code, ImageInfo[] images, int snapSensor) {
			this.type = type;
			this.code = code;
			this.images = images;
			this.snapSensor = snapSensor;
		}
	}

	/**
	 * alarmImages waits this long, 15 seconds, before it mails without images.
	 */
	private static final long SNAPSHOT_WAIT_MS = 15000;

	private final ArrayDeque<MailRequest> mailQueue = new ArrayDeque<MailRequest>();
	private Thread mailSender;
	private int mailReadTick = 0;
	/**
	 * True from the start of a server read until mailTick takes its result, so reads never
	 * overlap.
	 */
	private boolean mailReading = false;

	/** The mail account and at least one recipient are set. */
	public boolean checkMailAcount() {
		return mail != null && mail.checkParameter(false);
	}

	/**
	 * Queues a notification mail; code is the sender slot a remote command came from, or -1.
	 * Nothing is queued while mail is off, except answers to remote commands.
	 */
	public void requestMail(MailType type, int code, ImageInfo[] images) {
		requestMail(type, code, images, -1);
	}

	private void requestMail(MailType type, int code, ImageInfo[] images, int snapSensor) {
		// notifyAll wakes the sender at once instead of after its half-second wait.
		if (dbase.barrier.MailMode == CtrlMh0x.MailMode.MAIL_OFF.ordinal() && code < 0) return;
		synchronized (mailQueue) {
			mailQueue.add(new MailRequest(type, code, images, snapSensor));
			mailQueue.notifyAll();
		}
	}

	/** Sends the queued mails off the main thread, held back while a setting is being edited. */
	private void startMailSender() {
		mailSender = new Thread(new Runnable() {
			public void run() {
				// The loop ends once main is null or another instance, that is, after onDestroy.
				while (main == HBMainSv.this) {
					MailRequest req = null;
					synchronized (mailQueue) {
						// While a setting is being edited, requests stay queued and the thread
						// checks again every 500 ms. Sending happens outside the lock, so
						// requestMail never waits on a send.
						if (!mailQueue.isEmpty() && !mailDelayUnderEdit) req = mailQueue.poll();
						else {
							try {
								mailQueue.wait(500);
							} catch (InterruptedException e) {
								return;
							}
						}
					}
					if (req != null) sendMail(req);
				}
			}
		});
		mailSender.setDaemon(true);
		mailSender.start();
	}

	private void sendMail(MailRequest req) {
		// Runs on the sender thread: type and time, remote code, a copy of each sensor's status
		// into MailStatus, images, then the send, whose result mailTick picks up through
		// mailSendRes and mailSendResFl.
		Date now = new Date();
		mail.setMailType(req.type, new SimpleDateFormat("yyyy/MM/dd").format(now), new SimpleDateFormat("HH:mm:ss").format(now));
		mail.setRemoteErrorCode(req.code);
		for (int i = 0; i < RegistSensorMax; i++) dbase.sensor.MailStatus[i] = dbase.sensor.Status[i];
		mail.setImageData(req.snapSensor >= 0 ? alarmImages(req.snapSensor) : req.images);
		mail.mailSend(true, true);
		int res = mail.sendMailInThread();
		logd("HBMainSv - mail " + req.type + " result " + res);
		// Sensors whose pending bits are in Mail.eventFlag can mail the same alarm again.
		if (Mail.eventFlag != 0) {
			for (int i = 0; i < RegistSensorMax; i++) sensorMailEvent[i] &= ~Mail.eventFlag;
		}
		mail.mailSendRes = res;
		Mail.mailSendResFl = true;
	}

	/** A send failed: the settings are missing, the server refused, or the mail could not be built. */
	private static boolean mailFailed(int res) {
		// Examples: -99 and any value of 900 or more fail; 19 and 93 fail by their ones or tens
		// digit; 0, 1 and 100 pass.
		return res < 0 || res >= 900 || res % 10 == 9 || (res / 10) % 10 == 9;
	}

	/** Results of sends and reads, and the remote-command read at the set interval. */
	private void mailTick() {
		if (mail == null) return;
		remoteMailFlag = checkMailAcount();
		if (mail.resMailSendFl()) {
			int res = mail.resMailSend();
			if (mailFailed(res)) {
				// -99 gets the missing-settings message; the toast shows only on the Status or
				// Home screen.
				String msg = res == -99 ? "メールの設定がありません　" : "メールを送信できませんでした　";
				if (plane == PlaneType.STATUS && Status.status != null) Status.status.showToast(msg, Toast.LENGTH_LONG);
				else if (plane == PlaneType.HOME && Home.home != null) Home.showMailToast(msg, Toast.LENGTH_LONG);
			}
		}
		if (mailReading) {
			// one read at a time: its result is taken before the next is asked for
		} else if (mailRecTest) {
			mailRecTest = false;
			mailRemoteState = MailState.READING;
			mailReading = true;
			mail.readFromMailServer();
		} else if (remoteMailFlag && mh0xConnectionFlag && ++mailReadTick >= Math.max(dbase.mail.KakuninKankaku * 60, 1)) {
			mailReadTick = 0;
			mailReading = true;
			mail.readFromMailServer();
		}
		// The mailbox is saved after every read. A test read only reports. A normal read with
		// result 1 and a registered sender either runs the command, when it matched and the
		// keyword was found, or answers with REMOTE_ERROR.
		if (mail.resReadFromMailServerFl()) {
			mailReading = false;
			int res = mail.resReadFromMailServer();
			dbase.mailbox.saveProp(this);
			if (mailRemoteState == MailState.READING) {
				mailRemoteState = res == 1 ? MailState.OK : MailState.ERROR;
				if (plane == PlaneType.SET2_REMOTE && Remote.remote != null) {
					AlertDialog.Builder alt = new AlertDialog.Builder(Remote.remote);
					alt.setTitle("受信テスト");
					alt.setMessage(res == 1 ? "メールを受信できました" : "メールを受信できませんでした (" + res + ")");
					alt.setPositiveButton("OK", null);
					alt.show();
				}
			} else if (res == 1 && Mail.senderNum >= 0) {
				if (Mail.confirmCmd && Mail.confirmKey) doMailCommand(Mail.cmdNum, Mail.senderNum);
				else requestMail(MailType.REMOTE_ERROR, Mail.senderNum, null);
			}
			// senderNum is cleared so the same read is not acted on twice.
			Mail.senderNum = -1;
		}
	}

	/** A remote command mail: carried out, and answered with the state to its sender. */
	private void doMailCommand(int cmd, int sender) {
		// Commands by their index in the command list: 0 arms, 1 disarms, 2 starts the camera, 3
		// stops it, 4 asks for an image, and others are ignored. Each answer carries the sender
		// slot, so it goes out even with mail off.
		switch (cmd) {
		case 0:
		case 1:
			final boolean arm = cmd == 0;
			// Suppression is set before the mode changes, so the ordinary mode mail is skipped;
			// the gateway is told the new mode on a worker thread.
			mailRemoteSuppress = true;
			if (arm) setOdekake();
			else setZaitaku();
			new Thread(new Runnable() {
				public void run() {
					if (ctrlMh0x != null) ctrlMh0x.setMh0x(selNode, CtrlMh0x.CmdType.SET_OPMODE,
							arm ? CtrlMh0x.OpMode.OP_KEIKAI : CtrlMh0x.OpMode.OP_KAIJO, 0, null);
				}
			}).start();
			requestMail(arm ? MailType.KEIKAI : MailType.KAIJYO, sender, null);
			break;
		case 2:
			startCamera();
			requestMail(MailType.CAMERA_ON, sender, null);
			break;
		case 3:
			camera.stopCamera();
			camTryStart = false;
			requestMail(MailType.CAMERA_OFF, sender, null);
			break;
		case 4:
			requestMail(MailType.CAMERA_IMAGE, sender, null);
			break;
		default:
			break;
		}
	}

	// ---- camera ----

	/** A new frame from the camera thread; the image screen shows it on the next tick. */
	public void setImage() {
		imageSet = true;
	}

	/** The image screen wants live frames: the camera starts when its settings are complete. */
	public void reqMonitor() {
		if (!startCamera()) return;
		camera.camProc.reqMonitor();
	}

	private boolean startCamera() {
		// Returns false when the camera function is off or its settings are incomplete; the camera
		// is started only when it is not already running.
		if (!cameraFunction || camera == null || !camera.chkCameraPara()) return false;
		if (camera.camGet == null) camera.startCamera();
		camTryStart = true;
		return true;
	}

	/**
	 * The alarm's snapshots of a camera-linked sensor, once the camera thread has saved them;
	 * null when it has none. Runs on the mail thread, and waits at most SNAPSHOT_WAIT_MS.
	 */
	private ImageInfo[] alarmImages(int no) {
		// Checks every 100 ms. Images come from the sensor's saved slots only if the save finished
		// in time; the ready flag is cleared either way, and the camera stops unless the image
		// screen is monitoring.
		long end = System.currentTimeMillis() + SNAPSHOT_WAIT_MS;
		while (!camera.camProc.isReadySaveImage() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return null;
			}
		}
		ImageInfo[] res = camera.camProc.isReadySaveImage() ? dbase.sensor.camImg[no].imgInfo : null;
		camera.camProc.clrSaveImageFlag();
		if (!camImageMonitor) {
			camera.stopCamera();
			camTryStart = false;
		}
		return res;
	}

	// ---- password ----

	private static final byte[] PASSWORD_KEY = "HBmonitorPassKey".getBytes(StandardCharsets.US_ASCII);

	/** The password as it is kept in the settings file: AES, then Base64. */
	public static String getPassWordEncrypt(String src) {
		// Null or empty gives an empty result, and so does any cipher failure, which is logged.
		if (src == null || src.length() == 0) return "";
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PASSWORD_KEY, "AES"));
			return Base64.encodeToString(c.doFinal(src.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			loge("HBMainSv - getPassWordEncrypt " + e);
			return "";
		}
	}

	/** The inverse of getPassWordEncrypt; "" for a value it did not make. */
	public static String getPassWordDecrypt(String src) {
		if (src == null || src.length() == 0) return "";
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PASSWORD_KEY, "AES"));
			return new String(c.doFinal(Base64.decode(src, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			loge("HBMainSv - getPassWordDecrypt " + e);
			return "";
		}
	}

	// ---- log ----

	public static void logd(String msg) {
		Log.d(LOGTAG, msg);
	}

	public static void logi(String msg) {
		Log.i(LOGTAG, msg);
	}

	public static void loge(String msg) {
		Log.e(LOGTAG, msg);
	}

	public static void loge(String msg, Throwable e) {
		Log.e(LOGTAG, msg, e);
	}
}
