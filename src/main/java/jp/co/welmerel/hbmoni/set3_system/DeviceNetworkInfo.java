/*
 * Edits the device network settings held in HBMainSv.dbase.appConfig: the DHCP flag plus IP
 * address, mask, gateway and two DNS servers. onCreate fills the views from appConfig and disables
 * the five text fields while DHCP is checked, and a checkbox click repeats that toggle. Button01
 * writes every field back with saveProp. It then requests a base settings update, arms the main
 * timer in MAIN_WAIT_SET_OWNER with alert 9, and turns polling off. The Back key opens
 * SettingSystemFuncList and finishes.
 */
package jp.co.welmerel.hbmoni.set3_system;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.welmerel.hbmoni.R;
import jp.co.welmerel.hbmoni.SettingSystemFuncList;
import jp.co.welmerel.hbmoni.service.HBMainSv;

public class DeviceNetworkInfo extends Activity implements OnClickListener {

	/**
	 * Static handle set in onCreate to the latest instance and not cleared on finish.
	 */
	public static DeviceNetworkInfo deviceinfo;
    
    private Toast toast;

    /**
     * Kept as fields so onClick can switch the text fields' enabled state when the checkbox
     * changes.
     */
    private CheckBox cb_DHCP;
    private EditText ev_MyIPAddr;
    private EditText ev_MyMask;
    private EditText ev_MyGateway;
    private EditText ev_PrimaryDNSServer;
    private EditText ev_SecondaryDNSServer;

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルなし
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.device_network_info);

        // 音量Control
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ディスプレイロック
        if (HBMainSv.displayLock == true) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);            	
        }
        
        deviceinfo = this;

        // The checkbox is loaded from appConfig before the enabled state is derived below, so the
        // fields start disabled when DHCP was saved as on.
        cb_DHCP = (CheckBox)findViewById(R.id.CheckBox01);
        cb_DHCP.setChecked(HBMainSv.dbase.appConfig.bIsDHCPEnabled);

        ev_MyIPAddr = (EditText)findViewById(R.id.EditText01);
        ev_MyIPAddr.setText(HBMainSv.dbase.appConfig.MyIPAddr);

        ev_MyMask = (EditText)findViewById(R.id.EditText02);
        ev_MyMask.setText(HBMainSv.dbase.appConfig.MyMask);

        ev_MyGateway = (EditText)findViewById(R.id.EditText03);
        ev_MyGateway.setText(HBMainSv.dbase.appConfig.MyGateway);

        ev_PrimaryDNSServer = (EditText)findViewById(R.id.EditText04);
        ev_PrimaryDNSServer.setText(HBMainSv.dbase.appConfig.PrimaryDNSServer);

        ev_SecondaryDNSServer = (EditText)findViewById(R.id.EditText05);
        ev_SecondaryDNSServer.setText(HBMainSv.dbase.appConfig.SecondaryDNSServer);

        cb_DHCP.setOnClickListener(this);
        // The text fields are editable only with DHCP off; their text stays in the views and is
        // still saved.
        ev_MyIPAddr.setEnabled(!cb_DHCP.isChecked());
        ev_MyMask.setEnabled(!cb_DHCP.isChecked());
        ev_MyGateway.setEnabled(!cb_DHCP.isChecked());
        ev_PrimaryDNSServer.setEnabled(!cb_DHCP.isChecked());
        ev_SecondaryDNSServer.setEnabled(!cb_DHCP.isChecked());

        Button bt = (Button)findViewById(R.id.Button01);
        bt.setOnClickListener(this);
           
    }

    @Override
    protected void onResume() {
        super.onResume();
        HBMainSv.logd("DeviceNetworkInfo - onResume()");
        HBMainSv.setMailDelayUnderEditFlag(true);
        // Marks this screen as front; onPause and onStop reset it only if it still holds
        // DEVICE_INFO.
        HBMainSv.plane = HBMainSv.PlaneType.DEVICE_INFO;
    }

    @Override
    protected void onPause() {
        if (HBMainSv.plane == HBMainSv.PlaneType.DEVICE_INFO) {
            HBMainSv.plane = HBMainSv.PlaneType.NONE;
        }
    	HBMainSv.clearAlartDialog();
        super.onPause();
        HBMainSv.logd("DeviceNetworkInfo - onPause()");
    }
    
    @Override
    protected void onStop() {
    	if (HBMainSv.plane == HBMainSv.PlaneType.DEVICE_INFO) {
            HBMainSv.plane = HBMainSv.PlaneType.NONE;
        }
        super.onStop();
        HBMainSv.logd("DeviceNetworkInfo - onStop()");
    }
    
    //キーダウン
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to the system settings list rather than SettingFuncList, Menu keeps default
        // handling, and other keys are consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                //設定画面に戻る
                backToSetting();
                break;
            case KeyEvent.KEYCODE_MENU:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    
    private void goFinish() {
        this.finish();

    }


    /**
     * 設定画面をcall
     */

    public void backToSetting() {
        // Clears the alert number, for example the 9 left by a save, before switching screens.
        HBMainSv.altNumber = 0;

        Intent intent = new Intent(getApplicationContext(), SettingSystemFuncList.class);
        startActivity(intent);

        // 自分を終了
        goFinish();
    }    
    
    // キーアップ
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {

    	switch (v.getId()) {
    	// The checkbox has already toggled when the click arrives, so the fields follow its new
    	// state.
    	case R.id.CheckBox01:{
    		ev_MyIPAddr.setEnabled(!cb_DHCP.isChecked());
    		ev_MyMask.setEnabled(!cb_DHCP.isChecked());
    		ev_MyGateway.setEnabled(!cb_DHCP.isChecked());
    		ev_PrimaryDNSServer.setEnabled(!cb_DHCP.isChecked());
    		ev_SecondaryDNSServer.setEnabled(!cb_DHCP.isChecked());
    		break;
    	}
        case R.id.Button01: {

			// 入力内容を保存
        	// Saved first so the PAGE_BASE update uses the new values. The following 500 ms sleep
        	// blocks the UI thread, and any exception from it is ignored.
        	saveDeviceNetworkInfoItem();    		   
			try {
        		Thread.sleep(500);
        		} catch (Exception e) {
        		}

        	// DBase更新指定
        	HBMainSv.setMh0xDbase(HBMainSv._SettingPage.PAGE_BASE);
        	// MainTimerを設定する
        	HBMainSv.checktimer = HBMainSv.RESET_COMPLETE_TIMER * HBMainSv.period;
        	// This is the same reset-wait sequence as Channel.backToSetting without a scan stop,
        	// and the screen stays open afterwards. Polling is then switched off, and nothing in
        	// this class switches it back on.
        	HBMainSv.mainTimerState = HBMainSv._MainTimerState.MAIN_WAIT_SET_OWNER;
            HBMainSv.logd("goto MAIN_WAIT_SET_OWNER");
        	// リセット完了するまで待つ Dialog出力
        	HBMainSv.altNumber = 9;

        	// Pollingのを停止させる
        	HBMainSv.PollingTimerFlag = false;
        	
        	break;
        }
    	}
    }

	
	/**
	 * Reads the views by id again rather than through the fields and stores the strings as typed,
	 * with no address format check. Empty or malformed text is therefore saved as is, even for
	 * fields disabled under DHCP. saveProp runs last, after all six values are set.
	 */
	private void saveDeviceNetworkInfoItem() {
		EditText ev;
        ev = (EditText)findViewById(R.id.EditText01);
        HBMainSv.dbase.appConfig.MyIPAddr = ev.getText().toString();
        ev = (EditText)findViewById(R.id.EditText02);
        HBMainSv.dbase.appConfig.MyMask = ev.getText().toString();
        ev = (EditText)findViewById(R.id.EditText03);
        HBMainSv.dbase.appConfig.MyGateway = ev.getText().toString();
        ev = (EditText)findViewById(R.id.EditText04);
        HBMainSv.dbase.appConfig.PrimaryDNSServer = ev.getText().toString();
        ev = (EditText)findViewById(R.id.EditText05);
        HBMainSv.dbase.appConfig.SecondaryDNSServer = ev.getText().toString();
        CheckBox cb = (CheckBox)findViewById(R.id.CheckBox01);  
        HBMainSv.dbase.appConfig.bIsDHCPEnabled = cb.isChecked();
        HBMainSv.dbase.appConfig.saveProp(this);
	}


    /**
     * Cancels any toast still showing, inflates toast_layout with the given text and shows it
     * centred vertically for the given duration; the new toast is kept so the next call can cancel
     * it.
     */
    private void showToast(String text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        LayoutInflater iLayoutInflater = getLayoutInflater();
        View layout = iLayoutInflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView l_Text = (TextView)layout.findViewById(R.id.ToastTextView01);
        l_Text.setText(text);

        toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

}
