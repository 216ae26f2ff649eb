/*
 * Keeps the unit's settings and live state in memory, one inner-class block each for network
 * settings, system settings, sensors, remotes, mail settings, the mailbox and the camera, and
 * writes each block to its own java.util.Properties text file in the prop directory. Blocks that
 * have the full cycle use setDefault to fill fields, saveProp to turn them into keyed strings and
 * write the file, and loadProc to read the file back through private string setters. When the file
 * cannot be read or any key fails to parse, loadProc falls back to setDefault and saveProp.
 * Booleans are stored as "T"/"F" and numbers as decimal text, so every getter/setter pair must
 * stay symmetric.
 */
package jp.co.welmerel.hbmoni.dbase;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import jp.co.welmerel.hbmoni.service.HBMainSv;
import jp.co.welmerel.hbmoni.service.ImageInfo;

//------------------------------------------------------------------------------------------
//DBase.java プロパティ管理
//
//Homebarrier では種類ごとにプロパティのファイルを使う。
//hbbarrier.txt システムの設定値を持つ
//-------------------------------------------------------------------------------------------
public class DBase implements Serializable {
	private static final long serialVersionUID = 20111019;

	/**
	 * Each path is joined once, when the class is initialised, from the HBMainSv root and prop
	 * directory strings. The prop directory must already exist before any saveProp can create its
	 * file; the directory set-up helper in AppCfgDataBase creates it.
	 */
	private static final String PROP_HB_FNAME 		= HBMainSv.sdHbRoot+HBMainSv.sdProp+"/"+"hbbarrier.txt";
	private static final String PROP_SENS_FNAME 	= HBMainSv.sdHbRoot+HBMainSv.sdProp+"/"+"hbsensor.txt";
	private static final String PROP_MAIL_FNAME 	= HBMainSv.sdHbRoot+HBMainSv.sdProp+"/"+"hbmail.txt";
	private static final String PROP_REMOTE_FNAME 	= HBMainSv.sdHbRoot+HBMainSv.sdProp+"/"+"hbremote.txt";
	private static final String PROP_CAMERA_FNAME 	= HBMainSv.sdHbRoot+HBMainSv.sdProp+"/"+"hbcamera.txt";
	private static final String PROP_APP_FNAME 		= HBMainSv.sdHbRoot+HBMainSv.sdProp+"/"+"hbapp.txt";

	private static final String PROP_MAILBOX_FNAME	= HBMainSv.sdHbRoot+HBMainSv.sdProp+"/"+"hbmailbox.txt";

	/**
	 * The radio channel range is 0 to 14 inclusive, and initCh is the value
	 * BarrierCfgDataBase.setDefault puts in Channel.
	 */
	public static final int channelMax = 14;
	public static final int channelMin = 0;
	private static final int initCh = 0;
	
	/**
	 * This is an inclusive count: 8 - 0 + 1 = 9 logical channels.
	 */
	public static final int LogicalChannelMax = 8;
	public static final int LogicalChannelMin = 0;
	public static final int LogicalChannelNum = (LogicalChannelMax - LogicalChannelMin + 1);

	/**
	 * The network key length bounds are exposed through getNetworkKeyMin and getNetworkKeyMax;
	 * BarrierCfgDataBase stores netWorkKey exactly as it is given.
	 */
	public static final int netWorkKeyMin = 4;
	public static final int netWorkKeyMax = 12;
	/**
	 * Remote ids wrap to 0 once they reach RmoteIdMax, so getNewID and getNextIDVal only yield 0
	 * to 63, and the ids fit in one byte in getRemoteIDBytes. RmoteMax is the number of remote
	 * slots.
	 */
	public static final int RmoteIdMax 	= 64;
	public static final int RmoteMax 	= 8;
	/**
	 * SensorNum sizes every per-sensor array. Because it is a multiple of 8, the bit-packing
	 * methods return exactly 32 / 8 = 4 bytes with no partial byte.
	 */
	public static final int SensorNum 	= 32;		// センサー最大個数
	public static final int scanAvgMax 	= 3;

	/**
	 * mailToMax sizes the recipient arrays and also the mailCmdStr array in MailDataBase.
	 */
	public static final int mailToMax 	= 5;		// 送信先アドレスの数
	public static final int mailCmdMax 	= 2;		// メールコマンド数

	public static final int mailExCmdMax = 3;		// メールコマンド数


	/**
	 * mailBoxMax is the number of mailbox slots; each slot index 0 to 49 gets its own group of
	 * property keys.
	 */
	public static final int mailBoxMax 	= 50; 		// メールボックスに入れるメールの件数

	/**
	 * The sound file names and emergency playback settings are kept as strings.
	 * BarrierCfgDataBase.setDefault parses the two emergency values into ints, giving 300 plays
	 * and 1 second.
	 */
	private static String BELL_SOUND = "bell.wav";
	private static String WARN_SOUND = "02.wav";
	private static String EMR_SOUND  = "01.wav";
	private static String EMR_PLAY_MAX = "300";		// 再生回数 300回
	private static String EMR_SPACE_SEC = "1";		// 再生間隔 1秒

	/**
	 * Each row pairs a sound key with its file name, in the order bell, warn, emr.
	 */
	public static String[][] SoundSrc = {
		{"bell", BELL_SOUND},
		{"warn", WARN_SOUND},
		{"emr",  EMR_SOUND},				// 緊急
	};


	// mainStatus
	public static final int mainInitfialing	= 0x00; // 初期化中
	/**
	 * Apart from mainInitfialing (0), every status value is a separate bit.
	 * BarrierCfgDataBase.mainStatus starts at 0 and is saved and reloaded as plain decimal, so
	 * 0x100 is stored as "256".
	 */
	public static final int mainWatching	= 0x20; // 見守り中
	public static final int mainWarning		= 0x80; // 警戒中
	public static final int mainChgWarning	= 0x100; // 警戒切替中
	public static final int mainStandBy		= 0x1000; // スタンバイ

	// Sensor Place data base
	public class SensorDataBase implements Serializable {
		/**
		 * SensorDataBase holds parallel arrays indexed by sensor number 0 to 31. Any index outside
		 * that range throws ArrayIndexOutOfBoundsException in every accessor.
		 */
		private static final long serialVersionUID = 20111020;

		/**
		 * Sets the number of ImageInfo slots in each sensor's CamImage.
		 */
		static public final int imageNum = 3; 		// 保持している画像の個数

		// sensorステータス
		static public final int sensorStatusMagnet		=	0x01;	// 磁石検知フラグ
		/**
		 * Status is a per-sensor bit set. 0x01 to 0x80 fill the low byte and sensorKeyEvent is
		 * 0x1000. setAllSoundBit(false) clears 0x87 (Magnet, MagnetChg, Vib, Watch), and
		 * chkRegistedAndLinked needs 0x10 and 0x20 together.
		 */
		static public final int sensorStatusMagnetChg	=	0x02;	// 磁石変化フラグ
		static public final int sensorStatusVib			=	0x04;	// 振動中フラグ
		static public final int sensorStatusWatchChg	=	0x08;	// 見守り変化フラグ
		static public final int sensorLinked 			= 	0x10;	// センサにリンクしている
		static public final int sensorRegistered 		= 	0x20;	// 登録されたセンサか

		static public final int sensorStatusBattLow 	= 	0x40;	// 電池切れ
		static public final int sensorStatusWatch		=	0x80;	// LED点灯して見守り中
		
		static public final int sensorKeyEvent     		=	0x1000;	// キーイベント
		
		
		static public final int sensorUnRegistered 	= 	0;		// 未登録
		/**
		 * 10 * 60 = 600 seconds. setDefault and resetSensorData load this value into ActiveTimer.
		 */
		static public final int ActiveTimerValue 	=	10*60;	// 見守りタイマ 10分:60*10 = 600sec
	
		/**
		 * All arrays are allocated in the constructor. Their elements stay null, 0 or false until
		 * setDefault, loadProc or setStrToDbae writes them.
		 */
		public String[]  PlaceStr = null;	// センサ設置場所
		public boolean[] sound 	= null;		// 音を鳴らすか
		public boolean[] KeikaiMode = null;	// 警戒モード
		public int[]   Status 	= null;		// ステータス
		public int[]   Type 	= null;		// 設置タイプ
		
		/**
		 * MailStatus, vibTimer, MagTimer, ActiveTimer, IntervalTimer and camImg are never written
		 * by saveProp. After a restart they hold setDefault values or whatever is already in
		 * memory.
		 */
		public int[]   MailStatus = null;	// mailステータス
		
		public int[]   vibTimer = null;		// 動きタイマ
		public int[]   MagTimer = null;		// 見守りタイマ
		public int[]   ActiveTimer = null;	// アクティブタイマ
		
		public boolean[] camera = null;		// カメラ付きセンサか
		/**
		 * Each camImg entry is null until setDefault creates a CamImage for that sensor.
		 */
		public CamImage[] camImg = null;	// 格納する画像を記録
		/**
		 * CamImage holds imageNum ImageInfo slots for one sensor. The constructor only allocates
		 * the array; setDefault fills it.
		 */
		public class CamImage {
			public ImageInfo[] imgInfo = null;	// 画像情報
			
			public CamImage() {
				imgInfo = new ImageInfo[imageNum];
			}
			
			/**
			 * setDefault puts a brand-new ImageInfo in each slot rather than clearing the old
			 * ones, so references taken earlier keep their previous data.
			 */
			public void setDefault() {
				int i;
				for(i = 0; i < imageNum; i++) {
					imgInfo[i] = new ImageInfo();
					imgInfo[i].setDefault();
				}
			}
		}
		/**
		 * IntervalTimer defaults to -1 through setDefault120220 and resetSensorData. It is not
		 * persisted.
		 */
		public int[] IntervalTimer = null;	// 抑止時間
		
		/**
		 * order is saved under the S6 keys. -1 is the value setDefault and resetSensorData give
		 * it.
		 */
		public int[] order = null;			// センサーの順番
		
		public boolean[] warningSound = null; // 警戒中の音(警戒中にセンサが反応しても警戒音をONにする)
		
		// コンストラクタ
		public SensorDataBase() {
			// The constructor only allocates arrays. resetSensorData calls camImg[i].setDefault(),
			// so setDefault must have run on this object first; a successful loadProc alone leaves
			// camImg entries null.
			PlaceStr = new String[SensorNum]; 
			sound    = new boolean[SensorNum]; 
			MailStatus = new int[SensorNum]; 
			Status   = new int[SensorNum]; 
			vibTimer = new int[SensorNum];
			MagTimer = new int[SensorNum]; 
			ActiveTimer = new int[SensorNum];
			KeikaiMode = new boolean[SensorNum];
			Type 	 = new int[SensorNum];
			camera   = new boolean[SensorNum];
			camImg   = new CamImage[SensorNum];
			IntervalTimer = new int[SensorNum];
			
			order    = new int[SensorNum];
			
			warningSound = new boolean[SensorNum];
		}

