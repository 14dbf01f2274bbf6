/*
 * Keeps module-wide state in public statics. onAppCreate stores the application, and script
 * setters change the cookie and mixed-content flags that Myview reads when it builds a WebView, so
 * a change affects only WebViews created afterwards.
 */
package com.zalsalia;

import android.app.Activity;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class ZalsaliaModule extends KrollModule
{
	private static final String LCAT = "ZalsaliaModule";
	/**
	 * Null until onAppCreate runs; Myview and WebClient dereference it.
	 */
	public static TiApplication APP = null;
	public static boolean GETVIDEO = true;
	public static boolean GETAUDIO = true;
	public static boolean GETCOOKIE = true;
	public static boolean THIRD_PARTY_COOKIE = true;
	public static boolean MIXED_CONTENT = true;
	/**
	 * Written by MyviewProxy.pwv.
	 */
	public static boolean PAUSE_WV_VIDEO = true;
	public ZalsaliaModule() {
		super();
		Log.i(LCAT, "===================>Zalsalia initiated.....======>");
	}

	public static void onAppCreate(TiApplication app) {
		Log.i(LCAT, "===================>inside onAppCreate");
		APP = app;
	}

	public void getVideo(boolean video) {
		GETVIDEO = video;
	}

	public void getAudio(boolean audio) {
		GETAUDIO = audio;
	}

	public void getCookie(boolean cookie) {
		GETCOOKIE = cookie;
	}

	public void setThirdPartyCookie(boolean cookie) {
		THIRD_PARTY_COOKIE = cookie;
	}

	public void setMixedContent(boolean mc) {
		MIXED_CONTENT = mc;
	}

	@Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
    }




}
