/* Stand-in for the Titanium SDK (the host that loads this app; no registry serves it): only what the app calls. */
package org.appcelerator.titanium.util;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.appcelerator.titanium.TiApplication;

public class TiUIHelper
{
	/** Shows an alert with one OK button on the current activity. */
	public static void doOkDialog(String title, String message, DialogInterface.OnClickListener listener)
	{
		new AlertDialog.Builder(TiApplication.getInstance().getCurrentActivity())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setCancelable(false)
			.show();
	}
}
