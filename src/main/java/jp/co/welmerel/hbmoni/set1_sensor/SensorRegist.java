/*
 * Runs the screen where the user registers, renames and deletes wireless sensors in the numbered
 * slots of HBMainSv.dbase.sensor. The user picks a sensor type in one spinner. checkSensNumByType
 * then rebuilds the slot spinner from regSensorMap's filtered list, and setSensorDialog sets the
 * buttons and checkboxes according to whether the chosen slot is registered. The register and
 * delete buttons only arm static flags; the public static setSensorRegistSequence turns those
 * flags into commands sent through HBMainSv.ctrlMh0x. Each call of setSensorRegistDisp advances
 * the countdown by one tick and handles registration done, a type error or deletion done. Both
 * static methods reach the views through sRegist, so they need onCreate to have run.
 */
package jp.co.welmerel.hbmoni.set1_sensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welmerel.hbmoni.R;
import jp.co.welmerel.hbmoni.SettingFuncList;
import jp.co.welmerel.hbmoni.Status;
import jp.co.welmerel.hbmoni.add.CtrlMh0x;
import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;

/**
 * Holds the views for one slot at a time; the static fields below carry request state between this
 * instance and the static methods.
 */
public class SensorRegist extends Activity implements View.OnClickListener {
	private Button bt01;
	private Button bt02;
	private Button bt05;
	private EditText mNum;	//センサ番号の入れ物
	private EditText mPlace;
	private CheckBox mChkBox;
	private CheckBox mChkBox2;
	/**
	 * Progress dialog shown while waiting for registration; showDialog replaces it, and pause,
	 * back, success or timeout dismiss it.
	 */
	private ProgressDialog mDialog;
	/**
	 * Most recent instance, set first in onCreate; static methods and listeners use it to reach
	 * the views and the dialog.
	 */
	public static SensorRegist sRegist;
	/**
	 * Remaining countdown ticks. setProgressDialog sets it and each qualifying setSensorRegistDisp
	 * call lowers it by one; reaching zero means timeout.
	 */
	public static int mDownCount;
	/**
	 * True while waiting for the device to report a registration; success, type error, timeout,
	 * cancel and back all clear it.
	 */
	public static boolean mCountDown = false;
	/**
	 * Starting tick count and progress bar maximum for a registration attempt.
	 */
	private static int COUNTDOWN_TIME = 33;
	public String s_items_Num[];
	public Spinner sp_Num;
	public AlertDialog alertDialog = null;
	private int dialogcnt = 0;
	/**
	 * Static, so the chosen type position survives a new instance; onCreate turns -1 into 0.
	 */
	public static int s_item = -1;	//前回のセンサ種別を保持
//種別
	public Spinner sp_Type = null;
	/**
	 * Type spinner position captured when register is pressed; setSensorRegistSequence uses it to
	 * index typeCode.
	 */
	public static int sensTypeIdx = -1;
	/**
	 * Register request flag, consumed once by setSensorRegistSequence; it is checked before
	 * deleteFl, so register wins if both are set.
	 */
	private static boolean registFl = false;
	private static boolean deleteFl = false;
	/**
	 * Marks a pending delete as caused by a type error, so the deletion-done branch picks alert 24
	 * instead of 23.
	 */
	public static boolean autoDeleteFl = false;
	/**
	 * True for type positions 1 and 2; passed to checkSensNum so both slots of a pair share one
	 * line.
	 */
	private static boolean pairFl = false;
	/**
	 * Set for type position 10; setSensorDialog then enables only the delete button, whatever the
	 * slot state.
	 */
	private static boolean deleteForceFl = false;
	/**
	 * Maps type spinner positions 0–9 to sensor type ordinals; positions 0 and 3 both give
	 * ST_DOOR.
	 */
	private static int[] typeCode = {
		HBMainSv._Sensor_Type.ST_DOOR.ordinal(),
		HBMainSv._Sensor_Type.ST_CRESCENT.ordinal(),
		HBMainSv._Sensor_Type.ST_WINDOW.ordinal(),
		HBMainSv._Sensor_Type.ST_DOOR.ordinal(),
		HBMainSv._Sensor_Type.ST_CRESCENT_ALONE.ordinal(),
		HBMainSv._Sensor_Type.ST_WINDOW_ALONE.ordinal(),
		HBMainSv._Sensor_Type.ST_SHOCK.ordinal(),
		HBMainSv._Sensor_Type.ST_FIRE_ALARM.ordinal(),
		HBMainSv._Sensor_Type.ST_EMERGENCY.ordinal(),
		HBMainSv._Sensor_Type.ST_REPEATER.ordinal()

	};

	String s_items_type_[]=	{	" 標準：ドアセンサー",
													" ペア：クレセントセンサー",
													" ペア：窓センサー",
													" 追加：ドアセンサー",
													" 単体：クレセントセンサー",
													" 単体：窓センサー",
													" FIX窓センサー",
													" 火災連動センサー",
													" 緊急ボタン",
													" リピータ",
													"    【強制削除用】"

	};

