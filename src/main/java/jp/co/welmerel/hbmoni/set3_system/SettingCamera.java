/*
 * Shows and edits the camera connection settings in HBMainSv.dbase.camera: model, host, port, user
 * and password. onCreate fills the fields from the stored values and preselects the stored model
 * in the spinner. Model choices are written into camera at once by the spinner listener. The four
 * text fields are copied only when Button01 is pressed, which then saves, stops the running camera
 * and returns to SettingFuncList. The back key returns to that list without copying the text
 * fields. A checkbox switches the password field between masked and plain text.
 */
package jp.co.welmerel.hbmoni.set3_system;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import jp.co.welmerel.hbmoni.R;
import jp.co.welmerel.hbmoni.SettingFuncList;
import jp.co.welmerel.hbmoni.service.HBMainSv;

public class SettingCamera extends Activity implements View.OnClickListener{

    /**
     * These entries fill the spinner, and the stored model string is matched against them.
     */
    private String[] model = { "CT-TX04F/CS-W04G", "CS-W05N"};

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (HBMainSv.displayLock) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        TextView tv = (TextView)findViewById(R.id.TextView02);

        // The label size depends on the screen height: 800 px gives 24, and 480 px gives 10.
        if (metrics.heightPixels > 500) tv.setTextSize(24);
        else tv.setTextSize(10);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.camera_model, model);
        Spinner spinner = (Spinner)findViewById(R.id.Spinner01);
        arrayAdapter.setDropDownViewResource(R.layout.camera_model_dropdown);
        spinner.setAdapter(arrayAdapter);

        int i = 0;
        int tmpNum = spinner.getCount();
        String tmpModel = HBMainSv.dbase.camera.getModel();
        // An empty stored model skips the search and leaves the spinner at position 0.
        if(tmpModel.length()!=0){
            // Each position is selected in turn until the item equals the stored model. If nothing
            // matches, the loop ends with the last entry selected.
            for (i=0;i<tmpNum;i++){
                spinner.setSelection(i);
                if(tmpModel.equals(spinner.getSelectedItem())){
                    break;
                }
            }
        }
        // Registered after the preselection loop. Every selection it receives writes the model
        // into camera without waiting for Button01, but only Button01 calls saveProp.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id){
                Spinner spinner = (Spinner)parent;
                String item = (String)spinner.getSelectedItem();
                HBMainSv.logd("SettingCamera - onItemSelected() "+item+" pos="+position);
                HBMainSv.dbase.camera.setModel(item);
            }

            public void onNothingSelected(AdapterView<?> nsp){
                // 未選択
            }
        });

        EditText et = (EditText)findViewById(R.id.EditText01);
        et.setText(HBMainSv.dbase.camera.getHost());

        EditText et1 = (EditText)findViewById(R.id.EditText02);
        et1.setText(HBMainSv.dbase.camera.getPort());

        EditText et2 = (EditText)findViewById(R.id.EditText03);
        et2.setText(HBMainSv.dbase.camera.getUser());

        EditText et3 = (EditText)findViewById(R.id.EditText04);
        // The field is masked before the password is filled in, matching the unchecked box set
        // below.
        setPasswordInVisible(et3);
        et3.setText(HBMainSv.dbase.camera.getPassword());

        // パスワードの表示・非表示
        CheckBox cb = (CheckBox)findViewById(R.id.CheckBoxPassWdVisible);
        cb.setChecked(false);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field is looked up again because the listener does not capture et3.
                EditText et = (EditText)findViewById(R.id.EditText04);
                if ( isChecked ){ // パスワード表示
                    setPasswordVisible(et);
                }else{ // パスワード非表示
                    setPasswordInVisible(et);
                }
            }
        });

        Button bt01 = (Button)findViewById(R.id.Button01);
        bt01.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HBMainSv.logd("SettingCamera onResume()");
        HBMainSv.setMailDelayUnderEditFlag(true);
        HBMainSv.plane = HBMainSv.PlaneType.CAMERA_SET;
    }

    @Override
    protected void onStop() {
        // Another screen's onResume runs before this onStop, so a plane it already set is not
        // overwritten.
        if (HBMainSv.plane == HBMainSv.PlaneType.CAMERA_SET) {
            HBMainSv.plane = HBMainSv.PlaneType.NONE;
        }

        HBMainSv.logd("SettingCamera onStop()");
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Leaving by back discards edits in the text fields; the model held in memory keeps
            // any spinner change.
            backToSetting();
        }
        // Every key is consumed, MENU included.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        return true;
    }

    public void onClick(View v) {
        switch(v.getId()) {

            case R.id.Button01: // 設定ボタン押下
            {
                EditText et = (EditText)findViewById(R.id.EditText01);
                // The values are copied as typed, with no checks on format or range, and an empty
                // field stores an empty string.
                HBMainSv.dbase.camera.setHost(et.getText().toString());

                EditText et1 = (EditText)findViewById(R.id.EditText02);
                HBMainSv.dbase.camera.setPort(et1.getText().toString());

                EditText et2 = (EditText)findViewById(R.id.EditText03);
                HBMainSv.dbase.camera.setUser(et2.getText().toString());

                EditText et3 = (EditText)findViewById(R.id.EditText04);
                HBMainSv.dbase.camera.setPassword(et3.getText().toString());

                // Saved after all four setters so the stored properties include them. The camera
                // is then stopped while it runs with the old settings.
                HBMainSv.dbase.camera.saveProp(this);
                HBMainSv.camera.stopCamera();

                backToSetting();
                break;
            }
            default:
                break;
        }
    }

    //----------------------------------------------------------------------------
    // パスワードを表示状態にする
    //----------------------------------------------------------------------------
    private void setPasswordVisible(EditText et) {
        // The email-address variation shows the text unmasked, and the no-suggestions flag keeps
        // the keyboard from offering completions.
        int tmp = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        et.setInputType( tmp );
        HBMainSv.logd("setPasswordVisible InputType=" + et.getInputType());
    }

    //----------------------------------------------------------------------------
    // パスワードを非表示状態にする
    //----------------------------------------------------------------------------
    private void setPasswordInVisible(EditText et) {
        // The password variation masks each character, and the same no-suggestions flag applies.
        int tmp = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        et.setInputType( tmp );
        HBMainSv.logd("setPasswordInVisible InputType=" + et.getInputType());
    }

    private void goFinish(){
        finish();
    }

    private void backToSetting() {

        Intent intent = new Intent(getApplicationContext(), SettingFuncList.class);
        startActivity(intent);

        // Finishing after starting the list keeps this screen off the back stack.
        this.goFinish();
    }
}
