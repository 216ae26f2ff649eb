/*
 * Edits the five mail recipient addresses and their per-address radio buttons. onCreate reads the
 * screen orientation, hides the layout groups meant for the other orientation, and loads mailTo
 * and mailToHtml from HBMainSv.dbase.mail. Both buttons first call saveMemberItem, which stores
 * the addresses, sets the active flags and saves. Button01 then calls setMh0xDbase and returns to
 * settings. Button02 calls setMh0xMailTxTest when checkParameter passes and ctrlMh0x exists, and
 * sets altNumber to 17 or 19.
 */
package jp.co.welmerel.hbmoni.set2_mail;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import jp.co.welmerel.hbmoni.R;
import jp.co.welmerel.hbmoni.SettingFuncList;
import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;

public class Member extends Activity implements View.OnClickListener {

	private Toast toast;
	/**
	 * Static reference to the running instance, assigned in onCreate.
	 */
	public static Member member;

	// Activityクラスのメソッド。このActivityが最初に起動される時に起動されます。
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.member);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		if (HBMainSv.displayLock) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		member = this;
		
		// Must run before the branch below, because it sets the landscapeFlag that the branch
		// reads.
		orientationChanged();
		// Landscape hides the EN and FT groups; portrait hides the numbered EN1–EN5 and FT1–FT5
		// groups.
		if (HBMainSv.landscapeFlag) {
			LinearLayout lot = (LinearLayout) findViewById(R.id.LinearLayoutEN);
			lot.setVisibility(View.GONE);
			LinearLayout lot1 = (LinearLayout) findViewById(R.id.LinearLayoutFT);
			lot1.setVisibility(View.GONE);
		} else {
			LinearLayout lot = (LinearLayout) findViewById(R.id.LinearLayoutEN1);
			lot.setVisibility(View.GONE);
			LinearLayout lot1 = (LinearLayout) findViewById(R.id.LinearLayoutFT1);
			lot1.setVisibility(View.GONE);
			LinearLayout lot2 = (LinearLayout) findViewById(R.id.LinearLayoutEN2);
			lot2.setVisibility(View.GONE);
			LinearLayout lot3 = (LinearLayout) findViewById(R.id.LinearLayoutFT2);
			lot3.setVisibility(View.GONE);
			LinearLayout lot4 = (LinearLayout) findViewById(R.id.LinearLayoutEN3);
			lot4.setVisibility(View.GONE);
			LinearLayout lot5 = (LinearLayout) findViewById(R.id.LinearLayoutFT3);
			lot5.setVisibility(View.GONE);
			LinearLayout lot6 = (LinearLayout) findViewById(R.id.LinearLayoutEN4);
			lot6.setVisibility(View.GONE);
			LinearLayout lot7 = (LinearLayout) findViewById(R.id.LinearLayoutFT4);
			lot7.setVisibility(View.GONE);
			LinearLayout lot8 = (LinearLayout) findViewById(R.id.LinearLayoutEN5);
			lot8.setVisibility(View.GONE);
			LinearLayout lot9 = (LinearLayout) findViewById(R.id.LinearLayoutFT5);
			lot9.setVisibility(View.GONE);
		}
		EditText ev = (EditText) findViewById(R.id.EditText01);
		// mailTo entries 0 to 4 go into EditText01 to EditText05 in order.
		ev.setText(HBMainSv.dbase.mail.mailTo[0]);
		EditText ev1 = (EditText) findViewById(R.id.EditText02);
		ev1.setText(HBMainSv.dbase.mail.mailTo[1]);
		EditText ev2 = (EditText) findViewById(R.id.EditText03);
		ev2.setText(HBMainSv.dbase.mail.mailTo[2]);
		EditText ev3 = (EditText) findViewById(R.id.EditText04);
		ev3.setText(HBMainSv.dbase.mail.mailTo[3]);
		EditText ev4 = (EditText) findViewById(R.id.EditText05);
		ev4.setText(HBMainSv.dbase.mail.mailTo[4]);
		
		// RadioButton02, 04, 06, 08 and 10 show mailToHtml entries 0 to 4.
		RadioButton rb = (RadioButton) findViewById(R.id.RadioButton02);
		rb.setChecked(HBMainSv.dbase.mail.mailToHtml[0]);
		RadioButton rb1 = (RadioButton) findViewById(R.id.RadioButton04);
		rb1.setChecked(HBMainSv.dbase.mail.mailToHtml[1]);
		RadioButton rb2 = (RadioButton) findViewById(R.id.RadioButton06);
		rb2.setChecked(HBMainSv.dbase.mail.mailToHtml[2]);
		RadioButton rb3 = (RadioButton) findViewById(R.id.RadioButton08);
		rb3.setChecked(HBMainSv.dbase.mail.mailToHtml[3]);
		RadioButton rb4 = (RadioButton) findViewById(R.id.RadioButton10);
		rb4.setChecked(HBMainSv.dbase.mail.mailToHtml[4]);
		
		Button bt = (Button) findViewById(R.id.Button01);
		bt.setOnClickListener(this);
		Button bt1 = (Button) findViewById(R.id.Button02);
		bt1.setOnClickListener(this);
	}
	
	public void orientationChanged() {
		// 現在の画面の向きを取得
		final Configuration c = getResources().getConfiguration();
		// An orientation that is neither portrait nor landscape leaves landscapeFlag unchanged.
		switch (c.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				// 縦になっているときの処理
				HBMainSv.landscapeFlag = false;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				// 横になっているときの処理
				HBMainSv.landscapeFlag = true;
				break;
		}
	}

	// Activityクラスのメソッド。このActivityが再開される時に起動されます。
	@Override
	protected void onResume() {
		super.onResume();
		HBMainSv.logd("Member onResume()");
		HBMainSv.setMailDelayUnderEditFlag(true);
		HBMainSv.plane = HBMainSv.PlaneType.SET2_MEMBER;
	}

	// アプリ停止時
	@Override
	protected void onPause() {
		// The plane is cleared only if it still names this screen.
		if (HBMainSv.plane == HBMainSv.PlaneType.SET2_MEMBER) HBMainSv.plane = HBMainSv.PlaneType.NONE;
		HBMainSv.clearAlartDialog();
		super.onPause();
		HBMainSv.logd("Member - onPause()");
	}

	@Override
	protected  void onStop() {
		if (HBMainSv.plane == HBMainSv.PlaneType.SET2_MEMBER) HBMainSv.plane = HBMainSv.PlaneType.NONE;
		super.onStop();
		HBMainSv.logd("Member - onStop()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves via backToSetting, Menu goes to the default handling, and every other key is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToSetting();
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	// アプリ終了処理
	private void goFinish() {
		this.finish();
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

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.Button01:
			saveMemberItem();
			HBMainSv.setMh0xDbase(HBMainSv._SettingPage.PAGE_SENSOR_REMOTE);
			backToSetting();
			break;
		// The entries are saved first, so they are stored even when the check fails; the screen
		// stays open in every branch.
		case R.id.Button02:
			saveMemberItem();
			if (HBMainSv.main.mail.checkParameter(true)) {
				if (HBMainSv.ctrlMh0x != null){
					HBMainSv.ctrlMh0x.setMh0xMailTxTest(HBMainSv.selNode);
					HBMainSv.altNumber = 17;
					// Once the send is started, checkCount is loaded with checkTimeoutMax.
					HBMainSv.checkCount = HBMainSv.checkTimeoutMax;
					break;
				} else {
					HBMainSv.altNumber = 19;
					break;
				}
			} else {
				HBMainSv.altNumber = 19;
				break;
			}

		default:
			break;
		}
	}

	private void saveMemberItem() {
		EditText ev = (EditText) findViewById(R.id.EditText01);
		HBMainSv.dbase.mail.mailTo[0] = ev.getText().toString();
		EditText ev1 = (EditText) findViewById(R.id.EditText02);
		HBMainSv.dbase.mail.mailTo[1] = ev1.getText().toString();
		EditText ev2 = (EditText) findViewById(R.id.EditText03);
		HBMainSv.dbase.mail.mailTo[2] = ev2.getText().toString();
		EditText ev3 = (EditText) findViewById(R.id.EditText04);
		HBMainSv.dbase.mail.mailTo[3] = ev3.getText().toString();
		EditText ev4 = (EditText) findViewById(R.id.EditText05);
		HBMainSv.dbase.mail.mailTo[4] = ev4.getText().toString();
		
		for (int i = 0; i < DBase.mailToMax; i++) {
			// An address counts as active only if "@" occurs after the first character: "a@b" is
			// active, while "@b" and "" are not, because indexOf returns 0 or -1 for them.
			if (HBMainSv.dbase.mail.mailTo[i].length() > 0 && HBMainSv.dbase.mail.mailTo[i].indexOf("@") > 0) {
				HBMainSv.dbase.mail.ActiveMailTo[i] = true;
				HBMainSv.dbase.mail.ActiveMailFrom[i] = true;
			} else {
				HBMainSv.dbase.mail.ActiveMailTo[i] = false;
				HBMainSv.dbase.mail.ActiveMailFrom[i] = false;
			}
			// ActiveWarnMailTo is set true for every slot, whatever its address.
			HBMainSv.dbase.mail.ActiveWarnMailTo[i] = true;
		}
		
		// Every mailToHtml entry is set to false before saving; the radio buttons are not read
		// back.
		for (int j = 0; j < DBase.mailToMax; j++) HBMainSv.dbase.mail.mailToHtml[j] = false;
		HBMainSv.dbase.mail.saveProp(Member.this);
	}
}
