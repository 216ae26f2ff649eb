package jp.co.welmerel.hbmoni.service;

import jp.co.welmerel.hbmoni.R;

/**
 * The received signal strength of each sensor, from its sensor events: the latest value and a
 * short history.
 */
public class SensorRssi {
	public static final int historyMax = 10;
	private static final int sensorMax = 32;
	private final int[] value = new int[sensorMax];
	private final int[][] history = new int[sensorMax][historyMax];
	private final int[] count = new int[sensorMax];

	public SensorRssi() {
		for (int i = 0; i < sensorMax; i++) value[i] = -1;
	}

	public synchronized void setRssiValue(int no, int rssi) {
		if (no < 0 || no >= sensorMax) return;
		value[no] = rssi;
	}

	public synchronized void setRssiValue2(int no, int rssi) {
		if (no < 0 || no >= sensorMax) return;
		System.arraycopy(history[no], 0, history[no], 1, historyMax - 1);
		history[no][0] = rssi;
		if (count[no] < historyMax) count[no]++;
	}

	/** The lamp for the latest value (dBm): none yet, weak, fair or good. */
	public synchronized int chkRssiValue2(int no) {
		if (no < 0 || no >= sensorMax || count[no] == 0) return R.drawable.lamp_off;
		int v = history[no][0];
		if (v < -90) return R.drawable.lamp_red;
		if (v < -75) return R.drawable.lamp_yellow;
		return R.drawable.lamp_blue;
	}

	public synchronized String getRssiValue2(int no) {
		if (no < 0 || no >= sensorMax || count[no] == 0) return "---";
		return String.valueOf(history[no][0]);
	}

	/** The history, newest first, one value a line. */
	public synchronized String getRssiList(int no) {
		if (no < 0 || no >= sensorMax || count[no] == 0) return "---";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count[no]; i++) {
			sb.append(i + 1).append(" : ").append(history[no][i]).append("\r\n");
		}
		return sb.toString();
	}
}
