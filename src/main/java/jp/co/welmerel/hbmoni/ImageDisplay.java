/*
 * Shows the latest camera image, read from static state in HBMainSv and Camera, under a title,
 * with one button that returns to the Status screen. The static imgDisp reference lets
 * setImageDisp push a new frame into the live instance. That push only happens while
 * HBMainSv.plane is IMAGE_DISPLAY, which onResume sets and onPause/onStop clear. onCreate starts
 * monitoring through HBMainSv.main.reqMonitor(), and leaving by button or Back stops the camera
 * and clears the monitor flags.
 */
package jp.co.welmerel.hbmoni;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.co.welmerel.hbmoni.service.Camera;
import jp.co.welmerel.hbmoni.service.HBMainSv;
import jp.co.welmerel.hbmoni.service.HBMainSv.PlaneType;

public class ImageDisplay extends Activity {

	private final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

	private Button btGetImage;
	private TextView title;
	private ImageView imagev;

	private String filename = "";

	/**
	 * Set in onCreate; setImageDisp dereferences it, so it must not run before an instance has
	 * been created.
	 */
	private static ImageDisplay imgDisp;

	public class ImageView extends View {

		private Bitmap image;

		public ImageView(Context context) {
			super(context);
			setBackgroundColor(Color.LTGRAY);

			// The field is always null at this point, so the default image is always loaded at
			// construction.
			if (image == null) {
				setDefaultImage(context);
			}
		}

		private void setDefaultImage(Context context) {

			// If sdHbRoot does not contain sdRoot, no bitmap is loaded and onDraw draws only the
			// gray background.
			if (HBMainSv.sdHbRoot.indexOf(HBMainSv.sdRoot) < 0) {
				HBMainSv.logd("ERROR - setDefaultImage():can't find sdcard");

			} else {
				
				File img = new File(HBMainSv.sdHbRoot +
						HBMainSv.sdImg + "/" + HBMainSv.sampleImg);

				// A readable sample file on storage takes precedence; otherwise the bundled
				// R.drawable.sample is used.
				if (img.exists() && img.canRead()) {
					image = BitmapFactory.decodeFile( img.getPath() );
				} else {
					image = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.sample );
				}

			}
		}

		@Override
		protected void onDraw(Canvas canvas) {

			if (image != null) {
				int w = image.getWidth();
				int h = image.getHeight();

				Rect src = new Rect(0, 0, w, h);

				// Scales by 1.2 in integer math, offset 20 px from the top-left. A 320x240 image
				// becomes 384x288 and covers 20..404 by 20..308, which is inside the 424x328 view.
				int ww = w * 12 / 10;
				int hh = h * 12 / 10;

				int offx = 20;
				int offy = 20;

				Rect dst = new Rect(offx, offy, offx + ww, offy + hh);

				canvas.drawBitmap(image, src, dst, null);
			}
		}

