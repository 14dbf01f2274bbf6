package custom.dm.one;

import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;

/*
 * This class downloads one byte range of a resume capable download task; when the last
 * thread is done, the temp files of all ranges are passed to the join functions to be joined into one file.
 * It also handles simple non resume capable download, usefull for downloading dynamic files
 * whose size is not determinable
 * 
 * */
public class Athread extends Thread {
	
	DownloadTask task = null;
	boolean stop_now = false;
	String dl_spath = null;
	long bytesDownloaded = 0;
	int error_retries=-1;
	private long lowerBytes;
	private long upperBytes;
	
	public Athread(DownloadTask _task, int val, long _lowerBytes, long _upperBytes) {
			this.task = _task;
			this.stop_now = false;
			this.dl_spath=null;
			this.error_retries = -1;
			this.lowerBytes = _lowerBytes;
			this.upperBytes = _upperBytes;
			this.bytesDownloaded = 0;
		
	}
		
	public void _interrupt(){
		// The flag is set before interrupting, so loops that check stop_now end even if the
		// interrupt is swallowed.
		stop_now = true;
		this.interrupt();
	}
	

	public String getTempPath(long lb, long ub){
		// The name format "lower-upper.phela", e.g. "0-1023.phela", is parsed by finishing(), so
		// both must change together.
		return task.sd+"/"+task.taskId+"/"+lb+"-"+ub+".phela";
	}
	
