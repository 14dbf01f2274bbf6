/*
 * Maps the names storage, location and telephone, matched case-insensitively, to Android runtime
 * permissions for checking and requesting. Below Android M every check counts as granted. APP is
 * copied from EvririaModule when this class is initialised.
 */
package evriria.lee;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBaseActivity;

public class Perm{
	static TiApplication APP = EvririaModule.APP;
   public static boolean permGranted() {
     // True only before M, where permissions are granted at install time.
     return  Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	}
	public static boolean hasPermission(String perm_str) {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String perm = null;
      if(perm_str.equalsIgnoreCase("storage")){
				perm = android.Manifest.permission.READ_EXTERNAL_STORAGE;
			}
			if(perm_str.equalsIgnoreCase("location")){
				perm = android.Manifest.permission.ACCESS_FINE_LOCATION;
			}
			if(perm_str.equalsIgnoreCase("telephone")){
				perm = android.Manifest.permission.READ_PHONE_STATE;
			}
			Activity currentActivity = APP.getCurrentActivity();
			// An unrecognised name leaves perm null, so the check reports false on M and later.
			if (perm == null || currentActivity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		return granted;
	}
	public static void requestPermissions(String perm_str, KrollFunction permCallback, KrollObject ko) {
		String[] perm = null;
		int code = 0;
		if(perm_str.equalsIgnoreCase("storage")){
			perm = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE};
			code = 103;
		}

		if(perm_str.equalsIgnoreCase("location")){
			perm = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
			code = 104;
		}
		if(perm_str.equalsIgnoreCase("telephone")){
			perm = new String[]{android.Manifest.permission.READ_PHONE_STATE};
			code = 102;
		}
		// Unknown names do nothing, so the callback is never registered or called.
		if (perm != null) {
			// Registered before the request so that the result for this code finds its callback;
			// each name has its own code.
			TiBaseActivity.registerPermissionRequestCallback(code, permCallback, ko);
			TiApplication.getInstance().getCurrentActivity().requestPermissions(perm, code); 
		}
	}
}
