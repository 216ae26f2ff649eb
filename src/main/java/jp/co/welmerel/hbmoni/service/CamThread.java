/*
 * Consumer thread for camera frames. run() loops forever: when Camera.imgRing holds an image,
 * procImage() copies it into Camera.lastImgbuff, checks the JPEG markers, publishes its date and
 * file name, then advances the ring's output index. Otherwise enterWait() blocks until
 * startProc(), called from Camera.setImage(), notifies. The req* methods set flags that decide
 * whether a published image is also written to the archive directory: reqSaveImage saves imageNum
 * images for one sensor, reqSaveSnap saves one snapshot, and reqMonitor only waits for the next
 * image. Callers poll isReadySaveImage() or isCamImageReady() and reset with clrSaveImageFlag().
 */
package jp.co.welmerel.hbmoni.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.welmerel.hbmoni.dbase.DBase;

class CamThread extends Thread {
	/**
	 * Sensor index into DBase.dbase.sensor.camImg for the pending save.
	 */
	private int					reqSensor=-1;
	/**
	 * Images still to save; it also picks the slot as imageNum-saveCnt, so with imageNum=3 the
	 * slots fill 0, 1, 2.
	 */
	private int					saveCnt=0;
	private boolean				saveReqFlag=false;
	private boolean				readySavedImageFile=false;
	private boolean				snapShotFlag=false;
	private boolean				reqMonitor=false;
	private Camera				parent;
	
	public CamThread(Camera parent)
	{
		this.parent=parent;
	}

	public void startProc()	{reStart();}

	
	public void reqSaveImage(int sNum)
	{
		HBMainSv.logi("Camera - CamThread reqSaveImage("+sNum+")");
		reqSensor=sNum;
		saveCnt=DBase.SensorDataBase.imageNum;
    	saveReqFlag=true;
    	readySavedImageFile=false;
    	snapShotFlag=false;
    	reqMonitor=false;
    	Camera.imgReady=false;
	}

	public void reqSaveSnap()
	{
		HBMainSv.logi("Camera - CamThread reqSaveSnap()");
		saveCnt=1;
    	saveReqFlag=true;
    	readySavedImageFile=false;
    	snapShotFlag=true;
    	reqMonitor=false;
    	Camera.imgReady=false;
	}
	
	/**
	 * Accepted only when no save and no snapshot is pending; the return value says whether the
	 * monitor request was taken.
	 */
	public boolean reqMonitor()
	{
		boolean result=false;
		
		if(saveReqFlag==false){
			saveCnt=0;
        	saveReqFlag=false;
	    	if(snapShotFlag==false){
	    		HBMainSv.logi("Camera - CamThread reqMonitor()");
	    		snapShotFlag=false;
	        	readySavedImageFile=false;
	        	reqMonitor=true;
	        	Camera.imgReady=false;
	        	result=true;
	    	}
	    }
   		return result;
	}
	
	public void clrMonitor()
	{
		reqMonitor=false;
	}
	
	public boolean isReadySaveImage(){return readySavedImageFile;}
	public boolean isCamImageReady(){return Camera.imgReady;}
	public void clrSaveImageFlag()
	{
    	saveCnt=0;
    	saveReqFlag=false;
    	readySavedImageFile=false;
    	snapShotFlag=false;
	}

	public boolean isGetImage()
	{
		return (saveReqFlag||snapShotFlag||reqMonitor);
	}

    public boolean isSaveReq()
    {
    	return saveReqFlag;
    }

    public boolean isSnapShot()
    {
    	return snapShotFlag;
    }

    public boolean isReqMonitor()
    {
    	return reqMonitor;
    }

    private synchronized void reStart()
	{
		// notify() needs this object's monitor, which synchronized provides; it wakes run() if it
		// is blocked in enterWait().
		notify();
	}

	private synchronized void enterWait()
	{
		// An image that came in since run() looked is taken at once, not after the next one.
		try{if(!Camera.imgRing.chkImageExist()) wait();
		}catch(InterruptedException e){}
	}
	