	public void sendMessage(int what, String data){
		// Once DownloadManager.DESTROYED is set, messages are dropped, not queued.
		if(!DownloadManager.DESTROYED){
			Message message = DownloadManager.HANDLER.obtainMessage(what);
	        Bundle bundle = new Bundle();
	        bundle.putString("taskId", task.taskId);
	        bundle.putString("data", data);
	        // Receivers can tell a chunk mismatch from other errors by this flag.
	        if(data != null && data.endsWith(Chunks.CHUNKS_MISMATCHED)){
	        	bundle.putBoolean("mismatched", true);
	        }
	        message.setData(bundle);
	      	message.sendToTarget();
		}
	}
	
	
	/*
	 * This method appends all the temp files into the actual destination file eg: sd/movie.mp4
	 * */
	public String joinFilesByStream( File[] files, String sd, final String fileName )
	  {	
		FileOutputStream fos = null;
		FileInputStream fis = null;
		String error = null;

		File finalFile = Utility.getFile(sd, fileName);
		// fpath is set before joining, so it names the destination even when the join fails.
		task.fpath = finalFile.getPath();
		int len;	
	    try {
	      // This opens in append mode, so bytes already in the destination file stay ahead of the
	      // joined parts.
	      fos = new FileOutputStream(finalFile, true );

	      for (File f : files)
	      {
	        byte[] buf = new byte[16 * 1024];
	        fis = new FileInputStream( f );
	        while ( ( len =  fis.read( buf ) ) > 0 )
	          fos.write( buf, 0, len );
	        f.delete();
	        fis.close();
	        fis = null;
	      }

	    }
	    catch ( FileNotFoundException fnfe )
	    {
	    	error = "FileNotFoundException ATHREAD _JOINFILES";
	    	fnfe.printStackTrace();
	    }
	    catch ( IOException ioe )
	    {
	    	error = "IOException ATHREAD _JOINFILES";
	      ioe.printStackTrace();
	    }
	    finally
	    {
	      if ( fos != null )
		      {
		        try
		        {
		        	 fos.flush();
		        	 fos.close();
		        }
		        catch ( IOException ioe )
		        {
		        	error = "IOException ATHREAD _JOINFILES - out flusdh and close";
		          ioe.printStackTrace();
		        }
		      }
	      
	      	 if ( fis != null )
		      {
		        try
		        {
		          fis.close();
		        }
		        catch ( IOException ioe )
		        {
		        	error = "IOException ATHREAD _JOINFILES - in close";
		          ioe.printStackTrace();
		        }
		      }
	    }
	    return error;
	  }
	
	
	public String joinFiles( File[] files, String sd, final String fileName )
	  {	
		FileOutputStream fos = null;
		FileChannel destinationChannel = null;
		FileInputStream fis = null;
		FileChannel sourceChannel = null;
		File finalFile;
		String error = null;
		finalFile = Utility.getFile(sd, fileName);
		task.fpath = finalFile.getPath();
	    try {
	    	fos = new FileOutputStream(finalFile,true);
	    	destinationChannel = fos.getChannel();

	        for (File f : files)
	        {
	        	fis = new FileInputStream( f );
	        	sourceChannel = fis.getChannel();
	        	long tsize = sourceChannel.size();
	        	long curChunkSize = Math.min(DownloadManager.FILE_JOIN_SIZE, tsize);
	        	//transfer block by block until nothing more is transferred
	        	for (long position = 0; destinationChannel.transferFrom(sourceChannel, position, curChunkSize) > 0; position += curChunkSize) {
	        	}
	        	sourceChannel.force(true);
	        	sourceChannel.close();
	        	sourceChannel = null;
	        	fis.close();
	        	fis = null;
	        	// Each part is deleted only after it is copied, so a failure midway leaves the
	        	// remaining parts on disk.
	        	f.delete();
	        }

	    }
	    catch ( FileNotFoundException fe )
	    {
	    	error = "FileNotFoundException ATHREAD JOINFILES";
	    	fe.printStackTrace();
	    }
	    catch ( IOException ioe )
	    {
	    	error = "IOException @[ATHREAD JOINFILES] - Please ensure you have enough free storage space available. Eg:- for a 1GB size file downloads ,"
	    			+ " you need a minimum free space of 1.5GB available";
	    	ioe.printStackTrace();
	    }
	    finally
	    {
	      if ( destinationChannel != null )
	      {
	        try
	        {
	        	destinationChannel.close();
	        }
	        catch ( IOException ioe )
	        {
	        	String _error = "IOException ATHREAD JOINFILES - targetChannel Closing";
	        	// Close errors are appended with "<=>", so an earlier copy error is kept.
	        	error = (error != null)?error + "<=>" +  _error : _error;
	          ioe.printStackTrace();
	        }
	      }
	      
	      if ( fos != null )
	      {
	        try
	        {
	        	fos.close();
	        }
	        catch ( IOException ioe )
	        {
	        	String _error = "IOException ATHREAD JOINFILES - FileOutputStream Closing";
	        	error = (error != null)?error + "<=>" +  _error : _error;
	          ioe.printStackTrace();
	        }
	      }
	      
	      if ( sourceChannel != null )
	      {
	        try
	        {
	        	sourceChannel.close();
	        }
	        catch ( IOException ioe )
	        {
	        	String _error = "IOException ATHREAD JOINFILES - sourceChannel Closing";
	        	error = (error != null)?error + "<=>" +  _error : _error;
	          ioe.printStackTrace();
	        }
	      }
	      
	      
	      if ( fis != null )
	      {
	        try
	        {
	        	fis.close();
	        }
	        catch ( IOException ioe )
	        {
	        	String _error = "IOException ATHREAD JOINFILES - FileInputStream Closing";
	        	error = (error != null)?error + "<=>" +  _error : _error;
	        	ioe.printStackTrace();
	        }
	      }
	      
	      

	    }
	    return error;
	  }
	
	
	
	
	private String finishing(){
		String error = null;
		File dir  = new File(task.sd+"/"+task.taskId);
		if(dir.exists()){
			File[] files = dir.listFiles(new FilenameFilter(){
				public boolean accept(File dir,String file){
					return file.endsWith(".phela");
				}
			});
			
			//now arrange the files in ascending order of their actual position in actual file so you can extract them in the same order in which they are in their orriginal file
			if(files != null && files.length > 0){
				// This sorts numerically by the lower byte bound before the dash, so "1000-..."
				// comes after "999-...".
				Arrays.sort(files, new Comparator<File>() {
	                  public int compare(File f1, File f2) {
	                	  String[] _f1 = f1.getName().split("-");
	                	  String[] _f2 = f2.getName().split("-");
	                	  long f1Pos = Long.parseLong(_f1[0]);
	                	  long f2Pos = Long.parseLong(_f2[0]);
	                     return Long.compare(f1Pos, f2Pos);
	                  } 
	              });
				//joins temp files and retuns error or null if none;
				//if all went well, we delete the temp download dir
				
				error = (task.join_by_fch)?joinFiles(files, task.sd, task.name):joinFilesByStream(files, task.sd,task.name);
				if(error == null){
					// This delete only succeeds once the directory is empty, which depends on
					// every part having been deleted during the join.
					dir.delete();
				}
			}else{
				error = "ATHREAD FINISHING - Temp directory contains no downloaded files";
			}
		}else{
			error = "ATHREAD FINISHING - Temp directory downloads not found";
		}
		return error;
	}
	
