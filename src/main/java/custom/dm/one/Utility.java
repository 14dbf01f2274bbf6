/*
 * Static helpers for a download manager that keeps partial downloads as ".phela" files in a
 * per-task folder under a storage path. They report download progress from those folders, read and
 * write WebView cookies, strip a URL down to the part used for cookies, delete a download folder,
 * request a media scan, look up MIME types and pick file names that are not yet taken. Resuming
 * uses two steps: byteCompareFB checks and removes a one-byte overlap between two pieces, and
 * truncateTo trims a partial file and computes the next byte range to fetch.
 */
package custom.dm.one;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;

public class Utility{

	/**
	 * Each argument must be an array of maps with "taskId", "sd" (a URI) and "contentLength" (a
	 * numeric string); any other argument is only logged. An entry is added only when the task
	 * folder exists, holds at least one ".phela" file and contentLength is above zero.
	 */
	public static Object[] getDmData(Object[] args){
		ArrayList<KrollDict> valArr = new ArrayList<KrollDict>();
		for(Object arg:args){
			if(arg.getClass().isArray()){
				for(Object obj:(Object[])arg){
					KrollDict val = new KrollDict();
					KrollDict kd = new KrollDict((HashMap) obj);
					String taskId = kd.getString("taskId");
					String sd = Uri.parse(kd.getString("sd")).getPath();
					Long contentLength = Long.valueOf(kd.getString("contentLength"));

					Log.i("==================>", taskId + "==" + sd +
							"===" + contentLength);

					File dir = new File(sd + "/" + taskId);
					if(dir.exists()){
						File[] dirArr = dir.listFiles(new FilenameFilter() {
							public boolean accept(File dir, String name) {
								return name.endsWith(".phela");
							}
						});
						if(dirArr != null && dirArr.length > 0){
							long fs = 0;
							// The downloaded size is the sum of every piece's length, so pieces
							// must not overlap for the percentage to be right.
							for(File sfile:dirArr){
								fs += sfile.length();
							}
							int perc = 0;
			    			if(contentLength > 0){
			    				if(fs > 0){
			    					// Example: 512 bytes on disk of 2048 gives round(0.25 * 100) =
			    					// 25.
			    					perc = Math.round(((float)fs / (float)contentLength) * 100);
			    				}
			    				val.put("taskId", taskId);
			    				val.put("perc", perc);
			    				val.put("contentLengthString", DownloadTask.toReadAble(contentLength));
								val.put("bytesDownloadedString", DownloadTask.toReadAble(fs));
			    				valArr.add(val);
			    			}
						}
					}
				}
			} else {
				Log.i("==================>", "Incomplete file download information retrieval failed");
			}
		}
		return valArr.toArray();
	}

	public static String getCookie(String url){
		return CookieManager.getInstance().getCookie(url);
	}

	public static void setCookie(String myurl, String cookies){
		CookieManager.getInstance().setCookie(myurl, cookies);
	}

	/**
	 * Cuts the URL at whichever of '?' or '#' comes first, so "a?b#c" becomes "a".
	 */
	public static String getCookieUrl(String myurl){
		int search = myurl.indexOf("?");
  		int frag = myurl.indexOf("#");
  		int ind = -1;			

  		if(search != -1 && frag != -1){				
  			ind = Math.min(search, frag);
  		}
  		if(ind == -1){
  			// When only one marker exists, the other index is -1, so max picks the one that was
  			// found.
  			ind = Math.max(search, frag);
  		}
  		if(ind != -1){
  			myurl = myurl.substring(0, ind);
  		}
  		return myurl;
	}

	public static void delDL(String sdURI){
		File dir = new File(Uri.parse(sdURI).getPath());
		if(dir.exists()){
			File[] files = dir.listFiles();
			// Files are removed first because File.delete fails on a folder that is not empty.
			for(File file: files){
				file.delete();
			}
			dir.delete();
		}
	}

