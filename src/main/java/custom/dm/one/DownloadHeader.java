/*
 * Probes a download URL with HEAD requests on a background thread, following 301 and 302 redirects
 * by hand and optionally sending and storing cookies along the way. initHTTP performs one request
 * and returns a map with cookie, conn, error and location entries. doInBackground calls it again
 * with each new location until none is returned or the limit is reached. It then ends in exactly
 * one of two calls: task.stop with an error, or task.initCallback with the final URL, content
 * length, resume flag and cookie.
 */
package custom.dm.one;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.appcelerator.kroll.KrollDict;

public class DownloadHeader extends AsyncTask<HashMap<String,Object>, Void, Void> 
{
  /**
   * With the counter starting at -1, the loop follows at most 5 redirects, so at most 6 requests
   * are made in total.
   */
  private final static int MAX_REDIRECT = 5;
  DownloadTask task = null;   
  
  public DownloadHeader(final DownloadTask _task)
  {
    task = _task;
    Log.i("DownloadHeader initiated....","=====================================>");       
  }

    
  /**
   * Exceptions are caught and turned into error strings, so the method never throws; conn is
   * returned even on failure and is null if the connection could not be opened.
   */
  private HashMap<String,Object> initHTTP(HashMap<String,Object> hash)
  {
    final String myurl = String.valueOf(hash.get("url"));
    
    // If setCookie is missing, it counts as false.
    final boolean setCookie = hash.containsKey("setCookie") ? (Boolean)hash.get("setCookie") : false;
        
    HashMap<String,Object> fhash = new HashMap<String,Object>();
    String error = null, cookie_url = null, location = null, cookie = null; 

    HttpURLConnection conn = null;

    try
    {       
      conn = (HttpURLConnection) new URL(myurl).openConnection();
      // Redirects are turned off so each hop's location and Set-Cookie headers can be read here.
      conn.setInstanceFollowRedirects(false);
      conn.setReadTimeout(10000 /* milliseconds */);
      conn.setConnectTimeout(15000 /* milliseconds */);
      conn.setRequestMethod("HEAD");

      if (DownloadManager.USER_AGENT != null) conn.addRequestProperty("user-agent", DownloadManager.USER_AGENT);
      
      if (task.headers != null)
      {  
        for(Map.Entry<String, String> entry : task.headers.entrySet())
        { 
          final String key = entry.getKey(), value = entry.getValue();
          conn.addRequestProperty(key.toLowerCase(), value);
        }
      }

      if (setCookie)
      {
        // cookie_url is set only when cookies were asked for, and later checks use it as that
        // flag.
        cookie_url = Utility.getCookieUrl(myurl);
        conn.addRequestProperty("cookie", Utility.getCookie(cookie_url));
      }

      conn.connect();

      // Every Set-Cookie value is stored first, so the cookie read back includes cookies from this
      // response.
      if (cookie_url != null)
      {
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        List<String> cookiesHeader = headerFields.get("set-cookie");

        if (cookiesHeader != null)
        {
          for (String _cookie : cookiesHeader)
          {
            Utility.setCookie(cookie_url, _cookie);        
          }
        }

        cookie = Utility.getCookie(cookie_url);
      }

      int code = conn.getResponseCode();  
      // Only 301 and 302 count as redirects; other codes such as 307 fall through to the non-200
      // error below.
      if (code == 301 || code == 302)
      {
        location = conn.getHeaderField("location");
        if (location == null) error = "No redirect location found!";
      }

      // A redirect that has a location is not an error; any other code besides 200 is.
      if (error == null && location == null && code != 200)  error = "HTTP ERROR - " + code;   
    }

    catch (MalformedURLException e)
    {
      error = "MalformedURLException DOWNLOADHEADER INITHTTP";
      e.printStackTrace();
    }
    catch (ProtocolException e)
    {
      error = "ProtocolException DOWNLOADHEADER INITHTTP";
      e.printStackTrace();
    }	    
    catch (IOException e)
    {
      error = "IOException DOWNLOADHEADER INITHTTP";
      e.printStackTrace();
    }

    // All four keys are always put, with null values when unset, so callers test get(...) != null.
    fhash.put("cookie",cookie);
    fhash.put("conn",conn);  
    fhash.put("error",error);
    fhash.put("location",location);
    
    return fhash;
  }
 

  @Override
  protected Void doInBackground(HashMap<String,Object>...arg)
  {
    int redirect = -1;

    final HashMap<String,Object> hash = arg[0]; 

    HashMap<String,Object> httpConn = initHTTP(hash);
    HttpURLConnection conn = (HttpURLConnection)httpConn.get("conn");

    while(httpConn.get("location") != null && ++redirect < MAX_REDIRECT)
    {    		
      conn.disconnect();
      // Overwrites the url in the caller's map, so the next initHTTP call and its cookie lookup
      // use the new location.
      hash.put("url", httpConn.get("location"));  
      httpConn = initHTTP(hash);
      conn = (HttpURLConnection)httpConn.get("conn");   		
    }

    // A location can remain here only if the loop stopped at the redirect limit.
    if (httpConn.get("location") != null && httpConn.get("error") == null)
    {
      httpConn.put("error", "Too many redirects detected.");
    }

    if (httpConn.get("error") != null)
    {
      if (conn != null) conn.disconnect();
      KrollDict kd = new KrollDict();  
      kd.put("error", String.valueOf(httpConn.get("error")));
      kd.put("taskId", task.taskId);
      kd.put("code",DownloadManager.ERROR);
      // Reports the failure with the ERROR code and the task id through the "dmp_error" event.
      task.stop("dmp_error",kd);	
    }
    else
    {  
      long contentLength = DownloadTask.getContentLength(conn);
      String ar = conn.getHeaderField("accept-ranges");
      if (ar == null) conn.getHeaderField("Accept-Ranges");
      // Range support is set only when the header equals "bytes", ignoring case.
      if (ar != null && ar.equalsIgnoreCase("bytes")) task.rangeSupport = true;
      boolean canResume = false; 

      // Resuming needs a length strictly greater than MIN_CHUNK_SIZE, so with 65536 a 65536-byte
      // file is not resumable.
      if (contentLength > DownloadManager.MIN_CHUNK_SIZE && task.rangeSupport)
      {
         canResume = true;
      }
      // The URL is read before disconnecting, so initCallback gets the address reached after any
      // redirects.
      final URL murl = conn.getURL(); conn.disconnect();
      final String cookie = (String) httpConn.get("cookie");		
      task.initCallback(murl,contentLength,canResume,cookie);
    }

    return null;
  }
}
