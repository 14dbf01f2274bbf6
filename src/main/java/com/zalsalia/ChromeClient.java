/*
 * Bridges WebView browser-chrome callbacks to the Titanium proxy of its owning Myview, turning
 * favicon, title, progress and fullscreen changes into proxy events and answering geolocation
 * prompts and JavaScript alerts with native dialogs. It also runs HTML5 fullscreen video:
 * onShowCustomView hides the WebView and puts the supplied view into a black container added to
 * the activity window, and onHideCustomView or intercept reverses that. The three custom-view
 * fields are shared state, and a non-null mCustomView means fullscreen is showing.
 */
package com.zalsalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiBaseActivity;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.util.TiUIHelper;

public class ChromeClient extends WebChromeClient {
	private View mCustomView;
	private FrameLayout mCustomViewContainer;
	private CustomViewCallback mCustomViewCallback;
	/**
	 * Owner whose proxy receives every event and whose webView is hidden and shown around
	 * fullscreen.
	 */
	Myview myView = null;

	public ChromeClient(Myview _myView) {
		super();
		myView = _myView;
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		// A null icon fires nothing, so listeners never get an empty favicon blob.
		if (icon != null) {
			KrollDict d = new KrollDict();
			d.put("favicon", TiBlob.blobFromImage(icon));
			myView.getProxy().fireEvent("favicon", d);
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		// A null title fires nothing.
		if (title != null) {
			KrollDict d = new KrollDict();
			d.put("title", title);
			myView.getProxy().fireEvent("title", d);
		}

	}

	@Override
	public void onProgressChanged(WebView webView, int progress) {
		KrollDict dict = new KrollDict();
		dict.put("progress", progress);
		// progress runs from 0 to 100, so a value of 45 sends progress 45 and percent "45%".
		dict.put("percent", progress + "%");
		myView.getProxy().fireEvent("loadprogress", dict);
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin,
			final GeolocationPermissions.Callback callback) {
		// The user answers for the origin each time it asks; nothing is remembered.
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Block is the only other button, so it grants false; the final false keeps
				// WebView from storing the answer.
				callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
			}
		};
		// The dialog uses the proxy's activity as context and cannot be dismissed without a
		// choice, so the callback runs once a button is pressed.
		new AlertDialog.Builder(myView.getProxy().getActivity())
				.setMessage(origin + " wants to use your location.")
				.setPositiveButton("Allow", answer)
				.setNegativeButton("Block", answer)
				.setCancelable(false)
				.show();
	}

	 @Override
	 public boolean onConsoleMessage(ConsoleMessage message) {
	 switch (message.messageLevel()) {
	 case DEBUG:
	 Log.d("DEBUG - ChromeClient", message.message() + " (" +
	 message.lineNumber() + ":" + message.sourceId() + ")");
	 break;
	 default:
	 Log.i("INFO - ChromeClient", message.message() + " (" +
	 message.lineNumber() + ":" + message.sourceId() + ")");
	 break;
	 }
	 // Returning true marks the message handled, so WebView does not log it again itself.
	 return true;
	 }

	@Override
	public boolean onJsAlert(WebView webView, String url, String message,
			JsResult result) {
		TiUIHelper.doOkDialog("Alert", message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The page's script stays blocked until OK confirms the result.
						result.confirm();
					}
				});
		// true tells WebView the alert is handled here, so its own dialog is not shown.
		return true;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {

		// 最多一个全屏
		myView.webView.setVisibility(View.GONE);
		// While a fullscreen view is already showing, the new one is refused by reporting it
		// hidden at once.
		if (mCustomView != null) {
			callback.onCustomViewHidden(); // avoid multi customView.
			return;
		}
		final Activity activity = myView.getProxy().getActivity();
		final FrameLayout.LayoutParams LP = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Only a TiBaseActivity host gets the container; for any other activity nothing is added
		// and no fullscreen event fires.
		if (activity instanceof TiBaseActivity) {
			// The container is created and added to the window once, then reused and toggled
			// between visible and gone.
			if (mCustomViewContainer == null) {
				mCustomViewContainer = new FrameLayout(activity);
				mCustomViewContainer.setBackgroundColor(Color.BLACK);
				mCustomViewContainer.setLayoutParams(LP);
				activity.getWindow().addContentView(mCustomViewContainer, LP);
			}

			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.setVisibility(View.VISIBLE);
			KrollDict kd = new KrollDict();
			kd.put("fullscreen", true);
			myView.getProxy().fireEvent("fullscreen", kd);
		}
	}

	@Override
	public void onHideCustomView() {
		// Does nothing when no fullscreen view is showing.
		if (mCustomView != null) {
			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			// Telling WebView the custom view is gone lets the page leave its own fullscreen
			// state.
			mCustomViewCallback.onCustomViewHidden();

			myView.webView.setVisibility(View.VISIBLE);
			KrollDict kd = new KrollDict();
			kd.put("fullscreen", false);
			myView.getProxy().fireEvent("fullscreen", kd);
		}
	}

	public void onSelectionStart(WebView webView) {

	}

	/**
	 * Lets outside code leave fullscreen; Myview calls it on the UI thread.
	 */
	public void intercept() {
		if (mCustomView != null) {
			onHideCustomView();
		}
	}

}
