/*
 * Exposes the module's script-callable API, mostly as thin wrappers that pass arguments to
 * VideoUtils, Utility, Filesys and Perm and return their results. Static fields hold process-wide
 * state: KM is the last constructed module, APP is the application handed to onAppCreate, and
 * SAVE_BITMAP is a flag set from script. Methods that reach APP need onAppCreate to have run
 * first. The VideoUtils instance is made lazily on the first call that needs it and then reused,
 * so its tasks and cancellation stay tied to one object per module.
 */
package evriria.lee;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;

@Kroll.module(name="Evriria", id="evriria.lee")

public class EvririaModule extends KrollModule {
	private static final String LCAT = "EvririaModule";
	private static final boolean DBG = TiConfig.LOGD;
	/**
	 * Set only through saveBitmap; it starts false and keeps its last value across module
	 * instances.
	 */
	public static boolean SAVE_BITMAP = false;
	/**
	 * Overwritten by each constructor call, so it refers to the most recently created module.
	 */
	public static KrollModule KM = null;
	public static TiApplication APP = null;
	/**
	 * Stays null until one of the instance-backed methods below first needs it.
	 */
	private VideoUtils videoUtils = null;
	public EvririaModule() {
		KM = this;
	}
	/**
	 * Stores the application for every later use of APP here and in the helper classes; until this
	 * runs, APP is null.
	 */
	public static void onAppCreate(TiApplication app){
		APP = app;
		Log.d(LCAT, "inside onAppCreate");
	}
	@Kroll.getProperty @Kroll.method
	public int getDPI(){
		return Utility.getDPI();
	}
	/**
	 * Uses a static VideoUtils method, so it works without creating the videoUtils instance.
	 */
	@Kroll.method
	public void getAllFiles(String uri, @Kroll.argument(optional = true) KrollFunction callback) {
		    VideoUtils.getAllFiles(uri, callback);
	}