		/**
		 * Resets all 32 sensors, including PlaceStr and a fresh CamImage for each, then fills
		 * IntervalTimer through the helper. Nothing is written to disk here.
		 */
		public void setDefault() {
			int i;
			for (i = 0; i < SensorNum; i++) {
				PlaceStr[i] =	"";
				sound[i] =		true;
				MailStatus[i] =	0;
				Status[i] =		0;
				vibTimer[i] = 	0;
				MagTimer[i] = 	0;	
				ActiveTimer[i] = 	SensorDataBase.ActiveTimerValue;

				KeikaiMode[i] =	true; // 警戒モードは音も立つ
				// Type -1 is saved as "-1" under the S4 keys and parsed back the same way by
				// setTypeStr.
				Type[i] = -1; 	// 設置タイプ(未登録からスタート)
				
				camera[i] = false; // カメラ無し(未登録からスタート)
				// Creating a new CamImage for each sensor also throws away any image info held for
				// it.
				camImg[i] = new CamImage();
				camImg[i].setDefault();
				
				
				order[i] = -1; // センサーの順番は-1(未登録状態)からスタート
				
				warningSound[i] = false; // 警戒中のセンサからの音を停止
			}
	
			// IntervalTimer is the only array filled outside the loop above. Every one of its 32
			// slots becomes -1.
			setDefault120220();
		}

		// 抑止時間のみデフォルトを-1にする
		private void setDefault120220() {
			int i;
			// Walks from index 31 down to 0; the direction does not change the result.
			for (i = SensorNum -1; i >= 0; i--) {
				IntervalTimer[i] = -1; // サスペンドタイマのデフォルトは-1
			} 
		}
				
		//-------------------------------------------------------
		// センサ1つ分のデータをクリア
		//-------------------------------------------------------
		public void resetSensorData(int i) {
			// Clears one sensor's state but leaves PlaceStr alone. It neither saves nor locks
			// Status, so a caller that wants the change on disk must call saveProp afterwards.
			sound[i] =		true;
			MailStatus[i] =	0;
			Status[i] =		0;
			vibTimer[i] = 	0;
			MagTimer[i] = 	0;	
			ActiveTimer[i] = SensorDataBase.ActiveTimerValue;

			KeikaiMode[i] =	true; // 警戒モードは音も立つ
			// Type becomes 0 here, which is stored as "0" under the S4 key.
			Type[i] = 0; 	// 設置タイプ(未登録)
			
			camera[i] = false;
			// Reuses the existing CamImage, so camImg[i] must already exist from setDefault; a
			// null entry throws NullPointerException.
			camImg[i].setDefault();	// 保持している画像をclear
			IntervalTimer[i] = -1; 	// サスペンドタイマのデフォルトは-1
			
			order[i] = -1; // センサーの順番は-1(未登録状態)からスタート

			warningSound[i] = false; // 警戒中のセンサからの音を停止
			
			HBMainSv.logd("DBase - resetSensorData(" + i + ") success");
		}


		//-------------------------------------------------------
		// プロパティをセーブ
		//-------------------------------------------------------
		public void saveProp(Context ctx) {
			// Writes eight string values per sensor into one Properties file. It reads the fields
			// through the private getters; Status, Type and order are locked while they are read.
			FileOutputStream fileOut = null;
			Properties newProps = new Properties();
			int n;
			String nStr;
			
			// Keys are "S" plus a field digit plus a two-digit sensor index. For sensor 5 the
			// place key is "S005" and the status key is "S105"; for sensor 12 they are "S012" and
			// "S112".
			for(n = 0; n < SensorNum; n++) {
				nStr = String.valueOf(n);
				// Padding to two digits keeps every key four characters long. Without it, field 1
				// of sensor 5 ("S15") and field 1 of sensor 15 ("S115") would be built
				// inconsistently.
				if (nStr.length() == 1) {
					nStr = "0" + nStr;
				}
				// Properties is a Hashtable, which rejects null values. PlaceStr must therefore
				// hold strings (setDefault sets "") before saving; otherwise put throws
				// NullPointerException.
				newProps.put("S0"+nStr,  getPlaceStr(n));
				newProps.put("S1"+nStr,  getStatus(n));
				newProps.put("S2"+nStr,  getSoundStr(n));
				newProps.put("S3"+nStr,  getKeikaiMode(n));
				newProps.put("S4"+nStr,  getTypeStr(n));
				newProps.put("S5"+nStr,  getCamseraStr(n));		// カメラの有無
				newProps.put("S6"+nStr,  getOrderStr(n));
				newProps.put("S7"+nStr,  getWarningSoundStr(n));
			}

			// The inner catches only log. The outer finally flushes and closes the stream and
			// ignores errors on close, so callers get no signal of whether the write succeeded.
			try {
				try {
					// FileOutputStream creates or truncates the file. If the prop directory is
					// missing, this throws FileNotFoundException, which is logged and ends the
					// save.
					fileOut = new FileOutputStream(PROP_SENS_FNAME);
					newProps.store(fileOut, "Home Barrier Sensor poperties");
					HBMainSv.logd("Sensor saveProp() success");
				} catch (FileNotFoundException e) {
					HBMainSv.loge(e.getMessage(), e);
				} catch (IOException e) {
					HBMainSv.loge(e.getMessage(), e);
				} 
			} finally {
				if (fileOut != null) {
					try {
						fileOut.flush();
						fileOut.close();
					} catch (IOException e) {
					}
				}
			}
		}

		//-------------------------------------------------------
		// プロパティをロード
		//-------------------------------------------------------
		public int loadProc(Context ctx){
			// Returns 0 when every key was read and applied. Returns 1 when the file could not be
			// read or any value failed to parse, after defaults have been applied and written
			// back.
			FileInputStream fileIn = null;
			Properties props = null;
			boolean res=false, resl = false;
			int n;
			String nStr;
			
			// Stage one only reads the file into props; res records that the read succeeded.
			try {
				fileIn = new FileInputStream(PROP_SENS_FNAME);
				props = new Properties();
				props.load(fileIn);
				fileIn.close();
				res=true;
			} catch (IOException e1) {
				HBMainSv.loge(e1.getMessage(), e1);
			} catch (NullPointerException e) {
				HBMainSv.loge(e.getMessage(), e);
			} finally {
				if (fileIn != null) {
					try {
						fileIn.close();
					} catch (IOException e2) {
					}
				}
			}
			
			// Stage two applies values in the same order saveProp wrote them. A missing key gives
			// null, which makes parseInt or charAt throw. The catch then leaves resl false, and
			// earlier sensors already overwritten are reset by setDefault below.
			if(res) {
				try{
					for(n = 0; n < SensorNum; n++) {
						nStr = String.valueOf(n);
						if (nStr.length() == 1) {
							nStr = "0" + nStr;
						}
						setPlaceStr(n, props.getProperty("S0"+nStr));
						setStatus(n, props.getProperty("S1"+nStr));
						setSoundStr(n, props.getProperty("S2"+nStr));
						setKeikaiMode(n, props.getProperty("S3"+nStr));
						setTypeStr(n, props.getProperty("S4"+nStr));
						setCameraStr(n, props.getProperty("S5"+nStr)); 	// カメラの有無
						setOrderStr(n, props.getProperty("S6"+nStr));
						setWarningSoundStr(n, props.getProperty("S7"+nStr));
					}
					resl=true;
					HBMainSv.logd("Sensor loadProc() success");
				} catch (Exception e1){
				}
			}
			
			// The fallback rewrites the file with defaults, so the next loadProc normally reads a
			// complete set of keys.
			if ((!res) || (!resl)) {
				HBMainSv.logd("Sensor loadProc() fail, initialize");
				setDefault();
				saveProp(ctx);
				return 1;
			} else {
				return 0;
			}
		}

		//-------------------------------------------------------
		// 削除
		//-------------------------------------------------------
		public void deleteProc(Context ctx) {
			// Deletes the sensor file if it is a plain file, then applies defaults, saves and
			// reloads. The reload reads the file just written, so memory and disk match
			// afterwards.
			try {
				File fl = new File(PROP_SENS_FNAME);
				if (fl.exists()) {
					if (fl.isFile()) {
						fl.delete();
					}
				}
			} catch (NullPointerException e) {
				HBMainSv.loge(e.getMessage(), e);
			}
			setDefault();
			saveProp(ctx);
			loadProc(ctx);
		}
		
		/**
		 * Packs the 32 sound flags into 4 bytes: sensor i goes to byte i / 8, bit i % 8. For
		 * example, sound[10] true sets byte 1 to 0x04, and sound[31] true sets 0x80 in byte 3.
		 */
		public byte[] getSoundBytes() {
			byte[] res = new byte[SensorNum/8];
			int i;
			
			for(i = 0; i < SensorNum/8; i++) {
				res[i] = (byte)0x00;
			}
			for(i = 0; i < SensorNum; i++) {
				// Each case ORs in 1 << (i % 8); the switch spells out those eight masks.
				switch(i % 8) {
				case 0:
					if(sound[i]) res[i/8] |= (byte)0x01; break;
				case 1:
					if(sound[i]) res[i/8] |= (byte)0x02; break;
				case 2:
					if(sound[i]) res[i/8] |= (byte)0x04; break;
				case 3:
					if(sound[i]) res[i/8] |= (byte)0x08; break;
				case 4:
					if(sound[i]) res[i/8] |= (byte)0x10; break;
				case 5:
					if(sound[i]) res[i/8] |= (byte)0x20; break;
				case 6:
					if(sound[i]) res[i/8] |= (byte)0x40; break;
				case 7:
					if(sound[i]) res[i/8] |= (byte)0x80; break;
				}
			}
			return res;
		}

		
		/**
		 * Returns true as soon as any sensor has sound on, and false only when all 32 are off.
		 */
		public boolean chkAllSoundBit() { // 音を鳴らすセンサがあるか
			int i;
			
			for (i = 0; i < SensorNum; i++) {
				if (sound[i]) {
					return true;
				}
			}
			return false;
		}
		
		public boolean getSoundBit(int sNum) {
			return sound[sNum];
		}
		
		public void setSoundBit(int sNum, boolean fl) { // ビットOnOff
			sound[sNum] = fl;
		}
		
		/**
		 * With fl true, each sensor gets sensorStatusWatch (0x80) added. With fl false, 0x87 is
		 * cleared: Magnet, MagnetChg, Vib and Watch. Registered, Linked, BattLow and WatchChg are
		 * kept. Example: Status 0xB5 becomes 0x30.
		 */
		public void setAllSoundBit(boolean fl) {
			int i;
			// Locks on the Status array object so the bit updates do not interleave with other
			// Status writers that use the same lock.
			synchronized (Status) {
				for(i = 0; i < SensorNum; i++) {
					sound[i] = fl;
					if (fl) {
						Status[i] |= sensorStatusWatch; // all Onならば見守りを入れる
					} else { 
						Status[i] &= ~0x87;
					}
				}
			}
		}