	private void delDL(){
		if(dl_spath != null){
			File dfile = new File(dl_spath);
			if(dfile.exists())
				dfile.delete();
		}
	}
	
	
	@Override
	public void run(){
		String dl_error = null;
		
		//lower the thread priority unless normal priority was requested
		if(!task.priority_normal){
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		}
		error_retries = -1;
		//check if is should resume
		if(!task.canResume){

			do{
				bytesDownloaded=0;
				//handle non resume capable download
				dl_error = Nonresume.download( this.task, this);
				if(dl_error == null)
					break;
				// A resumable download switches the task to the multithreaded path and returns
				// without sending an error or completion message, unless the task was stopped
				// during the probe (its list is gone then).
				if(dl_error.equals("canResume") && !stop_now){  //the download turned out to be resume capable
					synchronized(task){ // the progress timer reads the list under this lock
					task.threads.get(0)._interrupt(); //interrupt the first thread
					task.threads.remove(0);  //remove it from the list
					task.canResume = true;
					task.startFire(); 	//fire that this task should resume
					task.multiThreadDownload(); //call the multithreaded download process from downlaod task
					}
					return;		//exit from this method
				}
				// The partial file is removed before each retry, so every attempt starts from
				// zero.
				delDL();
				try {
					Thread.sleep(DownloadTask.TIMER_ERR_RETRY);
				} catch (InterruptedException ie) {
					stop_now = true;
					dl_error+=":Thread InterruptedException NON-RESUME DOWNLOAD PROCESS";
					break;
				}
			}while(!stop_now && ++error_retries < DownloadTask.MAX_RETRIES);

		}else{
			Chunks chns = new Chunks(this.task, this);
			dl_error = chns.init(lowerBytes, upperBytes);
		}
		
		int ind = -1;
		
		if(dl_error != null){  //fires that some error occured while downloading this file
			// An error in any one range stops the whole task.
			task.stop(null, null);
			if(!task.canResume)
				delDL();
			sendMessage(DownloadManager.ERROR, dl_error);
		}else{
			ind = task.threadDone(this);
			// The completion path runs only when threadDone returns 0 for this thread.
			if(ind == 0){
				task.download_done = true;
				task.stop(null, null);
				if(!task.canResume){
					Utility.mediaScanner(task.fpath);
					sendMessage(DownloadManager.FINISHED, task.fpath); //post download complete
				}else{
					// BUILDING goes out before joining, then either ERROR with the join error or
					// FINISHED with the final path.
					sendMessage(DownloadManager.BUILDING, null);  //post finished dowloading
					String fn_error = finishing();
					if(fn_error != null){
						sendMessage(DownloadManager.ERROR, fn_error);
					}else{
						Utility.mediaScanner(task.fpath);
						sendMessage(DownloadManager.FINISHED, task.fpath); //post download complete
					}
				}
			}
		}
	}
}
