/*
 * Holds the camera state that the producer and consumer threads share, mostly through static
 * fields: the current instance, the frame ring, the last image buffer and imgReady. The
 * constructor allocates the 50000-byte buffers, the ring and one snapshot entry, then starts a
 * CamThread consumer whose loop never returns. startCamera() checks the settings in
 * HBMainSv.dbase.camera and starts a CamGetThread producer. stopCamera() asks it to stop and spins
 * until it has exited. setImage() is the producer's handoff: it advances the ring's input index
 * and then wakes the consumer.
 */
package jp.co.welmerel.hbmoni.service;

import java.io.File;
import java.util.Date;

public class Camera{
	public static Camera		camera=null;
	/**
	 * Largest frame in bytes; it sizes lastImgbuff, imgbuff and CamGetThread's res.
	 */
	public static final int		camImageMax=50000;
	public static final int		camImageMaxChk=48000;
    public static final int     minimunImageLen=1000;

	public static final int		ringsize=2;
	public static final int		cameraInterval=5;
	public static final int		loginWait=5;
	public static final int		loginFailWait=5;
	public static final int		connectWait=5;
	public static final int		tmpCmdMax=120;
	public static final int		tmpCmdLogin=1;
	public static final int		tmpCmdGetImage=14;

	public static int			lastImgLen;
	public static int			imgbuffLen;
	public ImageInfo[]			snapShot=null;
	public static ImageRingBuffer imgRing=null;			//ring buffer
	public static byte[]		lastImgbuff=null;
	public static byte[]		imgbuff;
	public static boolean		imgReady=false;
	public CamGetThread			camGet=null;
	public CamThread			camProc=null;
	public Date				   lastImgDate;
	public String			   lastImgName;
	public boolean				cameraRunning=false;
	private	boolean				cameraParaOK=false;
	
	//------------------------------------------------

	public Camera()
	{
		// CamThread reads Camera.camera, so the latest constructed instance is the one used there.
		Camera.camera=this;
		
		lastImgbuff = new byte[camImageMax];
		imgbuff = new byte[camImageMax];
		imgRing=new ImageRingBuffer(this);
		snapShot=new ImageInfo[1];
		snapShot[0]=new ImageInfo();
		snapShot[0].setDefault();
		
		imgRing.reset();			//ring buffer reset
		
	    camProc=new CamThread(this);
	    camProc.start();
	}

	//------------------------------------------------
	
	public void startCamera()
	{
		// Nothing starts unless host, user, password and port are all non-empty; a non-numeric
		// port makes parseInt throw.
		if(chkCameraPara()){
			camGet=new CamGetThread(this);
		
	    	String portStr=HBMainSv.dbase.camera.getPort();
	    	
	    	camGet.setHostAndPort(
	    		HBMainSv.dbase.camera.getHost(),Integer.parseInt(portStr));
		    
	    	// Also sets the frame rate, so it must come before start().
	    	camGet.setUserAndPasswd(HBMainSv.dbase.camera.getUser(), HBMainSv.dbase.camera.getPassword());
		    camGet.start();
		    // Cleared until CamThread sees the first valid JPEG from the new stream.
		    cameraRunning=false;
		    setupCamImageDir();
		}
	}
	
	public void stopCamera()
	{
		if(camGet!=null){
			camGet.stopRun();
			// Loops without sleeping until the producer's run() sets exit, which can take up to a
			// 2000 ms read timeout.
			while(true){
				if(camGet.isExit())	break;
			}
			camGet=null;
			cameraRunning=false;
		}
	}
	
	//------------------------------------------------
	
	public void setImage()
	{
		// The input index is advanced before notifying, so the woken consumer finds the new frame.
		imgRing.incInRingNum();
		camProc.startProc();
	}
	

	//------------------------------------------------
	
	public static byte[] concatByte(byte[] src1,byte[] src2)
	{
		int totalLength = src1.length + src2.length;
        byte[] res = new byte[totalLength];
        
        System.arraycopy(src1, 0, res, 0,            src1.length);
        System.arraycopy(src2, 0, res, src1.length, src2.length);
        return res;
	}

	public static byte[] copyByte(byte[] src1)
	{
		int totalLength =  src1.length;
        byte[] res = new byte[totalLength];
        
        System.arraycopy(src1, 0, res, 0,src1.length);
        return res;
	}
	
	public static byte[] copyByte(byte[] src1,int offset)
	{
		int totalLength =  src1.length;
        // Returns the tail from offset; an offset past the length makes the array size negative
        // and throws.
        byte[] res = new byte[totalLength-offset];
        
        System.arraycopy(src1, offset, res, 0,src1.length-offset);
        return res;
	}
	
	//------------------------------------------------

	private void setupCamImageDir()
	{
		if(HBMainSv.path.indexOf(HBMainSv.sdRoot)<0){
			HBMainSv.logd("ERROR - setupCamImageDir():can't find sdcard");
		}else{
			String sdDir = HBMainSv.sdHbRoot;
	    	File sd=new File(sdDir);
	    	// The archive directory is made only when sdHbRoot exists and is writable; mkdir
	    	// creates one level only.
	    	if(sd.exists()&&sd.canWrite()){
	    		File uadDir = new File(sdDir+HBMainSv.archivesDir);
	    	    if(!uadDir.exists()){
    			uadDir.mkdir();	//make camera image dir
    		}}
    	}
	}
	public boolean chkCameraPara()
	{
		boolean result=true;
		
		if((HBMainSv.dbase.camera.getHost()==null) 		||
		   (HBMainSv.dbase.camera.getHost().length()==0)||
		   (HBMainSv.dbase.camera.getUser()==null)		||
		   (HBMainSv.dbase.camera.getUser().length()==0)||
		   (HBMainSv.dbase.camera.getPassword()==null)	||
		   (HBMainSv.dbase.camera.getPassword().length()==0)||
		   (HBMainSv.dbase.camera.getPort()==null)		||
		   (HBMainSv.dbase.camera.getPort().length()==0)){
			cameraParaOK=false;
			result=false;
		}else{
			cameraParaOK=true;
		}
		return result;
	}
	
	public boolean isCameraPara(){return cameraParaOK;}
	public boolean isRunning(){return cameraRunning;}
	
	public static String getTimeStump()
	{
		// Gives HHMMSS.mmm of the current time followed by a space.
		return String.format("%1$tH%1$tM%1$tS.%1$TL ", new Date());
	}
}
