/* Stand-in for the Titanium SDK (the host that loads this app; no registry serves it): only what the app calls. */
package org.appcelerator.kroll.common;

import java.util.concurrent.CountDownLatch;

/** The result of a message run on the main thread, waited for by the thread that sent it. */
public class AsyncResult
{
	private final CountDownLatch done = new CountDownLatch(1);
	private Object result;

	public void setResult(Object result)
	{
		this.result = result;
		done.countDown();
	}

	public Object getResult()
	{
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result;
	}
}
