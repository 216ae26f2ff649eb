/*
 * Builds Japanese notification mail about sensor and remote state and sends it over SMTP with
 * JavaMail, reading settings and status from the static state in Mail, DBase and HBMainSv.
 * sendMail first tries a POP3 login when SMTP authentication is off. It then runs sendMailCore
 * once for plain-text recipients and once for HTML recipients, and packs both results and the POP
 * outcome into one decimal code. sendMailCore picks the subject and headline from Mail.mailMsgType
 * and sets the contMsgType field, which chooses a status block built by the list methods; those
 * share getSensorStatusStr for per-sensor text. It then appends a footer and optional image
 * attachments, sends, and along the way writes Mail.eventFlag, Mail.addImage and, for test mail,
 * the first image slot. setCorrectCode and TextBinaryDataSource pad ISO-2022-JP byte streams so
 * they end after an ASCII escape.
 */
package jp.co.welmerel.hbmoni.net;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import jp.co.welmerel.hbmoni.dbase.DBase;
import jp.co.welmerel.hbmoni.service.HBMainSv;

/**
 * メール送信
 * 
 */
public class MailSend {

	/**
	 * Chooses which status block follows the headline in sendMailCore: the message-type switch
	 * sets one value, and the second switch turns it into sensor, remote or fixed text and decides
	 * whether images stay attached.
	 */
	enum ContMsgType
	{
		NON,
		LIST_ORDER,
		LIST_EVENT_AND_ORDER,
		LIST_WARN_AND_ORDER,
		REMOCON_MEISYOU,
		KEY,
		BATT,
		CAM_IMAGE,
	};
	/**
	 * Reset to NON at the start of each sendMailCore call, written by the message-type switch,
	 * then read by the body switch and by the attachment path, which joins the text differently
	 * for LIST_ORDER.
	 */
	private ContMsgType contMsgType = ContMsgType.NON;
	
	/**
	 * コンストラクタ
	 */
	public MailSend() {
	}
	
