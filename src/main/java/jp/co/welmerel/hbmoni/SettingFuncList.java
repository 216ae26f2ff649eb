/*
 * Builds the settings menu as a list of icon-and-label rows and opens the matching settings screen
 * when a row is tapped, finishing itself each time. Some rows appear only when the service's
 * support or remote-control flags are on. Rows are told apart by icon resource, not position, so
 * the dispatch still works whichever rows were left out. While resumed it marks the service's
 * current screen as SETTING_FUNC, and resets that on pause or stop only if no other screen has
 * claimed it. Back restores the polling state and returns to Status.
 */
package jp.co.welmerel.hbmoni;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.welmerel.hbmoni.add.CtrlMh0x;
import jp.co.welmerel.hbmoni.service.HBMainSv;
import jp.co.welmerel.hbmoni.set1_sensor.RssiConfirm;
import jp.co.welmerel.hbmoni.set1_sensor.SensorRegist;

public class SettingFuncList extends Activity {
	/**
	 * Static reference to the most recently created instance, set first thing in onCreate and
	 * never cleared here.
	 */
	public static SettingFuncList sFuncList;
	
	
	/**
	 * Rows in display order; the adapter draws from this list and doSelection indexes it with the
	 * clicked position, so both must use the same list.
	 */
	private List<ArrayItemForList> items;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		sFuncList=this;
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.settinglist);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // 画面を消灯させない
        if(HBMainSv.displayLock==true)
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        items = new ArrayList<ArrayItemForList>();
        
        // The sensor-registration row, and later the ambient radio check row, appear only when
        // HBMainSv.support is true; the remote-control row depends on remoconFunction.
        if(HBMainSv.support==true) {
            items.add(new ArrayItemForList(R.drawable.i_regist_s,"センサー登録"));
        }
        if(HBMainSv.remoconFunction==true) {
            items.add(new ArrayItemForList(R.drawable.i_regist_r,"リモコン登録"));
        }
        items.add(new ArrayItemForList(R.drawable.i_list,"登録センサー一覧"));
        
        items.add(new ArrayItemForList(R.drawable.i_mail,"メールアカウント"));
        items.add(new ArrayItemForList(R.drawable.i_send_name,"通知メール宛先"));
        items.add(new ArrayItemForList(R.drawable.i_send_remote,"問い合わせ通知用キーワード"));
        items.add(new ArrayItemForList(R.drawable.i_chk_rssi,"受信信号強度確認"));
        if(HBMainSv.support==true) {
            items.add(new ArrayItemForList(R.drawable.i_ch_setting,"周囲電波状態確認"));
        }
        
        items.add(new ArrayItemForList(R.drawable.i_sys_setting,"システム設定"));
        
        final ListView lv = (ListView) findViewById(R.id.listview01);
        final ListAdapter adapter = new ArrayAdaptorForList(this,
        		R.layout.settinglist_line, items);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, 
                                    int position, long id) {
            	HBMainSv.logd("SettingFuncList() onItemClick position="+position);
            	doSelection(position);
            }
        });
        // Selection (focus moved by keys rather than touch) is only logged; only a click opens a
        // screen.
        lv.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				HBMainSv.logd("SettingFuncList() onItemSelected position="+position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();//Call through to Activity.onResume().
		
		HBMainSv.logd("SettingFuncList - onResume()");
		// Set on every resume; nothing in this class clears it again.
		HBMainSv.setMailDelayUnderEditFlag(true);
		
		HBMainSv.plane=HBMainSv.PlaneType.SETTING_FUNC;
		
	}
	
	@Override
	protected void onPause() {
		// The reset runs in both onPause and onStop. The check keeps a plane value that the next
		// screen has already written in its own onResume, which normally runs before this screen's
		// onStop.
		if(HBMainSv.plane==HBMainSv.PlaneType.SETTING_FUNC) {
			HBMainSv.plane=HBMainSv.PlaneType.NONE;
		}
		HBMainSv.clearAlartDialog();
		super.onPause();//Call through to Activity.onPause().

		HBMainSv.logd("SettingFuncList - onPause()");
	}
	
	@Override
	protected void onStop() {
		if(HBMainSv.plane==HBMainSv.PlaneType.SETTING_FUNC) {
			HBMainSv.plane=HBMainSv.PlaneType.NONE;
		}
		HBMainSv.clearAlartDialog();
		super.onStop();//Call through to Activity.onStop().

		HBMainSv.logd("SettingFuncList - onStop()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Starting at true means every key other than Back and Menu is reported as consumed and
		// reaches neither the activity nor the system.
		boolean ret=true;
        if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN){
	    	// When the device is connected, the polling timer is turned on and the controller's
	    	// polling state is set to NONE. Otherwise the timer is turned off and the state is set
	    	// to CONNECT, so the next status screen starts by reconnecting.
	    	if(HBMainSv.mh0xConnectionFlag==true) {
	    		HBMainSv.PollingTimerFlag=true;
	    		if (HBMainSv.ctrlMh0x != null)
	    			HBMainSv.ctrlMh0x.pollingStatus = CtrlMh0x.Polling.NONE;
	    	}
	    	else {
	    		HBMainSv.PollingTimerFlag=false;
	    		if (HBMainSv.ctrlMh0x != null)
	    			HBMainSv.ctrlMh0x.pollingStatus = CtrlMh0x.Polling.CONNECT;
	    	}
	    	HBMainSv.isSettingFlag=false;

            HBMainSv.changeFl=true;
            
    		Intent intent = new Intent(getApplicationContext(), jp.co.welmerel.hbmoni.Status.class);
    		startActivity(intent);
    		
    		// Each exit path starts the next screen first and then finishes this one, so this menu
    		// does not stay on the back stack.
    		goFinish();
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
        	ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
	private void goFinish() {
		finish();
	}
	
	// リスト選択時のインテント
	private void doSelection(int pos) {
		Intent intent;
		// Positions come from the adapter built over this same list, so they are always in range
		// here.
		ArrayItemForList tmp = items.get(pos);
		switch (tmp.getIconResource()) {
			case R.drawable.i_regist_s:
				// センサー登録画面
				SensorRegist.s_item=-1;
				intent = new Intent(getApplicationContext(), jp.co.welmerel.hbmoni.set1_sensor.SensorRegist.class);
				startActivity(intent);
				goFinish();
				break;
			case R.drawable.i_regist_r:
				// リモコン登録画面
				intent = new Intent(getApplicationContext(), jp.co.welmerel.hbmoni.set1_sensor.RemoconRegist.class);
				startActivity(intent);
				goFinish();
				break;
			case R.drawable.i_list:
				// 登録センサー一覧画面
				intent = new Intent(getApplicationContext(), jp.co.welmerel.hbmoni.set1_sensor.RegistConfirm.class);
				startActivity(intent);
				goFinish();
				break;
			case R.drawable.i_mail:
				// メールアカウント登録・編集画面
				intent = new Intent(getApplicationContext(), jp.co.welmerel.hbmoni.set2_mail.Acount.class);
				startActivity(intent);
				goFinish();
				break;
			case R.drawable.i_ch_setting:
				// チャンネル設定画面
				intent = new Intent(getApplicationContext(), jp.co.welmerel.hbmoni.set3_system.Channel.class);
				startActivity(intent);
				goFinish();
				// The scan-start command is sent after the Channel screen is launched. It is
				// synchronized on the controller object, so it does not interleave with other code
				// that locks the same object.
				if(HBMainSv.ctrlMh0x!=null) {
					synchronized(HBMainSv.ctrlMh0x) {
						HBMainSv.ctrlMh0x.setMh0x(HBMainSv.selNode
								, CtrlMh0x.CmdType.SET_SCAN
								, "START"
								, null
								, null);
					}
				}
				break;
			case R.drawable.i_chk_rssi:
				// 受信信号強度測定画面
				intent = new Intent(getApplicationContext(), RssiConfirm.class);
				startActivity(intent);
				goFinish();
				break;
			case R.drawable.i_sys_setting:
				// システム設定画面
				intent = new Intent(getApplicationContext(), SettingSystemFuncList.class);
				startActivity(intent);
				goFinish();
				break;
			case R.drawable.i_send_name:
				// メンバー設定画面
				intent = new Intent(getApplicationContext(), jp.co.welmerel.hbmoni.set2_mail.Member.class);
				startActivity(intent);
				goFinish();
				break;
			case R.drawable.i_send_remote:
				// 問い合わせ通知用キーワード設定画面
				intent = new Intent(getApplicationContext(), jp.co.welmerel.hbmoni.set2_mail.Remote.class);
				startActivity(intent);
				goFinish();
				break;
		}
	}
}