		public void setNewImage() {

			// onCreate and onResume null lastImageFileName before calling this, so those calls
			// change nothing and the default image stays.
			if (HBMainSv.lastImageFileName != null && HBMainSv.lastImageFileName.length() != 0) {

				title.setText(imgDisp.filename);

				// Without a ready frame, only the title changes and the previous bitmap stays on
				// screen.
				if (Camera.imgReady) {
					image = BitmapFactory.decodeByteArray(Camera.lastImgbuff, 0, Camera.lastImgLen);
					invalidate();
				}
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		imgDisp = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (HBMainSv.displayLock) {
			getWindow().addFlags(
					android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		LinearLayout layout = new LinearLayout(this);

		if(HBMainSv.camImageMonitorEmargency){
			layout.setBackgroundResource(R.color.EmrRed);
		}else{
			layout.setBackgroundColor(Color.DKGRAY);
		}
		
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		title = new TextView(this);
		
		filename = HBMainSv.sampleImg;
		title.setText(filename);
		title.setTextColor(Color.WHITE);
		title.setTextSize(32);
		title.setGravity(Gravity.CENTER);

		layout.addView(title, new LinearLayout.LayoutParams(FP,WC));

		LinearLayout layout1 = new LinearLayout(this);
		layout1.setGravity(Gravity.CENTER);

		imagev = new ImageView(this);

		// Fixed pixel sizes: the inner view is 424x328, and its wrapper is 454x358, leaving 15 px
		// on each side.
		layout1.addView(imagev, new LinearLayout.LayoutParams(424,328));

		layout.addView(layout1,new LinearLayout.LayoutParams(454,358));

		btGetImage = new Button(this);

		if(HBMainSv.camImageMonitorEmargency){
			btGetImage.setText(R.string.CameraConfirm);
	        
		}else{
			btGetImage.setText(R.string.CameraButton);
		}
		
		btGetImage.setTextSize(32);
		btGetImage.setGravity(Gravity.CENTER);
		layout.addView(btGetImage, new LinearLayout.LayoutParams(200, WC));

		btGetImage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if(HBMainSv.camImageMonitorEmargency){
					HBMainSv.stopSound();
	        		backToSetting();
	        	}else{
	        		backToSetting();
	        	}
			}
		});

		setContentView(layout);

		HBMainSv.lastImageFileName = null;
		imagev.setNewImage();

		// Starts image monitoring only after the view exists, since arriving frames are pushed
		// through imagev.
		HBMainSv.main.reqMonitor();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		filename = HBMainSv.sampleImg;
		HBMainSv.lastImageFileName = null;
		imagev.setNewImage();
		HBMainSv.logd("ImageDisplay - onResume()");

		HBMainSv.setMailDelayUnderEditFlag(false);
		
		// Setting plane here is what lets setImageDisp update this screen.
		HBMainSv.plane = PlaneType.IMAGE_DISPLAY;
	}

	@Override
	protected void onPause() {
		// Cleared only if it still names this screen, so a value set by another screen is kept.
		if (HBMainSv.plane == PlaneType.IMAGE_DISPLAY) {
			HBMainSv.plane = PlaneType.NONE;
		}
		HBMainSv.logd("ImageDisplay - onPausep()");
		
		//各AlartDialogを閉じる
		HBMainSv.clearAlartDialog();
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (HBMainSv.plane == PlaneType.IMAGE_DISPLAY) {
			HBMainSv.plane = PlaneType.NONE;
		}
		HBMainSv.logd("ImageDisplay - onStop()");
		
		//各AlartDialogを閉じる
		HBMainSv.clearAlartDialog();
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press is consumed. Back goes to Status through backToSetting instead of the
		// default finish, and stops the alarm sound as the button does on the emergency alert.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (HBMainSv.camImageMonitorEmargency) HBMainSv.stopSound();
			backToSetting();
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consumes every key release, matching onKeyDown.
		return true;
	}

	private void goFinish() {
		finish();
	}

	/**
	 * Resets all monitoring state and stops the camera before opening Status and finishing, so no
	 * frames target this screen afterwards.
	 */
	private void backToSetting() {
		HBMainSv.camImageMonitor = false;
		HBMainSv.camImageMonitorEmargency = false;
		HBMainSv.camera.stopCamera();
		HBMainSv.main.camTryStart = false;
		
		Intent intent = new Intent(getApplicationContext(), Status.class);
		startActivity(intent);
		goFinish();
	}

	public static void setImageDisp() {

		if (HBMainSv.plane == PlaneType.IMAGE_DISPLAY && HBMainSv.imageSet) {

			// Clearing the flag first makes each raised imageSet cause a single display update.
			HBMainSv.imageSet = false;
			HBMainSv.logd("setImageDisp() - imageSet = false");
			imgDisp.filename = HBMainSv.lastImageFileName;
			imgDisp.imagev.setNewImage();
		}
	}
}
