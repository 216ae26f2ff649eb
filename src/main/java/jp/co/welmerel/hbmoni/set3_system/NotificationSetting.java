/*
 * Shows and edits the alarm-sound settings held in HBMainSv.dbase.barrier, and can push one on/off
 * choice to every door, crescent and window sensor. onCreate fills four checkboxes and two
 * spinners from the shared barrier object. Clicks on the last three checkboxes write straight into
 * barrier fields. The spinner values are read, and barrier is saved, only when the back key runs
 * backToSettingList. button11 applies the first checkbox to the sensors, saves the sensor settings
 * and shows a toast. onResume and onStop keep HBMainSv.plane in step with whether this screen is
 * showing.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.welmerel.hbmoni.R;
import jp.co.welmerel.hbmoni.SettingSystemFuncList;
import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;

public class NotificationSetting extends Activity implements View.OnClickListener{
    /**
     * Assigned in onCreate to the instance being created, so other code holds a static handle to
     * the latest screen.
     */
    public static NotificationSetting notificatinsetting = null;

    /**
     * Kept so showToast can cancel the previous toast before showing a new one.
     */
    private Toast toast;

    private CheckBox        chkbox11;                // 異常センサー発生時
    private CheckBox        chkbox12;                // リンク異常時
    private CheckBox        chkbox13;                // バッテリー低下時
    private CheckBox        chkbox14;                // WiFi解除時

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.notificationsetting);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // With displayLock set, the screen stays on while this settings page is open.
        if (HBMainSv.displayLock) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        notificatinsetting = this;

        // 個別設定
        chkbox11 = (CheckBox)findViewById(R.id.CheckBox11);
        // The click listener is set, but onClick has no case for CheckBox11, so ticking it alone
        // changes nothing until button11 is pressed.
        chkbox11.setOnClickListener(this);
        chkbox11.setChecked(HBMainSv.dbase.barrier.allSensorSound);
        chkbox11.setEnabled(true);

        chkbox12 = (CheckBox)findViewById(R.id.CheckBox12);
        chkbox12.setOnClickListener(this);
        chkbox12.setChecked(HBMainSv.dbase.barrier.linkFailSound);
        chkbox12.setEnabled(true);

        chkbox13 = (CheckBox)findViewById(R.id.CheckBox13);
        chkbox13.setOnClickListener(this);
        chkbox13.setChecked(HBMainSv.dbase.barrier.batteryLowSound);
        chkbox13.setEnabled(true);

        chkbox14 = (CheckBox)findViewById(R.id.CheckBox14);
        chkbox14.setOnClickListener(this);
        chkbox14.setChecked(HBMainSv.dbase.barrier.wifiErrorSound);
        chkbox14.setEnabled(true);

        Spinner sp = (Spinner) findViewById(R.id.spinner1);
        String[] s_items1 = {"１", "２", "３", "４", "５"};
        ArrayAdapter<String> adapter1 =
                new ArrayAdapter<String>(this, R.layout.list, s_items1);
        sp.setAdapter(adapter1);
        // Stored counts 1..5 map to positions 0..4, so a soundPlayCount of 3 selects position 2,
        // the third item.
        sp.setSelection(HBMainSv.dbase.barrier.soundPlayCount - 1);

        Spinner sp1 = (Spinner) findViewById(R.id.spinner2);
        String[] s_items2 = {"１", "２", "３", "４", "５", "６", "７", "８", "９"};
        ArrayAdapter<String> adapter2 =
                new ArrayAdapter<String>(this, R.layout.list, s_items2);
        sp1.setAdapter(adapter2);
        // Same mapping for waits 1..9: a soundPlayWait of 1 selects position 0.
        sp1.setSelection(HBMainSv.dbase.barrier.soundPlayWait - 1);

        Button bt = (Button)findViewById(R.id.button11);
        bt.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HBMainSv.logd("DeviceSetting onResume()");
        // Set on every resume, so the flag is raised each time the screen returns to the
        // foreground; this class never clears it.
        HBMainSv.setMailDelayUnderEditFlag(true);
        HBMainSv.plane = HBMainSv.PlaneType.NOTIFICATION_SETTING;
    }

    @Override
    protected void onStop() {
        // A newly shown screen runs its onResume before this onStop, so the check leaves its plane
        // value in place and only resets a value this screen set.
        if (HBMainSv.plane == HBMainSv.PlaneType.NOTIFICATION_SETTING) {
            HBMainSv.plane = HBMainSv.PlaneType.NONE;
        }

        HBMainSv.logd("DeviceSetting onStop()");
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            backToSettingList();
        }
        // Every key except MENU is consumed, and MENU goes to the default handling; back is
        // consumed after it has already left the screen.
        return (KeyEvent.KEYCODE_MENU == keyCode) ? super.onKeyDown(keyCode, event) : true;
    }

    private void goFinish(){
        finish();
    }

    private void backToSettingList() {

        // The spinners are copied into barrier before saveProp, so the saved properties include
        // them; leaving the screen any other way never stores spinner changes.
        saveSoundPlayCountItem();
        HBMainSv.dbase.barrier.saveProp(this);

        Intent intent = new Intent(getApplicationContext(), SettingSystemFuncList.class);
        startActivity(intent);

        // Finishing after starting the list keeps this screen off the back stack.
        this.goFinish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    public void onClick(View v) {
        String msg = "";

        switch(v.getId()) {

            case R.id.button11: // すべてのセンサーの報知音を設定する
            {
                // The barrier flag is set here but is only saved later, by the back-key path.
                HBMainSv.dbase.barrier.allSensorSound = chkbox11.isChecked() ;
                msg = "センサーの報知音を全て";
                msg += HBMainSv.dbase.barrier.allSensorSound ? "ON" : "OFF";
                msg += "にしました。　";
                // The sensor settings are saved at once, unlike the barrier fields, which wait for
                // the back key.
                saveSensorWarnningItem(HBMainSv.dbase.barrier.allSensorSound);
                break;
            }
            case R.id.CheckBox12: // リンク異常時の報知音を設定する
            {
                HBMainSv.dbase.barrier.linkFailSound = chkbox12.isChecked() ;
                break ;
            }
            case R.id.CheckBox13: // バッテリー低下時の報知音を設定する
            {
                HBMainSv.dbase.barrier.batteryLowSound = chkbox13.isChecked() ;
                break ;
            }
            case R.id.CheckBox14: // wifi異常時の報知音を設定する
            {
                HBMainSv.dbase.barrier.wifiErrorSound = chkbox14.isChecked() ;
                break ;
            }
        }
        // Only the button11 case fills msg, so only that action shows a toast.
        if(msg != null && !msg.equals("")) {
            showToast(msg, Toast.LENGTH_LONG);
        }

    }

    private void saveSoundPlayCountItem() {
        Spinner sp = (Spinner) findViewById(R.id.spinner1);
        // Inverse of the onCreate mapping: position 4 stores 5.
        HBMainSv.dbase.barrier.soundPlayCount = sp.getSelectedItemPosition() + 1;

        Spinner sp1 = (Spinner) findViewById(R.id.spinner2);
        HBMainSv.dbase.barrier.soundPlayWait = sp1.getSelectedItemPosition() + 1;
    }

    private void saveSensorWarnningItem(boolean soundOn) {
        // Type holds enum ordinals, so each slot is compared against the ordinals of the five door
        // and window kinds; sensors of any other kind keep their sound setting.
        for(int n = 0  ;  n < DBase.SensorNum  ; n++)
        {
            if((HBMainSv.dbase.sensor.Type[n] == HBMainSv._Sensor_Type.ST_DOOR.ordinal()) ||
                    (HBMainSv.dbase.sensor.Type[n] == HBMainSv._Sensor_Type.ST_CRESCENT.ordinal()) ||
                    (HBMainSv.dbase.sensor.Type[n] == HBMainSv._Sensor_Type.ST_CRESCENT_ALONE.ordinal()) ||
                    (HBMainSv.dbase.sensor.Type[n] == HBMainSv._Sensor_Type.ST_WINDOW.ordinal()) ||
                    (HBMainSv.dbase.sensor.Type[n] == HBMainSv._Sensor_Type.ST_WINDOW_ALONE.ordinal())
                    ) {
                HBMainSv.dbase.sensor.setWarningSound(n, soundOn);
            }
        }
        // Saved once after the loop rather than once per sensor.
        HBMainSv.dbase.sensor.saveProp(this);
    }

    // Toastを表示する
// -----------------------------------------------------------------------------------
// 処　理 ： Toastにメッセージを表示する。
// 引　数 ： (I)String emsg : メッセージ
//           (I)int len : 表示時間(Toast.LENGTH_LONGなど)
//              Unit : なし
//              Range: Toast.LENGTH_LONG/Toast.LENGTH_SHORT
// 戻り値 ： なし
// 影響範囲 ： なし
// 特記事項 ： なし
// -----------------------------------------------------------------------------------
    private void showToast(String emsg, int len) {
        if (toast != null) toast.cancel();

        // LayoutInflaterの利用
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup)findViewById(R.id.toast_layout_root));

        // メッセージ
        TextView text = (TextView) layout.findViewById(R.id.ToastTextView01);
        text.setText(emsg);

        // Toast の作成
        toast = new Toast(getApplicationContext());
        // Centred vertically with no offset.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(len);
        toast.setView(layout);
        toast.show();
    }

}