	/**
	 * Labels for the type spinner; their order must match the switch cases in checkSensNumByType
	 * and regSensorMap and the entries of typeCode.
	 */
	String s_items_type[]=	{	" ドアセンサ",
												" 窓センサ（外障子）",
												" 窓センサ（内障子）",
												" 追加：ドアセンサ",
												" 単体：クレセントセンサ",
												" 単体：窓センサ",
												" FIX窓センサ",
												" 火災連動センサ",
												" 緊急ボタン",
												" リピータ",
												"    【強制削除用】"

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before anything else because the slot listener and the final setSensorDialog
		// call go through sRegist.
		sRegist = this;
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.sensorreg);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Keeps the screen on only when the service's displayLock is set.
		if (HBMainSv.displayLock) {
			this.getWindow().addFlags((WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		}
		mPlace = (EditText)findViewById(R.id.EditText01);
		mChkBox2 = (CheckBox)findViewById(R.id.CheckBox02);
		mChkBox2.setOnClickListener(this);
		mChkBox2.setEnabled(true);

	// 種別
		sp_Type = (Spinner)findViewById(R.id.spinner1);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.list, s_items_type);
		sp_Type.setAdapter(adapter1);
		// The first instance starts at position 0; later ones restore the last type used.
		if(s_item==-1) s_item=0;
		sp_Type.setSelection(s_item);
		sp_Type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				checkSensNumByType();
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

	// Spinner選択時のリスナー
		sp_Num = (Spinner)findViewById(R.id.spinner2);
		// sp_Num must already be assigned, because checkSensNumByType reads its selection and
		// replaces its adapter.
		checkSensNumByType();
		sp_Num.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
									int position, long id) {
				Spinner spinner = (Spinner) parent;
				// Items are the maps from regSensorMap; sensorNumber is a 1-based string, so "5"
				// selects slot index 4.
				Map<String,Object> item = (Map<String,Object>)spinner.getItemAtPosition(position);
				String num = (String)item.get("sensorNumber");
				// Skips items without a number, so parseInt never sees an empty string.
				if ((num != null)&&!num.equals("")) {
					HBMainSv.sensorRegNum = Integer.parseInt(num) - 1;
					sRegist.setSensorDialog(HBMainSv.sensorRegNum);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
				// ここは使用しない
			}
		});

