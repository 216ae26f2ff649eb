/*
 * Holds a device's configuration in Java fields and converts it to and from fixed 256-byte frames
 * whose first four bytes are two little-endian 16-bit header words. getByteFromStruct builds one
 * frame for a given HBMainSv._DataType, and setStructFromByte parses an incoming frame, choosing
 * the block by the value of its first header word. Network and barrier settings fit in one frame.
 * Sensor and remote state is staged in the sensor array, and names and mail settings are staged
 * across several pages of the data array. setDataToSensorInfo, setSensorInfoToData,
 * setDataToMailAndName and setMailAndNameToData move values between those arrays and the fields,
 * all through the shared cursor field getpt, so they must not interleave on one object.
 */
package jp.co.welmerel.hbmoni.add;

import java.io.UnsupportedEncodingException;

import jp.co.welmerel.hbmoni.service.HBMainSv;

public class MH0xConfig {
	
	public MH02X_APP_CONFIG appCfg; // メインボードの設定
	public MH02X_DBASE_BARRIER barCfg; // バリアの設定
	public MH02X_DBASE_SENSOR sensorCfg; // センサーの設定
	public MH02X_DBASE_REMOTE remoteCfg; // リモコンの設定

	public boolean isSetted; // データ設定済み確認

	/**
	 * Size in bytes of every frame built by getByteFromStruct; set to 256 in the constructor.
	 */
	public int buffMax;

	/**
	 * Bytes per page of data and length of sensor; every staged payload has exactly this many
	 * entries.
	 */
	public int dataMax;
	/**
	 * Number of dataMax-sized pages in data; a page index of pageMax or more is ignored on input
	 * and sent with an empty payload.
	 */
	public int pageMax;
	
	/**
	 * First header word; on input it selects the parse branch in setStructFromByte, on output it
	 * is written back as given.
	 */
	public int code0;
	/**
	 * Second header word; for name and mail frames it is the page index into data.
	 */
	public int code1;
	public short binPageMax;
	/**
	 * key, checksum and length come from an end-mark frame as one byte and two 32-bit
	 * little-endian values, and are written back in the same layout.
	 */
	public int key;
	public long checksum;
	public long length;
	
	/**
	 * Starts as DATA_APP_AND_BARRIER; getByteFromStruct takes its type as a parameter instead of
	 * reading this field.
	 */
	public HBMainSv._DataType dataType;
	
	/**
	 * Shared by the staging methods and by getString and setString, which advance it by each slot
	 * width; setStructFromByte uses a local variable of the same name instead.
	 */
	private int getpt; // データ取り込み用ポインタ
	
	/**
	 * Staging copy of one sensor-and-remote frame payload, dataMax entries long.
	 */
	public int[] sensor;
	/**
	 * Staging area for the name and mail block, pageMax pages of dataMax entries each, read and
	 * written one page per frame.
	 */
	public int[] data;

	/**
	 * One text per sensor, 32 entries, each stored in a 48-byte slot of data.
	 */
	public String[] sensorName;
	public String[] remoteName;
	public String address;
	public String userId;
	public String password;
	public String txServer;
	public String txAuth;
	public String rxServer;
	public String rxImap;
	public String[] mailTo;
	public String[] mailToChange;
	public String[] mailToEmergency;
	public String[] mailToHtml;
	public String[] mailFromEna;
	public String mailCommand0;
	public String mailCommand1;
	public String mailPassword;

	/**
	 * remoteCfg and remoteName exist only when HBMainSv.remoconFunction is true at construction,
	 * and every later use checks the flag again, so the flag has to keep its value for the life of
	 * this object. dataMax is 256 - 4 = 252, the frame size less the 4-byte header, and data holds
	 * pageMax such pages: 9 * 252 = 2268 entries, or 11 * 252 = 2772 for the 2528 bytes of the
	 * block with remote names.
	 */
	public MH0xConfig() {
		appCfg = new MH02X_APP_CONFIG();
		barCfg = new MH02X_DBASE_BARRIER();
		sensorCfg = new MH02X_DBASE_SENSOR();
		if (HBMainSv.remoconFunction) {
			remoteCfg = new MH02X_DBASE_REMOTE();
		}
		isSetted = false;
		buffMax = 256;
		dataMax = (buffMax - 4) & 0xffff;
		pageMax = HBMainSv.remoconFunction ? 11 : 9;
		code0 = 0;
		code1 = 0;
		binPageMax = 512;
		dataType = HBMainSv._DataType.DATA_APP_AND_BARRIER;
		// Both staging arrays start zero-filled, so a frame built before any input carries only
		// zeros in its payload.
		sensor = new int[dataMax];
		for (int j=0; j<dataMax; j++) {
			sensor[j] = 0;
		}
		data = new int[dataMax * pageMax];
		for (int j=0; j<(dataMax * pageMax); j++) {
			data[j] = 0;
		}
		// These strings go through the inner setIpAddr and setMacAddr parsers, which change a
		// value only when the string has four or six parts.
		appCfg.MyIPAddr.setIpAddr("0.0.0.0");
		appCfg.MyMask.setIpAddr("0.0.0.0");
		appCfg.MyGateway.setIpAddr("0.0.0.0");
		appCfg.PrimaryDNSServer.setIpAddr("0.0.0.0");
		appCfg.SecondaryDNSServer.setIpAddr("0.0.0.0");
		appCfg.DefaultMask.setIpAddr("0.0.0.0");
		appCfg.DefaultIPAddr.setIpAddr("0.0.0.0");
		appCfg.MyMACAddr.setMacAddr("0-0-0-0-0-0");
		appCfg.Flags_bInConfigMode = false;
		appCfg.Flags_bIsDHCPEnabled = false;
		for (int j=0; j<appCfg.netBiosNameMax; j++) {
			appCfg.NetBIOSName[j] = 0;
		}
		barCfg.Channel = 0;
		barCfg.ActiveChkInterval = 0;
		barCfg.MailMode = 0;
		barCfg.MimamoriInterval = 0;
		barCfg.NetworkID = 0;
		for (int j=0; j<barCfg.networkIdKeyMax; j++) {
			barCfg.NetworkIdKey[j] = 0;
		}
		barCfg.SpecialBits = 0;
		for (int j=0; j<barCfg.nodeNameMax; j++) {
			barCfg.NodeName[j] = 0;
		}
		barCfg.Flags_bIsSuppressWinOpen = false;
		// Buzzer suppression is the only barrier flag that starts on, matching
		// MH02X_DBASE_BARRIER.setDefault.
		barCfg.Flags_bIsSuppressBuzzer = true;
		barCfg.Flags_bIsSuppressBattLowMail = false;
		barCfg.Flags_bIsChannelExtend = false;
		barCfg.Flags_bIsNetworkIdFl = false;
		for (int j=0; j<barCfg.passwordMax; j++) {
			barCfg.PassWord[j] = 0;
		}
		for (int j=0; j<sensorCfg.sensorMax; j++) {
			sensorCfg.Status[j] = 0;
			sensorCfg.Type[j] = 0;
		}
		sensorCfg.Sound[0] = 0;
		sensorCfg.Sound[1] = 0;
		sensorCfg.Mail[0] = 0;
		sensorCfg.Mail[1] = 0;
		if (HBMainSv.remoconFunction) {
			for (int j=0; j<remoteCfg.remoconMax; j++) {
				// Ids and LastID start at -1, which travels as the byte 0xFF and is read back as
				// -1 through the byte casts in setDataToSensorInfo.
				remoteCfg.Id[j] = -1;
				remoteCfg.Status[j] = 0;
				remoteCfg.MailStatus[j] = 0;
			}
			remoteCfg.Mail = 0;
			remoteCfg.LastID = -1;
		}
		key = 0;
		checksum = 0;
		length = 0;
		// Name and mail arrays start as empty strings rather than null, so setMailAndNameToData
		// can run before any input has been parsed.
		sensorName = new String[32];
		for (int j=0; j<32; j++) {
			sensorName[j] = "";
		}
		if (HBMainSv.remoconFunction) {
			remoteName = new String[8];
			for (int j=0; j<8; j++) {
				remoteName[j] = "";
			}
		}
		address = "";
		userId = "";
		password = "";
		txServer = "";
		// The one-character flag fields start as these digit strings and travel as single-byte
		// slots.
		txAuth = "1";
		rxServer = "";
		rxImap = "0";
		mailTo = new String[5];
		mailToChange = new String[5];
		mailToEmergency = new String[5];
		mailToHtml = new String[5];
		mailFromEna = new String[5];
		for (int j=0; j<5; j++) {
			mailTo[j] = "";
			mailToChange[j] = "1";
			mailToEmergency[j] = "0";
			mailToHtml[j] = "0";
			mailFromEna[j] = "1";
		}
		mailCommand0 = "";
		mailCommand1 = "";
		mailPassword = "";
	}
	
