/*
 * Shows the registered sensors with each one's signal-strength lamp and value, and opens a dialog
 * with a sensor's strength list when its row is tapped. onCreate fills parallel arrays from the
 * shared sensor database in setMonitorTabSensor2. makeList2 and rssiListMap turn those arrays into
 * row maps, and CustomAdapter2 binds the maps to the rows. setStatusDisplay2 rebuilds the list
 * only while this screen is the current plane, the connection flag is set and no detail dialog is
 * showing. The back key returns to the settings list.
 */
package jp.co.welmerel.hbmoni.set1_sensor;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welmerel.hbmoni.R;
import jp.co.welmerel.hbmoni.SettingFuncList;
import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;

public class RssiConfirm extends Activity {
	/**
	 * Static reference to the running instance, set first in onCreate; setStatusDisplay2 and the
	 * row-click listener reach the fields through it.
	 */
	private static RssiConfirm rssiconfirm;
	/**
	 * Row maps for the list, replaced on every makeList2 call; each map holds the keys sensorName,
	 * rssiLamp and rssiValue.
	 */
	public static ArrayList<HashMap<String, Object>> data2 = null;
	private ArrayAdapter<String> arrayAdapter;
	private int pos2;
	private ListView list2;
	/**
	 * Maps a list row to its sensor slot: if only slots 0, 3 and 5 are registered, rows 0, 1 and 2
	 * hold 0, 3 and 5.
	 */
	private int[] sensNo = new int[HBMainSv.RegistSensorMax];
	private String[] sensName = new String[HBMainSv.RegistSensorMax];
	private int[] rssiLamp = new int[HBMainSv.RegistSensorMax];
	private String[] rssiValue = new String[HBMainSv.RegistSensorMax];
	private AlertDialog alertDialog4 = null;
	/**
	 * Set while a row's detail dialog is wanted; setStatusDisplay2 skips rebuilding the list while
	 * it is true.
	 */
	private boolean replacementFl2 = false;
	
	@SuppressWarnings("unchecked")

