/*
 * Connects download tasks to a Kroll module. start builds one main-thread Handler, then looks up
 * or creates the DownloadTask for the given taskId in a static map and starts it. Code that
 * reports progress posts Messages whose what is one of the codes below and whose Bundle carries
 * taskId and data. The handler turns each one into a KrollDict and fires the matching dmp_ event.
 * The fields are static and shared by all tasks, so the manager must be constructed before any
 * task reports.
 */
package custom.dm.one;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;

public class DownloadManager {
	
	/**
	 * Set by a task when it first starts the foreground service, so that only one start is
	 * requested.
	 */
	static boolean SERVICE_STARTED = false;
	static boolean DESTROYED = true;
	public static int RESUME_TEST_UPPER_RANGE = 0;
	public static String USER_AGENT = null;
	public static Handler HANDLER=null;
	public static int MIN_CHUNK_SIZE = 512 * 1024;
	static final int STARTED = 1;
	static final int PROGRESS = 2;
	static final int ERROR = 3;
	static final int WARN = 4;	
	static final int BUILDING = 5;
	static final int FINISHED = 6;
	static final int ERRFPATH = 7;
	public static KrollModule KM=null;
	public static int FILE_JOIN_SIZE = 50 * 1024 * 1024;
	public static HashMap<String,DownloadTask> TASKMAP = null;
	int taskCounter = 0;
	/**
	 * Each construction replaces the task map and drops any tasks held by an earlier instance.
	 */
	public DownloadManager(KrollModule km){		
		DESTROYED = false;
		KM = km;
		TASKMAP = new HashMap<String,DownloadTask>();
	}
	public void start(HashMap<String,Object> hash){
		
				// Built once, on the main looper, so events fire on the main thread whichever
				// thread sent the message.
				if(HANDLER==null){
					HANDLER = new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
							Bundle bundle = msg.getData();
							KrollDict kd = new KrollDict();									
							// Every event carries taskId and the numeric code. STARTED fires
							// nothing here, because tasks fire dmp_started themselves.
							kd.put("taskId",bundle.getString("taskId"));
							kd.put("code",msg.what);
							switch(msg.what){
								case STARTED:
									//	do nothing here for now
									break;
								case PROGRESS:
									kd.put("bytesDownloadedString",bundle.getString("bytesDownloadedString"));
									kd.put("bytesDownloaded",bundle.getString("bytesDownloaded"));
									kd.put("speed",bundle.getString("speed"));
									kd.put("perc",bundle.getInt("perc"));
									kd.put("tr",bundle.getString("tr"));
									KM.fireEvent("dmp_progress", kd);
									break;
								case BUILDING:
									KM.fireEvent("dmp_building", kd);
									break;
								case ERROR:
									if(bundle.containsKey("mismatched")){
										kd.put("mismatched", true);
									}
									kd.put("error",bundle.getString("data"));
									KM.fireEvent("dmp_error", kd);
									break;
								case WARN:
									kd.put("warn",bundle.getString("data"));
									KM.fireEvent("dmp_warn", kd);
									break;
							case FINISHED:
								String fpath = bundle.getString("data");
								String upath = Uri.fromFile(new File(fpath)).toString();
								kd.put("fpath", fpath);
								kd.put("upath", upath);
								KM.fireEvent("dmp_finished", kd);
								break;
							case ERRFPATH:
								kd.put("errfpath", bundle.getString("data"));
								KM.fireEvent("dmp_errfpath", kd);
								break;
									
							}
						}
						
					};
				
				
				}
				
				String taskId = String.valueOf(hash.get("taskId"));
				// A known taskId reuses its task, so a second start on the same id restarts that
				// task rather than adding one. After stopAll(true) a new map is begun.
				if(TASKMAP == null) TASKMAP = new HashMap<String,DownloadTask>();
				DownloadTask task = TASKMAP.get(taskId);
				if(task == null){
					task = new DownloadTask(taskId);
					TASKMAP.put(taskId, task);
				}
				task.start(hash);
	}
	
	
	public void stop(String taskId,String sdURI, String fpath){
		boolean removeDir = false;
		
		// A non-null sdURI means a full cancel: the task leaves the map and its part folder
		// sdURI/taskId is deleted. With null the task stays mapped, so a later start on the same
		// id reuses the same object.
		if(sdURI != null){
			removeDir = true; 
		}
		
		if(TASKMAP!=null && TASKMAP.containsKey(taskId)){
			DownloadTask task = TASKMAP.get(taskId);
			if(removeDir){
				TASKMAP.remove(taskId);
			}
			task.stop(null,null);
		}
		
		if(removeDir){
			Utility.delDL(sdURI+"/"+taskId);
		}
		
		// Removes the file's media entry and the file itself on a background thread.
		if(fpath != null){
			Mediastore.asyncDelete(fpath);
		}
		
	}
	
	
	public void stopAll(boolean destroy){
		if(TASKMAP != null){
			for (Map.Entry<String, DownloadTask> entry : TASKMAP.entrySet()) {		
				DownloadTask task = entry.getValue();
				task.stop(null,null);
			}
			// With destroy the map is dropped, so canDownload refuses every existing task until
			// start makes a new map.
			if(destroy){
				TASKMAP.clear();
				TASKMAP = null;
			}
		}
		// The foreground service is stopped even when no map exists.
		Notify.stopService();
	}


}