	/**
	 * Drops the references to the sub-objects and arrays; any later call that reads them throws
	 * NullPointerException, so the object cannot be reused after this.
	 */
	public void removeMH0xConfig() {
		appCfg = null;
		barCfg = null;
		sensorCfg = null;
		if (HBMainSv.remoconFunction) {
			remoteCfg = null;
		}
		sensor = null;
		data = null;
		sensorName = null;
		if (HBMainSv.remoconFunction) {
			remoteName = null;
		}
		mailTo = null;
		mailToChange = null;
		mailToEmergency = null;
		mailToHtml = null;
		mailFromEna = null;
	}
	
	/**
	 * Builds a zero-filled frame of buffMax bytes with code0 and code1 as little-endian words,
	 * then the payload for type. Example: code0 = 300 gives bytes 44 and 1 (300 % 256 and 300 /
	 * 256); values above 65535 lose their high bits.
	 */
	public byte[] getByteFromStruct(HBMainSv._DataType type) {
		byte[] res = new byte[buffMax];
		int putpt = 0;
		for(int i=0; i<buffMax; i++) {
			res[i] = 0;
		}
		res[putpt++] = (byte)(code0 % 256 & 0xff);
		res[putpt++] = (byte)(code0 / 256 & 0xff);
		res[putpt++] = (byte)(code1 % 256 & 0xff);
		res[putpt++] = (byte)(code1 / 256 & 0xff);
		switch (type) {
		// Network layout: seven 4-byte IPv4 addresses in this order, the 6-byte MAC, 16 name bytes
		// and one flag byte, then 50 barrier bytes, ending at byte 105. setStructFromByte reads
		// the same order, so the two must change together.
		case DATA_APP_AND_BARRIER:
			for (int j=0; j<4; j++) {
				res[putpt++] = appCfg.MyIPAddr.getv(j);
			}
			for (int j=0; j<4; j++) {
				res[putpt++] = appCfg.MyMask.getv(j);
			}
			for (int j=0; j<4; j++) {
				res[putpt++] = appCfg.MyGateway.getv(j);
			}
			for (int j=0; j<4; j++) {
				res[putpt++] = appCfg.PrimaryDNSServer.getv(j);
			}
			for (int j=0; j<4; j++) {
				res[putpt++] = appCfg.SecondaryDNSServer.getv(j);
			}
			for (int j=0; j<4; j++) {
				res[putpt++] = appCfg.DefaultIPAddr.getv(j);
			}
			for (int j=0; j<4; j++) {
				res[putpt++] = appCfg.DefaultMask.getv(j);
			}
			for (int j=0; j<6; j++) {
				res[putpt++] = appCfg.MyMACAddr.getv(j);
			}
			for (int j=0; j<appCfg.netBiosNameMax; j++) {
				res[putpt++] = (byte)(appCfg.NetBIOSName[j] & 0xff);
			}
			// DHCP is bit 0x40 and config mode is bit 0x80 of one byte; the other bits stay zero.
			int tmpbyte = 0;
			if (appCfg.Flags_bIsDHCPEnabled) {
				tmpbyte |= 0x40;
			}
			if (appCfg.Flags_bInConfigMode) {
				tmpbyte |= 0x80;
			}
			res[putpt++] = (byte)(tmpbyte & 0xff);
			res[putpt++] = (byte)(barCfg.Channel & 0xff);
			// NetworkID goes low byte first, so 0x1234 is sent as 0x34, 0x12.
			res[putpt++] = (byte)(barCfg.NetworkID % 256 & 0xff);
			res[putpt++] = (byte)(barCfg.NetworkID / 256 & 0xff);
			for (int j=0; j<barCfg.networkIdKeyMax; j++) {
				res[putpt++] = (byte)(barCfg.NetworkIdKey[j] & 0xff);
			}
			res[putpt++] = (byte)(barCfg.SpecialBits & 0xff);
			for (int j=0; j<barCfg.nodeNameMax; j++) {
				res[putpt++] = (byte)(barCfg.NodeName[j] & 0xff);
			}
			res[putpt++] = (byte)(barCfg.OpMode & 0xff);
			res[putpt++] = (byte)(barCfg.MailMode & 0xff);
			res[putpt++] = (byte)(barCfg.NotifyTimer & 0xff);
			res[putpt++] = (byte)(barCfg.ActiveChkInterval & 0xff);
			res[putpt++] = (byte)(barCfg.MimamoriInterval & 0xff);
			// Second flag byte: 0x20 window-open, 0x10 buzzer, 0x08 battery-low mail, 0x40 channel
			// extend, 0x80 network-id flag; bits 0x01 to 0x04 stay zero.
			tmpbyte = 0;
			if (barCfg.Flags_bIsSuppressWinOpen) {
				tmpbyte |= 0x20;
			}
			if (barCfg.Flags_bIsSuppressBuzzer) {
				tmpbyte |= 0x10;
			}
			if (barCfg.Flags_bIsSuppressBattLowMail) {
				tmpbyte |= 0x08;
			}
			if (barCfg.Flags_bIsChannelExtend) {
				tmpbyte |= 0x40;
			}
			if (barCfg.Flags_bIsNetworkIdFl) {
				tmpbyte |= 0x80;
			}
			res[putpt++] = (byte)(tmpbyte & 0xff);
			for (int j=0; j<barCfg.passwordMax; j++) {
				res[putpt++] = (byte)(barCfg.PassWord[j] & 0xff);
			}
			// Returns here rather than at the shared return; the frame is the same either way.
			return res;
		case DATA_SENSOR_AND_REMOTE:
			// The payload is the staged sensor array, so setSensorInfoToData must fill it first;
			// each entry keeps only its low byte.
			for (int j=0; j<dataMax; j++) {
				res[putpt++] = (byte)sensor[j];
			}
			break;
		case DATA_NAME_AND_MAIL:
			// Page code1 of data supplies the payload, so page 2 copies data[504..755];
			// setMailAndNameToData must have run beforehand.
			if (code1 < pageMax) {
				for (int j=0; j<dataMax; j++) {
					res[putpt++] = (byte)data[code1 * dataMax + j];
				}
			}
			break;
		case DATA_PROG_END_MARK:
			// End mark: key byte, then checksum and length as four little-endian bytes each. A
			// checksum of 0x12345678 splits into tmpL = 0x5678 and tmpH = 0x1234 and is sent as 78
			// 56 34 12.
			res[putpt++] = (byte)(key & 0xff);
			int tmpL = (int)(checksum % 65536) & 0xffff;
			int tmpH = (int)(checksum / 65536) & 0xffff;
			res[putpt++] = (byte)(tmpL % 256 & 0xff);
			res[putpt++] = (byte)(tmpL / 256 & 0xff);
			res[putpt++] = (byte)(tmpH % 256 & 0xff);
			res[putpt++] = (byte)(tmpH / 256 & 0xff);
			tmpL = (int)(length % 65536) & 0xffff;
			tmpH = (int)(length / 65536) & 0xffff;
			res[putpt++] = (byte)(tmpL % 256 & 0xff);
			res[putpt++] = (byte)(tmpL / 256 & 0xff);
			res[putpt++] = (byte)(tmpH % 256 & 0xff);
			res[putpt++] = (byte)(tmpH / 256 & 0xff);
			break;
		// Any other type yields a frame that carries only the header.
		default:
			break;
		}
		return res;
	}

