/*
 * Removes a file from the device's media store and from disk. On a background AsyncTask,
 * asyncDelete picks the video, audio or image table by the file's MIME type. It deletes the
 * matching rows through the app's ContentResolver, then deletes the file itself.
 */
package custom.dm.one;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class Mediastore{	
	
	public static int removeVideo(String fpath){
		String selection = MediaStore.Video.Media.DATA + " LIKE" + " ?";
		// The leading % makes LIKE match every DATA path that ends with fpath, so more than one
		// row can be deleted. The return value is the row count.
		String[] selectionArgs =new String[] { "%" + fpath };
		ContentResolver resolver = Customdm1Module.APP.getContentResolver();
		int del = resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selection,selectionArgs);		
		Log.i("=========>DELETED===>", String.valueOf(del));
		return del;		
	}
	
	public static int removeAudio(String fpath){		
		String selection = MediaStore.Audio.Media.DATA + " LIKE" + " ?";
		String[] selectionArgs =new String[] { "%" + fpath };
		ContentResolver resolver = Customdm1Module.APP.getContentResolver();
		int del = resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection,selectionArgs);
		Log.i("=========>DELETED===>", String.valueOf(del));
		return del;
	}
	
	public static int removeImage(String fpath){		
		String selection = MediaStore.Images.Media.DATA + " LIKE" + " ?";
		String[] selectionArgs =new String[] { "%" + fpath };
		ContentResolver resolver = Customdm1Module.APP.getContentResolver();
		int del = resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection,selectionArgs);
		Log.i("=========>DELETED===>", String.valueOf(del));
		return del;
	}
	
	
	public static void asyncDelete(String fpath){
		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... args) {
				String fpath = args[0];
				String mime = Utility.getMimeType(fpath);
				// A null MIME type, or one outside video, audio and image, skips the media store,
				// and only the file is deleted.
				if(mime!=null){
					if(mime.startsWith("video")){
						removeVideo(fpath);
					}else if(mime.startsWith("audio")){
						removeAudio(fpath);
					}else if(mime.startsWith("image")){
						removeImage(fpath);
					}
				}
				File dfile = new File(fpath);
				if (dfile.exists()) {
					// The file is deleted even when no media rows matched.
					dfile.delete();
				}
				return null;
			}
		};
		task.execute(fpath);		
	}
}
