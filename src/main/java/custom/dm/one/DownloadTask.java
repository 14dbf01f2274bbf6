/*
 * Runs one HTTP download. start reads options from the hash and passes it to DownloadHeader.
 * initCallback then takes the URL, length, resume flag and cookie, fires dmp_started, and launches
 * either several ranged Athread workers or one whole-file worker. A timer sums the workers' byte
 * counts each second and posts PROGRESS messages through DownloadManager.HANDLER. threads doubles
 * as the running flag: it is non-null while a run is active and null after stop. stop, threadDone
 * and the timer share the task's lock, so the list and bytesDownloaded change together.
 */
package custom.dm.one;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONObject;

public class DownloadTask{	
	static final int MAX_REDIRECT = 5;
	static final int MAX_RETRIES = 5;	
	static final long TIMER_DELAYS = 1000;
	static final int MISMATCHED_RETRIES = 10;
	static final long TIMER_MISMATCHED = 3000;
	static final int TIMER_ERR_RETRY = 3000;
	public static int BYTES_DEDUCT = 60*1024;
	public int no_of_threads = 4;
	public boolean integrity = false;
	public boolean forceResume = false;
	public boolean join_by_fch = true;
	public boolean priority_normal = true;
	public boolean download_by_chunks = true;
	public boolean first_check = true;
	boolean download_done = false;
	Timer timer = null;
	TimerTask timerTask = null;
	String headers_string = null;
	String cookie = null;
	HashMap<String,String> headers = null;
	String fpath = null;
	String taskId = null;
	String sd = null;
	String name = null;
	URL url = null;
	boolean rangeSupport = false;
	boolean canResume = false;
	/**
	 * -1 when the length is unknown. Only positive values are reported or used for percentages.
	 */
	long contentLength = -1;
	/**
	 * Bytes of workers that have already finished, moved here by threadDone so progress does not
	 * drop when a worker leaves the list.
	 */
	long bytesDownloaded = 0;
	List<Athread> threads = null;
	
	
	public DownloadTask(String _taskId) {
		this.taskId = _taskId;		
	}
	
	/**
	 * HttpURLConnection.getContentLength returns -1 when the length is unknown or exceeds
	 * Integer.MAX_VALUE, so the header is parsed as a long as a fallback. An absent or unparsable
	 * header yields -1.
	 */
	public static long getContentLength(HttpURLConnection conn){		
		long longValue;
		int icl = conn.getContentLength();
		if(icl != -1){
			longValue = icl;
		}else{
			String cl = conn.getHeaderField("content-length");
	        if(cl == null){
	        	cl = conn.getHeaderField("Content-Length");
	        } 
			longValue = -1;   
	        if(cl != null){
	              try {
	                    return Long.valueOf(cl.trim());
	              } catch (NumberFormatException e) {			
	            	  e.printStackTrace();
	              } 
	        }  
		}		
        return longValue;
	}
	
	  /**
	   * Example: 3725 gives h=1, m=(3725-3600)/60=2 and s=5, so the result is 1h2m5s. From 86400
	   * up only whole days are shown, so 90000 gives 1days.
	   */
	  public static String formatTime(long sec){
    	String val;
    	if(sec < 60){
    		val = sec+"s";
    	}else if(sec < 3600){
    		val = (sec/60)+"m"+(sec%60)+"s";
    	}else if(sec < 86400){
    		long h = sec/3600;    		
    		long m = (sec-(3600*h))/60;
    		long s = sec%60;
    		val = h+"h"+m+"m"+s+"s";
    	}else{
    		val = (sec/86400)+"days";
    	}
    	return val;
    }
	  

