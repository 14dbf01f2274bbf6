/*
 * Robolectric tests of EvririaModule's folder listings, media-library rows, video thumbnails, file
 * operations, info calls and permission requests, each checked through callbacks and real files in
 * a temporary folder. setUp sends every AsyncTask to a paused executor, so queued work runs only
 * when a test calls runTasks. That lets a test queue a call, change state such as the save flag or
 * a cancel, and only then let it run. addRow inserts the library rows the module later queries.
 * video and image write real media so decoded thumbnails can be checked by pixel colour, and
 * results are read back through the Events objects' names, dicts and last(name).
 */
package evriria.lee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.android.providers.media.MediaProvider;
import com.renvira.hdvpro.Events;
import com.renvira.hdvpro.FbVideoDownloaderHdActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Bitmap compress, decode and getPixel work on real pixels, which the
 * colour assertions on thumbnails depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest
{
	/**
	 * Each test gets a fresh folder that is deleted afterwards, so files and cached names never
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	EvririaModule module;
	Activity activity;
	ContentResolver resolver;
	/**
	 * Tasks submitted here wait in a queue until runAll, so a test decides exactly when background
	 * work happens.
	 */
	PausedExecutorService background = new PausedExecutorService();
	/**
	 * Kept canonical so its path compares equal to the directory paths the module returns, such as
	 * the parentDir "dir" value in fileOperations.
	 */
	File movies;

	@Before
	public void setUp() throws Exception
	{
		// The activity is created first, before the provider and the module, so they are set up
		// against a running app.
		activity = Robolectric.setupActivity(FbVideoDownloaderHdActivity.class);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// Without this override, AsyncTasks would use Robolectric's own executor, and runTasks
		// would not control when they run.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Events.statics(Perm.class, "APP", RuntimeEnvironment.getApplication());
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		module = new EvririaModule();
		// The flag is static and so outlives a test; it is reset here so a saveBitmap(true) in one
		// test cannot change another.
		EvririaModule.SAVE_BITMAP = false;
		movies = tmp.newFolder("Movies").getCanonicalFile();
	}

	/** Runs the module's background tasks, then the UI thread's share of them. */
	void runTasks()
	{
		// Background work runs first because its results are posted to the main looper; idling
		// afterwards delivers them to the callbacks.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the media scanner: a library row for the file, as the system's provider keeps it. */
	long addRow(Uri collection, File file, String mime, int mediaType, long modified)
	{
		ContentValues v = new ContentValues();
		v.put("_data", file.getPath());
		v.put("_display_name", file.getName());
		v.put("bucket_display_name", file.getParentFile().getName());
		v.put("mime_type", mime);
		v.put("media_type", mediaType);
		v.put("date_modified", modified);
		v.put("duration", 2000);
		// The insert returns a content URI ending in the new row id, for example .../video/media/4
		// gives 4.
		return Long.parseLong(resolver.insert(collection, v).getLastPathSegment());
	}

	/** A two-second H.264 MP4 at 25 fps: red for the first second, blue for the next. */
	static File video(File file) throws Exception
	{
		// 50 frames at 25 fps give 2 seconds, so a frame taken at 1500 ms is blue and one taken at
		// 0 ms is red.
		SequenceEncoder enc = SequenceEncoder.createSequenceEncoder(file, 25);
		for (int i = 0; i < 50; i++) {
			Picture pic = Picture.create(64, 48, ColorSpace.RGB);
			byte[] rgb = pic.getPlaneData(0);
			// jcodec stores each channel as its value minus 128, so 127 is full intensity and -128
			// is none. Each pixel is R, G, B, with green always off.
			for (int p = 0; p < rgb.length; p += 3) {
				rgb[p] = (byte) (i < 25 ? 127 : -128);
				rgb[p + 2] = (byte) (i < 25 ? -128 : 127);
				rgb[p + 1] = -128;
			}
			enc.encodeNativeFrame(pic);
		}
		enc.finish();
		return file;
	}

	/**
	 * A 32x24 PNG of one colour, so any pixel of a thumbnail made from it can be compared exactly
	 * with that colour.
	 */
	static File image(File file, int color) throws Exception
	{
		Bitmap bm = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Where the module's thumbnail cache for a row id is expected. Tests write this file
	 * beforehand to act as an existing cache entry.
	 */
	File cached(long id)
	{
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "phela" + id + ".png");
	}

	/**
	 * width and height are in dp, since the written PNG is checked against dp2px of them. frameAt
	 * is in milliseconds, and index is passed through unchanged into the callback data.
	 */
	HashMap<String, Object> thumbJob(File file, long vid, int frameAt)
	{
		HashMap<String, Object> h = new HashMap<>();
		h.put("path", file.getPath());
		h.put("vid", vid);
		h.put("index", 7);
		h.put("width", 40);
		h.put("height", 30);
		h.put("frameAt", frameAt);
		h.put("duration", 2000);
		h.put("sdata", "s");
		return h;
	}

	/**
	 * Only regular files are listed (the "sub" folder is left out), newest first. notes gets an
	 * old timestamp, so the just-written clip comes first.
	 */
	@Test
	public void getAllFilesListsTheFolderNewestFirst() throws Exception
	{
		File old = new File(movies, "notes");
		Files.write(old.toPath(), new byte[3]);
		old.setLastModified(1000000000000L);
		File clip = new File(movies, "clip.mp4");
		Files.write(clip.toPath(), new byte[5]);
		new File(movies, "sub").mkdir();
		Events cb = new Events();
		module.getAllFiles(Uri.fromFile(movies).toString(), cb);
		runTasks();
		Object[] arr = (Object[]) cb.last("call").get("arr");
		assertEquals(2, arr.length);
		HashMap first = (HashMap) arr[0], second = (HashMap) arr[1];
		assertEquals("clip.mp4", first.get("displayName"));
		assertEquals("video/mp4", first.get("mimeType"));
		assertEquals(5L, first.get("size"));
		assertEquals("notes", second.get("displayName"));
		// notes has no dot in its name, so its entry carries no extension key at all.
		assertFalse(second.containsKey("extension"));

		// Both a missing path and a plain file give a callback with all=true and no arr.
		for (File notAFolder : new File[] { new File(movies, "none"), clip }) {
			cb.clear();
			module.getAllFiles(Uri.fromFile(notAFolder).toString(), cb);
			runTasks();
			assertEquals(true, cb.last("call").get("all"));
			assertNull(cb.last("call").get("arr"));
		}
	}

	/**
	 * Four video and image rows exist, but the one pointing outside the folder is expected to be
	 * left out of every listing.
	 */
	@Test
	public void asyncListingsGiveRowsUnderTheFolderWithThumbnails() throws Exception
	{
		File pic = image(new File(movies, "pic.png"), Color.GREEN);
		long imageId = addRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pic, "image/png", 1, 10);
		File clip = video(new File(movies, "clip.mp4"));
		long videoId = addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "video/mp4", 3, 20);
		long cachedId = addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "video/mp4", 3, 30);
		Files.write(cached(cachedId).toPath(), new byte[1]);
		// The elsewhere row points at a file that is never written.
		addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(tmp.getRoot(), "elsewhere.mp4"), "video/mp4", 3, 40);

		Events videos = new Events(), images = new Events();
		module.getAsyncVideos(Uri.fromFile(movies).toString(), "mini", 40, 30, videos);
		// Called between the two listings; the image listing is then expected to have written its
		// thumbnail to the cache path.
		module.saveBitmap(true);
		module.getAsyncImages(Uri.fromFile(movies).toString(), "micro", 40, 30, images);
		runTasks();

		Object[] v = (Object[]) videos.last("call").get("arr");
		assertEquals(2, v.length);
		// Videos come by date_modified descending: cachedId (30) before videoId (20).
		assertEquals(cachedId, ((HashMap) v[0]).get("id"));
		// A row whose cache file already exists is given that file's URI, not a blob.
		assertEquals(Uri.fromFile(cached(cachedId)).toString(), ((HashMap) v[0]).get("thumb"));
		assertEquals(videoId, ((HashMap) v[1]).get("id"));
		assertEquals("video", ((HashMap) v[1]).get("type"));
		assertEquals(2000, ((HashMap) v[1]).get("duration"));
		Bitmap frame = ((org.appcelerator.titanium.TiBlob) ((HashMap) v[1]).get("thumb")).getImage();
		// Without a cache, the thumbnail is a decoded frame from the start of the clip, so it is
		// red.
		assertTrue("red first frame", Color.red(frame.getPixel(10, 10)) > 200 && Color.blue(frame.getPixel(10, 10)) < 60);

		HashMap img = (HashMap) ((Object[]) images.last("call").get("arr"))[0];
		Bitmap thumb = ((org.appcelerator.titanium.TiBlob) img.get("thumb")).getImage();
		assertEquals(Color.GREEN, thumb.getPixel(1, 1));
		assertTrue(cached(imageId).exists());

		Events updates = new Events(), done = new Events();
		module.getAsyncFiles(Uri.fromFile(movies).toString(), "mini", 40, 30, updates, done);
		runTasks();
		// getAsyncFiles sends one update per row in the folder (two videos and the image) and then
		// the whole array to done. The image, with the oldest date (10), arrives last.
		assertEquals(3, updates.names.size());
		assertEquals("pic.png", ((HashMap) updates.last("call").get("obj")).get("displayName"));
		HashMap firstUpdate = (HashMap) updates.dicts.get(0).get("obj");
		assertEquals("video", firstUpdate.get("type"));
		assertEquals(2000, firstUpdate.get("duration"));
		assertEquals(3, ((Object[]) done.last("call").get("arr")).length);

		module.getAsyncImages(Uri.fromFile(movies).toString(), "mini", 40, 30, images);
		// The listing is cancelled while it is still queued, so draining the tasks afterwards must
		// give no call at all.
		module.cancelFileTask();
		images.clear();
		runTasks();
		assertFalse(images.has("call"));
	}

	@Test
	public void thumbBatchesWriteFramesAndDropEmptyFiles() throws Exception
	{
		File clip = video(new File(movies, "clip.mp4"));
		long id = addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "video/mp4", 3, 1);
		File empty = new File(movies, "empty.mp4");
		empty.createNewFile();
		long emptyId = addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, empty, "video/mp4", 3, 2);
		Events cb = new Events();
		// Batch id 9 is echoed as tid. The empty file yields no frame, so only one callback fires
		// in all.
		module.generateThumbBatches(new Object[] { thumbJob(clip, id, 1500), thumbJob(empty, emptyId, 0) }, 9, cb);
		runTasks();

		assertEquals(1, cb.names.size());
		HashMap data = (HashMap) cb.last("call").get("data");
		assertEquals(9, data.get("tid"));
		assertEquals(7, data.get("index"));
		assertEquals(Uri.fromFile(cached(id)).toString(), data.get("uri"));
		Bitmap png = BitmapFactory.decodeFile(cached(id).getPath());
		// The PNG is scaled to the job's dp size converted to pixels.
		assertEquals(Utility.dp2px(40), png.getWidth());
		assertEquals(Utility.dp2px(30), png.getHeight());
		assertTrue("blue frame at 1.5s", Color.blue(png.getPixel(20, 15)) > 200 && Color.red(png.getPixel(20, 15)) < 60);
		// An unreadable zero-length video is deleted along with its library row, so one row
		// remains.
		assertFalse(empty.exists());
		assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
	}

	@Test
	public void thumbRulesCacheFirstAndFirstFrameBeyondTheDuration() throws Exception
	{
		File clip = video(new File(movies, "clip.mp4"));
		VideoUtils utils = new VideoUtils(module);
		// A frameAt of 9000 ms is past the 2000 ms duration, so the first frame is used and the
		// thumbnail is red.
		utils.generateThumb(thumbJob(clip, 5, 9000));
		Bitmap png = BitmapFactory.decodeFile(cached(5).getPath());
		assertTrue("red first frame", Color.red(png.getPixel(10, 10)) > 200 && Color.blue(png.getPixel(10, 10)) < 60);

		// With a cache file already present, generateThumb returns its URI and leaves the bytes as
		// they were.
		Files.write(cached(6).toPath(), new byte[] { 1 });
		assertEquals(Uri.fromFile(cached(6)).toString(), utils.generateThumb(thumbJob(clip, 6, 0)).get("uri"));
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(cached(6).toPath()));

		File notVideo = new File(movies, "bad.mp4");
		Files.write(notVideo.toPath(), new byte[] { 1, 2, 3 });
		// Bytes that are not a video give null rather than a result map.
		assertNull(utils.generateThumb(thumbJob(notVideo, 7, 0)));
	}

	@Test
	public void libraryRemovals() throws Exception
	{
		File empty = new File(movies, "empty.mp4");
		empty.createNewFile();
		File full = new File(movies, "full.mp4");
		Files.write(full.toPath(), new byte[10]);
		long emptyId = addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, empty, "video/mp4", 3, 1);
		long fullId = addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, full, "video/mp4", 3, 2);
		long otherId = addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, full, "video/mp4", 3, 3);
		long lastId = addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, full, "video/mp4", 3, 4);

		// cleanUp deletes only the zero-length file and its row. Three rows remain, all pointing
		// at full.mp4.
		module.cleanUp(Uri.fromFile(movies).toString());
		runTasks();
		assertFalse(empty.exists());
		assertEquals(3, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));

		// The synchronous removal takes effect at once; the async one needs runTasks before the
		// row count drops.
		module.removeFromLibrary(String.valueOf(fullId));
		assertEquals(2, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
		module.asyncRemoveFromLibrary(String.valueOf(otherId));
		runTasks();
		assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));

		// Here vid is given as a String, whereas thumbJob uses a long. Only the entry whose file
		// is empty is deleted: before the call there are two rows (lastId and empty2's), and
		// afterwards one.
		HashMap<String, Object> keep = new HashMap<>(), drop = new HashMap<>();
		keep.put("path", full.getPath());
		keep.put("vid", String.valueOf(lastId));
		File empty2 = new File(movies, "empty2.mp4");
		empty2.createNewFile();
		drop.put("path", empty2.getPath());
		drop.put("vid", String.valueOf(addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, empty2, "video/mp4", 3, 5)));
		module.deleteBatches(new Object[] { keep, drop });
		runTasks();
		assertFalse(empty2.exists());
		assertTrue(full.exists());
		assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
	}

	/**
	 * Counts every row in the collection. The cursor is closed by try-with-resources.
	 */
	int rows(Uri uri)
	{
		try (android.database.Cursor c = resolver.query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void fileOperations() throws Exception
	{
		File f = new File(movies, "a.mp4");
		Files.write(f.toPath(), new byte[4]);
		new File(movies, "inner").mkdir();
		HashMap<String, Object> ask = new HashMap<>();
		ask.put("upath", Uri.fromFile(f).toString());
		ask.put("parentDir", true);
		ask.put("write", true);
		// With parentDir set, the result also describes the enclosing folder. Its dir_list is
		// expected to begin with the subfolder "inner".
		HashMap dir = module.getDir(ask);
		assertEquals(true, dir.get("exist"));
		assertEquals(true, dir.get("canWrite"));
		HashMap parent = (HashMap) dir.get("parentDir");
		assertEquals(movies.getPath(), parent.get("dir"));
		assertEquals("inner", ((HashMap) ((Object[]) parent.get("dir_list"))[0]).get("name"));
		ask.put("upath", Uri.fromFile(new File(movies, "inner")).toString());
		ask.put("dir", true);
		// With dir set on a folder path, the dir entry carries no dir_list key.
		assertFalse(((HashMap) module.getDir(ask).get("dir")).containsKey("dir_list"));
		// An empty request gives an empty map.
		assertTrue(module.getDir(new HashMap<>()).isEmpty());

		assertEquals(new File(movies, "x/y").getPath(), module.mkDir(movies.getPath(), "x/y"));
		// mkDir returns the new path only when it creates the folder; a second call for the same
		// folder gives null.
		assertNull(module.mkDir(movies.getPath(), "x/y"));
		String deep = Uri.fromFile(new File(movies, "p/q")).toString();
		module.mkDirs(deep);
		assertTrue(module.fileExists(deep));

		assertEquals(Uri.fromFile(new File(movies, "b.mp4")).toString(), module.renameFile(f.getPath(), "b.mp4"));
		assertTrue(module.rename(new File(movies, "b.mp4").getPath(), new File(movies, "c.mp4").getPath()));
		// f was already renamed to b.mp4 above, so renaming the now missing source fails.
		assertFalse(module.rename(f.getPath(), new File(movies, "d.mp4").getPath()));
		module.mediaScanner(Uri.fromFile(new File(movies, "c.mp4")).toString(), "video/mp4");
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(movies, "c.mp4").getPath()));
		// Passing true shows a toast on success; the second call fails because the file is already
		// gone.
		assertTrue(module.deleteFileUri(Uri.fromFile(new File(movies, "c.mp4")).toString(), true));
		assertEquals("File successfully deleted.", ShadowToast.getTextOfLatestToast());
		assertFalse(module.deleteFileUri(Uri.fromFile(new File(movies, "c.mp4")).toString(), false));
		File g = tmp.newFile("g");
		assertTrue(module.deleteFile(g.getPath()));
		assertFalse(module.deleteFile(g.getPath()));

		String home = module.getHomeDir();
		assertEquals(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), home);
		// getPath also creates the folder under the home directory, as the isDirectory check
		// shows.
		assertEquals(Uri.fromFile(new File(home, "HDV")).toString(), module.getPath("HDV"));
		assertTrue(new File(home, "HDV").isDirectory());
		assertEquals(Uri.fromFile(RuntimeEnvironment.getApplication().getExternalFilesDir(null)).toString(), module.getTemp());
	}

	@Test
	public void infoCalls() throws Exception
	{
		assertEquals("video/mp4", module.getMimeType("http://h/v/clip.MP4?x".replace(".MP4", ".mp4")));
		assertEquals("image/png", module.getMimeTypeFromUrl("file:///a/b.png"));
		assertEquals("unknown", module.getMimeType("http://h/v/clip"));
		assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi, module.getDPI());
		CookieManager.getInstance().setCookie("http://h/page", "k=v");
		// The cookie set for /page is found even though the query and fragment are added to the
		// lookup URL.
		assertEquals("k=v", module.getCookie("http://h/page?q=1#f"));
		assertTrue(module.isInstalled("com.renvira.hdvpro"));
		assertFalse(module.isInstalled("no.such.app"));

		module.openDM("package:com.renvira.hdvpro");
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.renvira.hdvpro", settings.getDataString());
		Events ev = new Events().on(module, "dm_not_launched");
		// Once activities are checked, starting an intent that nothing resolves throws, and openDM
		// is expected to emit dm_not_launched instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		module.openDM("package:com.renvira.hdvpro");
		assertTrue(ev.has("dm_not_launched"));
	}

	@Test
	public void permissions() throws Exception
	{
		assertFalse(module.permGranted());
		assertFalse(module.hasPermission("storage"));
		shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// Permission names are matched regardless of case, since "Storage" counts as storage.
		assertTrue(module.hasPermission("Storage"));
		assertFalse(module.hasPermission("camera"));

		// Each row holds the module's name, the Android permission it maps to, and the request
		// code it is expected to use.
		String[][] names = { { "storage", Manifest.permission.READ_EXTERNAL_STORAGE, "103" },
				{ "location", Manifest.permission.ACCESS_FINE_LOCATION, "104" },
				{ "telephone", Manifest.permission.READ_PHONE_STATE, "102" } };
		for (String[] n : names) {
			Events cb = new Events();
			// A fresh activity per row, so getLastRequestedPermission reads this request and not
			// the previous one.
			activity = Robolectric.setupActivity(FbVideoDownloaderHdActivity.class);
			module.requestPermission(n[0], cb);
			org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
			assertEquals(Integer.parseInt(n[2]), req.requestCode);
			assertArrayEquals(new String[] { n[1] }, req.requestedPermissions);
			// telephone is denied and the others are granted, so the callback's success must
			// follow the grant each time.
			boolean grant = !n[0].equals("telephone");
			activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
					new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
			assertEquals(grant, cb.last("call").get("success"));
		}
	}
}
