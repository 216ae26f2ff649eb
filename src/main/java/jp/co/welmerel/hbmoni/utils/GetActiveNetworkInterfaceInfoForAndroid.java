/*
 * Holds the device's active IPv4 interface details as parallel lists of dotted-quad strings.
 * getActiveNetworkInterfaceInfoForAndroid fills them from an Android DhcpInfo: it clears every
 * list, adds one address, mask and gateway entry, then derives the broadcast address. The lookups
 * compare a given address with each stored interface by subnet, using the big-endian int form from
 * getAddrInt. Until that refresh runs, the lists are empty and the lookups return their fallbacks.
 */
package jp.co.welmerel.hbmoni.utils;

import android.net.DhcpInfo;

import java.util.ArrayList;

import jp.co.welmerel.hbmoni.logger.Logger;

public class GetActiveNetworkInterfaceInfoForAndroid {
	/**
	 * activeInterface has IPaddress each entries
	 * activeSubnetmask has mask address each entries
	 * Use the entry number of activeInterface and activeSubnetmask as same number
	 */
	private String osName; 
	private ArrayList<String> activeInterface;
	private ArrayList<String> activeSubnetmask;
	/**
	 * activeGateway and broadCastAddr use the same index as activeInterface, and makeBroadCastAddr
	 * reads them in step.
	 */
	private ArrayList<String> activeGateway;
	private ArrayList<String> broadCastAddr;
	private Logger infoLogger;
	/**
	 * Gates every write to infoLogger; while false, nothing is logged.
	 */
	private boolean logout = false;
	private String staticGateway = "";

	public GetActiveNetworkInterfaceInfoForAndroid(Logger logger) {
		infoLogger = logger;

		activeInterface = new ArrayList<String>();
		activeSubnetmask = new ArrayList<String>();
		activeGateway = new ArrayList<String>();
		broadCastAddr = new ArrayList<String>();
		osName = System.getProperty("os.name");
		if (logout) {
			infoLogger.writeEntryln(osName);
		}
		staticGateway = "";
		activeInterface.clear();
		activeSubnetmask.clear();
		activeGateway.clear();
		broadCastAddr.clear();
	}

	/**
	 * Returns the live list, not a copy, so callers see each later refresh.
	 */
	public ArrayList<String> getActiveInterface() {
		return activeInterface;
	}

	public ArrayList<String> getActiveSubnetmask() {
		return activeSubnetmask;
	}

	public ArrayList<String> getActiveGateway() {
		return activeGateway;
	}

	public ArrayList<String> getBroadCastAddr() {
		return broadCastAddr;
	}

	public String getStaticGateway() {
		return staticGateway;
	}

	/**
	 * Get broadcast Address corresponding to the IP address
	 */
	public String getBroadCastAddr(String ip) {
		if (activeInterface.size() != 0) {
			int ipi = getAddrInt(ip);
			for (int i = 0; i < activeInterface.size(); i++) {
				int aip = getAddrInt(activeInterface.get(i));
				int amask = getAddrInt(activeSubnetmask.get(i));
				if ((ipi & amask) == (aip & amask)) {
					return broadCastAddr.get(i);
				}
			}
		}
		return "255.255.255.255";	
	}

	public int getAddrInt(String ipStr) {
		String ip[] = ipStr.split("\\.");
		int addr;
		try {
			addr = Integer.parseInt(ip[0]);
			addr = addr * 256 + Integer.parseInt(ip[1]);
			addr = addr * 256 + Integer.parseInt(ip[2]);
			addr = addr * 256 + Integer.parseInt(ip[3]);
		} catch (NumberFormatException e) {
			addr = -1;
		}
		return addr;
	}

	/**
	 * Inverse of getAddrInt: writes the highest byte first, so the broadcast int built in
	 * makeBroadCastAddr prints in normal order.
	 */
	public String getAddrStr(int ip) {
		String ipStr_1 = String.valueOf(ip & 0x000000ff);
		String ipStr_2 = String.valueOf((ip >> 8) & 0x000000ff);
		String ipStr_3 = String.valueOf((ip >> 16) & 0x000000ff);
		String ipStr_4 = String.valueOf((ip >> 24) & 0x000000ff);
		return new StringBuilder(ipStr_4).append(".")
				.append(ipStr_3).append(".")
				.append(ipStr_2).append(".")
				.append(ipStr_1)
				.toString();
	}

	/**
	 * Same parse as getAddrInt.
	 */
	public int getAddrInt_(String ipStr) {
		String ip[] = ipStr.split("\\.");
		int addr;
		try {
			addr = Integer.parseInt(ip[0]);
			addr = addr * 256 + Integer.parseInt(ip[1]);
			addr = addr * 256 + Integer.parseInt(ip[2]);
			addr = addr * 256 + Integer.parseInt(ip[3]);
		} catch (NumberFormatException e) {
			addr = -1;
		}
		return addr;
	}