		/**
		 * Always starts in Kb and moves up a unit while the value exceeds 999, then rounds to two
		 * decimals. For example, 1,500,000 bytes is 1464.84 Kb, then 1.4305 Mb, shown as 1.43Mb.
		 */
		public static String toReadAble(long lnum) {
			float num;
			String units = "Kb";
			num = (float) lnum / 1024;
			if (num > 999) {
				units = "Mb";
				num = num / 1024;
				if (num > 999) {
					units = "Gb";
					num = num / 1024;
				}
			}
			num = (float) Math.round(num * 100) / 100;
			return (num + units);
		}
		
	
	/**
	 * Refuses to start when the task is no longer in the map or an earlier run still holds its
	 * thread list. It then fires dmp_warn with every reason joined into one string.
	 */
	private boolean canDownload(){
		// The map is gone once the manager was destroyed (stopAll(true)).
		final boolean known = DownloadManager.TASKMAP != null && DownloadManager.TASKMAP.containsKey(taskId);
		if(!known || threads != null){
			KrollDict kd = new KrollDict();
			kd.put("taskId", taskId);
			String error = "";
			if(!known){
				error+="::DownloadManager.TASKMAP does not contains the given task within it.";
			}	
			
			if(threads != null){
				error+="::Athother download threads already in running and so hence cannot afford to initiate a new one.";
			}
			kd.put("warn", error);
			DownloadManager.KM.fireEvent("dmp_warn", kd);		
			return false;
		}else{
			return true;
		}
	}
	
	
	public void startFire(){			
		KrollDict kd = new KrollDict();
		kd.put("name", name);
		kd.put("taskId", taskId);
		kd.put("url", url.toString());
		kd.put("canResume", canResume);
		// The length fields are null or NA when the server gave no positive length.
		kd.put("contentLength", contentLength > 0 ? String.valueOf(contentLength) : null);
		kd.put("contentLengthString", contentLength > 0 ? toReadAble(contentLength): "NA");		
		if(cookie != null){
			kd.put("cookie", true);
		}
		if(headers_string != null){
			kd.put("headers", headers_string);
		}
		DownloadManager.KM.fireEvent("dmp_started", kd);
	}
	
	
	public void multiThreadDownload(){
		File tempPath = new File(sd+"/"+taskId);
		if(!tempPath.exists()){
			tempPath.mkdirs();
		}	
		int _thread=0;
		long range;
		int remainder;
		// With the default 4 threads and 512 KiB chunks this threshold is 2,097,152 bytes. Smaller
		// files are cut into 512 KiB chunks instead of one part per thread.
		int min_size = (DownloadManager.MIN_CHUNK_SIZE*no_of_threads);
		int loop;
		if(contentLength < min_size){
			range = DownloadManager.MIN_CHUNK_SIZE;
			// Example: 1,200,000 bytes gives remainder 151,424 and 2 chunks, 0-524,287 and
			// 524,288-1,199,999.
			remainder = (int) (contentLength % range);
			loop = (int) Math.max(2, (contentLength / range));
		}else{			
			// Example: 10,000,003 bytes on 4 threads gives range 2,500,000 and remainder 3, so the
			// parts run from 0-2,499,999 up to 7,500,000-10,000,002.
			range = contentLength / no_of_threads;
			remainder = (int) contentLength % no_of_threads;
			loop = no_of_threads;
		}	
		long upperRange;
		long lowerRange;
		for(int k=0;k<loop;k++){	
			_thread = k+1;
			// Bounds are inclusive: part k covers k*range to (k+1)*range-1.
			upperRange = _thread*range;
			lowerRange = upperRange - range;
			upperRange = upperRange -  1;	
			// the last chunk always ends at the last byte of the content
			if(_thread == loop){
				upperRange += remainder;
				if(upperRange + 1 != contentLength){
					upperRange = contentLength - 1;
				}
			}
			Athread athread = new Athread(this, k, lowerRange, upperRange);
			threads.add(athread);
			athread.start();
		}
		
		Log.i("TOTAL THREADS====>", String.valueOf(threads.size()));		
	}
	
	
	
	
	public void initCallback(final URL _url, long _contentLength, boolean _canResume,final String _cookie){
		if(canDownload()){
			// The foreground service is requested only by the first task that starts.
			if(!DownloadManager.SERVICE_STARTED){
				DownloadManager.SERVICE_STARTED=true;
				Notify.startService();
			}
			// Reset so that restarting this task does not add counts from an earlier run.
			bytesDownloaded = 0;
			File sdPath = new File(sd);
			if(!sdPath.exists()){
				sdPath.mkdirs();
			}
			
			url = _url;
			contentLength = _contentLength;
			canResume = _canResume;
			cookie = _cookie;
			
			// Fired before any worker starts, with the values just stored.
			startFire();
			threads = new ArrayList<Athread>();
			// Without resume support, a single worker is given -1 bounds instead of a byte range.
			if(canResume){
				multiThreadDownload();
			}else{
				Athread athread = new Athread(this, 0, -1, -1);
				threads.add(athread);
				athread.start();
			}
			download_done = false;
			timer = new Timer();
			timerTask = new TimerTask(){
				// Total at the previous tick. Because the timer runs every 1000 ms, the difference
				// to the current total is the per-second speed.
				long oldValue = 0;
				@Override
				public void run() {
					// The task's lock keeps stop, threadDone and a switch to parts from changing
					// the list, or moving a worker's bytes into bytesDownloaded, during the sum.
					synchronized(DownloadTask.this){
					if(threads != null && !download_done){	
	    	    		long _bytesDownloaded = 0;
	    	    		for(Athread athread : threads){
	    	    			_bytesDownloaded += athread.bytesDownloaded;
	    	    		}
	    	    		_bytesDownloaded += bytesDownloaded;
	    	    		Message msg;
	    	    		Bundle bundle = new Bundle();
	    	    		bundle.putString("taskId", taskId);
	    	    		String speed = "0Kb/s";
	    	    		long dls = 0;
	    	    		if(oldValue > 0){
	    	    			dls = _bytesDownloaded - oldValue;
	    	    			if(dls > 0){
	    	    				speed = toReadAble(dls)+"/s";
	    	    			}
	    	    		}
	    	    		bundle.putString("speed", speed);
	    	    		oldValue = _bytesDownloaded;
	    	    		int perc=0;
	    	    		if(contentLength > 0 && _bytesDownloaded > 0){
	    	    			// Example: with contentLength 10,240,000, a previous total of
	    	    			// 1,000,000 and a current total of 1,512,000, dls is 512,000. Speed is
	    	    			// then 500.0Kb/s, perc rounds 14.77 to 15, and the time left is
	    	    			// 8,728,000/512,000 = 17s.
	    	    			perc = Math.round((float) _bytesDownloaded / contentLength * 100);
		    	    		if(dls > 0){
		    	    			long secs =  (contentLength - _bytesDownloaded) / dls;    	    			
		    	    			String tr = formatTime(secs);
		    	    			if(tr != null){
		    	    				bundle.putString("tr", tr);
		    	    			}
		    	    		}	
	    	    		}
		    	    	// Capped at 100 so the event never shows more than complete.
		    	    	if(perc > 100){
		    	    		perc = 100;
		    	    	}	    	    		
	    	    		bundle.putInt("perc", perc);
	    	    		bundle.putString("bytesDownloaded", String.valueOf(oldValue));
	    	    		bundle.putString("bytesDownloadedString", toReadAble(oldValue));    	    		 
	    	    		msg = DownloadManager.HANDLER.obtainMessage(DownloadManager.PROGRESS);
	    	    		msg.setData(bundle);
	    	    		msg.sendToTarget();
	    	    	}else{
	    	    		Log.i("=======>", "No threads found or download is done......");
	    	    		// Once the run is stopped or done, the timer stops the task, which also
	    	    		// cancels this timer.
	    	    		stop(null,null);
	    	    	}
					}
				}
				
			};
			// The first tick comes after one second, then one every second.
			timer.scheduleAtFixedRate(timerTask, TIMER_DELAYS,TIMER_DELAYS);			
		}
		
	}
	
	
	/**
	 * Options come from the nested dms map, which must be present. Missing keys keep the field
	 * defaults, such as 4 threads. Headers are kept as a JSON string for the dmp_started event.
	 */
	public void start(HashMap<String,Object> hash){	
			
			
			sd = String.valueOf(hash.get("sd"));
			name = String.valueOf(hash.get("name"));
			headers = (HashMap<String,String>) hash.get("headers");
			if(headers != null){
				JSONObject map = new JSONObject(headers);				
				headers_string = map.toString();
			}
			HashMap<String,Object> dms = (HashMap<String,Object>) hash.get("dms");
			if(dms.containsKey("threads")){
				no_of_threads = (Integer) dms.get("threads");
			}
			if(dms.containsKey("forceResume")){
				forceResume = (Boolean) dms.get("forceResume");
			}
			if(dms.containsKey("join_by_fch")){
				join_by_fch = (Boolean) dms.get("join_by_fch");
			}
			if(dms.containsKey("priority_normal")){
				priority_normal = (Boolean) dms.get("priority_normal");
			}
			if(dms.containsKey("download_by_chunks")){
				download_by_chunks = (Boolean) dms.get("download_by_chunks");
			}
			if(dms.containsKey("integrity")){
				integrity = (Boolean) dms.get("integrity");
			}
			if(dms.containsKey("first_check")){
				first_check = (Boolean) dms.get("first_check");
			}
			Log.i("integrity===>", String.valueOf(integrity));			
			// All the fields above are set before the hash is handed to DownloadHeader.
			new DownloadHeader(this).execute(hash);
	}


