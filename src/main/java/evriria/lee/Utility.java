/*
 * Static helpers for files, cookies and screen metrics: deleting and renaming files, asking the
 * media scanner to index a path, reading WebView cookies for a URL, and converting sizes with the
 * display metrics of EvririaModule.APP. A successful rename triggers a scan of the new path so
 * media listings follow the change.
 */
package evriria.lee;

import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.File;

import org.appcelerator.titanium.TiApplication;

public class Utility{
		public static void mediaScanner(String uri_path, String mimeType){
			Uri uri_parse = Uri.parse(uri_path);
			String get_path = uri_parse.getPath();
			String[] types = null;
        // A null mimeType passes null types, which lets the scanner infer the type from the file
        // extension.
        if (mimeType != null) {
            types = new String[] { mimeType };
        }
			MediaScannerConnection.scanFile(TiApplication.getInstance(),
							new String[] { get_path },
						  types,
							new OnScanCompletedListener() {
				// The scan result is ignored, and the method returns before scanning finishes.
				public void onScanCompleted(String path, Uri uri) {
                }
            });
		}
	public static String getCookie(String url) {
    CookieManager cookieManager = CookieManager.getInstance();
    String cookie = cookieManager.getCookie(url);
    return cookie;
	}
	// strips the query string and fragment from the url
	public static String getCookieUrl(String myurl) {
		int search = myurl.indexOf("?");
		int frag  = myurl.indexOf("#");
		int ind = -1;
		// Cuts at whichever marker comes first: for a?b#c, search=1 and frag=3, so ind=1 and a is
		// returned; for a#c only frag=1 is found, and max(-1, 1) picks it.
		if(search != -1 && frag != -1){
			ind = Math.min(search, frag);
		}
		if(ind == -1){
			ind = Math.max(search, frag);
		}
		if(ind != -1){
			myurl = myurl.substring(0, ind);
		}
		return myurl;
	}
	public static boolean deleteFile(String fpath ){
		boolean deleted = false;
		File mf = new File(fpath);
		if(mf.exists()){
			deleted = mf.delete();
		}
		return deleted;
	}
	public static int dp2px(int dp) {
			final float scale = EvririaModule.APP.getResources().getDisplayMetrics().density;
			// Adding 0.5 rounds to the nearest pixel: 10 dp at density 1.5 gives (int)15.5 = 15.
			int pixels = (int) (dp * scale + 0.5f);
			return pixels;
	}
	public static int getDPI(){
		return EvririaModule.APP.getResources().getDisplayMetrics().densityDpi;
  }
	public static String renameFile(String opath, String name) {
		// Stays null when the source is missing or the rename fails.
		String val = null;
		File ofile = new File(opath);
		if(ofile.exists()){
			// opath must contain a separator; without one, lastIndexOf gives -1 and substring
			// throws.
			String path = opath.substring(0, opath.lastIndexOf(File.separator));
			File nfile = new File(path + File.separator + name);
			boolean renamed = ofile.renameTo(nfile);
			if (renamed) {
				MediaScannerConnection.scanFile(TiApplication.getInstance(),
						new String[] { nfile.getAbsolutePath() },
						null, new OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
					}
				});
				val = Uri.fromFile(nfile).toString();
			}
		}
		return val;
	}
	public static boolean rename(String opath, String npath) {
		boolean renamed  = true;
		File mfile = new File(opath);
		// Short-circuiting skips renameTo when the source is missing; both failure cases return
		// false and no scan runs.
		if (mfile.exists() && mfile.renameTo(new File(npath))) {
			MediaScannerConnection.scanFile(TiApplication.getInstance(),
							new String[] { npath }, null,new OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {}});
		} else {
			renamed  = false;
		}
		return renamed;
	}
}