// cameraFunction が false の時　CheckBoxは非表示にする。
		mChkBox = (CheckBox)findViewById(R.id.CheckBox01);
		// INVISIBLE rather than GONE keeps the layout space when the camera function is off.
		if(HBMainSv.cameraFunction){
			mChkBox.setVisibility(View.VISIBLE);
		}else{
			mChkBox.setVisibility(View.INVISIBLE);
		}

	// ボタン
		bt01 = (Button)findViewById(R.id.Button01);
		bt01.setOnClickListener(this);
		bt02 = (Button)findViewById(R.id.Button02);
		bt02.setOnClickListener(this);
		bt05 = (Button)findViewById(R.id.Button05);
		bt05.setOnClickListener(this);

		// sensorRegNum is service-wide state, so the field starts with the slot from the last
		// selection.
		mPlace.setText(HBMainSv.dbase.sensor.PlaceStr[HBMainSv.sensorRegNum]);
		mPlace.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch(actionId){
					// On Done, the save button is enabled only when the text differs from the
					// stored place name.
					case EditorInfo.IME_ACTION_DONE:
						String tmp = HBMainSv.dbase.sensor.PlaceStr[HBMainSv.sensorRegNum];
						if(mPlace.getText().toString().equals(tmp)){
							bt01.setEnabled(false);
						}else{
							bt01.setEnabled(true);
						}
						break;
				}
			return false;
			}
			});

		// Final sync of buttons and checkboxes for the current slot; it must stay after the button
		// lookups, since it enables and disables them.
		sRegist.setSensorDialog(HBMainSv.sensorRegNum);

	} //onCreate()

	@Override
	protected void onResume() {
		super.onResume();

		HBMainSv.logd("SensorRegist - onResume()");
		// Marks the service as editing and sets plane, which setSensorRegistDisp requires before
		// it does anything.
		HBMainSv.setMailDelayUnderEditFlag(true);
		HBMainSv.plane = HBMainSv.PlaneType.SET_SENCOR_REGIST;
	}

	@Override
	protected void onPause() {
		// Saves the type position for the next instance.
		if (sp_Type != null) s_item = sp_Type.getSelectedItemPosition();
		// Resets plane only if it still names this screen, so a screen that took over is not
		// clobbered.
		if (HBMainSv.plane == HBMainSv.PlaneType.SET_SENCOR_REGIST) {
			HBMainSv.plane = HBMainSv.PlaneType.NONE;
		}

		HBMainSv.clearAlartDialog();

		// Dismisses the progress dialog when leaving; the countdown flags are left as they are
		// here.
		if ((sRegist.mDialog != null) && (sRegist.mDialog.isShowing())) {
			sRegist.mDialog.dismiss();
		}
		super.onPause();
		HBMainSv.logd("SensorRegist - onPause()");
	}

	@Override
	protected void onStop() {
		if (HBMainSv.plane == HBMainSv.PlaneType.SET_SENCOR_REGIST) {
			HBMainSv.plane = HBMainSv.PlaneType.NONE;
		}
		super.onStop();
		HBMainSv.logd("SensorRegist - onStop()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always stores the warning-sound choice before anything else.
			HBMainSv.dbase.sensor.setWarningSound(HBMainSv.sensorRegNum, mChkBox2.isChecked());
			HBMainSv.dbase.sensor.saveProp(sRegist);
			// During a countdown, back only stops the local wait and stays on this screen;
			// otherwise it returns to the settings list.
			if (mCountDown) {
				mDownCount = 0;
				mCountDown = false;
				if ((sRegist.mDialog != null) && (sRegist.mDialog.isShowing())) {
					mDialog.dismiss();
				}
			}
			else {
				backToSetting();
			}
		}
		// Returns true for every key, so no key reaches the default handling.
		return (true);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return (true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button01:
			// Saves place, camera (when enabled) and warning sound, persists them, then pushes the
			// sensor database into sendCfg and updates the sensor name.
			HBMainSv.dbase.sensor.PlaceStr[HBMainSv.sensorRegNum] = mPlace.getText().toString();
			if (HBMainSv.cameraFunction) {
				HBMainSv.dbase.sensor.setCamera(HBMainSv.sensorRegNum, mChkBox.isChecked());
			}
			HBMainSv.dbase.sensor.setWarningSound(HBMainSv.sensorRegNum, mChkBox2.isChecked());
			HBMainSv.dbase.sensor.saveProp(sRegist);
			HBMainSv.setBySensorDatabase(HBMainSv.sendCfg);
			HBMainSv.sendCfg.setMailAndNameToData();
			HBMainSv.setSensorName(HBMainSv.sensorRegNum);
			break;

		// The warning-sound checkbox is persisted as soon as it is clicked.
		case R.id.CheckBox02:
			HBMainSv.dbase.sensor.setWarningSound(HBMainSv.sensorRegNum, mChkBox2.isChecked());
			HBMainSv.dbase.sensor.saveProp(sRegist);
			break;

		case R.id.Button02:
			// Register only arms the request: it starts a 33-tick dialog and records the type, and
			// setSensorRegistSequence sends the command later.
			HBMainSv.dbase.barrier.specialBits |= 0x80;
			setProgressDialog(COUNTDOWN_TIME);
			mCountDown = true;
			sensTypeIdx = sp_Type.getSelectedItemPosition();
			registFl = true;
			break;

		case R.id.Button05:
			// 削除ボタン
			HBMainSv.altNumber = 21;
			deleteFl = true;
			break;

		default:
			break;
		}
	} //onClick()

	/**
	 * Stops the countdown and sends SET_REGIST_CANCEL to selNode; used on dialog cancel and on
	 * timeout.
	 */
	private void cancelRegistMode() {
		mDownCount = 0;
		mCountDown = false;
		HBMainSv.ctrlMh0x.setMh0x(HBMainSv.selNode, CtrlMh0x.CmdType.SET_REGIST_CANCEL, null, null, null);
	} //cancelRegistMode()

