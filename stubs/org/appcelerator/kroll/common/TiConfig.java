/* Stand-in for the Titanium SDK (the host that loads this app; no registry serves it): only what the app calls. */
package org.appcelerator.kroll.common;

public class TiConfig
{
	public static boolean LOGD = false;
}
