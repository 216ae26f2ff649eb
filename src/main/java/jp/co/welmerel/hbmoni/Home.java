/*
 * Home is the launch screen. It first checks that no running service belongs to a package in
 * HBMainSv.exclusivePackageName other than this app; if one does, it only shows a blocking error
 * dialog. Otherwise it records version data and the app name and icon in HBMainSv's static fields,
 * starts the HBMainSv service, and runs a one-second Timer. Each tick is posted through a Handler
 * so that homeHandler runs on the main thread. homeHandler waits up to 300 ticks for the device
 * connection; on success it posts the foreground notification, opens Status and finishes, and on
 * timeout it sets programEndFlag. State is shared both ways through HBMainSv statics and the
 * static Home.home reference.
 */
package jp.co.welmerel.hbmoni;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welmerel.hbmoni.add.CtrlMh0x;
import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;
import jp.co.welmerel.hbmoni.service.HBMainSv.HomeIconMode;
import jp.co.welmerel.hbmoni.service.HBMainSv.PlaneType;

public class Home extends Activity implements View.OnClickListener{
	/**
	 * Set in onCreate to the newest instance. The static methods (alertDialog,
	 * alertExclusiveDialog, setTimeDisp, showMailToast) act through it, so they need onCreate to
	 * have run first.
	 */
	public static Home home;
	public static String mh02EventIP;
	public static int imgNum = 0;
	public static int macDataNum = 5;
	/**
	 * Number of one-second ticks homeHandler waits for the connection, about five minutes in all.
	 */
	private static final int ISCONNECTING_COUNT = 300;
	/**
	 * The same id is used by nm.cancel and by startForeground, so a new start replaces the earlier
	 * notification instead of adding a second one.
	 */
	private static final int FORGROUND_ID = 1;
	/**
	 * Remaining wait ticks: set to 300 in onCreate, lowered once per tick by homeHandler, and set
	 * to 0 on success or by MH0xForceOff.
	 */
	private int startCnt = 0;
	public static String []macData_strAry = null;
	private static ImageView ivTitle,ivHome;

	public static int currentNode = -1;
	public static Dialog alertDialog2 = null;
	public NotificationManager nm=null;
	private	ComponentName mService;
	private boolean mServiceRunning;
	public boolean keyMenu = false;
	public boolean keyBack = false;
	private Toast toast;
	private Timer timer_home;
    private static ProgressDialog pbar;
	/**
	 * Last mode applied to the home icon, which doChangeStatus reads to pick the command to send.
	 * onCreate resets it to NONE so the next real mode is not skipped as unchanged.
	 */
	private static HomeIconMode currentMode = HomeIconMode.NONE;
    /**
     * Built while the activity is constructed on the main thread, so messages sent from the Timer
     * thread run homeHandler on the UI thread; the message's what value is not read.
     */
    private Handler handler  = new Handler() {
	    public void handleMessage(Message msg) {
	    	homeHandler();
	    }
	};
	public Intent intent_home = null;
	