/******************************************************************************/
	private void setSensorDialog(int num) {
		// Makes num the current slot and loads its place name and warning sound.
		HBMainSv.sensorRegNum = num;
		mPlace.setText(HBMainSv.dbase.sensor.PlaceStr[HBMainSv.sensorRegNum]);
		mChkBox2.setChecked(HBMainSv.dbase.sensor.warningSound[HBMainSv.sensorRegNum]);

		// Force-delete type: only delete is usable.
		if (deleteForceFl) {
			bt01.setEnabled(false);
			bt02.setEnabled(false);
			bt05.setEnabled(true);
		} else {
			// Locked because Status is also updated in setSensorRegistDisp under the same lock.
			synchronized(HBMainSv.dbase.sensor.Status){
				if ((HBMainSv.dbase.sensor.Status[HBMainSv.sensorRegNum] & DBase.SensorDataBase.sensorRegistered) != 0) {
					/* 登録済みなら */
					setSensorRegist(false);
					if(HBMainSv.cameraFunction){
						mChkBox.setEnabled(true);
						if(HBMainSv.dbase.sensor.isCamsera(HBMainSv.sensorRegNum)){
							mChkBox.setChecked(true);
						}else{
							mChkBox.setChecked(false);
						}
					}
					// isShown is false when the type hid this checkbox (positions 2 and 6–10), and
					// then its state is left unchanged.
					if(mChkBox2.isShown()){
						mChkBox2.setEnabled(true);
						if(HBMainSv.dbase.sensor.isWarningSound(HBMainSv.sensorRegNum)){
							mChkBox2.setChecked(true);
						}else{
							mChkBox2.setChecked(false);
						}
					}
				}
				else {
					/* 未登録なら */
					setSensorRegist(true);

					// An unregistered slot shows the camera option cleared and disabled.
					if(HBMainSv.cameraFunction){
						mChkBox.setChecked(false);
						mChkBox.setEnabled(false);
					}
				}
			}
		}
	} //setSensorDialog()

	/**
	 * true means the slot is unregistered (register only); false means registered (save and
	 * delete).
	 */
	private void setSensorRegist(boolean fl) {
		if (fl) {
			bt01.setEnabled(false);
			bt02.setEnabled(true);
			bt05.setEnabled(false);
		}
		else {
			bt01.setEnabled(true);
			bt02.setEnabled(false);
			bt05.setEnabled(true);
		}
	} //setSensorRegist()

	private void goFinish() {
		finish();
	} //goFinish()

	/**
	 * Clears the alert number and countdown, opens SettingFuncList, then finishes this screen.
	 */
	private void backToSetting(){
		Intent intent;
		HBMainSv.altNumber = 0;
		mDownCount = 0;
		mCountDown = false;
		intent = new Intent(getApplicationContext(), SettingFuncList.class);
		startActivity(intent);
		goFinish();
	}

