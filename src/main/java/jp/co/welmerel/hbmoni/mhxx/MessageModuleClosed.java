/*
 * Carries a closed flag; only code in this package can construct it.
 */
package jp.co.welmerel.hbmoni.mhxx;

public class MessageModuleClosed
{
	public boolean isClosed=false;
	
	MessageModuleClosed(boolean isClosed)
	{
		this.isClosed = isClosed;
	}
}