    /**
     * 画面の縦横向きを取得
     */ 
    public void orientationChanged(){
        // Only landscape and portrait change HBMainSv.landscapeFlag; any other orientation keeps
        // its previous value. onCreate calls this before setViewsAndListener, which reads the
        // flag.
        Configuration data = this.getResources().getConfiguration();
        switch(data.orientation){
              case Configuration.ORIENTATION_LANDSCAPE:               
                    HBMainSv.landscapeFlag=true;
                    break;
              case Configuration.ORIENTATION_PORTRAIT:
                    HBMainSv.landscapeFlag=false;
                    break;
              default:
            	    break;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        home=this;
        requestWindowFeature(Window.FEATURE_NO_TITLE); //タイトル非表示
        setContentView(R.layout.home);
        
        // API level 7 gets period 1, so onResume keeps the screen on with a window flag; every
        // other level gets 4 and uses a wake lock instead.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1)
        	HBMainSv.period = 1;
        else
        	HBMainSv.period = 4; 
        HBMainSv.window = getWindow();
        orientationChanged();
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (HBMainSv.displayLock) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } 
        nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Version code, version name and package name (used as the log tag) go into HBMainSv, and
		// HBMainSv.support picks the app name and icon that setNotification shows. If the lookup
		// throws, those fields keep whatever values they already had.
		try {
			String packegeName = getPackageName();
			PackageInfo packegeInfo;
			packegeInfo = getPackageManager().getPackageInfo(
					packegeName, PackageManager.GET_META_DATA);
			Log.i(packegeName, "packegeName=" + packegeName);
			//get the versionCode
			Log.i(packegeName, "versionCode=" + packegeInfo.versionCode);
			//get the versionName
			Log.i(packegeName,"versionName="+packegeInfo.versionName);
			
			HBMainSv.versionCode = packegeInfo.versionCode;
			HBMainSv.versionName = packegeInfo.versionName;
			HBMainSv.LOGTAG = packegeName;
			
			if (HBMainSv.support) {
				HBMainSv.appliName = "施錠見守り防犯システム";
				HBMainSv.appliIcon = R.drawable.desktop_sekisui;
			} else {
				HBMainSv.appliName = "施錠見守り防犯システム設定アプリ";
				HBMainSv.appliIcon = R.drawable.desktop_sekisui_set;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().getName(), "package can not be found");
		}		

		// Only when no competing service runs does the screen start its timer, build its views and
		// start the service; otherwise only the exit dialog appears.
		boolean runnable = chkExclusiveService();
		if (runnable) {
			HBMainSv.isDebugMode = isDebuggable(this);
			timer_home = new Timer();
			// First tick after one second, then one tick per second.
			timer_home.schedule(new Timer1Sec(), 1000, 1000);
			HBMainSv.logd("Home - timer_home is started");
			startCnt = ISCONNECTING_COUNT + 0;
			
			// With Wi-Fi flagged, altNumber not 1 and no MAC chosen yet, clearing
			// isInputAttnMacDialogFlg lets the first homeHandler tick open the login dialog.
			if(HBMainSv.wifiConnectionFlag == true && HBMainSv.altNumber != 1){
				if (HBMainSv.selMac.equals("")){
					HBMainSv.isInputAttnMacDialogFlg = false;
					
					HBMainSv.altNumber = 0;
					HBMainSv.main.tmp0 = 0;
				}

			}
			setViewsAndListener();
			
			HBMainSv.plane = PlaneType.HOME;
			currentMode = HomeIconMode.NONE;
			  			
			startMainService();
			
			HBMainSv.logd("setMailDelayUnderEditFlag false in HOME");
			HBMainSv.setMailDelayUnderEditFlag(false);
		} else {
			alertExclusiveDialog();
		}
    }
    /**
     * 排他サービスが動作していないか確認する。
     */
    private boolean chkExclusiveService() {
		// Scans every running service, with MAX_VALUE as the list limit. It returns false at the
		// first service whose package is in the exclusive list and is not this app's package. For
		// example, if this app's own service is running it is ignored and the result stays true;
		// an empty list also gives true.
		boolean runnable = true;
		ActivityManager actMgr = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceInfos = actMgr
				.getRunningServices(Integer.MAX_VALUE);
		String myPackgeName = getPackageName(); 
		
		for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfos) {
			String ShortClassName = serviceInfo.service.getShortClassName();
			String PackageName = serviceInfo.service.getPackageName();
			int chkNum = HBMainSv.exclusivePackageName.length;
			for(int i = 0; i < chkNum; i++ ) {
				if(PackageName.equals(HBMainSv.exclusivePackageName[i]) &&
						!myPackgeName.equals(PackageName)){
					HBMainSv.logd("Exclusive service " + ShortClassName + " is running.");
					runnable = false;
					break;
				}
			}
			// The inner break only leaves the package loop, so the outer loop must stop here as
			// well.
			if(!runnable) {
				break;
			}
		}
		return runnable;
    }
	/**
	 * 既に起動されていた場合の処理
	 */
    protected void onNewIntent(Intent intent) {
		// Runs when the app is launched again while this screen already exists. It only shows the
		// dialog and does not stop the timer that is already running.
		boolean runnable = chkExclusiveService();
		if (!runnable) {
			alertExclusiveDialog();
		} 
    }

	protected void onResume() {
		super.onResume();
		HBMainSv.logd("Home - onResume()");
		HBMainSv.setMailDelayUnderEditFlag(false);
		HBMainSv.plane = PlaneType.HOME;
		// Period 1 uses the stored window's keep-screen-on flag. Other periods replace the wake
		// lock on each resume.
		if (HBMainSv.period == 1) {
			if (HBMainSv.window != null) {
				HBMainSv.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				HBMainSv.logd("main - set PowerManager to BackLight_ON for 2.1");
			}
		} else {
			// The lock of an earlier resume is released before a new one replaces it.
			HBMainSv.setUnlock();
			HBMainSv.powerManager = (PowerManager)getSystemService(POWER_SERVICE);	// PowerManager	取得
			// The full wake lock turns the screen on when acquired and keeps it on.
			// ON_AFTER_RELEASE keeps the display lit for a while after release. The lock is
			// released by setUnlock on the next resume or on destroy, or by homeHandler once
			// connected.
			HBMainSv.wakelock = HBMainSv.powerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP |
					PowerManager.ON_AFTER_RELEASE,
					"My tag") ;								// PowerManager		ロック
			// Not reference counted, so one release frees the lock no matter how many times it was
			// acquired.
			HBMainSv.wakelock.setReferenceCounted(false);
			HBMainSv.wakelock.acquire();									//				ロック
			HBMainSv.logd("main - set PowerManager to BackLight_ON");
			
		}		
	}
	protected void onPause() {
		// Clearing the flag lets homeHandler open the login dialog again later. Dismissing the
		// dialogs keeps their windows from outliving the visible screen.
		HBMainSv.isInputAttnMacDialogFlg = false;
		HBMainSv.clearAlartDialog();
		if (alertDialog2 != null) {
			if (alertDialog2.isShowing()){
				alertDialog2.dismiss();
			}
			alertDialog2 = null;
		}	
		super.onPause();
		// plane is only reset if it still says HOME, so a screen that has already claimed plane
		// keeps it. setTimeDisp checks for HOME, so icon updates stop here.
		if(HBMainSv.plane == HBMainSv.PlaneType.HOME){
			HBMainSv.plane = HBMainSv.PlaneType.NONE;
		}
		HBMainSv.logd("Home - onPause()");
		
	}
	protected void onStop() {
		// Does the same cleanup as onPause, apart from the login-dialog flag.
		HBMainSv.clearAlartDialog();
		if (alertDialog2 != null) {
			if (alertDialog2.isShowing()){
				alertDialog2.dismiss();
			}
			alertDialog2 = null;
		}	
		super.onStop();
		if(HBMainSv.plane == HBMainSv.PlaneType.HOME){
			HBMainSv.plane = HBMainSv.PlaneType.NONE;
		}
		HBMainSv.logd("Home - onStop()");
	}

	/** A screen that goes away ends its timer and lets the display sleep again. */
	protected void onDestroy() {
		// Cancelling the timer stops further ticks from posting homeHandler after the screen is
		// gone.
		if (timer_home != null) {
			timer_home.cancel();
			timer_home = null;
		}
		HBMainSv.setUnlock();
		super.onDestroy();
	}

	protected void onUserLeaveHint() {
		// Leaving by the Home key before the device is connected asks the program to end. Once
		// connected, leaving has no effect here.
		if (!HBMainSv.mh0xConnectionFlag) {
			HBMainSv.programEndFlag = true;
			HBMainSv.loge("Home - goto Shutdown");
		}
	}
	
	public void gotoInitial(){
		// Disabling reStoreFunction means the Back plus Menu combination can only trigger this
		// once.
		HBMainSv.altNumber = 12;
		HBMainSv.reStoreFunction = false;
	}
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key except the volume keys, so Back and Menu are consumed and do
		// not close the screen. Each sets its own flag; when the second of the two arrives, while
		// restore is enabled and neither gotoRestoreFl nor reStoreDone is set, gotoInitial runs.
		// The flags are never cleared here, so the two presses may be far apart.
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && HBMainSv.reStoreFunction ) {
			keyBack = true;
			if (keyMenu && !HBMainSv.gotoRestoreFl && !HBMainSv.reStoreDone){	// メニューが既に押されている場合
				gotoInitial();
			}
		}
		if (keyCode == KeyEvent.KEYCODE_MENU && HBMainSv.reStoreFunction ) {
			keyMenu = true;
			if (keyBack && !HBMainSv.gotoRestoreFl && !HBMainSv.reStoreDone){	// BACKが既に押されている場合
				gotoInitial();
			}	
		}
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			// Volume up also sets the ringer back to normal before the default handling.
			HBMainSv.manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			consumed = super.onKeyDown(keyCode, event);
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			consumed = super.onKeyDown(keyCode, event);
		}
		
		return consumed;
	}
	
	/**Toast表示*/
	public void showToast(String msg,int len){
		// Cancels the previous toast so only one shows. len is passed straight to setDuration, so
		// it is expected to be Toast.LENGTH_SHORT or LENGTH_LONG.
		if(toast != null){
			toast.cancel();
		}
		LayoutInflater inflater = getLayoutInflater();
		View layout;
		layout = inflater.inflate(R.layout.toast_layout,
		                               (ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.ToastTextView01);
		text.setText(msg);

		toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(len);
		toast.setView(layout);
		toast.show();
	}
	/**
	 * アプリケーションがDebuggableに設定されているかどうか。
	 * 
	 * @return trueはDebuggableに設定されている。<br>
	 *         falseはDebuggableではない、またはパッケージが見つからない
	 */
	public static boolean isDebuggable(Context ctx) {
		boolean debuggable = false;
		final PackageManager pm = ctx.getPackageManager();
		try {
			ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
			// True only when the FLAG_DEBUGGABLE bit is set in this package's application flags.
			debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
			/* debuggable variable will remain false */
		}
		return debuggable;
	}
	
	
	private void startMainService(){
		// When the service instance exists, its component and running flag are copied from it.
		// startService is called unless both are known and show it running.
		if (HBMainSv.main!=null) {
			mService=HBMainSv.mService;
			mServiceRunning=HBMainSv.mRunning;
		}
		if (mService != null && mServiceRunning==true) {
			HBMainSv.logd("Home - startMainService() already running.");
		} else {
			HBMainSv.logd("Home - startMainService()");
			mService=startService(new Intent(Home.this,HBMainSv.class));
		}	
	}
	
	public void stopMainService(){
		// Prefers the component held by the live service instance, falling back to the one saved
		// from startService. stopService's result only selects the log message.
		if (HBMainSv.main!=null) {
			mService=HBMainSv.mService;
		}
		if (mService == null) {
			HBMainSv.logd("Home - stopMainService() Service is not running.");
		} else {
			Intent i = new Intent();
			i.setComponent(mService);
			if (stopService(i)) {
				HBMainSv.logd("Home - stopMainService() Service is stopped.");
			} else {
				HBMainSv.logd("Home - stopMainService() Service is alredy stopped.");}
		}
	}
	
	/**
	 * View設定とリスナ指定
	 */
	private void setViewsAndListener() {
		ivTitle = (ImageView) findViewById(R.id.imageTitle);
		// The title image is only clickable in portrait. onClick acts on imageHome alone, but
		// every click, the title included, stops the sound.
		if (!HBMainSv.landscapeFlag) {
			ivTitle.setOnClickListener(this);
		}
		
		ivHome = (ImageView) findViewById(R.id.imageHome);
		ivHome.setOnClickListener(this);
	}	
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageHome:
			doChangeStatus();
			break;
		}
		
		HBMainSv.stopSound();
	}
	
	public void goFinish() {
		finish();			
	}
	
	/**
	 * MH0x端末の動作モード切り替え処理
	 */
	private void doChangeStatus(){
		// Mode ZAITAKU sends SET_OPMODE with OP_KEIKAI, and ODEKAKE sends OP_KAIJO. Either command
		// needs both the Wi-Fi and device-connection flags; otherwise a toast shows, and the Wi-Fi
		// toast only when remoteMailFlag is set. Any other mode (waiting, alarm, remote mail,
		// NONE) does nothing. currentMode is kept current by setTimeDisp.
		switch(currentMode){
		case ZAITAKU:
			if(HBMainSv.wifiConnectionFlag == true){
				if(HBMainSv.mh0xConnectionFlag == true){
					HBMainSv.ctrlMh0x.setMh0x(HBMainSv.selNode,CtrlMh0x.CmdType.SET_OPMODE, CtrlMh0x.OpMode.OP_KEIKAI, 0,null);
				}else{
					showToast("MHSXを確認してください　",Toast.LENGTH_LONG);
				}
			}else{
				if(HBMainSv.remoteMailFlag == true){
					showToast("Wifi環境を確認してください　",Toast.LENGTH_LONG);
				}
			}
			HBMainSv.logd("Home - ZAITAKU->MIMAMORI");
			break;
         
		case ODEKAKE:
			if(HBMainSv.wifiConnectionFlag == true){
				if(HBMainSv.mh0xConnectionFlag == true){
					HBMainSv.ctrlMh0x.setMh0x(HBMainSv.selNode,CtrlMh0x.CmdType.SET_OPMODE, CtrlMh0x.OpMode.OP_KAIJO, 0,null);
				}else{
					showToast("MHSXを確認してください　",Toast.LENGTH_LONG);
				}
			}else{
				if(HBMainSv.remoteMailFlag == true){
					showToast("Wifi環境を確認してください　",Toast.LENGTH_LONG);
				}
			}
			HBMainSv.logd("Home - MIMAMORI->ZAITAKU");
			break;
        default:
        	break;
		}
	}

	/**
    * 本体接続エラーのアラートダイアログ出力
	 */
    public static void alertDialog() {
        // Built on the static home. Not cancelable, so only the confirm button closes it, and that
        // button sets programEndFlag.
        AlertDialog.Builder alt = new AlertDialog.Builder(home);

        alt.setTitle("本体接続エラー");
        alt.setMessage("本体");
        alt.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	HBMainSv.programEndFlag = true;
            }
        });
        alt.setCancelable(false);
        AlertDialog alertDialog = alt.create();
        alertDialog.show();
    }
    
    
	/**
    * 排他サービス起動エラー
	 */
    public static void alertExclusiveDialog() {
        // Works like alertDialog: the only way out is the button, which sets programEndFlag.
        AlertDialog.Builder alt = new AlertDialog.Builder(home);

        alt.setTitle("競合サービスエラー");
        alt.setMessage("競合するサービスが動作していますので起動できません");
        alt.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	HBMainSv.programEndFlag = true;
            }
        });
        alt.setCancelable(false);
        AlertDialog alertDialog = alt.create();
        alertDialog.show();
    }

    
    /**
     * "-"を除去
     * @param src アドレス
     * @return ”-”を除去後の数値アドレス
     */    
    public String chgMacAddress(String src){
		// Joins exactly six dash-separated parts: "00-11-22-33-44-55" gives "001122334455". Any
		// other part count gives "".
		String res = "";
		String[] st = src.split("-");
		if(st.length == 6){
			for(int i = 0; i < 6; i++){
				res = res + st[i];
			}
		}
		return res;
    }
    
	public String chgMacAddressWithBar(String src){
		// Inverse of chgMacAddress. A dash follows odd indexes 1, 3 and so on up to 9, never after
		// 11, so "001122334455" becomes the 17-character "00-11-22-33-44-55". That length is what
		// homeHandler checks on lastmac. Input that is not 12 characters long gives "".
		String res = "";
		char[] st = new char[12];
		if(src.length() == 12){
			src.getChars(0, 12, st, 0);
			for(int i = 0; i < 12; i++){
				res = res +st[i];
				if((i%2) != 0){
					if(i < 11) res = res + "-"; 
				}
			}
		}
		return res;
    }



    /**
     * 初回ID＆パスワード入力ダイアログ
     */
    public void showInputAttnMacDialog() {    
    	// Only one login dialog may exist; if one is already showing, nothing happens.
    	if (alertDialog2 != null && alertDialog2.isShowing()){}
    	else{
    		LinearLayout layout = new LinearLayout(this);
    		layout.setOrientation(LinearLayout.VERTICAL);   
    		final Dialog alt = new Dialog(this);   

            // EditText	 
    		final EditText editID = new EditText(this);
            editID.setWidth(20);
            editID.setText("");
            editID.setSingleLine();
            editID.setTextSize(24);
            // The ID field accepts digits, and the LengthFilter caps it at 8 characters.
            editID.setInputType(InputType.TYPE_CLASS_NUMBER);
            
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(8 /*IDの桁数*/);
            editID.setFilters(FilterArray);

            final EditText editPwd = new EditText(this);
            editPwd.setWidth(15);
            editPwd.setText("");
            editPwd.setSingleLine();
            editPwd.setTextSize(24);
            // The password stays readable as typed, and its length is not checked here.
            editPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            
            TextView text = new TextView(this);  
            text.setText(" ID（半角数字8文字）");
            TextView text1 = new TextView(this);  
            text1.setText(" パスワード（半角英数4～12文字） ");
            
            alt.setTitle("ログイン");
    		layout.addView(text);  
    		layout.addView(editID); 
    		layout.addView(text1);  
    		layout.addView(editPwd); 

    		Button button = new Button(this); 
    		button.setText("OK");
    		button.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				String tmpMac;
    				String tmpID = editID.getText().toString();
    				// An ID of 1 to 8 characters is turned into a MAC by changeIDToMACAddress and
    				// given dashes, then stored as both selMac and lastmac. If it differs from the
    				// saved MyMACAddr, the stored sensor records are deleted. An empty ID sets
    				// altNumber to 1 and leaves selMac empty, and because isInputAttnMacDialogFlg
    				// stays true, homeHandler does not reopen the dialog until onPause clears it.
    				if(tmpID.length() > 0 && tmpID.length() <= 8){
    					HBMainSv.selPwd = editPwd.getText().toString();
    					tmpMac = HBMainSv.main.changeIDToMACAddress(tmpID);
    					HBMainSv.selMac = chgMacAddressWithBar(tmpMac);
    					HBMainSv.lastmac = HBMainSv.selMac;
    					HBMainSv.isMh0xConnectingFlg = false;
    					HBMainSv.isInputAttnMacDialogFlg = false;
    					if(!HBMainSv.selMac.equals(HBMainSv.dbase.appConfig.MyMACAddr)) {
    						HBMainSv.dbase.sensor.deleteProc(home);
    						HBMainSv.logd("Home - done dbase.sensor.deleteProc()");
    					}
    				}else{
    					HBMainSv.logd("Home - Attn Mac Address failure1");
    					HBMainSv.altNumber = 1;
    				}
    				HBMainSv.main.tmp0 = 0;
    				alt.dismiss();
    			}
    		});
    		layout.addView(button);

    		alt.setContentView(layout);
    		// Not cancelable, so only the OK button closes it.
    		alt.setCancelable(false);
    		// Kept in the static field so onPause and onStop can dismiss it.
    		alertDialog2 = alt;
    		alertDialog2.show(); 
    	}
    }
    /**
     * メールアカウント取得失敗アラートダイアログ
     */
    public void showNGDialog() {
        AlertDialog.Builder alt = new AlertDialog.Builder(this);

        alt.setTitle("メールアカウント取得失敗　");
        alt.setMessage("メールアカウントを設定してから起動してください　");
        alt.setPositiveButton("ＯＫ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        // Unlike the other dialogs this one can be cancelled with Back, and it sets no flags.
        alt.setCancelable(true);
        AlertDialog alertDialog = alt.create();
        alertDialog.show();
    }
    /**
     * Toggles between 0 and 1 on each setTimeDisp call to make the waiting icon blink.
     */
    private int TimerCnt;

    /**
     * Acts on the static home and only while plane is HOME. Without a device connection the mode
     * is REMOTEMAIL. With a total level at or above STATE_CHANGE_5 it is KEIHOU1. If the watching
     * bit is set in mainStatus it is ODEKAKE. With a going-out wait count above 0 it alternates
     * ODEKAKE_MACHI1 and ODEKAKE_MACHI; otherwise it is ZAITAKU.
     */
    public static void setTimeDisp() {
    	if(HBMainSv.plane == HBMainSv.PlaneType.HOME){
	    	home.TimerCnt ++;
	    	// Counts 0 to 1, then 1 to 2, which is reset to 0, so successive calls alternate.
	    	if(home.TimerCnt > 1)home.TimerCnt = 0;
	    	
	    	if(HBMainSv.mh0xConnectionFlag == true){
				if(HBMainSv.totalLevel.ordinal() >= HBMainSv.SensorState.STATE_CHANGE_5.ordinal()){
					if(HBMainSv.plane == HBMainSv.PlaneType.HOME)
						home.setHomePanelIconSet(HBMainSv.HomeIconMode.KEIHOU1);
		    	} else {
		    		if ((HBMainSv.mainStatus & DBase.mainWatching) != 0) {
		    			home.setHomePanelIconSet(HBMainSv.HomeIconMode.ODEKAKE);
		    		} else {
		    			if(HBMainSv.OdekakeWaitTimerCnt > 0){
			    			if(home.TimerCnt == 1){
			    				home.setHomePanelIconSet(HBMainSv.HomeIconMode.ODEKAKE_MACHI1);
			    			}else{
			    				home.setHomePanelIconSet(HBMainSv.HomeIconMode.ODEKAKE_MACHI);
			    			}
			    		}else{
			    			home.setHomePanelIconSet(HBMainSv.HomeIconMode.ZAITAKU);
			    		}
		    		}
		    	}
	    	}else{
	    		home.setHomePanelIconSet(HBMainSv.HomeIconMode.REMOTEMAIL);
	    	}
    	}
    }
    
    
	public void setHomePanelIconSet(HBMainSv.HomeIconMode mode){
		// Returns early when the mode is unchanged, otherwise records it. Every listed mode calls
		// the same setHomeIconCONNECT, so the picture does not differ between them. The recorded
		// mode still matters because doChangeStatus reads it.
		if (mode == currentMode )
			return;

		if (mode != currentMode)
			currentMode = mode;

		switch (mode){
		case ZAITAKU:
		case KEIHOU:
		case KEIHOU1:
		case ODEKAKE:
		case ODEKAKE_MACHI:
		case ODEKAKE_MACHI1:
		case ODEKAKE_MACHI3:
		case REMOTEMAIL:
			setHomeIconCONNECT();
			break;
		}
	}
    
    
	private void setHomeIconCONNECT(){
		// Only imgNum 0 sets a picture; any other value leaves the icon as it is.
		switch(imgNum){
		case 0:
			ivHome.setImageResource(R.drawable.startup_nologo);
			break;
		}
	}   
	
	/**
	 * Tears down in order: alerts and the device controller, then notifications and toast, then
	 * the timer and handler, then the service, and finally the screen. It acts through the static
	 * home rather than this.
	 */
	public void MH0xForceOff(){
		HBMainSv.altNumber = 0;
		HBMainSv.clearAlartDialog();
		if(HBMainSv.ctrlMh0x != null) {
			HBMainSv.ctrlMh0x.mhxx = null;
			HBMainSv.ctrlMh0x = null;
			HBMainSv.logd("Home - CtrlMh0x closed");
		}
		home.closeNotification();					//Notification Close
		home.startCnt = 0;
		if(home.timer_home != null){
			home.timer_home.cancel();
			home.timer_home = null;
			HBMainSv.logd("Home - timer_home = null");	
		}
		if(home.handler != null){
			home.handler = null;
			HBMainSv.logd("Home - handler = null");		
		}
		home.stopMainService();
		home.goFinish();
	}

	/**メール関連のToast表示*/
	public static void showMailToast(String msg,int len){
		// Sets the mail-delay edit flag before showing the toast; onCreate and onResume clear it
		// again.
		HBMainSv.setMailDelayUnderEditFlag(true);
		home.showToast(msg,len);
	}
	
	/** 
	 * 起動完了を知らせるNotificationの設定を行う 
	 */	
	public void setNotification() {
		// Uses the app name and icon chosen in onCreate. Tapping the notification opens Status in
		// a new task, and FLAG_NO_CLEAR keeps it from being swiped away. startForeground on
		// HBMainSv.main ties it to the service, so the service instance must exist.
		Notification.Builder builder = new Notification.Builder(getApplicationContext())
				.setSmallIcon(HBMainSv.appliIcon)
				.setTicker(HBMainSv.appliName + "開始")
				.setWhen(System.currentTimeMillis());

		//Notificationをクリック時に起動するActivityをIntentに登録
		Intent intent = new Intent(getApplicationContext(), Status.class);   
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 0, intent, 0);
		//通知メッセージをクリックした時に起動されるIntentをNotificationに登録する
		Notification notification = builder.setContentTitle(HBMainSv.appliName)
				.setContentText("作動中").setContentIntent(contentIntent).build();
		notification.flags = Notification.FLAG_NO_CLEAR; 

		//Notificationが既に登録済みかもしれないのでキャンセルしておく
		nm.cancel(FORGROUND_ID);

		//Notificationを登録し、通知パネルに作動中メッセージを表示する
		HBMainSv.main.startForeground(FORGROUND_ID, notification);
	}
	
	public void closeNotification(){
		nm.cancelAll();
		if(toast != null){
			toast.cancel();
			toast = null;
		}
		HBMainSv.error_exist = false;
	}

	/**
	 * 1秒毎の接続完了待ち処理
	 */
	public void homeHandler(){
		// Post-decrement, so the test sees the old value: 300 passes and leaves 299, and the 300th
		// tick tests 1 and leaves 0. Success needs a 17-character lastmac, a connection routine
		// that exists and is not running, the connection flag, and no restore done. On success it
		// releases the wake lock, posts the notification, opens Status, stops the timer and
		// finishes. In any branch that is not success, reaching 0 sets programEndFlag.
		if(startCnt-- > 0){ //ホーム画面で接続完了を待つ
			if(HBMainSv.lastmac != null && HBMainSv.lastmac.length() == 17 ){
	        	if(HBMainSv.main.setsuzoku != null && HBMainSv.main.setsuzoku.isRun() == false){
	        		if(HBMainSv.mh0xConnectionFlag == true && !HBMainSv.reStoreDone){
	        			
	        			HBMainSv.altNumber = 0;
	        			if (HBMainSv.alertDialog0 != null){
	        				if (HBMainSv.alertDialog0.isShowing()){
	        					HBMainSv.alertDialog0.dismiss();
	        				}
		        			HBMainSv.alertDialog0 = null;
		        		}
	        			HBMainSv.wakelock.release();										//				アンロック
	        			setNotification();
	        			Intent intent = new Intent(getApplicationContext(), Status.class);
	        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
	    				startCnt = 0;
	    				if(timer_home != null){
	    					timer_home.cancel();
	    					timer_home = null;
		    				HBMainSv.logd("Home - timer_home = null");	
	    				}	
	    				home.goFinish();
	        		}else if(startCnt == 0){
		        		HBMainSv.programEndFlag = true;
		        		HBMainSv.logd("Home - timer_home is timeout");	
	        		}
	        	}else if(startCnt == 0){
	        		HBMainSv.programEndFlag = true;
	        		HBMainSv.logd("Home - timer_home is timeout");	
	        	}
			}else if(startCnt == 0){
				HBMainSv.programEndFlag = true;
				HBMainSv.logd("Home - timer_home is timeout");	
			}
		}else{
			if(startCnt == 0){
				HBMainSv.programEndFlag = true;
				HBMainSv.logd("Home - timer_home is timeout");	
			}	
		}

		// No chosen MAC and no open prompt opens the login dialog. A finished restore shows the
		// service's ALT dialog. Otherwise, once startCnt is 297 or below (from the third tick),
		// the connection flag is set and restore is disabled, so the Back plus Menu combination
		// only works in the first seconds.
		if (HBMainSv.selMac.equals("") && HBMainSv.isInputAttnMacDialogFlg == false){
			HBMainSv.isInputAttnMacDialogFlg = true;
			showInputAttnMacDialog();
		}else if(HBMainSv.reStoreDone == true){
			HBMainSv.main.showALTDialog();
		}else if (startCnt <= ISCONNECTING_COUNT - 3 && HBMainSv.reStoreDone == false ){
			HBMainSv.gotoConnectionFl = true;					// 基板側接続に遷移するフラグ
			HBMainSv.reStoreFunction = false;
		}	
		// Stops the timer as soon as programEndFlag is set, whatever set it.
		if(HBMainSv.programEndFlag == true && timer_home != null){
			timer_home.cancel();
			timer_home = null;
			HBMainSv.logd("Home - timer_home = null");	
		}
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Runs on the Timer's own thread and only posts a message, so all UI work happens in
	 * homeHandler on the main thread. The seconds value (0 to 59) is sent as the message code but
	 * is not read by the receiver.
	 */
	class Timer1Sec extends TimerTask{
		private int sec = 0;
		public Timer1Sec(){
		}

		@Override
		public void run() {
			sec = (int)((System.currentTimeMillis()/1000) % 60);
			//1秒カウンタ更新に　Handlerを呼び出す。(Handlerも1secに1回の更新だが)
			handler.sendEmptyMessage(sec);
		}
	}
}
