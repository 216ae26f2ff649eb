/*
 * Shows a 32-row sensor status list and a title bar, and lets the user change the monitoring mode,
 * the buzzer and sound through buttons and an options menu. onCreate picks a layout from
 * HBMainSv.support; in the status layout setMonitorTabSensor turns the HBMainSv.dbase.sensor
 * tables into five parallel row arrays through setSensorIcon, and makeList copies those arrays
 * into maps bound to CustomAdapter. Later refreshes arrive through setStatusDisplay1 on the static
 * instance status. A long-press swaps adjacent rows and persists the new dbase.sensor.order. Menu
 * choices send operating-mode commands through HBMainSv.ctrlMh0x according to the static
 * currentMode, which is derived from HBMainSv.mainStatus bits.
 */
package jp.co.welmerel.hbmoni;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import jp.co.welmerel.hbmoni.add.CtrlMh0x;
import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;

/**
 * Static code reaches the activity only through the field status, which onCreate sets, so static
 * helpers such as initDelayTimerDialog and alertExclusiveDialog act on whichever instance was
 * created last.
 */
public class Status
extends Activity
implements OnClickListener {
	// データホルダークラス
	static class ViewHolder {
		TextView listNumber;
		TextView sensorName;
		ImageView sensorBattery;
		ImageView sensorLink;
		ImageView sensorStatus;
	}
	
	//CustomAdapter Class
	private class CustomAdapter
	extends SimpleAdapter {
		private Context context;
		private ArrayList<HashMap<String, Object>> items;
		private LayoutInflater inflater;
		
		public CustomAdapter(Context context, List<? extends Map<String,Object>> data,
				int resource, String[] from, int[] to){
			super(context, data, resource, from, to);
			
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * The list set here must be the same one given to the constructor, because the row count
		 * comes from the superclass data while getView reads rows from items; makeList passes the
		 * same list to both.
		 */
		private void setListData(ArrayList<HashMap<String, Object>> data) {
			items = data;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int lt = R.layout.sensorlist;
			View view = convertView;
			// Requires setListData to have run first, since items is null until then.
			Map<String, Object> settingData = items.get(position);
			ViewHolder holder;
			
			// A null convertView means no recycled row, so a new row is inflated and its holder
			// attached; otherwise the holder stored in the tag is reused.
			if (view == null) {
				view = inflater.inflate(lt, null);
				
				TextView listNumber = (TextView)view.findViewById(R.id.list_number);
				TextView sensorName = (TextView)view.findViewById(R.id.sensor_name);
				ImageView sensorBattery = (ImageView)view.findViewById(R.id.sensor_battery);
				ImageView sensorLink = (ImageView)view.findViewById(R.id.sensor_link);
				ImageView sensorStatus = (ImageView)view.findViewById(R.id.sensor_status);
				
				holder = new ViewHolder();
				holder.listNumber = listNumber;
				holder.sensorName = sensorName;
				holder.sensorBattery = sensorBattery;
				holder.sensorLink = sensorLink;
				holder.sensorStatus = sensorStatus;
				
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)view.getTag();
			}
			holder.listNumber.setText((String) settingData.get("listNumber"));
			holder.sensorName.setText((String) settingData.get("sensorName"));
			// The three image values are stored as Integer drawable ids by reconstractMap, which
			// puts all five keys into every row map.
			holder.sensorBattery.setImageResource((Integer)settingData.get("sensorBattery"));
			holder.sensorLink.setImageResource((Integer)settingData.get("sensorLink"));
			holder.sensorStatus.setImageResource((Integer)settingData.get("sensorStatus"));
			return view;
		}
	}
	
	// constants for oncreate
	public static Status status = null;

	/**
	 * Chooses the command doChangeStatus sends. onCreate recomputes it from mainStatus, menu items
	 * 02 and 03 set the waiting modes, and initDelayTimerDialog sets ODEKAKE when the wait count
	 * reaches zero. Being static, it survives when the activity is recreated.
	 */
	private static HBMainSv.HomeIconMode currentMode = 
			HBMainSv.HomeIconMode.NONE;
	/**
	 * Row count for every per-row array; several loops and bounds also use the literals 32 and 31
	 * instead of this field.
	 */
	private static int sensMax = 32;

	/**
	 * Per display row, the sensor number text: one 1-based number, or "n,n+1" for a crescent row,
	 * or an empty string for a cleared row. The index is the row position, not the sensor number;
	 * the array is static and shared across instances.
	 */
	public static String[] sensNum = new String[sensMax];
	/**
	 * The list most recently built by makeList and handed to the adapter.
	 */
	public static ArrayList<HashMap<String, Object>> data = null;
	
	//Variables for Status()
	public  LinearLayout	linlyt;//setBarColor
	public TextView txt1;//TitlView
	public TextView txt2;//TitlView
	public TextView txt3;//TitlView
	
	private ImageView   v1;//TitlView
	private ImageView   v2;//TitlView
	private ImageView   v3;//TitlView
	private ImageView   v4;//TitlView
	private ImageView   v5;//TitlView

	private ComponentName mService;
	private int TimerCnt;
	private boolean mServiceRunning;
	private Vibrator vib;
	private Timer timer_status;
	
	/**
	 * Both remaining-time writers return early while this is null, and setListenerOnButton sets it
	 * to null.
	 */
	private TextView mDilayTime;
	private TextView mTime;

	/**
	 * Row index of the last long-pressed row; the move handlers read it through status.pos when a
	 * button is tapped, not when the dialog is built.
	 */
	private int pos;
	/**
	 * True from a long-press until a move finishes, Back is pressed, or setStatusDisplay1 finds
	 * the move dialog closed. While true, a non-slave refresh does not rebuild the rows, so the
	 * arrays are not overwritten between the press and the swap.
	 */
	private boolean replacementFl = false;
	/**
	 * The move dialog from the last long-press, kept so setStatusDisplay1 can test whether it is
	 * still showing.
	 */
	private AlertDialog alertDialog3 = null;
	
	/**
	 * Label, battery icon, link lamp and sensor icon for each row, indexed like sensNum and
	 * written by setSensorIcon, clearLine and the move handlers.
	 */
	private String[] sensItem = new String[sensMax];
	private int[] sensBatt = new int[sensMax];
	private int[] sensLink = new int[sensMax];
	private int[] sensStatus = new int[sensMax];
	
	private int iconBattLow;
	private int iconBattLowLeft;
	private int iconBattLowRight;
	private int iconBattLowBoth;
	private int iconBattNull;
	public int iconComLink;
	private int iconComRssiLow;
	public int iconComDisConnect;
	private int iconLampNull;
	public int iconComLinkWarning;
	private int iconComLinkFail2;
	private int iconSensorNull;
	private int iconDoorLock;
	private int iconDoorUnLock;
	private int iconDoorUnLink;
	private int iconWindowsClose;
	private int iconWindowsOpen;
	private int iconWindowsUnLock;
	private int iconWindowsError;
	private int crescentNum = 0;
	private int iconWindowsShock;
	private int iconWindowsUnlinkBoth;
	private int iconWindowsUnlinkLeft;
	private int iconWindowsUnlinkRight;
	private int iconHumanNorm;
	private int iconHumanWarn;
	private int iconHumanGray;
	private int iconEmrNorm;
	private int iconEmrWarn;
	private int iconEmrUnlink;
	private int iconCrescentNorm;
	private int iconCrescentUnlock;
	private int iconCrescentShock;
	private int iconCrescentUnlink;
	private int iconWindowNorm;
	private int iconWindowUnlock;
	private int iconWindowShock;
	private int iconWindowUnlink;
	private int iconFireNorm;
	private int iconFireWarn;
	private int iconFireUnlink;
	private int iconFixNorm;
	private int iconFixShock;
	private int iconFixUnlink;
	private int iconGreenBar;
	private int iconGrayBar;
	private int iconLampNorm;
	private int iconLampRed;
	private int iconSensorUnlink;
	
	/**
	 * Resolves every icon field to a drawable id once. Several fields share an id: battery-none
	 * and lamp-none both use lamp_null, RSSI-low and link-warning both use lamp_yellow, and link
	 * and lamp-normal both use lamp_blue.
	 */
	public Status() {
		super();
		iconBattLow = R.drawable.battery_1;
		iconBattLowLeft = R.drawable.battery_left;
		iconBattLowRight = R.drawable.battery_right;
		iconBattLowBoth = R.drawable.battery_2;
		iconBattNull = R.drawable.lamp_null;
		iconComLink = R.drawable.lamp_blue;
		iconComRssiLow = R.drawable.lamp_yellow;
		iconComDisConnect = R.drawable.lamp_red;
		iconLampNull = R.drawable.lamp_null;
		iconComLinkWarning = R.drawable.lamp_yellow;
		iconComLinkFail2 = R.drawable.lamp_off;
		iconSensorNull = R.drawable.sensor_null;
		iconDoorLock = R.drawable.door_lock;
		iconDoorUnLock = R.drawable.door_unlock;
		iconDoorUnLink = R.drawable.door_gray;
		iconWindowsClose = R.drawable.windows_close;
		iconWindowsOpen = R.drawable.windows_open;
		iconWindowsUnLock = R.drawable.windows_unlock;
		iconWindowsError = R.drawable.windows_error;
		crescentNum = 0;
		iconWindowsShock = R.drawable.windows_shock;
		iconWindowsUnlinkBoth = R.drawable.unlink_both;
		iconWindowsUnlinkLeft = R.drawable.unlink_left;
		iconWindowsUnlinkRight = R.drawable.unlink_right;
		iconHumanNorm = R.drawable.human_green;
		iconHumanWarn = R.drawable.human_red;
		iconHumanGray = R.drawable.human_gray;
		iconEmrNorm = R.drawable.emr_green;
		iconEmrWarn = R.drawable.emr_red;
		iconEmrUnlink = R.drawable.emr_gray;
		iconCrescentNorm = R.drawable.crescent_lock;
		iconCrescentUnlock = R.drawable.crescent_unlock;
		iconCrescentShock = R.drawable.crescent_shock;
		iconCrescentUnlink = R.drawable.crescent_gray;
		iconWindowNorm = R.drawable.window_close;
		iconWindowUnlock = R.drawable.window_unlock;
		iconWindowShock = R.drawable.window_shock;
		iconWindowUnlink = R.drawable.window_gray;
		iconFireNorm = R.drawable.fire_blue;
		iconFireWarn = R.drawable.fire_red;
		iconFireUnlink = R.drawable.fire_gray;
		iconFixNorm = R.drawable.fix_blue;
		iconFixShock = R.drawable.fix_shock;
		iconFixUnlink = R.drawable.fix_gray;
		iconGreenBar = R.drawable.bar_green;
		iconGrayBar = R.drawable.bar_gray;
		iconLampNorm = R.drawable.lamp_blue;
		iconLampRed = R.drawable.lamp_red;
		iconSensorUnlink = R.drawable.bar_unlink;
	}
	
	/**
	 * Copies the current orientation into HBMainSv.landscapeFlag; an orientation that is neither
	 * portrait nor landscape leaves the flag as it was.
	 */
	public void orientationChanged() {
		switch(getResources().getConfiguration().orientation){
		case Configuration.ORIENTATION_PORTRAIT:
			HBMainSv.landscapeFlag = false; break;
		case Configuration.ORIENTATION_LANDSCAPE:
			HBMainSv.landscapeFlag = true; break;
		}
	}
	
	/**
	 * Scratch map used only by setMap, which sets it back to null after each use.
	 */
	private HashMap<String, Object> map = null;
	/**
	 * Null until makeList looks up the view; setMap and changeMap use that null to tell a first
	 * build from an update of existing rows.
	 */
	private ListView list;
	
	/**
	 * Menu items captured by position 0 to 7 in onCreateOptionsMenu, so their meaning depends on
	 * the order of entries in R.menu.menustatus.
	 */
	private MenuItem mi0;
	private MenuItem mi1;
	private MenuItem mi2;
	private MenuItem mi3;
	private MenuItem mi4;
	private MenuItem mi5;
	private MenuItem mi6;
	private MenuItem mi7;
	
	/**
	 * Last value of bIsSuppressBuzzer that the buzzer button and bar were drawn for. setTitleView
	 * resets it to false, so when the stored flag is true the first refresh sees a change and
	 * redraws both.
	 */
	public boolean tmp_SuppressBuzzer = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With shutdown in progress, nothing is built and status keeps pointing at the previous
		// instance.
		if (HBMainSv.shutdownFlag) {
			HBMainSv.loge("SHUTDOWN");
			
		}else {
			// Published before any view is built, because the list listeners and dialog callbacks
			// reach the activity through status.
			status = this;
			// MH0xForceOff of an earlier run in this process left the shared rows null.
			if (sensNum == null) sensNum = new String[sensMax];
			// Keeps setMenuBar from touching mi4 until this instance's menu has been inflated.
			menuCreatedFlag = false;
		
			// Android requires the window feature to be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);            // タイトルを非表示
		
		    orientationChanged();
			// Makes the hardware volume keys adjust the music stream while this screen is in
			// front.
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			   // 表示サイズ確認
			   WindowManager wm = this.getWindowManager();
			   Display disp = wm.getDefaultDisplay();
			   DisplayMetrics  metrics = new  DisplayMetrics();
			   disp.getMetrics(metrics);
	
			   int lot = -1;
			   // Only the support layout has the sensor list and the two image buttons; otherwise
			   // the setting layout is shown with a single button that opens SettingFuncList.
			   if (HBMainSv.support) {
		    	  lot = R.layout.status;
	    	      setContentView(lot);
	    	      if (HBMainSv.displayLock) {
		    	      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	      
		    	  }

	    	      // Order matters: setTitleView sets HBMainSv.soundON, which setListenerOnButton
	    	      // later reads through setReportButton; setMonitorTabSensor fills the row arrays
	    	      // that makeList copies; and setListenerOnList needs the list view that makeList
	    	      // looks up.
	    	      setTitleView();
	    	      
	    	      setMonitorTabSensor();
  			      makeList();
	    	      setListenerOnList();
	    	      setListenerOnButton();
	  
			   }else {
				   lot = R.layout.setting;
				   setContentView(lot);
				   if (HBMainSv.displayLock) {
		    	      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	      
		    	   }

			       bt1 = (Button)findViewById(R.id.button1);
			       bt1.setOnClickListener(this);
			   }
			   
				// With bit 0x20 of mainStatus set, the mode is ODEKAKE unless bit 0x80 or 0x100 is
				// set, in which case it is KEIHOU. Without bit 0x20 it is ZAITAKU.
				if ((HBMainSv.mainStatus & DBase.mainWatching) != 0) {
					if (
						((HBMainSv.mainStatus & DBase.mainWarning) == 0)	&& 
						((HBMainSv.mainStatus & DBase.mainChgWarning) == 0)){
						currentMode = HBMainSv.HomeIconMode.ODEKAKE;
					}
					else {
						currentMode = HBMainSv.HomeIconMode.KEIHOU;
					}
				} else {
					currentMode = HBMainSv.HomeIconMode.ZAITAKU;
				}
				
			   // Restarts status polling when connected, the reverse of backToHome, which clears
			   // PollingTimerFlag and sets RELEASE.
			   if (HBMainSv.mh0xConnectionFlag) {
				  HBMainSv.PollingTimerFlag = true;
				  HBMainSv.ctrlMh0x.pollingStatus = 	CtrlMh0x.Polling.NONE;
				  HBMainSv.isSettingFlag = false;
			   }
			   // makeList clears this flag at its end; it is set again here, by the move handlers
			   // and by lampBlink.
			   HBMainSv.changeFl = true;
			   HBMainSv.plane = HBMainSv.PlaneType.STATUS;
			   
			   // When the stored password equals a fixed literal, the user is sent to
			   // SettingSystemFuncList and this activity is finished; finish only schedules the
			   // close, so the flag assignment after it still runs.
			   if (HBMainSv.dbase.barrier.PassWord.equals("12345678")) {
				   Intent _is = new Intent(getApplicationContext(), 
						   SettingSystemFuncList.class);
				   startActivity(_is);
				   goFinish();
				   HBMainSv.isChgLoginPwdDialogFlg = true;
			   }
		}
	}

	/**
	 * Marks the status plane again, since setStatusDisplay1 does nothing while another plane is
	 * recorded.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		HBMainSv.logd("Status - onResume()");
		HBMainSv.main.setUnlock();
		HBMainSv.logd("Status - set PowerManager onResume()");
		HBMainSv.setMailDelayUnderEditFlag(false);
		HBMainSv.plane = HBMainSv.PlaneType.STATUS;
	}
	
	/**
	 * The plane is reset only if it is still STATUS, so a plane already set by the screen being
	 * opened is not overwritten.
	 */
	@Override
	protected void onPause() {
		HBMainSv.clearAlartDialog();
		super.onPause();
		HBMainSv.logd("Status - onPause()");
		if (HBMainSv.plane == HBMainSv.PlaneType.STATUS) {
			HBMainSv.plane = HBMainSv.PlaneType.NONE;
		}
	}
	
	@Override
	protected void onStop() {
		HBMainSv.clearAlartDialog();
		super.onStop();
		HBMainSv.logd("Status - onStop()");
		if (HBMainSv.plane == HBMainSv.PlaneType.STATUS) {
			HBMainSv.plane = HBMainSv.PlaneType.NONE;
		}
	}

	/*
	 * 不正なセンサ番号のときは処理しない
	 */
	
	private ArrayList<HashMap<String, Object>> setMap(ArrayList<HashMap<String, Object>> dt, int snum, int ln) {
		int p = ln;
		if (snum != -1) {
			p = HBMainSv.dbase.sensor.order[snum];
			if (p == -1) {
				return dt;
			}
		}
		else {
			if (ln == -1) {
				return dt;
			}
		}
		
		if (list == null) {
			map = new HashMap<String, Object>();
		} else {
			map = (HashMap<String, Object>)list.getItemAtPosition(p);
		}
		map.put("listNumber", sensNum[p]);
		map.put("sensorName", sensItem[p]);
		map.put("sensorBattery", sensBatt[p]);
		map.put("sensorLink", sensLink[p]);
		map.put("sensorStatus", sensStatus[p]);
		dt.add(map);

		// Cleared so a later call never appends the previous row's map again.
		map = null;
		return dt;
	}

	/**
	 * Updates only the row of HBMainSv.changedSensNumber, mutating the adapter's existing map for
	 * it and appending that map to dt. It returns dt unchanged before the list exists or when no
	 * sensor is marked, and leaves changedSensNumber as it is.
	 */
	private ArrayList<HashMap<String, Object>> changeMap(ArrayList<HashMap<String, Object>> dt) {
		
		if (list == null) {
			return dt;
		}

		if (HBMainSv.changedSensNumber == -1) {
			return dt;
		}
		
		int ln = HBMainSv.dbase.sensor.order[HBMainSv.changedSensNumber];
		HashMap<String, Object> map = (HashMap<String, Object>)list.getItemAtPosition(ln);
		map.put("listNumber", sensNum[ln]);
		map.put("sensorName", sensItem[ln]);
		map.put("sensorBattery", sensBatt[ln]);
		map.put("sensorLink", sensLink[ln]);
		map.put("sensorStatus", sensStatus[ln]);
		dt.add(map);

		return dt;
	}

	/**
	 * Builds 32 new maps in row order, so adapter position i always shows array index i, and no
	 * map is shared with the previously bound list.
	 */
	private ArrayList<HashMap<String, Object>> reconstractMap(ArrayList<HashMap<String, Object>> dt) {
		for (int i=0; i<32; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("listNumber", sensNum[i]);
			map.put("sensorName", sensItem[i]);
			map.put("sensorBattery", sensBatt[i]);
			map.put("sensorLink", sensLink[i]);
			map.put("sensorStatus", sensStatus[i]);
			dt.add(map);
		}

		return dt;
	}


	//作成、再生成共用リスト作成
	private void makeList() {
		data = new ArrayList<HashMap<String, Object>>();
		data = reconstractMap(data);
		
		int layout = R.layout.sensorlist;
		// listViewを作成するためのAdapter
		CustomAdapter ca = new CustomAdapter(
			this,
			data, // データ元
			layout, // 行アイテムレイアウト
			new String[] { "listNumber", "sensorName" }, // データのマップに指定された{キー}
			new int[] { R.id.list_number, R.id.sensor_name } //上記項目に対応するViewのID
		);
		ca.setListData(data);
		list = (ListView)findViewById(R.id.ListView02);

		list.setBackgroundColor(getResources().getColor(R.color.panel1back));
		
		// The first visible row is read before the new adapter is set and restored after, so a
		// rebuild keeps the user's scroll position; on the first build it is 0.
		int position = list.getFirstVisiblePosition();
		list.setAdapter(ca);
		if (position > -1) {
			list.setSelection(position);
		}

		// Auto-scroll jumps only to a marked sensor that has a row and is in an alarm state
		// (magnet, vibration or low battery) or not linked; changedSensNumber is then cleared so
		// the jump happens once. Otherwise the mark is kept for a later rebuild.
		if ( (HBMainSv.autoScrollON) && 
				(HBMainSv.changedSensNumber != -1) && 
				(HBMainSv.dbase.sensor.order[HBMainSv.changedSensNumber] != -1) ) {
			if (
				((HBMainSv.dbase.sensor.Status[HBMainSv.changedSensNumber] & (DBase.SensorDataBase.sensorStatusMagnet | DBase.SensorDataBase.sensorStatusVib | DBase.SensorDataBase.sensorStatusBattLow)) != 0) ||
				((HBMainSv.dbase.sensor.Status[HBMainSv.changedSensNumber] & DBase.SensorDataBase.sensorLinked) == 0)
				) {
					list.setSelection(HBMainSv.dbase.sensor.order[HBMainSv.changedSensNumber]);
					HBMainSv.changedSensNumber = -1;
			}
		}
		
		HBMainSv.changeFl = false;
	}
	
	private boolean isReplace() {
		return replacementFl;
	}
	
    /**
     * A long-press opens a dialog offering "up" when the row is above 0 and occupied, and "down"
     * when it is below 31 and occupied. Each move exchanges all five array entries between two
     * adjacent rows, rewrites dbase.sensor.order for the sensors in both rows, persists it with
     * saveProp and sets changeFl so the list is rebuilt.
     */
    private void setListenerOnList() {
	    list.setOnItemLongClickListener(
    		new OnItemLongClickListener() {
    		     @Override
    		     public boolean onItemLongClick(
				AdapterView<?> parent,View view ,int position,long id){
	               	// Set before the dialog appears, so a periodic refresh cannot rebuild the rows
	               	// while the user decides.
	               	replacementFl = true;
	               	status.pos = position;
	               	String item = sensItem[position];
	               	view.setBackgroundColor(Color.LTGRAY);
	               	// AlertDialog.Builder を使用して、ダイアログを生成して出力
			        AlertDialog.Builder alt = new AlertDialog.Builder(status);
			        alt.setTitle("センサーリストの移動");
			        alt.setMessage(item);

			        // 上へ移動を追加
			        if ((position >0)&&(!sensNum[position].equals(""))) {
			            alt.setPositiveButton("上へ移動",
			        			new DialogInterface.OnClickListener() {
			                        @Override
			                        public void onClick(DialogInterface dialog, int which) {

			        					int index = status.pos;
			                            if(index > 0) {
			                        		String tmp_sensNum = sensNum[index-1];
			                        		String tmp_sensItem = sensItem[index-1];
			                        		int tmp_sensBatt = sensBatt[index-1];
			                        		int tmp_sensLink = sensLink[index-1];
			                        		int tmp_sensStatus = sensStatus[index-1];
			                        		sensNum[index-1]= sensNum[index];
			                        		sensItem[index-1] = sensItem[index];
			                        		sensBatt[index-1] = sensBatt[index];
			                        		sensLink[index-1] = sensLink[index];
			                        		sensStatus[index-1] = sensStatus[index];
			                        		// chksnum takes the number before the comma, so a
			                        		// moved crescent row "5,6" gives index 4; when that
			                        		// sensor is a crescent followed by a window, the
			                        		// window's order entry moves with it.
			                        		int nm =  Integer.parseInt(chksnum(sensNum[index-1])) - 1;	
			                        		if ( (HBMainSv.dbase.sensor.Type[nm] == 
			                        				HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()) && 
			                        				 (HBMainSv.dbase.sensor.Type[nm+1] == 
					                        		HBMainSv._Sensor_Type.ST_WINDOW.ordinal()) ) {
			                        			HBMainSv.dbase.sensor.order[nm+1] = index-1;
			                        		}
			                        		HBMainSv.dbase.sensor.order[nm] = index-1;
			                        		
			                        		sensNum[index] = tmp_sensNum;
			                        		sensItem[index] = tmp_sensItem;
			                        		sensBatt[index] = tmp_sensBatt;
			                        		sensLink[index] = tmp_sensLink;
			                        		sensStatus[index] = tmp_sensStatus;
			                        		// The row swapped downward may be empty; its number
			                        		// text would give "-1" from chksnum, so no order entry
			                        		// is updated for it.
			                        		if (!tmp_sensNum.equals("")) {
			                        			nm =  Integer.parseInt(chksnum(sensNum[index])) - 1;	
				                        		if ( (HBMainSv.dbase.sensor.Type[nm] == 
				                        				HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()) && 
				                        				 (HBMainSv.dbase.sensor.Type[nm+1] == 
						                        		HBMainSv._Sensor_Type.ST_WINDOW.ordinal()) ) {
				                        			HBMainSv.dbase.sensor.order[nm+1] = index;
				                        		}
				                        		HBMainSv.dbase.sensor.order[nm] = index;
			                        		}
			                        		// Persisting here makes the new row order survive a
			                        		// restart, because setSensorIcon places sensors by
			                        		// their order entries.
			                        		HBMainSv.dbase.sensor.saveProp(status);
			                        		HBMainSv.changeFl = true;
			                        		replacementFl = false;
			                            }
			                        }
			                    });
			        }
			        
			        // 下へ移動を追加
			        if ((position < 31)&&(!sensNum[position].equals(""))) {
			            alt.setNegativeButton("下へ移動",
			            		new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                        
			        				int index = status.pos;
			        				// A move down from row 31 would index row 32, past the
			        				// 32-entry arrays, so it returns before touching anything.
			        				if (index == 31) return;
                                    if(index >= 0) {
		                        		String tmp_sensNum = sensNum[index+1];
		                        		String tmp_sensItem = sensItem[index+1];
		                        		int tmp_sensBatt = sensBatt[index+1];
		                        		int tmp_sensLink = sensLink[index+1];
		                        		int tmp_sensStatus = sensStatus[index+1];
		                        		sensNum[index+1]= sensNum[index];
		                        		sensItem[index+1] = sensItem[index];
		                        		sensBatt[index+1] = sensBatt[index];
		                        		sensLink[index+1] = sensLink[index];
		                        		sensStatus[index+1] = sensStatus[index];
		                        		int nm =  Integer.parseInt(chksnum(sensNum[index+1])) - 1;	
			                        		if ( (HBMainSv.dbase.sensor.Type[nm] == 
			                        				HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()) && 
			                        				 (HBMainSv.dbase.sensor.Type[nm+1] == 
					                        		HBMainSv._Sensor_Type.ST_WINDOW.ordinal()) ) {
			                        			HBMainSv.dbase.sensor.order[nm+1] = index+1;
			                        		}
		                        		HBMainSv.dbase.sensor.order[nm] = index+1;
		                        		
		                        		sensNum[index] = tmp_sensNum;
		                        		sensItem[index] = tmp_sensItem;
		                        		sensBatt[index] = tmp_sensBatt;
		                        		sensLink[index] = tmp_sensLink;
		                        		sensStatus[index] = tmp_sensStatus;
		                        		if (!tmp_sensNum.equals("")) {
		                        			nm =  Integer.parseInt(chksnum(sensNum[index])) - 1;
			                        		if ( (HBMainSv.dbase.sensor.Type[nm] == 
			                        				HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()) && 
			                        				 (HBMainSv.dbase.sensor.Type[nm+1] == 
					                        		HBMainSv._Sensor_Type.ST_WINDOW.ordinal()) ) {
			                        			HBMainSv.dbase.sensor.order[nm+1] = index;
			                        		}
				                            HBMainSv.dbase.sensor.order[nm] = index;
		                        		}
		                        		HBMainSv.dbase.sensor.saveProp(status);
                                    }
		                        	// Unlike the move-up handler, these two flags are reset even
		                        	// when index is negative.
		                        	HBMainSv.changeFl = true;
                                    replacementFl = false;
                                }
			                });
			        }
			        
			        // An empty row above row 0 gets no buttons, since both buttons require a
			        // number, so only this message is shown.
			        if ((position > 0)&&(position < 32)&&(sensNum[position].equals(""))) {
			        	alt.setMessage("このラインは移動できません。　");
			        }

			        alt.setCancelable(true);
			        alertDialog3 = alt.create();
			        alertDialog3.show();

    	            // Returning false does not mark the long-press as consumed.
    	            return false;
            	}
    		}
    	);
    }
	
	/**
	 * Binds the title bar, colors it, then derives soundON as the inverse of the stored
	 * buzzer-suppress flag and applies it with setSpeaker.
	 */
	private void setTitleView() {
		
		tmp_SuppressBuzzer = false;
		
		linlyt = (LinearLayout)findViewById(R.id.LinearLayout03);
		txt1 = (TextView)findViewById(R.id.TextView01);
		txt2 = (TextView)findViewById(R.id.TextView02);
		txt3 = (TextView)findViewById(R.id.TextView03);
		v1= (ImageView)findViewById(R.id.ImageView001);
		
		setBarColor();
		
		HBMainSv.soundON = !HBMainSv.dbase.barrier.bIsSuppressBuzzer;
		HBMainSv.main.setSpeaker();
	}
	
	/**
	 * Yellow while the buzzer is suppressed, black otherwise.
	 */
	private void setBarColor() {
		if (HBMainSv.dbase.barrier.bIsSuppressBuzzer) {
			linlyt.setBackgroundResource(R.color.yellow1);
		} else {
			linlyt.setBackgroundResource(R.color.TextBlack);
		}
	}
	
	private void setViewsForSEKISUI() {
	}

	   // Bottun
	private Button bt1;
	
	    // Bottun
	public  ImageView iv1;
    public  ImageView iv2;
    
	/**
	 * Routes both image buttons to onClick and draws their initial buzzer icon and report
	 * visibility.
	 */
	public void setListenerOnButton() {
   
	    iv1 = (ImageView)findViewById(R.id.ImageView201);
	    iv2 = (ImageView)findViewById(R.id.ImageView202);

	    iv1.setOnClickListener(this);
	    iv2.setOnClickListener(this);
	       
	    setBuzzerButton();
	    setReportButton();
        mDilayTime = null;
	}

	/**
	 * Back clears the move flag and, like every key except Menu and the two volume keys, is
	 * consumed by returning true, so it does not reach the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
    		replacementFl = false;
    	}
        if( keyCode == KeyEvent.KEYCODE_MENU){
            setMenuBar();
    		return super.onKeyDown(keyCode, event);
    	}
        else if( keyCode == KeyEvent.KEYCODE_VOLUME_UP){
  	    	// Switches the ringer back to normal before the default handling raises the volume.
  	    	HBMainSv.manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    		return super.onKeyDown(keyCode, event);
     	}
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){ 
    			 
    		return super.onKeyDown(keyCode, event);
        }

        return true;
	}

	/**
	 * Stops sound and polling; with both Wi-Fi and the mh0x link up it sets pollingStatus to
	 * RELEASE, otherwise it clears the two error flags instead.
	 */
	private void backToHome() {

	   HBMainSv.stopSound();
	   HBMainSv.PollingTimerFlag = false;
	   HBMainSv.isSettingFlag = false;
	   if (HBMainSv.wifiConnectionFlag && HBMainSv.mh0xConnectionFlag) {
		   HBMainSv.ctrlMh0x.pollingStatus = CtrlMh0x.Polling.RELEASE;
		   HBMainSv.logd("Status - pollingStatus:RELEASE");
	   } else {
		   HBMainSv.PCHOSTIPErrorFlag = false;
		   HBMainSv.mh0xErrorFlag = false;
	   }
	   HBMainSv.altNumber = 20;
	}
	
    @Override
    public void onClick(View v) {
        Intent is;
        switch (v.getId()) {
        // This button exists only in the setting layout used when HBMainSv.support is false.
        case R.id.button1:
        	is = new Intent(getApplicationContext(), SettingFuncList.class);
        	startActivity(is);
            break;
        
    	// In slave mode the button toggles sound locally. Otherwise the command goes only to the
    	// first mhxx entry whose MAC is in macData_strAry and whose owner is this host, and that
    	// entry's index is sent to setMh0xBUZZ.
    	case R.id.ImageView201:
        	boolean found2Fl = false;
    		if (HBMainSv.slaveModeFlag) {
    			if (HBMainSv.main.isSoundPlay()) {
    	    		HBMainSv.stopSoundFlag = true;
    			} else {
		    		HBMainSv.main.soundReportPlayWaitCnt = 0;
    				HBMainSv.setSoundReport();
    			}
    		} else {
    			if (HBMainSv.ctrlMh0x.mhxx != null) {
	    			for (int m=0; m<HBMainSv.ctrlMh0x.mhxx.length && (!found2Fl); m++) {
	    				String mac_tmp = "";
		    			String owner_tmp = "";
		    			// MAC and owner are read together under the array's monitor, so both come
		    			// from one state with respect to code that locks the same array.
		    			synchronized (HBMainSv.ctrlMh0x.mhxx) {
		    				mac_tmp = HBMainSv.ctrlMh0x.mhxx[m].getMac();
		    				owner_tmp = HBMainSv.ctrlMh0x.mhxx[m].getOwner();
		    			}
    					for (int i=0; i<HBMainSv.macDataNum; i++) {
    						// Empty slots below macDataNum are skipped instead of compared.
    						if (HBMainSv.macData_strAry[i] == null) {
    							continue;
    						}
    						if (mac_tmp.equals(HBMainSv.macData_strAry[i])) {
    							if (owner_tmp.equals(HBMainSv.hostIP)) {
    						        HBMainSv.ctrlMh0x.setMh0xBUZZ(m, 9);
    						    	// After the device command, local playback is toggled: playing
    						    	// sound is stopped, otherwise the report sound starts with its
    						    	// wait count reset.
    						    	if (HBMainSv.main.isSoundPlay()) {
    						    		HBMainSv.setSoundPlayStopAll();
    						    	} else {
    						    		HBMainSv.main.soundReportPlayWaitCnt = 0;
    						    		HBMainSv.setSoundReport();
    						    	}
    								found2Fl = true;
                					break;
    							}
            			   	}
            			}		
            		}
    			}
    		}
    		
    		break;
    	// Inverts the stored suppress flag and applies it only when a matching mhxx entry owned by
    	// this host is found; with no match nothing changes, including the stored flag. For
    	// example, stored false gives suppressBuzzer true, sends false to setMh0xBUZZ, stores true
    	// and turns soundON off.
    	case R.id.ImageView202:	
    		found2Fl = false;
    		boolean suppressBuzzer = false;
    		if (HBMainSv.dbase.barrier.bIsSuppressBuzzer) {
    			suppressBuzzer = false;
    		} else {
    			suppressBuzzer = true;
    		}
    		if (HBMainSv.ctrlMh0x.mhxx != null) { 
    			for (int m=0; m<HBMainSv.ctrlMh0x.mhxx.length && (!found2Fl); m++) {
    				String mac_tmp = "";
	    			String owner_tmp = "";
	    			synchronized (HBMainSv.ctrlMh0x.mhxx) {
	    				mac_tmp = HBMainSv.ctrlMh0x.mhxx[m].getMac();
	    				owner_tmp = HBMainSv.ctrlMh0x.mhxx[m].getOwner();
	    			}
    				for (int i=0; i<HBMainSv.macDataNum; i++) {
    					
						if (HBMainSv.macData_strAry[i] == null) {
							continue;
						}
    					if (mac_tmp.equals(HBMainSv.macData_strAry[i])) {
    		    			if (owner_tmp.equals(HBMainSv.hostIP)) {
                				HBMainSv.ctrlMh0x.setMh0xBUZZ(m, !suppressBuzzer);
                				HBMainSv.dbase.barrier.bIsSuppressBuzzer = suppressBuzzer;
                				// Persisted and then mirrored into soundON; the button icon and
                				// bar color follow on the next setStatusDisplay1, which compares
                				// tmp_SuppressBuzzer with the stored flag.
                				HBMainSv.dbase.barrier.saveProp(this);
                				HBMainSv.soundON = !HBMainSv.dbase.barrier.bIsSuppressBuzzer;
                				HBMainSv.main.setSpeaker();
                				found2Fl = true;
                				break;
                			}
    					}
    				}
    			}
    		}
    		break;
        }
    }

	/**
	 * Picks one of four backgrounds from the suppress flag and whether the app is in slave mode.
	 */
	public void setBuzzerButton(){
		if (HBMainSv.dbase.barrier.bIsSuppressBuzzer) {
			if (HBMainSv.slaveModeFlag) {
				iv2.setBackgroundResource(R.drawable.buzzer_off_slave);
			} else {
				iv2.setBackgroundResource(R.drawable.buzzeroffsel);
			}
		} else {
			if (HBMainSv.slaveModeFlag) {
				iv2.setBackgroundResource(R.drawable.buzzer_on_slave);
			} else {
				iv2.setBackgroundResource(R.drawable.buzzeronsel);
			}
		}
	}
	
	/**
	 * INVISIBLE keeps the report button's space in the layout while sound is off.
	 */
	public void setReportButton() {
      	if (HBMainSv.soundON) {
      		iv1.setVisibility(View.VISIBLE);
      	} else {
      		iv1.setVisibility(View.INVISIBLE);
      	}
    }
	
	/**
	 * Periodic refresh entry point. It does nothing while UDP processing runs, at program end, or
	 * when another plane is in front. The list steps go through status and the buzzer steps
	 * through this; both refer to the same object when called on status.
	 */
	public void setStatusDisplay1() {
   	
    	if ( HBMainSv.udpProcessRun || HBMainSv.programEndFlag || (HBMainSv.plane != HBMainSv.PlaneType.STATUS)) {
    		return;
    	}
    	
    	// An open move dialog blocks the refresh. Once it is closed, replacementFl is cleared
    	// here, so the check below lets this same call rebuild.
    	if (status.alertDialog3 != null) {
	        if (status.alertDialog3.isShowing()) {
	        	return;
	        } else {
	           	status.replacementFl = false;
	        }
    	}
    	
    	// In slave mode the rows are rebuilt without checking the mh0x link or a pending move.
    	if (HBMainSv.slaveModeFlag) {
    		status.setMonitorTabSensor();
  			status.makeList();
		}
    	else {
    		if (HBMainSv.mh0xConnectionFlag && !status.isReplace()) {
    			status.setMonitorTabSensor();
    			status.makeList();
    		}
    	}
    	
    	// The buzzer button and bar are redrawn only when the stored flag differs from the last
    	// value drawn.
    	if (tmp_SuppressBuzzer != HBMainSv.dbase.barrier.bIsSuppressBuzzer) {
    		tmp_SuppressBuzzer = HBMainSv.dbase.barrier.bIsSuppressBuzzer;
			setBuzzerButton();
 			setBarColor();
    	}
    	
    	setReportButton();
	}

	private boolean menuCreatedFlag = false;
	/**
	 * Called on the Menu key to update the sound item before the menu opens. It is skipped until
	 * onCreateOptionsMenu has run, and unlike that method it does not force soundON off when the
	 * buzzer is suppressed.
	 */
	private void setMenuBar() {

		if (menuCreatedFlag == false){
			return;
		}
		if (HBMainSv.dbase.barrier.bIsSuppressBuzzer) {
	 		mi4.setIcon(R.drawable.i_sound);
	 		mi4.setEnabled(false);
	 	} else {
	 		mi4.setEnabled(true);
	 		if (HBMainSv.soundON) {
	 			mi4.setIcon(R.drawable.i_sound_stop);
	 		} else {
	 			mi4.setIcon(R.drawable.i_sound);
	 		}
	 	}
	}
	
    /**
     * Items 0 to 2 are always hidden and 3 to 6 are shown only with support; mi7 keeps its menu
     * resource visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menustatus, menu);

        mi0 = menu.getItem(0);
        mi1 = menu.getItem(1);
        mi2 = menu.getItem(2);
        mi3 = menu.getItem(3);
        mi4 = menu.getItem(4);
        mi5 = menu.getItem(5);
        mi6 = menu.getItem(6);
        mi7 = menu.getItem(7);
            
        mi0.setVisible(false);
        mi1.setVisible(false);
        mi2.setVisible(false);
            
        mi3.setVisible(HBMainSv.support);
        mi4.setVisible(HBMainSv.support);
        mi5.setVisible(HBMainSv.support);
        mi6.setVisible(HBMainSv.support);
        
    	// With the buzzer suppressed, sound is forced off and the sound toggle is disabled;
    	// otherwise the icon shows the action a tap would take.
    	if (HBMainSv.dbase.barrier.bIsSuppressBuzzer) {
    		HBMainSv.soundON = false;
    		mi4.setIcon(R.drawable.i_sound);
    		mi4.setEnabled(false);
    	} else {
    		mi4.setEnabled(true);
    		if (HBMainSv.soundON) {
    			mi4.setIcon(R.drawable.i_sound_stop);
    		} else {
    			mi4.setIcon(R.drawable.i_sound);
    		}
    	}
    	HBMainSv.main.setSpeaker();
           
    	// The camera item is enabled only when the camera parameters check out, processing exists
    	// and no image monitor is open. If chkCameraPara fails, its enabled state is left
    	// unchanged. Without the camera function it is hidden, overriding the visibility set
    	// above.
    	if (HBMainSv.cameraFunction) {
    		if(HBMainSv.camera != null && HBMainSv.camera.chkCameraPara()) {
	    		if (HBMainSv.camera.camProc == null || HBMainSv.camImageMonitor) {
	    			mi5.setEnabled(false);
	        	} else {
	        		mi5.setEnabled(true);
	        	}
    		}
        } else {
          	mi5.setVisible(false);
        }

        if (HBMainSv.autoScrollON) {
        	mi6.setIcon(R.drawable.i_scroll_stop);       	
        } else {
           	mi6.setIcon(R.drawable.i_scroll);
        }

        menuCreatedFlag = true;
        
        
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Repeats the setup from onCreateOptionsMenu, so the next opening reflects changes made while
	 * the menu was shown.
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu) {
        
        mi0.setVisible(false);
        mi1.setVisible(false);
        mi2.setVisible(false);
            
        mi3.setVisible(HBMainSv.support);
        mi4.setVisible(HBMainSv.support);
        mi5.setVisible(HBMainSv.support);
        mi6.setVisible(HBMainSv.support);
        
     	if (HBMainSv.dbase.barrier.bIsSuppressBuzzer) {
    		HBMainSv.soundON = false;
    		mi4.setIcon(R.drawable.i_sound);
    		mi4.setEnabled(false);
    	} else {
    		mi4.setEnabled(true);
    		if (HBMainSv.soundON) {
    			mi4.setIcon(R.drawable.i_sound_stop);
    		} else {
    			mi4.setIcon(R.drawable.i_sound);
    		}
    	}
    	HBMainSv.main.setSpeaker();
           
    	if (HBMainSv.cameraFunction) {
    		if(HBMainSv.camera != null && HBMainSv.camera.chkCameraPara()) {
	    		if (HBMainSv.camera.camProc == null || HBMainSv.camImageMonitor) {
	    			mi5.setEnabled(false);
	        	} else {
	        		mi5.setEnabled(true);
	        	}
    		}
        } else {
          	mi5.setVisible(false);
        }
        if (HBMainSv.autoScrollON) {
        	mi6.setIcon(R.drawable.i_scroll_stop);       	
        } else {
           	mi6.setIcon(R.drawable.i_scroll);
        }	
	}

    /**
     * Every choice ends with stopSound and returns true. Items 01 to 03 act through
     * doChangeStatus, item 05 flips soundON, item 07 flips auto-scroll, and item 08 goes back to
     * the home state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent is;
        switch (item.getItemId()) {
        case R.id.item01:
        	setTimerClear();
        	doChangeStatus();
        	break;
        case R.id.item02:
        	// The wait counter is counted down one step per call of initDelayTimerDialog;
        	// currentMode is set before doChangeStatus so the delayed-mode command is sent.
        	HBMainSv.OdekakeWaitTimerCnt = HBMainSv.OdekakeWait1;
        	currentMode = HBMainSv.HomeIconMode.ODEKAKE_MACHI1;
        	doChangeStatus();
    		break;
        case R.id.item03:
        	HBMainSv.OdekakeWaitTimerCnt = HBMainSv.OdekakeWait3;
        	currentMode = HBMainSv.HomeIconMode.ODEKAKE_MACHI3;
        	doChangeStatus();
        	break;
        case R.id.item04:
        	is = new Intent(getApplicationContext(), SettingFuncList.class);
        	startActivity(is);
            break;
        case R.id.item05:
        	if (HBMainSv.soundON) {
        		HBMainSv.soundON = false;
        	} else {
        		HBMainSv.soundON = true;
        	}
        	HBMainSv.main.setSpeaker();
        	break;
        case R.id.item06:
        	if (HBMainSv.cameraFunction) {
	        	setTimerClear();
                if (!HBMainSv.camImageMonitor) {
            		if(HBMainSv.camera == null || HBMainSv.camera.camProc == null) {
            			HBMainSv.logd("Home - onClick() Camera is not ready");
                	} else {
                		HBMainSv.logd("Home - onClick() R.id.item05");
                		status.setMonitorOn();
                	}
            	}
        	}
        	break;
        case R.id.item07:
        	if (HBMainSv.autoScrollON) {
        		HBMainSv.autoScrollON = false;
        	} else {
        		HBMainSv.autoScrollON = true;
        	}
        	break;
        case R.id.item08:
        	backToHome();
        	break;
        }
        HBMainSv.stopSound();
        return true;
    }
    
    /**
     * The flag is set before the activity starts, so repeated calls open at most one ImageDisplay,
     * and the menu disables its camera item while the flag is set.
     */
    public void setMonitorOn() {
        if(!HBMainSv.camImageMonitor) {
        	HBMainSv.camImageMonitor = true;
        	Intent is = new Intent(status.getApplicationContext(), ImageDisplay.class);
            status.startActivity(is);
        }
    }
    
    /**
     * A zero count makes initDelayTimerDialog return false from then on.
     */
    public void setTimerClear() {
    	HBMainSv.OdekakeWaitTimerCnt = 0;
    	setRemainTimeOnHomeNull();
    }

    private void setRemainTimeOnHomeNull() {
    	if (mDilayTime == null) {
    		return;
    	}
    	// The empty text is immediately replaced by the string resource.
    	mDilayTime.setText("");
		mDilayTime.setText(R.string.SensorName);
    }
    
    private void setRemainTimeOnHome() {
    	if (mDilayTime == null) {
    		return;
    	}
		// Splits the count in seconds into minutes and seconds, padding seconds below 10: 125
		// gives "2:05", and 70 gives "1:10".
		int miniute = HBMainSv.OdekakeWaitTimerCnt/60;
		int second = HBMainSv.OdekakeWaitTimerCnt%60;

		if (second < 10) {
    		mDilayTime.setText(String.valueOf(miniute) + ":0" + second + " 秒");
		} else {
    		mDilayTime.setText(String.valueOf(miniute) + ":" + second + " 秒");
		}
    }

    /**
     * Sends the operating-mode command for currentMode to HBMainSv.selNode; the two delayed modes
     * pass 1 or 3 as the extra argument. The alarm modes send no command and instead clear state
     * locally. This method never changes currentMode.
     */
    private void doChangeStatus() {
       	switch (currentMode) {
    	case ZAITAKU:		// 在宅 => 警備
    		{
    	    	HBMainSv.mailRemoteSuppress = false;
    			HBMainSv.ctrlMh0x.setMh0x(HBMainSv.selNode, 
    					CtrlMh0x.CmdType.SET_OPMODE, CtrlMh0x.OpMode.OP_KEIKAI, 0, null);
    			HBMainSv.logd("Status - ZAITAKU->MIMAMORI");
    		}
    		break;
    	case ODEKAKE:		// 在宅 <= 警備
    		{
    			HBMainSv.mailRemoteSuppress = false;
    			HBMainSv.ctrlMh0x.setMh0x(HBMainSv.selNode, 
    					CtrlMh0x.CmdType.SET_OPMODE, CtrlMh0x.OpMode.OP_KAIJO, 0, null);
    			HBMainSv.logd("Status - MIMAMORI->ZAITAKU");
    		}
    		break;
    	case ODEKAKE_MACHI1:	// 在宅 => お出かけ予約1分
    		{
    			HBMainSv.ctrlMh0x.setMh0x(HBMainSv.selNode, 
    					CtrlMh0x.CmdType.SET_OPMODE, CtrlMh0x.OpMode.OP_KEIKAI, 1, null);
    			HBMainSv.logd("Status - ZAITAKU->MIMAMORI in 1min");
    		}
    		break;
    	case ODEKAKE_MACHI3:	// 在宅 => お出かけ予約３分
    		{
    			HBMainSv.ctrlMh0x.setMh0x(HBMainSv.selNode, 
    					CtrlMh0x.CmdType.SET_OPMODE, CtrlMh0x.OpMode.OP_KEIKAI, 3, null);
    			HBMainSv.logd("Status - ZAITAKU->MIMAMORI in 3min");
    		}
    	    break;
    	case KEIHOU:
    	case KEIHOU1:	// 警備中解除
    		{
    			HBMainSv.warnigLevel = HBMainSv.SensorState.NOTUSED_0;
    			// Clears only the watching and warning bits and leaves mainChgWarning set; with
    			// watching clear, the next onCreate derives ZAITAKU.
    			HBMainSv.mainStatus &= ~(DBase.mainWatching | DBase.mainWarning);
    			HBMainSv.mailRemoteSuppress = false;
    			HBMainSv.main.setZaitaku();
	    		HBMainSv.logd("Status - KEIHOU KAIJYO");
    		}
    	    break;
    	case NONE:
    	default:
    		break;
    	}
    }

	// お出かけ待ちカウントを1つ進める
 	public static boolean initDelayTimerDialog() {
    		
		// Returns true while a wait is running. On the step from 1 to 0 it blanks the display,
		// calls setOdekakeCount and sets currentMode to ODEKAKE; a count of 3 therefore returns
		// true three times and switches on the third call. It requires status to be set.
		if (HBMainSv.OdekakeWaitTimerCnt > 0) {
			HBMainSv.OdekakeWaitTimerCnt--;
			if (HBMainSv.OdekakeWaitTimerCnt == 0) {
				status.setRemainTimeOnHomeNull();
				HBMainSv.main.setOdekakeCount();
	           	currentMode = HBMainSv.HomeIconMode.ODEKAKE;
			} else {
				status.setRemainTimeOnHome();
			}
			return true;
		} else {
			return false;
		}
    }

    /**
     * Lets the static dialog callback finish the activity through status.
     */
    private void goFinish() {
    	finish();
    }

    /**
     * Returns false as soon as a running service belongs to a package in
     * HBMainSv.exclusivePackageName other than this app's own, leaving both loops; an empty
     * service list or no match returns true.
     */
    private boolean chkExclusiveService()
    {
    	ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    	List<ActivityManager.RunningServiceInfo> serviceInfos = 
    			am.getRunningServices(Integer.MAX_VALUE);
    	
        boolean runnable = true;
        String myPackgeName = this.getPackageName();

        for ( ActivityManager.RunningServiceInfo serviceInfo : serviceInfos ) {
            String ShortClassName = serviceInfo.service.getShortClassName();
            String PackageName = serviceInfo.service.getPackageName();
            for (
            		int i = 0, chkNum = HBMainSv.exclusivePackageName.length;
            		i < chkNum;
            		i++) 
            {
            	if (PackageName.equals(HBMainSv.exclusivePackageName[i])) {
            		if (!myPackgeName.equals(PackageName)) {
        				HBMainSv.logd("Exclusive service " + ShortClassName
        						+ " is running.");
        				runnable = false;
        				break;
            		}
            	}
            }
            if (runnable == false) {
            	break;
            }
        }
        return runnable;
    }
	 
    /**
     * Runs the conflict check when a new launch is delivered to this existing instance. The intent
     * is not stored with setIntent, so getIntent keeps returning the original one.
     */
    @Override
    protected void onNewIntent(Intent intent){
        boolean runnable = chkExclusiveService();
        if (!runnable) {
	        alertExclusiveDialog();
        }
    }
    
    /**
     * Reads FLAG_DEBUGGABLE from this package's ApplicationInfo; if the package cannot be found,
     * the result stays false.
     */
    public static boolean isDebuggable(Context ctx)
    {
        boolean debuggable = false;

        PackageManager pm = ctx.getPackageManager();
        try
        {
            ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        catch(NameNotFoundException e)
        {
            /*debuggable variable will remain false*/
        }

        return debuggable;
    }
		   
	// AlertDialogを生成
	public static void alertExclusiveDialog(){
		// AlertDialog.Builder を使用して、ダイアログを生成して出力
		AlertDialog.Builder alt = new AlertDialog.Builder(status);
     
		alt.setTitle("競合サービスエラー");
		alt.setMessage("競合するサービスが動作していますので起動できません");
        
		// 確認するボタンを追加
		alt.setPositiveButton("確認",  
                new DialogInterface.OnClickListener() {  
                        @Override
						public void onClick(DialogInterface dialog, int which) {
				  			status.goFinish();
						}  
                }); 

		alt.setCancelable(false);
		AlertDialog alertDialog = alt.create();
		alertDialog.show();
		
	} 
    
   /**
    * Holds at most one custom toast; closeToast cancels it and drops the reference.
    */
   private Toast toast;
    public void closeToast() {
    	if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * Cancels any toast still shown before creating a new one, so messages replace each other
     * instead of queueing. len is passed straight to setDuration, and the layout root is looked up
     * in this activity's own view tree.
     */
    public void showToast(String msg, int len) {
    	closeToast();
    	
    	LayoutInflater inflater = getLayoutInflater();
    	View layout = inflater.inflate(R.layout.toast_layout,
                (ViewGroup)findViewById(R.id.toast_layout_root));

        TextView text = (TextView)layout.findViewById(R.id.ToastTextView01);
        text.setText(msg);
                    
        toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(len);
        toast.setView(layout);

        toast.show();
        HBMainSv.logd("Status - Toast:" + msg);
    }

   /**
    * Goes through status, so a caller holding an older instance still shows the toast on the
    * current one.
    */
   public void showToast2(String msg, int len) {
       status.showToast(msg, len);
   }
   
	/**
	 * Drops all five row arrays (sensNum is static and shared by every instance), then closes the
	 * toast and finishes the current instance.
	 */
	public void MH0xForceOff() {
		
		sensNum = null;
		sensItem = null;
		sensBatt = null;
		sensLink = null;
		sensStatus = null;
		if (status != null) {
			status.closeNotification();
			status.goFinish();
		}
	}

	public  void closeNotification() {
		if (toast != null) {
	    	toast.cancel();
	    	toast = null;
	    }
	}

	/**
	 * Runs only when HBMainSv.isChange() is true. Each registered or linked sensor is drawn to its
	 * order row, or to the next free line when it has none; a crescent/window pair uses two sensor
	 * numbers, and setSensorIcon returns the index the loop continues from. Rows whose number no
	 * longer maps to a placed sensor are cleared, then every row above the highest order row.
	 */
	private void setMonitorTabSensor() {
		if (HBMainSv.isChange()) {
			int line = 0;
			int tmp_line = 0;
			int type = -1;
			int num = 0;
			int nm = 0 ;
			int status = 0;
			int order= 0;
			
			  for (num=0; num<DBase.SensorNum; num++) {
				type = HBMainSv.dbase.sensor.Type[num];
				status = HBMainSv.dbase.sensor.Status[num];
				order = HBMainSv.dbase.sensor.order[num];
				if ((status & (DBase.SensorDataBase.sensorRegistered | DBase.SensorDataBase.sensorLinked)) != 0) {
				
					// Without an order entry, the sensor goes to the line after the previously
					// placed one; for example, sensors 0 and 1 both at -1 land on rows 0 and 1.
					if (order != -1) {
						line = order;
					}
					// Case 1: センサ（クレセントと窓以外）のとき
					if ( (type != HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()) && 
							(type != HBMainSv._Sensor_Type.ST_WINDOW.ordinal()) ) {
						setSensorIcon(line, num, -1);
					}
					// Case 2: クレセントと窓のとき
					else {
						// A pair starting at even index 4 is called with (4, -1) and returns 5, so
						// the loop increment skips the window at 5; a lone odd index 5 is called
						// with (-1, 5), which maps back to crescent index 4 and also returns 5.
						if (((num & 0x1) == 0)) {		//センサ番号偶数クレセント
							num = setSensorIcon(line, num, -1);
						} else {								// センサ番号奇数=>前のセンサと合わせてクレセントと窓
							num = setSensorIcon(line, -1, num);
						}
					}
					// Capped at 31, so any further sensors without an order entry all land on the
					// last row.
					if (line < 31) {
						line++;
					}
				}
				
				// Checked after every sensor, placed or not, so a row whose number is empty or
				// whose first sensor has lost its order entry is blanked.
				if ((sensNum[line] == null) || (sensNum[line].equals("")) || 
					(HBMainSv.dbase.sensor.order[Integer.parseInt(chksnum(sensNum[line])) - 1] == -1)) {
					clearLine(line, -1);
				}

				// Tracks the highest row held by any sensor seen so far, read after setSensorIcon
				// has written the order entries.
				nm = HBMainSv.dbase.sensor.order[num];
				if (tmp_line < nm) {
					tmp_line = nm;
				}
			}
			  
			// 使われていない残りの行をクリア
		    for (line=tmp_line+1; line<32; line++) {
		    	clearLine(line, -1);
		    }
		}
	}

	/**
	 * Takes the row directly, or from the sensor's order entry when sNum is not -1; a -1 row is
	 * ignored. The row gets an empty number and label and the three null icons.
	 */
	public void clearLine(int lin, int sNum) {
		int ln = lin;
		if (sNum != -1) {
			ln = HBMainSv.dbase.sensor.order[sNum];
		}
		if (ln != -1) {
			sensNum[ln] = "";
			sensItem[ln] = "";
			sensBatt[ln] = iconBattNull;
			sensLink[ln] = iconLampNull;
			sensStatus[ln] = iconSensorNull;
		}
	}
	
	/**
	 * Returns the text before the first comma, the whole string when there is no comma, or "-1"
	 * for null or empty input: "3,4" gives "3" and "7" gives "7". Callers parse it and subtract 1
	 * to get a sensor index.
	 */
	private String chksnum(String snum) {
		String res = "-1";
		if (snum != null) {
			if ((snum.length() > 0) && (!snum.equals(""))) {
				if (snum.indexOf(",") != -1) {
					res = snum.substring(0, snum.indexOf(","));
				} else {
					res = snum;
				}
			}
		}
		return res;
	}
	
	/**
	 * Computes the battery icon, link lamp, sensor icon and label for one row from a single
	 * sensor, or from a pair where num is the crescent and num1 the window. It writes them into
	 * the five arrays at line, writes line back into the order entries, and returns the index the
	 * caller continues from.
	 */
	private int setSensorIcon(int line, int num, int num1) {
		
		// for common
		int retNum = 0, type = -1, pin = 0;
		
		// for common first
		int iconBatt = iconBattNull, iconCom = iconComDisConnect, iconSensor = iconSensorNull;
		boolean connect = false, reg = false, batt = false;
		int status = 0;
		
		// for common second
		boolean connect1 = false, reg1 = false, batt1 = false;
		int status1 = 0;
		
		String tmpNum = "", tmpNum1 = "";
		String tmpPlace = "", tmpPlace1 = "", placeName = "";
		
		// 奇数番号（窓）で呼ばれたとき
		if ((num < 0) && (num1 > 0)) {
			num = num1 - 1;
			tmpNum = String.valueOf(num1+1);
		}
		
		// 番号１つで呼ばれたとき
		if ((num1 < 0) && (num >= 0) && (num < DBase.SensorNum)) {
			num1 = num + 1;
			tmpNum = String.valueOf(num+1);			
		}
		
		//first sensor
		if ((num >= 0) && (num < DBase.SensorNum)) {
			status = HBMainSv.dbase.sensor.Status[num];

			tmpPlace = HBMainSv.dbase.sensor.PlaceStr[num];
			type = HBMainSv.dbase.sensor.Type[num];
			
				// ガード
			if ((status & (DBase.SensorDataBase.sensorRegistered | DBase.SensorDataBase.sensorLinked)) != 0) {
				// Registered or linked counts as present; connected additionally needs the linked
				// bit. A sensor that is not connected gets its lamp from lampBlink.
				reg = true;
			}
			if (((status & DBase.SensorDataBase.sensorLinked) != 0) && reg) {
				connect = true;
			}
			if ((status & DBase.SensorDataBase.sensorStatusBattLow) != 0) {
				batt = true;
			}
			if (!connect) {
				iconCom = lampBlink(num);
			}
		}

		// second sensor
		if ((num1 >= 0) && (num1 < DBase.SensorNum)) {
			// Read for every type because num1 defaults to num+1, but only a crescent as the first
			// sensor lets the second sensor's lamp replace the first's, and only the pair branch
			// below uses these values.
			tmpPlace1 = HBMainSv.dbase.sensor.PlaceStr[num1];
			status1 = HBMainSv.dbase.sensor.Status[num1];
			int type1 = HBMainSv.dbase.sensor.Type[num1];
			
				// ガード
			if ((status1 & (DBase.SensorDataBase.sensorRegistered | DBase.SensorDataBase.sensorLinked)) != 0) {
				reg1 = true;
			}
			if (((status1 & DBase.SensorDataBase.sensorLinked) != 0) && reg1) {
				connect1 = true;
			}
			if ((status1 & DBase.SensorDataBase.sensorStatusBattLow) != 0) {
				batt1 = true;
			}
			if (!connect1 && (type == HBMainSv._Sensor_Type.ST_CRESCENT.ordinal())) {
				iconCom = lampBlink(num1);
			}
		}
		
		// 以下で番号別に処理
		
		// TYPE : Door
		if (type == HBMainSv._Sensor_Type.ST_DOOR.ordinal()) {

				// センサが生きてる
			if (connect) {

					// バッテリー低下
				if (batt) {
					iconBatt = iconBattLow;
				} else {
					iconBatt = iconBattNull;
				}
				
				iconCom = iconComLink;

				if ((status & DBase.SensorDataBase.sensorStatusMagnet) != 0) {
					iconSensor = iconDoorUnLock;
				} else {
					iconSensor = iconDoorLock;
				}
			}
			// 生きてない
			else {
				iconBatt = iconBattNull;
				iconSensor = iconDoorUnLink;
			}
			
			retNum = num+1;
			placeName = tmpPlace;
		}
		// TYPE : Crescent or Window
		else if ( (type == HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()) || 
					(type == HBMainSv._Sensor_Type.ST_WINDOW.ordinal())	 ) {
			
				// どちらかが生きてる
			if (connect || connect1) {
					// どっちかだけ死んでる
				if (!connect) {
					iconSensor = iconWindowsUnlinkLeft;
				} else if (!connect1) {
					iconSensor = iconWindowsUnlinkRight;
				} else {
					iconCom = iconComLink;
				}
				
					// バッテリー低下（両方とも反映）
				if (batt || batt1) {
					if (batt && batt1) {
						iconBatt = iconBattLowBoth;
					} else if (batt) {
						iconBatt = iconBattLowLeft;
					} else if (batt1) {
						iconBatt = iconBattLowRight;
					} else {			// ありえないけど、一応残す
						iconBatt = iconBattNull;
					}
				}
				
					// 侵入あり
				if (	((status & DBase.SensorDataBase.sensorStatusVib) != 0) || 
						((status1 & DBase.SensorDataBase.sensorStatusVib) !=0) ) {
					iconSensor = iconWindowsShock;
				}else {
						// 窓が開いてる
					if (!HBMainSv.dbase.barrier.bIsSuppressWinOpen && ((status1 & DBase.SensorDataBase.sensorStatusMagnet) != 0)) {
						iconSensor = iconWindowsOpen;
					} else {										
						// クレセントが開いてる
						if ((status & DBase.SensorDataBase.sensorStatusMagnet) != 0) {
							iconSensor = iconWindowsUnLock;
						} else {
							// とじてる場合だけにしとく
							if (connect && connect1) {
								iconSensor = iconWindowsClose;
							}
						}
					}
				}
				
					// クレセント施錠なのに窓が開いている
				if (((status & DBase.SensorDataBase.sensorStatusMagnet) == 0) && ((status1 & DBase.SensorDataBase.sensorStatusMagnet) != 0)) {
					iconSensor = iconWindowsError;
				}
				
			}
			// 両方死んでる
			else {
				iconBatt = iconBattNull;
				iconSensor = iconWindowsUnlinkBoth;
			}
			
			// Returns the window's index (num+1), so the caller's loop increment moves past the
			// pair; the label is the crescent's place name unless it is empty, then the window's.
			num++;
			if (num < 0) {
				retNum = num1+1;
				placeName = tmpPlace1;
			} else {
				retNum = num;
				// 行き先の名前のみ残す
				if (tmpPlace.equals("")) {
					placeName = tmpPlace1;
				} else {
					placeName = tmpPlace;
				}
			}
		}
		// TYPE : OTHERS
		else {
			
				// センサが生きてる
			if (connect) {
					// バッテリー低下
				if (batt) {
					iconBatt = iconBattLow;
				} else {
					iconBatt = iconBattNull;
				}
				
				iconCom = iconComLink;
				
				// 中継器
				if (type == HBMainSv._Sensor_Type.ST_REPEATER.ordinal()) {
					iconSensor = iconGreenBar;
				}
				//モーションセンサ
				else if (type == HBMainSv._Sensor_Type.ST_HUMAN.ordinal()) {
					if ((status & (DBase.SensorDataBase.sensorStatusMagnet | DBase.SensorDataBase.sensorStatusVib)) != 0) {
						iconSensor = iconHumanWarn;
					} else {
						iconSensor = iconHumanNorm;
					}
				}
				// 非常用センサ
				else if (type == HBMainSv._Sensor_Type.ST_EMERGENCY.ordinal()) {
					if ((status & (DBase.SensorDataBase.sensorStatusMagnet | DBase.SensorDataBase.sensorStatusVib)) != 0) {
						iconSensor = iconEmrWarn;
					} else {
						iconSensor = iconEmrNorm;
					}
				}
				// 火災センサ
				else if (type == HBMainSv._Sensor_Type.ST_FIRE_ALARM.ordinal()) {
					if ((status & (DBase.SensorDataBase.sensorStatusMagnet | DBase.SensorDataBase.sensorStatusVib)) != 0) {
						iconSensor = iconFireWarn;
					} else {
						iconSensor = iconFireNorm;
					}
				}
				// 振動センサ
				else if (type == HBMainSv._Sensor_Type.ST_SHOCK.ordinal()) {
					if ((status & DBase.SensorDataBase.sensorStatusVib) != 0) {
						iconSensor = iconFixShock;
					} else {
						iconSensor = iconFixNorm;
					}
				}
				// 窓センサ(単体)
				else if (type == HBMainSv._Sensor_Type.ST_WINDOW_ALONE.ordinal()) {
					if ((status & DBase.SensorDataBase.sensorStatusVib) != 0) {
						iconSensor = iconWindowShock;
					} else if ((status & DBase.SensorDataBase.sensorStatusMagnet) != 0) {
						iconSensor = iconWindowUnlock;
					} else {
						iconSensor = iconWindowNorm;
					}
				}
				// クレセントセンサ(単体)
				else if (type == HBMainSv._Sensor_Type.ST_CRESCENT_ALONE.ordinal()) {
					if ((status & DBase.SensorDataBase.sensorStatusVib) != 0) {
						iconSensor = iconCrescentShock;
					} else if ((status & DBase.SensorDataBase.sensorStatusMagnet) != 0) {
						iconSensor = iconCrescentUnlock;
					} else {
						iconSensor = iconCrescentNorm;
					}
				}
				// それ以外
				else {
					if ((status & (DBase.SensorDataBase.sensorStatusMagnet | DBase.SensorDataBase.sensorStatusVib)) != 0) {
						iconSensor = iconLampRed;
					} else {
						iconSensor = iconLampNorm;
					}
				}
			}
			// センサ生きてない
			else {
				iconBatt = iconBattNull;
				if (type == HBMainSv._Sensor_Type.ST_HUMAN.ordinal()) {
					iconSensor = iconHumanGray;
				} else if (type == HBMainSv._Sensor_Type.ST_EMERGENCY.ordinal()) {
					iconSensor = iconEmrUnlink;
				} else if (type == HBMainSv._Sensor_Type.ST_FIRE_ALARM.ordinal()) {
					iconSensor = iconFireUnlink;
				} else if (type == HBMainSv._Sensor_Type.ST_SHOCK.ordinal()) {
					iconSensor = iconFixUnlink;
				} else if (type == HBMainSv._Sensor_Type.ST_WINDOW_ALONE.ordinal()) {
					iconSensor = iconWindowUnlink;
				} else if (type == HBMainSv._Sensor_Type.ST_CRESCENT_ALONE.ordinal()) {
					iconSensor = iconCrescentUnlink;
				} else {
					iconSensor = iconSensorUnlink;
				}
			}
			
			retNum = num+1;
			placeName = tmpPlace;
		}

		// A crescent row shows both numbers, "5" becoming "5,6", and a fixed parenthesized suffix
		// is removed from its place name.
		if (type == HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()) {
			tmpNum1 = tmpNum + "," + String.valueOf(Integer.parseInt(tmpNum)+1);
			if (placeName.indexOf("（外障子）") != -1) {
				placeName = placeName.replace("（外障子）", "");
			}
		} else {
			tmpNum1 = tmpNum;
		}
		sensNum[line] = tmpNum1;
		sensItem[line] = placeName;
		sensBatt[line] = iconBatt;
		sensLink[line] = iconCom;
		sensStatus[line] = iconSensor;

		// Keeps dbase.sensor.order equal to the row just written, for the first sensor and, for a
		// crescent followed by a window, for the window too; rows written with an empty number
		// change no order entry.
		if (!tmpNum.equals("")) {
			pin = Integer.parseInt(tmpNum)-1;
			HBMainSv.dbase.sensor.order[pin] = line;
			if ( (HBMainSv.dbase.sensor.Type[pin] == 
					HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()) && 
					(HBMainSv.dbase.sensor.Type[pin+1] == 
					HBMainSv._Sensor_Type.ST_WINDOW.ordinal()) ) {
				HBMainSv.dbase.sensor.order[pin+1] = line;
            }
		}
		
		return retNum;
	}
	
	/**
	 * A lost sensor shows the disconnected lamp until its IntervalTimer reaches
	 * HBMainSv.TimeToResetMaster; from then on it shows the warning lamp and sets changeFl, so the
	 * next refresh rebuilds the rows.
	 */
	private int lampBlink(int snm) {
		int res = iconComDisConnect;
		if (HBMainSv.dbase.sensor.IntervalTimer[snm] >= HBMainSv.TimeToResetMaster) {
				res = iconComLinkWarning;
				HBMainSv.changeFl = true;
		}
		return res;
	}
}
