/*
 * Lets the user pick the radio channel stored in HBMainSv.dbase.barrier.Channel and shows a
 * signal-strength bar and number for each channel from a scan. onCreate checks the button for the
 * stored channel (0 to 14) and hides the views for indices 9 to 14 unless bIsChannelExtend is set.
 * The static setChannelDisp draws the values held in Rssi, but only while plane says this screen
 * is in front. Saving or pressing Back sends a scan STOP, requests a base settings update and puts
 * the main timer into MAIN_WAIT_SET_OWNER with alert 9. The separate step backToSetting2 opens the
 * settings list and finishes.
 */
package jp.co.welmerel.hbmoni.set3_system;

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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.co.welmerel.hbmoni.R;
import jp.co.welmerel.hbmoni.SettingFuncList;
import jp.co.welmerel.hbmoni.add.CtrlMh0x;
import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;

public class Channel extends Activity implements OnClickListener {

    /**
     * Static handle to the latest instance; setChannelDisp reaches txt and pbar through it.
     */
    public static Channel channel;

    /**
     * One bar and one label per channel index 0 to 14, filled in onCreate; the bar range of 0 to
     * 90 matches the clamped RSSI span from -20 to -110.
     */
    private ProgressBar[] pbar = null;
    private TextView[] txt = null;
	/**
	 * Raw RSSI per channel index, read by setChannelDisp; this class never writes it, and the
	 * index equals the channel number.
	 */
	public static int[] Rssi = new int[15];
			
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	channel = this;
        super.onCreate(savedInstanceState);
        // タイトルなし
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.channel);

        // 音量Control
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ディスプレイロック
        if (HBMainSv.displayLock == true) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);            	
        }
      
    	// The six extended-channel buttons are kept in locals because the switch can check them
    	// and the code below hides them when extension is off.
    	RadioButton rb1_10 = (RadioButton)findViewById(R.id.RadioButton10);
    	RadioButton rb1_11 = (RadioButton)findViewById(R.id.RadioButton11);
    	RadioButton rb1_12 = (RadioButton)findViewById(R.id.RadioButton12);
    	RadioButton rb1_13 = (RadioButton)findViewById(R.id.RadioButton13);
    	RadioButton rb1_14 = (RadioButton)findViewById(R.id.RadioButton14);
    	RadioButton rb1_15 = (RadioButton)findViewById(R.id.RadioButton15);
        RadioButton rb;
        
        // Stored values 0 to 14 map to RadioButton01 to RadioButton15, with 9 to 14 using the
        // locals above; for example, 3 checks RadioButton04.
        int ch = HBMainSv.dbase.barrier.Channel;
        
    	switch (ch) {
            case 0:
                rb = (RadioButton)findViewById(R.id.RadioButton01);
                break;
            case 1:
                rb = (RadioButton)findViewById(R.id.RadioButton02);
                break;
            case 2:
                rb = (RadioButton)findViewById(R.id.RadioButton03);
                break;
            case 3:
                rb = (RadioButton)findViewById(R.id.RadioButton04);
                break;
            case 4:
                rb = (RadioButton)findViewById(R.id.RadioButton05);
                break;
            case 5:
                rb = (RadioButton)findViewById(R.id.RadioButton06);
                break;
            case 6:
                rb = (RadioButton)findViewById(R.id.RadioButton07);
                break;
            case 7:
                rb = (RadioButton)findViewById(R.id.RadioButton08);
                break;
            case 8:
                rb = (RadioButton)findViewById(R.id.RadioButton09);
                break;
            case 9:
            	rb = rb1_10;
            	break;
            case 10:
            	rb = rb1_11;
            	break;
            case 11:
            	rb = rb1_12;
            	break;
            case 12:
            	rb = rb1_13;
            	break;
            case 13:
            	rb = rb1_14;
            	break;
            case 14:
            	rb = rb1_15;
            	break;
            default:
                rb = null;
                break;
        }
    	rb.setChecked(true);
        
    	String chLabel= "ch=";
        // The label changes only the log text; the stored channel number is logged the same way in
        // both modes.
        if(HBMainSv.dbase.barrier.bIsChannelExtend) {
        	chLabel="Extend ch=";
        }
    	HBMainSv.logd("Channel - onCreate() load "+chLabel+ch);
    		
        Button bt = (Button)findViewById(R.id.Button01);
        bt.setOnClickListener(this);

        // Each bar gets max 90 so that the progress value -(rssi + 20) runs from 0 at -20 to 90 at
        // -110.
        pbar = new ProgressBar[15];

        pbar[0] = (ProgressBar)findViewById(R.id.ProgressBar01);
        pbar[0].setMax(90);
        pbar[1] = (ProgressBar)findViewById(R.id.ProgressBar02);
        pbar[1].setMax(90);
        pbar[2] = (ProgressBar)findViewById(R.id.ProgressBar03);
        pbar[2].setMax(90);
        pbar[3] = (ProgressBar)findViewById(R.id.ProgressBar04);
        pbar[3].setMax(90);
        pbar[4] = (ProgressBar)findViewById(R.id.ProgressBar05);
        pbar[4].setMax(90);
        pbar[5] = (ProgressBar)findViewById(R.id.ProgressBar06);
        pbar[5].setMax(90);
        pbar[6] = (ProgressBar)findViewById(R.id.ProgressBar07);
        pbar[6].setMax(90);
        pbar[7] = (ProgressBar)findViewById(R.id.ProgressBar08);
        pbar[7].setMax(90);
        pbar[8] = (ProgressBar)findViewById(R.id.ProgressBar09);
        pbar[8].setMax(90);
        pbar[9] = (ProgressBar)findViewById(R.id.ProgressBar10);
        pbar[9].setMax(90);
        pbar[10] = (ProgressBar)findViewById(R.id.ProgressBar11);
        pbar[10].setMax(90);
        pbar[11] = (ProgressBar)findViewById(R.id.ProgressBar12);
        pbar[11].setMax(90);
        pbar[12] = (ProgressBar)findViewById(R.id.ProgressBar13);
        pbar[12].setMax(90);
        pbar[13] = (ProgressBar)findViewById(R.id.ProgressBar14);
        pbar[13].setMax(90);
        pbar[14] = (ProgressBar)findViewById(R.id.ProgressBar15);
        pbar[14].setMax(90);
        
        txt = new TextView[15];
        txt[0] = (TextView)findViewById(R.id.textView1);
        txt[1] = (TextView)findViewById(R.id.textView2);
        txt[2] = (TextView)findViewById(R.id.textView3);
        txt[3] = (TextView)findViewById(R.id.textView4);
        txt[4] = (TextView)findViewById(R.id.textView5);
        txt[5] = (TextView)findViewById(R.id.textView6);
        txt[6] = (TextView)findViewById(R.id.textView7);
        txt[7] = (TextView)findViewById(R.id.textView8);
        txt[8] = (TextView)findViewById(R.id.textView9);
        txt[9] = (TextView)findViewById(R.id.textView10);
        txt[10] = (TextView)findViewById(R.id.textView11);
        txt[11] = (TextView)findViewById(R.id.textView12);
        txt[12] = (TextView)findViewById(R.id.textView13);
        txt[13] = (TextView)findViewById(R.id.textView14);
        txt[14] = (TextView)findViewById(R.id.textView15);
        
        // The hidden views use GONE, so they take no layout space; the arrays still hold all 15
        // views.
        if(!HBMainSv.dbase.barrier.bIsChannelExtend) {
        	// 拡張チャンネルでない場合は10ch以降を非表示にする
        	rb1_10.setVisibility(View.GONE);
        	rb1_11.setVisibility(View.GONE);
        	rb1_12.setVisibility(View.GONE);
        	rb1_13.setVisibility(View.GONE);
        	rb1_14.setVisibility(View.GONE);
        	rb1_15.setVisibility(View.GONE);
            pbar[9].setVisibility(View.GONE);
            pbar[10].setVisibility(View.GONE);
            pbar[11].setVisibility(View.GONE);
            pbar[12].setVisibility(View.GONE);
            pbar[13].setVisibility(View.GONE);
            pbar[14].setVisibility(View.GONE);
            
            txt[9].setVisibility(View.GONE);
            txt[10].setVisibility(View.GONE);
            txt[11].setVisibility(View.GONE);
            txt[12].setVisibility(View.GONE);
            txt[13].setVisibility(View.GONE);
            txt[14].setVisibility(View.GONE);
        }
        
    }


    @Override
    protected void onResume() {
        super.onResume();
        HBMainSv.logd("Channel - onResume()");
        // Set to true while this screen is in front, as the other settings screens do.
        HBMainSv.setMailDelayUnderEditFlag(true);
        // setChannelDisp draws only while this value is SET3_CHANNEL.
        HBMainSv.plane = HBMainSv.PlaneType.SET3_CHANNEL;
    }

    @Override
    protected void onPause() {
        // Cleared only if it still holds this screen's value, so a claim made in another screen's
        // onResume is kept; once cleared, setChannelDisp stops touching the views.
        if (HBMainSv.plane == HBMainSv.PlaneType.SET3_CHANNEL) {
            HBMainSv.plane = HBMainSv.PlaneType.NONE;
        }
    	HBMainSv.clearAlartDialog();
        super.onPause();
        HBMainSv.logd("Channel - onPause()");
    }
    
    @Override
    protected void onStop() {
    	if (HBMainSv.plane == HBMainSv.PlaneType.SET3_CHANNEL) {
            HBMainSv.plane = HBMainSv.PlaneType.NONE;
        }
        super.onStop();
        HBMainSv.logd("Channel - onStop()");
    }
    
    //キーダウン
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not leave at once: backToSetting stops the scan and starts the reset wait.
        // Menu keeps default handling, and other keys are consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                //スキャンを停止して設定を反映する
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
    	// スキャン終了を出す
    	 CtrlMh0x c = HBMainSv.ctrlMh0x;
    	// The STOP command is sent while holding the lock on the CtrlMh0x object and is skipped
    	// when ctrlMh0x is null; the rest of the sequence still runs in that case.
    	if(c != null){
	    	synchronized (c) {  
	    		c.setMh0x(HBMainSv.selNode, CtrlMh0x.CmdType.SET_SCAN, "STOP", null, null); 		
			}
    	}
    	// スキャン停止を待つ
    	try {  
	    	// A fixed 500 ms pause on the calling thread, which is the UI thread for key and click
	    	// events, before the update request; an interrupt only cuts the wait short.
	    	Thread.sleep(500);  
    	}  
    	catch (InterruptedException e){}  
		// DBase更新指定
    	HBMainSv.setMh0xDbase(HBMainSv._SettingPage.PAGE_BASE);
    	// MainTimerを設定する
    	HBMainSv.checktimer = HBMainSv.RESET_COMPLETE_TIMER * HBMainSv.period;
    	// This method neither changes screen nor finishes; only backToSetting2 does, and it resets
    	// altNumber from 9 back to 0.
    	HBMainSv.mainTimerState = HBMainSv._MainTimerState.MAIN_WAIT_SET_OWNER;
        HBMainSv.logd("goto MAIN_WAIT_SET_OWNER");
        // リセット完了するまで待つ Dialog出力
        HBMainSv.altNumber = 9;

    }    
    
    /**
     * Public, unlike backToSetting, so callers outside the class can close the screen: it clears
     * altNumber, opens SettingFuncList and finishes.
     */
    public void backToSetting2() {
        HBMainSv.altNumber = 0;

        Intent intent = new Intent(getApplicationContext(), SettingFuncList.class);
        startActivity(intent);

        // 自分を終了
        goFinish();
    }
    
    // キーアップ
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key-up is consumed.
        return true;
    }

    @Override
    public void onClick(View v) {

    	switch (v.getId()) {
        	case R.id.Button01: {
        		// Starts at 0 and stays 0 when no listed button is checked, so channel 0 is saved
        		// in that case.
        		int ch = 0;
        		RadioGroup rg = (RadioGroup)findViewById(R.id.RadioGroup01);
        		int id = rg.getCheckedRadioButtonId();
        		switch (id) {
        			case R.id.RadioButton01:
        				ch = 0;
        				break;
        			case R.id.RadioButton02:
        				ch = 1;
        				break;
        			case R.	id.RadioButton03:
        				ch = 2;
        				break;
        			case R.	id.RadioButton04:
        				ch = 3;
        				break;
        			case R.	id.RadioButton05:
        				ch = 4;
        				break;
        			case R.	id.RadioButton06:
        				ch = 5;
        				break;
        			case R.	id.RadioButton07:
        				ch = 6;
        				break;
        			case R.	id.RadioButton08:
        				ch = 7;
        				break;
        			case R.	id.RadioButton09:
        				ch = 8;
        				break;
                	case R.id.RadioButton10:
                		ch = 9;
                		break;
                	case R.id.RadioButton11:
                		ch = 10;
                		break;
                	case R.id.RadioButton12:
                		ch = 11;
                		break;
                	case R.id.RadioButton13:
                		ch = 12;
                		break;
                	case R.id.RadioButton14:
                		ch = 13;
                		break;
                	case R.id.RadioButton15:
                		ch = 14;
                		break;
        			default :
        				break;
        		}
        		// Saved and persisted with saveProp before backToSetting, so dbase already holds
        		// the new channel when the base update is requested; for example, RadioButton12
        		// checked saves 11.
        		HBMainSv.dbase.barrier.Channel = ch;
        		HBMainSv.dbase.barrier.saveProp(this);
            	HBMainSv.logd("Channel - onClick() save ch="+ch);
        		backToSetting();

	        	break;
	        }
    	}
    }
    
    //////////////////////////////////////////////
    // スキャン結果のRSSIを画面に表示する
    //////////////////////////////////////////////
	public static void setChannelDisp() {
		// This guard keeps the static method from touching views unless this screen is in front,
		// as set in onResume and cleared in onPause or onStop.
		if (HBMainSv.plane == HBMainSv.PlaneType.SET3_CHANNEL) {

			// The loop bound is inclusive, so max is the last index drawn. It is LogicalChannelMax
			// normally and channelMax when extended, and it must not exceed 14, the last index of
			// Rssi, txt and pbar.
			int max = DBase.LogicalChannelMax;
			if(HBMainSv.dbase.barrier.bIsChannelExtend){
				max = DBase.channelMax;
			}
			for (int i = 0; i <=max; i++) {
				int rssi = Channel.Rssi[i];
				// Clamps to -110..-20: for example, -10 becomes -20, -125 becomes -110, and -75 is
				// kept.
				if(rssi >-20){
					rssi = -20;
				}
				if(rssi <=-110){
					rssi = -110;
				}
			    // The label shows the clamped value; adding 20 and negating then gives the
			    // progress, so -75 becomes 55, -20 becomes 0 and -110 becomes 90, the bar max.
			    channel.txt[i].setText(String.valueOf(rssi));
			    rssi+=20;
			    channel.pbar[i].setProgress(-rssi);
			}

		}
		
	}

}