	/**
	 * Parses one frame into the fields chosen by code0. buff must hold as many bytes as the branch
	 * reads: 105 for the network block and 256 for sensor or page frames. For codes not listed,
	 * only code0 and code1 change.
	 */
	public void setStructFromByte(byte[] buff) {
		int getpt = 0;
		// Header words are rebuilt from bytes 0–1 and 2–3, low byte first, and cut to 16 bits.
		code0 = (((buff[1] * 256) | buff[getpt]) & 0xffff);
		code1 = (((buff[3] * 256) | buff[2]) & 0xffff);
		getpt += 4;
		switch (code0) {
		// These four codes share one layout, the one getByteFromStruct writes for
		// DATA_APP_AND_BARRIER.
		case 3:
		case 5:
		case 7:
		case 9:
			for (int j=0; j<4; j++) {
				appCfg.MyIPAddr.setv(j, buff[getpt++]);
			}
			for (int j=0; j<4; j++) {
				appCfg.MyMask.setv(j, buff[getpt++]);
			}
			for (int j=0; j<4; j++) {
				appCfg.MyGateway.setv(j, buff[getpt++]);
			}
			for (int j=0; j<4; j++) {
				appCfg.PrimaryDNSServer.setv(j, buff[getpt++]);
			}
			for (int j=0; j<4; j++) {
				appCfg.SecondaryDNSServer.setv(j, buff[getpt++]);
			}
			for (int j=0; j<4; j++) {
				appCfg.DefaultIPAddr.setv(j, buff[getpt++]);
			}
			for (int j=0; j<4; j++) {
				appCfg.DefaultMask.setv(j, buff[getpt++]);
			}
			for (int j=0; j<6; j++) {
				appCfg.MyMACAddr.setv(j, buff[getpt++]);
			}
			for (int j=0; j<appCfg.netBiosNameMax; j++) {
				appCfg.NetBIOSName[j] = (int)buff[getpt++] & 0xff;
			}
			// Both network flags come from the same byte, so the cursor advances only once, after
			// both are read.
			if ((buff[getpt] & 0x40) != 0) {
				appCfg.Flags_bIsDHCPEnabled = true;
			} else {
				appCfg.Flags_bIsDHCPEnabled = false;
			}
			if ((buff[getpt] & 0x80) != 0) {
				appCfg.Flags_bInConfigMode = true;
			} else {
				appCfg.Flags_bInConfigMode = false;
			}
			getpt++;
			barCfg.Channel = (int)buff[getpt++] & 0xff;
			barCfg.NetworkID = (((int)buff[getpt++] & 0xff) | 
					(((int)buff[getpt++] & 0xff) << 8));
			for (int j=0; j<barCfg.networkIdKeyMax; j++) {
				barCfg.NetworkIdKey[j] = (int)buff[getpt++] & 0xff;
			}
			barCfg.SpecialBits = (int)buff[getpt++] & 0xff;
			for (int j=0; j<barCfg.nodeNameMax; j++) {
				barCfg.NodeName[j] = (int)buff[getpt++] & 0xff;
			}
			barCfg.OpMode = (int)buff[getpt++] & 0xff;
			barCfg.MailMode = (int)buff[getpt++] & 0xff;
			barCfg.NotifyTimer = (int)buff[getpt++] & 0xff;
			barCfg.ActiveChkInterval = (int)buff[getpt++] & 0xff;
			barCfg.MimamoriInterval = (int)buff[getpt++] & 0xff;
			if ((buff[getpt] & 0x20) != 0) {
				barCfg.Flags_bIsSuppressWinOpen = true;
			} else {
				barCfg.Flags_bIsSuppressWinOpen = false;
			}
			if ((buff[getpt] & 0x10) != 0) {
				barCfg.Flags_bIsSuppressBuzzer = true;
			} else {
				barCfg.Flags_bIsSuppressBuzzer = false;
			}
			if ((buff[getpt] & 0x08) != 0) {
				barCfg.Flags_bIsSuppressBattLowMail = true;
			} else {
				barCfg.Flags_bIsSuppressBattLowMail = false;
			}
			if ((buff[getpt] & 0x40) != 0) {
				barCfg.Flags_bIsChannelExtend = true;
			} else {
				barCfg.Flags_bIsChannelExtend = false;
			}
			if ((buff[getpt] & 0x80) != 0) {
				barCfg.Flags_bIsNetworkIdFl = true;
			} else {
				barCfg.Flags_bIsNetworkIdFl = false;
			}
			getpt++;
			for (int j=0; j<barCfg.passwordMax; j++) {
				barCfg.PassWord[j] = (int)buff[getpt++] & 0xff;
			}
			// isSetted becomes true only here; sensor, name and end-mark frames leave it
			// unchanged.
			isSetted = true;
			break;
		case 17:
		case 19:
			// Bytes are stored sign-extended; setDataToSensorInfo masks each back to 0..255,
			// except the remote Ids and LastID, which it keeps signed.
			for (int j=0; j<dataMax; j++) {
				sensor[j] = (int)buff[getpt++];
			}
			setDataToSensorInfo();
			break;
		case 33:
		case 35:
			// Pages are stored at their index, and only page pageMax - 1 (page 10 with remote
			// names) triggers the decode into strings, so every earlier page must arrive first. A
			// repeated page overwrites the earlier copy.
			if (code1 < pageMax) {
				for (int j=0; j<dataMax; j++) {
					data[code1 * dataMax + j] = (int)buff[getpt++];
				}
				if (code1 == (pageMax - 1)) {
					setDataToMailAndName();
				}
			}
			break;
		case 293:
		case 295:
			// Inverse of the DATA_PROG_END_MARK branch; masking each byte with 0xff stops sign
			// extension before the shifts.
			key = (int)buff[getpt++] & 0xff;
			checksum = (long)buff[getpt++] & 0x000000ff;
			checksum |= ((long)buff[getpt++] & 0x000000ff) << 8;
			checksum |= ((long)buff[getpt++] & 0x000000ff) << 16;
			checksum |= ((long)buff[getpt++] & 0x000000ff) << 24;
			length = (long)buff[getpt++] & 0x000000ff;
			length |= ((long)buff[getpt++] & 0x000000ff) << 8;
			length |= ((long)buff[getpt++] & 0x000000ff) << 16;
			length |= ((long)buff[getpt++] & 0x000000ff) << 24;
			String checksumHex = "";
			String lengthHex = "";
			// Each byte is printed from the top down without zero padding, so a checksum of
			// 0x0A0B0C0D logs as abcd.
			for (int i=0; i<4; i++) {
				checksumHex += Long.toHexString(checksum >> ((3 - i) * 8) & 0xff);
				lengthHex += Long.toHexString(length >> ((3 - i) * 8) & 0xff);
			}
			HBMainSv.logd("" + Integer.toHexString(key & 0xff) + ", " + checksumHex + ", " + lengthHex);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Unpacks sensor into sensorCfg and, when the remote function is on, into remoteCfg, using the
	 * cursor getpt. Layout: 32 status, 32 type, 4 sound and 4 mail bytes (72), then 8 Ids, 8
	 * statuses, 8 mail statuses, the mail byte and LastID, 98 bytes in all.
	 */
	public void setDataToSensorInfo() {
		getpt = 0;
		for (int j=0; j<sensorCfg.sensorMax; j++) {
			sensorCfg.Status[j] = sensor[getpt++] & 0xff;
		}
		for (int j=0; j<sensorCfg.sensorMax; j++) {
			sensorCfg.Type[j] = sensor[getpt++] & 0xff;
		}
		for (int j=0; j<(sensorCfg.sensorMax / 8); j++) {
			sensorCfg.Sound[j] = sensor[getpt++] & 0xff;
		}
		for (int j=0; j<(sensorCfg.sensorMax / 8); j++) {
			sensorCfg.Mail[j] = sensor[getpt++] & 0xff;
		}
		if (HBMainSv.remoconFunction) {
			for (int j=0; j<remoteCfg.remoconMax; j++) {
				// The byte cast keeps Ids signed, so 0xFF reads back as -1.
				remoteCfg.Id[j] = (byte)sensor[getpt++];
			}
			for (int j=0; j<remoteCfg.remoconMax; j++) {
				remoteCfg.Status[j] = sensor[getpt++] & 0xff;
			}
			for (int j=0; j<remoteCfg.remoconMax; j++) {
				remoteCfg.MailStatus[j] = sensor[getpt++] & 0xff;
			}
			remoteCfg.Mail = sensor[getpt++] & 0xff;
			remoteCfg.LastID = (byte)sensor[getpt++];
		}
	}
	
	/**
	 * Packs another config's sensor and remote state into this object's sensor array, in the same
	 * order setDataToSensorInfo reads, ready for a DATA_SENSOR_AND_REMOTE frame. distCfg may be
	 * this object. When the remote function is on, distCfg.remoteCfg must exist.
	 */
	public void setSensorInfoToData(MH0xConfig distCfg) {
		getpt = 0;
		for (int j=0; j<distCfg.sensorCfg.sensorMax; j++) {
			sensor[getpt++] = distCfg.sensorCfg.Status[j] & 0xff;
		}
		for (int j=0; j<distCfg.sensorCfg.sensorMax; j++) {
			sensor[getpt++] = distCfg.sensorCfg.Type[j] & 0xff;
		}
		for (int j=0; j<(distCfg.sensorCfg.sensorMax / 8); j++) {
			sensor[getpt++] = distCfg.sensorCfg.Sound[j] & 0xff;
		}
		for (int j=0; j<(distCfg.sensorCfg.sensorMax / 8); j++) {
			sensor[getpt++] = distCfg.sensorCfg.Mail[j] & 0xff;
		}
		if (HBMainSv.remoconFunction) {
			for (int j=0; j<distCfg.remoteCfg.remoconMax; j++) {
				sensor[getpt++] = (byte)distCfg.remoteCfg.Id[j];
			}
			for (int j=0; j<distCfg.remoteCfg.remoconMax; j++) {
				sensor[getpt++] = distCfg.remoteCfg.Status[j] & 0xff;
			}
			for (int j=0; j<distCfg.remoteCfg.remoconMax; j++) {
				sensor[getpt++] = distCfg.remoteCfg.MailStatus[j] & 0xff;
			}
			sensor[getpt++] = distCfg.remoteCfg.Mail & 0xff;
			sensor[getpt++] = (byte)distCfg.remoteCfg.LastID;
		}
}

	/**
	 * Decodes the joined pages of data into fixed-width text slots in this order, with getString
	 * moving getpt by each slot width whatever the text length. The remote names take 384 bytes,
	 * so the flag must have the same value as when the pages were written.
	 */
	public void setDataToMailAndName() {
		getpt = 0;
		for (int j=0; j<32; j++) {
			// Passing getpt as the pointer works because getString adds the width to getpt only
			// after reading the slot.
			sensorName[j] = getString(getpt, 48);
		}
		if (HBMainSv.remoconFunction) {
			for (int j=0; j<8; j++) {
				remoteName[j] = getString(getpt, 48);
			}
		}
		address = getString(getpt, 48);
		userId = getString(getpt, 48);
		password = getString(getpt, 48);
		txServer = getString(getpt, 32);
		txAuth = getString(getpt, 1);
		rxServer = getString(getpt, 32);
		rxImap = getString(getpt, 1);
		for (int j=0; j<5; j++) {
			mailTo[j] = getString(getpt, 48);
		}
		for (int j=0; j<5; j++) {
			mailToChange[j] = getString(getpt, 1);
		}
		for (int j=0; j<5; j++) {
			mailToEmergency[j] = getString(getpt, 1);
		}
		for (int j=0; j<5; j++) {
			mailToHtml[j] = getString(getpt, 1);
		}
		for (int j=0; j<5; j++) {
			mailFromEna[j] = getString(getpt, 1);
		}
		// The last three slots are 46 bytes wide; without remote names the block ends at byte
		// 2144, within the 9 * 252 = 2268 bytes of data.
		mailCommand0 = getString(getpt, 46);
		mailCommand1 = getString(getpt, 46);		
		mailPassword = getString(getpt, 46);
	}

	/**
	 * Inverse of setDataToMailAndName: writes every field into its slot in data with the same
	 * widths and order, so the two lists must stay identical. getByteFromStruct then takes pages
	 * from data by code1.
	 */
	public void setMailAndNameToData() {
		getpt = 0;
		for (int j=0; j<32; j++) {
			setString(getpt, sensorName[j], 48);
		}
		if (HBMainSv.remoconFunction) {
			for (int j=0; j<8; j++) {
				setString(getpt, remoteName[j], 48);
			}
		}
		setString(getpt, address, 48);
		setString(getpt, userId, 48);
		setString(getpt, password, 48);
		setString(getpt, txServer, 32);
		setString(getpt, txAuth, 1);
		setString(getpt, rxServer, 32);
		setString(getpt, rxImap, 1);
		for (int j=0; j<5; j++) {
			setString(getpt, mailTo[j], 48);
		}
		for (int j=0; j<5; j++) {
			setString(getpt, mailToChange[j], 1);
		}
		for (int j=0; j<5; j++) {
			setString(getpt, mailToEmergency[j], 1);
		}
		for (int j=0; j<5; j++) {
			setString(getpt, mailToHtml[j], 1);
		}
		for (int j=0; j<5; j++) {
			setString(getpt, mailFromEna[j], 1);
		}
		setString(getpt, mailCommand0, 46);
		setString(getpt, mailCommand1, 46);
		setString(getpt, mailPassword, 46);
	}

	/**
	 * Reads up to max entries from data starting at ptr, stops at the first zero and turns each
	 * entry into one char, while getpt always moves by max. Example: a slot holding 'a', 'b', 0
	 * with max 48 gives "ab" and getpt += 48.
	 */
	public String getString(int ptr, int max) {
		String res = "";
		for (int j=0; j<max; j++) {
			if (data[ptr + j] != 0) {
				res += (char)data[ptr + j];
			} else {
				break;
			}
		}
		getpt += max;
		return res;
	}

	/**
	 * Zeroes the max-wide slot at ptr, then copies at most max bytes of src.getBytes() in the
	 * platform default charset, stopping at a zero byte. Example: "abc" with max 32 gives 'a',
	 * 'b', 'c' and 29 zeros. The count comes from src.length(), which matches the byte count when
	 * every char encodes to one byte, as with the output of convertLocalToJIS.
	 */
	public void setString(int ptr, String src, int max) {
		int srcMax = src.length();
		if (srcMax >= max) {
			srcMax = max;
		}
		byte[] srcbyte = src.getBytes();
		for (int j=0; j<max; j++) {
			data[ptr + j] = 0;
		}
		for (int j=0; j<srcMax; j++) {
			if (srcbyte[j] != 0) {
				data[ptr + j] = srcbyte[j];
			} else {
				break;
			}
		}
		getpt += max;
	}
	
	// UTF-8からJIS X 0208へ変換(日本語漢字→バイナリ→英数字)※jis = "ISO-2022-JP"
	public String convertLocalToJIS(String str) {
		// Encodes str as ISO-2022-JP and returns its bytes one per char. It then checks the escape
		// sequences ESC $ B (into JIS X 0208) and ESC ( B (back to ASCII) and appends what is
		// needed to end in ASCII mode.
		String res = "";
		byte[] utf8Bytes = null;
		try {
			// Encoding to UTF-8 and decoding again gives the same text for a well-formed string,
			// so the ISO-2022-JP bytes are those of str itself.
			utf8Bytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			HBMainSv.logd("ERROR - convertLocalToJIS()_UTF-8");
			e.printStackTrace();
		}
		byte[] jisBytes = null;
		try {
			jisBytes = (new String(utf8Bytes, "UTF-8")).getBytes("ISO-2022-JP");
		} catch (UnsupportedEncodingException e) {
			HBMainSv.logd("ERROR - convertLocalToJIS()_ISO-2022-JP");
			e.printStackTrace();
		}
		// Each byte becomes one char; ISO-2022-JP output is 7-bit, so every char stays below 0x80.
		for (int i=0; i<jisBytes.length; i++) {
			res += (char)jisBytes[i];
		}
		byte[] JISCODE = {(byte)0x1b, (byte)0x24, (byte)0x42};
		byte[] ASCIICODE = {(byte)0x1b, (byte)0x28, (byte)0x42};
		int type = 0;
		int kanji = 0;
		// kanji counts each ESC $ B, and the next loop subtracts one for each complete ESC ( B, so
		// a positive result means the text ends still in JIS X 0208 mode.
		for(int i=0; i<jisBytes.length-1; i++) {
			if(jisBytes[i] == JISCODE[0] && jisBytes[i+1] == JISCODE[1] && jisBytes[i+2] == JISCODE[2]) {
				kanji++;
			}
		}
		// type records a broken escape, the last one found winning: 1 when ESC ( is followed by
		// anything but B or by nothing, 2 for an ESC at the very end or one followed by neither (
		// nor $.
		for(int i=0; i<jisBytes.length; i++) {
			if(jisBytes[i] == ASCIICODE[0]) {
				if(jisBytes.length > i+1) {
					if(jisBytes[i+1] == ASCIICODE[1]) {
						if(jisBytes.length > i+2) {
							if(jisBytes[i+2] == ASCIICODE[2]) {
								kanji--;
							} else {
								type = 1;
							}
						} else {
							type = 1;
						}
					} else if(jisBytes[i+1] != JISCODE[1]) {
						type = 2;
					}
				} else {
					type = 2;
				}
			}
		}
		// The kanji count matters only when no broken escape was found. Example: ESC $ B and two
		// bytes with no closing sequence give kanji 1 and type 3, which appends a full ESC ( B.
		if(kanji != 0 && type == 0) {
			type = 3;
		}
		// Each case appends just the bytes missing from ESC ( B.
		switch(type) {
		case 1:
			res += (char)ASCIICODE[2];
			break;
		case 2:
			res += (char)ASCIICODE[1];
			res += (char)ASCIICODE[2];
			break;
		case 3:
			res += (char)ASCIICODE[0];
			res += (char)ASCIICODE[1];
			res += (char)ASCIICODE[2];
			break;
		default:
			break;
		}
		return res;
	}

	// JIS X 0208からUTF-8へ変換(英数字→バイナリ→日本語漢字)※jis = "ISO-2022-JP"
	public String convertJisToLocal(String str) {
		// Reverses convertLocalToJIS: UTF-8 maps each char below 0x80 to that same single byte,
		// and those bytes are then decoded as ISO-2022-JP.
		String res = "";
		byte[] utf8Bytes = null;
		try {
			utf8Bytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			res = new String(utf8Bytes, "ISO-2022-JP");
		} catch (UnsupportedEncodingException e) {
			HBMainSv.logd("ERROR - convertJisToLocal()_ISO-2022-JP");
			e.printStackTrace();
		}
		return res;
	}
	
	//IPアドレス文字列をIPアドレス構造体に設定
	public void setIpAddr(MH02X_APP_CONFIG.IP_ADDR ip, String src) {
		String[] st = src.split("\\.");
		if (st.length == 4) {
			for (int i = 0; i < 4; i++) {
				ip.v[i] = Integer.parseInt(st[i]);
			}
		}
	}

	//IPアドレス構造体をIPアドレス文字列に返す
	public String getIpAddrStr(MH02X_APP_CONFIG.IP_ADDR ip) {
		// Prints the stored values as they are, with no masking.
		String res = Integer.toString(ip.v[0])
				+ "." + Integer.toString(ip.v[1])
				+ "." + Integer.toString(ip.v[2])
				+ "." + Integer.toString(ip.v[3]);
		return res;
	}

	//MACアドレス文字列をMACアドレス構造体に設定
	public void setMacAddr(MH02X_APP_CONFIG.MAC_ADDR mac, String src) {
		// Expects six dash-separated hex parts such as "0a-0b-0c-0d-0e-0f"; any other part count
		// leaves mac unchanged.
		String[] st = src.split("-");
		if (st.length == 6) {
			for (int i = 0; i < 6; i++) {
				mac.v[i] = Integer.parseInt(st[i], 16);
			}
		}
	}

	// MACアドレス構造体をMACアドレス文字列に返す
	public String getMacAddrStr(MH02X_APP_CONFIG.MAC_ADDR mac) {
		// Each octet is printed as two lowercase hex digits, so 10 becomes "0a", the same format
		// setMacAddr parses.
		String res = "";
		for(int i=0; i<6; i++) {
			String tmp = Integer.toHexString(mac.v[i] & 0xff);
			if(tmp.length() < 2) {
				res += "0" + tmp;
			} else {
				res += tmp;
			}
			if (i != 5) {
				res += "-";
			}
		}

		return res;
	}
	
	//NetBIOS名設定
	public void setNetBIOSName(String src) {
		// Clears all 16 entries, then copies up to 16 chars, keeping only the low 8 bits of each
		// and stopping at a NUL char; longer names are cut to 16.
		int max = src.length();
		if (max >= appCfg.netBiosNameMax) {
			max = appCfg.netBiosNameMax;
		}
		for (int i = 0; i < appCfg.netBiosNameMax; i++) {
			appCfg.NetBIOSName[i] = 0;
		}
		for (int i = 0; i < max; i++) {
			if (src.charAt(i) != 0) {
				appCfg.NetBIOSName[i] = (int)src.charAt(i) & 0x000000ff;
			} else {
				break;
			}
		}
	}

	//NetBIOS名取得
	public String getNetBIOSName() {
		// Builds all 16 chars including the zero padding; trim() drops the NUL chars along with
		// spaces at either end, so "HOME" plus 12 zeros returns "HOME".
		String tmpStr = "";
		for(int i=0; i < appCfg.netBiosNameMax; i++) {
			tmpStr += (char)appCfg.NetBIOSName[i];
		}
		
		return tmpStr.trim();
	}
	
	//ネットワークキーの設定
	public void setNetworkIdKey(String src) {
		// Same clear-then-copy rule as setNetBIOSName, with a 12-byte limit.
		int max = src.length();
		if (max >= barCfg.networkIdKeyMax) {
			max = barCfg.networkIdKeyMax;
		}
		for (int i = 0; i < barCfg.networkIdKeyMax; i++) {
			barCfg.NetworkIdKey[i] = 0;
		}
		for (int i = 0; i < max; i++) {
			if (src.charAt(i) != 0) {
				barCfg.NetworkIdKey[i] = (int)src.charAt(i) & 0x000000ff;
			} else {
				break;
			}
		}
	}

	//ネットワークキーの取得
	public String getNetworkIdKey() {
		// Returns all 12 chars untrimmed, zero padding included.
		String tmpStr = "";
		for(int i=0; i < barCfg.networkIdKeyMax; i++) {
			tmpStr += (char)barCfg.NetworkIdKey[i];
		}
		return tmpStr;
	}

	//パスワードの設定
	public void setPassWord(String src) {
		// Same clear-then-copy rule, limited to 12 bytes.
		int max = src.length();
		if (max >= barCfg.passwordMax) {
			max = barCfg.passwordMax;
		}
		for (int i = 0; i < barCfg.passwordMax; i++) {
			barCfg.PassWord[i] = 0;
		}
		for (int i = 0; i < max; i++) {
			if (src.charAt(i) != 0) {
				barCfg.PassWord[i] = (int)src.charAt(i) & 0x000000ff;
			} else {
				break;
			}
		}
	}

	//パスワードの取得
	public String getPassWord() {
		String tmpStr = "";
		// Stops at the first zero entry, so unlike the key reader no padding is returned.
		for(int i=0; (i < barCfg.passwordMax) && ((char)barCfg.PassWord[i] != 0); i++) {
			tmpStr += (char)barCfg.PassWord[i];
		}
		return tmpStr;
	}

	//NodeName設定
	public void setNodeName(String src) {
		// Stores whole char values without masking; only their low byte reaches the frame, where
		// getByteFromStruct applies & 0xff.
		int max = src.length();
		if (max >= barCfg.nodeNameMax) {
			max = barCfg.nodeNameMax;
		}
		for (int i = 0; i < barCfg.nodeNameMax; i++) {
			barCfg.NodeName[i] = 0;
		}
		for (int i = 0; i < max; i++) {
			if (src.charAt(i) != 0) {
				barCfg.NodeName[i] = src.charAt(i);
			} else {
				break;
			}
		}
	}

	//NodeName取得
	public String getNodeName() {
		// As with getNetBIOSName, trim() removes the zero padding from the 16 chars.
		String tmpStr = "";
		for(int i=0; i < barCfg.nodeNameMax; i++) {
			tmpStr += (char)barCfg.NodeName[i];
		}
		
		return tmpStr.trim();
	}

	/**
	 * Formats the name and mail fields as CRLF-terminated key=value lines. Names and the three
	 * command and password fields are decoded with convertJisToLocal, while addresses and flags
	 * print as stored; the remoteName line stays empty when the remote function is off.
	 */
	public String getMailAndName() {
		String sensorNameStr = "";
		String remoteNameStr = "";
		String mailToStr = "";
		String mailToChangeStr = "";
		String mailToEmergencyStr = "";
		String mailToHtmlStr = "";
		String mailFromEnaStr = "";
		for (int j=0; j<32; j++) {
			sensorNameStr += convertJisToLocal(sensorName[j]);
			if (j != (32 - 1)) {
				sensorNameStr += ",";
			}
		}
		if (HBMainSv.remoconFunction) {
			for (int j=0; j<8; j++) {
				remoteNameStr += convertJisToLocal(remoteName[j]);
				if (j != (8 - 1)) {
					remoteNameStr += ",";
				}
			}
		}
		// The five entries of each mail array are joined with ", " side by side.
		for (int j=0; j<5; j++) {
			mailToStr += mailTo[j];
			mailToChangeStr += mailToChange[j];
			mailToEmergencyStr += mailToEmergency[j];
			mailToHtmlStr += mailToHtml[j];
			mailFromEnaStr += mailFromEna[j];
			if (j != (5 - 1)) {
				mailToStr += ", ";
				mailToChangeStr += ", ";
				mailToEmergencyStr += ", ";
				mailToHtmlStr += ", ";
				mailFromEnaStr += ", ";
			}
		}
		String res = "sensorName=" + sensorNameStr + "\r\n"
				+ "remoteName=" + remoteNameStr + "\r\n"
				+ "address=" + address + "\r\n"
				+ "userId=" + userId + "\r\n"
				+ "password=" + password + "\r\n"
				+ "txServer=" + txServer + "\r\n"
				+ "txAuth=" + txAuth + "\r\n"
				+ "rxServer=" + rxServer + "\r\n"
				+ "rxImap=" + rxImap + "\r\n"
				+ "mailTo=" + mailToStr + "\r\n"
				+ "mailToChange=" + mailToChangeStr + "\r\n"
				+ "mailToEmergency=" + mailToEmergencyStr + "\r\n"
				+ "mailToHtml=" + mailToHtmlStr + "\r\n"
				+ "mailFromEna=" + mailFromEnaStr + "\r\n"
				+ "mailCommand0=" + convertJisToLocal(mailCommand0) + "\r\n"
				+ "mailCommand1=" + convertJisToLocal(mailCommand1) + "\r\n"
				+ "mailPassword=" + convertJisToLocal(mailPassword) + "\r\n";
		return res;
	}
	
	/**
	 * Uses the same unpadded byte-by-byte hex form as the end-mark log in setStructFromByte.
	 */
	public String getCheckSum() {
		String checksumHex = "";
		String lengthHex = "";
		for (int i=0; i<4; i++) {
			checksumHex += Long.toHexString(checksum >> ((3 - i) * 8) & 0xff);
			lengthHex += Long.toHexString(length >> ((3 - i) * 8) & 0xff);
		}
		String res = "key=" + Integer.toHexString(key & 0xff) + ""
				+ ", checksum=" + checksumHex + ""
				+ ", length=" + lengthHex;
		return res;
	}
	
	/**
	 * Logs the network and barrier fields through the inner getters; the NetBIOS name, key and
	 * password include their zero padding as NUL chars.
	 */
	public void test1() {
		HBMainSv.logd("MyIPAddr=" + appCfg.MyIPAddr.getIpAddr() + "\r\n"
				+ "MyMask=" + appCfg.MyMask.getIpAddr() + "\r\n"
				+ "MyGateway=" + appCfg.MyGateway.getIpAddr() + "\r\n"
				+ "PrimaryDNSServer=" + appCfg.PrimaryDNSServer.getIpAddr() + "\r\n"
				+ "SecondaryDNSServer=" + appCfg.SecondaryDNSServer.getIpAddr() + "\r\n"
				+ "DefaultIPAddr=" + appCfg.DefaultIPAddr.getIpAddr() + "\r\n"
				+ "DefaultMask=" + appCfg.DefaultMask.getIpAddr() + "\r\n"
				+ "MyMACAddr=" + appCfg.MyMACAddr.getMacAddr() + "\r\n"
				+ "Flags_bInConfigMode=" + (appCfg.getFlags_bInConfigMode() ? "T" : "F") + "\r\n"
				+ "Flags_bIsDHCPEnabled=" + (appCfg.getFlags_bIsDHCPEnabled() ? "T" : "F") + "\r\n"
				+ "NetBIOSName=" + appCfg.getNetBIOSNameA() + "\r\n"
				+ "Channel= " + barCfg.getChannel() + "\r\n"
				+ "NetworkID=" + barCfg.getNetworkIDA() + "\r\n"
				+ "NetworkIdKey=" + barCfg.getNetworkIdKeyA() + "\r\n"
				+ "SpecialBits=" + barCfg.getSpecialBits() + "\r\n"
				+ "NodeName=" + barCfg.getNodeNameA() + "\r\n"
				+ "OpMode=" + barCfg.getOpMode() + "\r\n"
				+ "MailMode=" + barCfg.getMailMode() + "\r\n"
				+ "NotifyTimer=" + barCfg.getNotifyTimer() + "\r\n"
				+ "ActiveChkInterval=" + barCfg.getActiveChkInterval() + "\r\n"
				+ "MimamoriInterval=" + barCfg.getMimamoriInterval() + "\r\n"
				+ "Flags_bIsChannelExtend=" + barCfg.getFlags_bIsChannelExtend() + "\r\n"
				+ "Flags_bIsNetworkIdFl=" + barCfg.getFlags_bIsNetworkIdFl() + "\r\n"
				+ "Flags_bIsSuppressWinOpen=" + barCfg.getFlags_bIsSuppressWinOpen() + "\r\n"
				+ "Password=" + barCfg.getPassWordA() + "\r\n");
		return;
	}

	/**
	 * Logs the sensor table and, only when the remote function is on, the remote table.
	 */
	public void test2() {
		String remo = "";
		String sens = sensorCfg.getSensorData();
		if (HBMainSv.remoconFunction) {
			remo = remoteCfg.getRemoconData();
		}
		HBMainSv.logd(sens + remo);
		return;
	}

	public void test3() {
		HBMainSv.logd(getMailAndName());
		return;
	}

	public void test4() {
		HBMainSv.logd(getCheckSum());
		return;
	}

	//	データ(MH02X)
	public class MH02X_APP_CONFIG implements java.io.Serializable {

		private static final long serialVersionUID = 20111019L;

		// IPアドレス構造体
		class IP_ADDR {
			private static final long serialVersionUID = 20111020L;
			/**
			 * Four octets, each kept in 0..255 by setv and setIpAddr.
			 */
			public int v[];

			public IP_ADDR() {
				v = new int[4];
				initialize();
			}

			public void initialize() {
				for( int i=0; i<4; i++ ) {
					v[i] = 0;
				}
			}
			
			/**
			 * Masks the signed byte, so 0xC8 (-56) is stored as 200; getv reverses this and
			 * returns the byte a frame carries.
			 */
			public void setv(int i, byte c) {
				v[i] = (int)c & 0xff;
			}
			
			public byte getv(int i) {
				return (byte)(v[i] & 0xff);
			}
			
			// IPアドレス構造体をIPアドレス文字列に変換
			public String getIpAddr() {
				String res = "";
				for( int i=0; i<4; i++ ) {
					res += String.valueOf(v[i] & 0xff);
					if( i != 3 ) res += ".";
				}
				return res;
			}

			// IPアドレス文字列をIPアドレス構造体に設定
			public void setIpAddr(String s) {
				// Same four-part rule as the outer setIpAddr, but each value is masked, so 256
				// becomes 0.
				String[] tmp = s.split("\\.");
				if( tmp.length == 4 ) {
					for( int i=0; i<4; i++ ) {
						v[i] = Integer.parseInt(tmp[i]) & 0x000000ff;
					}
				}
			}
		}
		
		// MACアドレス構造体
		public class MAC_ADDR {
			private static final long serialVersionUID = 20111020L;
			public int v[];

			public MAC_ADDR() {
				v = new int[6];
				initialize();
			}

			public void initialize() {
				for( int i=0; i<6; i++ ) {
					v[i] = 0;
				}
			}
			
			/**
			 * Same masking as IP_ADDR.setv, for six octets.
			 */
			public void setv(int i, byte c) {
				v[i] = (int)c & 0xff;
			}
			
			public byte getv(int i) {
				return (byte)(v[i] & 0xff);
			}
			
			// MACアドレス構造体をMACアドレス文字列に変換
			public String getMacAddr() {
				String res = "";
				for( int i=0; i<6; i++ ) {
					String tmp = Integer.toHexString(v[i] & 0xff);
					if( tmp.length() < 2 ) {
						res += "0" + tmp;
					} else {
						res += tmp;
					}
					if( i != 5 ) res += "-";
				}
				return res;
			}

			// MACアドレス文字列をMACアドレス構造体に設定
			public void setMacAddr(String s) {
				// Parses six hex parts and masks each to one byte; other part counts leave v
				// unchanged.
				String[] tmp = s.split("-");
				if( tmp.length == 6 ) {
					for( int i=0; i<6; i++ ) {
						v[i] = Integer.parseInt(tmp[i], 16) & 0x000000ff;
					}
				}
			}
		}

		public IP_ADDR MyIPAddr; // Local host IP address
		public IP_ADDR MyMask; // Local IP mask address
		public IP_ADDR MyGateway; // Default Gateway
		public IP_ADDR PrimaryDNSServer; // Primary DNS Server
		public IP_ADDR SecondaryDNSServer; // Secondary DNS Server
		public MAC_ADDR MyMACAddr; // MAC address
		public IP_ADDR DefaultIPAddr; // Default IP address
		public IP_ADDR DefaultMask; // Default IP mask
		/**
		 * Length of NetBIOSName and number of name bytes in a frame; the array is sized from it in
		 * the constructor, so it must not change afterwards.
		 */
		int netBiosNameMax = 16;
		public int[] NetBIOSName; // NetBIOS name
		public boolean Flags_bInConfigMode; // ネットワークコンフィグの設定フラグ
		public boolean Flags_bIsDHCPEnabled; // DHCPを使用するかのフラグ

		/**
		 * IP_ADDR and MAC_ADDR are inner classes, so they are created through this instance, which
		 * itself needs an enclosing MH0xConfig.
		 */
		public MH02X_APP_CONFIG() {
			MyIPAddr = new IP_ADDR();
			MyMask = new IP_ADDR();
			MyGateway = new IP_ADDR();
			PrimaryDNSServer = new IP_ADDR();
			SecondaryDNSServer = new IP_ADDR();
			DefaultIPAddr = new IP_ADDR();
			DefaultMask = new IP_ADDR();
			MyMACAddr = new MAC_ADDR();
			NetBIOSName = new int[netBiosNameMax];
		}

		/**
		 * Resets every address, the name and both flags to zero or false, the same values the
		 * MH0xConfig constructor sets.
		 */
		public void setDefault() {
			MyIPAddr.initialize();
			MyMask.initialize();
			MyGateway.initialize();
			PrimaryDNSServer.initialize();
			SecondaryDNSServer.initialize();
			DefaultIPAddr.initialize();
			DefaultMask.initialize();
			MyMACAddr.initialize();
			for (int i=0; i<netBiosNameMax; i++ ) {
				NetBIOSName[i] = 0;
			}
			Flags_bIsDHCPEnabled = false;
			Flags_bInConfigMode = false;
		}
		
		/**
		 * Returns all 16 chars untrimmed, unlike the outer getNetBIOSName.
		 */
		public String getNetBIOSNameA() {
			String tmpStr = "";
			for(int i=0; i < netBiosNameMax; i++) {
				tmpStr += (char)NetBIOSName[i];
			}
			
			return tmpStr;
		}
		
		public byte getNetBIOSName( int i ) {
			return (byte)(NetBIOSName[i] & 0xff);
		}

		/**
		 * Stores the value as a sign-extended byte, so 200 is kept as -56; the frame writer's &
		 * 0xff turns it back into 0xC8.
		 */
		public void setNetBIOSName( int i, int c ) {
			NetBIOSName[i] = (byte)(c & 0xff);
		}

		public boolean getFlags_bIsDHCPEnabled() {
			return Flags_bIsDHCPEnabled;
		}

		public void setFlags_bIsDHCPEnabled( boolean c ) {
			Flags_bIsDHCPEnabled = c;
		}

		public boolean getFlags_bInConfigMode() {
			return Flags_bInConfigMode;
		}

		public void setFlags_bInConfigMode( boolean c ) {
			Flags_bInConfigMode = c;
		}
	}

	/**
	 * Barrier settings for the network frame: one-byte fields whose accessors keep them in 0..255
	 * (NetworkID in 0..65535), three fixed-length byte arrays and five flags packed into one frame
	 * byte.
	 */
	public class MH02X_DBASE_BARRIER implements java.io.Serializable {

		private static final long serialVersionUID = 20111019L;
		public int Channel;
		/**
		 * Lengths of the key, node name and password arrays (12, 16, 12), which size the arrays in
		 * the constructor and fix their widths in the frame.
		 */
		int networkIdKeyMax = 12;
		public int[] NetworkIdKey;
		int nodeNameMax = 16;
		public int[] NodeName;
		int passwordMax = 12;
		public int[] PassWord;
		public int NetworkID;
		public int SpecialBits;
		public int OpMode;
		public int MailMode;
		public int NotifyTimer;
		public int ActiveChkInterval;
		public int MimamoriInterval;
		public boolean Flags_bIsSuppressWinOpen;
		public boolean Flags_bIsChannelExtend;
		public boolean Flags_bIsNetworkIdFl;
		public boolean Flags_bIsSuppressBuzzer;
		public boolean Flags_bIsSuppressBattLowMail;

		public MH02X_DBASE_BARRIER() {
			NetworkIdKey = new int[networkIdKeyMax];
			NodeName = new int[nodeNameMax];
			PassWord = new int[passwordMax];
		}

		/**
		 * Zeroes every field except Flags_bIsSuppressBuzzer, which is set true to match the outer
		 * constructor; OpMode and NotifyTimer are reset here as well.
		 */
		public void setDefault() {
			Channel = 0;
			NetworkID = 0;
			for ( int i=0; i<networkIdKeyMax; i++ ) {
				NetworkIdKey[i] = 0;
			}
			SpecialBits = 0;
			for ( int i=0; i<nodeNameMax; i++ ) {
				NodeName[i] = 0;
			}
			OpMode = 0;
			MailMode = 0;
			NotifyTimer = 0;
			ActiveChkInterval = 0;
			MimamoriInterval = 0;
			Flags_bIsChannelExtend = false;
			Flags_bIsNetworkIdFl = false;
			Flags_bIsSuppressWinOpen = false;
			Flags_bIsSuppressBuzzer = true;
			Flags_bIsSuppressBattLowMail = false;
			for ( int i=0; i<passwordMax; i++ ) {
				PassWord[i] = 0;
			}
		}
		
		/**
		 * These accessors mask to one byte, so setChannel(300) stores 44.
		 */
		public int getChannel() {
			return Channel & 0xff;
		}
		
		public void setChannel( int c ) {
			Channel = c & 0xff;
		}

		public int getNetworkID() {
			return NetworkID & 0xffff;
		}
		
		/**
		 * Two-byte field, so setNetworkID(0x12345) keeps 0x2345.
		 */
		public void setNetworkID( int c ) {
			NetworkID = c & 0xffff;
		}


		public int getNetworkIdKey(int i) {
			return NetworkIdKey[i] & 0xff;
		}

		public void setNetworkIdKey( int i, int c ) {
			NetworkIdKey[i] = c & 0xff;
		}

		public int getSpecialBits() {
			return SpecialBits & 0xff;
		}

		public void setSpecialBits( int c ) {
			SpecialBits = c & 0xff;
		}

		public int getNodeName( int i ) {
			return NodeName[i] & 0xff;
		}

		public void setNodeName( int i, int c ) {
			NodeName[i] = c & 0xff;
		}

		public int getOpMode() {
			return OpMode & 0xff;
		}

		public void setOpMode( int c ) {
			OpMode = c & 0xff;
		}

		public int getMailMode() {
			return MailMode & 0xff;
		}

		public void setMailMode( int c ) {
			MailMode = c & 0xff;
		}

		public int getNotifyTimer() {
			return NotifyTimer & 0xff;
		}

		public void setNotifyTimer( int c ) {
			NotifyTimer = c & 0xff;
		}

		public int getActiveChkInterval() {
			return ActiveChkInterval & 0xff;
		}

		public void setActiveChkInterval( int c ) {
			ActiveChkInterval = c & 0xff;
		}

		public int getMimamoriInterval() {
			return MimamoriInterval & 0xff;
		}

		public void setMimamoriInterval( int c ) {
			MimamoriInterval = c & 0xff;
		}

		public boolean getFlags_bIsSuppressWinOpen() {
			return Flags_bIsSuppressWinOpen;
		}

		public void setFlags_bIsSuppressWinOpen( boolean c ) {
			Flags_bIsSuppressWinOpen = c;
		}

		public boolean getFlags_bIsSuppressBattLowMail() {
			return Flags_bIsSuppressBattLowMail;
		}

		public void setFlags_bIsSuppressBattLowMail( boolean c ) {
			Flags_bIsSuppressBattLowMail = c;
		}

		public boolean getFlags_bIsSuppressBuzzer() {
			return Flags_bIsSuppressBuzzer;
		}

		public void setFlags_bIsSuppressBuzzer( boolean c ) {
			Flags_bIsSuppressBuzzer = c;
		}

		public boolean getFlags_bIsChannelExtend() {
			return Flags_bIsChannelExtend;
		}

		public void setFlags_bIsChannelExtend( boolean c ) {
			Flags_bIsChannelExtend = c;
		}

		public boolean getFlags_bIsNetworkIdFl() {
			return Flags_bIsNetworkIdFl;
		}

		public void setFlags_bIsNetworkIdFl( boolean c ) {
			Flags_bIsNetworkIdFl = c;
		}

		public int getPassWord( int i ) {
			return PassWord[i] & 0xff;
		}

		public void setPassWord( int i, int c ) {
			PassWord[i] = c & 0xff;
		}

		/**
		 * Hex without padding, so 0x00ff prints as "ff".
		 */
		public String getNetworkIDA() {
			return Integer.toHexString(NetworkID & 0xffff);
		}
		
		/**
		 * Key and password text include zero entries as NUL chars, while getNodeNameA skips zeros
		 * anywhere in the name.
		 */
		public String getNetworkIdKeyA() {
			String res = "";
			for( int i=0; i<networkIdKeyMax; i++) {
				res += (char)NetworkIdKey[i];
			}
			return res;
		}
		
		public String getNodeNameA() {
			String res = "";
			for( int i=0; i<nodeNameMax; i++) {
				if(NodeName[i] != 0) {
					res += (char)NodeName[i];
				}
			}
			return res;
		}
		
		public String getPassWordA() {
			String res = "";
			for( int i=0; i<passwordMax; i++) {
				res += (char)PassWord[i];
			}
			return res;
		}
	}

	/**
	 * Status and type bytes for 32 sensors plus four-entry Sound and Mail arrays (sensorMax / 8),
	 * packed by setSensorInfoToData in that order.
	 */
	public class MH02X_DBASE_SENSOR implements java.io.Serializable {

		private static final long serialVersionUID = 20111020L;
		/**
		 * Sets both the array sizes and the sensor frame layout, which setDataToSensorInfo and
		 * setSensorInfoToData derive from it.
		 */
		int sensorMax = 32;
		public int[] Status;
		public int[] Type;
		public int[] Sound;
		public int[] Mail;

		public MH02X_DBASE_SENSOR() {
			Status = new int[sensorMax];
			Type = new int[sensorMax];
			Sound = new int[sensorMax / 8];
			Mail = new int[sensorMax / 8];
		}

		public void setDefault() {
			for ( int i=0; i<sensorMax; i++ ) {
				Status[i] = 0;
				Type[i] = 0;
			}
			for ( int i=0; i<(sensorMax / 8); i++ ) {
				Sound[i] = 0;
				Mail[i] = 0;
			}
		}

		/**
		 * Returns the status byte as a char in 0..255.
		 */
		public char getStatus( int i ) {
			return (char)(Status[i] & 0xff);
		}

		public void setStatus( int i, int c ) {
			Status[i] = c & 0xff;
		}

		public int getType( int i ) {
			return Type[i] & 0xff;
		}
		
		public void setType( int i, int c ) {
			Type[i] = c & 0xff;
		}
		
		public int getSound( int i ) {
			return Sound[i] & 0xff;
		}
		
		public void setSound( int i, int c ) {
			Sound[i] = c & 0xff;
		}
		
		public int getMail( int i ) {
			return Mail[i] & 0xff;
		}
		
		public void setMail( int i, int c ) {
			Mail[i] = c & 0xff;
		}

		/**
		 * Sound and Mail are printed in binary without leading zeros.
		 */
		public String getSensorData() {
			String st = "";
			for (int i=0; i<sensorMax; i++) {
				st += "SensorNumber=" + i + ", Status=" + Status[i] + ", Type=" + Type[i] + "\r\n";
			}
			for (int i=0; i<(sensorMax/8); i++) {
				st += "Sound=" + Integer.toBinaryString(Sound[i]) + ", Mail=" + Integer.toBinaryString(Mail[i]) + "\r\n";
			}
			return st;
		}
	}

	/**
	 * State for eight remotes: Id and LastID are signed with -1 as their default, while the
	 * accessors keep Status, MailStatus and Mail in 0..255.
	 */
	public class MH02X_DBASE_REMOTE implements java.io.Serializable {

		private static final long serialVersionUID = 20111020L;
		int remoconMax = 8;
		public int[] Id;
		public int[] Status;
		public int[] MailStatus;
		public int Mail;
		public int LastID;

		public MH02X_DBASE_REMOTE() {
			Id = new int[remoconMax];
			Status = new int[remoconMax];
			MailStatus = new int[remoconMax];
		}

		public void setDefault() {
			for ( int i=0; i<remoconMax; i++ ) {
				Id[i] = -1;
				Status[i] = 0;
				MailStatus[i] = 0;
			}
			Mail = 0;
			LastID = -1;
		}

		public int getId( int i ) {
			return Id[i];
		}
		
		/**
		 * Takes a byte, so Ids lie in -128..127 and 0xFF becomes -1.
		 */
		public void setId( int i, byte c ) {
			Id[i] = (int)c;
		}
		
		public int getStatus( int i ) {
			return Status[i] & 0xff;
		}

		public void setStatus( int i, int c ) {
			Status[i] = c & 0xff;
		}

		public int getMailStatus( int i ) {
			return MailStatus[i] & 0xff;
		}

		public void setMailStatus( int i, int c ) {
			MailStatus[i] = c & 0xff;
		}

		public int getMail() {
			return Mail & 0xff;
		}

		/**
		 * Stores c unmasked; getMail returns only its low byte, so 0x1FF reads as 255.
		 */
		public void setMail( int c ) {
			Mail = c;
		}

		public int getLastID() {
			return LastID;
		}

		public void setLastID( byte c ) {
			LastID = (int)c;
		}

		/**
		 * Dumps each remote's Id, status and mail status, then Mail and LastID, one CRLF line
		 * each.
		 */
		public String getRemoconData() {
			String st = "";
			for (int i=0; i<remoconMax; i++) {
				st +=	"RemoconNumber=" + String.valueOf(i) +
						", Id=" + String.valueOf(Id[i]) +
						", Status=" + String.valueOf(Status[i]) +
						", MailStatus=" + String.valueOf(MailStatus[i]) + "\r\n";
			}
			st += 	"Mail=" + String.valueOf(Mail) +
					", LastID=" + String.valueOf(LastID) + "\r\n";
			return st;
		}
	}
}
