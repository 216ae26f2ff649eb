/*
 * Reads an MJPEG stream from a network camera and passes whole JPEG frames to the owning Camera.
 * run() opens a socket, sends an HTTP GET for /mjpg/video.mjpg, adding Basic auth when credentials
 * are set, and then loops over one frame per outer iteration. It finds the "Content-Type:
 * image/jpeg" and "Content-Length: " headers, collects body bytes into res and locates the FF D8
 * start within 500 bytes. It then checks FF D9 at start+length, stores a copy in Camera.imgRing's
 * input slot and calls parent.setImage(). setHostAndPort and setUserAndPasswd must be called
 * before start(), because the latter sets frame, which run() divides by. stopRun() clears run, and
 * exit turns true when run() returns; Camera.stopCamera waits on that.
 */
package jp.co.welmerel.hbmoni.service;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

/* camera access code example
GET /mjpg/video.mjpg HTTP/1.1
Authorization: Basic <credentials>

HTTP/1.0 200 OK
Server: Boa/0.94.14rc21
Date: Thu, 20 Jan 1972 00:54:53 GMT
Connection: close
Content-Type: multipart/x-mixed-replace;boundary=BoundaryString
Cache-Control: no-cache
Pragma: no-cache
Expires: Thu, 01 Dec 1994 16:00:00 GMT
--BoundaryString

--BoundaryString
Content-Type: image/jpeg
Content-Length: 19018

...binaly
--BoundaryString
Content-Type: image/jpeg
Content-Length: 19656
*/

class CamGetThread extends Thread{
	private boolean				debug=false;
	private static final int 	TIMEOUT=2000;
	private String				host="";
	private int					port,frame;
	private final	int			chkMax=500;
	private	String				authStr="";
	private	String				user="";
	private	String				password="";
	private	MimeEnc				mimeEnc;
	private	byte[]				res;
	private volatile boolean		run=false;
	private volatile boolean		exit=true;
	private Camera				parent;
	
	public CamGetThread(Camera camera)
	{
		parent       =camera;
		mimeEnc = new MimeEnc();
	}
	
	public void setHostAndPort(String host,int port)
	{
		this.host=host;
		this.port=port;
	}
	
	public void setUserAndPasswd(String user,String password)
	{
		this.user=user;
		this.password=password;
		// authStr stays empty unless both parts are non-empty, and then no Authorization header is
		// sent.
		if((user.length() != 0) && (password.length() != 0)){
			authStr=mimeEnc.mimeenc(user+":"+password);
			if(debug){HBMainSv.logi("Camera - CamGetThread Auth set");}
		}
		// Frames per second that run() will accept; see the deff calculation there.
		frame=3;
	}

	public void stopRun()
	{
		run=false;
	}
	
	public boolean isRun()
	{
		return run;
	}
	
	
	public boolean isExit()
	{
		return exit;
	}
	
	
	//-----------------------------------------------------------------------------------------
	
	private boolean comChar(byte[] buff,int off,char[] cmpchar)
	{
		// Compares bytes to ASCII chars; returns false when fewer bytes than the pattern remain
		// after off.
		boolean res=false;
		if((buff.length - off) >= cmpchar.length){
			for(int i=0;i<cmpchar.length;i++){
				if(buff[off+i]!=cmpchar[i]){
					return res;
				}
			}
			res=true;
		}
		return res;
	}
	
	private int skipCrLf(byte[] buff,int off)
	{
		// Returns the index of the first byte at or after off that is not CR or LF, or
		// buff.length; for "\r\nC" at 0 it returns 2.
		int res=off;
		for(int i=off;i<buff.length;i++){
			if((buff[res]!=0x0d)&&(buff[res]!=0x0a)) break;
			res++;
		}
		return res;
	}
	