    @Kroll.method
    public void saveBitmap(boolean saveBitmap){
		SAVE_BITMAP = saveBitmap;
    }
	/**
	 * This and getMimeTypeFromUrl forward to the same call, so both return the same value for the
	 * same url.
	 */
	@Kroll.method
	public String getMimeType(String url) {
		return VideoUtils.getMimeType(url);
	}
	@Kroll.method
	public String getMimeTypeFromUrl(String url) {
		return VideoUtils.getMimeType(url);
	}
	@Kroll.method
	public void getAsyncVideos(String fpath, String which, int width, int height, @Kroll.argument(optional = true) KrollFunction callback) {
		// The lazy creation is shared by all the instance-backed methods, so a later
		// cancelFileTask reaches the same object that started the work.
		if (videoUtils == null) {
      videoUtils = new VideoUtils(this);
    }
		videoUtils.getAsyncVideos(fpath, which, width, height, callback);
	}
	@Kroll.method
	public void getAsyncImages(String fpath, String which, int width, int height, @Kroll.argument(optional = true) KrollFunction callback) {
		if (videoUtils == null) {
      videoUtils = new VideoUtils(this);
    }
		videoUtils.getAsyncImages(fpath, which, width, height, callback);
	}
	@Kroll.method
	public void getAsyncFiles(String fpath, String which, int width, int height, @Kroll.argument(optional = true) KrollFunction callbackUpdate,
                           @Kroll.argument(optional = true) KrollFunction callback) {
		if (videoUtils == null) {
      videoUtils = new VideoUtils(this);
    }
		videoUtils.getAsyncFiles(fpath, which, width, height, callbackUpdate, callback);
	}
	@Kroll.method
	public void cancelFileTask() {
		// With no instance no task was ever started here, so nothing is cancelled and no instance
		// is created.
		if (videoUtils != null) {
			videoUtils.cancelFileTask();
		}
	}
	@Kroll.method
	public void cleanUp(String suri) {
		if (videoUtils == null) {
      videoUtils = new VideoUtils(this);
    }
		videoUtils.cleanUp(suri);
	}
	@Kroll.method
	public void removeFromLibrary(String vid) {
		if (videoUtils == null) {
      videoUtils = new VideoUtils(this);
    }
		videoUtils.removeFromLibrary(vid);
	}
	@Kroll.method
	public void generateThumbBatches(Object args, int tid, @Kroll.argument(optional = true) KrollFunction callback) {
		if (videoUtils == null) {
			videoUtils = new VideoUtils(this);
		}
		videoUtils.generateThumbBatches(args, tid, callback);
	}
	  @Kroll.method
		public void deleteBatches(Object args) {
		if (videoUtils == null) {
			videoUtils = new VideoUtils(this);
		}
		videoUtils.deleteBatches(args);
		}
	 @Kroll.method
	 		public HashMap getDir(HashMap map) {
	 		return Filesys.getFile(map);
	 	}
	@Kroll.method
	 		public String mkDir(String dir, String name) {
	 		return Filesys.mkDir(dir, name);
	 	}
	  @Kroll.method
		public void openDM(String pkgn) {
		try {
			// The details screen takes the package from the intent data, so pkgn must parse to a
			// package: URI.
			Intent dm = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			dm.addCategory(Intent.CATEGORY_DEFAULT);
			dm.setData(Uri.parse(pkgn));
			// Needed because the activity is started from the application context rather than from
			// an activity.
			dm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			APP.startActivity(dm);
		} catch (ActivityNotFoundException anfe) {
			// Script learns of the failure only through this event, which carries no data.
			fireEvent("dm_not_launched", null);
		}
	}
	@Kroll.method
	public boolean isInstalled(String packagename) {
		boolean installed = true;
		PackageManager packageManager = APP.getPackageManager();
		try {
			// Only whether the lookup succeeds matters; NameNotFoundException is the sole path to
			// false.
			packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
    @Kroll.method
    public String getHomeDir(){
        File folder = Environment.getExternalStorageDirectory();
        String path = folder.getAbsolutePath();
        return path;
    }
    @Kroll.method
    public String getPath(String fname){
        File folder = new File(Environment.getExternalStorageDirectory() +
                "/"+fname);
        // The toast shows only when the folder is newly created; the URI is returned either way,
        // even if mkdirs failed.
        if (!folder.exists()) {
            boolean success = folder.mkdirs();
            if (success) {
                Toast.makeText(getActivity(), "A new folder called "+fname+" created in the internal storage", Toast.LENGTH_LONG).show();
            }
        }
        String path = Uri.fromFile(folder).toString();
        return path;
    }
	@Kroll.method
	public String getTemp(){
		File temp = APP.getExternalFilesDir(null);
		if(!temp.exists()){
			temp.mkdirs();
		}
		return Uri.fromFile(temp).toString();
	}
	@Kroll.method
	public boolean deleteFileUri(String uri_str, @Kroll.argument(optional = true) boolean show_noti){
		boolean deleted = true;
		Uri uri = Uri.parse(uri_str);
		String fpath = uri.getPath();
		File file = new File(fpath);
		// False covers both a missing file and a failed delete; the toast appears only after a
		// successful delete with show_noti true.
		if(file.exists()){
			boolean del = file.delete();
			if(del){
				if(show_noti){
					Toast.makeText ( getActivity(), "File successfully deleted.", Toast.LENGTH_LONG ).show();
				}
			}else{
				deleted = false;
			}
		}else{
			deleted = false;
		}
		return deleted;
	}
	@Kroll.method
	public boolean deleteFile(String path){
			return Utility.deleteFile(path);
	}
	@Kroll.method
	public String getCookie(String siteUrl) {
		// Query string and fragment are stripped first, so cookies are read for the bare URL.
		return Utility.getCookie(Utility.getCookieUrl(siteUrl));
	}
	@Kroll.method
	public void mediaScanner(String uri_path, String mimeType) {
		Utility.mediaScanner(uri_path, mimeType);
	}
	@Kroll.method
	public boolean rename(String opath, String npath) {
		return Utility.rename(opath, npath);
	}
	@Kroll.method
	public String renameFile(String opath, String name) {
		return Utility.renameFile(opath, name);
	}
	@Kroll.method
	public void asyncRemoveFromLibrary(String vid) {
		VideoUtils.asyncRemoveFromLibrary(vid);
	}
	@Kroll.method
	public boolean permGranted() {
		return Perm.permGranted();
	}
	@Kroll.method
	public boolean hasPermission(String perm_str) {
		return Perm.hasPermission(perm_str);
	}
  @Kroll.method
	public void requestPermission(String perm_str, @Kroll.argument(optional = true) KrollFunction permCallback) {
		// Passes this module's KrollObject along with the callback so both are registered with the
		// request code.
		Perm.requestPermissions(perm_str, permCallback, getKrollObject());
	}
	@Kroll.method
	public boolean fileExists(String strUri){
		Uri uri = Uri.parse(strUri);
		String path = uri.getPath();
		return new File(path).exists();
	}
	@Kroll.method
	public void mkDirs(String strUri){
		// An existing directory is left alone, and a failed mkdirs is not reported to the caller.
		Uri uri = Uri.parse(strUri);
		String path = uri.getPath();
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
	}
	@Override
	public void onDestroy(Activity activity)
	{
		super.onDestroy(activity);
	}
}
