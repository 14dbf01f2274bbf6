/* Stand-in for the Titanium SDK (the host that loads this app; no registry serves it): only what the app calls. */
package org.appcelerator.titanium.proxy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.view.TiUIView;

/** A script's view: creation properties set before createView, which makes the native view. */
public abstract class TiViewProxy extends KrollProxy implements Handler.Callback
{
	private Handler mainHandler;
	protected TiUIView view;

	public abstract TiUIView createView(Activity activity);

	/** How the host makes the proxy's view for an activity, once. */
	public TiUIView getOrCreateView(Activity activity)
	{
		if (view == null) {
			view = createView(activity);
		}
		return view;
	}

	public boolean handleMessage(Message msg)
	{
		return false;
	}

	public Handler getMainHandler()
	{
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper(), this);
		}
		return mainHandler;
	}

	/** Takes the native view off the screen and forgets it. */
	public void releaseViews()
	{
		View nativeView = view == null ? null : view.getNativeView();
		if (nativeView != null && nativeView.getParent() instanceof ViewGroup) {
			((ViewGroup) nativeView.getParent()).removeView(nativeView);
		}
		view = null;
	}
}