	/**
	 * Reads the lowest byte as the first octet, the byte order of DhcpInfo's int fields, which is
	 * the reverse of getAddrStr.
	 */
	public String getAddrStr_(int ip) {
		String ipStr_1 = String.valueOf((ip) & 0x000000ff);
		String ipStr_2 = String.valueOf((ip >> 8) & 0x000000ff);
		String ipStr_3 = String.valueOf((ip >> 16) & 0x000000ff);
		String ipStr_4 = String.valueOf((ip >> 24) & 0x000000ff);
		return new StringBuilder(ipStr_1).append(".")
				.append(ipStr_2).append(".")
				.append(ipStr_3).append(".")
				.append(ipStr_4)
				.toString();
	}

	private void makeBroadCastAddr() {
		int mask;
		int gw;
		broadCastAddr.clear();
		for (int i = 0; i < activeInterface.size(); i++) {
			mask = this.getAddrInt(activeSubnetmask.get(i));
			gw = this.getAddrInt(activeGateway.get(i));
			if (gw <= 0) {	// unreadable, or 0.0.0.0 on a network without a gateway
				gw = this.getAddrInt(activeInterface.get(i));
			}
			broadCastAddr.add(this.getAddrStr((gw & mask) | (~mask)));
		}
	}

	public boolean checkInterfaceAddress(String ipStr) {
		// Exact match against each interface's int form, unlike the subnet match used by the
		// lookups below.
		int ipInt = getAddrInt(ipStr);
		int iPIf;
		boolean found = false;
		for (int i = 0; i < activeInterface.size(); i++) {
			iPIf = getAddrInt(activeInterface.get(i));
			if (ipInt == iPIf) {
				found = true;
				break;
			}
		}
		return found;
	}

	public String getInterfaceAddress(String ipStr) {
		int ipInt = getAddrInt(ipStr);
		int iPIf;
		int mask;
		for (int i = 0; i < activeInterface.size(); i++) {
			iPIf = getAddrInt(activeInterface.get(i));
			mask = getAddrInt(activeSubnetmask.get(i));
			if ((ipInt & mask) == (iPIf & mask)) {
				return activeInterface.get(i);
			}
		}
		return "";
	}

	public String getInterfaceSubnetMask(String ipStr) {
		int ipInt = getAddrInt(ipStr);
		int iPIf;
		int mask;
		for (int i = 0; i < activeInterface.size(); i++) {
			iPIf = getAddrInt(activeInterface.get(i));
			mask = getAddrInt(activeSubnetmask.get(i));
			if ((ipInt & mask) == (iPIf & mask)) {
				return activeSubnetmask.get(i);
			}
		}
		return "255.255.255.255";
	}

	/**
	 * Get Network Interface Address
	 */
	public void getActiveNetworkInterfaceInfoForAndroid(DhcpInfo dhcpif) {
		String headip = "IP Address: ";
		String headmask = "Subnet Mask: ";
		String headgw = "Default Gateway: ";

		ArrayList<String> entry = new ArrayList<String>();
		boolean ipv4Fl = false;
		String ipStr;

		activeInterface.clear();
		activeSubnetmask.clear();
		activeGateway.clear();
		broadCastAddr.clear();
		staticGateway = "";

		// dhcpif must be non-null, because toString dereferences it. Each list gets one entry
		// here, so index 0 is this interface.
		if (dhcpif.toString().length() != 0) {
			ipStr = getAddrStr_(dhcpif.ipAddress);
			activeInterface.add(ipStr);
			if (ipStr.length() != 0) {
				entry.add(new StringBuilder(headip).append(ipStr).toString());
				ipv4Fl = true;
			}
			ipStr = getAddrStr_(dhcpif.netmask);
			activeSubnetmask.add(ipStr);
			if (ipStr.length() != 0) {
				entry.add(new StringBuilder(headmask).append(ipStr).toString());
			}
			ipStr = getAddrStr_(dhcpif.gateway);
			activeGateway.add(ipStr);
			// The gateway line is logged only when the address line was.
			if (ipv4Fl) {
				if (ipStr.length() != 0) {
					entry.add(new StringBuilder(headgw).append(ipStr).toString());
				}
			}
			ipStr = getAddrStr_(dhcpif.serverAddress);
			// makeBroadCastAddr clears broadCastAddr first, so this server address is replaced by
			// the computed broadcast.
			broadCastAddr.add(ipStr);

		}

		// Must run after the mask and gateway lists are filled, since it reads them by index.
		makeBroadCastAddr();

		if (logout) {
			infoLogger.writeEntry(entry);
		}
	}
}
