/* Stand-in for the Titanium SDK (the host that loads this app; no registry serves it): only what the app calls. */
package org.appcelerator.titanium;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;

public class TiBaseActivity extends Activity
{
	private static final Map<Integer, Object[]> permissionCallbacks = new HashMap<>();

	public static void registerPermissionRequestCallback(Integer requestCode, KrollFunction callback, KrollObject context)
	{
		if (callback != null) {
			permissionCallbacks.put(requestCode, new Object[] { callback, context });
		}
	}

	/** Hands the finished request to the callback registered for its code: success when all were granted. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		Object[] entry = permissionCallbacks.remove(requestCode);
		if (entry == null) {
			return;
		}
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		KrollDict event = new KrollDict();
		event.put("success", granted);
		event.put("requestCode", requestCode);
		((KrollFunction) entry[0]).call((KrollObject) entry[1], event);
	}
}
