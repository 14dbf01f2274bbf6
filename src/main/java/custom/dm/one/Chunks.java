package custom.dm.one;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads one byte range of a task into its own temp file. It resumes from the file's current
 * length and fetches in steps of DownloadManager.MIN_CHUNK_SIZE bytes.
 */
public class Chunks
{  
  public static String CHUNKS_MISMATCHED = "Internal File Mismatched.";

  DownloadTask task = null;
  Athread athread = null;

  boolean first_check = false; 
  boolean temp_test = false; 
  int temp_count = -1; 

  public Chunks(final DownloadTask _task,final Athread _thread)
  {
    first_check = false; 
    task = _task;
    athread = _thread;
  }

  /**
   * Download Process to download chunk for background threads;
   * @param RandomAccessFile object;
   * @return String description of Error if a download is successful with out error description
   * object will be null other wise, it may or may not be null. 
   * */	
  private String download(long lbytes, long ubytes, RandomAccessFile fileOut)
  {     
    String error = null;
    HttpURLConnection connection = null;
    InputStream inputStream = null;

    try 
    {
      connection = (HttpURLConnection) task.url.openConnection();
      connection.setReadTimeout(20000);
      connection.setConnectTimeout(20000);
      connection.setRequestMethod("GET");
      byte carr[] = null;
      if (task.integrity || first_check)
      {
        // keep the last byte already on disk to compare it with the byte at lbytes-1 from the server
        final long flen = fileOut.length();
        if (flen > 0)
        {
          carr = new byte[2];
          fileOut.seek(flen-1);
          fileOut.read(carr,0,1);
        }
      }
      // When a stored byte exists the request starts one byte early, so the first byte received
      // can be compared with the last byte on disk. For example, lbytes 5000 requests
      // bytes=4999-ubytes.
      final String range = "bytes=" + ( carr != null ? lbytes-1 : lbytes) + "-" + ubytes;
      connection.addRequestProperty("range", range);
      if (DownloadManager.USER_AGENT != null) connection.addRequestProperty("user-agent", DownloadManager.USER_AGENT);
      if (task.cookie != null) connection.addRequestProperty("cookie", task.cookie);
      if (task.headers != null)
      {  
        for(Map.Entry<String, String> entry : task.headers.entrySet())
        { 
          final String key = entry.getKey(), value = entry.getValue();
          connection.addRequestProperty( key.toLowerCase(), value);
        }
      }
      connection.connect();
      inputStream = connection.getInputStream();
      if (carr != null)
      {
        // This consumes the overlap byte. The earlier read at flen-1 left the file pointer at
        // flen, so writing continues right after the existing data.
        inputStream.read(carr,1,1);//reading the byte at lbytes-1 to compare it with the one on disk
        if (carr[0] != carr[1]) return (error = CHUNKS_MISMATCHED);
      }


      final byte[] data = new byte[5120];
      int count = -1; 

      while (!athread.stop_now)
      {
        count = inputStream.read(data);
        // read returns -1 at end of stream. A count of 0 also ends the loop.
        if (count <= 0) break;
        
        athread.bytesDownloaded = athread.bytesDownloaded + count;
        fileOut.write(data,0,count); 
      }

      
      // A stop is reported as an error so the retry loop and init do not move on to the next
      // chunk.
      if (athread.stop_now) error = "CHUNKS DOWNLOAD - thread interrupted at while loop";

      if (first_check) 
      {
        Log.i("=============================>","===first check ended=====>");
        first_check = false;
        fileOut.seek(fileOut.length());
      }
    }
    catch (ProtocolException pe) 
    {
      error = "ProtocolException CHUNKS DOWNLOAD"; 
      pe.printStackTrace();
    }
    catch (FileNotFoundException fnf)
    {
      error = "FileNotFoundException CHUNKS DOWNLOAD";
      fnf.printStackTrace();
    }
    catch (IOException ioe)
    {
      error = "IOException CHUNKS DOWNLOAD"; 
      ioe.printStackTrace();
    }
    finally
    {
      if (connection != null) connection.disconnect(); 
      if (inputStream != null)
      {  
        try
        {
          inputStream.close();
        }
        catch (IOException ioe)
        {
          // A mismatch return value is already fixed before this runs, so a close failure here
          // does not replace it.
          error = "IOException CHUNKS DOWNLOAD InputStream CLOSSING"; 
          ioe.printStackTrace();
        }
      }
    }
    return error;      
  }

