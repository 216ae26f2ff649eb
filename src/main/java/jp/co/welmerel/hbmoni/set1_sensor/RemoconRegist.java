/*
 * Edits one of the remote slots, HBMainSv.remoconRegNum, numbered 0 to 7 and shown 1-based. One
 * button saves the name and mail flag, and two buttons step between slots. Register sets bit 0x80
 * in barrier.specialBits, sends SET_REGIST_REMOTE through HBMainSv.ctrlMh0x and starts a countdown
 * with a progress dialog. Delete clears the slot and sends SET_DELETE_REMOTE. The static
 * setRemoconRegistDisp counts each call as one tick. It finishes a registration when ctrlMh0x
 * reports it done, fails it when the countdown runs out, and closes the screen a few ticks after a
 * result dialog appears.
 */
package jp.co.welmerel.hbmoni.set1_sensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import jp.co.welmerel.hbmoni.R;
import jp.co.welmerel.hbmoni.SettingFuncList;
import jp.co.welmerel.hbmoni.add.CtrlMh0x;
import jp.co.welmerel.hbmoni.service.HBMainSv;

//リモコンの登録を行う場合のPlaneです
//赤外線リモコンからみまもりホームセキュリティをコントロールするのに利用します
public class RemoconRegist extends Activity implements View.OnClickListener{
	/**
	 * Set in onCreate; isCountDown and setRemoconRegistDisp dereference it, so onCreate must run
	 * before either is called.
	 */
	public static RemoconRegist rRegist;
	private String[] data;
	private Button bt1,bt2,bt3;
	private CheckBox mChkBox;
	private EditText mNum;
	private EditText mPlace;
	private Spinner spinner;
	public AlertDialog alertDialog = null;
	/**
	 * Number of setRemoconRegistDisp calls a result dialog stays up before the screen closes.
	 */
	private static int dialogdisptime = 5;
	/**
	 * Number of ticks the registration waits for ctrlMh0x to report completion.
	 */
	private static int COUNTDOWN_TIME = 35; 
	/**
	 * Ticks left before the result dialog closes; zero means no dialog timer is running.
	 */
	private int dialogcnt = 0;
	private int mDownCount;
	/**
	 * True from the register click until success, timeout, cancel, delete or back.
	 */
	public boolean mCountDown = false;
	private ProgressDialog mDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		rRegist = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.remoconreg);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        if(HBMainSv.displayLock)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        mNum = (EditText)findViewById(R.id.EditText02);
        // The slot index is stored 0-based, so one is added for display.
        mNum.setText(String.valueOf(HBMainSv.remoconRegNum+1));
        
        mChkBox = (CheckBox)findViewById(R.id.CheckBox01);
        
        
        mPlace = (EditText)findViewById(R.id.EditText01);
        mPlace.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					String tmp = HBMainSv.dbase.remote.getRemoteName(HBMainSv.remoconRegNum);
					Button bt = (Button)findViewById(R.id.Button01);
					// On Done, the save button is enabled only when the typed name differs from
					// the stored one.
					if(mPlace.getText().toString().equals(tmp))
						bt.setEnabled(false);
					else
						bt.setEnabled(true);
					break;
				default:
					break;
				}
				return false;
			}
		});
        
        
        bt1 = (Button)findViewById(R.id.Button01);
        bt1.setOnClickListener(this);
        bt2 = (Button)findViewById(R.id.Button02);
        bt2.setOnClickListener(this);
        bt3 = (Button)findViewById(R.id.Button03);
        bt3.setOnClickListener(this);
        Button bt04 = (Button)findViewById(R.id.Button04);
        bt04.setOnClickListener(this);

        Button bt05 = (Button)findViewById(R.id.Button05);
        bt05.setOnClickListener(this);
        
        // Fills the screen from the current slot and sets which buttons are usable.
        setRemoconDialog(HBMainSv.remoconRegNum);
    }


	@Override
	protected void onResume() {
	    super.onResume();
		HBMainSv.logd("RemoconRegist - onResume()");
		HBMainSv.setMailDelayUnderEditFlag(true);

		//ダイアログflag、仕様表示flagより、現在画面をセットするflag
		HBMainSv.plane = HBMainSv.PlaneType.SET_REMOCON_REGIST;
	}

	@Override
	protected void onPause() {
		//ダイアログflag、仕様表示flagより、現在画面をセットするflag
		if(HBMainSv.plane == HBMainSv.PlaneType.SET_REMOCON_REGIST)
			HBMainSv.plane = HBMainSv.PlaneType.NONE;
		HBMainSv.clearAlartDialog();

	    super.onPause();
		HBMainSv.logd("RemoconRegist - onPause()");
	}

	@Override
	protected void onStop() {
		//ダイアログflag、仕様表示flagより、現在画面をセットするflag
		if(HBMainSv.plane == HBMainSv.PlaneType.SET_REMOCON_REGIST)
			HBMainSv.plane = HBMainSv.PlaneType.NONE;
	    HBMainSv.logd("RemoconRegist - onStop()");
	    super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// During a registration, back stops the countdown and closes the progress dialog but
			// stays on this screen.
			if(mCountDown){
				mDownCount = 0;
				mCountDown = false;
				mDialog.dismiss();
			}else{
				backToSetting();
			}
		}
		return true;
	}

	private void goFinish(){
		finish();
	}
	
	
	/**
	 * Clears the countdown before leaving so that no later tick acts on this screen.
	 */
	private void backToSetting(){
		HBMainSv.altNumber = 0;
		mDownCount = 0;
		mCountDown = false;
		Intent intent = new Intent(getApplicationContext(),SettingFuncList.class); 
		startActivity(intent);
		goFinish();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.Button01:
			//アプリケーションに登録する
			EditText et = (EditText) findViewById(R.id.EditText01);
			// Stores the name and mail flag for the current slot and saves them; the remote ID is
			// not changed.
			HBMainSv.dbase.remote.setRemoteName(HBMainSv.remoconRegNum, et.getText().toString());
			if(mChkBox.isChecked()){ 
				HBMainSv.dbase.remote.mail[HBMainSv.remoconRegNum] = true;
			} else {
				HBMainSv.dbase.remote.mail[HBMainSv.remoconRegNum] = false;
			}
			HBMainSv.dbase.remote.saveProp(this);
			break;
		case R.id.Button02:
			//リモコン登録はMH0Xにコマンドを発行する
			HBMainSv.dbase.barrier.specialBits |= 0x80;
			// The bit just set is cleared again by cancelRegistMode on success, timeout or cancel.
			HBMainSv.ctrlMh0x.setMh0x(HBMainSv.selNode,CtrlMh0x.CmdType.SET_REGIST_REMOTE, HBMainSv.remoconRegNum, mChkBox.isChecked(), null);
			//リモコン登録開始
			mDownCount = COUNTDOWN_TIME;
            mDialog = new ProgressDialog(this); 
            mDialog.setTitle("リモコン登録実行中"); 
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
            mDialog.setIndeterminate(false); 
            mDialog.setCancelable(true); 
            // Cancelling the dialog with back also ends the registration through cancelRegistMode.
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	cancelRegistMode();
                }
            });
            mDialog.show(); 
            // Set last, after the command is sent and the dialog is shown; ticks count down only
            // while HBMainSv.mh0xConnectionFlag is also true.
            mCountDown = true;
			break;
		case R.id.Button04:
			// Stops at slot 0; pressing at the end still refreshes the screen.
			if(HBMainSv.remoconRegNum > 0)
				HBMainSv.remoconRegNum--;
			setRemoconDialog(HBMainSv.remoconRegNum);
			break;
		case R.id.Button05:
			// Stops at slot 7, the last of the eight slots.
			if(HBMainSv.remoconRegNum < 7)
				HBMainSv.remoconRegNum++;
			setRemoconDialog(HBMainSv.remoconRegNum);
			break;
		case R.id.Button03:
			//登録削除はMH0Xにコマンドを発行する
			HBMainSv.dbase.remote.ID[HBMainSv.remoconRegNum] = -1;
			// The slot is cleared and saved locally before the delete command goes out; an ID
			// below zero is what setRemoconDialog reads as unregistered.
			HBMainSv.dbase.remote.mail[HBMainSv.remoconRegNum] = false;
			HBMainSv.dbase.remote.name[HBMainSv.remoconRegNum] = "";
			EditText et0 = (EditText) findViewById(R.id.EditText01);
			et0.setText("");
			setRemoconDialog(HBMainSv.remoconRegNum);

			HBMainSv.dbase.remote.saveProp(this);

			// Ends any registration countdown that is still running.
			mDownCount = 0;
			mCountDown = false;
			HBMainSv.ctrlMh0x.setMh0x(HBMainSv.selNode,CtrlMh0x.CmdType.SET_DELETE_REMOTE, HBMainSv.remoconRegNum, null, null);
			break;
		default:
			break;
		}
	}

	private void cancelRegistMode() {
		mDownCount = 0;
		mCountDown = false;
		// Clears only bit 0x80 and leaves the other bits as they are.
		HBMainSv.dbase.barrier.specialBits &= ~0x80;
	}
	
	/**
	 * True means an empty slot, where only register is enabled; false means a registered slot,
	 * where save and delete are enabled and register is disabled.
	 */
	private void setRemoconRegist(boolean fl) {
		if(fl) {
			bt1.setEnabled(false);
			bt2.setEnabled(true);
			bt3.setEnabled(false);
		}
		else {
			bt1.setEnabled(true);
			bt2.setEnabled(false);
			bt3.setEnabled(true);
		}
	} 
	
	/**
	 * Also writes idx back to HBMainSv.remoconRegNum. A slot with ID -1 gets
	 * setRemoconRegist(true), and any ID of zero or more gets false.
	 */
	private void setRemoconDialog(int idx) {
		HBMainSv.remoconRegNum = idx;
		mNum.setText(String.valueOf(HBMainSv.remoconRegNum+1));
		mPlace.setText(HBMainSv.dbase.remote.name[idx]);
		
		if(HBMainSv.dbase.remote.mail[idx]) {
			mChkBox.setChecked(true);
		}
		else {
			mChkBox.setChecked(false);
		}
		
		if(HBMainSv.dbase.remote.ID[idx] >= 0) {
			setRemoconRegist(false);
		}
		else {
			setRemoconRegist(true);
		}
	}
	
	
	//Remocon登録動作中かを返す
	public static boolean isCountDown() {
		return rRegist.mCountDown;
	}
	
	/**
	 * Does nothing unless this screen set HBMainSv.plane in onResume and onPause or onStop has not
	 * cleared it yet.
	 */
	public static void setRemoconRegistDisp() {
		//最初にダイアログとタイマーのチェックを行う
		if(HBMainSv.plane == HBMainSv.PlaneType.SET_REMOCON_REGIST) {
			
			//ダイアログのタイマー非同期処理を行う
			if(rRegist.dialogcnt > 0) {
				// dispDialog sets this counter to 5, so the fifth call after a result dialog
				// closes it and returns to the settings list.
				rRegist.dialogcnt--;
				if (rRegist.dialogcnt == 0) {
					rRegist.dispOffDialog();
					//Finishする
					rRegist.backToSetting();
				}	
			}
			
			if(HBMainSv.mh0xConnectionFlag && rRegist.mCountDown) {
				// Each call uses one tick, so an unanswered registration fails after 35 connected
				// calls.
				if(rRegist.mDownCount > 0) {
					rRegist.mDownCount--;
					if(HBMainSv.ctrlMh0x.isMh0xRegistDone()) {
						int selIdx = HBMainSv.remoconRegNum;
						//リモコンIDが以前に登録されていた場合は以前のデータを初期化する
						if(HBMainSv.dbase.remote.chkRemoteID(HBMainSv.ctrlMh0x.getSetRemoteID()) == true) {
							int regNum = HBMainSv.dbase.remote.getRemoteNum(HBMainSv.ctrlMh0x.getSetRemoteID());
							HBMainSv.dbase.remote.ID[regNum] = -1;
							HBMainSv.dbase.remote.name[regNum] = "";
							HBMainSv.dbase.remote.mail[regNum] = false;
						}
						int newNum = HBMainSv.ctrlMh0x.getSetRemoteID();
						HBMainSv.dbase.remote.ID[HBMainSv.remoconRegNum] = newNum;
						HBMainSv.dbase.remote.setLastID(newNum);
						HBMainSv.dbase.remote.name[selIdx] = rRegist.mPlace.getText().toString();
						if(rRegist.mChkBox.isChecked()) {
							HBMainSv.dbase.remote.mail[selIdx] = true;
						}
						else {
							HBMainSv.dbase.remote.mail[selIdx] = false;
						}
						
						// Only the default branch exists, so every version of the MH01 takes the
						// same path.
						switch(HBMainSv.versionOfMH01) {
						default:
							HBMainSv.dbase.remote.saveProp(rRegist);
							rRegist.mDialog.dismiss();
							rRegist.cancelRegistMode();
							rRegist.dispDialog("リモコンの登録が完了しました。");
							rRegist.setRemoconDialog(selIdx);
							HBMainSv.setRemoteName(selIdx);
							break;
							
						}
					}else if(rRegist.mDownCount > 0){
						// The progress value follows the ticks left.
						rRegist.mDialog.setProgress(rRegist.mDownCount);
					}
					else {
						// Reached when this tick brought mDownCount to zero without completion.
						rRegist.mDialog.dismiss();
						rRegist.cancelRegistMode();
						rRegist.dispDialog("登録が出来ませんでした。\n再度登録を行ってください。");
					}
				}
			} 
			else if(HBMainSv.ctrlMh0x.isMh0xDeleteDone()) {
				int remoNum = HBMainSv.ctrlMh0x.getSetRemoteID();
				rRegist.dispDialog("リモコンの削除が完了しました。");
				rRegist.setRemoconDialog(remoNum);
				CtrlMh0x.DeleteDoneFl = false;
				HBMainSv.setRemoteName(remoNum);
			}
		}
	}
	
	/**
	 * Shows msg in the custom layout and starts the dialogdisptime countdown that
	 * setRemoconRegistDisp uses to close the dialog and the screen.
	 */
	private void dispDialog(String msg) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // R.layout.dialog_layoutはダイアログ用のレイアウト設定ファイルです.
        View layout = inflater.inflate(R.layout.dialog_layout, (ViewGroup)findViewById(R.id.dialog_layout_root));
        // 文字列を設定する
        TextView text = (TextView)layout.findViewById(R.id.ToastTextView01);
        text.setText(msg);
        // AlertDialogを作成する
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
        alertDialog = builder.create();
        alertDialog.show();
        dialogcnt = dialogdisptime;
    }
	
	private void dispOffDialog() {
		if(alertDialog != null)
			alertDialog.dismiss();
	}
}
