/*
 * Lists the sensors whose status has the sensorRegistered bit and whose place name is not empty,
 * read from HBMainSv.dbase. The list is rebuilt in onCreate and again on every onResume. Tapping a
 * row opens a dialog showing that row's text. While the screen is in front, HBMainSv.plane is set
 * to SET_REGIST_CONFIRM; onPause and onStop clear it only if it still holds that value. The back
 * key returns to SettingFuncList.
 */
package jp.co.welmerel.hbmoni.set1_sensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.co.welmerel.hbmoni.R;
import jp.co.welmerel.hbmoni.SettingFuncList;
import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;

//センサー登録の「登録済み確認」で表示するリストのクラス
public class RegistConfirm extends Activity {
	private String[] data;
	private ArrayAdapter<String> arrayAdapter;
	private ListView list;
	/**
	 * Static link to the running instance, so the anonymous listener can use it as the dialog
	 * context and store the tapped position.
	 */
	private static RegistConfirm rConfirm;
	private int pos;

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        rConfirm = this;
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.registconfirm);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		if(HBMainSv.displayLock)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must come before the listener is attached, because makeList is what assigns list.
		makeList();
		
		//リストをタップしたら確認ダイアログを表示する
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				rConfirm.pos = position;
				ListView listView = (ListView) parent;
				String item = (String) listView.getItemAtPosition(position);
				AlertDialog.Builder alt = new AlertDialog.Builder(rConfirm);
				alt.setTitle("センサー確認");
				alt.setMessage(item);
				alt.setPositiveButton("削除",new DialogInterface.OnClickListener(){ //ok-button
					@Override
					public void onClick(DialogInterface dialog, int which) {
			    	}
	    		});
	    	alt.setCancelable(true);
    		AlertDialog alertDialog = alt.create();
    		alertDialog.show();
			}
		});
    }

	/**
	 * Runs two passes, each locked on the sensor Status array: the first counts the matching
	 * sensors to size data, and the second fills it. Labels are 1-based; for index 0 the label is
	 * "   1  :  " followed by the place name.
	 */
	private void makeList(){
		int i;
		int j = 0;
		String st;
		//登録済みセンサーの数を調べる
		int cnt = 0;
		
		synchronized(HBMainSv.dbase.sensor.Status){
			for(i=0;i<HBMainSv.RegistSensorMax;i++){
				if((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered)!=0 && !HBMainSv.dbase.sensor.PlaceStr[i].equals("")){
					cnt++;
				}
			}
		}
		
		if(cnt!=0){
			data = new String[cnt];
			synchronized(HBMainSv.dbase.sensor.Status){
				for(i=0;i<HBMainSv.RegistSensorMax;i++){
					if((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered)!=0 && !HBMainSv.dbase.sensor.PlaceStr[i].equals("")){
						st = " ";
						// Single-digit numbers get two more spaces so that they line up with
						// two-digit ones.
						if(i<9)
							st += "  ";
						data[j++] = st + String.valueOf(i+1)+"  :  "+HBMainSv.dbase.sensor.PlaceStr[i];
						// The count came from a separate locked pass, so filling stops once the
						// array is full.
						if(j>=cnt)
							break;
					}
				}
			}
		}
		else{
			// A single placeholder row is shown when no sensor qualifies.
			data = new String[1];
			data[0] = "   X  :  登録がありません";
		}
		
		arrayAdapter = new ArrayAdapter<String>(this , R.layout.confirmlist,data);
		list = (ListView)findViewById(R.id.ListView01);
		list.setAdapter(arrayAdapter);
	}


	
	@Override
	protected void onResume() {
		// Rebuilds the list on each return to the screen, so changes made elsewhere appear; on
		// first launch it runs after onCreate has already built it once.
		makeList();
	    super.onResume();
		HBMainSv.logd("RegistConfirm - onResume()");
		HBMainSv.setMailDelayUnderEditFlag(true);

		//ダイアログflag、仕様表示flagより、現在画面をセットするflag
		HBMainSv.plane = HBMainSv.PlaneType.SET_REGIST_CONFIRM;
	}

	@Override
	protected void onPause() {
		//ダイアログflag、仕様表示flagより、現在画面をセットするflag
		if(HBMainSv.plane == HBMainSv.PlaneType.SET_REGIST_CONFIRM)
			HBMainSv.plane = HBMainSv.PlaneType.NONE;
		HBMainSv.clearAlartDialog();
	    super.onPause();
		HBMainSv.logd("RegistConfirm - onPause()");
	}

	@Override
	protected void onStop() {
		//ダイアログflag、仕様表示flagより、現在画面をセットするflag
		if(HBMainSv.plane == HBMainSv.PlaneType.SET_REGIST_CONFIRM)
			HBMainSv.plane = HBMainSv.PlaneType.NONE;
	    HBMainSv.logd("RegistConfirm - onStop()");
	    super.onStop();
	}

	/**
	 * Returns true for every key, so keys other than back are consumed too.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			backToSetting();
		}
		return true;
		
	}

	private void goFinish(){
		finish();
	}
	
	/**
	 * Resets HBMainSv.altNumber, opens the settings list, then finishes this screen.
	 */
	private void backToSetting(){
		HBMainSv.altNumber = 0;
		Intent intent = new Intent(getApplicationContext(),SettingFuncList.class); 
		startActivity(intent);
		goFinish();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	//Sensorファイルにデータ保存する
	private void saveSensor() {
		HBMainSv.dbase.sensor.saveProp(this);
	}
}
