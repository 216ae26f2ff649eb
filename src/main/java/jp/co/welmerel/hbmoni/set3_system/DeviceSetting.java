/*
 * An Android settings screen that loads the device and network settings from the shared
 * dbase.barrier and dbase.appConfig records into widgets, lets the user edit them, and writes them
 * back when the apply button is pressed. onCreate fills every widget from the stored record and
 * wires the buttons, the auto-set checkbox and the channel-type radio group to this activity. The
 * radio group rebuilds the channel spinner from one of four label lists, picked by
 * RF920MHZ_MODULE_VERSION and the normal/extended choice. The apply button calls
 * saveDeviceNetworkInfoItem, requests a device connection and moves the service's main timer into
 * MAIN_WAIT_SET_OWNER. The lifecycle methods mark HBMainSv.plane while this screen is in front,
 * and the back key returns to SettingSystemFuncList.
 */
package jp.co.welmerel.hbmoni.set3_system;

import static jp.co.welmerel.hbmoni.service.HBMainSv.*;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.welmerel.hbmoni.R;
import jp.co.welmerel.hbmoni.SettingSystemFuncList;
import jp.co.welmerel.hbmoni.service.HBMainSv;

public class DeviceSetting extends Activity  implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Assigned in onCreate, so it refers to the most recently created instance of this screen.
	 */
	public static DeviceSetting devicesetting;
	public CheckBox checkbxNetworkIdSetted;
	public EditText textNetworkKey;
	public Spinner comboChannel;
	private Toast toast;
	public EditText textNotifyTimer;

	/**
	 * The stored Channel value is a position in whichever list is shown; the normal lists have 9
	 * entries (0–8) and the extended lists have 15 (0–14).
	 */
	public String[] s_items1_normal = {
			" 0    [4  951.6MHz]", " 1    [6  952.0MHz]", " 2    [15 953.8MHz] ", " 3    [17 954.2MHz]", " 4    [19 954.6MHz]", " 5    [21 955.0MHz]",
			" 6    [18 954.4MHz]", " 7    [20 954.8MHz]", " 8    [22 955.2MHz]"
	};

	public String[] s_items1_expand = {
			" 0    [4  951.6MHz]", " 1    [6  952.0MHz]", " 2    [15 953.8MHz] ", " 3    [17 954.2MHz]", " 4    [19 954.6MHz]", " 5    [21 955.0MHz]",
			" 6    [18 954.4MHz]", " 7    [20 954.8MHz]", " 8    [22 955.2MHz]", " 9    [23 955.4Mhz]", "10   [25 955.8MHz]", "11   [27 956.2MHz]",
			"12   [29 956.6MHz]", "13   [30 956.8MHz]", "14   [31 957.0MHz]"
	};
    /**
     * The two lists ending in 2 are used when RF920MHZ_MODULE_VERSION is true, both here in
     * onCreate and in onCheckedChanged.
     */
    public String[] s_items1_normal2 = {
    		" 0    [33 922.4MHz]", " 1    [35 922.8MHz]", " 2    [37 923.2MHz] ", " 3    [39 923.6MHz]", " 4    [41 924.0MHz]", " 5    [43 924.4MHz]",
			" 6    [45 924.8MHz]", " 7    [47 925.2MHz]", " 8    [49 925.6MHz]"
    };
	public String[] s_items1_expand2 = {
			" 0    [33 922.4MHz]", " 1    [35 922.8MHz]", " 2    [37 923.2MHz] ", " 3    [39 923.6MHz]", " 4    [41 924.0MHz]", " 5    [43 924.4MHz]",
			" 6    [45 924.8MHz]", " 7    [47 925.2MHz]", " 8    [49 925.6MHz]",	" 9    [51 926.0MHz]", "10    [53 926.4MHz]", "11    [55 926.8MHz]",
			"12    [57 927.2MHz]", "13    [59 927.6MHz]", "14    [61 928.0MHz]"
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	setContentView(R.layout.devicesetting);
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
 	   	// Keeps the display on while this screen is up when the service's displayLock flag is set.
 	   	if(HBMainSv.displayLock == true){
 		   	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
 	   	}
    	devicesetting = this;
    	if(HBMainSv.SEKISUI_MASK){
    		LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout0);
    		ll.setVisibility(View.GONE);
    	}
    	/* supportでない場合は社内DPを非表示にする */
    	if(HBMainSv.support == false){
    		LinearLayout ll = (LinearLayout)findViewById(R.id.LinearLayoutDP);
    		ll.setVisibility(View.GONE);
    	}

    	/* ネットワーク関連 */
    	textNetworkKey = (EditText)findViewById(R.id.EditText01);
    	textNetworkKey.setText(dbase.barrier.netWorkKey);
     	EditText et = (EditText)findViewById(R.id.EditText02);
    	// Masks the ID to 16 bits and shows it as four uppercase hex digits, for example 0x12ABC
    	// shows as "2ABC". The field is read-only, and saveDeviceNetworkInfoItem parses it back as
    	// hex.
    	et.setText(String.format("%04X", dbase.barrier.networkID & 0xFFFF));
    	et.setEnabled(false);

    	EditText et1 = (EditText)findViewById(R.id.EditText03);
    	et1.setText(dbase.barrier.NodeName);
    	EditText et2 = (EditText)findViewById(R.id.EditText05);
    	et2.setText(dbase.appConfig.NetBIOSName);
    	et2.setEnabled(false);

    	this.textNotifyTimer = (EditText)findViewById(R.id.EditText04);
    	this.textNotifyTimer.setText(String.valueOf(dbase.barrier.NotifyTimer));
    	this.textNotifyTimer.setGravity(android.view.Gravity.CENTER);

    	checkbxNetworkIdSetted = (CheckBox)findViewById(R.id.CheckBox01);
    	checkbxNetworkIdSetted.setChecked(dbase.barrier.networkIdFl);
    	checkbxNetworkIdSetted.setOnClickListener(this);

    	// Called after the checkbox state is restored, so the key field's enabled state matches
    	// the stored networkIdFl flag.
    	setNetworkKeyEditable();

    	/* 窓開情報を受信したときにメール発信、保存を行わないフラグのセット */
    	final CheckBox cb = (CheckBox)findViewById(R.id.CheckBox02);
    	cb.setChecked(dbase.barrier.bIsSuppressWinOpen);
    	cb.setEnabled(false);

    	/* 電池低下メール抑制フラグのセット */
    	final CheckBox cb1 = (CheckBox)findViewById(R.id.CheckBox03);

    	// The checkbox is the inverse of the stored flag: checked means battery-low mail is not
    	// suppressed. saveDeviceNetworkInfoItem inverts it back.
    	cb1.setChecked(!dbase.barrier.bIsSuppressBattLowMail);
    	/* チャネル拡張ラジオボタン変更イベント */
		// Found first: checking a radio button calls onCheckedChanged, which fills it.
		comboChannel = (Spinner)findViewById(R.id.Spinner01);
    	RadioGroup radiogroup = (RadioGroup)findViewById(R.id.RadioGroup02);
		// The listener is registered before check() is called, so the check below runs
		// onCheckedChanged, which fills the spinner. The block that follows then sets the same
		// list and selection directly.
		radiogroup.setOnCheckedChangeListener(this);
		if(dbase.barrier.bIsChannelExtend){
			radiogroup.check(R.id.RadioButton02);	// 拡張(2)をセット
		}else{
			radiogroup.check(R.id.RadioButton01);	// 通常(1)をセット
		}
    	String[] s_items1;
		if(RF920MHZ_MODULE_VERSION){
			if(dbase.barrier.bIsChannelExtend){
				s_items1 = s_items1_expand2;
			}else{
				s_items1 = s_items1_normal2;
			}

		}else{
			if(dbase.barrier.bIsChannelExtend){
				s_items1 = s_items1_expand;
			}else{
				s_items1 = s_items1_normal;
			}
		}
    	ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(DeviceSetting.this,R.layout.list,s_items1);
    	comboChannel.setAdapter(adapter1);
    	comboChannel.setSelection(dbase.barrier.Channel);

    	Spinner sp = (Spinner)findViewById(R.id.Spinner02);
    	String[] s_items2 =	{"　　解除", "　　警戒"};
    	ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(DeviceSetting.this,R.layout.list,s_items2);
    	sp.setAdapter(adapter2);
    	// Each of these spinners stores its selected position straight into the record, so the
    	// order of each item array fixes the meaning of the stored number.
    	sp.setSelection(dbase.barrier.OpMode);

    	Spinner sp1 = (Spinner)findViewById(R.id.Spinner03);
    	String[] s_items3 =	{"　　自動", "　　ＯＦＦ", "　　ＯＮ"};
    	ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(DeviceSetting.this,R.layout.list,s_items3);
    	sp1.setAdapter(adapter3);
    	sp1.setSelection(dbase.barrier.MailMode);

    	Spinner sp2 = (Spinner)findViewById(R.id.Spinner04);
    	String[] s_items4 =	{"　　２分", "　１０分", "　３０分", "　６０分"};
    	ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(DeviceSetting.this,R.layout.list,s_items4);
    	sp2.setAdapter(adapter4);
    	sp2.setSelection(dbase.barrier.ActiveChkInterval);

    	Spinner sp3 = (Spinner)findViewById(R.id.Spinner05);
    	String[] s_items5 =	{"　　２分", "　　５分", "　１０分", "　２０分", "　３０秒","　１５秒" ,"　１０秒"};
    	ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(DeviceSetting.this,R.layout.list,s_items5);
    	sp3.setAdapter(adapter5);

    	/* コンボボックス 何分おき見守り を、秒に対応しているので コンボボックスの位置をあわせる */
    	int tmp;
    	// MimamoriInterval holds a position (0–3) for the minute choices, but the actual seconds
    	// (30, 15, 10) for the second choices. Those are mapped to positions 4–6 here. For
    	// example, a stored 15 selects position 5 (15 s), and a stored 2 selects position 2 (10
    	// min).
    	if(dbase.barrier.MimamoriInterval == 30){
    		tmp = 4;
    	}else if(dbase.barrier.MimamoriInterval == 15){
    		tmp = 5;
    	}else if(dbase.barrier.MimamoriInterval == 10){
    		tmp = 6;
    	}else{
    		tmp = dbase.barrier.MimamoriInterval;
    	}

    	sp3.setSelection(tmp);

    	Button bt = (Button)findViewById(R.id.button1);
    	bt.setOnClickListener(this);
     	Button bt1 = (Button)findViewById(R.id.button2);
    	bt1.setOnClickListener(this);
    	Button bt2 = (Button)findViewById(R.id.Button01);
    	bt2.setOnClickListener(this);

    }

    /**
     * The network key can be edited only while the auto-set checkbox is unchecked.
     */
    public void setNetworkKeyEditable(){
    	if(checkbxNetworkIdSetted.isChecked()){
    		textNetworkKey.setEnabled(false);
    	}else{
    		textNetworkKey.setEnabled(true);
    	}
    }

    protected void onResume(){
    	super.onResume();
    	logd("DeviceSetting - onResume()");
    	// Raises the service's mail-delay-under-edit flag and marks this screen as the active
    	// plane while it is in the foreground.
    	HBMainSv.setMailDelayUnderEditFlag(true);
    	HBMainSv.plane = PlaneType.DEVICE_SETTING;
    }

    protected void onPause(){
    	// Clears the plane only if it still names this screen, so a value set by another screen is
    	// not overwritten.
    	if(HBMainSv.plane == PlaneType.DEVICE_SETTING)HBMainSv.plane = PlaneType.NONE;
		clearAlartDialog();
    	super.onPause();
    	logd("DeviceSetting - onPause()");
    }

    protected void onStop(){
    	if(HBMainSv.plane == PlaneType.DEVICE_SETTING)HBMainSv.plane = PlaneType.NONE;
    	super.onStop();
    	logd("DeviceSetting - onStop()");
    }

    /***********************************************************************************************
    ** onKeyDown                                                                                  **
    ** 　 キーダウンイベント                                                                      **
    **/
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	/* "戻る"キーが押された場合の処理 */
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back opens the settings list and finishes this activity. Menu goes to the default
			// handling; every other key is consumed by returning true.
			backToSettingList();
		}else if(keyCode == KeyEvent.KEYCODE_MENU){
			return super.onKeyDown(keyCode, event);
		}
	    return true;
	}

    /** The notify timer field's value; an empty or unreadable field counts as 0. */
    private int getNotifyTimer(){
    	try {
    		// Any text Integer.valueOf cannot parse, including an empty field, gives 0. A negative
    		// number such as "-5" is returned as -5.
    		return Integer.valueOf(this.textNotifyTimer.getText().toString());
    	} catch (NumberFormatException e) {
    		return 0;
    	}
    }

    private void goFinish(){
       	finish();
    }

    public void backToSettingList(){
       	// Resets the service's altNumber to 0 before leaving this screen.
       	HBMainSv.altNumber = 0;
		Intent intent = new Intent(getApplicationContext(),SettingSystemFuncList.class);
		startActivity(intent);
		goFinish();
    }


    /**
     * Consumes every key-up so none reach the default handling.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event){
        return true;
    }

	@Override
	public void onClick(View v) {
		switch( v.getId() ){
			case R.id.button1:{
				// Decrements and floors at 0. For example "3" becomes 2, while "0", "-5" or "abc"
				// become 0.
				int notifyTimer = getNotifyTimer();
				if(notifyTimer > 0){
					notifyTimer -= 1;
				}else{
					notifyTimer = 0;
				}
				this.textNotifyTimer.setText(String.valueOf(notifyTimer));
				break;
			}
			case R.id.button2:{
				int notifyTimer = getNotifyTimer();
				// Increments and caps at 60. For example "59" becomes 60, and "75" is clamped to
				// 60 rather than increased.
				if(notifyTimer < 60){
					notifyTimer += 1;
				}else{
					notifyTimer = 60;
				}
				this.textNotifyTimer.setText(String.valueOf(notifyTimer));
				break;
			}
			case R.id.CheckBox01:{
				setNetworkKeyEditable();
				// Toggling the checkbox resets the key text to the stored key, discarding any
				// unsaved edit in that field.
				textNetworkKey.setText(dbase.barrier.netWorkKey);

				break;
			}
			case R.id.Button01:{
				/* 設定値の保存 */
				saveDeviceNetworkInfoItem();
				/* デバイスへの接続要求 */
                ctrlMh0x.connectMh0xbyCMD(false);
				// The save must finish before the connect request. The activity then waits 500 ms
				// on the UI thread before calling setMh0xDbase.
				try { Thread.sleep(500); }catch (Exception e) {}
				HBMainSv.setMh0xDbase(_SettingPage.PAGE_BASE);

				// Arms the service's check timer with RESET_COMPLETE_TIMER times period and hands
				// control to the main timer state MAIN_WAIT_SET_OWNER. altNumber is set to 9 for
				// the service to act on.
				HBMainSv.checktimer = RESET_COMPLETE_TIMER * period;
                HBMainSv.mainTimerState = _MainTimerState.MAIN_WAIT_SET_OWNER;
        		logd("goto MAIN_WAIT_SET_OWNER");
				altNumber = 9;
				break;
			}
			default:
				break;

		}
	}

	private void saveDeviceNetworkInfoItem()
	{
		EditText ev = (EditText) findViewById(R.id.EditText01);
		dbase.barrier.netWorkKey = ev.getText().toString() ;

		ev = (EditText) findViewById(R.id.EditText02);
		// Parses the read-only field as hex and masks to 16 bits, for example "2ABC" gives 10940.
		dbase.barrier.networkID = Integer.valueOf(ev.getText().toString(),16) & 0xFFFF;

		ev = (EditText) findViewById(R.id.EditText03);
		dbase.barrier.NodeName = ev.getText().toString() ;

		ev = (EditText) findViewById(R.id.EditText05);
		dbase.appConfig.NetBIOSName = ev.getText().toString() ;

		dbase.barrier.NotifyTimer = getNotifyTimer();

    	/* チャネル拡張フラグのセット */
    	final RadioGroup radiogroup = (RadioGroup)findViewById(R.id.RadioGroup02);
		// Reads which radio button is checked: RadioButton02 means extended channels.
		radiogroup.setOnCheckedChangeListener(this);
		if(radiogroup.getCheckedRadioButtonId() == R.id.RadioButton02){
	    	dbase.barrier.bIsChannelExtend = true;
		}else{
	    	dbase.barrier.bIsChannelExtend = false;
		}

    	/* 自動設定フラグのセット */
    	final CheckBox cb = (CheckBox)findViewById(R.id.CheckBox01);
    	dbase.barrier.networkIdFl = cb.isChecked();

    	/* 窓開情報受信メールフラグのセット */
    	final CheckBox cb1 = (CheckBox)findViewById(R.id.CheckBox02);
    	dbase.barrier.bIsSuppressWinOpen = cb1.isChecked();

    	/* 電池低下メール抑制フラグのセット */
    	final CheckBox cb2 = (CheckBox)findViewById(R.id.CheckBox03);

    	// Stores the inverse of the checkbox, matching the inversion in onCreate.
    	dbase.barrier.bIsSuppressBattLowMail = !cb2.isChecked() ? true : false;

		Spinner sp = (Spinner)findViewById(R.id.Spinner01);
		// Saved as a position in the list currently shown, which depends on the radio choice saved
		// just above.
		dbase.barrier.Channel = sp.getSelectedItemPosition();

		sp = (Spinner)findViewById(R.id.Spinner02);
		dbase.barrier.OpMode = sp.getSelectedItemPosition();

		sp = (Spinner)findViewById(R.id.Spinner03);
		dbase.barrier.MailMode =  sp.getSelectedItemPosition();

		sp = (Spinner)findViewById(R.id.Spinner04);
		dbase.barrier.ActiveChkInterval = sp.getSelectedItemPosition();

		sp = (Spinner)findViewById(R.id.Spinner05);
		/* コンボボックス 何分おき見守り を、秒に対応しているので コンボボックスの位置をあわせる */
    	int tmp;
    	// Inverse of the onCreate mapping: positions 4, 5 and 6 store 30, 15 and 10 seconds, and
    	// any other position is stored as itself.
    	if(sp.getSelectedItemPosition() == 4){
    		tmp = 30;
    	}else if(sp.getSelectedItemPosition() == 5){
    		tmp = 15;
    	}else if(sp.getSelectedItemPosition() == 6){
    		tmp = 10;
    	}else{
    		tmp = sp.getSelectedItemPosition();
    	}

		dbase.barrier.MimamoriInterval = tmp;

		/* DBへの保存 */
		dbase.barrier.saveProp(this);

	}

	@Override					// チャネル拡張タイプのラジオボタン変更イベント
	public void onCheckedChanged(RadioGroup group, int checkedId) {

    	String[] s_items1 = null;
		// Picks the label list from the module version and the checked button, then replaces the
		// spinner's adapter, which resets its selection.
		switch(checkedId){
			case R.id.RadioButton01:{			// 通常
				if(RF920MHZ_MODULE_VERSION){
					s_items1 = s_items1_normal2;
				}else{
					s_items1 = s_items1_normal;
				}
				break;
			}
			case R.id.RadioButton02:{			// 拡張
				if(RF920MHZ_MODULE_VERSION){
					s_items1 = s_items1_expand2;
				}else{
					s_items1 = s_items1_expand;
				}
				break;
			}
			default:{
				break;
			}
		}
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(DeviceSetting.this, R.layout.list, s_items1);
		comboChannel.setAdapter(adapter1);
		// A channel past the end of the normal list leaves the spinner at its first entry.
		if (dbase.barrier.Channel < s_items1.length) comboChannel.setSelection(dbase.barrier.Channel);
	}

	/***********************************************************************************************
	**　 showToast                                                                              　**
	**  テキストを画面中央にトースト表示                                                         **
	**/
	private void showToast(String msg, int len) {

	    	// Cancels the previous toast first, so a new message replaces it instead of queueing
	    	// behind it.
	    	if(toast != null){
	    		toast.cancel();
	    	}

	    	LayoutInflater inflater = getLayoutInflater();
	    	// Inflates the custom toast layout and sets the message into its text view. The toast
	    	// is shown centred vertically with the given duration.
	    	View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));

	        // layout内のTextViewのtextに文字列を対応させる
	    	TextView text = (TextView) layout.findViewById(R.id.ToastTextView01);
	    	text.setText(msg);

	    	//Toastを作成
	    	toast = new Toast(getApplicationContext());
	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	        toast.setDuration(len);
	        toast.setView(layout);
	        toast.show();
		}

}