/******************************************************************************/
	public static boolean isCountDown() {
		return(mCountDown);
	} //isCountDown

	/**
	 * Does anything only while this screen owns plane. Each call with a connection and an active
	 * countdown uses up one tick; without a countdown it checks for deletion done instead.
	 */
	public static void setSensorRegistDisp() {
		if (HBMainSv.plane == HBMainSv.PlaneType.SET_SENCOR_REGIST) {
		    if ((HBMainSv.mh0xConnectionFlag == true) && mCountDown) {
		    	if (mDownCount > 0) {
		    		mDownCount--;
		    		// Success needs the done flag and a non-negative slot ID from the device; that
		    		// reported slot, not sensorRegNum, is the one marked registered and linked.
		    		if (HBMainSv.ctrlMh0x.isMh0xRegistDone() && (HBMainSv.ctrlMh0x.getSetSensorID() >= 0)) {
		    			CtrlMh0x.RegistDoneFl = false;
		    			CtrlMh0x.RegistTypeErrorFl = false;
		    			int sensNum = HBMainSv.ctrlMh0x.getSetSensorID();
		    			synchronized(HBMainSv.dbase.sensor.Status) {
			    			// Sets both flags under the same lock that setSensorDialog reads with.
			    			HBMainSv.dbase.sensor.Status[sensNum] |= DBase.SensorDataBase.sensorRegistered | DBase.SensorDataBase.sensorLinked;
		    			}
		    			synchronized(HBMainSv.dbase.sensor.ActiveTimer) {
							HBMainSv.dbase.sensor.ActiveTimer[sensNum] = HBMainSv.ActiveTimerValue;
		    			}
		    			// The place typed on screen is stored into the reported slot.
		    			HBMainSv.dbase.sensor.PlaceStr[sensNum] = sRegist.mPlace.getText().toString();
		    			HBMainSv.dbase.sensor.setWarningSound(HBMainSv.sensorRegNum, sRegist.mChkBox2.isChecked());
		    			if ((sRegist.mDialog != null) && (sRegist.mDialog.isShowing())) {
		    				sRegist.mDialog.dismiss();
		    			}
		    			// Alert 22 marks success; the slot list is rebuilt before the slot is
		    			// shown so its label reads as registered.
		    			HBMainSv.altNumber = 22;
	    				mCountDown = false;
						sRegist.checkSensNumByType();
		    			sRegist.setSensorDialog(sensNum);
		    			HBMainSv.setBySensorDatabase(HBMainSv.sendCfg);
		    			HBMainSv.sendCfg.setMailAndNameToData();
		    			HBMainSv.setMh0xDbase(HBMainSv._SettingPage.PAGE_SENSOR_REMOTE);
		    			HBMainSv.setMh0xDbase(HBMainSv._SettingPage.PAGE_NAME_AND_MAIL);
		    			int tmp_order = 0;
		    			for(int t=0; t < 32; t++){
		    				tmp_order = sRegist.checkSensNum(t,sensNum,pairFl);
		    				if(tmp_order != -1) break;
		    			}
		    			HBMainSv.dbase.sensor.order[sensNum] = tmp_order;
		    			HBMainSv.dbase.sensor.saveProp(sRegist);
		    			return;

		    		}
		    		// Type error: the countdown ends and a delete is armed as automatic, so the
		    		// next setSensorRegistSequence removes the slot.
		    		if (HBMainSv.ctrlMh0x.isMh0xRegistTypeError()) {
	    				CtrlMh0x.RegistDoneFl = false;
	    				CtrlMh0x.RegistTypeErrorFl = false;
						mCountDown = false;
						deleteFl = true;
						autoDeleteFl = true;
		    		}
		    		else if (mDownCount > 0) {
		    			if ((sRegist.mDialog != null) && (sRegist.mDialog.isShowing())) {
		    				// 次の秒数をセット
		    				sRegist.mDialog.setProgress(mDownCount);
		    			}
		    			else {
		    				if (mCountDown) {
								sRegist.setProgressDialog(mDownCount);
							}
		    			}
		    		}
		    		else {
	    				CtrlMh0x.RegistDoneFl = false;
	    				CtrlMh0x.RegistTypeErrorFl = false;
		    			if ((sRegist.mDialog != null) && (sRegist.mDialog.isShowing())) {
		    				sRegist.mDialog.dismiss();
		    			}
		    			sRegist.cancelRegistMode();
		    			HBMainSv.altNumber = 25;
		    			mCountDown = false;
		    		}
		    	}
		    }
		    else if (HBMainSv.ctrlMh0x.isMh0xDeleteDone()) {
	    		CtrlMh0x.DeleteDoneFl = false;
    			if ((sRegist.mDialog != null) && (sRegist.mDialog.isShowing())) {
    				sRegist.mDialog.dismiss();
    			}
		    	if (autoDeleteFl) {
		    		HBMainSv.altNumber = 24;	// 登録種別エラーで自動削除
		    	}
		    	else {
		    		HBMainSv.altNumber = 23;	// 通常の削除
		    	}
		    	autoDeleteFl = false;
		    	// The slot reported by the device is the one refreshed on screen.
		    	int sensNum = HBMainSv.ctrlMh0x.getSetSensorID();
				sRegist.checkSensNumByType();
		    	sRegist.setSensorDialog(sensNum);
		    }
		}
	} //setSensorRegistDisp()

	/**
	 * Resets the count to cnt and recreates the dialog; the bar starts full whatever cnt is, and
	 * the next tick sets the real value.
	 */
	public void setProgressDialog(int cnt) {
		String title = "センサー登録実行中";
		String message = "１．３０秒以内に、登録するセンサー中央のボタンを長押ししてください。　\n"
				+ "２．ランプの点灯→消灯を確認したら、ボタンから指を離してください。　\n"
				+ "３．ランプの点滅を確認してください。　\n";
		mDownCount = cnt;
		showDialog(title, message, ProgressDialog.STYLE_HORIZONTAL);
	}

	/**
	 * Returns the display line for slot sn, or -1. Example with pairflag: sn=4 is a crescent, slot
	 * 5 is a window and order[5]=2, so Status.sensNum[2] becomes "5" and 2 is returned.
	 */
	public int checkSensNum(int ln, int sn, boolean pairflag) {
		int num;
		int res = -1;
		// An out-of-range slot returns -1 without touching any line.
		if(sn < 0 || sn >= HBMainSv.RegistSensorMax) return(res);
		if (pairflag) {
			if((sn & 0x1) == 0){
				if(HBMainSv.dbase.sensor.Type[sn] == HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()
				&& HBMainSv.dbase.sensor.Type[sn+1] == HBMainSv._Sensor_Type.ST_WINDOW.ordinal()){
					if((num = HBMainSv.dbase.sensor.order[(sn+1)]) != -1){
						Status.sensNum[num] = String.valueOf(sn + 1);
						return(num);
					}
				}
			}else{
				// For an odd slot the partner is the even slot below it.
				if(sn != 0){
					if(HBMainSv.dbase.sensor.Type[sn] == HBMainSv._Sensor_Type.ST_WINDOW.ordinal()
					&& HBMainSv.dbase.sensor.Type[(sn-1)] == HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()){
						if((num = HBMainSv.dbase.sensor.order[(sn-1)]) != -1){
							Status.sensNum[num] = String.valueOf(sn + 1);
							return(num);
						}
					}
				}//sn != 0
			}
		}
		// Without a paired line, line ln is taken only if it holds an empty string.
		if(Status.sensNum[ln].equals("")) {
			Status.sensNum[ln] = String.valueOf(sn + 1);
			return(ln);
		}
		return(res);
	}