    private boolean saveLastImage()
    {
    	boolean result=false;
    	
    	// Does nothing unless a save is pending with a non-zero count.
    	if((saveReqFlag==true )&&(saveCnt!=0)){
    		if(HBMainSv.path.indexOf(HBMainSv.sdRoot)<0){
    			HBMainSv.logd("ERROR - saveLastImage():can't find sdcard");
    		}else{
		    	String path=HBMainSv.sdHbRoot+HBMainSv.archivesDir+"/"+Camera.camera.lastImgName;
		    	File fout = new File(path);
		
		    	// The metadata slot is set before the write, so a failed or skipped write leaves
		    	// the same slot to be refilled by the next image.
		    	if(snapShotFlag){
		    		parent.snapShot[0].setDate(parent.lastImgDate);
		    		parent.snapShot[0].setFileName(parent.lastImgName);
		    	}else{
		    		DBase.dbase.sensor.camImg[reqSensor].imgInfo[DBase.SensorDataBase.imageNum-saveCnt].setDate(parent.lastImgDate);
		    		DBase.dbase.sensor.camImg[reqSensor].imgInfo[DBase.SensorDataBase.imageNum-saveCnt].setFileName(parent.lastImgName);
		    	}
				boolean ok=false;
	    	
				// An existing file of the same name is not overwritten; ok stays false and the
				// count does not move. Names have one-second resolution.
				if(!fout.exists()){
		    		try {
						FileOutputStream fos = new FileOutputStream(fout);
						fos.write(Camera.lastImgbuff, 0, Camera.lastImgLen);
						fos.close();
						ok=true;
			    	} catch (IOException e) {
			    		HBMainSv.loge("Camera - pushImage() "+e);
					}
		    	}
				
				if(ok){
		    		if(saveCnt>0){
		    			HBMainSv.logd("Camera - saveLastImage() "+saveCnt);
		    			// A snapshot finishes after one file; a sensor save counts down one per
		    			// written file.
		    			if(snapShotFlag){
		    				saveCnt=0;
		    			}else{
		    				saveCnt--;
		    			}
		    		}
		    		// Once the count is zero the request is cleared and readySavedImageFile tells
		    		// the poller the files are written.
		    		if(saveCnt==0){
		    			HBMainSv.logd("Camera - saveLastImage() saveReqFlag = false");
    	        		saveReqFlag=false;
    	        		snapShotFlag=false;
    	        		readySavedImageFile=true;			//save ready
		    		}
					result=true;
		    	}
    		}
    	}
		return result;
    }
    
    private void procImage()
    {
    	int start=Camera.imgRing.getOutRingStart();
		// Only a non-negative start from the ring is processed.
		if(start>=0){
			int len=Camera.imgRing.getOutRingLength();
			
			System.arraycopy(Camera.imgRing.ring[Camera.imgRing.outRingNum].imgbuff, start, 
						Camera.lastImgbuff,0, len);
			// JPEG must start with FFD8 and end with FFD9
			if(Camera.lastImgbuff[0]==(byte)0xff&&
			   Camera.lastImgbuff[1]==(byte)0xd8){
				if(((Camera.lastImgbuff[len-2]==(byte)0xff)&&
					(Camera.lastImgbuff[len-1]==(byte)0xd9))){
					parent.cameraRunning=true;
					// Writes one byte past the image, so len must be below 50000; CamGetThread's
					// length<res.length-start check keeps it so.
					Camera.lastImgbuff[len]=0; 	//make string
					Camera.lastImgLen=len;
					parent.lastImgDate=Camera.imgRing.getOutRingDate();
		            // The name follows the pattern camYYYYMMDD_HHMMSS.jpg from the frame's ring
		            // date.
		            parent.lastImgName="cam"+String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS.jpg",parent.lastImgDate);
					Camera.imgReady=true;
					if(reqMonitor)	clrMonitor();
					HBMainSv.lastImageFileName=Camera.camera.lastImgName;
					HBMainSv.lastImageDate=Camera.camera.lastImgDate;
					HBMainSv.main.setImage();
				
					// Saving comes after publishing, so a pending request stores the same image
					// that was just shown.
					saveLastImage();
				}
			}
			// a frame that is not a whole JPEG is dropped, so the ring goes on
			Camera.imgRing.incOutRingNum();
		}
    }
	
    @Override
	public void run()
	{
		while(true){
			if(Camera.imgRing.chkImageExist()){
				procImage();
			}
			enterWait();
		}
	}
}
