/*
 * Runs the app under Robolectric and drives its native modules the way a script would, printing
 * every event they send back. main passes its arguments to the single JUnit test through a system
 * property. That test prints the app class and the registered modules, opens the root activity and
 * registers the media provider. It then runs the download, thumbnail and web view parts for
 * whichever arguments are given, and the ads part every time. Each part attaches listeners built
 * by print or recorder, makes the module call, and drives the main looper with runUntil until a
 * recorded reply arrives or time runs out.
 */
package com.renvira.hdvpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.zalsalia.MyviewProxy;

import custom.dm.one.Customdm1Module;

import evriria.lee.EvririaModule;

import java.io.File;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import lee.nads.AdsviewProxy;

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
		// JUnitCore builds and runs the class itself, so arguments cannot reach run() directly.
		// They travel newline-joined in this property and run() splits them back, so an argument
		// that holds a newline becomes two.
		System.setProperty("start.args", String.join("\n", args));
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Traces of any failures go to standard error first; the exit status is 1 when a failure
		// was reported and 0 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** A script's listener that prints each event under its name. */
	static void print(KrollProxy proxy, String... names)
	{
		for (String name : names) {
			// Passing no array means these events are only printed, never kept for a wait.
			proxy.addEventListener(name, recorder(name, null));
		}
	}

	/**
	 * A script's function that takes the dict it is called with (the first, when called with
	 * several), prints it under name when there is one, and keeps it in into[0] when given.
	 */
	static KrollFunction recorder(final String name, final HashMap[] into)
	{
		return new KrollFunction() {
			public Object call(KrollObject o, HashMap args)
			{
				if (name != null) {
					System.out.println(name + " " + args);
				}
				if (into != null) {
					// Each reply overwrites the last, so into[0] holds the latest one; its turning
					// non-null is what the runUntil callers wait for.
					into[0] = args;
				}
				return null;
			}

			// Listeners may be called with an argument array. Only its first element is used, cast
			// to HashMap, so at least one argument is expected.
			public Object call(KrollObject o, Object[] args)
			{
				return call(o, (HashMap) args[0]);
			}
		};
	}

	@Test
	public void run() throws Exception
	{
		// With no arguments the property is empty and split yields one empty string, which given()
		// treats as absent, so only the ads part runs.
		String[] args = System.getProperty("start.args", "").split("\n");
		TiApplication app = TiApplication.getInstance();
		System.out.println("app " + app.getClass().getName());
		System.out.println("external modules " + ((V8Runtime) KrollRuntime.getInstance()).getExternalModules().keySet());
		for (KrollModuleInfo info : KrollModule.getCustomModuleInfoList()) {
			System.out.println("module " + info.getName() + " (" + info.getId() + ")");
		}
		// The activity must exist before the parts run, because the web view and the ads view are
		// created against it.
		Activity activity = Robolectric.setupActivity(FbVideoDownloaderHdActivity.class);
		System.out.println("current activity " + app.getCurrentActivity());
		// Registered under the "media" authority before thumbnail() inserts its library row
		// through the content resolver.
		Robolectric.setupContentProvider(MediaProvider.class, "media");

		// Only the folder at index 1 is checked; the URL at index 0 is passed as it stands.
		if (given(args, 1)) {
			download(args[0], args[1]);
		}
		if (given(args, 2)) {
			thumbnail(new File(args[2]).getCanonicalFile());
		}
		if (given(args, 3)) {
			webView(activity, args[3]);
		}
		ads(activity);
	}

	static boolean given(String[] args, int i)
	{
		// An argument counts when it is present, non-empty and not "-". So "-" holds a position
		// open: for url folder - page the thumbnail part is skipped and the page still lands at
		// index 3.
		return args.length > i && !args[i].isEmpty() && !args[i].equals("-");
	}

	/** Runs the UI thread, as the app's would, until done says so or 60 seconds pass. */
	static void runUntil(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 60000;
		// The do-while makes at least one idle-and-sleep pass even when done is already true. So
		// runUntil(() -> true) means one pass, a 20 ms pause and a final idle.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
		// The last idle runs whatever was posted to the main looper during the final sleep. Timing
		// out does not throw; callers check their result themselves.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void download(String url, String folder) throws Exception
	{
		Customdm1Module dm = new Customdm1Module();
		// dmInit comes before the listeners and dmStart, in the same order DownloadsTest's setUp
		// uses.
		dm.dmInit();
		print(dm, "dmp_started", "dmp_progress", "dmp_building", "dmp_warn", "dm_ui", "intent_dl");
		final HashMap[] result = { null };
		// Finished and error replies share one slot, so whichever comes first ends the wait.
		for (String name : new String[] { "dmp_finished", "dmp_error" }) {
			dm.addEventListener(name, recorder(name, result));
		}
		HashMap<String, Object> dms = new HashMap<>();
		dms.put("threads", 4);
		// The folder goes to the module as a file URI string of its absolute path; the same string
		// later lists the folder's files.
		String sd = Uri.fromFile(new File(folder).getAbsoluteFile()).toString();
		dm.dmStart("task1", url, sd, null, false, null, dms);
		runUntil(() -> result[0] != null);
		// Only a reply that carries fpath is reported as saved, so an error reply or a timeout
		// prints nothing here.
		if (result[0] != null && result[0].containsKey("fpath")) {
			File saved = new File((String) result[0].get("fpath"));
			System.out.println("saved " + saved.getPath() + " " + saved.length() + " bytes");
		}
		dm.onDestroy(null);

		EvririaModule files = new EvririaModule();
		final HashMap[] listing = { null };
		// A nameless recorder keeps the reply without printing it; the items of its "arr" array
		// are printed one per line below.
		files.getAllFiles(sd, recorder(null, listing));
		runUntil(() -> listing[0] != null);
		for (Object item : (Object[]) listing[0].get("arr")) {
			System.out.println("getAllFiles " + item);
		}
	}

	/** The media scanner's part first: the video gets its library row, then a thumbnail batch of it. */
	void thumbnail(File video) throws Exception
	{
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DATA, video.getPath());
		row.put(MediaStore.Video.Media.DISPLAY_NAME, video.getName());
		// Inserting the row gives the video a library id, which is the last segment of the
		// returned URI and is passed as "vid".
		Uri uri = TiApplication.getInstance().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		HashMap<String, Object> job = new HashMap<>();
		job.put("path", video.getPath());
		job.put("vid", uri.getLastPathSegment());
		job.put("index", 0);
		job.put("width", 120);
		job.put("height", 90);
		job.put("frameAt", 0);
		job.put("duration", 1);
		job.put("sdata", video.getName());
		EvririaModule files = new EvririaModule();
		final HashMap[] result = { null };
		files.generateThumbBatches(new Object[] { job }, 1, recorder("thumbnail", result));
		runUntil(() -> result[0] != null);
		if (result[0] != null) {
			File png = new File(Uri.parse((String) ((HashMap) result[0].get("data")).get("uri")).getPath());
			File copy = new File(video.getPath() + ".png");
			// The thumbnail is copied next to the video with .png appended, so a.mp4 yields
			// a.mp4.png, replacing any earlier copy.
			java.nio.file.Files.copy(png.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			System.out.println("thumbnail PNG " + copy.getPath() + " " + copy.length() + " bytes");
		}
	}

	void webView(Activity activity, String page) throws Exception
	{
		MyviewProxy proxy = new MyviewProxy();
		// Properties are set before getOrCreateView so that the view is created with this page and
		// this agent.
		proxy.setProperty("url", page);
		proxy.setProperty("userAgent", "Mozilla/5.0 (Linux; Android 15) HDVPro");
		print(proxy, "wv_ua", "beforeload", "load", "loadprogress", "title", "error", "download");
		proxy.getOrCreateView(activity);
		// One looper pass lets the view's startup work and first events run; the page itself is
		// not awaited.
		runUntil(() -> true);
		System.out.println("web view url " + proxy.getURL());
	}

	void ads(Activity activity) throws Exception
	{
		AdsviewProxy proxy = new AdsviewProxy();
		proxy.setProperty("banner", "admob");
		proxy.setProperty("adSize", "smart_banner");
		proxy.setProperty("adUnit", "banner-unit");
		proxy.setProperty("admob", "interstitial-unit");
		proxy.setProperty("admobLoad", true);
		print(proxy, "banner_received", "banner_failed", "inter_received", "inter_failed", "inter_show", "inter_closed");
		proxy.getOrCreateView(activity);
		runUntil(() -> true);
		// After the banner pass, asks the module to show the interstitial and runs one more pass
		// so that its events get printed.
		proxy.admob_inter_show(false);
		runUntil(() -> true);
	}
}
