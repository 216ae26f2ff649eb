package jp.co.welmerel.hbmoni.service;

/**
 * Finds the registered gateway on the network and takes it over, off the main thread.
 */
public class Setsuzoku extends Thread {
	private static final String MODEL_FILTER = "MH";
	private volatile boolean run = true;

	@Override
	public void run() {
		try {
			HBMainSv.isMh0xConnectingFlg = true;
			if (HBMainSv.ctrlMh0x != null) {
				HBMainSv.mh0xSearchFlag = HBMainSv.ctrlMh0x.makeMhxx(MODEL_FILTER);
				if (HBMainSv.mh0xSearchFlag) {
					HBMainSv.selNode = 0;
					HBMainSv.ctrlMh0x.connectMh0xbyCMD(true);
					if (HBMainSv.mh0xConnectionFlag) {
						HBMainSv.ctrlMh0x.openUdpEventPort();
						HBMainSv.PollingTimerFlag = true;
					}
				}
			}
		} finally {
			HBMainSv.isMh0xConnectingFlg = false;
			run = false;
		}
	}

	public boolean isRun() {
		return run;
	}
}