	public static void mediaScanner(String path) {
		// A null MIME type array lets the scanner work out each file's type itself.
		MediaScannerConnection.scanFile(TiApplication.getInstance(),
			new String[] {path}, null,
			new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {}
		});
	}
	
	public static String getMimeType(String fpath) {
		int lastIndex = fpath.lastIndexOf(".");
		String ext = null;
	    if(lastIndex != -1){
	    	ext = fpath.substring(lastIndex + 1);
	    }
	    String type = null;
	    if (ext != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(ext);
	    }
	    Log.i("Mime type=======>", String.valueOf(type));
	    if(type != null){
	    	type = type.toLowerCase();
	    }
	    return type;
	}

	public static File getFile(String sd, String name){
		int c = 0;
		File file = new File(sd, name);
		if(file.exists()){
			// The extension keeps its dot, so "a.txt" is tried as "a_0.txt", then "a_1.txt", until
			// a free name is found.
			int ind = name.lastIndexOf(".");
			String ext = "";
			if(ind != -1){
	    		ext = name.substring(ind);
	    		name = name.substring(0, ind);
		    }

			do{
				file = new File(sd, name + "_" + c + ext);
				c++;
			} while(file.exists());
		}

		return file;
	}

	/**
	 * Compares the last byte of the file at spath with the first byte of the file at bpath. If
	 * they match, that last byte is cut from spath and the method returns true. Otherwise the
	 * spath file is deleted and the method returns false, which also happens on any I/O error.
	 */
	public static boolean byteCompareFB(String bpath, String spath){
		byte[] bytes;
		boolean val = false;
		FileInputStream BIS = null;
    	RandomAccessFile SIS = null;
    	FileChannel SFC = null;
		try
		{
			bytes = new byte[2];
		    File SFILE = new File(spath);
		    SIS = new RandomAccessFile(SFILE, "rw");
		    long SLEN = SIS.length();
		    SIS.seek(SLEN - 1);
		    SIS.read(bytes, 0, 1);

		    BIS = new FileInputStream(bpath);
		    BIS.read(bytes, 1, 1);
		    if(bytes[0] == bytes[1]){
		        SFC = SIS.getChannel();
		        SFC.truncate(SLEN - 1);
		        SFC.force(true);
		        val = true;
		    } else {
		        SFILE.delete();
		    }
		} catch (FileNotFoundException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    } finally {
	      if(SFC != null){
	      	try
	        {
	          SFC.close();
	        }
	        catch (IOException e){
	          e.printStackTrace();
	        }
	      }
	      if(BIS != null){
	        try{
	          BIS.close();
	        } catch (IOException e){
	          e.printStackTrace();
	        }
	      }
	      if(SIS != null){
	        try{
	          SIS.close();
	        } catch (IOException e){
	          e.printStackTrace();
	        }
	      }
	    }
	    return val;
	}

	/**
	 * On success, the returned map holds the still-open RandomAccessFile under "fout", positioned
	 * at its old end, and the caller must close it. On failure, "error" is set and the file is
	 * closed here.
	 */
	public static HashMap<String, Object> truncateTo(long lowerBytes, long upperBytes, String tpath){
		String error = null;
	    RandomAccessFile FOUT = null;
	    FileChannel FC = null;
	    HashMap<String, Object> hash = new HashMap<String, Object>();
		try
	    {
	      FOUT = new RandomAccessFile(tpath, "rw");
	      FOUT.seek(FOUT.length());

	      FC = FOUT.getChannel();
	      // Drops the last BYTES_DEDUCT bytes so a possibly damaged tail is downloaded again; the
	      // length is clamped at zero for short files.
	      long truncate_to = FOUT.length() - DownloadTask.BYTES_DEDUCT;
	      if(truncate_to <= 0){
	      	truncate_to = 0;
	      }
	      FC.truncate(truncate_to);
	      FC.force(true);

	      long nlen = FOUT.length();
	      // Example: lowerBytes 1000 and a 500-byte file with a deduction of 10 give nlen 490 and
	      // lbytes 1490, and ubytes is then capped at upperBytes.
	      long lbytes = lowerBytes + nlen;

	      long ubytes = Math.min(lbytes + DownloadManager.MIN_CHUNK_SIZE, upperBytes);
	      hash.put("fout", FOUT);
	      hash.put("flen", nlen);
	      hash.put("lbytes", lbytes);
	      hash.put("ubytes", ubytes);
	    } catch (FileNotFoundException e) {
	      error = "FileNotFoundException UTILITY TRUANCATETO";
	      e.printStackTrace();
	    } catch (IOException e) {
	      error = "IOException UTILITY TRUANCATETO";
	      e.printStackTrace();
	    } finally {
	      // the file stays open for the caller unless an error occurred
	      if(error != null){
	          if(FC != null){
	              try{
	                  FC.close();
	              } catch (IOException e){
	                  e.printStackTrace();
	              }
	          }
	          if(FOUT != null){
	              try{
	                  FOUT.close();
	              } catch (IOException e){
	                  e.printStackTrace();
	              }
	          }
	      }
	    }

	    hash.put("error", error);
	    return hash;
	}
}