/*******************************************************/
	  private void dispOffDialog(){
			// Dismisses alertDialog if one was set.
			if(alertDialog != null){
				alertDialog.dismiss();
			}
		}

	/**
	 * Resets the pair and force-delete flags, applies the per-type field states, then rebuilds the
	 * slot spinner.
	 */
	private void checkSensNumByType() {
		pairFl = false;
		deleteForceFl = false;
		s_item = sp_Type.getSelectedItemPosition();
		switch (s_item) {
			case 0: // 通常
				mPlace.setEnabled(true);
				mChkBox2.setVisibility(View.VISIBLE);
				break;
			case 1: // 窓センサ（外障子）
				mPlace.setEnabled(true);
				mChkBox2.setVisibility(View.VISIBLE);
				pairFl = true;
				break;
			case 2: // 窓センサ（内障子）
				mPlace.setEnabled(true);
				mChkBox2.setVisibility(View.INVISIBLE);
				pairFl = true;
				break;
			case 3: // 追加：ドアセンサ
			case 4: // 単体：クレセントセンサ
			case 5: // 単体：窓センサ
				mPlace.setEnabled(true);
				mChkBox2.setVisibility(View.VISIBLE);
				break;
			case 6: // FIX窓センサ
			case 7: // 火災連動センサ
			case 8: // 緊急ボタン
				mPlace.setEnabled(true);
				mChkBox2.setVisibility(View.INVISIBLE);
				break;
			case 9: // リピータ
				mPlace.setEnabled(true);
				mChkBox2.setVisibility(View.INVISIBLE);
				break;
			case 10: // 強制削除用
				mPlace.setEnabled(false);
				mChkBox2.setVisibility(View.INVISIBLE);
				deleteForceFl = true;
				break;
		}

		ArrayList<HashMap<String,Object>> data2 = new ArrayList<HashMap<String,Object>>();
		data2 = regSensorMap(data2);

		CustomAdapter2 ca2 = new CustomAdapter2(this,data2,R.layout.list2,
				new String[] { "sensorNumber","sensorRegisted","sensorPlace","sensorType" },   // 表示するデータの名前を指定
				new int[] { R.id.sensor_number,R.id.sensor_registed,R.id.sensor_place,R.id.sensor_type });

		// The previous position index, not the slot number, is restored, so after a type change
		// the same position may show another slot.
		int position = sp_Num.getSelectedItemPosition();
		sp_Num.setAdapter(ca2);
		ca2.notifyDataSetChanged();
		if (position > -1) sp_Num.setSelection(position);
	}

	/**
	 * Builds one map per slot that the current type allows. Type 0 allows slots 0–1; type 1 allows
	 * even slots 2–30; type 2 allows odd slots from 3; types 3–9 allow slots from 2. A registered
	 * slot (or pair partner) of a conflicting type is skipped, and Type -1 counts as compatible.
	 * Position 10 has no case, so every slot is listed.
	 */
	private ArrayList<HashMap<String,Object>> regSensorMap(ArrayList<HashMap<String,Object>> dt) {
		for (int i=0; i < HBMainSv.RegistSensorMax; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			boolean skipFl = false;
			switch (s_item) {
				case 0: // 通常
					if (i > 1) {
						skipFl = true;
					} // 0,1番は通常オンリー
					else {
						if ((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered) != 0) {
							if (HBMainSv.dbase.sensor.Type[i] != HBMainSv._Sensor_Type.ST_DOOR.ordinal()
									&& HBMainSv.dbase.sensor.Type[i] != -1) {
								skipFl = true;
							} // 登録済みの場合、他と両立しない場合は表示しない
						}
					}
					break;
				case 1: // 窓センサ（外障子）
					if ((i < 2) || (i > 31)) {
						skipFl = true;
					}
					else {
						if (i % 2 != 0) {
							skipFl = true;
						} // 偶数番のみ有効
						else {
							if ((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered) != 0
									&& HBMainSv.dbase.sensor.Type[i] != HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()
									&& HBMainSv.dbase.sensor.Type[i] != -1) {
								skipFl = true;
							}
							else {
								// The odd partner must be unregistered, a window, or -1. Example:
								// slot 6 is listed only if slot 7 is not a registered non-window.
								if (i % 2 == 0 && (HBMainSv.dbase.sensor.Status[i + 1] & DBase.SensorDataBase.sensorRegistered) != 0) {
									if (HBMainSv.dbase.sensor.Type[i + 1] != HBMainSv._Sensor_Type.ST_WINDOW.ordinal()
											&& HBMainSv.dbase.sensor.Type[i + 1] != -1) {
										skipFl = true;
									}
								}
							}
						}
					}
					break;
				case 2: // 窓センサ（内障子）
					if (i < 2) {
						skipFl = true;
					}
					else {
						if (i % 2 == 0) {
							skipFl = true;
						} // 奇数のみ有効
						else {
							if ((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered) != 0
									&& HBMainSv.dbase.sensor.Type[i] != HBMainSv._Sensor_Type.ST_WINDOW.ordinal()
									&& HBMainSv.dbase.sensor.Type[i] != -1) {
								skipFl = true;
							}
							else {
								// The even partner must be unregistered, a crescent, or -1.
								if (i % 2 != 0 && (HBMainSv.dbase.sensor.Status[i - 1] & DBase.SensorDataBase.sensorRegistered) != 0) {
									if (HBMainSv.dbase.sensor.Type[i - 1] != HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()
											&& HBMainSv.dbase.sensor.Type[i - 1] != -1) {
										skipFl = true;
									}
								}
							}
						}
					}
					break;
				case 3: // 追加：ドアセンサ
					if (i < 2) {
						skipFl = true;
					}
					else {
						if ((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered) != 0) {
							if (HBMainSv.dbase.sensor.Type[i] != HBMainSv._Sensor_Type.ST_DOOR.ordinal()
									&& HBMainSv.dbase.sensor.Type[i] != -1) {
								skipFl = true;
							} // 登録済みの場合、他と両立しない場合は表示しない
						}
					}
					break;
				case 4: // 単体：クレセントセンサ
					if (i < 2) {
						skipFl = true;
					}
					else {
						if ((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered) != 0) {
							if (HBMainSv.dbase.sensor.Type[i] != HBMainSv._Sensor_Type.ST_CRESCENT_ALONE.ordinal()
									&& HBMainSv.dbase.sensor.Type[i] != -1) {
								skipFl = true;
							} // 登録済みの場合、他と両立しない場合は表示しない
						}
					}
					break;
				case 5: // 単体：窓センサ
					if (i < 2) {
						skipFl = true;
					}
					else {
						if ((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered) != 0) {
							if (HBMainSv.dbase.sensor.Type[i] != HBMainSv._Sensor_Type.ST_WINDOW_ALONE.ordinal()
									&& HBMainSv.dbase.sensor.Type[i] != -1) {
								skipFl = true;
							} // 登録済みの場合、他と両立しない場合は表示しない
						}
					}
					break;
				case 6: // FIX窓センサ
					if (i < 2) {
						skipFl = true;
					}
					else {
						if ((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered) != 0) {
							if (HBMainSv.dbase.sensor.Type[i] != HBMainSv._Sensor_Type.ST_SHOCK.ordinal()
									&& HBMainSv.dbase.sensor.Type[i] != -1) {
								skipFl = true;
							} // 登録済みの場合、他と両立しない場合は表示しない
						}
					}
					break;
				case 7: // 火災連動センサ
					if (i < 2) {
						skipFl = true;
					}
					else {
						if ((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered) != 0) {
							if (HBMainSv.dbase.sensor.Type[i] != HBMainSv._Sensor_Type.ST_FIRE_ALARM.ordinal()
									&& HBMainSv.dbase.sensor.Type[i] != -1) {
								skipFl = true;
							} // 登録済みの場合、他と両立しない場合は表示しない
						}
					}
					break;
				case 8: // 緊急ボタン
					if (i < 2) {
						skipFl = true;
					}
					else {
						if ((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered) != 0) {
							if (HBMainSv.dbase.sensor.Type[i] != HBMainSv._Sensor_Type.ST_EMERGENCY.ordinal()
									&& HBMainSv.dbase.sensor.Type[i] != -1) {
								skipFl = true;
							} // 登録済みの場合、他と両立しない場合は表示しない
						}
					}
					break;
				case 9: // リピータ
					if (i < 2) {
						skipFl = true;
					}
					else {
						if ((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered) != 0) {
							if (HBMainSv.dbase.sensor.Type[i] != HBMainSv._Sensor_Type.ST_REPEATER.ordinal()
									&& HBMainSv.dbase.sensor.Type[i] != -1) {
								skipFl = true;
							} // 登録済みの場合、他と両立しない場合は表示しない
						}
					}
					break;
			}
			if (!skipFl) {
				// The registered label and the type label stay empty for unregistered slots; a
				// type not in the chain below also gives an empty type label.
				String st = "";
				map.put("sensorNumber",String.valueOf(i + 1));
				if ((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered) != 0) st = "登録済み";
				map.put("sensorRegisted",st);
				String str = HBMainSv.dbase.sensor.PlaceStr[i];
				if (str == null) str = "";
				map.put("sensorPlace",str);
				int t = HBMainSv.dbase.sensor.Type[i];
				String tstr = "";
				if (!st.equals("")) {
					if (t == HBMainSv._Sensor_Type.ST_WINDOW.ordinal()) tstr = "窓センサ（内障子）";
					else if (t == HBMainSv._Sensor_Type.ST_HUMAN.ordinal()) tstr = "人感センサ";
					else if (t == HBMainSv._Sensor_Type.ST_MIMAMORI.ordinal()) tstr = "見守りセンサ";
					else if (t == HBMainSv._Sensor_Type.ST_RISYO.ordinal()) tstr = "離床センサ";
					else if (t == HBMainSv._Sensor_Type.ST_FIRE_ALARM.ordinal()) tstr = "火災報知連動センサ";
					else if (t == HBMainSv._Sensor_Type.ST_EMERGENCY.ordinal()) tstr = "緊急ボタン";
					else if (t == HBMainSv._Sensor_Type.ST_REMOCON.ordinal()) tstr = "リモコン";
					else if (t == HBMainSv._Sensor_Type.ST_REPEATER.ordinal()) tstr = "リピータ";
					else if (t == HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()) tstr = "窓センサ（外障子）";
					else if(t == HBMainSv._Sensor_Type.ST_SHOCK.ordinal()) tstr = "FIX窓センサ";
					else if(t == HBMainSv._Sensor_Type.ST_WINDOW_ALONE.ordinal()) tstr = "単体：窓センサ";
					else if(t == HBMainSv._Sensor_Type.ST_CRESCENT_ALONE.ordinal()) tstr = "単体：クレセントセンサ";
					else if(t == HBMainSv._Sensor_Type.ST_DOOR.ordinal()) tstr = "ドアセンサ";
				}
				map.put("sensorType",tstr);
				dt.add(map);
			}
		}
		return dt;
	}

	/**
	 * Spinner adapter that sets only the number and registered text in getView, reusing rows
	 * through the ViewHolder2 tag.
	 */
	public class CustomAdapter2 extends SimpleAdapter {
		LayoutInflater mLayoutInflater;

		public CustomAdapter2(Context context, List<? extends Map<String, Object>> data, int resource, String[] from,
				int[] to) {

			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			mLayoutInflater = LayoutInflater.from(getBaseContext()); //←ここでコンテキスト渡してます

			ViewHolder2 holder;
			Spinner spinner = (Spinner)parent;
			// Reads the row's map back through the spinner rather than from the adapter's own
			// list.
			Map<String,Object> data = (Map<String,Object>)spinner.getItemAtPosition(position);
			View view = convertView;
			if (view == null) {

			// Viewのキャッシュを使わずにrowを取得
				view = mLayoutInflater.inflate(R.layout.list2, parent, false);

				TextView sensorNumber = (TextView)view.findViewById(R.id.sensor_number);
				TextView sensorRegisted = (TextView)view.findViewById(R.id.sensor_registed);

				holder = new ViewHolder2();
				holder.sensorNumber = sensorNumber;
				holder.sensorRegisted = sensorRegisted;
				view.setTag(holder);
			}
			else {

				holder = (ViewHolder2)view.getTag();
			}

			String tmp_data = (String)data.get("sensorRegisted");
			holder.sensorNumber.setText((String)data.get("sensorNumber"));
			holder.sensorRegisted.setText(tmp_data);
			return(view);
		}
	}

	/**
	 * Caches the two TextViews of a row so recycled views skip findViewById.
	 */
	static class ViewHolder2 {
		TextView sensorNumber;
		TextView sensorRegisted;
	}

	/**
	 * Replaces any open dialog. The horizontal style gets a remaining-time suffix, max 33 and a
	 * full bar. Cancelling the dialog sends the registration cancel.
	 */
	private void showDialog(String ttl, String msg, int progressType) {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = new ProgressDialog(this);
		mDialog.setTitle(ttl);
		mDialog.setMessage(msg);
		if (progressType == ProgressDialog.STYLE_HORIZONTAL) {
			mDialog.setMessage(msg + "\n残り時間");
			mDialog.setMax(COUNTDOWN_TIME);
			mDialog.incrementProgressBy(COUNTDOWN_TIME);
		}
		mDialog.setProgressStyle(progressType);
		mDialog.setIndeterminate(false);
		mDialog.setCancelable(true);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				SensorRegist.this.cancelRegistMode();
			}
		});
		mDialog.show();
	}

	/**
	 * Sends the armed request. Each flag is cleared before its command is sent, so each request
	 * goes out once per arming.
	 */
	public static void setSensorRegistSequence() {
		int stype;
		if (registFl && (sensTypeIdx > -1)) {
			registFl = false;
			stype = typeCode[sensTypeIdx];
			// The slot's type is written only for values 0–254; the command is sent either way.
			if (-1 < stype && stype < 255) {
				HBMainSv.dbase.sensor.Type[HBMainSv.sensorRegNum] = stype;
			}
			HBMainSv.ctrlMh0x.setMh0x(HBMainSv.selNode, CtrlMh0x.CmdType.SET_REGIST_SENSOR, HBMainSv.sensorRegNum, stype, null);
		}
		else if (deleteFl) {
			deleteFl = false;
			// Delete clears the status line and the slot data and persists them before the device
			// command is sent.
			Status.status.clearLine(-1, HBMainSv.sensorRegNum);
			HBMainSv.dbase.sensor.resetSensorData(HBMainSv.sensorRegNum);
			HBMainSv.dbase.sensor.saveProp(sRegist);
			HBMainSv.ctrlMh0x.setMh0x(HBMainSv.selNode, CtrlMh0x.CmdType.SET_DELETE_SENSOR, HBMainSv.sensorRegNum, null, null);
		}
	} //setSensorRegistSequence()

} //public class SensorRegist extends Activity implements View.OnClickListener
