/*
 * One discovered device's IP, name, MAC and owner, with placeholder defaults.
 */
package jp.co.welmerel.hbmoni.mhxx;

public class SearchElement
{
	public String ip = "0.0.0.0";
	public String name = "";
	public String mac = "";
	public String owner = "0.0.0.0";
}
