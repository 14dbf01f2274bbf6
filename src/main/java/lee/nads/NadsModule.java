/*
 * Module entry point whose onAppCreate stores the application, and its current activity at that
 * moment, in static fields; the other classes reach the current activity and resources through
 * APP.
 */
package lee.nads;

import android.app.Activity;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class NadsModule extends KrollModule {
	
	private static final String LCAT = "NadsModule";
	public static Activity MAIN_ACTIVITY;
	static TiApplication APP = null;

	public NadsModule() {
		super();
	}
	
	public static void onAppCreate(TiApplication app) {
		APP = app;
		MAIN_ACTIVITY = APP.getCurrentActivity();
		Log.d(LCAT, "inside onAppCreate");
	}

}
