/*
 * Builds the system-settings menu and opens device settings screens when rows are tapped; unlike
 * the parent menu, it stays open underneath them. The sound, camera and updater rows appear only
 * when the matching HBMainSv flags are on. Some rows do not open a screen. The version and
 * password rows only set shared fields in HBMainSv, and the updater row lists files from an update
 * directory on external storage in a picker dialog. The class also builds a login-password dialog
 * that checks the current password and saves the new one. When the device is connected, that
 * dialog then reconnects and moves the service's main timer into its owner-setting wait state.
 */
package jp.co.welmerel.hbmoni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.welmerel.hbmoni.add.CtrlMh0x;
import jp.co.welmerel.hbmoni.service.HBMainSv;
import jp.co.welmerel.hbmoni.service.HBMainSv.PlaneType;
import jp.co.welmerel.hbmoni.service.HBMainSv._MainTimerState;
import jp.co.welmerel.hbmoni.service.HBMainSv._SettingPage;

public class SettingSystemFuncList extends Activity {
	/**
	 * Static reference to the latest instance. The static selectFile uses it as the dialog
	 * context, and the password callback passes it to saveProp.
	 */
	public static SettingSystemFuncList sSysFuncList;
	
	
	private List<ArrayItemForList> items;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		sSysFuncList=this;
		// The plane is claimed here before the UI is built, and again on each resume.
		HBMainSv.plane=PlaneType.SETTING_SYSTEM_FUNC;
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.settinglist);
        // Records the current orientation in HBMainSv.landscapeFlag before the rest of the setup.
        orientationChanged();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // 画面を消灯させない
        if(HBMainSv.displayLock==true)
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        items = new ArrayList<ArrayItemForList>();
        
            items.add(new ArrayItemForList(R.drawable.i_info,"プログラムバージョン表示"));
        
        items.add(new ArrayItemForList(R.drawable.i_pwd_setting,"ログインパスワード変更"));
        items.add(new ArrayItemForList(R.drawable.i_device_setting,"デバイス基本設定"));
        items.add(new ArrayItemForList(R.drawable.i_device_network,"デバイスネットワーク情報"));
        
        if(HBMainSv.support==true) {
            items.add(new ArrayItemForList(R.drawable.i_sound,"報知音設定"));
        }
        
        // カメラ機能付対応
        if(HBMainSv.cameraFunction){
        	items.add(new ArrayItemForList(R.drawable.i_camera_setting,"カメラ設定"));
        }
        
        if(HBMainSv.updateFunction) {
        	items.add(new ArrayItemForList(R.drawable.i_save,"MH0Xアップデート"));
        }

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
        lv.setOnItemSelectedListener(new OnItemSelectedListener() {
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
		
		HBMainSv.logd("SettingSystemFunction - onResume()");
		HBMainSv.setMailDelayUnderEditFlag(true);
		
		HBMainSv.plane=PlaneType.SETTING_SYSTEM_FUNC;
		
	}
	/**
	 * Dismisses the password dialog and drops the static reference, so the next
	 * showChgLoginPwdDialog call builds a fresh dialog bound to a live activity.
	 */
	@Override
	protected void onPause() {
		HBMainSv.clearAlartDialog();
		if(chgPwdDialog!=null) {
			if(chgPwdDialog.isShowing()) {
				chgPwdDialog.dismiss();
			}
			chgPwdDialog=null;
		}
		if(HBMainSv.plane==PlaneType.SETTING_SYSTEM_FUNC) {
			HBMainSv.plane=PlaneType.NONE;
		}
		super.onPause();//Call through to Activity.onPause()
		HBMainSv.logd("SettingSystemFunction - onPause()");
	}
	
	@Override
	protected void onStop() {
		HBMainSv.clearAlartDialog();
		if(chgPwdDialog!=null) {
			if(chgPwdDialog.isShowing()) {
				chgPwdDialog.dismiss();
			}
			chgPwdDialog=null;
		}
		if(HBMainSv.plane==PlaneType.SETTING_SYSTEM_FUNC) {
			HBMainSv.plane=PlaneType.NONE;
		}
		super.onStop();//Call through to Activity.onStop()
		HBMainSv.logd("SettingSystemFunction - onStop()");
	}
	
	/**
	 * Clears the password-dialog request flag so the request does not outlive this screen.
	 */
	private void goFinish() {
		HBMainSv.isChgLoginPwdDialogFlg=false;
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = true;
        // Unlike the parent menu, there is no ACTION_DOWN check, so any Back event returns to
        // SettingFuncList. altNumber is reset to 0 first.
        if(keyCode==KeyEvent.KEYCODE_BACK){
        	HBMainSv.altNumber=0;
    		Intent intent = new Intent(getApplicationContext(), jp.co.welmerel.hbmoni.SettingFuncList.class);
    		startActivity(intent);
    		goFinish();
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
        	ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
	//リスト選択時のインテント
	private void doSelection(int pos) {
		Intent intent;
		ArrayItemForList tmp = items.get(pos);
		switch (tmp.getIconResource()) {
		case R.drawable.i_info:
			// Sets only a shared code; no screen is started here.
			HBMainSv.altNumber=30;
			break;
		case R.drawable.i_pwd_setting:
			//ログインパスワード変更画面
			HBMainSv.isChgLoginPwdDialogFlg=true;break;
		case R.drawable.i_device_setting:
			//デバイス基本設定画面
			intent = new Intent(getApplicationContext(), jp.co.welmerel.hbmoni.set3_system.DeviceSetting.class);
			startActivity(intent);
			break;
		case R.drawable.i_sound:
			//報知音設定画面
			intent = new Intent(getApplicationContext(), jp.co.welmerel.hbmoni.set3_system.NotificationSetting.class);
			startActivity(intent);
			break;
		case R.drawable.i_camera_setting:
			//カメラ設定画面
			if(HBMainSv.cameraFunction){
				intent = new Intent(getApplicationContext(), jp.co.welmerel.hbmoni.set3_system.SettingCamera.class);
				startActivity(intent);
			}
			break;
		case R.drawable.i_device_network:
			//デバイスネットワーク情報画面
			intent = new Intent(getApplicationContext(), jp.co.welmerel.hbmoni.set3_system.DeviceNetworkInfo.class);
			startActivity(intent);
			break;
		case R.drawable.i_save:
			// The updater needs a live connection. It records the host IP, stops polling and
			// clears the setting flag before showing the file picker; without a connection, the NG
			// dialog is shown instead.
			if(HBMainSv.mh0xConnectionFlag == true) {
				HBMainSv.myIp = HBMainSv.getHostIP();
				HBMainSv.PollingTimerFlag=false;
				HBMainSv.ctrlMh0x.pollingStatus=CtrlMh0x.Polling.NONE;
				HBMainSv.isSettingFlag=false;
				selectFile();
			}else{
				showNGDialog(0);
			}
			break;
		}
	}
	
	/**
	 * Only code 0 fills in a title and message; any other code shows an empty, cancelable dialog.
	 */
	void showNGDialog(int e) {
		AlertDialog.Builder alt = new AlertDialog.Builder(this);
        switch(e) {
        case 0:
        	alt.setTitle("本体未接続　");
        	alt.setMessage("アプリを再起動してください　");
        	break;
        default:
        	break;
        }
        alt.setCancelable(true);
        AlertDialog alertDialog = alt.create();
        alertDialog.show();
	}
	
	/**
	 * Clears the previous selection, lists the update directory and shows either a picker or a
	 * one-line message dialog.
	 */
	public static File selectFile() {
		HBMainSv.selectedUpDateFile = null;
		int fileCount = 0;
		boolean isFile = false;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + HBMainSv.HbUpDateRoot;
        File dir = new File(path);
        // MH0x本体アップデータファイルパス配列
        final File[] files = dir.listFiles();	// ディレクトリ内にあるファイル取得
        String[] str_items;
        // listFiles returns null when the path is not a readable directory, giving three outcomes:
        // a list of files, an empty folder, or a bad path. Each outcome fills str_items.
        if(files != null) {
        	if(files.length > 0){
            	str_items = new String[files.length];
            	for(File file : files) {
            		str_items[fileCount] = file.getName();
            		fileCount++;
            		isFile = true;
            	}
        	}else{
        		str_items = new String[1];
        		str_items[0] = "バイナリファイルが見つかりません。";
        	}
		}else{
			str_items = new String[1];
    		str_items[0] = "ファイルパスが間違っています。";
		}
		// isFile becomes true only when at least one entry was listed, so the picker is never
		// shown with an empty list.
		if(isFile){
			new AlertDialog.Builder(sSysFuncList)
            .setTitle("本体アップデートファイルを選択")
            .setItems(str_items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// str_items and files have the same length here, so the bound only guards
                	// against an index beyond the listed entries.
                	if(which < files.length) {
                		HBMainSv.selectedUpDateFile = files[which];
                		HBMainSv.loadUpdateFile(HBMainSv.selectedUpDateFile);
                	}
             }
            }).show();
		}else{
			new AlertDialog.Builder(sSysFuncList)
			.setTitle(str_items[0])
			.show();
		}
        
        // The picker callback runs after this method has returned, so the value returned is the
        // one cleared at the top. The chosen file is stored and loaded inside the click callback
        // instead.
        return HBMainSv.selectedUpDateFile;
	}
	

	/**
	 * A single static dialog slot. The edit fields hold the views of the most recently built
	 * dialog, and its button callback reads them.
	 */
	public static Dialog chgPwdDialog=null;
	private EditText edit0;
	private EditText edit1;
	private EditText edit2;
	public void showChgLoginPwdDialog() {
		// A new dialog is built when none exists or the existing one is hidden; a dialog that is
		// already showing is left as it is.
		if(chgPwdDialog==null) {
			//If chgPasswordDialog is not prepared
		}
		else if(chgPwdDialog.isShowing()) {
			//If chgPasswordDialog is showing
			return;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		//ダイアログ作成
		final Dialog alt = new Dialog(this);
		// Ｐｗｄ（現在）
		TextView text0 = new TextView(this);
		text0.setText(" 現在のパスワード　　　");
		// Ｐｗｄ（新）
		TextView text1 = new TextView(this);
		text1.setText(" 新しいパスワード");
		// Ｐｗｄ（再）
		TextView text2 = new TextView(this);
		text2.setText(" 再入力");

		edit0 = new EditText(this);
		edit1 = new EditText(this);
		edit2 = new EditText(this);
		edit0.setWidth(20);
		edit1.setWidth(20);
		edit2.setWidth(20);
		edit0.setSingleLine();
		edit0.setTextSize(24);
		edit1.setSingleLine();
		edit1.setTextSize(24);
		edit2.setSingleLine();
		edit2.setTextSize(24);
		edit0.setText("");
		edit1.setText("");
		edit2.setText("");
		edit0.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		edit1.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		edit2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		InputFilter[] FilterArray = new InputFilter[1];
		// The length filter is shared by the new and re-entry fields, so both stop at 12
		// characters; the current-password field has no limit.
		FilterArray[0] = new InputFilter.LengthFilter(12);
		edit1.setFilters(FilterArray);
		edit2.setFilters(FilterArray);
		// With support on, the current-password field is disabled, and the button callback also
		// skips the current-password comparison.
		edit0.setEnabled(!HBMainSv.support);
		String tmp = "ログインパスワードの変更";
		// When the stored password equals this fixed value, it is prefilled as the current
		// password and the title asks the user to change it.
		if(HBMainSv.dbase.barrier.PassWord.equals("12345678")) {
			edit0.setText(HBMainSv.dbase.barrier.PassWord);
			tmp="ログインパスワードを変更して下さい";
		}
		alt.setTitle(tmp);
		layout.addView(text0);
		layout.addView(edit0);
		layout.addView(text1);
		layout.addView(edit1);
		layout.addView(text2);
		layout.addView(edit2);
		//確定ボタン
		Button button = new Button(this);
		button.setText("変更");
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String tmpPwd0 = edit0.getText().toString().trim();
				String tmpPwd1 = edit1.getText().toString().trim();
				String tmpPwd2 = edit2.getText().toString().trim();
				if(HBMainSv.support==true || tmpPwd0.equals(HBMainSv.dbase.barrier.PassWord)) {
					// The new password must match the re-entry after trimming and be at least 4
					// characters long. For example, "abc" typed twice fails the length check and
					// sets altNumber to 31.
					if(tmpPwd1.equals(tmpPwd2) == true && tmpPwd1.length()>=4){
						// The password is stored and saved before the connection check, so it
						// persists even when the device is not connected. That path closes the
						// screen, clearing the request flag, and returns.
						HBMainSv.dbase.barrier.PassWord = tmpPwd1;
						HBMainSv.dbase.barrier.saveProp(sSysFuncList);
						HBMainSv.logd("SettingFuncSystem - Password changed");
						if(HBMainSv.mh0xConnectionFlag!=true) {
							HBMainSv.loge("Connection Error on LoginPasswordChangeDialog");
							goFinish();
							//★本体未接続時
							return;
						}
						// Reconnects with the new password, waits 500 ms on the calling (UI)
						// thread, and then pushes the base settings page to the device.
						HBMainSv.selPwd=HBMainSv.dbase.barrier.PassWord;
						HBMainSv.ctrlMh0x.connectMh0xbyCMD(false);
						//0.5秒ウェイト
						try {
							Thread.sleep(500);
						} catch(Exception e) {}

						HBMainSv.setMh0xDbase(_SettingPage.PAGE_BASE);

						// The timeout is RESET_COMPLETE_TIMER multiplied by period, loaded just
						// before the main timer enters the owner-setting wait.
						HBMainSv.checktimer = HBMainSv.RESET_COMPLETE_TIMER * HBMainSv.period;
						HBMainSv.mainTimerState = _MainTimerState.MAIN_WAIT_SET_OWNER;
						HBMainSv.logd("goto MAIN_WAIT_SET_OWNER");
						HBMainSv.altNumber=9;
					}
					else {
						HBMainSv.altNumber=31;
					}

				}
				else {
					HBMainSv.altNumber=35;
				}

				// Reached on every outcome except the disconnected save, which already finished
				// the activity and returned.
				HBMainSv.isChgLoginPwdDialogFlg=false;
				alt.dismiss();
			}
		});
		layout.addView(button);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		alt.setContentView(scrollView);
		alt.setCancelable(true);
		// Back inside the dialog clears the request flag, dismisses the dialog and drops the
		// static reference, and returns true so the activity's own Back handling does not also
		// run.
		alt.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean ret=false;
				switch(keyCode) {
		        case KeyEvent.KEYCODE_BACK:
					HBMainSv.isChgLoginPwdDialogFlg=false;
					if(chgPwdDialog!=null) {
						if(chgPwdDialog.isShowing()) {
							chgPwdDialog.dismiss();
						}
					}
					chgPwdDialog=null;
					ret=true;
		        	break;
		        default:
		        	break;
				}
				return ret;
			}
		});


		chgPwdDialog = alt;
		chgPwdDialog.show();
	}
	
	public void orientationChanged() {
	    int orientation = getResources().getConfiguration().orientation;
	    // Orientations other than landscape or portrait leave landscapeFlag unchanged.
	    switch (orientation) {
	        case Configuration.ORIENTATION_LANDSCAPE:
	        	HBMainSv.landscapeFlag = true;
	            break;
	        case Configuration.ORIENTATION_PORTRAIT:
	        	HBMainSv.landscapeFlag = false;
	            break;
	    }
	}
}
