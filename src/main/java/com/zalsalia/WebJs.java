package com.zalsalia;

import android.webkit.JavascriptInterface;

import org.appcelerator.kroll.KrollDict;

/*
 * Receives data sent from javascript in the page loaded in the webview
 * and fires a "phwebjs" event in titanium with it under the "data" key
 * */
public class WebJs{

	Myview myView = null;
	public WebJs(Myview view){
		myView = view;
	}

	/**
	 * Without this annotation, page JavaScript cannot call the method on current Android versions.
	 */
	@JavascriptInterface
    public void fromWebView(String data) {
        KrollDict k = new KrollDict();
		k.put("data", data);
		// Each call fires one "phwebjs" event carrying the string unchanged under "data".
		myView.getProxy().fireEvent("phwebjs", k);
    }

	}