		/**
		 * Uses the same 4-byte layout as getSoundBytes, with KeikaiMode as the flag: sensor i goes
		 * to byte i / 8, bit i % 8.
		 */
		public byte[] getKeikaiModeBytes() {
			byte[] res = new byte[SensorNum/8];
			int i;
			
			for(i = 0; i < SensorNum/8; i++) {
				res[i] = (byte)0x00;
			}
			for(i = 0; i < SensorNum; i++) {
				switch(i % 8) {
				case 0:
					if(KeikaiMode[i]) res[i/8] |= (byte)0x01; break;
				case 1:
					if(KeikaiMode[i]) res[i/8] |= (byte)0x02; break;
				case 2:
					if(KeikaiMode[i]) res[i/8] |= (byte)0x04; break;
				case 3:
					if(KeikaiMode[i]) res[i/8] |= (byte)0x08; break;
				case 4:
					if(KeikaiMode[i]) res[i/8] |= (byte)0x10; break;
				case 5:
					if(KeikaiMode[i]) res[i/8] |= (byte)0x20; break;
				case 6:
					if(KeikaiMode[i]) res[i/8] |= (byte)0x40; break;
				case 7:
					if(KeikaiMode[i]) res[i/8] |= (byte)0x80; break;
				}
			}
			return res;
		}

		/**
		 * Returns true if at least one of the 32 sensors has KeikaiMode set.
		 */
		public boolean chkAllKeikaiModeBit() { // 警戒モードのセンサがあるか
			int i;
			
			for (i = 0; i < SensorNum; i++) {
				if (KeikaiMode[i]) {
					return true;
				}
			}
			return false;
		}
		
		public boolean getKeikaiModeBit(int sNum) {
			return KeikaiMode[sNum];
		}
		
		public void setKeikaiModeBit(int sNum, boolean fl) {
			KeikaiMode[sNum] = fl;
		}
		
		/**
		 * Unlike setAllSoundBit, this only sets the flag and leaves Status untouched.
		 */
		public void setAllKeikaiModeBit(boolean fl) {
			int i;
			for(i = 0; i < SensorNum; i++) {
				KeikaiMode[i] = fl;
			}
		}

		/**
		 * Type reads and writes here and in getTypeStr/setTypeStr all lock on the Type array, so
		 * saves and loads do not interleave with these calls.
		 */
		public int getType(int sNum) { // センサのタイプ
			synchronized(Type) {
				return Type[sNum];
			}
		}
		
		public void setType(int sNum, int type) {
			synchronized(Type) {
				Type[sNum] = type;
			}
		}
		
		public boolean isCamsera(int sNum) { // カメラ付きセンサか
			return camera[sNum];
		}
		
		public void setCamera(int sNum, boolean fl) {
			camera[sNum] = fl;
		}
		
		/**
		 * Looks for a sensor with both sensorRegistered and sensorLinked set (mask 0x30). Status
		 * 0x30 or 0xB0 matches; Status 0x10 alone does not.
		 */
		public boolean chkRegistedAndLinked() {
			int i;
			int mask;
			
			mask = sensorRegistered | sensorLinked; // センサ登録とリンクそろったセンサあるか
			
			synchronized (Status) {
				for (i = 0; i < SensorNum; i++) {
					if ((Status[i] & mask) == mask) {
						return true;
					}
				}
			}
			
			return false;
		}
		
		/**
		 * Clears only bit 0x10 in every slot. Afterwards chkRegistedAndLinked returns false until
		 * some sensor is marked linked again.
		 */
		public void setAllClrSensorLinked() { // すべてのSensorLinkedをクリア
			int i;
			
			synchronized (Status) {
				for (i = 0; i < SensorNum; i++) {
					Status[i] &= ~sensorLinked;
				}
			}
		}
		//---------------------------------------------------------------------------------
		// dbase文字取得
		//---------------------------------------------------------------------------------
		public String getStrFromDbase(String res) {
			// Appends three comma-terminated fields per sensor to res: place, "T"/"F" for sound,
			// and decimal Status. For example, an empty place with sound on and Status 48 adds
			// ",T,48,". 32 sensors give 96 fields, in the order setStrToDbae reads them.
			int i;

			for(i=0; i < SensorNum; i++) {  
				res += PlaceStr[i]+",";
				if (sound[i]) {
					res += "T,";
				} else {
					res += "F,";
				}
				res += String.valueOf(Status[i])+",";
			}
			return res;
		}

		/**
		 * Reads 3 entries per sensor from data starting at ptr and returns the index just past
		 * them; ptr 0 returns 96. data must hold at least ptr + 96 entries, or an
		 * ArrayIndexOutOfBoundsException is thrown.
		 */
		public int setStrToDbae(String[] data, int ptr) {
			int i;
			
			for(i = 0; i < SensorNum; i++) {  
				PlaceStr[i] = data[ptr++];
				// Only the first character is checked, so "T" or "True" both mean on. An empty
				// entry throws StringIndexOutOfBoundsException.
				if (data[ptr++].charAt(0) == 'T') {
					sound[i] = true;
				} else {
					sound[i] = false;
				}
				Status[i] = Integer.parseInt(data[ptr++]);
			}
			return ptr;
		}
		
		/**
		 * The private string accessors below convert between fields and stored text. Each setter
		 * has to accept exactly what its matching getter writes.
		 */
		private String getPlaceStr(int n) {
			return PlaceStr[n];
		}
		private void setPlaceStr(int n, String s) {
			PlaceStr[n] = s;
		}
		private String getSoundStr(int n) {
			return (sound[n]?"T":"F");
		}
		/**
		 * A null value (missing key) throws NullPointerException and an empty one throws
		 * StringIndexOutOfBoundsException. Both end loadProc's stage two and trigger the default
		 * fallback.
		 */
		private void setSoundStr(int n, String s) {
			if (s.charAt(0) == 'T') {
				sound[n] = true;
			} else {
				sound[n] = false;
			}
		}
		private String getKeikaiMode(int n) {
			return (KeikaiMode[n]?"T":"F");
		}
		private void setKeikaiMode(int n, String s) {
			if (s.charAt(0) == 'T') {
				KeikaiMode[n] = true;
			} else {
				KeikaiMode[n] = false;
			}
		}
		private String getTypeStr(int n) {
			synchronized(Type) {
				return String.valueOf(Type[n]);
			}
		}
		/**
		 * Parses decimal text, so "-1" gives -1. Non-numeric or null text throws
		 * NumberFormatException.
		 */
		private void setTypeStr(int n, String s) {
			synchronized(Type) {
				Type[n] = Integer.parseInt(s);
			}
		}
		private String getCamseraStr(int n) {
			return (camera[n]?"T":"F");
		}
		private void setCameraStr(int n, String s) {
			if (s.charAt(0) == 'T') {
				camera[n] = true;
			} else {
				camera[n] = false;
			}
		}
		private String getStatus(int n) {
			synchronized(Status) {
				return String.valueOf(Status[n]);
			}
		}
		/**
		 * Status is stored as plain decimal, so the bits 0x30 are written and read as "48".
		 */
		private void setStatus(int n, String s) {
			synchronized(Status) {
				Status[n] = Integer.parseInt(s);
			}
		}
		private String getOrderStr(int n) {
			synchronized(order) {
				return String.valueOf(order[n]);
			}
		}
		private void setOrderStr(int n, String s) {
			synchronized(order) {
				order[n] = Integer.parseInt(s);
			}
		}
		private String getWarningSoundStr(int n) {
			return (warningSound[n]?"T":"F");
		}
		private void setWarningSoundStr(int n, String s) {
			if (s.charAt(0) == 'T') {
				warningSound[n] = true;
			} else {
				warningSound[n] = false;
			}
		}
		
		/**
		 * These accessors do not lock, and warningSound is saved as "T"/"F" under the S7 keys.
		 */
		public boolean isWarningSound(int sNum) {
			return warningSound[sNum];
		}
		public void setWarningSound(int sNum, boolean fl) {
			warningSound[sNum] = fl;
		}
	}


	// mailBox
	public class MailBoxDataBase implements Serializable {
		/**
		 * MailBoxDataBase holds 50 mail entries as parallel arrays. A slot whose Subject is empty
		 * is not counted by getValidMailNum.
		 */
		private static final long serialVersionUID = 20111125;

		/**
		 * The same pattern is used for formatting and parsing, so stored times keep whole seconds
		 * and lose milliseconds on a save/load round trip.
		 */
		private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";
		
		public String[] Subject = null;		// 件名
		public Date[]   DateTime = null;	// 時間日付 
		/**
		 * OpMode is -1 after setDefault and is stored as decimal under the field-2 key.
		 */
		public int[]    OpMode = null;		
		public String[] Message = null;		// メッセージ
		public boolean[] checkFlag = null;	// 処理されたらチェック(未チェックも残す)

		// コンストラクタ
		public MailBoxDataBase() {
			Subject  = new String[mailBoxMax];
			DateTime = new Date[mailBoxMax];	// 時間日付 
			OpMode = new int[mailBoxMax];
			Message	 = new String[mailBoxMax];
			checkFlag = new boolean[mailBoxMax];	// 処理されたらチェック(未チェックも残す)	                                                                        
		}

		/**
		 * Every slot gets its own Date parsed from the fixed default text, plus empty strings,
		 * OpMode -1 and an unchecked flag.
		 */
		public void setDefault() {
			int i;
	
			for (i = 0; i < mailBoxMax; i++) {
				Subject[i] =	"";
				DateTime[i] =	_string2date("2007/11/11 11:11:11");
				OpMode[i] = 	-1;
				Message[i] =	"";
				checkFlag[i] = 	false;	// 処理されたらチェック(未チェックも残す)
			}
		}

		//-------------------------------------------------------
		// プロパティをセーブ
		//-------------------------------------------------------
		public void saveProp(Context ctx) {
			FileOutputStream fileOut = null;
			Properties newProps = new Properties();
			int n;
			String nStr;
			
			// Keys are "MB0" plus the unpadded index plus a field digit. Slot 3 uses MB030 to
			// MB034 and slot 12 uses MB0120 to MB0124. The two lengths differ, so keys from
			// one-digit and two-digit slots never collide.
			for(n = 0; n < mailBoxMax; n++) {
				nStr = String.valueOf(n);
				
				newProps.put("MB0"+nStr+"0",  getSubject(n));
				// getDateTime formats DateTime[n], so every DateTime entry must hold a Date when
				// this runs.
				newProps.put("MB0"+nStr+"1",  getDateTime(n));
				newProps.put("MB0"+nStr+"2",  getOpMode(n));
				newProps.put("MB0"+nStr+"3",  getMessage(n));		
				newProps.put("MB0"+nStr+"4",  getCheckFlag(n));
			} 
			
			try {
				try {
					fileOut = new FileOutputStream(PROP_MAILBOX_FNAME);
					newProps.store(fileOut, "Home Barrier MailBox poperties");
					HBMainSv.logd("Mail saveProp() success");
				} catch (FileNotFoundException e) {
					HBMainSv.loge(e.getMessage(), e);
				} catch (IOException e) {
					HBMainSv.loge(e.getMessage(), e);
				} 
			} finally {
				if (fileOut != null) {
					try {
						fileOut.flush();
						fileOut.close();
					} catch (IOException e) {
					}
				}
			}
		}

