/*
 * Exposes a script-callable module that sets shared download settings on DownloadManager and
 * DownloadTask, passes start and stop requests to one DownloadManager, and shuts it down when the
 * activity is destroyed. dmInit must run before dmStart, dmStop or dmStopAll, because each of
 * those does nothing while dm is null. dmInit also publishes this instance in CM so other classes
 * can fire events through it. The size setters take kilobytes or megabytes and store bytes in
 * static fields, so a change affects every download that reads them afterwards.
 */
package custom.dm.one;

import android.app.Activity;
import android.net.Uri;

import java.util.HashMap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;

@Kroll.module(name="Customdm1", id="custom.dm.one")
public class Customdm1Module extends KrollModule
{
	// Standard Debugging variables
	private static final String LCAT = "CustomdmModule";
	private static final boolean DBG = TiConfig.LOGD;
	
	/**
	 * Static, so onAppCreate can store the application before any module instance exists.
	 */
	static TiApplication APP = null;
	
	public static Customdm1Module CM = null;

	/**
	 * Created lazily by dmInit; the start and stop methods skip silently while it is still null.
	 */
	DownloadManager dm = null;
	
	public static void onAppCreate(TiApplication app)
	{
		APP = app;
		Log.d(LCAT, "inside onAppCreate");
	}
	
	public Customdm1Module()
	{
		super();
	}
	
	/**
	 * Clears DESTROYED so Downact forwards intents again, and builds the manager only on the first
	 * call; later calls keep the existing instance.
	 */
	public void dmInit()
	{
		DownloadManager.DESTROYED = false;
		CM = Customdm1Module.this;
		
		if (dm == null) dm = new DownloadManager(Customdm1Module.this);
	}

	/**
	 * Logs an argument's structure recursively, adding one dot per nesting level; for example, an
	 * array holding one string logs "Array with 1 entries", "Index[0]", then ".String = ..." with
	 * the value.
	 */
	@SuppressWarnings("rawtypes")
	private void analyzeArgument(String prefix, Object arg)
	{
		if (arg == null)
		{
			Log.i(LCAT, prefix + "NULL");
		}
		else if (arg.getClass().isArray()) {
			// We have an array; print it out element by element
			Object[] objArray = (Object[]) arg;
			Log.i(LCAT, prefix + "Array with " + objArray.length + " entries");
			int count = 0;
			for (Object obj : objArray) {
				Log.i(LCAT, prefix + "Index[" + count + "]");
				analyzeArgument(prefix + ".", obj);
				count++;
			}
		} else if (arg instanceof HashMap) {
			// We have a Map (Dictionary), loop the key value pairs
			HashMap myMap = (HashMap) arg;
			Log.i(LCAT, prefix + "Dictionary with " + myMap.size()
					+ " entries");
			Object[] keys = myMap.keySet().toArray();
			for (Object key : keys) {
				Log.i(LCAT, prefix + "Key[" + key.toString() + "]");
				analyzeArgument(prefix + ".", myMap.get(key));
			}
		} else if (arg instanceof String) {
			// A string
			Log.i(LCAT, prefix + "String = " + arg);
		} else if (arg instanceof Number) {
			// Some kind of number
			Log.i(LCAT, prefix + "Number = " + arg);
		} else if (arg instanceof Boolean) {
			// Boolean
			Log.i(LCAT, prefix + "Boolean = " + arg);
		} else {
			Log.i(LCAT, prefix + "Unknown class "
					+ arg.getClass().getSimpleName());
		}
	}
	
	@Kroll.method
	public Object[]getDmData(Object[] dms)
	{
		return Utility.getDmData(dms);
	}
    
    @Kroll.method
    public String getFileName(String url)
    {
    	return Uri.parse(url).getLastPathSegment();
    }
    
    @Kroll.method
    public void setMinChunks(int chunks)
    {
    	// Kilobytes to bytes: 64 becomes 65536.
    	DownloadManager.MIN_CHUNK_SIZE = chunks*1024;
    }
    
    @Kroll.method
    public void setFileJoinSize(int file_join_size)
    {
    	// Megabytes to bytes: 5 becomes 5242880.
    	DownloadManager.FILE_JOIN_SIZE = file_join_size*1024*1024;
    }
    
    @Kroll.method
    public String toReadAble(String num)
    {
    	// The string must be a decimal number; anything else makes Long.valueOf throw
    	// NumberFormatException.
    	return DownloadTask.toReadAble(Long.valueOf(num));
    }
    
    @Kroll.method
    public void setBytesDeduct(int bytes_deduct)
    {
    	// Kilobytes to bytes, as in setMinChunks.
    	DownloadTask.BYTES_DEDUCT = bytes_deduct*1024;
    }
    
    @Kroll.method
    public void dmStart(String taskId,String url,String sd,String name,boolean setCookie,HashMap headers,HashMap dms)
    {
    	// Packs the arguments into the map that DownloadManager.start reads.
    	HashMap<String,Object>hash = new HashMap<String,Object>();
    	sd = Uri.parse(sd).getPath();
    	// A missing name falls back to the URL's last segment, and to "Unknown" if that is null
    	// too.
    	name = name == null ? Uri.parse(url).getLastPathSegment() : name;
    	
    	hash.put("taskId", taskId);
    	hash.put("url", url);
    	hash.put("sd", sd);
    	hash.put("name", name == null ? "Unknown" : name);
    	hash.put("setCookie", setCookie);
    	
    	// When headers is null the key is left out entirely, not stored with a null value.
    	if (headers != null)
    	{
    		hash.put("headers", headers);
    	}
    	
    	hash.put("dms", dms);
    
    	if (dm != null) dm.start(hash);
    }
    
    @Kroll.method
    public void dmStop(String taskId,String SD,String fpath)
    {
    	if (dm != null) dm.stop(taskId,SD,fpath);
    }

    @Kroll.method
    public void dmStopAll() 
    {
    	if (dm != null) dm.stopAll(false);
    }
    
    @Kroll.method
    public void dlComplete(String title)
    {
    	Notify.dlComplete(title);
    }
    
    @Kroll.method
    public void asyncDelete(String fpath)
    {
    	Mediastore.asyncDelete(fpath);
    }
    
    @Kroll.method
    public void setDmUa(String ua)
    {
    	DownloadManager.USER_AGENT = ua;
    }
    
    @Kroll.method
    public void resumeTestUpperRange(int num)
    {
    	DownloadManager.RESUME_TEST_UPPER_RANGE = num;
    }
    
    @Override
    public void onDestroy(Activity activity)
    {
    	// Set before shutdown so Downact stops firing events at this module.
    	DownloadManager.DESTROYED = true;
        super.onDestroy(activity); 
        if (dm != null) dm.stopAll(true);
                
        // Stops the notification service, then removes the ongoing notification.
        Notify.stopService();
        Notify.notiCancel(Notify.NOTI_ID);
    }
   
}
