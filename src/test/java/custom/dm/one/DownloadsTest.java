/*
 * Drives Customdm1Module as a script would against a local Server of a given size and mode. Each
 * test checks what reaches disk, which requests the server saw and which events came back. setUp
 * puts the static state of Notify and DownloadManager back to a known start and makes a module
 * with fixed chunk, deduct, agent and range-test settings. It also attaches one Events record and
 * makes a temporary sd folder. download() starts a task and waits for that task's finished or
 * error event, and assertSaved checks the saved path, its URI and that the bytes equal the
 * server's body.
 */
package custom.dm.one;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import com.android.providers.media.MediaProvider;
import com.renvira.hdvpro.Events;
import com.renvira.hdvpro.FbVideoDownloaderHdActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest
{
	static final String[] EVENTS = { "dmp_started", "dmp_progress", "dmp_building", "dmp_finished", "dmp_error", "dmp_warn" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Customdm1Module module;
	Events ev;
	Server server;
	String sd;

	/** The app as it starts, one root activity, and a script that made the module and listens. */
	@Before
	public void setUp() throws Exception
	{
		// The root activity comes first, as when the app starts. The statics below belong to
		// classes rather than to this module, so they are set explicitly before the module is
		// made.
		Robolectric.setupActivity(FbVideoDownloaderHdActivity.class);
		Events.statics(Notify.class, "APP", RuntimeEnvironment.getApplication());
		Events.statics(Notify.class, "receiver", (Object) null);
		Events.statics(Notify.class, "intent_service", (Object) null);
		DownloadManager.SERVICE_STARTED = false;
		DownloadManager.HANDLER = null;
		module = new Customdm1Module();
		module.dmInit();
		// Both settings are in Kb: 512 gives MIN_CHUNK_SIZE 524288 bytes and 60 gives a deduct of
		// 61440 bytes, as settingsAndHelpers shows with its own values.
		module.setMinChunks(512);
		module.setBytesDeduct(60);
		module.setDmUa(null);
		// With 0 the range test asks for bytes=0-0, as smallRangedFileGoesInOneRequest checks; 10
		// would ask for 0-10.
		module.resumeTestUpperRange(0);
		ev = new Events().on(module, EVENTS);
		// The module takes the folder as a file URI string; tests turn it back into a path with
		// Uri.parse(sd).getPath().
		sd = Uri.fromFile(tmp.newFolder("sd")).toString();
	}

	@After
	public void tearDown()
	{
		// Runs even when a test failed, so the next test starts without this module or server.
		module.onDestroy(null);
		if (server != null) {
			server.stop();
		}
	}

	HashMap<String, Object> dms(Object... kv)
	{
		// Threads default to 4 and the pairs override or add keys, so dms("integrity", true) gives
		// {threads=4, integrity=true}. An odd number of arguments runs past the end of the array.
		HashMap<String, Object> h = new HashMap<>();
		h.put("threads", 4);
		for (int i = 0; i < kv.length; i += 2) {
			h.put((String) kv[i], kv[i + 1]);
		}
		return h;
	}

	/** Starts a download of path and waits for its dmp_finished or dmp_error (a stopped task's late error aside). */
	HashMap download(String taskId, String url, String name, HashMap headers, HashMap<String, Object> dms)
	{
		module.dmStart(taskId, url, sd, name, false, headers, dms);
		// Waits only on events carrying this taskId, so a late error from another, stopped task
		// does not end the wait. When both events exist, the finished one wins.
		Events.await(() -> ended(taskId, "dmp_finished") != null || ended(taskId, "dmp_error") != null);
		return ended(taskId, "dmp_finished") != null ? ended(taskId, "dmp_finished") : ended(taskId, "dmp_error");
	}

	HashMap ended(String taskId, String event)
	{
		// Events' synchronized methods lock on the record itself, so holding ev here keeps
		// record() from adding while the two lists are scanned.
		synchronized (ev) {
			// Scans newest first, so the latest matching event is the one returned.
			for (int i = ev.names.size() - 1; i >= 0; i--) {
				if (ev.names.get(i).equals(event) && taskId.equals(ev.dicts.get(i).get("taskId"))) {
					return ev.dicts.get(i);
				}
			}
		}
		return null;
	}

	void assertSaved(HashMap finished, String name) throws Exception
	{
		// The file lands directly in the sd folder under the given name, and the event list serves
		// as the failure message.
		assertEquals(ev.toString(), new File(Uri.parse(sd).getPath(), name).getPath(), finished.get("fpath"));
		assertEquals(Uri.fromFile(new File((String) finished.get("fpath"))).toString(), finished.get("upath"));
		assertArrayEquals(server.body, Files.readAllBytes(new File((String) finished.get("fpath")).toPath()));
	}

	@Test
	public void rangedDownloadInPartsWithHeadersCookieAndUserAgent() throws Exception
	{
		server = new Server(1300000, "ranges");
		module.setDmUa("TestAgent/1");
		CookieManager.getInstance().setCookie(server.url("/file"), "a=b");
		HashMap<String, String> headers = new HashMap<>();
		headers.put("X-Test", "yes");
		// In the server's log each request line reads method, path, Range (null when there is
		// none), then agent, X-Test and cookie. The header and the cookie set for this URL go
		// along with each request.
		module.dmStart("t1", server.url("/file"), sd, "video.mp4", true, headers, dms());
		Events.await(() -> ev.has("dmp_finished") || ev.has("dmp_error"));

		assertSaved(ev.last("dmp_finished"), "video.mp4");
		// The folder named after the task holds the parts, and it is gone once they are joined
		// into video.mp4.
		assertFalse(new File(Uri.parse(sd).getPath(), "t1").exists());
		HashMap started = ev.last("dmp_started");
		assertEquals(true, started.get("canResume"));
		// contentLength is sent as a string and the headers as JSON.
		assertEquals("1300000", started.get("contentLength"));
		assertEquals("{\"X-Test\":\"yes\"}", started.get("headers"));
		assertTrue(ev.has("dmp_building"));
		assertTrue(server.requests.get(0), server.requests.get(0).startsWith("HEAD /file null ua=TestAgent/1 x=yes cookie=a=b"));
		// the first part begins with a small first check; each part then goes in MIN_CHUNK_SIZE steps
		assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("GET /file bytes=0-10240 ua=TestAgent/1 x=yes cookie=a=b")));
		assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("GET /file bytes=524288-1048576 ")));
		// With 524288-byte parts, a 1300000-byte body ends in a part from 1048577 to 1299999, its
		// last byte index.
		assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("GET /file bytes=1048577-1299999 ")));
	}

	@Test
	public void serverWithoutRangesGetsOneWholeRequestAndATakenNameGetsASuffix() throws Exception
	{
		server = new Server(700000, "plain");
		new File(Uri.parse(sd).getPath(), "clip.mp4").createNewFile();
		// clip.mp4 already exists, so the file is saved as clip_0.mp4.
		assertSaved(download("t2", server.url("/file"), "clip.mp4", null, dms()), "clip_0.mp4");
		assertEquals(false, ev.last("dmp_started").get("canResume"));
		assertFalse(ev.has("dmp_building"));
		// Two requests in all, so the body came in one whole GET with no parts built.
		assertEquals(2, server.requests.size());
	}

	@Test
	public void smallRangedFileGoesInOneRequest() throws Exception
	{
		server = new Server(1000, "ranges");
		assertSaved(download("t3", server.url("/file"), "small.bin", null, dms()), "small.bin");
		// Request 1 is the range test for bytes=0-0. A 1000-byte body is far below one part, so
		// request 2 is a whole GET with no Range.
		assertTrue(server.requests.toString(), server.requests.get(1).startsWith("GET /file bytes=0-0 "));
		assertTrue(server.requests.toString(), server.requests.get(2).startsWith("GET /file null "));
	}

	@Test
	public void aPartialReplyToTheRangeTestSwitchesToParts() throws Exception
	{
		server = new Server(1300000, "hidden");
		assertSaved(download("t4", server.url("/file"), "big.bin", null, dms()), "big.bin");
		// The first dmp_started says the download cannot resume. The partial reply to the range
		// test brings a second one with canResume true, and parts are built.
		assertEquals(false, ev.dicts.get(ev.names.indexOf("dmp_started")).get("canResume"));
		assertEquals(true, ev.last("dmp_started").get("canResume"));
		assertTrue(ev.has("dmp_building"));
	}

	@Test
	public void errorsReachTheScript() throws Exception
	{
		server = new Server(1000, "ranges");
		// A 404 becomes "HTTP ERROR - 404". The e3 and e4 runs show that five redirects are
		// followed and a sixth fails.
		assertEquals("HTTP ERROR - 404", download("e1", server.url("/missing"), "x", null, dms()).get("error"));
		ev.clear();
		assertEquals("MalformedURLException DOWNLOADHEADER INITHTTP", download("e2", "nourl", "x", null, dms()).get("error"));
		ev.clear();
		assertEquals("Too many redirects detected.", download("e3", server.url("/redirect/6"), "x", null, dms()).get("error"));
		ev.clear();
		assertSaved(download("e4", server.url("/redirect/5"), "after.bin", null, dms()), "after.bin");
	}

	/** A part broken off midway is asked for again and rewritten; a redirected whole GET is retried, not saved. */
	@Test
	public void failedTriesAreRetriedWithoutKeepingWhatTheyGot() throws Exception
	{
		server = new Server(1300000, "ranges");
		assertSaved(download("f1", server.url("/flaky"), "part.bin", null, dms()), "part.bin");
		// distinct() drops one copy of each repeated request line, so exactly one line appears
		// twice: the broken part, asked for again.
		assertEquals("one part asked for twice", 1, server.requests.size() - server.requests.stream().distinct().count());
		// Each mode gets a fresh server with a small body and a task id built from the mode, such
		// as franges.
		for (String mode : new String[] { "ranges", "plain" }) {
			server.stop();
			server = new Server(1000, mode);
			ev.clear();
			assertSaved(download("f" + mode, server.url("/flaky"), mode + ".bin", null, dms()), mode + ".bin");
		}
	}

	@Test
	public void stopMidwayFiresAnError() throws Exception
	{
		server = new Server(2000000, "ranges");
		module.dmStart("s1", server.url("/slow"), sd, "slow.bin", false, null, dms());
		Events.await(() -> ev.has("dmp_started"));
		// Without a folder, dmStop ends the task with an error mentioning interruption but leaves
		// it in TASKMAP.
		module.dmStop("s1", null, null);
		Events.await(() -> ev.has("dmp_error"));
		assertTrue(ev.last("dmp_error").get("error").toString().contains("interrupted"));
		assertTrue(DownloadManager.TASKMAP.containsKey("s1"));
		assertFalse(ev.has("dmp_finished"));
	}

	@Test
	public void stopWithFolderStopAllAndDestroy() throws Exception
	{
		server = new Server(2000000, "ranges");
		module.dmStart("s2", server.url("/slow"), sd, "a.bin", false, null, dms());
		module.dmStart("s3", server.url("/slow"), sd, "b.bin", false, null, dms());
		Events.await(() -> ev.names.stream().filter("dmp_started"::equals).count() == 2);
		// With the folder, the task is also dropped from TASKMAP and its part folder is deleted at
		// once.
		module.dmStop("s2", sd, null);
		assertFalse(DownloadManager.TASKMAP.containsKey("s2"));
		assertFalse(new File(Uri.parse(sd).getPath(), "s2").exists());
		module.dmStopAll();
		// Each stopped task sends an error, s2's late one included, so the wait counts distinct
		// task ids with an error until both are seen.
		Events.await(() -> ev.dicts.stream().filter(d -> d.containsKey("error")).map(d -> d.get("taskId")).distinct().count() == 2);
		assertFalse(DownloadManager.SERVICE_STARTED);
		module.onDestroy(null);
		// onDestroy marks the manager destroyed and drops TASKMAP; the dmInit below makes the
		// module usable again.
		assertTrue(DownloadManager.DESTROYED);
		assertNull(DownloadManager.TASKMAP);

		// the app comes back: the script inits the module again and downloads
		module.dmInit();
		ev.clear();
		assertSaved(download("s4", server.url("/file"), "again.bin", null, dms()), "again.bin");
	}

	@Test
	public void resumeFromExistingPartsAsksOnlyForTheRest() throws Exception
	{
		server = new Server(1300000, "ranges");
		// A part file is named start-end.phela inside the task's folder. With 524288-byte parts
		// the first part spans 0-524287, and here it already holds 100000 bytes.
		File part = new File(Uri.parse(sd).getPath(), "r1/0-524287.phela");
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), java.util.Arrays.copyOf(server.body, 100000));
		assertSaved(download("r1", server.url("/file"), "r.bin", null, dms()), "r.bin");
		// The part resumes at its stored length, 100000, and runs up to its end; nothing is asked
		// for from byte 0.
		assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("GET /file bytes=100000-524287 ")));
		assertFalse(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("GET /file bytes=0-")));
	}

	@Test
	public void overlapMismatchTruncatesWarnsAndRecovers() throws Exception
	{
		server = new Server(1300000, "ranges");
		// A deduct of 1 means 1024 bytes.
		module.setBytesDeduct(1);
		File part = new File(Uri.parse(sd).getPath(), "r2/0-524287.phela");
		part.getParentFile().mkdirs();
		byte[] start = java.util.Arrays.copyOf(server.body, 100000);
		// The last stored byte is changed, so the overlap no longer matches the server's body.
		start[99999]++;
		Files.write(part.toPath(), start);
		assertSaved(download("r2", server.url("/file"), "m.bin", null, dms("integrity", true)), "m.bin");
		assertEquals("0=Mismatched warning...0", ev.last("dmp_warn").get("warn"));
		// With integrity on, the resumed part is asked for from one byte before its end, 99999 for
		// 100000 stored bytes. On the mismatch it is cut by 1024 to 98976 bytes and asked for
		// again from 98975.
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /file bytes=99999-")));
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /file bytes=98975-")));
	}

	@Test
	public void truncateToCutsBytesDeductAndNeverBelowZero() throws Exception
	{
		File f = tmp.newFile();
		Files.write(f.toPath(), new byte[3000]);
		DownloadTask.BYTES_DEDUCT = 1024;
		// 3000 stored bytes for a part starting at 1000 and ending at 1000000 give flen = 3000 −
		// 1024 = 1976 and lbytes = 1000 + 1976 = 2976. ubytes adds one MIN_CHUNK_SIZE to that.
		HashMap<String, Object> h = Utility.truncateTo(1000, 1000000, f.getPath());
		((RandomAccessFile) h.get("fout")).close();
		assertEquals(1976L, h.get("flen"));
		assertEquals(2976L, h.get("lbytes"));
		assertEquals(2976L + DownloadManager.MIN_CHUNK_SIZE, h.get("ubytes"));
		DownloadTask.BYTES_DEDUCT = 5000;
		// A deduct of 5000 exceeds the 3000 stored bytes, so flen stops at 0, and ubytes is capped
		// at the part's end, 2000.
		h = Utility.truncateTo(1000, 2000, f.getPath());
		((RandomAccessFile) h.get("fout")).close();
		assertEquals(0L, h.get("flen"));
		assertEquals(2000L, h.get("ubytes"));
	}

	@Test
	public void lastPartEndsAtTheLastByte() throws Exception
	{
		module.setMinChunks(16);
		// Parts are 16 Kb, or 16384 bytes, and the body is one byte longer than four of them,
		// 65537 bytes. first_check is off, so there is no small first request.
		server = new Server(4 * 16384 + 1, "ranges");
		assertSaved(download("p1", server.url("/file"), "p.bin", null, dms("first_check", false)), "p.bin");
		// The odd last byte, index 65536, joins the fourth part rather than forming a fifth.
		for (String r : new String[] { "0-16383", "16384-32767", "32768-49151", "49152-65536" }) {
			assertTrue(server.requests.toString(), server.requests.stream().anyMatch(q -> q.startsWith("GET /file bytes=" + r + " ")));
		}
	}

	@Test
	public void getDmDataGivesEachTaskItsShare() throws Exception
	{
		File dir = new File(Uri.parse(sd).getPath(), "d1");
		dir.mkdirs();
		Files.write(new File(dir, "0-255.phela").toPath(), new byte[256]);
		Files.write(new File(dir, "256-511.phela").toPath(), new byte[256]);
		HashMap<String, Object> task = new HashMap<>(), absent = new HashMap<>();
		// Two part files of 256 bytes each against a contentLength of 1024 give 512 / 1024 = 50
		// percent.
		task.put("taskId", "d1"); task.put("sd", sd); task.put("contentLength", "1024");
		absent.put("taskId", "none"); absent.put("sd", sd); absent.put("contentLength", "1024");
		// The task list is passed as the first element of the argument array. The task with no
		// folder on disk is left out, so one entry comes back.
		Object[] data = module.getDmData(new Object[] { new Object[] { task, absent } });
		assertEquals(1, data.length);
		HashMap d = (HashMap) data[0];
		assertEquals(50, d.get("perc"));
		assertEquals("1.0Kb", d.get("contentLengthString"));
		assertEquals("0.5Kb", d.get("bytesDownloadedString"));
	}

	@Test
	public void settingsAndHelpers() throws Exception
	{
		module.setMinChunks(64);
		// 64 Kb is 65536 bytes, FILE_JOIN_SIZE is in Mb so 2 gives 2097152, and a deduct of 2
		// gives 2048.
		assertEquals(65536, DownloadManager.MIN_CHUNK_SIZE);
		module.setFileJoinSize(2);
		assertEquals(2097152, DownloadManager.FILE_JOIN_SIZE);
		module.setBytesDeduct(2);
		assertEquals(2048, DownloadTask.BYTES_DEDUCT);
		assertEquals("b.mp4", module.getFileName("http://h/a/b.mp4?x=1"));
		// toReadAble takes the byte count as a string, so "1536" is 1.5Kb.
		assertEquals("1.5Kb", module.toReadAble("1536"));
		assertEquals("2.0Mb", module.toReadAble("2097152"));
		assertEquals("1.0Gb", module.toReadAble(String.valueOf(1024L * 1024 * 1024)));
		module.resumeTestUpperRange(10);
		server = new Server(1000, "plain");
		download("u1", server.url("/file"), "u.bin", null, dms("join_by_fch", false));
		// resumeTestUpperRange(10) widens the range test to bytes=0-10.
		assertTrue(server.requests.toString(), server.requests.get(1).startsWith("GET /file bytes=0-10 "));
		// 125 seconds is 2m5s with no hour part, and 3725 seconds is 1h2m5s.
		assertEquals("2m5s", DownloadTask.formatTime(125));
		assertEquals("1h2m5s", DownloadTask.formatTime(3725));
	}

	@Test
	public void progressNotificationWithCloseRunsTheServiceInTheForeground() throws Exception
	{
		server = new Server(1300000, "ranges");
		download("n1", server.url("/file"), "n.mp4", null, dms());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The download started the service, but Robolectric only records the start. So the service
		// is built and its command run here to see its foreground notification.
		Intent started = app.getNextStartedService();
		assertEquals(Fsservice.class.getName(), started.getComponent().getClassName());
		Fsservice service = Robolectric.buildService(Fsservice.class, started).create().startCommand(0, 1).get();
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals("Download in progress", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Close", n.actions[0].title);

		// Firing the Close action stops the service and clears SERVICE_STARTED.
		n.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Fsservice.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertFalse(DownloadManager.SERVICE_STARTED);

		// dlComplete posts under NOTI_ID a notification titled with the given text and carrying no
		// actions.
		module.dlComplete("n.mp4 done");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(nm).getNotification(Notify.NOTI_ID);
		assertEquals("n.mp4 done", done.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(done.actions == null || done.actions.length == 0);
	}

	@Test
	public void notificationTapShowsTheDownloadsOrRelaunchesTheApp() throws Exception
	{
		download("n2", "nourl", "x", null, dms());
		Events ui = new Events().on(module, "dm_ui");
		// While the module is alive, opening Notiact fires dm_ui for the script.
		Robolectric.buildActivity(Notiact.class).create();
		assertTrue(ui.has("dm_ui"));

		module.onDestroy(null);
		// Once the module is destroyed, Notiact instead starts the root activity with phelaextra
		// "dmui" and finishes.
		Notiact act = Robolectric.buildActivity(Notiact.class).create().get();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(FbVideoDownloaderHdActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("dmui", next.getStringExtra("phelaextra"));
		assertTrue(act.isFinishing());
	}

	@Test
	public void linkOpenedWithTheAppFiresIntentDlAndRelaunches() throws Exception
	{
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/v.mp4"));
		// The manifest routes https view intents to Downact.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		assertEquals(Downact.class.getName(), info.activityInfo.name);
		Events dl = new Events().on(module, "intent_dl");
		// Downact fires intent_dl with the link and relaunches the root activity, carrying the
		// link in phelaextra.
		Downact act = Robolectric.buildActivity(Downact.class, view).create().get();
		assertEquals("https://example.com/v.mp4", dl.last("intent_dl").get("data"));
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(FbVideoDownloaderHdActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("https://example.com/v.mp4", next.getStringExtra("phelaextra"));
	}

	@Test
	public void asyncDeleteRemovesTheFileAndItsLibraryRow() throws Exception
	{
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		File video = tmp.newFile("gone.mp4");
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DATA, video.getPath());
		resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		row.put(MediaStore.Video.Media.DATA, "/other/kept.mp4");
		resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		// Two rows, one for the file and one for another path. The delete runs asynchronously, so
		// both the file's removal and the row count are awaited, and the other row stays.
		module.asyncDelete(video.getPath());
		Events.await(() -> !video.exists());
		Events.await(() -> count(resolver) == 1);
	}

	static int count(ContentResolver resolver)
	{
		// try-with-resources closes the cursor after counting every video row.
		try (Cursor c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}
}
