/*
 * Keeps a fixed ring of Camera.ringsize image buffers. Received bytes are appended to the slot at
 * inRingNum and checked for a two-byte start mark (0xff 0xd8) and end mark (0xff 0xd9). The writer
 * then moves on with incInRingNum, while a reader takes finished slots at outRingNum and releases
 * them with incOutRingNum. The two indexes are the only state the writer and reader share: equal
 * indexes mean nothing is waiting, and the writer never steps onto the reader's slot, so one slot
 * stays unused. reset() must run before any other call, because the constructor leaves every
 * element null.
 */
package jp.co.welmerel.hbmoni.service;

import java.util.Date;

//画像を受信しバッファリングするクラス
public class ImageRingBuffer {
    public static final String ImageRingBuffer = null;

    //画像バッファのインスタンス
    public ImageBuff[] ring = null;

    //電文終端受診の検出のフラグ
    public boolean imageEndDetect = false;

    Camera parent;
    /**
     * Slot currently being filled; outRingNum is the oldest slot not yet released by the reader.
     */
    public int inRingNum;
    public int outRingNum;

    //コンストラクタ
    public ImageRingBuffer(Camera parent) {
        this.parent = parent;
        // Only the array is created here, so every slot is null until reset() builds the ImageBuff
        // objects.
        ring = new ImageBuff[Camera.ringsize];
        inRingNum = 0;
        outRingNum = 0;
    }

    public void reset() {
        inRingNum = 0;
        outRingNum = 0;
        for (int i = 0 ; i < Camera.ringsize; i++) {
            ring[i] = new ImageBuff();
            ring[i].reset();
        }
    }

    public void resetRingIn() {
        ring[inRingNum].reset();
    }

    public boolean chkRingInLengthGE(int chkLen) {
        if (ring[inRingNum].len >= chkLen) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Advances the write slot with wraparound and clears the new slot. With ringsize 4, inRingNum
     * 3 and outRingNum 0, tmp wraps to 0 and equals outRingNum, so it returns false and the
     * current slot is kept as it is.
     */
    public boolean incInRingNum() {
        int tmp;

        tmp = inRingNum;
        tmp++;
        if ( tmp >= Camera.ringsize ) {
            tmp = 0;
        }

        if (tmp == outRingNum) {
            //リングバッファが一杯
            return false;
        } else {
            inRingNum = tmp;
            // The new slot starts with start = -1 and len = 0 so the next frame is appended from
            // offset 0.
            resetRingIn();
            return true;
        }   
    }

    /**
     * Advances unconditionally with wraparound; chkImageExist is what tells whether a finished
     * slot is waiting.
     */
    public void incOutRingNum() {
        int tmp;

        tmp = outRingNum;
        tmp++;
        if ( tmp >= Camera.ringsize ) {
            tmp = 0;
        }
        outRingNum = tmp;
    }


    public void setInRingDate() {
        ring[inRingNum].date = new Date();
    }

    public Date getInRingDate() {
        return ring[inRingNum].date;
    }

    public Date getOutRingDate() {
        return ring[outRingNum].date;
    }

    /**
     * Bytes are copied only while the slot is under Camera.camImageMaxChk and the chunk fits in
     * the remaining space, but len grows in every case. With a 100-byte array holding 90 bytes, a
     * 20-byte chunk is dropped and len becomes 110.
     */
    public void setInrecbuff(byte[] buff, int off, int len) {
        if (ring[inRingNum].len < Camera.camImageMaxChk && len <= ring[inRingNum].imgbuff.length - ring[inRingNum].len) {
            for(int i = 0; i < len; i++) {
                ring[inRingNum].imgbuff[ring[inRingNum].len + i] = buff[off + i];
            }
        }
        ring[inRingNum].len += len;
    }

    public boolean chkEndMark() {
        if (ring[inRingNum].len < Camera.minimunImageLen)
            return false;
        // Catches the case where len has run past the array because chunks were dropped, so no
        // read goes out of bounds.
        if (ring[inRingNum].len > ring[inRingNum].imgbuff.length)
            return false;
        // The end mark has to be the last two bytes received.
        if ((ring[inRingNum].imgbuff[ring[inRingNum].len-2] == (byte)0xff) && 
            (ring[inRingNum].imgbuff[ring[inRingNum].len-1] == (byte)0xd9)) {
            return true;
        }
        return false;
    }

    public boolean setStartMarkPos() {
        if (ring[inRingNum].len < Camera.minimunImageLen)
            return false;
        // Only the first 999 positions are searched; on a miss start keeps its reset value of -1.
        for (int i = 0; i < 999; i++) {
            if ((ring[inRingNum].imgbuff[i] == (byte)0xff) && 
                (ring[inRingNum].imgbuff[i+1] == (byte)0xd8)) {
                ring[inRingNum].start = i;
                return true;
            }
        }
        return false;
    }

    public boolean chkImageExist() {
        boolean retval;

        // Equal indexes mean the reader has caught up with the writer, so no finished image is
        // waiting.
        if (inRingNum == outRingNum) {
            retval = false;
        } else {
            retval = true;
        }
        return retval;
    }

    public int getOutRingStart() {
        return ring[outRingNum].start;
    }

    public int getOutRingLength() {
        return ring[outRingNum].len;
    }

    public int getInRingStart() {
        return ring[inRingNum].start;
    }

    public int getInRingLength() {
        return ring[inRingNum].len;
    }


    //画像バッファの実態
    public class ImageBuff {
        /**
         * Holds Camera.camImageMax bytes; len counts every byte reported to setInrecbuff, even
         * ones that were not stored.
         */
        public byte[] imgbuff = null;
        /**
         * Offset of the start mark, or -1 after reset() until setStartMarkPos finds it.
         */
        public int start;
        public int len;
        public String filename = "";
        /**
         * Not cleared by reset(), so it keeps the last value until setDate or setInRingDate runs.
         */
        public Date date;

        public  ImageBuff () {
            imgbuff  = new byte[Camera.camImageMax];
            this.filename = "";
            this.date = new Date();
        }

        public void reset() {
            start = -1;
            len = 0;
            this.filename = "";
        }

        public void setDate() {
            date = new Date();
        }

        public Date getDate() {
            return date;
        }

        public void setFileName(String str) {
            this.filename = str;
        }

        public String getFileName() {
            return filename;
        }
    }

}
