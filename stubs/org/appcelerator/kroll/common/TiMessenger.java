/* Stand-in for the Titanium SDK (the host that loads this app; no registry serves it): only what the app calls. */
package org.appcelerator.kroll.common;

import android.os.Looper;
import android.os.Message;

public class TiMessenger
{
	/** Runs msg on the main thread with an AsyncResult in msg.obj and waits for its result. */
	public static Object sendBlockingMainMessage(Message msg)
	{
		AsyncResult result = new AsyncResult();
		msg.obj = result;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			msg.getTarget().dispatchMessage(msg);
		} else {
			msg.sendToTarget();
		}
		return result.getResult();
	}
}