	// Activityクラスのメソッド。このActivityが最初に起動される時に起動されます。
	@Override
	public void onCreate(Bundle savedInstanceState) {
		rssiconfirm = this;
		super.onCreate(savedInstanceState);

		//タイトルバーを表示しない
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// rssiconfirm is this same instance, assigned above.
		rssiconfirm.setContentView(R.layout.rssiconfirm);
		rssiconfirm.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		if (HBMainSv.displayLock) {
			rssiconfirm.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Set before the first build so that makeList2 can clear it again once the list is in
		// place.
		HBMainSv.changeFl = true;
		//現状表示
		setMonitorTabSensor2();
		makeList2();
		lineClickListener();
	}
	
	private void setMonitorTabSensor2() {
		// The arrays are rebuilt only when HBMainSv.isChange() is true; otherwise they keep their
		// previous contents.
		if (HBMainSv.isChange()) {
			// The first pass counts slots whose Status has the sensorRegistered bit set and blanks
			// every rssiValue entry.
			int regCount = 0;
			synchronized (HBMainSv.dbase.sensor.Status) {
				for (int i = 0; i < HBMainSv.RegistSensorMax; i++){
					if ((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered) != 0) regCount++;
					rssiValue[i] = "";
				}
			}
			if (regCount != 0) {
				// sensName is resized to exactly the registered count, because rssiListMap takes
				// its row count from sensName.length; the other arrays keep their full size.
				sensName = new String[regCount];
				synchronized (HBMainSv.dbase.sensor.Status) {
					int cnt = 0;
					//センサ情報
					for (int i = 0; i < HBMainSv.RegistSensorMax; i++){
						if ((HBMainSv.dbase.sensor.Status[i] & DBase.SensorDataBase.sensorRegistered) != 0) {
							sensNo[cnt] = i;
							// One-digit numbers get two extra spaces so they line up with
							// two-digit ones: slot 0 gives "   1  :  " and slot 9 gives " 10  :
							// ".
							String sp = " ";
							//センサコード
							if (i < 9) sp += "  ";
							// 名称
							sensName[cnt] = sp + (i + 1) + "  :  " + HBMainSv.dbase.sensor.PlaceStr[i];
							//受信強度
							rssiLamp[cnt] = HBMainSv.sensorRssi.chkRssiValue2(i);
							rssiValue[cnt] = HBMainSv.sensorRssi.getRssiValue2(i);
							cnt++;
							// Keeps cnt within the size counted in the first pass, since Status is
							// locked separately for each pass.
							if (cnt >= regCount) break;
						}
					}
				}
			} else {
				// With no registered sensor, a single placeholder row is shown instead of an empty
				// list.
				sensName = new String[1];
				sensName[0] = "   X  :  登録がありません";
			}
		}
	}

	private void makeList2() {
		// A new list on each call replaces the static data2 rather than appending to it.
		data2 = new ArrayList<HashMap<String,Object>>();
		data2 = rssiListMap(data2);
		CustomAdapter2 ca2;
		ca2 = new CustomAdapter2(this,
				data2,
				R.layout.rssilist,
				new String[] {"sensorName", "rssiValue"},
				new int[] {R.id.sensor_name, R.id.rssi_value});
		// getView reads its rows from items, so this must be set before the list asks for views.
		ca2.setListData(data2);
		list2 = (ListView)rssiconfirm.findViewById(R.id.ListView01);
		
		// The first visible row is remembered before the adapter is swapped, so a refresh restores
		// the scroll position instead of jumping to the top.
		int position;
		position = list2.getFirstVisiblePosition();
		list2.setAdapter(ca2);
		if (position > -1) list2.setSelection(position);
		
		// Clears the flag that onCreate set, now that the list has been built.
		HBMainSv.changeFl = false;
	}
	
	/**
	 * SimpleAdapter subclass whose getView also sets the lamp image, which the from/to mapping
	 * does not cover, and reuses recycled rows through a ViewHolder tag.
	 */
	private class CustomAdapter2 extends SimpleAdapter {
		private LayoutInflater inflater;
		private Context context;
		private ArrayList<HashMap<String,Object>> items;
		private int resource;
		
		public CustomAdapter2(Context context,
				List<? extends Map<String, Object>> data,
				int resource,
				String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.resource = resource;
		};
		
		private void setListData(ArrayList<HashMap<String,Object>> data) {
			this.items = data;
		};
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// position indexes the same list that setListData stored.
			Map<String, Object> settingData = this.items.get(position);
			// A new row is inflated and its three views are cached in a ViewHolder tag; a recycled
			// row reuses the cached views.
			if (view == null) {
				view = inflater.inflate(resource, null);
				TextView sensorName = (TextView)view.findViewById(R.id.sensor_name);
				ImageView rssiLamp = (ImageView)view.findViewById(R.id.rssi_lamp);
				TextView rssi = (TextView)view.findViewById(R.id.rssi_value);
				holder = new ViewHolder();
				holder.sensorName = sensorName;
				holder.rssiLamp = rssiLamp;
				holder.rssi = rssi;
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
			holder.sensorName.setText((String)settingData.get("sensorName"));
			// rssiLamp holds a drawable resource id obtained from chkRssiValue2.
			holder.rssiLamp.setImageResource((Integer)settingData.get("rssiLamp"));
			holder.rssi.setText((String)settingData.get("rssiValue"));
			
			return view;
		}
		
	}
	
	static class ViewHolder {
		TextView sensorName;
		ImageView rssiLamp;
		TextView rssi;
	}
	
	/**
	 * Adds one map per sensName entry, so entry i of rssiLamp and rssiValue goes with row i.
	 */
	private ArrayList<HashMap<String, Object>> rssiListMap(ArrayList<HashMap<String, Object>> dt) {
		HashMap<String, Object> map;
		int len = sensName.length;
		for (int i = 0; i < len; i++) {
			map = new HashMap<String, Object>();
			map.put("sensorName", sensName[i]);
			map.put("rssiLamp", rssiLamp[i]);
			map.put("rssiValue", rssiValue[i]);
			dt.add(map);
		}
		return dt;
	}

	// Activityクラスのメソッド。このActivityが再開される時に起動されます。
	@Override
	protected void onResume() {
		super.onResume();
		HBMainSv.logd("RegistConfirm - onResume()");
		// Marks this screen as the current plane; setStatusDisplay2 refreshes the list only while
		// the plane is RSSI_CONFIRM.
		HBMainSv.setMailDelayUnderEditFlag(true);
		HBMainSv.plane = HBMainSv.PlaneType.RSSI_CONFIRM;
	}

	// アプリ停止時
	@Override
	protected void onPause() {
		// The plane is cleared only if it still names this screen, so a plane already set by the
		// next screen is kept.
		if (HBMainSv.plane == HBMainSv.PlaneType.RSSI_CONFIRM) HBMainSv.plane = HBMainSv.PlaneType.NONE;
		HBMainSv.clearAlartDialog();
		super.onPause();
		HBMainSv.logd("RssiConfirm - onStop()");
	}

	@Override
	protected void onStop() {
		if (HBMainSv.plane == HBMainSv.PlaneType.RSSI_CONFIRM) HBMainSv.plane = HBMainSv.PlaneType.NONE;
		HBMainSv.logd("RssiConfirm - onStop()");
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			replacementFl2 = false;
			backToSetting();
		}
		// Every key is reported as handled, so the default back behaviour never runs;
		// backToSetting handles leaving instead.
		return true;
	}

