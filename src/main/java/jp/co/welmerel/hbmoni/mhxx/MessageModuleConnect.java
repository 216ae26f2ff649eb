/*
 * Carries a connected flag; only code in this package can construct it.
 */
package jp.co.welmerel.hbmoni.mhxx;

public class MessageModuleConnect
{
	public boolean isConnected=false;
	
	MessageModuleConnect(boolean isConnected)
	{
		this.isConnected = isConnected;
	}
}
