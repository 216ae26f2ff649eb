/*
 * Edits the remote-mail settings: the command string and the aikotoba text are loaded from
 * HBMainSv.dbase.mail into two fields and written back by saveRemoteItem when either button is
 * pressed. After saving, the screen either returns to the settings list or starts a mail receive
 * test. While this screen is in front, onResume marks it in HBMainSv.plane and raises the
 * mail-delay edit flag; onPause and onStop clear plane only if it still names this screen.
 */
package jp.co.welmerel.hbmoni.set2_mail;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.welmerel.hbmoni.R;
import jp.co.welmerel.hbmoni.SettingFuncList;
import jp.co.welmerel.hbmoni.service.HBMainSv;

public class Remote extends Activity implements OnClickListener {

    /**
     * Set in onCreate to the latest instance and not cleared when the activity finishes.
     */
    public static Remote remote;
    
    private Toast toast;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルなし
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.remote);

        // 音量Control
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ディスプレイロック
        if (HBMainSv.displayLock == true) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);            	
        }
        
        remote = this;

        EditText ev = (EditText)findViewById(R.id.EditText01);
        // Only slot 0 of mailCmdStr is shown; slot 1 is overwritten with an empty string on every
        // save.
        ev.setText(HBMainSv.dbase.mail.mailCmdStr[0]);

        ev = (EditText)findViewById(R.id.EditText03);
        ev.setText(HBMainSv.dbase.mail.mailAikotoba);
		        
        Button bt = (Button)findViewById(R.id.Button01);
        bt.setOnClickListener(this);

        bt = (Button)findViewById(R.id.Button02);
        bt.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HBMainSv.logd("Remote - onResume()");
        // Set to true while this screen is in front; within this class only the Button02 test path
        // sets it back to false.
        HBMainSv.setMailDelayUnderEditFlag(true);
        HBMainSv.plane = HBMainSv.PlaneType.SET2_REMOTE;
    }

    @Override
    protected void onPause() {
        // Cleared only when it still names this screen, so a screen that has already claimed plane
        // in its own onResume keeps it.
        if (HBMainSv.plane == HBMainSv.PlaneType.SET2_REMOTE) {
            HBMainSv.plane = HBMainSv.PlaneType.NONE;
        }
    	HBMainSv.clearAlartDialog();
    	super.onPause();
        HBMainSv.logd("Remote - onPause()");
    }
    
    @Override
    protected void onStop() {
    	if (HBMainSv.plane == HBMainSv.PlaneType.SET2_REMOTE) {
            HBMainSv.plane = HBMainSv.PlaneType.NONE;
        }
    	super.onStop();
        HBMainSv.logd("Remote - onStop()");
    }

    //キーダウン
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to the settings list instead of the default finish, Menu keeps default
        // handling, and every other key is consumed by returning true.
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

    private void backToSetting() {
        // Resets the alert number, for example the 15 left by a failed test check, before opening
        // SettingFuncList and finishing this activity.
        HBMainSv.altNumber = 0;

        Intent intent = new Intent(getApplicationContext(), SettingFuncList.class);
        startActivity(intent);

        // 自分を終了
        goFinish();
    }
    
    // キーアップ
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes every key-up, so no default key-up action runs.
        return true;
    }

    @Override
    public void onClick(View v) {

    	switch (v.getId()) {
	        // Save: stores the fields, requests the remote-sensor page update through
	        // setMh0xDbase, then leaves the screen.
	        case R.id.Button01: {
	        	// 入力内容を保存
	            saveRemoteItem();    			
	            // 設定ＭＨ xDBase
	            HBMainSv.setMh0xDbase(HBMainSv._SettingPage.PAGE_SENSOR_REMOTE);
	        	backToSetting();
	        	break;
	        }
	        // Test: the fields are saved first so the account and parameter checks see the new
	        // text; the screen stays open in both outcomes.
	        case R.id.Button02: {
	        	// 入力内容を保存
	        	saveRemoteItem();    		   
	        	
	        	// 宛先が設定されているか、ﾊﾟﾗﾒｰﾀはOKか
	        	if (HBMainSv.main.checkMailAcount() && HBMainSv.main.mail.checkParameter(false)) {
	    			// メール受信テストを開始
	    			HBMainSv.mailRecTest = true;
	    	    	HBMainSv.mailRemoteState = HBMainSv.MailState.NONE;
	    	    	// Lowers the flag that onResume raised, together with the test flags set just
	    	    	// above.
	    	    	HBMainSv.setMailDelayUnderEditFlag(false);
	        	}
	        	else {
	                //メールアドレス設定不正の警告アラーム
	        		HBMainSv.altNumber = 15;
	        	}
	        	break;
	        }
    	}
    }
    
    // リモートメール設定登録
    private void saveRemoteItem() {
        // Copies the text as typed, with no trimming or validation, so an empty command is stored
        // as an empty string; only the dbase fields are assigned here and no saveProp is called.
        EditText ev = (EditText)findViewById(R.id.EditText01);
        String cmd = ev.getText().toString();   	
    	HBMainSv.dbase.mail.mailCmdStr[0] = cmd;
    	// 単なるCmd文字のみとする
    	HBMainSv.dbase.mail.mailCmdStr[1] = "";

        ev = (EditText)findViewById(R.id.EditText03);
    	HBMainSv.dbase.mail.mailAikotoba = ev.getText().toString();      
    }

}