	// アプリ終了処理
	private void goFinish() {
		finish();
	}

	// 設定処理へ戻る
	private void backToSetting() {
		// altNumber is reset before returning to the settings list.
		HBMainSv.altNumber = 0;
		Intent intent = new Intent(getApplicationContext(), SettingFuncList.class);
		startActivity(intent);
		goFinish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	private void saveSensor() {
		HBMainSv.dbase.sensor.saveProp(RssiConfirm.this);
	}
	
	private boolean isReplace() {
		return replacementFl2;
	}
	
	/**
	 * Refresh entry point that goes through the static instance rather than this.
	 */
	public void setStatusDisplay2() {
		if (HBMainSv.plane == HBMainSv.PlaneType.RSSI_CONFIRM) {
			// While the detail dialog is showing nothing is refreshed; once it has been dismissed,
			// the flag is cleared so refreshes resume.
			if (rssiconfirm.alertDialog4 != null) {
				if (rssiconfirm.alertDialog4.isShowing()) return;
				rssiconfirm.replacementFl2 = false;
			}
			// The list is rebuilt only while mh0xConnectionFlag is set.
			if (HBMainSv.mh0xConnectionFlag && !rssiconfirm.isReplace()) {
				rssiconfirm.setMonitorTabSensor2();
				rssiconfirm.makeList2();
			}
		}
	}
	
	private void lineClickListener() {
		list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
				AlertDialog.Builder alt;
				// Set before the dialog opens so that status refreshes do not rebuild the list
				// underneath it.
				replacementFl2 = true;
				rssiconfirm.pos2 = position;
				// sensNo converts the row position to its sensor slot before getRssiList is
				// called; the name and the list are separated by a CRLF.
				String item = sensName[position] + "\r\n" + HBMainSv.sensorRssi.getRssiList(sensNo[position]);
				alt = new AlertDialog.Builder(rssiconfirm);
				alt.setTitle("センサーの受信信号強度リスト");
				alt.setMessage(item);

				// The OK button only closes the dialog.
				alt.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alt.setCancelable(true);
				alertDialog4 = alt.create();
				alertDialog4.show();
			}
		});
	}
}
