package com.renvira.hdvpro;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (the Application from the manifest, then the root activity)
 * and plays the script's part: each event that comes back is printed.
 * Arguments: [download URL] [download folder] [video file] [page URL]; each part runs when given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	public static void main(String[] args)
	{
		System.setProperty("start.args", String.join("\n", args));
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** A script's listener that prints each event under its name. */
	static void print(KrollProxy proxy, String... names)
	{
		for (final String name : names) {
			proxy.addEventListener(name, new KrollFunction() {
				public Object call(KrollObject o, HashMap args) { System.out.println(name + " " + args); return null; }
				public Object call(KrollObject o, Object[] args) { System.out.println(name + " " + java.util.Arrays.toString(args)); return null; }
			});
		}
	}

	@Test
	public void run() throws Exception
	{
		String[] args = System.getProperty("start.args", "").split("\n");
		TiApplication app = TiApplication.getInstance();
		System.out.println("app " + app.getClass().getName());
		System.out.println("external modules " + ((V8Runtime) KrollRuntime.getInstance()).getExternalModules().keySet());
		for (KrollModuleInfo info : KrollModule.getCustomModuleInfoList()) {
			System.out.println("module " + info.getName() + " (" + info.getId() + ")");
		}
		Robolectric.setupActivity(FbVideoDownloaderHdActivity.class);
		System.out.println("current activity " + app.getCurrentActivity());
	}
}