  /**
   * This method process the download if there is an error on the first try, without interrupting the thread
   * @param RandomAccessFile object that is use for download;
   * @return String error while and if the above();
   * */	
  private String download_process(long lbytes, long ubytes, RandomAccessFile fileOut) throws IOException
  {
    // Where this range starts on disk and in the count, so a retry rewrites what a failed try left.
    final long fstart = fileOut.getFilePointer(), bstart = athread.bytesDownloaded;
    String dl_error = download(lbytes,ubytes,fileOut);//Chunks Download    

    // A mismatch is not retried here, because the same range would compare the same bytes again.
    // init truncates the file first.
    if (dl_error != null && dl_error.equals(CHUNKS_MISMATCHED))
    {
      return dl_error;
    } 


    // After init resets error_retries to -1, the pre-increment allows five retries (0 to 4), 3
    // seconds apart. The count is shared across calls for the same chunk.
    while(dl_error != null && !athread.stop_now && ++athread.error_retries < DownloadTask.MAX_RETRIES)
    {
      try 
      {
        Thread.sleep(DownloadTask.TIMER_ERR_RETRY);
      }
      catch (InterruptedException ie)
      {
        // Sets the stop flag so init and the caller stop as well.
        athread.stop_now = true;
        dl_error += ":Thread InterruptedException CHUNKS DOWNLOAD PROCESS";
        break;
      }

      fileOut.setLength(fstart);
      athread.bytesDownloaded = bstart;
      dl_error = download(lbytes,ubytes,fileOut); //Chunks Download
    }        

    return dl_error;
  }

  /**
   * Init method initiates the downloading of the chunk for background threads;
   * @param long lowerBytes and upperBytes of the Byte ranges;
   * @return String description of an error;
   * */	
  public String init(long lowerBytes, long upperBytes)
  {
    RandomAccessFile fileOut = null;
    String tpath = null, error = null; 
    int mismatched_retries = -1;

    try
    {       
      long lbytes = lowerBytes, ubytes = 0; 
      tpath = athread.getTempPath(lowerBytes, upperBytes);
      fileOut = new RandomAccessFile(tpath,"rw");
      long flen = fileOut.length();

      // An existing temp file means a resume, so appending starts at its end.
      if (flen > 0)
      {
        fileOut.seek(flen);

        long tbytes = upperBytes-lowerBytes+1;

        // The file already covers the range. For example, the range 0-9999 needs 10000 bytes.
        if (flen >= tbytes)
        { 
          athread.bytesDownloaded = tbytes;
          return null;
        }

        // For example, lowerBytes 1000 with 300 bytes on disk resumes at 1300.
        lbytes = lowerBytes+flen;
        athread.bytesDownloaded = flen;
      }
      else if (task.first_check && lowerBytes == 0 && !task.integrity) first_check = true;

      //calculate upper byte
      if (first_check) ubytes = Math.min(10240,upperBytes);
      else ubytes = Math.min(lbytes+DownloadManager.MIN_CHUNK_SIZE,upperBytes);

      // Each pass fetches lbytes..ubytes inclusive, then advances by MIN_CHUNK_SIZE until
      // upperBytes is reached.
      do
      {      
        error = download_process(lbytes,ubytes,fileOut);
        if (error != null) 
        {
          if (!error.equals(CHUNKS_MISMATCHED))
          {
            break;
          }
         // Starting from -1, ten truncate-and-retry cycles are allowed. The eleventh mismatch ends
         // the loop.
         if (++mismatched_retries >= DownloadTask.MISMATCHED_RETRIES) 
          { 
            //we may be stuck  
            break;
          }
          try
          {
            Thread.sleep(DownloadTask.TIMER_MISMATCHED);
          }
          catch (InterruptedException ie)
          {
            athread.stop_now = true;
            error = "Thread InterruptionException CHUNKS INIT::"+CHUNKS_MISMATCHED;
            break;
          }

          /** Close fileOut and truncate the temp file, then continue from the returned ranges
           * */
          fileOut.getChannel().close();
          // The handle is closed before Utility.truncateTo works on tpath. It returns a new
          // handle, the byte count kept and the range to resume from.
          fileOut.close();
          fileOut = null;
          HashMap<String,Object> hash = Utility.truncateTo(lowerBytes,upperBytes,tpath);
          if (hash.get("error") != null)
          {
            error = String.valueOf(hash.get("error"));
            break;
          }

          fileOut = (RandomAccessFile) hash.get("fout");
          athread.bytesDownloaded = (Long) hash.get("flen");
          lbytes = (Long) hash.get("lbytes");
          ubytes = (Long) hash.get("ubytes");
          athread.sendMessage(DownloadManager.WARN,String.valueOf(lowerBytes)+"=Mismatched warning..."+mismatched_retries);  

          continue;
        }

        // Done once the chunk ending at upperBytes has been written.
        if (ubytes == upperBytes) 
        {
          break;
        }            

        lbytes = ubytes + 1;
        ubytes = Math.min(ubytes+DownloadManager.MIN_CHUNK_SIZE,upperBytes);
        // Resetting both counters makes the retry limits apply per chunk.
        mismatched_retries = athread.error_retries = -1;
      }
      while (!athread.stop_now);

    } 
    catch (FileNotFoundException fnf)
    {
      error = "FileNotFoundException - CHUNKS INIT";
      fnf.printStackTrace();
    }
    catch (IOException ioe)
    {
      error = "IOException - CHUNKS INIT";
      ioe.printStackTrace();
    }
    finally
    {
      if (fileOut != null) 
      {
        try
        {
          fileOut.getChannel().close();
          fileOut.close();
        }
        catch (IOException ioe)
        {
          // A close failure replaces any earlier error.
          error = "IOException - CHUNKS INIT";
          ioe.printStackTrace();
        }
      }           
    }

    return error;
  }
}