	/**
	 * Shares a lock with threadDone. Setting threads to null makes the timer and
	 * canDownload treat the task as stopped. The event "which" is fired only when given.
	 */
	public synchronized void stop(String which,KrollDict kd){	
		if(threads != null){
			for(Athread athread: threads){
				athread._interrupt();
			}
			threads.clear();
			threads = null;
		}
		if(timerTask!=null){
			// cancel returns false when the task has already run or been cancelled. The field is
			// cleared only when the cancel succeeds.
			boolean cancelled = timerTask.cancel();
			if(cancelled){
				timerTask = null;
			}
		}		
		if(timer != null){
			// purge drops cancelled tasks from the timer's queue after cancel.
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if(which!=null){
			DownloadManager.KM.fireEvent(which, kd);
		}
	}


	/**
	 * Moves the finished worker's bytes into bytesDownloaded and removes the worker from the list.
	 * Returns how many workers remain, or -1 when the task was already stopped.
	 */
	public synchronized int threadDone(Athread ath) {
		if(threads == null){
			return -1;
		}else{
			bytesDownloaded += ath.bytesDownloaded;
			threads.remove(ath);	
			int size = threads.size();			
			Log.i("========task removed======>", "================>"+size);
			return size;
		}
		
	}   
	
	
	
	
}
