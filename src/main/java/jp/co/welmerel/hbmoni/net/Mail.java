/*
 * Holds mail settings and request state in mostly static fields and serves mail-server reads on a
 * background thread. A caller sets a request flag with readFromMailServer(). run(), looping once
 * per second, sees it, calls readFromMailServerInThread(), stores the code and raises
 * readFromMailServerResFl. The caller polls that flag, then fetches the code with
 * resReadFromMailServer(). mailSend() and resMailSend() follow the same flag-and-result pattern,
 * though run() handles only reads.
 */
package jp.co.welmerel.hbmoni.net;

import java.io.IOException;
import java.util.Date;

import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;
import jp.co.welmerel.hbmoni.service.ImageInfo;

public class Mail implements Runnable {

    public static Date lastMailDateAndTime;

    public static Mail mail;

    public static String userMailAddress, userID, userPassword, popServer, smtpServer;
    public static boolean smtpAuth = false;

    public static String mailAikotoba = "";
    public static String[] mailCmdStr = null;
    public static int mailCmdMax = 0;
    public static String[] dbmailTo = null;
    public static boolean[] ActiveMailFrom = null;

    public static int senderNum = -1;               // 送信元設定番号
    public static int cmdNum = -1;                  // コマンド番号
    public static boolean confirmKey = false;   // アイコトバ受信確認
    public static boolean confirmCmd = false;   // コマンド一致確認

    static int attachnum = 1;

    public static ImageInfo[] mailImageInfo = null;
    public static int imageDataCnt = 0;
    public static boolean addImage = false;

    public static HBMainSv.MailType mailMsgType = HBMainSv.MailType.NONE;
    public static String mailRequestDate = "";
    public static String mailRequestTime = "";

    public static int remoteErrorCode = 0;

    public static int eventFlag = 0;

    public static boolean mailSendFl = false;
    public static boolean mailTextFl = true;
    public static boolean mailHtmlFl = true;
    public static boolean mailSendResFl = false;
    /**
     * Result of the last send request, read and acknowledged through resMailSend().
     */
    public int mailSendRes = -1;

    /**
     * Volatile because these flags are written by a caller's thread and read by the run() thread,
     * and the reverse.
     */
    public volatile boolean readFromMailServerFl = false;
    public volatile boolean readFromMailServerResFl = false;
    private volatile int readFromMailServerRes = -1;

    public void onCreate() {
        mail = this;
        HBMainSv.logd("mail - onCreate()");
    }

    /**
     * Sizes the static arrays, with room for five command strings, so building another Mail
     * replaces the arrays every instance sees.
     */
    public Mail() throws IOException {
        mailCmdMax = 5;
        mailCmdStr = new String[mailCmdMax];
        dbmailTo = new String[DBase.mailToMax];
        ActiveMailFrom = new boolean[DBase.mailToMax];
        lastMailDateAndTime = null;

        // One ImageInfo per image slot, all filled with fresh defaults before any image data is
        // set.
        mailImageInfo = new ImageInfo[DBase.SensorDataBase.imageNum];
        setImageDataDefault();
    }

    public void setRemoteErrorCode(int code) {

        remoteErrorCode = code;
    }

    public void setMailType(HBMainSv.MailType type, String date, String time) {

        mailMsgType = type;
        mailRequestDate = date;
        mailRequestTime = time;
    }

    private void setImageDataDefault() {

        for (int i = 0; i < DBase.SensorDataBase.imageNum; i++) {
            mailImageInfo[i] = new ImageInfo();
        }
    }

    /**
     * Copies file name and date for at most imageNum entries and counts those with a non-empty
     * file name in imageDataCnt; five entries with imageNum 3 copy three. A null array instead
     * resets every slot to a fresh ImageInfo and leaves addImage false.
     */
    public void setImageData(ImageInfo[] info) {

        imageDataCnt = 0;
        addImage = false;

        if (info != null) {
            int max = info.length;
            if (max > DBase.SensorDataBase.imageNum) max = DBase.SensorDataBase.imageNum;

            for (int i = 0; i < max; i++) {
                mailImageInfo[i].setFileName(info[i].getFileName());
                mailImageInfo[i].setDate(info[i].getDateTime());
                if (mailImageInfo[i].getFileName().length() > 0) imageDataCnt++;
            }
            addImage = true;
        } else {
            setImageDataDefault();
        }
    }

    /**
     * Returns true only when address, user ID, password, POP and SMTP server are all set and at
     * least one recipient has a non-empty address with its normal or warning mail flag on.
     */
    public boolean checkParameter(boolean sw) {

        boolean ret = false;
        int i;
        int j = 0;

        if (HBMainSv.dbase.mail.MailAddress.length() == 0
                || HBMainSv.dbase.mail.UserID.length() == 0
                || HBMainSv.dbase.mail.PassWord.length() == 0
                || HBMainSv.dbase.mail.popSvName.length() == 0
                || HBMainSv.dbase.mail.smtpSvName.length() == 0) {
            ret = false;
        } else {
            for (i = 0; i < DBase.mailToMax; i++) {
                if (HBMainSv.dbase.mail.mailTo[i].length() > 0) {
                    if (HBMainSv.dbase.mail.ActiveMailTo[i] == true) j++;
                    if (HBMainSv.dbase.mail.ActiveWarnMailTo[i] == true) j++;
                }
            }

            if (j == 0) {
                ret = false;
            } else {
                ret = true;
            }
        }
        return (ret);
    }

