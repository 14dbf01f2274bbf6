/*
 * Receives an incoming link and, unless the manager has been destroyed, passes its data string to
 * the module as an "intent_dl" event. It then launches the app's main activity with the same data
 * in an extra and finishes at once. CM must already be set by dmInit.
 */
package custom.dm.one;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;

public class Downact extends Activity
{
@Override
public void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
   
	Intent _intent = getIntent();
    String data = _intent.getDataString();
    
    if (!DownloadManager.DESTROYED)
    {
    	KrollDict kd = new KrollDict();
    	kd.put("data",data);
    	Customdm1Module.CM.fireEvent("intent_dl",kd);
    }
   
	Intent intent = TiApplication.getInstance().getPackageManager()
			.getLaunchIntentForPackage(TiApplication.getInstance().getPackageName());

	if (intent != null) 
	{
		intent.putExtra("phelaextra", data);
		startActivity(intent);  
	} 
	
	finish();
}
}
