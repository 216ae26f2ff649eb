/*
 * Edits the mail account settings: address, user ID, password, POP and SMTP server names, the IMAP
 * choice and SMTP authentication. onCreate fills the fields from HBMainSv.dbase.mail and decrypts
 * the stored password. The Button01 handler writes the fields back with the password encrypted,
 * saves them with saveProp, calls setMh0xDbase and returns to settings. A checkbox switches the
 * password field between masked and plain by changing its input type.
 */
package jp.co.welmerel.hbmoni.set2_mail;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import jp.co.welmerel.hbmoni.R;
import jp.co.welmerel.hbmoni.SettingFuncList;
import jp.co.welmerel.hbmoni.service.HBMainSv;

public class Acount extends Activity implements View.OnClickListener {

	// Activityクラスのメソッド。このActivityが最初に起動される時に起動されます。
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The soft keyboard stays hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.acount);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		if (HBMainSv.displayLock) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// The show-password box starts unchecked, matching the masked input type set on the field
		// below.
		CheckBox cb = (CheckBox) findViewById(R.id.CheckBoxPassWdVisible);
		cb.setChecked(false);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText et = (EditText) findViewById(R.id.EditText03);
				if (isChecked) {
					setPasswordVisible(et);
				} else {
					setPasswordInVisible(et);
				}
			}
		});
		Button bt = (Button) findViewById(R.id.Button01);
		bt.setOnClickListener(this);
		EditText et = (EditText) findViewById(R.id.EditText01);
		et.setText(HBMainSv.dbase.mail.MailAddress);
		EditText et1 = (EditText) findViewById(R.id.EditText02);
		et1.setText(HBMainSv.dbase.mail.UserID);
		EditText et2 = (EditText) findViewById(R.id.EditText03);
		// The field is masked before the decrypted password is put into it.
		setPasswordInVisible(et2);
		et2.setText(HBMainSv.getPassWordDecrypt(HBMainSv.dbase.mail.PassWord));
		EditText et3 = (EditText) findViewById(R.id.EditText04);
		et3.setText(HBMainSv.dbase.mail.popSvName);
		EditText et4 = (EditText) findViewById(R.id.EditText05);
		et4.setText(HBMainSv.dbase.mail.smtpSvName);
		RadioButton rb = (RadioButton) findViewById(R.id.RadioButton02);
		// RadioButton02 checked stands for IMAP; the other choice is left to the layout's radio
		// group.
		rb.setChecked(HBMainSv.dbase.mail.imapFlag);
		CheckBox cb1 = (CheckBox) findViewById(R.id.CheckBox01);
		cb1.setChecked(HBMainSv.dbase.mail.smtpAuthFlag);
		// When no SMTP server name is stored, the authentication box starts checked, overriding
		// the stored smtpAuthFlag.
		if (et4.length() < 1) cb1.setChecked(true);
	}

	// Activityクラスのメソッド。このActivityが再開される時に起動されます。
	@Override
	protected void onResume() {
		super.onResume();
		HBMainSv.logd("Acount - onResume()");
		HBMainSv.setMailDelayUnderEditFlag(true);
		HBMainSv.plane = HBMainSv.PlaneType.SET2_ACOUNT;
	}

	// アプリ停止時
	@Override
	protected void onPause() {
		// The plane is cleared only if it still names this screen.
		if (HBMainSv.plane == HBMainSv.PlaneType.SET2_ACOUNT) HBMainSv.plane = HBMainSv.PlaneType.NONE;
		HBMainSv.clearAlartDialog();
		super.onPause();
		HBMainSv.logd("Acount - onPause()");
	}

	@Override
	protected void onStop() {
		if (HBMainSv.plane == HBMainSv.PlaneType.SET2_ACOUNT) HBMainSv.plane = HBMainSv.PlaneType.NONE;
		super.onStop();
		HBMainSv.logd("Acount - onStop()");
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
				EditText ev = (EditText) findViewById(R.id.EditText01);
				HBMainSv.dbase.mail.MailAddress = ev.getText().toString();
				EditText ev1 = (EditText) findViewById(R.id.EditText02);
				HBMainSv.dbase.mail.UserID = ev1.getText().toString();
				EditText ev2 = (EditText) findViewById(R.id.EditText03);
				// The password is stored through getPassWordEncrypt, the reverse of the decrypt
				// call in onCreate.
				HBMainSv.dbase.mail.PassWord = HBMainSv.getPassWordEncrypt(ev2.getText().toString());
				EditText ev3 = (EditText) findViewById(R.id.EditText04);
				HBMainSv.dbase.mail.popSvName = ev3.getText().toString();
				EditText ev4 = (EditText) findViewById(R.id.EditText05);
				HBMainSv.dbase.mail.smtpSvName = ev4.getText().toString();
				RadioButton rb = (RadioButton) findViewById(R.id.RadioButton02);
				HBMainSv.dbase.mail.imapFlag = rb.isChecked();
				CheckBox cb = (CheckBox) findViewById(R.id.CheckBox01);
				HBMainSv.dbase.mail.smtpAuthFlag = cb.isChecked();
				// Settings are saved before setMh0xDbase is called and the screen is left.
				HBMainSv.dbase.mail.saveProp(Acount.this);
				HBMainSv.setMh0xDbase(HBMainSv._SettingPage.PAGE_SENSOR_REMOTE);
				backToSetting();
				break;

			default:
				break;
		}
	}

	/**
	 * The email-address variation lets the characters show, and NO_SUGGESTIONS keeps the keyboard
	 * from offering suggestions for the text.
	 */
	private void setPasswordVisible(EditText et) {
		int tmp = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		et.setInputType(tmp);
		HBMainSv.logd("setPasswordVisible InputType=" + et.getInputType());
	}

	/**
	 * The password variation masks the typed characters.
	 */
	private void setPasswordInVisible(EditText et) {
		int tmp = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		et.setInputType(tmp);
		HBMainSv.logd("setPasswordInVisible InputType=" +  et.getInputType());
	}

}