    public int getEventFlag() {

        return (eventFlag);
    }

    /**
     * Only records the request: raises mailSendFl, clears the previous result flag and stores
     * which body formats to include.
     */
    public void mailSend(boolean textFl, boolean htmlFl) {

        mailSendFl = true;
        mailSendResFl = false;
        if(textFl){
            mailTextFl = true;
        }else{
            mailTextFl = false;
        }
        if(htmlFl){
            mailHtmlFl = true;
        }else{
            mailHtmlFl = false;
        }
    }

    /**
     * Acknowledges the result by clearing mailSendResFl before returning the code.
     */
    public int resMailSend() {

        mailSendResFl = false;
        return (mailSendRes);
    }

    public boolean resMailSendFl() {

        return (mailSendResFl);
    }

    /**
     * Queues a read for run(); the old result flag is cleared so a poll does not see a stale
     * completion.
     */
    public void readFromMailServer() {

        readFromMailServerFl = true;
        readFromMailServerResFl = false;
    }

    public int resReadFromMailServer() {

        readFromMailServerResFl = false;
        return (readFromMailServerRes);
    }

    public boolean resReadFromMailServerFl() {

        return (readFromMailServerResFl);
    }

    public void setUserPassword() {

        userPassword = HBMainSv.getPassWordDecrypt(DBase.dbase.mail.PassWord);
    }

    // Returns 1 on success, a negative code on failure
    public int readFromMailServerInThread() {

        // -95 stays if MailRead cannot be created, -99 means incomplete settings, -90 means
        // getFolder failed, and 1 means success.
        int err = -95;

        if (checkParameter(true) == false) {
            err = -99;
        } else {
            MailRead mRead = null;
            try {
                mRead = new MailRead(this);
                err = -90;
                mRead.getFolder();
                err = 1;
            } catch (Exception ex) {
                HBMainSv.loge("Mail - readFromMailServerInThread()\n" + ex.toString());
            } catch (Throwable ex) {
                HBMainSv.loge("Mail - readFromMailServerInThread(): " + ex);
            } finally {
                // Closes the folder and then the store whenever they are non-null, ignoring close
                // errors so the result code is kept.
                try {
                    if (mRead != null) {
                        if (mRead.folder != null) {
                            mRead.folder.close(false);
                            HBMainSv.logd("Mail - mRead.folder.close()");
                        }
                        if (mRead.store != null) {
                            mRead.store.close();
                            HBMainSv.logd("Mail - mRead.store.close()");
                        }
                    }
                } catch (Exception ex) {
                }
                HBMainSv.logd("Mail - readFromMailServerInThread()  finally");
            }
        }
        return (err);
    }

    /**
     * Copies the stored settings, with the password decrypted, into the static fields before
     * checking them; returns -99 on incomplete settings, else MailSend's result.
     */
    public int sendMailInThread() {

        int err;

        userMailAddress = DBase.dbase.mail.MailAddress;
        userID = DBase.dbase.mail.UserID;
        userPassword = HBMainSv.getPassWordDecrypt(DBase.dbase.mail.PassWord);
        popServer = DBase.dbase.mail.popSvName;
        smtpServer = DBase.dbase.mail.smtpSvName;
        smtpAuth = DBase.dbase.mail.smtpAuthFlag;

        HBMainSv.logd("Mail - MailAddress " + userMailAddress);
        HBMainSv.logd("Mail - UserID " + userID);
        HBMainSv.logd("Mail - popServer " + popServer);
        HBMainSv.logd("Mail - smtpServer " + smtpServer);
        if (smtpAuth) {
            HBMainSv.logd("Mail - smtpAuth T");
        } else {
            HBMainSv.logd("Mail - smtpAuth F");
        }

        if (checkParameter(true) == false) {
            err = -99;
        } else {
            MailSend mailsend = new MailSend();
            err = mailsend.sendMail();
        }
        return (err);
    }

    @Override
    public void run() {

        // Never returns; each pass handles at most one pending read, then sleeps a second, so a
        // request waits up to about a second.
        while (true) {
            if (readFromMailServerFl) {
                // The request flag is cleared before the read, so a request made during a read is
                // handled on a later pass.
                readFromMailServerFl = false;
                int Res = readFromMailServerInThread();
                HBMainSv.logd("Mail - run() readFromMailServerInThread Res=" + Res);
                // The code is stored before the result flag is raised, so a poller that sees the
                // flag reads the new code.
                readFromMailServerRes = Res;
                readFromMailServerResFl = true;
            }

            try {
                Thread.sleep(1000); // 1 sec
            } catch (InterruptedException e) {
            }
        }
    }
}