	private int getInt(byte[] buff,int off)
	{
		// Parses leading decimal digits, so "19018\r\n" gives 19018; a non-digit first byte gives
		// 0.
		int res=0;
		int i=0;
		
		while(buff.length - off > i){
			if((buff[off+i]<'0')||('9'<buff[off+i])) break;
			res *= 10;
			res += ((int)buff[off+i] - '0');
			i++;
		}
		return res;
	}
	
	//-----------------------------------------------------------------------------------------
	
	@Override
	public void run() {
		exit=false;
	    run=true;
	    boolean first=true;
	    long  lastImage;
	    long    deff;
	    long    frame1;
        
		try {
			Socket socket;
			frame1=1000/frame;
			// Minimum gap in ms between accepted frames; with frame=3, frame1=333 and
			// deff=166+666=832, so about one frame per 832 ms is kept.
			deff=frame1/2+((frame-1)*1000)/frame;
			String compStr,compStrLen;
			char[] compChar,compCharLen;

			compStr="Content-Type: image/jpeg";
		    compChar=compStr.toCharArray();
			compStrLen="Content-Length: ";
			compCharLen=compStrLen.toCharArray();
			
			// Frame assembly buffer of camImageMax (50000) bytes, reused for every frame.
			res = new byte[Camera.camImageMax];
			socket = new Socket(host,port);
			// Each blocking read waits at most 2000 ms; the timeout of the end-of-stream probe
			// below is swallowed.
			socket.setSoTimeout(TIMEOUT);
			
	        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		    BufferedInputStream bistream = new BufferedInputStream(socket.getInputStream());

		    String path="/mjpg/video.mjpg";
			try {
				writer.write("GET "+path+" HTTP/1.1\r\n");
				if(authStr.length() != 0){
				    writer.write("Authorization: Basic "+authStr+"\r\n");
				}
				writer.write("\r\n");
		        writer.flush();
			} catch (InterruptedIOException  e) {
	        	System.out.println("TimeOut");
	        	e.printStackTrace();
			}
			HBMainSv.logi("Camera - CamGetThread Send GET");
			int length,recTotal,tmpLength;
			int offFFD8,pullPtr,putPtr;
			long curr;
			
			lastImage=System.currentTimeMillis();
		
		    // One iteration per frame attempt; the counters and offsets reset so each frame starts
		    // at res[0].
		    for(;;){
				length=0;
				offFFD8=0;
				recTotal=0;
				pullPtr=0;
				putPtr=0;
				
				for(;;){			//Get image
					// available() is the count readable without blocking; with zero bytes the loop
					// sleeps 2 ms and probes the stream.
					tmpLength=bistream.available();
					if(tmpLength<=0){
					    try {
							Thread.sleep( 2 );
						} catch (InterruptedException e) {
						}
						// Nothing waiting: a read that finds the end means the camera closed.
						bistream.mark(1);
						try {
							if(bistream.read()<0) run=false;
							else bistream.reset();
						} catch (SocketTimeoutException e) {
						}
						// A stopRun() or an end of stream clears run, which leaves the inner loop
						// and then the outer one at the check below.
						if(run)	continue;
						break;
					}
				    byte[] buf = new byte[tmpLength];
			
				    tmpLength = bistream.read(buf,0,tmpLength);
				    //---- find header ---------------------------------------------
					if(length==0){
						// The header search needs at least 24+16+4=44 bytes in the chunk so both
						// header names fit.
						if(buf.length >= (compChar.length+compCharLen.length+4)){
							for(pullPtr=0;pullPtr<buf.length-compChar.length;pullPtr++){
								if(comChar(buf,pullPtr,compChar)){
									pullPtr=pullPtr+compChar.length;

									
									pullPtr=skipCrLf(buf,pullPtr);//skip CrLf;
									
									curr=System.currentTimeMillis();
									// A header arriving sooner than deff after the last accepted
									// one leaves first false, so the frame is not parsed and later
									// fails the length check.
									if(curr >= (lastImage+deff)){
										lastImage=curr;
										HBMainSv.logi("Camera - CamGetThread "
												+compStr+" offset="+pullPtr+" curr time="+curr);
										first=true;	//this frame ok
									}
									break;
								}
							}
						
							if(first){
								// Content-Length is read only when it directly follows the
								// Content-Type line; offFFD8 is a provisional body start.
								if(comChar(buf,pullPtr,compCharLen)){
									length=getInt(buf,pullPtr+compCharLen.length);
								    pullPtr += compCharLen.length;
									
									pullPtr=skipCrLf(buf,pullPtr);//skip CrLf;
									offFFD8=pullPtr;
									if(debug){HBMainSv.logi("Camera - CamGetThread Content-Length:"+length);}
								}
							}
						}
					}
					recTotal += tmpLength;
					// Stops collecting this frame once the total passes 50000 bytes or the next
					// chunk would not fit in res.
					if((recTotal>Camera.camImageMax)||(((first?0:putPtr)+buf.length)>res.length)){
						if(debug){HBMainSv.logi("Camera - CamGetThread Recive Total:"+recTotal+" buffer over");}
						break;
					}
					if(first){
						// An accepted frame's first chunk goes to res[0], so offsets found in buf
						// stay valid in res.
						System.arraycopy(buf, 0, res, 0, buf.length);
						putPtr=buf.length;
					}else{
						System.arraycopy(buf, 0, res, putPtr,buf.length); 
					    putPtr += buf.length;
					}
					first=false;
					// Complete once header end plus Content-Length is received; for pullPtr=60 and
					// length=19018, recTotal must reach 19078.
					if((pullPtr+length)<=recTotal){
						if(debug){HBMainSv.logi("Camera - CamGetThread Recive Total:"+recTotal);}
						break;
					}
			    }
			    if(recTotal<=Camera.camImageMax){
					// More than chkMax (500) body bytes are needed before searching, which also
					// keeps res[i+1] inside received data.
					if(putPtr>(pullPtr+chkMax)){
						int chkend=pullPtr+chkMax;
					    if(length!=0){
							if(offFFD8!=0){
								boolean find=false;
					            							            
								if(putPtr>(pullPtr+chkMax)){
						            for(int i=pullPtr;i<chkend;i++){
										if(res[i]==(byte)0xff){
											if(res[i+1]==(byte)0xd8){
												find=true;
												offFFD8=i;
if(debug){HBMainSv.logi("Camera - CamGetThread Start Offset:"+offFFD8);}
												break;	// the image's own start, not an embedded thumbnail's
											}
										}
									}
									if(find){
										// The declared length must fit inside res after the start
										// and be fully received before the FF D9 check.
										if((length>=2)&&(length<(res.length-offFFD8))&&(putPtr>=(offFFD8+length))){
											if((res[offFFD8+length-2]==(byte)0xff)&&
											   (res[offFFD8+length-1]==(byte)0xd9)){
if(debug){HBMainSv.logi("Camera - CamGetThread Found End mark");}
												// res is copied because it is overwritten by the
												// next frame; setImage() then advances the input
												// index and wakes the consumer.
												Camera.imgRing.ring[Camera.imgRing.inRingNum].date=new Date();
												Camera.imgRing.ring[Camera.imgRing.inRingNum].imgbuff=Camera.copyByte(res);
												Camera.imgRing.ring[Camera.imgRing.inRingNum].start=offFFD8;
												Camera.imgRing.ring[Camera.imgRing.inRingNum].len=length;
												parent.setImage();
											}
										}
									}
								}
							}
						}
					}
				}
			    if(run==false){
				    break;
			    }
	        }
	        bistream.close();
	        writer.close();
	        socket.close();
		} catch (InterruptedIOException  e) {
        	System.out.println("TimeOut");
        	e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after normal exit and after any caught exception, so stopCamera's wait ends in
		// both cases.
		exit=true;
	}

}