	/**
	 * HTMLメール通知有りチェック（HB動作通知メールHTML）
	 * 
	 * @return 送信者有り(true) or 無し(false)
	 */
	public boolean checkHtmlMailReciver()
	{
		// True as soon as one slot has a non-empty address, is enabled for normal or warning mail,
		// and is marked for HTML; this only decides whether an HTML pass runs, while sendMailCore
		// filters again by message type.
		boolean ret = false;
		for(int i=0; i<DBase.mailToMax; i++)
		{
			if(DBase.dbase.mail.mailTo[i].length() != 0)
			{
				if(DBase.dbase.mail.ActiveMailTo[i]|DBase.dbase.mail.ActiveWarnMailTo[i])
				{
					if(DBase.dbase.mail.mailToHtml[i])
					{
						ret = true;
						break;
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * テキストメール通知有りチェック（HB動作通知メール）
	 * 
	 * @return 送信者有り(true) or 無し(false)
	 */
	public boolean checkTextMailReciver()
	{
		// Same scan as checkHtmlMailReciver, but for slots whose HTML flag is off.
		boolean ret = false;
		for(int i=0; i<DBase.mailToMax; i++)
		{
			if(DBase.dbase.mail.mailTo[i].length() != 0)
			{
				if(DBase.dbase.mail.ActiveMailTo[i]|DBase.dbase.mail.ActiveWarnMailTo[i])
				{
					if(!DBase.dbase.mail.mailToHtml[i])
					{
						ret = true;
						break;
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * メール送信
	 * 
	 * @return テキスト結果*10 + POP結果 + HTML結果
	 */
	public int sendMail()
	{
		// errCode holds only the POP result (0 or 900); errCodeText and errCodeHtml hold each
		// pass's result, where 0 also means the pass was skipped.
		int errCode = 0;
		int errCodeText = 0;
		int errCodeHtml = 0;
		
		if(!Mail.smtpAuth)		//SMTP認証無しの場合のみpop接続テスト
		{
			// A failed login here stops both passes, so the whole result is exactly 900.
			if(!popConnectTest(Mail.userID, Mail.userPassword, Mail.popServer))
			{
				errCode = 900;	//POP接続失敗
			}
		}
		if(errCode == 0)
		{
			if(Mail.mailTextFl & checkTextMailReciver())
			{
				errCodeText = sendMailCore(false, false);
				// -1 from sendMailCore becomes 9 so each pass fits one decimal digit; 1 means
				// sent, 0 means no recipient matched the message type.
				if(errCodeText < 0)	errCodeText = 9;			//送信処理内部エラー
			}
			if(Mail.mailHtmlFl & checkHtmlMailReciver())
			{
				errCodeHtml = sendMailCore(true, true);
				if(errCodeHtml < 0)	errCodeHtml = 9;			//送信処理内部エラー
			}
		}
		
		// Worked result: text sent (1) and HTML failed (9) gives 1*10 + 0 + 9 = 19; a text-only
		// send gives 10; a POP failure gives 900.
		return (errCodeText * 10 + errCode + errCodeHtml);
	}	
	
	/**
	 * インターネットメール送信
	 * 
	 * @param endHTML　true=HTMLメール送信、false=テキストメール送信
	 * @return 正常動作(int)1、送信者無し(int)0、内部エラー(int)-1
	 */
	private int sendMailCore(boolean endHTML, boolean clr)
	{
		// Starts as success; set to -1 on a missing SD card or any exception, while an empty
		// recipient list returns 0 from inside the try.
		int ret = 1;
        // msg holds the headline, msgTmp the first status block, and msgTmp1 a second block, which
        // is kept apart only when LIST_WARN_AND_ORDER keeps its images.
        String msg = "";//返信文章
        String msgTmp = "";//返信文章2 画像以外
        String msgTmp1 = "";//返信文章３ 画像以後
        String ttl = "";
        String userName = "Home Barrier";    //送信者名
        // Used for the sender name, the body text and the subject, matching the ISO-2022-JP
        // charset written into the Content-Type headers below.
        String charset = "iso-2022-jp";

        boolean smtpSASL = false;//送信者認証
        // When true, the footer gains the address in slot remoteErrorCode % 10.
        boolean snderAddress = false;//送信者のアドレスを末尾にいれるか
        
        // Set only by the TEST case when the sample image exists; it later switches camDir to the
        // sample image directory.
        boolean smpleImage = false;//サンプル画像の添付
        String camDir = HBMainSv.sdHbRoot + HBMainSv.archivesDir + "/";
    	String fontRedIn = "<font  size=\"4\" color=\"red\">";
    	String fontBlackIn = "<font  size=\"4\" color=\"black\">";
    	String fontOut = "</font>";
        
    	// smtpSASL chooses both the session style (with PassAuther) and the send path
    	// (Transport.send or an explicit connect).
    	smtpSASL = HBMainSv.debugDoSASL;					//送信者認証

        contMsgType = ContMsgType.NON;
        
    	// The send is abandoned with -1 when HBMainSv.path does not contain HBMainSv.sdRoot; the
    	// TEST case later needs an exact match before using the sample image.
    	if(HBMainSv.path.indexOf(HBMainSv.sdRoot) < 0)    //SDカードが見つからない？
    	{
    		ret = -1;
    		HBMainSv.logd("ERROR - sendMailCore():can't find sdcard");
    	}
    	else
    	{
    		// Attachments are read from camDir unless the sample image is used.
    		try
    		{
    			// プロパティを設定
    			Properties props = new Properties();
	            // An empty result leaves mail.smtp.localhost unset, so JavaMail chooses the name
	            // it announces in EHLO/HELO itself.
	            String localIP = getLocalHostIP();	//IPアドレス取得
				if(localIP.length() != 0) props.setProperty("mail.smtp.localhost", localIP);	//Localhostの代替え。not fqdn
				props.setProperty("mail.smtp.host", Mail.smtpServer);					//SMTPサーバ
				props.setProperty("mail.transport.protocol", "smtp");					//SMTPプロトコル
				props.setProperty("mail.host", Mail.smtpServer);						//SMTPホスト名

				//タイムアウト値設定
				props.setProperty("mail.smtp.connectiontimeout", HBMainSv.mailBaseTimeout);
				// Both timeouts take the same HBMainSv.mailBaseTimeout string, which JavaMail
				// reads as milliseconds.
				props.setProperty("mail.smtp.timeout", HBMainSv.mailBaseTimeout);

				// With SMTP auth the port is 587, without it 25; debugSmtpPort replaces either
				// with debugSmtpPortNum.
				if(Mail.smtpAuth)			//SMTP認証有り
				{
					props.setProperty("mail.smtp.auth", "true");
					props.put("mail.smtp.auth", "true");
					if(!HBMainSv.debugSmtpPort)
						props.setProperty("mail.smtp.port", "587");	//SMTP 認証有り
					else
						props.setProperty("mail.smtp.port", HBMainSv.debugSmtpPortNum);	//デバッグ用ポート
				}
				else							//SMTP認証無し
				{
					props.remove("mail.smtp.auth");
					
					if(!HBMainSv.debugSmtpPort)
						props.setProperty("mail.smtp.port", "25");		//SMTP プロトコル
					else
						props.setProperty("mail.smtp.port", HBMainSv.debugSmtpPortNum);		//デバッグ用ポート
				}

				// mail.debug turns on JavaMail's protocol trace for this session only.
				if(HBMainSv.debugMail) props.setProperty("mail.debug", "true");
				
				// メールセッションを取得
				Session session = null;
				// A new session is made for each send, so the current settings are used.
				if (smtpSASL)		//	認証あり
				{
					// PassAuther returns Mail.userID and Mail.userPassword whenever the session
					// needs credentials; Transport.send depends on this because it takes no
					// password itself.
					Authenticator auther = new PassAuther(Mail.userID, Mail.userPassword);
					session = Session.getInstance(props, auther);
				}
				else
				{	
					// Without an authenticator, the credentials are passed to Transport.connect
					// further down.
					session = Session.getInstance(props, null);
				}
				// メールメッセージを作成
				MimeMessage message = new MimeMessage(session);

				// The display name is encoded in iso-2022-jp; an encoding failure throws and ends
				// the pass with -1.
				InternetAddress fromAddress = new InternetAddress(Mail.userMailAddress, userName, charset);
				message.setFrom(fromAddress);	//	送信元メールアドレス、送信者名

				// 宛先
				String toList = "";
				// Builds a comma-separated list from slots that pass checkAbleToSendMail and whose
				// HTML flag equals endHTML, so each slot lands in at most one of the two passes.
				for(int i=0; i<DBase.mailToMax; i++)
				{
					if(checkAbleToSendMail(i))
					{
						if((endHTML&&DBase.dbase.mail.mailToHtml[i])||((!endHTML)&&(!DBase.dbase.mail.mailToHtml[i])))
						{
							if(toList.length() != 0) toList += ",";
							toList += DBase.dbase.mail.mailTo[i];
						}
					}
				}
				// This can be empty even when sendMail saw a receiver. For example, an alarm mail
				// goes nowhere when the only HTML slot has ActiveMailTo but not ActiveWarnMailTo,
				// and the pass returns 0.
				if(toList.length() == 0)	//	宛先無し
				{
					HBMainSv.logd("Mail - sendMailCore() ToList is empty");
					return 0;
				}
				else
				{
					message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toList));
				}
				// The same list parsed again; this array is the recipient set for the non-SASL
				// sendMessage call.
				InternetAddress[] to = InternetAddress.parse(toList);

				//たいとる本文等作成
				ttl = "";
				msg = "";
				msgTmp = "";
				msgTmp1 = "";
				// Cleared first so types that set no flag do not select sensors by a flag left
				// from a previous mail.
				Mail.eventFlag = 0;
				// Each case sets the subject, a headline (red with <BR> for HTML, newlines for
				// text), Mail.eventFlag, whether the footer names the requesting address, and the
				// contMsgType for the status block.
				switch(Mail.mailMsgType)
				{
					case TEST:			//	テストメール
						ttl = "HBモニター　テストメール";
						msg = "テストメール";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" ;
						}
						else
						{
							msg += "\n";
						}
						msg += (msgSeparator(endHTML, fontBlackIn, fontOut));
						snderAddress = false;
						contMsgType = ContMsgType.LIST_ORDER;
						// A TEST mail carries the sample image only on camera builds whose SD card
						// is exactly at sdRoot and where the file exists; it fills image slot 0
						// and forces imageDataCnt to 1.
						if(HBMainSv.cameraFunction)										//	カメラ有り仕様？
						{
							if(HBMainSv.path.equals(HBMainSv.sdRoot))		//SDカードあり？
							{
								String fn = HBMainSv.sdHbRoot + HBMainSv.sdImg + "/" + HBMainSv.sampleImg;
								File file = new File(fn);
								if(file.exists())					//	写真あり？
								{
									Mail.mailImageInfo[0].setFileName(HBMainSv.sampleImg);
									Mail.mailImageInfo[0].setDate(new Date());
									Mail.imageDataCnt = 1;
									Mail.addImage = true;		//画像あり
									smpleImage = true;
									HBMainSv.logd("Mail - sendMailCore() TEST with sample image");
								}
								else
								{
									Mail.imageDataCnt = 0;
									Mail.addImage = false;//画像なし
									smpleImage = false;
									HBMainSv.logd("Mail - sendMailCore() TEST with no iomage");
								}
							}
							else
							{
								HBMainSv.logd("ERROR - setDefaultImage():can't find sdcard");
							}
						}
						break;
					case MAIL_OSHIETE:		//	メール教え手
						ttl = "教えて";
						// The body is the stored mailAikotoba plus a blank line; with contMsgType
						// NON, no status block or image follows.
						msg = HBMainSv.dbase.mail.mailAikotoba;
						msg += "\n\n";
						snderAddress = false;
						contMsgType = ContMsgType.NON;
						HBMainSv.logd("Mail - sendMailCore() MAIL_OSHIETE");
						break;
					case MAIL_KEIKAI:			//メール動作変更
						// The subject comes from mailCmdStr slot 0 here and slot 1 in MAIL_KAIJO;
						// the body is built as in MAIL_OSHIETE.
						ttl = (HBMainSv.dbase.mail.mailCmdStr[0]);
						msg = HBMainSv.dbase.mail.mailAikotoba;
						msg += "\n\n";
						snderAddress = false;
						contMsgType = ContMsgType.NON;
						HBMainSv.logd("Mail - sendMailCore() MAIL_KEIKAI");
						break;
					case MAIL_KAIJO:			//メール動作変更
						ttl = (HBMainSv.dbase.mail.mailCmdStr[1]);
						msg = HBMainSv.dbase.mail.mailAikotoba;
						msg += "\n\n";
						snderAddress = false;
						contMsgType = ContMsgType.NON;
						HBMainSv.logd("Mail - sendMailCore() MAIL_KAIJO");
						break;
					case BATTERY_LOW:			//	電池交換
						ttl = "Home Barrier バッテリー";
						if(endHTML)
						{
							msg = (fontRedIn) + "＊警報＊" + "<BR>" + "＊電池交換＊" + (fontOut) + "<BR><BR>" ;
						}
						else
						{
							msg = "＊警報＊" + "\n" + "＊電池交換＊" + "\n\n";
						}
						// eventFlag 64 later makes makeSensorList list the registered sensors
						// whose sensorMailEvent includes bit 64.
						Mail.eventFlag = 64;
						snderAddress = false;
						contMsgType = ContMsgType.BATT;
						HBMainSv.logd("Mail - sendMailCore() BATTERY_LOW");
						break;
					case KEIKAI:				//	おでかけ
						ttl = "Home Barrier センサー動作変更";
						msg = ("お出かけ");
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" ;
						}
						else
						{
							msg += "\n";
						}
						msg += (msgSeparator(endHTML, fontBlackIn, fontOut));
						// A non-negative remoteErrorCode makes the footer name slot
						// remoteErrorCode % 10 (for example, 12 names mailTo[2]); a negative code
						// leaves the address out.
						if(Mail.remoteErrorCode >= 0)
						{
							snderAddress = true;
						}
						else
						{
							snderAddress = false;
						}
						contMsgType = ContMsgType.LIST_ORDER;
						HBMainSv.logd("Mail - sendMailCore() KEIKAI");
						break;
					case KAIJYO:				//	おうちにいる
						ttl = "Home Barrier センサー動作変更";
						msg = ("在宅");
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" ;
						}
						else
						{
							msg += "\n";
						}
						msg += (msgSeparator(endHTML, fontBlackIn, fontOut));						
						if(Mail.remoteErrorCode >= 0)
						{
							snderAddress = true;
						}
						else
						{
							snderAddress = false;
						}
						contMsgType = ContMsgType.LIST_ORDER;
						HBMainSv.logd("Mail - sendMailCore() KAIJYO");
						break;
					case SENSOR_KEIKAI:		//	 おでかけ＠センサ検知モード
						ttl = "Home Barrier センサー動作変更";
						msg = "＊手動変更";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" + "<BR>" ;
						}
						else
						{
							msg += "\n" + "\n";
						}
						// In LIST_EVENT_AND_ORDER this flag picks the sensors for the first list
						// (all bits present) and removes them from the second (no bit shared).
						Mail.eventFlag = 32768;
						snderAddress = false;
						contMsgType = ContMsgType.LIST_EVENT_AND_ORDER;
						HBMainSv.logd("Mail - sendMailCore() SENSOR_KEIKAI");
						break;
					case SENSOR_KAIJYO:			//	おうちにいる＠センサ検知モード
						ttl = "Home Barrier センサー動作変更";
						msg = "＊手動変更";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" + "<BR>" ;
						}
						else
						{
							msg += "\n" + "\n";
						}
						Mail.eventFlag = 16384;
						snderAddress = false;
						contMsgType = ContMsgType.LIST_EVENT_AND_ORDER;
						if(HBMainSv.debugMail) Log.d(HBMainSv.LOGTAG, "Mail - sendMailCore() SENSOR_KAIJO");
						break;
					case REMOCON_KEIKAI:			//	リモコン留守
						ttl = "Home Barrier センサー動作変更";
						msg = "リモコンお出かけ";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" + "<BR>" ;
						}
						else
						{
							msg += "\n" + "\n";
						}
						Mail.eventFlag = 128;
						snderAddress = false;
						// REMOCON_MEISYOU names one pending remote through makeRemoconStatusList
						// and drops any images.
						contMsgType = ContMsgType.REMOCON_MEISYOU;
						HBMainSv.logd("Mail - sendMailCore() REMOCON_KEIKAI");
						break;
					case REMOCON_KAIJYO:			//	リモコン帰宅
						ttl = "Home Barrier センサー動作変更";
						msg = "リモコン在宅";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" + "<BR>" ;
						}
						else
						{
							msg += "\n" + "\n";
						}
						Mail.eventFlag = 64;
						snderAddress = false;
						contMsgType = ContMsgType.REMOCON_MEISYOU;
						HBMainSv.logd("Mail - sendMailCore() REMOCON_KAIJO");
						break;
					case REMOCON_PUSHED:			//	リモコン押された
						ttl = "Home Barrier お知らせ";
						msg = "リモコン操作";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" + "<BR>" ;
						}
						else
						{
							msg += "\n" + "\n";
						}
						Mail.eventFlag = 32;
						snderAddress = false;
						contMsgType = ContMsgType.REMOCON_MEISYOU;
						HBMainSv.logd("Mail - sendMailCore() REMOCON_PUSHED");
						break;
					case SHOCK_WARNIG:			//	ショック
						ttl = "Home Barrier 異常検出";
						msg = "＊警報＊";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" + "<BR>" ;
						}
						else
						{
							msg += "\n" + "\n";
						}
						Mail.eventFlag = 2;
						snderAddress = false;
						contMsgType = ContMsgType.LIST_WARN_AND_ORDER;
						HBMainSv.logd("Mail - sendMailCore() SHOCK_WARNIG");
						break;
					case WINDOW_WARNIG:			//	戸締り
						ttl = "Home Barrier 異常検出";
						msg = "＊警報＊";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" + "<BR>" ;
						}
						else
						{
							msg = msg + "\n" + "\n";
						}
						Mail.eventFlag = 1;
						snderAddress = false;
						contMsgType = ContMsgType.LIST_WARN_AND_ORDER;
						HBMainSv.logd("Mail - sendMailCore() WINDOW_WARNIG");
						break;
					case SHOCK_WINDOW_WARNIG:			//	ショックと戸締り
						ttl = "Home Barrier 異常検出";
						msg = "＊警報＊";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" + "<BR>" ;
						}
						else
						{
							msg += "\n" + "\n";
						}
						// 3 combines bits 1 and 2, so the first list holds only sensors whose
						// event has both bits and the second only sensors with neither.
						Mail.eventFlag = 3;
						snderAddress = false;
						contMsgType = ContMsgType.LIST_WARN_AND_ORDER;
						HBMainSv.logd("Mail - sendMailCore() SHOCK_WINDOW_WARNIG");
						break;
					case HUMAN_SENS_WARNING:			//	人感センサ
						ttl = "Home Barrier 異常検出";
						msg = "＊警報＊";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" + "<BR>" ;
						}
						else
						{
							msg += "\n" + "\n";
						}
						Mail.eventFlag = 2;
						snderAddress = false;
						contMsgType = ContMsgType.LIST_WARN_AND_ORDER;
						HBMainSv.logd("Mail - sendMailCore() HUMAN_SENS_WARNING");
						break;
					case EMERGENCY_CALL:			//	緊急呼出
						ttl = "Home Barrier 緊急呼出";
						msg = "＊緊急呼出＊";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" + "<BR>" ;
						}
						else
						{
							msg += "\n" + "\n";
						}
						Mail.eventFlag = 1;
						snderAddress = false;
						contMsgType = ContMsgType.LIST_WARN_AND_ORDER;
						HBMainSv.logd("Mail - sendMailCore() EMERGENCY_CALL");
						break;
					case REMOTE_ERROR:
						ttl = "Home Barrier リモートエラー";
						msg = "リモートエラー";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" ;
						}
						else
						{
							msg += "\n";
						}
						msg += (msgSeparator(endHTML, fontBlackIn, fontOut));
						// The footer always names slot remoteErrorCode % 10 here; a negative code
						// would give a negative index and end the pass in the catch with -1.
						snderAddress = true;
						contMsgType = ContMsgType.KEY;
						HBMainSv.logd("Mail - sendMailCore() REMOTE_ERROR");
						break;
					case CAMERA_ON:			//	カメラオン
						ttl = "Home Barrier お知らせ";
						msg = "カメラオン";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" + "<BR>" ;
						}
						else
						{
							msg += "\n" + "\n";
						}
						snderAddress = false;
						Mail.addImage = false;//画像なし
						contMsgType = ContMsgType.LIST_ORDER;
						HBMainSv.logd("Mail - sendMailCore() CAMERA_ON");
						break;
					case CAMERA_OFF:			//	カメラオフ
						ttl = "Home Barrier お知らせ";
						msg = "カメラオフ";
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" + "<BR>" ;
						}
						else
						{
							msg += "\n" + "\n";
						}
						snderAddress = false;
						Mail.addImage = false;
						contMsgType = ContMsgType.LIST_ORDER;
						HBMainSv.logd("Mail - sendMailCore() CAMERA_OFF");
						break;
					case CAMERA_IMAGE:			//	画像のみ
						ttl = "Home Barrier カメラ";
						// The headline reports whether images are attached; LIST_ORDER leaves
						// addImage as the caller set it, so the files from camDir are attached
						// when it is true.
						if(!Mail.addImage)
						{
							msg = "カメラ動作なし";
						}
						else
						{
							msg = "画像";
						}
						if(endHTML)
						{
							msg = (fontRedIn) + msg + (fontOut) + "<BR>" + "<BR>" ;
						}
						else
						{
							msg += "\n" + "\n";
						}
						snderAddress = false;
						contMsgType = ContMsgType.LIST_ORDER;
						HBMainSv.logd("Mail - sendMailCore() CAMERA_IMAGE");
						break;
					// Unlisted types keep an empty subject and headline and contMsgType NON, so
					// only the footer is sent.
					default:
						break;
				}
				//本文入りメール本文
				switch(contMsgType)
				{
				case NON:
					Mail.addImage = false;//画像なし
					break;
				case LIST_ORDER:
					// Lists every registered sensor with its live link, magnet and vibration text.
					msgTmp = makeWindowStatusList(endHTML,false);
					if(endHTML){msgTmp = fontBlackIn + msgTmp + fontOut;};
					break;
				case REMOCON_MEISYOU:
					// This call also resets the listed remote's MailStatus to 0.
					msgTmp = makeRemoconStatusList(endHTML,false);
					if(endHTML)
					{
						msgTmp = fontBlackIn + msgTmp + (fontOut) + "<BR>" ;
					}
					else
					{
						msgTmp += "\n";
					}
					Mail.addImage = false;//画像なし
					break;
				case BATT:
					// With BATT, eventFlag is 64, so this lists each registered sensor whose event
					// bits include 64, in red for HTML.
					msgTmp = makeSensorList(Mail.eventFlag,endHTML,false);
					if(endHTML)
					{
						msgTmp = fontRedIn + msgTmp + (fontOut);
					}
					Mail.addImage = false;//画像なし
					break;
				case CAM_IMAGE:
					Mail.addImage = false;//画像なし
					break;
				case KEY:
					msgTmp = "本文入力が不一致";
					if(endHTML)
					{
						msgTmp = fontBlackIn + msgTmp + (fontOut) + "<BR>" ;
					}
					else
					{
						msgTmp += "\n";
					}
					Mail.addImage = false;//画像なし
					break;
				case LIST_WARN_AND_ORDER:
					// First list: sensors whose event bits contain every bit of eventFlag,
					// described from those event bits rather than from live status.
					msgTmp = makeWindowStatusListByFlag(Mail.eventFlag, true, endHTML,false);
					if(endHTML){msgTmp = fontRedIn + msgTmp + fontOut;};
					msgTmp += (msgSeparator(endHTML, fontBlackIn, fontOut));//ＨＴＭＬの時付け足し//--------
					
					String tempImgText ="";
					
					if(Mail.addImage)
					{
						// One missing file turns off all attachments for this mail, not just that
						// image, and the body then notes that no camera image exists.
						for(int i=0;i<Mail.imageDataCnt;i++)
						{
					    	File f = new File(camDir + Mail.mailImageInfo[i].getFileName());
							if(!f.exists())//画像が無い
							{
								Mail.addImage = false;//画像なし
							}
						}
						//カメラ動作あり　かつ画像が無い
						if((!Mail.addImage)){
							tempImgText = "カメラ画像なし";
							if(endHTML)
							{
								tempImgText = fontRedIn + tempImgText + (fontOut) + "<BR>" ;
							}
							else
							{
								tempImgText += "\n";
							}
						}
					}
					// With images, msgTmp1 stays separate and the attachment path appends it after
					// msgTmp; without images it is joined here, because the plain path below uses
					// only msg + msgTmp.
					if(Mail.addImage)
					{						
						/*画像付き*/
						msgTmp1 = "";
						msgTmp1 += makeWindowStatusListByFlag(Mail.eventFlag, false, endHTML,false);
						if(endHTML){msgTmp1 = fontBlackIn + msgTmp1 + fontOut;}
					}
					else
					{						
						msgTmp1 = makeWindowStatusListByFlag(Mail.eventFlag, false, endHTML,false);
						if(endHTML){msgTmp1 = fontBlackIn + msgTmp1 + fontOut;};
						msgTmp += tempImgText + msgTmp1;
					}
					break;
				case LIST_EVENT_AND_ORDER:
					// Same two-list layout as LIST_WARN_AND_ORDER, but in black, always joined,
					// and never with images.
					msgTmp = makeWindowStatusListByFlag(Mail.eventFlag, true, endHTML,false);
					if(endHTML){msgTmp = fontBlackIn + msgTmp + fontOut;};
					msgTmp += (msgSeparator(endHTML, fontBlackIn, fontOut));//ＨＴＭＬの時付け足し//--------
					/*特別な追加文章*/
					msgTmp1 += makeWindowStatusListByFlag(Mail.eventFlag, false, endHTML,false);
					if(endHTML){msgTmp1 = fontBlackIn + msgTmp1 + fontOut;};
					msgTmp += msgTmp1;
					Mail.addImage = false;//画像なし
					break;
				}
				//末尾（メールリクエスト）のアドレスを入れるか？
				String msgFooter = "--------";
				if(endHTML)
				{
					msgFooter += "<BR>";
				}
				else
				{
					msgFooter += "\n";	
				}
				
				if(snderAddress)
				{
					// Only the last decimal digit picks the slot (remoteErrorCode 23 gives slot
					// 3); that digit must be below DBase.mailToMax.
					int senderNum = (Mail.remoteErrorCode % 10);
					msgFooter += DBase.dbase.mail.mailTo[senderNum];	//送信者アドレス
					if(endHTML)
					{
						msgFooter += "<BR>";
					}
					else
					{
						msgFooter += "\n";	
					}
				}
				msgFooter+=(Mail.mailRequestDate);
				if(endHTML)
				{
					msgFooter += "<BR>";
				}
				else
				{
					msgFooter += "\n";	
				}
				
				msgFooter+=(Mail.mailRequestTime);
				if(endHTML)
				{
					msgFooter += "<BR>";
				}
				else
				{
					msgFooter += "\n";	
				}
				if(endHTML){msgFooter = fontBlackIn + msgFooter + fontOut;}
				
				/*送信する本文入力*/
				if(Mail.addImage)
				{					
					// Part 0 is the text body and parts 1..imageDataCnt hold one file each, which
					// is why mbp has imageDataCnt + 1 entries.
					Multipart mp = new MimeMultipart();// マルチパートのオブジェクトを用意
					MimeBodyPart[] mbp = new MimeBodyPart[Mail.imageDataCnt + 1];// ボディーパートを生成
					int part = 0;//テキストパートを0とする	
					
					String allmsg = msg;
					
					// For LIST_ORDER the body is msg + msgTmp; for other types that still carry
					// images, msgTmp1 follows msgTmp, restoring the list held back earlier.
					if(!contMsgType.equals(ContMsgType.LIST_ORDER))
						allmsg += msgTmp;//句切り無しで接続
					
					if(contMsgType.equals(ContMsgType.LIST_ORDER))
						allmsg += msgTmp + "\n";
					else
						allmsg += msgTmp1 + "\n";
					
					allmsg += msgFooter + "\n";
					// ボディーを設定
					mbp[part] = new MimeBodyPart();
					// setHeader afterwards replaces the text/plain Content-Type written by
					// setText, so HTML bodies are declared as text/html.
					mbp[part].setText(allmsg,charset);
					if(endHTML)
					{
						mbp[part].setHeader("Content-Type", "text/html; charset=ISO-2022-JP");
					}
					else
					{
						mbp[part].setHeader("Content-Type", "text/plain; charset=ISO-2022-JP");
					}
					mp.addBodyPart(mbp[part], part);part++; 
					// The sample image lives under sdImg, not the archive directory, so the base
					// path is switched before the loop reads the file names.
					if(smpleImage) camDir = HBMainSv.sdHbRoot + HBMainSv.sdImg + "/";			//テスト用のサンプル画像送信有り
					for(int img=0; img<Mail.imageDataCnt; img++)		//画像添付
					{
						mbp[part] = new MimeBodyPart();
						// 添付ファイルを設定
						FileDataSource fds = new FileDataSource(camDir + Mail.mailImageInfo[img].getFileName());		//添付ファイル取得
						mbp[part].setDataHandler(new DataHandler(fds));
						// encodeWord MIME-encodes the file name so non-ASCII names survive in the
						// header.
						mbp[part].setFileName(MimeUtility.encodeWord(fds.getName()));
						mp.addBodyPart(mbp[part], part);
						part++;
					}
					message.setContent(mp);
					// メールの件名
					message.setSubject(ttl, charset);

					message.setHeader("X-Mailer", "Android HBMonitor V1.0");
					// This replaces the From header set by setFrom, so recipients see this display
					// name and address.
					message.setHeader("From", "Android HBMonitor <"+Mail.userMailAddress+">");					
				}
				else
				{
					// Without images the headline, first block and footer make up the whole body;
					// msgTmp1 is not added here, which is why the list cases join it into msgTmp
					// beforehand.
					message.setText(msg + msgTmp + msgFooter + "\n", charset);
					if(endHTML)
					{
						message.setHeader("Content-Type", "text/html; charset=ISO-2022-JP");
					}
					else
					{
						message.setHeader("Content-Type", "text/plain; charset=ISO-2022-JP");
					}
					
					// メールの件名
					message.setSubject(ttl, charset);
					
					message.setHeader("X-Mailer", "Android HBMonitor V1.0");
					message.setHeader("From", "Android HBMonitor <"+Mail.userMailAddress+">");	
				}
				//送信時間
				message.setSentDate(new Date());
				// saveChanges brings headers such as Message-ID and the transfer encoding up to
				// date before sending.
				message.saveChanges();
				
				// 送信
				if (smtpSASL)
				{
					// Transport.send connects using the session properties and authenticator, and
					// sends to the message's own recipients.
					Transport.send(message);
				}
				else
				{
			    	// Without SASL the transport logs in with Mail.userID and Mail.userPassword
			    	// directly and sends to the parsed list; finally closes the connection whether
			    	// sending succeeds or throws.
			    	Transport tp = session.getTransport("smtp");
			    	try {
			    		tp.connect(Mail.smtpServer, Mail.userID, Mail.userPassword);
			    		tp.sendMessage(message, to);
			    	} finally {
			    		tp.close();
			    	}
				}
    		}
			catch(Exception e)
    		{
				// Any failure in address parsing, encoding, connecting or sending becomes -1,
				// which sendMail reports as 9.
				ret = -1;
    			Log.e(HBMainSv.LOGTAG, "MailSend - sendMailCore()\n" + e.toString());
    		}
    	}
        return ret;
    }

	/**
	 *  ＩＰアドレスの取得 
	 */
		 public String getLocalHostIP() 
		 {
        	  // Stays empty when the local host cannot be resolved, which sendMailCore treats as
        	  // no override.
        	  String retIP = "";
		 	  try 
		 	  {
		 	    InetAddress address = InetAddress.getLocalHost();
		 	    byte ip[] = address.getAddress();
		 	    int cnt = 4;
		 	    for(byte b: ip)
		 	    {
		 	      retIP += (b&0x000000ff);
					if(--cnt > 0) retIP += ".";
		 	    }
				  HBMainSv.logd("Mail - getLocalHostIP() " + retIP);

		 	  }
		 	  catch(UnknownHostException e)
		 	  {
		 		  HBMainSv.logd("Mail - getLocalHostIP() " + e.toString());
		 	  }
		 	  return retIP;
		 }
	
	/**
	 * アラームメールタイプチェック
	 * 
	 * @return　　true=アラームメール、false=アラームメールではない
	 */
	private boolean checkMailTypeIsWarn()
	{
		// True only for the five alarm types below; these limit recipients to ActiveWarnMailTo
		// slots in checkAbleToSendMail.
		boolean ret = false;
		
		if(Mail.mailMsgType == HBMainSv.MailType.SHOCK_WARNIG)				//ショック
			ret = true;
		else if(Mail.mailMsgType == HBMainSv.MailType.WINDOW_WARNIG)			//窓締り
			ret = true;
		else if(Mail.mailMsgType == HBMainSv.MailType.SHOCK_WINDOW_WARNIG)	//ショックと窓
			ret = true;
		else if(Mail.mailMsgType == HBMainSv.MailType.HUMAN_SENS_WARNING)		//人感センサ
			ret = true;
		else if(Mail.mailMsgType == HBMainSv.MailType.EMERGENCY_CALL)			//緊急呼出
			ret = true;
		
		return ret;
	}
	
	/**
	 * メール送信可能チェック
	 * 
	 * @param　　mNum 宛先番号
	 * @return　　true=送信可、false=送信不可
	 */
	private boolean checkAbleToSendMail(int mNum)
	{
		// TEST mail goes to slots with either flag, alarm types only to ActiveWarnMailTo slots,
		// and every other type only to ActiveMailTo slots; an empty address never qualifies.
		boolean ret = false;
		
		if(DBase.dbase.mail.mailTo[mNum].length() != 0)	//アドレス登録有り？
		{
			if(Mail.mailMsgType == HBMainSv.MailType.TEST)	//テストメール
			{
				if(DBase.dbase.mail.ActiveWarnMailTo[mNum])	//アラーム送信設定？
					ret = true;
				if(DBase.dbase.mail.ActiveMailTo[mNum])		//全送信設定？
					ret = true;
			}
			else if(checkMailTypeIsWarn())	//アラームメールタイプ
			{
				if(DBase.dbase.mail.ActiveWarnMailTo[mNum])	//アラーム送信設定？
					ret = true;
			}
			else
			{
				if(DBase.dbase.mail.ActiveMailTo[mNum])		//全送信設定？
					ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * センサーリスト作成
	 * 
	 * @param　int flag イベントフラグ,boolean endHTML,boolean log
	 * @return　センサーリスト文字列
	 */
	public String makeSensorList(int flag,boolean endHTML,boolean log)
	{
   	 	// Scans slots 0..RegistSensorMax-1, so the sensor arrays and sensorMailEvent must have at
   	 	// least that many entries.
   	 	int maxSnum = HBMainSv.RegistSensorMax;
		String retStr = "";
		int checkFlag = 0;
		
		// The lock is held for the whole scan, so writers synchronizing on the same array cannot
		// change it mid-list.
		synchronized(HBMainSv.dbase.sensor.MailStatus)
		{
			for(int i=0; i<maxSnum; i++)
			{
				checkFlag=flag;
				if((DBase.dbase.sensor.MailStatus[i] & DBase.SensorDataBase.sensorRegistered) == 0) continue;//登録センサーのみ
				// A sensor matches when its event bits contain every bit of flag: flag 64 matches
				// event 65 but not 1, and flag 0 matches every registered sensor.
				if((HBMainSv.sensorMailEvent[i]&checkFlag)==checkFlag)//比較
				{
					// In mail form each name already ends in a break, so this extra break between
					// entries leaves a blank line; in log form entries are joined with 、 and carry
					// no breaks.
					if(retStr.length() != 0)
					{
						if(!log){
							if(endHTML)
							{
								retStr += "<BR>";
							}
							else
							{
								retStr += "\n";	
							}
						}else{
							retStr += "、"; 
						}
					}
					if((DBase.dbase.sensor.PlaceStr[i] != null) && (DBase.dbase.sensor.PlaceStr[i].length() != 0))
					{
						retStr += "＊" + DBase.dbase.sensor.PlaceStr[i];
					}
					else
					{
						// Unnamed sensors are shown by 1-based index, so slot 0 reads センサー1.
						retStr += "＊センサー" + (i+1);
					}
					if(!log)
					{
						if(endHTML)
						{
							retStr += "<BR>";
						}
						else
						{
							retStr += "\n";	
						}
					}
				}
			}
		}
		return retStr;
	}
	
	/**     
	 * リクエスト返信内アンテナ状況文章作成
	 * 
	 * @param　int flag イベントフラグ　boolean fl　選択判断
	 * @return　アンテナ状況文字列
	 */
	public String makeWindowStatusListByFlag(int flag , boolean fl, boolean endHTML,boolean log)
	{
   	 	int maxSnum = HBMainSv.RegistSensorMax;
		String retStr = "";
		
		synchronized(HBMainSv.dbase.sensor.MailStatus)
		{
			// fl true keeps sensors whose event bits include all of flag and describes them from
			// those bits; fl false keeps sensors sharing no bit with flag and describes their live
			// status. With flag 3, true picks events 3 and 7, false picks 0, 4 and 8, and 1 or 2
			// appear in neither.
			if(fl)//true
			{
		    	for(int Snum=0; Snum<maxSnum; Snum++)
		    	{
		    		if((DBase.dbase.sensor.MailStatus[Snum] & DBase.SensorDataBase.sensorRegistered) == 0) continue;
					if((HBMainSv.sensorMailEvent[Snum] & flag) == flag)//選択判別
					{
			    		// Between entries goes a break in mail form or 、 in log form; the first
			    		// entry gets neither.
			    		if(!log)
			    		{
							if(retStr.length() != 0)
							{
								if(endHTML)
								{
									retStr += "<BR>";
								}
								else
								{
									retStr += "\n";	
								}
							}
			    		}
			    		else
			    		{
			    			if(retStr.length() != 0){retStr += "、";}
			    		}
				    	retStr += getSensorStatusStr(Snum, true, endHTML,log);
					}
		    	}
			}
			else//false
			{
		    	for(int Snum=0; Snum<maxSnum; Snum++)
		    	{
		    		if((DBase.dbase.sensor.MailStatus[Snum] & DBase.SensorDataBase.sensorRegistered) == 0) continue;
					if((HBMainSv.sensorMailEvent[Snum] & flag) == 0)//選択判別はじく
					{
			    		if(!log)
			    		{
							if(retStr.length() != 0)
							{
								if(endHTML)
								{
									retStr += "<BR>";
								}
								else
								{
									retStr += "\n";	
								}
							}
			    		}
			    		else
			    		{
			    			if(retStr.length() != 0){retStr += "、";}
			    		}
				    	retStr += getSensorStatusStr(Snum, false, endHTML,log);
					}
		    	}
			}
		}


		
		return retStr;
	}

	/**
	 * センサーアンテナ状況文字列作成
	 * 
	 * @param　int Snum センサー番号
	 * @return　センサー状況文字列
	 */
	private String getSensorStatusStr(int Snum, boolean mail, boolean endHTML,boolean log)
	{
		String retStr = "";
		int sensorType, sStatus;
		/////  Status(bit0=ERR/bit1=WARN/bit2=MOVE///bit4=ON)
		synchronized(DBase.dbase.sensor.Status)
		{
			// Only this read is under the lock; every later check uses this snapshot of
			// Status[Snum].
			sStatus = DBase.dbase.sensor.Status[Snum];
		}
		//センサーの状況＊お掃除０１
		if((DBase.dbase.sensor.PlaceStr[Snum] != null) && (DBase.dbase.sensor.PlaceStr[Snum].length() != 0))
		{
			retStr += "＊" + DBase.dbase.sensor.PlaceStr[Snum] ;
			
		}
		else
		{
			retStr += "＊センサー" + (Snum+1);
		}
		if(!log)
		{
			if(endHTML)
			{
				retStr += "<BR>";
			}
			else
			{
				retStr += "\n";
			}
		}
		// getType's value is compared with SensorType ordinals, so that enum's order must line up
		// with the stored type codes.
		sensorType = DBase.dbase.sensor.getType(Snum);
		// mail=true takes its text from sensorMailEvent bits 1 and 2; mail=false takes it from the
		// live Status bits: link first, then magnet, then vibration.
		if(mail)
		{
			//センサー状況送信モード
			if((HBMainSv.sensorMailEvent[Snum] & 1)!=0)
			{
    			// Each listed type has its own phrase and other types add nothing; the break
    			// afterwards is added only for the six types that got a phrase, and never in log
    			// form.
    			if((sensorType==HBMainSv.SensorType.HUMAN.ordinal())||(sensorType==HBMainSv.SensorType.RISHO.ordinal())||(sensorType==HBMainSv.SensorType.MIMAMORI.ordinal()))
    			{
					retStr += "　反応あり";
    			}
    			else if(sensorType==HBMainSv.SensorType.EMERGENCY.ordinal())
    			{
					retStr += "　呼出あり";
    			}
    			else if(sensorType==HBMainSv.SensorType.WINDOW.ordinal())
    			{
		    		//窓開閉？
					retStr += "　戸締り×";
    			}
    			else if(sensorType==HBMainSv.SensorType.KASAI.ordinal())
    			{
					retStr += "　火災検知";
    			}
				else{
					//表示なし
				}
				if(!log)if((sensorType==HBMainSv.SensorType.HUMAN.ordinal())||(sensorType==HBMainSv.SensorType.EMERGENCY.ordinal())||(sensorType==HBMainSv.SensorType.WINDOW.ordinal()) || (sensorType==HBMainSv.SensorType.RISHO.ordinal())||(sensorType==HBMainSv.SensorType.MIMAMORI.ordinal())||(sensorType==HBMainSv.SensorType.KASAI.ordinal()) )
				{
					if(endHTML)
					{
						retStr += "<BR>";
					}
					else
					{
						retStr += "\n";
					}
				}
			}
		}
		else
		{
			// An unlinked sensor shows only the no-link phrase here and is also skipped by the
			// vibration check below.
			if((sStatus & DBase.SensorDataBase.sensorLinked)==0)//
			{
				//リンク無し？　
				retStr += "　リンク無し";
				if(!log)
				{
					if(endHTML)
					{
						retStr += "<BR>";
					}
					else
					{
						retStr += "\n";
					}
				}
			}
			else if((sStatus & DBase.SensorDataBase.sensorStatusMagnet) != 0)
			{
    			// With the magnet bit set, KASAI reads 消火 here, while the event-bit path above
    			// reads 火災検知 for the same type.
    			if((sensorType==HBMainSv.SensorType.HUMAN.ordinal())||(sensorType==HBMainSv.SensorType.RISHO.ordinal())||(sensorType==HBMainSv.SensorType.MIMAMORI.ordinal()))
    			{
					retStr += "　反応あり";
    			}
    			else if(sensorType==HBMainSv.SensorType.EMERGENCY.ordinal())
    			{
					retStr += "　呼出あり";
    			}
    			else if(sensorType==HBMainSv.SensorType.WINDOW.ordinal())
    			{
					retStr += "　戸締り×";
    			}
    			else if(sensorType==HBMainSv.SensorType.KASAI.ordinal())
    			{
					retStr += "　消火";
    			}
				else{
					//表示なし
				}
				if(!log)if((sensorType==HBMainSv.SensorType.HUMAN.ordinal())||(sensorType==HBMainSv.SensorType.EMERGENCY.ordinal())||(sensorType==HBMainSv.SensorType.WINDOW.ordinal()) || (sensorType==HBMainSv.SensorType.RISHO.ordinal())||(sensorType==HBMainSv.SensorType.MIMAMORI.ordinal())||(sensorType==HBMainSv.SensorType.KASAI.ordinal()) )
				{
					if(endHTML)
					{
						retStr += "<BR>";
					}
					else
					{
						retStr += "\n";
					}
				}
			}
			else// 正常時
			{
    			// Linked with the magnet bit clear, only WINDOW gets a phrase (戸締り○); the other
    			// types stay silent.
    			if((sensorType==HBMainSv.SensorType.HUMAN.ordinal())||(sensorType==HBMainSv.SensorType.RISHO.ordinal())||(sensorType==HBMainSv.SensorType.MIMAMORI.ordinal()))
    			{
					//表示なし
    			}
				else if(sensorType == HBMainSv.SensorType.EMERGENCY.ordinal())
				{
					//表示なし
				}
    			else if(sensorType==HBMainSv.SensorType.WINDOW.ordinal())
    			{
    				//窓開閉？
    				retStr += "　戸締り○";
    				if(!log)
    				{
	    				if(endHTML)
	    				{
							retStr += "<BR>";
	    				}
	    				else
	    				{
							retStr += "\n";
	    				}
    				}
    			}
				else
				{
					//表示なし
				}
			}
		}
		if(mail){
			// Event bit 2 adds a phrase for HUMAN, RISHO, MIMAMORI and WINDOW.
			if((HBMainSv.sensorMailEvent[Snum] & 2)!=0)
			{
    			if((sensorType==HBMainSv.SensorType.HUMAN.ordinal())||(sensorType==HBMainSv.SensorType.RISHO.ordinal())||(sensorType==HBMainSv.SensorType.MIMAMORI.ordinal()))
    			{
					retStr += "　反応あり";
    			}
				else if(sensorType==HBMainSv.SensorType.WINDOW.ordinal())
    			{
					///開検出
					retStr += "　振動あり";
    			}
				if((!log)&&((sensorType==HBMainSv.SensorType.HUMAN.ordinal())||(sensorType==HBMainSv.SensorType.WINDOW.ordinal())||(sensorType==HBMainSv.SensorType.RISHO.ordinal())||(sensorType==HBMainSv.SensorType.MIMAMORI.ordinal())||(sensorType==HBMainSv.SensorType.KASAI.ordinal()) ))
				{
					if(endHTML)
					{
						retStr += "<BR>";
					}
					else
					{
						retStr += "\n";
					}
				}
			}
		}
		else{
			// Live vibration counts only for linked sensors, and only HUMAN and WINDOW show it.
			if(((sStatus & DBase.SensorDataBase.sensorLinked) != 0) && ((sStatus & DBase.SensorDataBase.sensorStatusVib)!=0))//MOVE
			{
    			if((sensorType==HBMainSv.SensorType.HUMAN.ordinal()))
    			{
					retStr += "　反応あり";
    			}
				else if(sensorType==HBMainSv.SensorType.WINDOW.ordinal())
    			{
					//開検出
					retStr += "　振動あり";
    			}
				if((!log)&&((sensorType==HBMainSv.SensorType.HUMAN.ordinal())||(sensorType==HBMainSv.SensorType.WINDOW.ordinal())))
				{
					if(endHTML)
					{
						retStr += "<BR>";
					}
					else
					{
						retStr += "\n";
					}
				}
			}
		}
		return retStr;
	}
	
	/**
	 * リクエスト返信内アンテナ状況文章作成
	 * 
	 * @return　アンテナ状況文字列
	 */
	public String makeWindowStatusList(boolean endHTML, boolean log)
	{
   	 	// Every registered sensor with its live status text, separated as in
   	 	// makeWindowStatusListByFlag.
   	 	int maxSnum = HBMainSv.RegistSensorMax;
		String retStr = "";
		
		synchronized(HBMainSv.dbase.sensor.MailStatus)
		{
	    	for(int Snum=0; Snum<maxSnum; Snum++)
	    	{
	    		if((DBase.dbase.sensor.MailStatus[Snum] & DBase.SensorDataBase.sensorRegistered) == 0) continue;
	    		if(!log)
	    		{
					if(retStr.length() != 0)
					{
						if(endHTML)
						{
							retStr += "<BR>";
						}
						else
						{
							retStr += "\n";	
						}
					}
	    		}
	    		else
	    		{
	    			if(retStr.length() != 0){retStr += "、";}
	    		}
				retStr += getSensorStatusStr(Snum, false, endHTML,log);
	    	}
		}
		return retStr;
	}
	
	/**
	 * リモコンアンテナ状況文字列作成
	 * 
	 * @param　int Rnum　リモコン番号
	 * @return　リモコン名称文字列
	 */
	private String getRemoteStatusStr(int Rnum, boolean endHTML, boolean log)
	{
		String retStr = "";
		

		// Falls back to the 1-based index when no name is stored.
		if((DBase.dbase.remote.name[Rnum] != null) && (DBase.dbase.remote.name[Rnum].length() != 0))
		{
			retStr += "＊" + DBase.dbase.remote.name[Rnum] ;
		}
		else
		{
			retStr += "＊リモコン" + (Rnum+1);
		}
		if(!log)
		{
			if(endHTML)
			{
				retStr += "<BR>";
			}
			else
			{
				retStr += "\n";	
			}
		}
		
		return retStr;
	}

	/**
	 * リクエスト返信内操作済みリモコン情報作成
	 * 
	 * @param　boolean endHTML,boolean log
	 * @return　操作済みリモコン文字列
	 */
	public String makeRemoconStatusList(boolean endHTML, boolean log)
	{
   	 	int maxRnum = DBase.RmoteMax;
		String retStr = "";
		
		for(int Rnum=0; Rnum<maxRnum; Rnum++)
		{
			// Remotes with a negative ID are skipped.
			if(DBase.dbase.remote.ID[Rnum] < 0) continue;
			// Pending values 128, 64 and 32 are the same numbers that REMOCON_KEIKAI,
			// REMOCON_KAIJYO and REMOCON_PUSHED put into eventFlag.
			if((DBase.dbase.remote.MailStatus[Rnum] == 128)
				|(DBase.dbase.remote.MailStatus[Rnum] == 64)
				|(DBase.dbase.remote.MailStatus[Rnum] == 32))
			{
				// The status is consumed: it is reset to 0 before the break, so only the first
				// pending remote is listed. A later call, such as the HTML pass that sendMail runs
				// after the text pass, no longer finds it.
				DBase.dbase.remote.MailStatus[Rnum] = 0;
				if(retStr.length() != 0)
				{
					if(!log)
					{
						if(endHTML)
						{
							retStr += "<BR>";
						}
						else
						{
							retStr += "\n";	
						}
					}
		    		else
		    		{
		    			if(retStr.length() != 0){retStr += "、";}
		    		}
				}
	    		retStr += getRemoteStatusStr(Rnum, endHTML,log);
	    		break;		//メール送信は１台のリモコンのみ
			}
		}		
		return retStr;
	}
	
	/**
	 * 区切り線を挿入
	 * 
	 * @param　boolean endHTML　送信メール種別
	 * @return　区切り線
	 */
	private String msgSeparator(boolean endHTML, String fontBlackIn, String fontOut)
	{
		// A dashed line ending in <BR> (HTML, in black) or a newline.
		String msg = "--------";
		if(endHTML)
		{
			msg = fontBlackIn + msg + (fontOut) + "<BR>" ;	//ＨＴＭＬの時付け足し//--------
		}
		else
		{
			msg += "\n";
		}
		return msg;
	}
	
	/**
	 * POP接続認証
	 * 
	 * @param　　String userID ユーザーID、String userPassword ユーザーパスワード、String popServer POPサーバー名
	 * @return　　認証結果(boolean)true/false
	 */

	private boolean popConnectTest(String userID, String userPassword, String popServer)
	{
		// Only a login is tried; the store is closed right after and nothing is read.
		boolean ret = true;
		try
		{
			// プロパティを設定
			Properties props = new Properties();
			//タイムアウト値設定
			props.setProperty("mail.pop3.connectiontimeout", HBMainSv.mailBaseTimeout);
			props.setProperty("mail.pop3.timeout", HBMainSv.mailBaseTimeout);
			// メールセッションを取得
			String protocol = "pop3";
			// Port -1 in the connect call below makes JavaMail use the POP3 default port; the
			// timeouts use the same string as for SMTP.
			Session session = Session.getInstance(props, null);
			// 受信メール用ストアオブジェクトを生成
			Store store = session.getStore(protocol);
			// POPサーバーに接続
			store.connect(popServer, -1, userID, userPassword);
			store.close();
		}
		catch(Exception e)
		{
			// Any failure in resolving, connecting or logging in is logged and returned as false,
			// which sendMail turns into 900.
			ret = false;
			HBMainSv.loge("Mail - popConnectTest()\n" + e.toString());		//ログ保存
		}
		return ret;
	}
	/**
	 * Holds one user name and password pair and returns it for every authentication request from
	 * the Session.
	 */
	private class PassAuther extends Authenticator
	{
		private String mUserName;
		private String mPassword;
		public PassAuther(String userName, String passwd)
		{
			mUserName = userName;
			mPassword = passwd;
		}
		public PasswordAuthentication getPasswordAuthentication()
		{
			return new PasswordAuthentication(mUserName, mPassword);
		}
		
	}

	
	
    /**
     * Read-only DataSource over bytes that setCorrectCode has padded so an ISO-2022-JP stream ends
     * in ASCII mode; the content type is built from subType and charset.
     */
    public class TextBinaryDataSource implements DataSource
    {
        private String subType;
        private String charset;
        private byte[] text;
        private byte[] convertedText;


        public TextBinaryDataSource(byte[] text, String charset, String subType) throws IOException {
        	this.text = text;
            this.charset = charset;
            this.subType = subType;
            initialize();
        }


        public TextBinaryDataSource(String text, String charset, String subType) throws IOException {
        	// getBytes() uses the platform default charset, not the charset argument, which only
        	// goes into the content type.
        	this(text.getBytes(), charset, subType);
        }

        public byte[] getPlainText() {
        	return this.text;
        }


        /**
         * Copies the padded array through a 2048-byte buffer into convertedText; it runs in the
         * constructor because getInputStream reads that field.
         */
        private void initialize() throws IOException {
        	{
        		
        		byte[] retext = setCorrectCode(this.text);
        		ByteArrayInputStream dec_in = new ByteArrayInputStream(retext);
        		OutputStream os = null;
        		try
        		{
        			ByteArrayOutputStream bo = new ByteArrayOutputStream();
        			byte[] buf = new byte[2048];

        			int len;
        			while((len = dec_in.read(buf)) != -1)
        			{
        				bo.write(buf, 0, len);
        			}
        			convertedText = bo.toByteArray();
        		}
        		finally
        		{
        			if(os != null)
        			{
        				os.close();
        			}
				}
        	}
        }


        @Override
        public InputStream getInputStream() throws IOException {
            // A fresh stream on each call lets JavaMail read the content more than once.
            return new ByteArrayInputStream(convertedText);
        }


        @Override
        public OutputStream getOutputStream() throws IOException {
            // Writing is not supported, so callers get UnknownServiceException.
            throw new UnknownServiceException();
        }


        @Override
        public String getContentType() {
            return "text/" + subType + "; charset=" + charset;
        }


        @Override
        public String getName() {
            return "";
        }
    }
   
    /**
	 * 文字コード回復
	 * @param 不完全な文字コード(byte[])
	 * @return 完全な文字コード(byte[])
	 */
	public byte[] setCorrectCode(byte[] jisBytes)
	{
		// Returns a copy of jisBytes with 0 to 3 bytes appended, so that the stream ends back in the
		// ASCIICODE state. An empty input gives an empty copy.
		byte[] res = null;
		byte[] JISCODE = {0x1b,0x24,0x42};
		byte[] ASCIICODE = {0x1b,0x28,0x42};
		int type = 0;	//末尾に追加するバイト数
		int kanji = 0;
		// First pass counts JISCODE escapes; the length-2 bound keeps i+2 inside the array, so
		// arrays shorter than 3 count none.
		for(int i=0; i<jisBytes.length-2; i++)
		{
			if((jisBytes[i] == JISCODE[0])&&(jisBytes[i+1] == JISCODE[1])&&(jisBytes[i+2] == JISCODE[2]))	//JISCODE検定
			{
				kanji++;
			}
		}
		// Second pass checks each byte equal to ASCIICODE[0]. A full ASCIICODE escape cancels one
		// counted JISCODE. An escape cut off after its second byte needs one more byte. One that
		// ends the array, or is followed by neither ASCIICODE[1] nor JISCODE[1], needs two.
		for(int i=0; i<jisBytes.length; i++)
		{
			if(jisBytes[i] == ASCIICODE[0])	//ASCIICODE検定
			{
				if(jisBytes.length > i+1)
				{
					if(jisBytes[i+1] == ASCIICODE[1])
					{
						if(jisBytes.length > i+2)
						{
							if(jisBytes[i+2] == ASCIICODE[2])
							{
								kanji--;		//漢字コードの検知を取消
							}
							else
							{
								// type keeps the last case seen anywhere in the array, so a broken
								// escape in the middle also decides what is appended at the end.
								type = 1;		//必要
							}
						}
						else
						{
							type = 1;		//必要
						}
					}
					else if(jisBytes[i+1] != JISCODE[1])	//JISCODEその２以外？
					{							//JISCODEその２は、次行の送りコード検知と判断
						type = 2;		//必要
					}
				}
				else		//次の文字が無い？
				{
					type = 2;		//必要
				}
			}
		}
		
		// No broken escape but unequal counts appends a whole ASCIICODE: one JISCODE and no
		// ASCIICODE gives kanji 1 and type 3, and a lone complete ASCIICODE gives kanji -1 and
		// also type 3.
		if((kanji != 0)&&(type == 0))
		{
			type = 3;		//必要
		}
		
		res = new byte[jisBytes.length + type];
		
		int add = jisBytes.length;
		for(int y=0; y<jisBytes.length; y++)
		{
			res[y] = jisBytes[y];
		}
		
		/*type==3のときは、最後にASCIICODEを追加*/
		
		switch(type)
		{
			// Each case supplies the missing tail of ASCIICODE; an input ending in ASCIICODE[0],
			// ASCIICODE[1] gets ASCIICODE[2].
			case 1:
				res[add] = ASCIICODE[2];
				break;
			case 2:
				res[add] = ASCIICODE[1];
				res[add+1] = ASCIICODE[2];
				break;
			case 3:
				res[add] = ASCIICODE[0];
				res[add+1] = ASCIICODE[1];
				res[add+2] = ASCIICODE[2];
				break;
		}
		return res;
	}   
}
