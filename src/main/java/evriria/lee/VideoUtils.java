/*
 * Lists videos, images and files under a folder as maps for the Titanium JavaScript layer, keeps
 * PNG thumbnails in the app's external files directory, and removes zero-length files from disk
 * and from MediaStore. Most public entry points wrap a synchronous worker in an AsyncTask and pass
 * results to a KrollFunction on the main thread, through onPostExecute or, for batch thumbnails,
 * onProgressUpdate. The static volatile taskStop flag is shared by every instance: the listing and
 * batch-thumbnail starters reset it to false, cancelFileTask sets it, and those loops check it
 * after each item. Thumbnails are cached as "phela" + id + ".png", and the listing methods check
 * that file before asking MediaStore.
 */
package evriria.lee;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoUtils {
	
	/**
	 * Static, so one cancel stops the loops of every instance; volatile, so a worker thread sees a
	 * write made by cancelFileTask on another thread. Starting a new listing resets it, so a
	 * cancel issued before that start is lost.
	 */
	static volatile boolean taskStop = false;
	/**
	 * Module whose Kroll object is passed as the receiver of every callback call in the instance
	 * methods.
	 */
	KrollModule KM = null;
	/**
	 * Copied from EvririaModule.APP when the object is built, so that static must already be set.
	 */
	TiApplication APP = null;
	
	/**
	 * Instances depend on both the given module and the application captured here for every file
	 * path and ContentResolver call.
	 */
	public VideoUtils(KrollModule _KM) {
		KM = _KM;
		APP = EvririaModule.APP;
	}
	
	/**
	 * Writes bm to the same "phela" + id + ".png" name that generateThumb, getVideos and getImages
	 * check first, so a saved bitmap makes later listings return a file URI instead of a blob. An
	 * existing file is overwritten; failures are only printed.
	 */
	private void saveBitmap(Bitmap bm, Long id) {
		File tfile = new File(APP.getExternalFilesDir(null), "phela" + id + ".png"); 
        FileOutputStream out = null;
		try {
			out = new FileOutputStream(tfile);
			// The 50 is a quality hint, which PNG, being lossless, ignores.
			bm.compress(Bitmap.CompressFormat.PNG, 50, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        finally {
        	if (out != null) {
        		try {
        			out.flush();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        		try {
        			out.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
         }
	}


	/**
	 * Expects keys path, vid, sdata, index, width, height, frameAt and duration; the five numeric
	 * ones must be Integer, and a missing one throws on unboxing. Returns a dict with vid, uri,
	 * index and sdata, or null when the file was empty and removed, the retriever rejected the
	 * path, no frame came back, or writing failed.
	 */
	public KrollDict generateThumb(HashMap<String, Object> elm) {
		KrollDict data = null;
		String fpath = String.valueOf(elm.get("path"));
		String vid = String.valueOf(elm.get("vid"));
		
		File cf = new File(fpath);
		
		// File.length() is 0 for a missing file as well, so a path that no longer exists also
		// takes the removal branch.
		boolean hasSize = cf.length() > 0;
		
		if (! hasSize) {
			//delete from phone.
			if (cf.exists()) cf.delete();
			//delete from library.
			removeFromLibrary(vid);
		} else {
			String sdata = String.valueOf(elm.get("sdata"));
			
			int index = (Integer) elm.get("index");
			
			int width = (Integer) elm.get("width");
			int height = (Integer) elm.get("height");
			int frameAt = (Integer) elm.get("frameAt");
			int duration = (Integer) elm.get("duration");
			
			//reuse the thumbnail if it already exists.
			File tfile = new File(
				APP.getExternalFilesDir(null), "phela"+ vid + ".png"
			); 
			// A cached file is returned without opening the video, so an existing thumbnail is
			// never regenerated with a new size or frame.
			if (tfile.exists()) {
				Uri thumbUri = Uri.fromFile(tfile);
				data = new KrollDict();
				data.put("vid", vid);
				data.put("uri", thumbUri.toString());
				data.put("index", index);
				data.put("sdata", sdata);
			} else {
				//get the frame....
				FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
				// Only IllegalArgumentException is caught here; the retriever is released and null
				// returned so a batch simply skips this item.
				try {
					mmr.setDataSource(fpath);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					if (mmr != null) mmr.release();
					return null;
				}
				
				Bitmap thumb_raw;
				
				//check if frameAt is possible.
				boolean frameInRange = frameAt < duration;

				if (frameInRange) {
					//in microsecond.
					thumb_raw = mmr
				       .getFrameAtTime(frameAt * 1000L, 
						FFmpegMediaMetadataRetriever.OPTION_CLOSEST); // microsecond
				} else {
					thumb_raw = mmr.getFrameAtTime();
				}
				
				// A null frame leaves data null, and the else branch below still releases the
				// retriever.
				final boolean hasFrame = thumb_raw != null;
				
				if (hasFrame) {
					FileOutputStream _output = null;
					ByteArrayOutputStream byteOutput = null;
					Bitmap thumb = null;
					try {
						File _file = new File(
							APP.getExternalFilesDir(null), 
							"phela"+ vid + ".png"
						);
						
						// The output file is opened before the bitmap is scaled, so a failure
						// after this point can leave an empty or partial PNG that the cache check
						// will later reuse.
						_output = new FileOutputStream(_file);
						
						// ThumbnailUtils.extractThumbnail scales and centre-crops to exactly the
						// requested size, here given as the dp2px-converted width and height.
						thumb = ThumbnailUtils.extractThumbnail(
							thumb_raw, Utility.dp2px(width), Utility.dp2px(height));
						
						byteOutput = new ByteArrayOutputStream();
						
						if (thumb != null) {
							thumb.compress(Bitmap.CompressFormat.PNG, 50, byteOutput);
						} else {
							//seem it will never happen.
							thumb_raw.compress(Bitmap.CompressFormat.PNG, 50, byteOutput);
						}
						// The PNG is compressed into memory and then written in one call; an
						// IOException here is only printed and leaves data null.
						byte[] byteArray = byteOutput.toByteArray();
						_output.write(byteArray);
						
						Uri thumbUri = Uri.fromFile(_file);
						data = new KrollDict();
						data.put("vid", vid);
						data.put("uri", thumbUri.toString());
						data.put("index", index);
						data.put("sdata", sdata);
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Runs on success and failure alike: the retriever is released and both
						// bitmaps recycled, so neither bitmap may be used after this block.
						if (mmr != null) mmr.release();
						if (thumb_raw != null) thumb_raw.recycle();
						if (thumb != null) thumb.recycle();
						if (byteOutput != null) {
							try {
								byteOutput.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (_output != null) {
							try {
								_output.close();
							} catch (IOException e) {
								e.printStackTrace();
							}	
						}	  
					}
				} else {
					if (mmr != null) mmr.release();
				}
			}
		}
		
		return data;
	}
	
	/**
	 * Fire-and-forget cleanup with no callback: args must be an Object[] of maps, and each entry
	 * with a path whose file is empty or missing is deleted and, when it has a vid, removed from
	 * MediaStore.
	 */
	public void deleteBatches(Object args) {
		AsyncTask<Object, Void, Void> dtask = new AsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground(Object... params) {
				//for delete....
				Object[] _args = (Object[]) params[0];
				
				int dlen = _args.length;
				
				for(int x = 0; x < dlen ; x++) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> elm = (HashMap<String, String>) _args[x];
					String fpath = null;
					if (elm.containsKey("path")) {
						fpath = String.valueOf(elm.get("path"));
					}
					if (fpath != null) {
						File df = new File(fpath);
						// The same length test as generateThumb, so entries whose file has
						// vanished are removed from the library too.
						if (! (df.length() > 0)) {
							//delete from phone.
							if (df.exists()) df.delete();
							
							String s = null;
							//delete from library.
							if (elm.containsKey("vid")) {
								s = String.valueOf(elm.get("vid"));
							}
							if (s != null) {
								removeFromLibrary(s);
							}
						}
					}
				}
				return null;
			}
		};
		dtask.execute(args);
	}
	
	/**
	 * Runs generateThumb over an Object[] of maps on a worker thread and sends each non-null
	 * result to callback on the main thread as {data: result} with tid added, letting the caller
	 * match results to this request. No call marks completion, and cancelFileTask stops the loop
	 * after the current item.
	 */
	public void generateThumbBatches(Object args, final int tid, final KrollFunction callback) {
		taskStop = false;
		AsyncTask<Object, KrollDict, Void> task = new AsyncTask<Object, KrollDict, Void>() {
			@Override
			protected Void doInBackground(Object... params) {
				Object[] _args = (Object[]) params[0];
				int len = _args.length;
				for(int i = 0; i < len; i++) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> elm = (HashMap<String, Object>) _args[i];
					KrollDict result = generateThumb(elm);
					if (result != null) {
						KrollDict data = new KrollDict();
						// tid goes inside the result dict itself, which is then wrapped under
						// "data".
						result.put("tid", tid);
						data.put("data", result);
						publishProgress(data);
					}
					// Checked after the item, so a cancel never interrupts a thumbnail half
					// written.
					if (taskStop) break;
				}
				return null;
			}
			@Override
			protected void onProgressUpdate(KrollDict... kdata) {
				// kdata is the varargs array from publishProgress, one dict per call here, passed
				// as the callback arguments.
				callback.call(KM.getKrollObject(), kdata);
			}
		};
		task.execute(args);
	}
	
	/**
	 * Deletes the row of the external video collection whose _ID equals vid, synchronously on the
	 * calling thread; the deleted-row count is ignored.
	 */
	public void removeFromLibrary(String vid) {
		APP.getContentResolver().delete(
			MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
			MediaStore.Video.Media._ID + "=?",
			new String[] { vid }
		);
	}
	
	/**
	 * Static form of removeFromLibrary that needs no instance, reads EvririaModule.APP directly
	 * and runs the delete on an AsyncTask.
	 */
	public static void asyncRemoveFromLibrary(String vid) {
		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... args) {
				String vid = args[0];
				EvririaModule.APP.getContentResolver().delete(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Video.Media._ID + "=?",
					new String[] { vid }
				);
				return null;
			}
		};
		task.execute(vid);
	}

	/**
	 * For a folder URI, finds video rows under that folder and deletes every file of length zero
	 * or missing from disk, together with its MediaStore row, on a worker thread.
	 */
	public void cleanUp(String suri) {
		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... arg) {
				Uri folder_path = Uri.parse(arg[0]);
				String lastPath = folder_path.getLastPathSegment();
				
				String new_path = folder_path.getPath();
				
				File folder_file = new File(new_path);
				if (folder_file.exists()) {
				   try {
					  // Uses the resolved form of the path, so symbolic links or relative segments
					  // do not keep the LIKE prefix from matching; when the folder does not exist
					  // the raw path is used.
					  new_path = folder_file.getCanonicalPath();	
				   } catch (IOException e) {
					  e.printStackTrace();
				   }
				}
				
				String proj[] = { 
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA,
				};
				
				final String selection =
				 MediaStore.Images.Media.DATA + " like?" +
				 " AND " +
				 MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?";
				
				final String[] selectionArgs = {
				 new_path + "%",
				 lastPath
				};
			
				Cursor cursor = APP.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					proj, 
					selection, 
					selectionArgs, 
					null);
				
				if (cursor != null) {
					boolean iscur = cursor.moveToFirst();
					while(iscur) {
						// Column indexes follow proj: 0 is _ID, 1 is DATA.
						final String id = String.valueOf(cursor.getLong(0));
						final String pt = cursor.getString(1);
						File fpt = new File(pt);
						// A length below 1 covers both an empty file and one that is gone.
						if (fpt.length() < 1) {
							//there might be a chances where the file is exists.
							if (fpt.exists()) fpt.delete();
							removeFromLibrary(id);
						}
						iscur = cursor.moveToNext();
					}
					cursor.close();	
				}
				return null;
			}
		};
		task.execute(suri);
	}
	
	/**
	 * Walks the Files collection under the folder prefix, newest modified first. Only items with a
	 * thumbnail are reported through callbackUpdate. That call runs on the worker thread when
	 * started from getAsyncFiles. Returns every item built, or null when cancelled.
	 */
	@SuppressLint("DefaultLocale")
	public Object[] getFiles(String fpath, String which, final int width, final int height, KrollFunction callbackUpdate) {
		Uri folder_path = Uri.parse(fpath);
		String lastPath = folder_path.getLastPathSegment();
		
		String new_path = folder_path.getPath();
		
		File folder_file = new File(new_path);
		if (folder_file.exists()) {
		   try {
			  new_path = folder_file.getCanonicalPath();	
		   } catch (IOException e) {
			  e.printStackTrace();
		   }
		}
		
		String proj[] = { 
			MediaStore.Files.FileColumns._ID, 
			MediaStore.Files.FileColumns.DISPLAY_NAME,
			MediaStore.Files.FileColumns.PARENT,
			MediaStore.Files.FileColumns.DATE_ADDED,
			MediaStore.Files.FileColumns.MEDIA_TYPE,
			MediaStore.Files.FileColumns.MIME_TYPE,
			MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.SIZE,
			MediaStore.Files.FileColumns.HEIGHT,
			MediaStore.Files.FileColumns.WIDTH
		};
		
		// Only a path prefix, with no bucket test, so subfolders and sibling folders sharing the
		// prefix match here and are filtered by the endsWith check below.
		final String selection =
			MediaStore.Files.FileColumns.DATA + " like?";
		
		final String[] selectionArgs = {
			 new_path + "%"
			};
		
		
		final ArrayList<HashMap<String, Object>> arrl = new ArrayList<HashMap<String, Object>>();
		Cursor cursor = APP.getContentResolver().query(
			MediaStore.Files.getContentUri("external"), 
			proj, 
			selection, 
			selectionArgs, 
			MediaStore.Files.FileColumns.DATE_MODIFIED
		+ " DESC");
		
		if (cursor != null) {
			boolean isExists = cursor.moveToFirst();
			if (isExists) {
				do {
					// Indexes follow proj: 6 is DATA, 1 is DISPLAY_NAME; rows lacking either are
					// skipped.
					String pt = cursor.getString(6);
					String dn = cursor.getString(1);
					if (dn != null && pt != null) {
						File df = new File(pt);
						// Skips directories and rows whose file no longer exists on disk.
						if (df.isFile()) {
							//sometimes displayName is not equal data folder name, is avoided here.
							boolean isOk =  pt.endsWith(lastPath + "/" + dn);
							if (isOk) {
								HashMap<String, Object> item = new HashMap<String, Object>();
								
								Long id = cursor.getLong(0);
								String mime = cursor.getString(5);
								// Lowercased with the default locale, which the DefaultLocale lint
								// suppression above allows.
								if (mime != null) mime = mime.toLowerCase();
								
								item.put("content", ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id).toString());
								item.put("id", id);
								item.put("displayName", dn);
								item.put("data", pt);
								item.put("uri", Uri.fromFile(new File(pt)).toString());
								item.put("dateTaken", cursor.getInt(3));
								item.put("mimeType", mime);
								item.put("size", cursor.getInt(7));
								item.put("height", cursor.getString(8));
								item.put("width", cursor.getString(9));
								
								//choose video or image.
								TiBlob thumb = null;
								
								// Column 4 is MEDIA_TYPE; rows that are neither video nor image
								// are still added, with no type and a null thumb.
								if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == cursor.getInt(4)) {
									item.put("type", "video");
									thumb = getVideoThumbnail(id, which, width, height);
									if (thumb != null) {
										String[] _proj = { MediaStore.Video.Media.DURATION, };
										// The id comes straight from the cursor as a long, so it
										// is concatenated rather than bound as an argument;
										// duration is looked up only when a thumbnail was found.
										String _selection = MediaStore.Video.Media._ID + "=" + id;
										Cursor _cursor = APP.getContentResolver().query(
											MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
											_proj, 
											_selection, 
											null,
											null
										);
										if (_cursor != null) {
											if (_cursor.moveToFirst()) {
												item.put("duration", _cursor.getInt(0));
												_cursor.close();
											}
										}
									}
								} else if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == cursor.getInt(4)) {
									item.put("type", "image");
									thumb = getImageThumbnail(id, which, width, height);
								}

								item.put("thumb", thumb);
								arrl.add(item);
								
								// The callback receives {obj: item}, the same map object that is
								// also placed in the returned array.
								if (thumb != null && callbackUpdate != null) {
									//update in backgound....
									KrollDict kd = new KrollDict();
									kd.put("obj", item);
			    					callbackUpdate.call(KM.getKrollObject(), kd);
								}
								
								// Leaves the do-while at once; items already sent through
								// callbackUpdate stay sent even though the method then returns
								// null.
								if (taskStop) break;
							}	
						}
					}
					
				}while(cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();	
		}
		// Null marks a cancelled run, which the async wrapper treats as no final callback.
		return taskStop ? null : arrl.toArray();
	}
	
	@SuppressLint("DefaultLocale")
	public Object[] getVideos(String fpath, String which, int width, int height) {
		Uri folder_path = Uri.parse(fpath);
		String lastPath = folder_path.getLastPathSegment();
		
		String new_path = folder_path.getPath();
		
		File folder_file = new File(new_path);
		if (folder_file.exists()) {
		   try {
			  new_path = folder_file.getCanonicalPath();	
		   } catch (IOException e) {
			  e.printStackTrace();
		   }
		}
		
		String proj[] = { 
			MediaStore.Video.Media._ID, 
			MediaStore.Video.Media.DISPLAY_NAME,
			MediaStore.Video.Media.BUCKET_ID,
			MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DATE_MODIFIED,
			MediaStore.Video.Media.LATITUDE,
			MediaStore.Video.Media.LONGITUDE,
			MediaStore.Video.Media.MIME_TYPE,
			MediaStore.Video.Media.SIZE,
			MediaStore.Video.Media.DESCRIPTION,
			MediaStore.Video.Media.IS_PRIVATE,
			MediaStore.Video.Media.WIDTH,
			MediaStore.Video.Media.HEIGHT,
			MediaStore.Video.Media.CATEGORY,
			MediaStore.Video.Media.DURATION,
			MediaStore.Video.Media.ALBUM,
			MediaStore.Video.Media.ARTIST
		};
		
		final String selection =
			MediaStore.Video.Media.DATA + " like?" +
			" AND " +
			MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " =?";

		final String[] selectionArgs = {
			 new_path + "%",
			 lastPath
			};
		
		Cursor cursor = APP.getContentResolver().query(
			MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
			proj, 
			selection, 
			selectionArgs, 
			MediaStore.Video.Media.DATE_MODIFIED + " DESC");
		
		final ArrayList<HashMap<String, Object>> arrl = new ArrayList<HashMap<String, Object>>();
		
		if (cursor != null) {
			boolean isExists = cursor.moveToFirst();
			if (isExists) {
				do {
					HashMap<String, Object> item = new HashMap<String, Object>();
					
					// Every index below follows proj; adding or reordering a projection column
					// shifts all later reads.
					Long videoId =  cursor.getLong(0);
					String pt = cursor.getString(4);
					
					item.put("content", ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId).toString());
					item.put("id", videoId);
					item.put("displayName", cursor.getString(1));
					item.put("bucketId", cursor.getString(2));
					item.put("bucketDisplayName", cursor.getString(3));
					item.put("data", pt);
					item.put("uri", Uri.fromFile(new File(pt)).toString());
					// Holds DATE_MODIFIED, seconds since the epoch, under the key dateTaken.
					item.put("dateTaken", cursor.getInt(5));
					item.put("latitude", cursor.getDouble(6));
					item.put("longitude", cursor.getDouble(7));
					item.put("mimeType", cursor.getString(8));
					item.put("size", cursor.getInt(9));
					//Extra Metadata.
					item.put("description", cursor.getString(10));
					item.put("isPrivate", cursor.getInt(11));
					item.put("width", cursor.getString(12));
					item.put("height", cursor.getString(13));
					item.put("category", cursor.getString(14));
					item.put("duration", cursor.getInt(15));
					item.put("album", cursor.getString(16));
					item.put("artist", cursor.getString(17));
					item.put("type", "video");

					File tfile = new File(
						APP.getExternalFilesDir(null), 
						"phela"+ videoId + ".png"
					); 
					
					if (tfile.exists()) {
						item.put("thumb", Uri.fromFile(tfile).toString());
					} else {
						//get the thumb.....
						String thumbProj[] = { 
							MediaStore.Video.Thumbnails.DATA, 
							MediaStore.Video.Thumbnails.WIDTH,
							MediaStore.Video.Thumbnails.HEIGHT,
						};
						
						// videoId is a long from the cursor, so concatenating it into the
						// selection cannot inject text.
						String thumbSel = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + videoId;
						
						Cursor _cursor = APP.getContentResolver().query(
							MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, 
							thumbProj, 
							thumbSel, 
							null, 
							null);
						
						if (_cursor != null) {
							if (_cursor.moveToFirst()) {
								item.put("thumb", Uri.fromFile(new File(_cursor.getString(0))).toString());
							}
						}
						
						if (_cursor != null) _cursor.close();
						
						// Fallback when the thumbnails table has no row; with SAVE_BITMAP set it
						// also writes the cache file, so the next listing takes the first branch.
						if (! item.containsKey("thumb")) {
							item.put("thumb", getVideoThumbnail(videoId, which, width, height));
						}
						
					}
					
					arrl.add(item);
					
					if (taskStop) break;
					
				}while(cursor.moveToNext());
			}
		}
		
		if (cursor != null) cursor.close();
		return taskStop ? null : arrl.toArray();
	}
	
	@SuppressLint("DefaultLocale")
	public Object[] getImages(String fpath, String which, int width, int height) {
		Uri folder_path = Uri.parse(fpath);
		String lastPath = folder_path.getLastPathSegment();
		
		String new_path = folder_path.getPath();
		
		File folder_file = new File(new_path);
		if (folder_file.exists()) {
		   try {
			  new_path = folder_file.getCanonicalPath();	
		   } catch (IOException e) {
			  e.printStackTrace();
		   }
		}
		
		String proj[] = { 
			MediaStore.Images.Media._ID, 
			MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.BUCKET_ID,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DATE_MODIFIED,
			MediaStore.Images.Media.LATITUDE,
			MediaStore.Images.Media.LONGITUDE,
			MediaStore.Images.Media.MIME_TYPE,
			MediaStore.Images.Media.SIZE,
			MediaStore.Images.Media.DESCRIPTION,
			MediaStore.Images.Media.IS_PRIVATE,
			MediaStore.Images.Media.WIDTH,
			MediaStore.Images.Media.HEIGHT,
		};
		
		final String selection =
			MediaStore.Images.Media.DATA + " like?" +
			" AND " +
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?";
		
		final String[] selectionArgs = {
			 new_path + "%",
			 lastPath
			};
		

		Cursor cursor = APP.getContentResolver().query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
			proj, 
			selection, 
			selectionArgs, 
			MediaStore.Images.Media.DATE_MODIFIED + " DESC");
	
		final ArrayList<HashMap<String, Object>> arrl = new ArrayList<HashMap<String, Object>>();
		
		if (cursor != null) {
			boolean isExists = cursor.moveToFirst();
			if (isExists) {
				do {
					HashMap<String, Object> item = new HashMap<String, Object>();
					Long imageId =  cursor.getLong(0);
					String pt = cursor.getString(4); //data.
					
					item.put("content", ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId).toString());
					item.put("id", imageId);
					item.put("displayName", cursor.getString(1));
					item.put("bucketId", cursor.getString(2));
					item.put("bucketDisplayName", cursor.getString(3));
					item.put("data", pt);
					item.put("uri", Uri.fromFile(new File(pt)).toString());
					item.put("dateTaken", cursor.getInt(5));
					item.put("latitude", cursor.getDouble(6));
					item.put("longitude", cursor.getDouble(7));
					item.put("mimeType", cursor.getString(8));
					item.put("size", cursor.getInt(9));
					//Extra Metadata.
					item.put("description", cursor.getString(10));
					item.put("isPrivate", cursor.getInt(11));
					item.put("width", cursor.getString(12));
					item.put("height", cursor.getString(13));
					
					item.put("type", "image");
					
					File tfile = new File(
						APP.getExternalFilesDir(null), 
						"phela"+ imageId + ".png"
					); 
					
					if (tfile.exists()) {
						item.put("thumb", Uri.fromFile(tfile).toString());
					} else {
						//use the stored thumbnail if there is one.
						int kind = which.equalsIgnoreCase("micro") ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND;
						
						String thumbProj[] = { 
							MediaStore.Images.Thumbnails.DATA, 
						};
						
						// Looks up an existing stored thumbnail of that kind for the image id
						// without generating one.
						Cursor _cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(APP.getContentResolver(), imageId, kind, thumbProj);
						
						if (_cursor != null) {
							if (_cursor.moveToFirst()) {
								item.put("thumb", Uri.fromFile(new File(_cursor.getString(0))).toString());
							}
						}
						
						if (_cursor != null) _cursor.close();
						
						if (! item.containsKey("thumb")) {
							// getImageThumbnail may generate the thumbnail, and may also save it
							// to the cache file.
							item.put("thumb", getImageThumbnail(imageId, which, width, height));
						}
					}
					
					arrl.add(item);
					
					if (taskStop) break;
					
				}while(cursor.moveToNext());
			}
		}
		
		if (cursor != null) cursor.close();
		return taskStop ? null : arrl.toArray();
	}
	
	public static String getMimeType(String fpath) {
		String val = "unknown";
		Uri uri = Uri.parse(fpath);
		String lastPathSegment = uri.getLastPathSegment();
		if (lastPathSegment != null) {
			String extension = null;
			int lastIndex = lastPathSegment.lastIndexOf(".");
			if (lastIndex != -1) {
				extension = lastPathSegment.substring(lastIndex + 1);
			}
			if (extension != null) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				val = mime.getMimeTypeFromExtension(extension);
			}
		}
		return val;
	}
	
	//lists the files of a folder, newest first.
	public static void getAllFiles(String uri, final KrollFunction callback) {
		
		AsyncTask<String, Void, Object[]> task = new AsyncTask<String, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(String... params) {
				
				final ArrayList<HashMap<String, Object>> arrl = new ArrayList<HashMap<String, Object>>();
				
				Uri folder_path = Uri.parse(params[0]);
				String new_path = folder_path.getPath();
			
				// Lists only direct regular-file children from the filesystem, without MediaStore.
				// A missing or unreadable folder, or a file, gives arr null, but the callback still
				// fires with all set to true.
				File file = new File(new_path);
				
				File[] dir = file.listFiles();
				if (dir != null) {
					for (File child: dir) {
						if (child.isFile()) {
							//return files.
							HashMap<String,Object> hash = new HashMap<String,Object>();
							
							String name = child.getName();
							String extension = null; 
							// Files without a dot get no extension or mimeType keys at all, rather
							// than null values.
							int lastIndex = name.lastIndexOf(".");
							if (lastIndex != -1) {
								extension = name.substring(lastIndex + 1);
							}
							if (extension != null) {
								MimeTypeMap mime = MimeTypeMap.getSingleton();
								String mimeType = mime.getMimeTypeFromExtension(extension);
								hash.put("extension", extension);
								hash.put("mimeType", mimeType);
							}

							hash.put("displayName", child.getName());
							hash.put("size", child.length());
							hash.put("data", child.getAbsolutePath());
							hash.put("uri", Uri.fromFile(child).toString());
							// lastModified is milliseconds as a long, stored boxed as Long, which
							// the comparator below relies on when it casts.
							hash.put("dateTaken", child.lastModified());
							
							arrl.add(hash);
						}
					}	
					return arrl.toArray();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Object[] arr) {
				KrollDict data = new KrollDict();
				data.put("all", true);
				
				if (arr != null) {
					// Sorts newest first by swapping the operands: obj2 compared to obj1.
					Arrays.sort(arr, new Comparator<Object>() {
						@Override
						public int compare(Object o1, Object o2) {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> obj1 = (HashMap<String, Object>) o1;
							@SuppressWarnings("unchecked")
							HashMap<String, Object> obj2 = (HashMap<String, Object>) o2;
							return ((Long)obj2.get("dateTaken")).compareTo((Long)obj1.get("dateTaken"));
						}
					});
				}
				
				data.put("arr", arr);
				// Uses the static EvririaModule.KM because this static method has no instance
				// module.
				callback.call(EvririaModule.KM.getKrollObject(), data);
			}
			
		};
		
		task.execute(uri);
	}
	
	/**
	 * which chooses MICRO_KIND for "micro", ignoring case, and MINI_KIND otherwise. Returns null
	 * when MediaStore yields no bitmap; otherwise, when EvririaModule.SAVE_BITMAP is set, the
	 * bitmap is also cached to disk before being wrapped in a TiBlob.
	 */
	public TiBlob getImageThumbnail(Long imageId, String which, int w, int h) {
		TiBlob blob = null;
		int kind = which.equalsIgnoreCase("micro") ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND;
		Bitmap artwork = MediaStore.Images.Thumbnails.getThumbnail(
				APP.getContentResolver(),
		        imageId, 
		        kind,
		        null);
		if (artwork != null) {
			if (EvririaModule.SAVE_BITMAP) saveBitmap(artwork, imageId);
			blob = TiBlob.blobFromImage(artwork);
		}
		return blob;
	}
		
	/**
	 * Same flow as getImageThumbnail, but asks the video thumbnail API, with the kind chosen from
	 * the image thumbnail constants.
	 */
	public TiBlob getVideoThumbnail(Long videoId, String which, int w, int h) {
		TiBlob blob = null;
		int kind = which.equalsIgnoreCase("micro") ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND;
		Bitmap artwork = MediaStore.Video.Thumbnails.getThumbnail(
			APP.getContentResolver(),
			videoId, 
			kind,
			null
		);
		
		if (artwork != null) {
	    	if (EvririaModule.SAVE_BITMAP) saveBitmap(artwork, videoId);
			blob = TiBlob.blobFromImage(artwork);
		}
		return blob;
	}
	
	/**
	 * Resets the cancel flag, runs getVideos on a worker thread and calls callback on the main
	 * thread with {arr}; a cancelled run returns null and the callback is not called.
	 */
	public void getAsyncVideos(String fpath, String which, final int width, final int height, final KrollFunction callback) {
		taskStop = false;
		AsyncTask<String, Void, Object[]> task = new AsyncTask<String, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(String... params) {
				return getVideos(params[0], params[1], width, height);
			}
			@Override
			protected void onPostExecute(Object[] arr) {
				if (arr != null) {
					KrollDict data = new KrollDict();
					data.put("arr", arr);
					callback.call(KM.getKrollObject(), data);
				}
			}
		};
		task.execute(fpath, which);
	}
	
	/**
	 * Image counterpart of getAsyncVideos with the same reset, cancel and callback behaviour.
	 */
	public void getAsyncImages(String fpath, String which, final int width, final int height, final KrollFunction callback) {
		taskStop = false;
		AsyncTask<String, Void, Object[]> task = new AsyncTask<String, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(String... params) {
				return getImages(params[0], params[1], width, height);
			}
			@Override
			protected void onPostExecute(Object[] arr) {
				if (arr != null) {
					KrollDict data = new KrollDict();
					data.put("arr", arr);
					callback.call(KM.getKrollObject(), data);
				}
			}
		};
		task.execute(fpath, which);
	}
	
	/**
	 * Only raises the shared flag; running loops notice it after their current item, and the next
	 * async start clears it.
	 */
	public void cancelFileTask() {
		taskStop = true;
	}
		
	/**
	 * Resets the cancel flag and runs getFiles on a worker thread, passing callbackUpdate for
	 * per-item reports; callback, which may be null, gets the full {arr} on the main thread unless
	 * the run was cancelled.
	 */
	public void getAsyncFiles(String fpath, String which, final int width, final int height, final KrollFunction callbackUpdate, final KrollFunction callback) {
		taskStop = false;
		AsyncTask<String, Void, Object[]> fileTask = new AsyncTask<String, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(String... params) {
				return getFiles(params[0], params[1], width, height, callbackUpdate);
			}
			@Override
			protected void onPostExecute(Object[] arr) {
				if (callback != null && arr != null) {
					KrollDict data = new KrollDict();
					data.put("arr", arr);
					callback.call(KM.getKrollObject(), data);
				}
			}
		};
		fileTask.execute(fpath, which);
	}
}