		//-------------------------------------------------------
		// プロパティをロード
		//-------------------------------------------------------
		public int loadProc(Context ctx){
			FileInputStream fileIn = null;
			Properties props = null;
			boolean res=false, resl = false;
			int n;
			String nStr;
			
			try {
				// Reads the mailbox file; any IOException leaves res false and leads to the
				// default fallback.
				fileIn = new FileInputStream(PROP_MAILBOX_FNAME);
				props = new Properties();
				props.load(fileIn);
				fileIn.close();
				res=true;
			} catch (IOException e1) {
				HBMainSv.loge(e1.getMessage(), e1);
			} catch (NullPointerException e) {
				HBMainSv.loge(e.getMessage(), e);
			} finally {
				if (fileIn != null) {
					try {
						fileIn.close();
					} catch (IOException e2) {
					}
				}
			}
			
			// A date that is present but does not match the pattern does not stop the loop:
			// _string2date prints the ParseException and stores null for that slot.
			if(res) {
				try{
					for(n = 0; n < mailBoxMax; n++) {
						nStr = String.valueOf(n);
						setSubject(n,  props.getProperty("MB0"+nStr+"0"));
						setDateTime(n, props.getProperty("MB0"+nStr+"1"));
						setOpMode(n, props.getProperty("MB0"+nStr+"2"));
						setMessage(n, props.getProperty("MB0"+nStr+"3"));
						setCheckFlag(n, props.getProperty("MB0"+nStr+"4"));
					}
					resl=true;
					HBMainSv.logd("MailBox loadProc() success");
				} catch (Exception e1){
				}
			}
			
			// The fallback overwrites all 50 slots with defaults and rewrites the file.
			if ((!res) || (!resl)) {
				HBMainSv.logd("MailBox loadProc() fail, initialize");
				setDefault();
				saveProp(ctx);
				return 1;
			}
			return 0;
		}
		private String getSubject(int n) {
			return Subject[n];
		}
		private void setSubject(int n, String s) {
			Subject[n] = s;
		}
		/**
		 * Public so callers can show the time as text. The default slot gives "2007/11/11
		 * 11:11:11".
		 */
		public String getDateTime(int n) {
			return _date2string(DateTime[n]);
		}
		private void setDateTime(int n, String s) {
			DateTime[n] = _string2date(s);
		}
		private String _date2string(Date date) {
			// A new SimpleDateFormat is made on each call, so no formatter instance is shared
			// between callers.
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
			return sdf.format(date);
		}
		/**
		 * Returns null when the text does not match DATE_PATTERN, after printing the stack trace.
		 */
		private Date _string2date(String value) {
			Date res = null;
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
			
			try {
				res = sdf.parse(value);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return res;
		}
		private String getOpMode(int n) {
			return String.valueOf(OpMode[n]);
		}
		private void setOpMode(int n, String s) {
			// Parses the decimal text written by getOpMode; a missing key throws and triggers the
			// fallback.
			OpMode[n] = Integer.parseInt(s);
		}
		private String getMessage(int n) {
			return Message[n];
		}
		private void setMessage(int n, String s) {
			Message[n] = s;
		}
		private String getCheckFlag(int n) {
			return (checkFlag[n]?"T":"F");
		}
		private void setCheckFlag(int n, String s) {
			// Only the first character decides the flag, "T" or not. A missing or empty value
			// throws.
			if (s.charAt(0) == 'T') {
				checkFlag[n] = true;
			} else {
				checkFlag[n] = false;
			}
		}
		
		// MailBox 有効メール件数
		public int getValidMailNum() {
			// Counts slots whose Subject is neither null nor empty, wherever they sit. Subjects
			// filled in slots 0, 7 and 49 give 3.
			int i;
			int res = 0;
			
			for (i = 0; i < mailBoxMax; i++) {
				if ( (Subject[i] != null) && !Subject[i].equals("")  ) {
					res++;
				}
			}
			return res;
		}
	}


	// remoteデータベースの記録
	public class RemoteDataBase implements Serializable {
		/**
		 * RemoteDataBase keeps 8 remote slots. An ID of -1 marks a slot as free after setDefault,
		 * and lastID drives id allocation.
		 */
		private static final long serialVersionUID = 20111020;
		
		public int[] ID = null;
		/**
		 * lastID is saved under R000. setDefault does not change it, so after a fallback it keeps
		 * its in-memory value (0 on a new object).
		 */
		public int lastID = 0;
		public String[] name = null;
		/**
		 * status and MailStatus are not written by saveProp and keep their in-memory values across
		 * loadProc.
		 */
		public int[] status = null;
		public int[] MailStatus = null;	// mailステータス
		public boolean[] mail 	= null;

		// コンストラクタ
		public RemoteDataBase() {
			ID = new int[RmoteMax];
			status = new int[RmoteMax];
			name = new String[RmoteMax];
			mail 	= new boolean[RmoteMax];
			MailStatus = new int[RmoteMax];
		}

		/**
		 * Frees all 8 slots with ID -1, an empty name and mail off, but leaves lastID as it is.
		 */
		public void setDefault() {
			int i;
			for (i = 0; i < RmoteMax; i++) {
				ID[i] =   -1;
				status[i] =		0;
				name[i] = "";
				mail[i] = false;
				MailStatus[i] =	0;
			}
		}

		//-------------------------------------------------------
		// プロパティをセーブ
		//-------------------------------------------------------
		public void saveProp(Context ctx) {
			FileOutputStream fileOut = null;
			Properties newProps = new Properties();
			int n;
			String nStr;
			
			// Keys are R000 for lastID, then R01n (id), R02n (name) and R03n (mail) for n = 0 to
			// 7. Slot 3's id is therefore "R013".
			newProps.put("R000",  getLastID());
			for(n = 0; n < RmoteMax; n++) {
				nStr = String.valueOf(n);
				
				newProps.put("R01"+nStr,  getRemoteID(n));
				newProps.put("R02"+nStr,  getRemoteName(n));
				newProps.put("R03"+nStr,  getMail(n));				// send mail from barrier
			}

			try {
				try {
					fileOut = new FileOutputStream(PROP_REMOTE_FNAME);
					newProps.store(fileOut, "Home Barrier Remote poperties");
					HBMainSv.logd("Remote saveProp() success");
				} catch (FileNotFoundException e) {
					HBMainSv.loge(e.getMessage(), e);
				} catch (IOException e) {
					HBMainSv.loge(e.getMessage(), e);
				} 
			} finally {
				if (fileOut != null) {
					try {
						fileOut.flush();
						fileOut.close();
					} catch (IOException e) {
					}
				}
			}
		}

		//-------------------------------------------------------
		// プロパティをロード
		//-------------------------------------------------------
		public int loadProc(Context ctx){
			FileInputStream fileIn = null;
			Properties props = null;
			boolean res=false, resl = false;
			int n;
			String nStr;
			
			try {
				fileIn = new FileInputStream(PROP_REMOTE_FNAME);
				props = new Properties();
				props.load(fileIn);
				fileIn.close();
				res=true;
			} catch (IOException e1) {
				HBMainSv.loge(e1.getMessage(), e1);
			} catch (NullPointerException e) {
				HBMainSv.loge(e.getMessage(), e);
			} finally {
				if (fileIn != null) {
					try {
						fileIn.close();
					} catch (IOException e2) {
					}
				}
			}
			
			if(res) {
				try{
					// lastID is parsed first, so a missing R000 throws NumberFormatException
					// before any slot is touched and the default fallback runs.
					setLastID(props.getProperty("R000"));
				
					for(n = 0; n < RmoteMax; n++) {
						nStr = String.valueOf(n);
						setRemoteID(n,  props.getProperty("R01"+nStr));
						setRemoteName(n, props.getProperty("R02"+nStr));
						setMail(n, props.getProperty("R03"+nStr));
					}
					resl=true;
					HBMainSv.logd("Mail loadProc() success");
				} catch (Exception e1){
				}
			}
			
			if ((!res) || (!resl)) {
				HBMainSv.logd("Remote loadProc() fail, initialize");
				setDefault();
				saveProp(ctx);
				return 1;
			} else {
				return 0;
			}
		}

		//--------------------------------------------
		// 新規登録の場合
		//--------------------------------------------
		public int getNextIDVal() { // 次の登録
			// Returns lastID itself and resets it to 0 only when lastID + 1 would reach 64. lastID
			// 10 returns 10; lastID 63 is set to 0 and returns 0.
			if ((lastID + 1) >= RmoteIdMax) {
				lastID = 0;
			}
			return lastID;
		}

		public void setNextIDVal(int id) {
			lastID = id;
		}

		
		/**
		 * Returns the id after lastID without storing it, wrapping at 64: lastID 5 gives 6 and
		 * lastID 63 gives 0. setNextIDVal or setLastID must be called to commit it.
		 */
		public int getNewID() { // 次の登録
			int res;
			res = lastID+1;
			if (res >= RmoteIdMax) {
				res = 0;
			}
			return res;
		}

		// 全てのリモコンID
		public byte[] getRemoteIDBytes() {
			// Returns one byte per slot: the id (0 to 63) for a used slot and 0xff for a free slot
			// (ID -1). For example, IDs {3, -1, ...} give {0x03, 0xff, ...}.
			byte[] res = new byte[RmoteMax];
			int i;
			
			for(i = 0; i < RmoteMax; i++) {
				res[i] = (byte)0x00;
			}
			for(i = 0; i < RmoteMax; i++) {
				if (ID[i] >= 0) {
					res[i] = (byte)ID[i];
				} else {
					res[i] = (byte) 0xff;
				}
			}
			return res;
		}

		
		public String getLastID() {
			return String.valueOf(lastID);
		}
		public void setLastID(String s) {
			lastID = Integer.parseInt(s);
		}
		public void setLastID(int id) {
			lastID = id;
		}

		/**
		 * Matches any slot, free ones included, so chkRemoteID(-1) is true whenever at least one
		 * slot is free.
		 */
		public boolean chkRemoteID(int id) { // IDが設定されているかチェック
			int i;
			for (i = 0; i < RmoteMax; i++) {
				if (ID[i] == id) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Returns the index of the first slot holding id, or -1 when none does. With IDs {5, -1,
		 * ...}, id 5 gives 0 and id 9 gives -1; id -1 gives the first free slot.
		 */
		public int getRemoteNum(int id) { // 番号チェック
			int res = 0;
			
			for (res = 0; res < RmoteMax; res++) {
				if (ID[res] == id) {
					break;
				}
			}
			if (res >= RmoteMax) {
				res = -1;
			}
			return res;
		}
		
		public String getRemoteID(int n) {
			return String.valueOf(ID[n]);
		}
		public void setRemoteID(int n, String s) {
			ID[n] = Integer.parseInt(s);
		}
		public String getRemoteName(int n) {
			return name[n];
		}
		public void setRemoteName(int n, String s) {
			name[n] = s;
		}
		public String getMail(int n) {
			return (mail[n]?"T":"F");
		}
		public void setMail(int n, String s) {
			// Needs the exact text "T": "True" gives false. A null value throws
			// NullPointerException, which ends loadProc's stage two and triggers the default
			// fallback.
			if (s.equals("T")) {
				mail[n] = true;
			} else {
				mail[n] = false;
			}
		}
	}

	// メールの記録
	public class MailDataBase implements Serializable {
		/**
		 * MailDataBase holds the account and server settings, five recipients with per-recipient
		 * flags, and the command words. All of it is saved to the mail properties file.
		 */
		private static final long serialVersionUID = 20111020;

		public String UserID = "";
		public String DomainName = "";
		public String PassWord = "";
		public String MailAddress = "";
		public String popSvName = "";
		public boolean imapFlag = false;
		public String smtpSvName = "";
		public boolean smtpAuthFlag = true;
		public String[] mailTo = null;

		/**
		 * mailToHtml, ActiveMailTo, ActiveWarnMailTo and ActiveMailFrom run in parallel with
		 * mailTo, so index n always refers to recipient n.
		 */
		public boolean[] mailToHtml = null;
		
		public boolean[] ActiveMailTo = null;     // アクティブメールを送信する場合に通知するアドレス
		public boolean[] ActiveWarnMailTo = null; // 警戒時のアクティブメールを送信する場合に通知するアドレス(通常ON)
		public boolean[] ActiveMailFrom = null;  // アクティブメールを受信するアドレス
		public String[] mailCmdStr = null;		// メールコマンド
		public String mailAikotoba = "";		// 合言葉
		/**
		 * KakuninKankaku is 3 after setDefault and is stored as decimal under M203.
		 */
		public int KakuninKankaku;

		// コンストラクタ
		public MailDataBase() {
			mailTo = new String[mailToMax];
			ActiveMailTo	 = new boolean[mailToMax];
			ActiveWarnMailTo = new boolean[mailToMax];
			mailToHtml 		 = new boolean[mailToMax];
			
			ActiveMailFrom	 = new boolean[mailToMax];		// 受信アクティブメール
			// mailCmdStr is sized by mailToMax (5), which gives room for the five command words
			// that setDefault writes at indexes 0 to 4.
			mailCmdStr = new String[mailToMax];
		}

		public void setDefault() {
			int i;

			UserID = "";
			PassWord = "";
			DomainName = "";
			MailAddress = "";
			popSvName = "";
			imapFlag = false;
			smtpSvName = "";
			smtpAuthFlag = true;
			for (i = 0; i < mailToMax; i++) {
				mailTo[i] =	"";
				ActiveMailTo[i] = false;
				ActiveWarnMailTo[i] = true;
				ActiveMailFrom[i] = false;
				
				mailToHtml[i] = false;
			}
			// saveProp and loadProc cover only indexes 0 and 1 (M200, M201), so indexes 2 to 4
			// hold whatever setDefault last wrote.
			mailCmdStr[0] = "お出かけ";
			mailCmdStr[1] = "在宅";
			mailCmdStr[2] = "カメラオン";
			mailCmdStr[3] = "カメラオフ";
			mailCmdStr[4] = "画像";
			mailAikotoba = "安心";
			KakuninKankaku = 3;
		}

		//-------------------------------------------------------
		// プロパティをセーブ
		//-------------------------------------------------------
		public void saveProp(Context ctx) {
			FileOutputStream fileOut = null;
			Properties newProps = new Properties();
			int n;
			String nStr;
			
			// Account keys are M001 to M008. Both flags are written as "T"/"F".
			newProps.put("M001",  getUserID());
			newProps.put("M002",  getDomainName());
			newProps.put("M003",  getPassWord());
			newProps.put("M004",  getMailAddress());
			newProps.put("M005",  getPopSvName());
			newProps.put("M006",  getImapFlag());
			newProps.put("M007",  getSmtpSvName());
			newProps.put("M008",  getSmtpAuthFlag());
			
			// Recipient keys are "M1" plus the index plus a field digit: recipient 2's html flag
			// is "M121" and recipient 4's address is "M140".
			for(n = 0; n < mailToMax; n++) {
				nStr = String.valueOf(n);
				
				newProps.put("M1"+nStr+"0",  getMailTo(n));			// send mail from barrier
				newProps.put("M1"+nStr+"1",  getMailToHtml(n)); 	// htmlメール
				newProps.put("M1"+nStr+"2",  getActiveMailTo(n));
				newProps.put("M1"+nStr+"3",  getActiveWarnMailTo(n)); // 警戒アクティブ
				newProps.put("M1"+nStr+"4",  getActiveMailFrom(n));
			}
			
			newProps.put("M200",  getMailCmdStr(0));
			newProps.put("M201",  getMailCmdStr(1));
			newProps.put("M202",  getMailAikotoba());
			newProps.put("M203",  getKakuninKankaku());
			
			try {
				try {
					fileOut = new FileOutputStream(PROP_MAIL_FNAME);
					newProps.store(fileOut, "Home Barrier Mail poperties");
					HBMainSv.logd("Mail saveProp() success");
				} catch (FileNotFoundException e) {
					HBMainSv.loge(e.getMessage(), e);
				} catch (IOException e) {
					HBMainSv.loge(e.getMessage(), e);
				} 
			} finally {
				if (fileOut != null) {
					try {
						fileOut.flush();
						fileOut.close();
					} catch (IOException e) {
					}
				}
			}
		}

		//-------------------------------------------------------
		// プロパティをロード
		//-------------------------------------------------------
		public int loadProc(Context ctx){
			FileInputStream fileIn = null;
			Properties props = null;
			boolean res=false, resl = false;
			int n;
			String nStr;
			
			try {
				fileIn = new FileInputStream(PROP_MAIL_FNAME);
				props = new Properties();
				props.load(fileIn);
				fileIn.close();
				res=true;
			} catch (IOException e1) {
				HBMainSv.loge(e1.getMessage(), e1);
			} catch (NullPointerException e) {
				HBMainSv.loge(e.getMessage(), e);
			} finally {
				if (fileIn != null) {
					try {
						fileIn.close();
					} catch (IOException e2) {
					}
				}
			}
			
			if(res) {
				try{
					// The string setters accept null, but setSmtpAuthFlag and the recipient flag
					// setters call charAt and throw on a missing key, which sends loadProc to the
					// default fallback.
					setUserID(props.getProperty("M001"));
					setDomainName(props.getProperty("M002"));
					setPassWord(props.getProperty("M003"));
					setMailAddress(props.getProperty("M004"));
					setPopSvName(props.getProperty("M005"));
					setImapFlag(props.getProperty("M006"));
					setSmtpSvName(props.getProperty("M007"));
					setSmtpAuthFlag(props.getProperty("M008"));
					
					for(n = 0; n < mailToMax; n++) {
						nStr = String.valueOf(n);
						setMailTo(n,  props.getProperty("M1"+nStr+"0"));
						setMailToHtml(n, props.getProperty("M1"+nStr+"1"));  // htmlメール
						setActiveMailTo(n,  props.getProperty("M1"+nStr+"2"));
						setActiveWarnMailTo(n,  props.getProperty("M1"+nStr+"3"));
						setActiveMailFrom(n, props.getProperty("M1"+nStr+"4"));
					}
					
					setMailCmdStr(0, props.getProperty("M200"));
					setMailCmdStr(1, props.getProperty("M201"));
					setMailAikotoba(props.getProperty("M202"));
					// Parsed as decimal; a missing M203 throws NumberFormatException and the whole
					// block falls back to defaults.
					setKakuninKankaku(props.getProperty("M203"));
					
					resl=true;
					HBMainSv.logd("Mail loadProc() success");
				} catch (Exception e1){
				}
			}
			
			if ((!res) || (!resl)) {
				HBMainSv.logd("Mail loadProc() fail, initialize");
				setDefault();
				saveProp(ctx);
				return 1;
			} else {
				return 0;
			}
		}

		private String getUserID() {
			return UserID;
		}
		private void setUserID(String s) {
			UserID = s;
		}
		private String getPassWord() {
			return PassWord;
		}
		private void setPassWord(String s) {
			PassWord = s;
		}
		private String getDomainName() {
			return DomainName;
		}
		private void setDomainName(String s) {
			DomainName = s;
		}
		private String getMailAddress() {
			return MailAddress;
		}
		private void setMailAddress(String s) {
			MailAddress = s;
		}
		private String getPopSvName() {
			return popSvName;
		}
		private void setPopSvName(String s) {
			popSvName = s;
		}
		private String getSmtpSvName() {
			return smtpSvName;
		}
		private void setSmtpSvName(String s) {
			smtpSvName = s;
		}
		private String getImapFlag() {
			return (imapFlag?"T":"F");
		}
		private void setImapFlag(String s) {
			// An empty value is read as false instead of throwing, unlike the other flag setters.
			// A null value still throws on length().
			if (s.length() == 0) {
				imapFlag = false;
			} else {
				if (s.charAt(0) == 'T') {
					imapFlag = true;
				} else {
					imapFlag = false;
				}
			}
		}
		private String getSmtpAuthFlag() {
			return (smtpAuthFlag?"T":"F");
		}
		private void setSmtpAuthFlag(String s) {
			// Only the first character is checked; "" or null throws and triggers the fallback in
			// loadProc.
			if (s.charAt(0) == 'T') {
				smtpAuthFlag = true;
			} else {
				smtpAuthFlag = false;
			}
		}
		private String getMailTo(int n) {
			return mailTo[n];
		}
		private void setMailTo(int n, String s) {
			mailTo[n] = s;
		}
		private String getActiveMailTo(int n) {
			return (ActiveMailTo[n]?"T":"F");
		}
		private void setActiveMailTo(int n, String s) {
			if(s.charAt(0) == 'T') {
				ActiveMailTo[n] = true;
			} else {
				ActiveMailTo[n] = false;
			}
		}
		private String getActiveWarnMailTo(int n) {
			return (ActiveWarnMailTo[n]?"T":"F");
		}
		private void setActiveWarnMailTo(int n, String s) {
			if(s.charAt(0) == 'T') {
				ActiveWarnMailTo[n] = true;
			} else {
				ActiveWarnMailTo[n] = false;
			}
		}
		
		private String getMailToHtml(int n) {
			return (mailToHtml[n]?"T":"F");
		}
		private void setMailToHtml(int n, String s) {
			if (s.charAt(0) == 'T') {
				mailToHtml[n] = true;
			} else {
				mailToHtml[n] = false;
			}
		}
		
		private String getActiveMailFrom(int n) {
			return (ActiveMailFrom[n]?"T":"F");
		} 
		private void setActiveMailFrom(int n, String s) {
			if (s.charAt(0) == 'T') {
				ActiveMailFrom[n] = true;
			} else {
				ActiveMailFrom[n] = false;
			}
		}
		
		
		private String getMailCmdStr(int n) {
			return (mailCmdStr[n]);
		} 
		/**
		 * The value is stored as is, so a missing M200 or M201 leaves null in that slot without
		 * failing the load.
		 */
		private void setMailCmdStr(int n, String s) {
			mailCmdStr[n] = s;
		}
		private String getMailAikotoba() {
			return (mailAikotoba);
		} 
		private void setMailAikotoba(String s) {
			mailAikotoba = s;
		}
		private String getKakuninKankaku() {
			return (String.valueOf(KakuninKankaku));
		} 
		private void setKakuninKankaku(String s) {
			KakuninKankaku = Integer.parseInt(s);
		}
		
	}


	// 基本システムの記録
	public class BarrierCfgDataBase implements Serializable {
		/**
		 * BarrierCfgDataBase holds the system-wide settings saved to the main properties file. Its
		 * fields are written and read under B0xx, B099, B2xx and B3xx keys.
		 */
		private static final long serialVersionUID = 20111019;

		int nwIdKeyMax = 12;
		int nNMax = 16;
		int pwdMax = 12;

		/**
		 * setChannel stores the parsed value as is; setDefault sets it to initCh.
		 */
		public int 		Channel;
		public boolean	bIsChannelExtend;

		/**
		 * networkID is kept to 16 bits by both setNetworkID and getNetworkID, so the default -1 is
		 * written as "65535" and read back as 65535.
		 */
		public int      networkID;
		public String 	SystemName = "";
		public boolean  networkIdFl = false;
		public String  	netWorkKey = "";
		public boolean	mailRemoteSuppress = false;	// メール送信時にリモコンメール送信を抑止する
		public int      specialBits;
		
		public String	NodeName;
		public int    	OpMode;
		public int    	MailMode;
		public int    	NotifyTimer;
		public int	    ActiveChkInterval;
		public int	    MimamoriInterval;
		public String	PassWord;
		public boolean	bIsSuppressWinOpen;
		public boolean	bIsSuppressBattLowMail;
		/**
		 * mainStatus starts as mainInitfialing and is saved and reloaded as decimal, like the
		 * other int fields.
		 */
		public int      mainStatus = mainInitfialing; 

		public boolean  soundON = true;

		public boolean 	bIsSuppressBuzzer = true;	// ブザーをON/OFF(外部ブザー)
		public boolean	allSensorSound = true;		// 全センサーアラーム音ON/OFF
		public boolean	linkFailSound = true;		// センサ未リンク時の音有り無し
		public boolean	batteryLowSound = true;		// 電池残量低下時に有 無し
		public boolean	wifiErrorSound = true;		// WiFi接続切れ時に有 無し
		/**
		 * Both values are plain counts: 3 plays, and 5 seconds between plays.
		 */
		public int		soundPlayCount = 3;			// センサー通知時に音を鳴らす回数
		public int		soundPlayWait = 5;			// 通知時にセンサー音を鳴らす時の音と音の間の時間(sec)
		
		public int 		emr_play_max;
		public int		emr_space_sec; // 再生間隔(秒)

		

		/**
		 * Fields without initialisers (NodeName, PassWord and the ints) stay null or 0 until
		 * setDefault or loadProc. saveProp needs the two strings to be non-null, because
		 * Properties rejects null values.
		 */
		public BarrierCfgDataBase() {
		}

		public void setDefault() {
			NodeName = "";
			OpMode = 0;
			MailMode = 0;
			NotifyTimer = 0;
			ActiveChkInterval = 0;
			MimamoriInterval = 0;
			bIsChannelExtend = false;
			PassWord = "";
			bIsSuppressWinOpen = false;
			bIsSuppressBattLowMail = false; // バッテリ電池残量低下メール停止フラグ

			SystemName = "Welmerel Home Barrier";
			
			Channel = initCh;
			netWorkKey = "";
			networkIdFl = false;
			// The default -1 becomes 65535 once it passes through getNetworkID and setNetworkID.
			networkID = -1;
			specialBits = 0;				// 予約エリア
			
			mailRemoteSuppress = false;		// メール送信時に、リモコンメール送信を抑止する

			mainStatus = DBase.mainInitfialing; // 初期化中
			
			soundON = true;
			// These two lines turn the class-level strings into 300 plays and a 1-second gap.
			emr_play_max = Integer.parseInt(EMR_PLAY_MAX);
			emr_space_sec = Integer.parseInt(EMR_SPACE_SEC);
			bIsSuppressBuzzer = true;	// ブザーをONする
			allSensorSound	= true;		// 全センサーアラーム音ON
			linkFailSound	= true;
			batteryLowSound	= true;
			wifiErrorSound	= true;
			soundPlayCount	= 3;
			soundPlayWait	= 5;

		}

		//-------------------------------------------------------
		// プロパティをセーブ
		//-------------------------------------------------------
		public void saveProp(Context ctx) {
			FileOutputStream fileOut = null;
			Properties newProps = new Properties();

			// B002 and B003 are not used. Keys are only ever read in the order they appear below,
			// and each must be present, since a missing one makes its setter throw.
			newProps.put("B000",  getSystemName());
			newProps.put("B001",  getNetWorkKey());
			newProps.put("B004",  getNetworkIdFl());
			newProps.put("B005",  getSpecialBits());
			newProps.put("B006",  getMailRemoteSuppressFlag());

			newProps.put("B099",  getChannel());
			newProps.put("B201",  getMainStatus());
			newProps.put("B202",  getSoundONFlag());
			newProps.put("B203",  getEmrPlayMax());
			newProps.put("B204",  getEmrSpaceSec());
			
			newProps.put("B301",  getNodeName());
			newProps.put("B302",  getOpMode());
			newProps.put("B303",  getMailMode());
			newProps.put("B304",  getNotifyTimer());
			newProps.put("B305",  getActiveChkInterval());
			newProps.put("B306",  getMimamoriInterval());
			newProps.put("B307",  getbIsChannelExtendFlag());
			newProps.put("B308",  getPassWord());
			newProps.put("B309",  getbIsSuppressWinOpenFlag());
			newProps.put("B310",  getNetworkID());
			newProps.put("B311",  getbIsSuppressBuzzerFlag());
			newProps.put("B312",  getAllSensorSoundFlag());
			newProps.put("B313",  getLinkFailSoundFlag());
			newProps.put("B314",  getBatteryLowSoundFlag());
			newProps.put("B315",  getWifiErrorSoundFlag());
			newProps.put("B316",  getSoundPlayCountFlag());
			newProps.put("B317",  getSoundPlayWaitFlag());
			
			newProps.put("B318",  getbIsSuppressBattLowMailFlag()); // 電池切れ
			
			try {
				try {
					fileOut = new FileOutputStream(PROP_HB_FNAME);
					newProps.store(fileOut, "Home Barrier poperties");
					HBMainSv.logd("Barrier saveProp() success");
				} catch (FileNotFoundException e) {
					HBMainSv.loge(e.getMessage(), e);
				} catch (IOException e) {
					HBMainSv.loge(e.getMessage(), e);
				} 
			} finally {
				if (fileOut != null) {
					try {
						fileOut.flush();
						fileOut.close();
					} catch (IOException e) {
					}
				}
			}
		}

		//-------------------------------------------------------
		// プロパティをロード
		//-------------------------------------------------------
		public int loadProc(Context ctx){
			FileInputStream fileIn = null;
			Properties props = null;
			boolean res=false, resl = false;
			
			try {
				fileIn = new FileInputStream(PROP_HB_FNAME);
				props = new Properties();
				props.load(fileIn);
				fileIn.close();
				res=true;
			} catch (IOException e1) {
				HBMainSv.loge(e1.getMessage(), e1);
			} catch (NullPointerException e) {
				HBMainSv.loge(e.getMessage(), e);
			} finally {
				if (fileIn != null) {
					try {
						fileIn.close();
					} catch (IOException e2) {
					}
				}
			}
			
			if(res) {
				try{
					// The string setters (SystemName, NetWorkKey, NodeName, PassWord) accept null.
					// Every flag and number setter throws on a missing key, which sends loadProc
					// to the default fallback.
					setSystemName(props.getProperty("B000"));
					setNetWorkKey(props.getProperty("B001"));
					setNetworkIdFl(props.getProperty("B004"));
					setSpecialBits(props.getProperty("B005"));
					setMailRemoteSuppressFlag(props.getProperty("B006"));

					setChannel(props.getProperty("B099"));
					setMainStatus(props.getProperty("B201"));
					setSoundONFlag(props.getProperty("B202"));
					setEmrPlayMax(props.getProperty("B203"));
					setEmrSpaceSec(props.getProperty("B204"));

					setNodeName(props.getProperty("B301"));
					setOpMode(props.getProperty("B302"));
					setMailMode(props.getProperty("B303"));
					setNotifyTimer(props.getProperty("B304"));
					setActiveChkInterval(props.getProperty("B305"));
					setMimamoriInterval(props.getProperty("B306"));
					setbIsChannelExtendFlag(props.getProperty("B307"));
					setPassWord(props.getProperty("B308"));
					setbIsSuppressWinOpenFlag(props.getProperty("B309"));
					setNetworkID(props.getProperty("B310"));
					setbIsSuppressBuzzerFlag(props.getProperty("B311"));
					setAllSensorSoundFlag(props.getProperty("B312"));
					setLinkFailSoundFlag(props.getProperty("B313"));
					setBatteryLowSoundFlag(props.getProperty("B314"));
					setWifiErrorSoundFlag(props.getProperty("B315"));
					setSoundPlayCountFlag(props.getProperty("B316"));
					setSoundPlayWaitFlag(props.getProperty("B317"));
					
					setbIsSuppressBattLowMailFlag(props.getProperty("B318"));	// 電池切れ
					
					resl=true;
					HBMainSv.logd("Barrier loadProc() success");
				} catch (Exception e1){
				}
			}
			
			if ((!res) || (!resl)) {
				HBMainSv.logd("Barrier loadProc() fail, initialize");
				setDefault();
				saveProp(ctx);
				return 1;
			} else {
				return 0;
			}
		}
		
		/* CRCの計算*************/
		private int calc_CRC16(int crcReg, byte crcData) {
			int i;
			int CRC16_POLY = 0x8005;
			
			for (i = 0; i < 8; i++) {
				
				if((((crcReg & 0x8000)>>8)^(crcData & 0x80)) != 0) {
					crcReg <<= 1;
					crcReg ^= CRC16_POLY;
				} else {
					crcReg <<= 1;
				}
				crcReg &= 0xffff;
				
				crcData <<= 1;
				crcData &= 0xffff;
			}
			return crcReg;
		}

		
		private int calc_CRC16n(int crc, byte[] b) {
			int len, i;
			
			for(i = 0, len = b.length; len != 0; len--, i++)
				crc = calc_CRC16(crc, b[i]);
			return crc;
		}
		
		

		/**
		 * Masks to the low 16 bits before formatting: -1 gives "65535".
		 */
		public String getNetworkID() {
			return String.valueOf((networkID & 0xffff));
		}

		
		/**
		 * Masks the parsed value to 16 bits: "70000" gives 70000 & 0xffff = 4464, and "-1" gives
		 * 65535.
		 */
		public void setNetworkID(String s) {
			networkID = (Integer.parseInt(s) & 0x0ffff);
		}
		
		/**
		 * The logical channel and scan limits are class constants, returned the same for every
		 * instance.
		 */
		public int getLogicalChannelMin() { // 0固定
			return LogicalChannelMin;
		}
		public int getLogicalChannelMax() {
			return LogicalChannelMax;
		}
		public int getscanAvgMax() {
			return scanAvgMax;
		}
		
		// dBase.BarrierCfgDataBaseメンバ項目アクセッサ

		private String getSystemName() {
			return SystemName;
		}
		private void setSystemName(String s) {
			SystemName = s;
		}
		
		private String getNetWorkKey() {
			return netWorkKey;
		}
		private void setNetWorkKey(String s) {
			netWorkKey = s;
		}
		
		private String getNetworkIdFl() {
			return (networkIdFl?"T":"F");
		}
		private void setNetworkIdFl(String s) {
			if (s.charAt(0) == 'T') {
				networkIdFl = true;
			} else {
				networkIdFl = false;
			}
		}
		
		
		private String getMailRemoteSuppressFlag() {
			return (mailRemoteSuppress?"T":"F");
		}
		private void setMailRemoteSuppressFlag(String s) {
			if (s.charAt(0) == 'T') {
				mailRemoteSuppress = true;
			} else {
				mailRemoteSuppress = false;
			}
		}
		
		private String getMainStatus() {
			return String.valueOf(mainStatus);
		}
		private void setMainStatus(String s) {
			mainStatus = Integer.parseInt(s);
		}
		private String getSoundONFlag() {
			return (soundON?"T":"F");
		}
		/**
		 * Public so callers can set the flag from "T"/"F" text. Only the first character is
		 * checked, and empty or null text throws.
		 */
		public void setSoundONFlag(String s) {
			if (s.charAt(0) == 'T') {
				soundON =  true;
			} else {
				soundON =  false;
			}
		}
		
		private String getChannel() {
			return String.valueOf(Channel);
		}
		/**
		 * Parses decimal text; nothing here checks the value against channelMin or channelMax.
		 */
		private void setChannel(String s) {
			Channel = Integer.parseInt(s);
		}
		private String getSpecialBits() {
			return String.valueOf(specialBits);
		}
		private void setSpecialBits(String s) {
			specialBits = Integer.parseInt(s);
		}
		
		private String getEmrPlayMax() {
			return String.valueOf(emr_play_max);
		}
		private void setEmrPlayMax(String s) {
			// A missing B203 throws NumberFormatException here and the block reverts to setDefault
			// values, including 300.
			emr_play_max = Integer.parseInt(s);
		}
		private String getEmrSpaceSec() {
			return String.valueOf(emr_space_sec);
		}
		private void setEmrSpaceSec(String s) {
			emr_space_sec = Integer.parseInt(s);
		}
		private String getNodeName() {
			return NodeName;
		}
		private void setNodeName(String s) {
			NodeName = s;
		}
		private String getOpMode() {
			return String.valueOf(OpMode);
		}
		private void setOpMode(String s) {
			OpMode = Integer.parseInt(s);
		}
		private String getMailMode() {
			return String.valueOf(MailMode);
		}
		private void setMailMode(String s) {
			MailMode = Integer.parseInt(s);
		}
		private String getNotifyTimer() {
			return String.valueOf(NotifyTimer);
		}
		private void setNotifyTimer(String s) {
			NotifyTimer = Integer.parseInt(s);
		}
		private String getActiveChkInterval() {
			return String.valueOf(ActiveChkInterval);
		}
		private void setActiveChkInterval(String s) {
			ActiveChkInterval = Integer.parseInt(s);
		}
		private String getMimamoriInterval() {
			return String.valueOf(MimamoriInterval);
		}
		private void setMimamoriInterval(String s) {
			MimamoriInterval = Integer.parseInt(s);
		}
		private String getbIsChannelExtendFlag() {
			return (bIsChannelExtend?"T":"F");
		}
		public void setbIsChannelExtendFlag(String s) {
			if (s.charAt(0) == 'T') {
				bIsChannelExtend = true;
			} else {
				bIsChannelExtend = false;
			}
		}
		private String getPassWord() {
			return PassWord;
		}
		private void setPassWord(String s) {
			PassWord = s;
		}
		private String getbIsSuppressWinOpenFlag() {
			return (bIsSuppressWinOpen?"T":"F");
		}
		public void setbIsSuppressWinOpenFlag(String s) {
			if (s.charAt(0) == 'T') {
				bIsSuppressWinOpen= true;
			} else {
				bIsSuppressWinOpen = false;
			}
		}
		private String getbIsSuppressBattLowMailFlag() {
			return (bIsSuppressBattLowMail?"T":"F");
		}
		public void setbIsSuppressBattLowMailFlag(String s) {
			if (s.charAt(0) == 'T') {
				bIsSuppressBattLowMail = true;
			} else {
				bIsSuppressBattLowMail = false;
			}
		}
		
		private String getbIsSuppressBuzzerFlag() {
			return (bIsSuppressBuzzer?"T":"F");
		}
		public void setbIsSuppressBuzzerFlag(String s) {
			if (s.charAt(0) == 'T') {
				bIsSuppressBuzzer = true;
			} else {
				bIsSuppressBuzzer = false;
			}
		}
		private String getAllSensorSoundFlag() {
			return (allSensorSound?"T":"F");
		}
		public void setAllSensorSoundFlag(String s) {
			if (s.charAt(0) == 'T') {
				allSensorSound = true;
			} else {
				allSensorSound = false;
			}
		}
		private String getLinkFailSoundFlag() {
			return (linkFailSound?"T":"F");
		}
		public void setLinkFailSoundFlag(String s) {
			if (s.charAt(0) == 'T') {
				linkFailSound = true;
			} else {
				linkFailSound = false;
			}
		}
		private String getBatteryLowSoundFlag() {
			return (batteryLowSound?"T":"F");
		}
		public void setBatteryLowSoundFlag(String s) {
			if (s.charAt(0) == 'T') {
				batteryLowSound = true;
			} else {
				batteryLowSound = false;
			}
		}
		private String getWifiErrorSoundFlag() {
			return (wifiErrorSound?"T":"F");
		}
		public void setWifiErrorSoundFlag(String s) {
			if (s.charAt(0) == 'T') {
				wifiErrorSound = true;
			} else {
				wifiErrorSound = false;
			}
		}
		private String getSoundPlayCountFlag() {
			return String.valueOf(soundPlayCount);
		}
		public void setSoundPlayCountFlag(String s) {
			soundPlayCount = Integer.parseInt(s);
		}
		private String getSoundPlayWaitFlag() {
			return String.valueOf(soundPlayWait);
		}
		public void setSoundPlayWaitFlag(String s) {
			soundPlayWait = Integer.parseInt(s);
		}

	}


	// Camera Config Database
	public class Camera implements Serializable {
		/**
		 * Camera holds five connection strings and has no explicit constructor, so each field is
		 * null until setDefault, loadProc or a setter writes it.
		 */
		private static final long serialVersionUID = 20100407;

		public String model = null;
		public String host = null;
		public String port = null;
		public String user = null;
		public String password = null;

		public void setDefault() {
			model = "";
			host = "";
			port = "";
			user = "";
			password = "";
		}

		//-------------------------------------------------------
		// プロパティをセーブ
		//-------------------------------------------------------
		public void saveProp(Context ctx) {
			FileOutputStream fileOut = null;
			Properties newProps = new Properties();
			
			// Each getter turns null into "" first, so this put never receives the null value that
			// Properties rejects, even before setDefault.
			newProps.put("C000", getModel());
			newProps.put("C001", getHost());
			newProps.put("C002", getPort());
			newProps.put("C003", getUser());
			newProps.put("C004", getPassword());
			
			try {
				try {
					fileOut = new FileOutputStream(PROP_CAMERA_FNAME);
					newProps.store(fileOut, "Home Barrier amera poperties");
					HBMainSv.logd("Camera saveProp() success");
				} catch (FileNotFoundException e) {
					HBMainSv.loge(e.getMessage(), e);
				} catch (IOException e) {
					HBMainSv.loge(e.getMessage(), e);
				} 
			} finally {
				if (fileOut != null) {
					try {
						fileOut.flush();
						fileOut.close();
					} catch (IOException e2) {
					}
				}
			}
		}
		
		//-------------------------------------------------------
		// プロパティをロード
		//-------------------------------------------------------
		public int loadProc(Context ctx){
			FileInputStream fileIn = null;
			Properties props = null;
			boolean res=false, resl = false;
			
			// When sdHbRoot does not contain sdRoot, this returns -1 without reading the file or
			// touching any field. It is the only loadProc in this class with a third result.
			if (HBMainSv.sdHbRoot.indexOf(HBMainSv.sdRoot) < 0) {
				HBMainSv.logd("ERROR - loadProp():can't find sdcard");
				return -1;
			}
			
			try {
				fileIn = new FileInputStream(PROP_CAMERA_FNAME);
				props = new Properties();
				props.load(fileIn);
				fileIn.close();
				res=true;
			} catch (IOException e1) {
				HBMainSv.loge(e1.getMessage(), e1);
			} catch (NullPointerException e) {
				HBMainSv.loge(e.getMessage(), e);
			} finally {
				if (fileIn != null) {
					try {
						fileIn.close();
					} catch (IOException e2) {
					}
				}
			}
			
			if(res) {
				try{
					// The setters accept null, so missing keys do not fail the load; the getters
					// later turn those nulls into "".
					setModel(props.getProperty("C000"));
					setHost(props.getProperty("C001"));
					setPort(props.getProperty("C002"));
					setUser(props.getProperty("C003"));
					setPassword(props.getProperty("C004"));
					resl=true;
					HBMainSv.logd("Camera loadProc() success");
				} catch (Exception e1){
				}
			}
			
			if ((!res) || (!resl)) {
				HBMainSv.logd("Camera loadProc() fail, initialize");
				setDefault();
				saveProp(ctx);
				return 1;
			} else {
				return 0;
			}
		}

		/**
		 * The getter writes "" back into the field, so the field is non-null after the first call.
		 */
		public String getModel() {
			if (model == null) {
				model = "";
			}
			return model;
		}
		public void setModel(String model) {
			this.model = model;
		}
		public String getHost() {
			if (host == null) {
				host = "";
			}
			return host;
		}
		public void setHost(String host) {
			this.host = host;
		}
		public String getPort() {
			if (port == null) {
				port = "";
			}
			return port;
		}
		public void setPort(String port) {
			this.port = port;
		}
		public String getUser() {
			if (user == null) {
				user = "";
			}
			return user;
		}
		public void setUser(String user) {
			this.user = user;
		}
		public String getPassword() {
			if (password == null) {
				password = "";
			}
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
	}

	
	/**
	 * AppCfgDataBase holds network settings as text. Its setDefault also builds the directory tree
	 * that all property files live in, so it has file-system side effects.
	 */
	public class AppCfgDataBase implements Serializable {
		private static final long serialVersionUID = 20111019;

		public boolean bInConfigMode;
		public String MyIPAddr;
		public String MyMask;
		public String MyGateway;
		public String PrimaryDNSServer;
		public String SecondaryDNSServer;
		public String DefaultIPAddr;
		public String DefaultMask;
		public String MyMACAddr;
		public String NetBIOSName;
		public boolean bIsDHCPEnabled;
		int netBiosMax = 16;

		public AppCfgDataBase () {
		}

		/**
		 * Addresses default to all-zero text and DHCP and config mode default to off. The
		 * directory set-up at the end runs every time defaults are applied, including on a
		 * loadProc fallback.
		 */
		public void setDefault() {
			MyIPAddr = "0.0.0.0";
			MyMask = "0.0.0.0";
			MyGateway = "0.0.0.0";
			PrimaryDNSServer = "0.0.0.0";
			SecondaryDNSServer = "0.0.0.0";
			DefaultIPAddr = "0.0.0.0";
			DefaultMask = "0.0.0.0";
			MyMACAddr = "00-00-00-00-00-00";
			NetBIOSName = "";
			bIsDHCPEnabled = false;
			bInConfigMode = false;

			setupWelmerelPropertiesDir();
		}
		
		//-------------------------------------------------------
		// HBフォルダ設置を行う
		//-------------------------------------------------------
		private void setupWelmerelPropertiesDir() {
			
			File fl;

			// Directories are created only when sdHbRoot contains the sdRoot string; otherwise the
			// method only logs.
			if (HBMainSv.sdHbRoot.indexOf(HBMainSv.sdRoot) < 0) {
				HBMainSv.logd("ERROR - setupWelmerelPropertiesDir():can't find sdcard");
			} else {

				// /sdcard チェック
				fl = new File(HBMainSv.sdRoot);
				// These checks only log; the creation step below needs both exists and canWrite to
				// be true.
				if (fl.exists()) {
					HBMainSv.logd(HBMainSv.sdRoot + " is exist.");
				} else {
					HBMainSv.logd(HBMainSv.sdRoot + " is not exist.");
				}
				if (fl.canWrite()) {
					HBMainSv.logd(HBMainSv.sdRoot + " can write.");
				} else {
					HBMainSv.logd(HBMainSv.sdRoot + " could't write.");
				}

				// Directories are made parent first, because File.mkdir creates only the last path
				// element and fails when its parent is missing: sdRoot+sdDir, then sdHbRoot, then
				// the prop directory.
				if (fl.exists() && fl.canWrite()) {
					// HomeBarrier フォルダ設置
					fl = new File(HBMainSv.sdRoot+HBMainSv.sdDir);
					if (!fl.exists()) {
						fl.mkdir();
					}
					
					fl = new File(HBMainSv.sdHbRoot);
					if (!fl.exists()) {
						fl.mkdir();
					}
					// HomeBarrier/prop フォルダ設置
					fl = new File(HBMainSv.sdHbRoot+HBMainSv.sdProp);
					if (!fl.exists()) {
						fl.mkdir();
					}
					// 画像フォルダ設置(カメラ機能有無)
					if (HBMainSv.cameraFunction) { // カメラ機能有
						// The image directory is created only when HBMainSv.cameraFunction is set.
						fl = new File(HBMainSv.sdHbRoot+HBMainSv.sdImg);
						if (!fl.exists()) {
							fl.mkdir();
						}
					}
					
					// 更新用フォルダ設置
					if (HBMainSv.updateFunction) {
						// The update directory is created only when HBMainSv.updateFunction is
						// set.
						fl = new File(HBMainSv.sdHbRoot+HBMainSv.sdUpdate);
						if (!fl.exists()) {
							fl.mkdir();
						}
					}
				}
			}
		}


		//-------------------------------------------------------
		// プロパティをセーブ
		//-------------------------------------------------------
		public void saveProp(Context ctx) {
			FileOutputStream fileOut = null;
			Properties newProps = new Properties();
			
			// Keys run from A001 to A011. The two flags are "T"/"F" and everything else is stored
			// as written.
			newProps.put("A001", getMyIPAddr());
			newProps.put("A002", getMyMask());
			newProps.put("A003", getMyGateway());
			newProps.put("A004", getPrimaryDNSServer());
			newProps.put("A005", getSecondaryDNSServer());
			newProps.put("A006", getDefaultIPAddr());
			newProps.put("A007", getDefaultMask());
			newProps.put("A008", getMyMACAddr());
			newProps.put("A009", getNetBIOSName());
			newProps.put("A010", getbIsDHCPEnabled());
			newProps.put("A011", getbInConfigMode());
			
			try {
				try {
					fileOut = new FileOutputStream(PROP_APP_FNAME);
					newProps.store(fileOut, "Home Barrier App properties");
					HBMainSv.logd("App saveProp() success");
				} catch (FileNotFoundException e) {
					HBMainSv.loge(e.getMessage(), e);
				} catch (IOException e) {
					HBMainSv.loge(e.getMessage(), e);
				} 
			} finally {
				if (fileOut != null) {
					try {
						fileOut.flush();
						fileOut.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		//-------------------------------------------------------
		// プロパティをロード
		//-------------------------------------------------------
		public int loadProc(Context ctx){
			FileInputStream fileIn = null;
			Properties props = null;
			boolean res=false, resl = false;
			
			try {
				fileIn = new FileInputStream(PROP_APP_FNAME);
				props = new Properties();
				props.load(fileIn);
				fileIn.close();
				res=true;
			} catch (IOException e1) {
				HBMainSv.loge(e1.getMessage(), e1);
			} catch (NullPointerException e) {
				HBMainSv.loge(e.getMessage(), e);
			} finally {
				if (fileIn != null) {
					try {
						fileIn.close();
					} catch (IOException e2) {
					}
				}
			}
			
			if(res) {
				try{
					// The nine string setters accept null, but the two flag setters throw on a
					// missing key. The fallback then calls setDefault, which also rebuilds the
					// directories before saving.
					setMyIPAddr(props.getProperty("A001"));
					setMyMask(props.getProperty("A002"));
					setMyGateway(props.getProperty("A003"));
					setPrimaryDNSServer(props.getProperty("A004"));
					setSecondaryDNSServer(props.getProperty("A005"));
					setDefaultIPAddr(props.getProperty("A006"));
					setDefaultMask(props.getProperty("A007"));
					setMyMACAddr(props.getProperty("A008"));
					setNetBIOSName(props.getProperty("A009"));
					setbIsDHCPEnabled(props.getProperty("A010"));
					setbInConfigMode(props.getProperty("A011"));
					
					resl=true;
					HBMainSv.logd("App loadProc() success");
				} catch (Exception e1){
				}
			}
			
			if ((!res) || (!resl)) {
				HBMainSv.logd("App loadProc() fail, initialize");
				setDefault();
				saveProp(ctx);
				return 1;
			} else {
				return 0;
			}
		}

		// 以下 Accessors************/
		private String getMyIPAddr() {
			return MyIPAddr;
		}
		private void setMyIPAddr(String s) {
			MyIPAddr = s;
		}
		
		private String getMyMask() {
			return MyMask;
		}
		private void setMyMask(String s) {
			MyMask = s;
		}
		
		private String getMyGateway() {
			return MyGateway;
		}
		private void setMyGateway(String s) {
			MyGateway = s;
		}
		
		private String getPrimaryDNSServer() {
			return PrimaryDNSServer;
		}
		private void setPrimaryDNSServer(String s) {
			PrimaryDNSServer = s;
		}
		
		private String getSecondaryDNSServer() {
			return SecondaryDNSServer;
		}
		private void setSecondaryDNSServer(String s) {
			SecondaryDNSServer = s;
		}
		
		private String getDefaultIPAddr() {
			return DefaultIPAddr;
		}
		private void setDefaultIPAddr(String s) {
			DefaultIPAddr = s;
		}
		
		private String getDefaultMask() {
			return DefaultMask;
		}
		private void setDefaultMask(String s) {
			DefaultMask = s;
		}
		
		private String getMyMACAddr() {
			return MyMACAddr;
		}
		private void setMyMACAddr(String s) {
			MyMACAddr = s;
		}
		
		private String getNetBIOSName() {
			return NetBIOSName;
		}
		private void setNetBIOSName(String s) {
			NetBIOSName = s;
		}
		
		private String getbIsDHCPEnabled() {
			return (bIsDHCPEnabled?"T":"F");
		}
		private void setbIsDHCPEnabled(String s) {
			// Only the first character is read, so "T" or "True" turns DHCP on; "" or null throws.
			if (s.charAt(0) == 'T') {
				bIsDHCPEnabled = true;
			} else {
				bIsDHCPEnabled = false;
			}
		}
		
		private String getbInConfigMode() {
			return (bInConfigMode?"T":"F");
		}
		private void setbInConfigMode(String s) {
			if (s.charAt(0) == 'T') {
				bInConfigMode = true;
			} else {
				bInConfigMode = false;
			}
		}
	}

	/**
	 * Each block is created by the constructor and set to null by removeDbase; after removal, any
	 * access through these fields throws NullPointerException.
	 */
	public DBase.AppCfgDataBase appConfig = null;
	public DBase.BarrierCfgDataBase barrier = null;		// システムの設定値 
	public DBase.SensorDataBase sensor = null;			// センサデータベース
	public DBase.RemoteDataBase remote = null;			// リモコン
	public DBase.MailDataBase mail = null;				// メールアドレスの設定
	public DBase.MailBoxDataBase mailbox = null;		// メールボックス

	public Camera camera = null;						// カメラに関する情報
	
	/**
	 * The static dbase field is set by each constructor call, so it points to the most recently
	 * constructed instance. removeDbase does not clear it.
	 */
	static public DBase dbase;							// アクセサ用

	/**
	 * These are three separate bits, 0x1000, 0x2000 and 0x8000, so they can be combined with OR in
	 * one int.
	 */
	public static final int remoteChngeSysState		= 0x1000; // システム切替要求
	public static final int remotePushed			= 0x2000; // リモコンボタンが押された
	public static final int remoteRegistered		= 0x8000; // リモコンが登録された
	
	/**
	 * Creates all seven blocks as inner-class instances tied to this object. Each block holds only
	 * allocated, unfilled fields until setDefault or loadProc runs.
	 */
	public DBase() { 
		dbase = this;
		appConfig = new DBase.AppCfgDataBase();
		barrier = new DBase.BarrierCfgDataBase();
		sensor = new DBase.SensorDataBase();
		remote = new DBase.RemoteDataBase();
		mail = new DBase.MailDataBase();
		camera = new Camera();
		mailbox = new DBase.MailBoxDataBase();
	}
	/**
	 * Drops the references to the seven blocks without saving them; unsaved changes are lost from
	 * this object.
	 */
	public void removeDbase() {
		appConfig = null;
		barrier = null;
		sensor = null;
		remote = null;
		mail = null;
		camera = null;
		mailbox = null;
	}

	/**
	 * These accessors return class constants; getNetworkKeyMax is static while the others need an
	 * instance.
	 */
	public int getSensorNum() {
		return SensorNum;
	}
	public int getmailToMax() {
		return mailToMax;
	}
	public int getNetworkKeyMin() {
		return netWorkKeyMin;
	}
	public static int getNetworkKeyMax() {
		return netWorkKeyMax;
	}
	
	/**
	 * Resets six blocks in memory, with appConfig first so the prop directories exist before
	 * anything is saved. camera is not reset, and nothing is written to disk here.
	 */
	public void setDefault() {
		appConfig.setDefault();
		barrier.setDefault();
		sensor.setDefault();
		remote.setDefault();
		mail.setDefault();
		mailbox.setDefault();
	}
	
	 
}
