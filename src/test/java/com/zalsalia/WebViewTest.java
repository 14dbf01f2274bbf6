/*
 * Drives MyviewProxy and ZalsaliaModule as a Titanium script would, and checks that the web view
 * they build acts on the script's properties and reports page events back. setUp opens the root
 * activity, turns on the module's third-party cookie and mixed content settings, and builds a
 * proxy through view(). view() also replaces the proxy, the Events record and the WebView field,
 * and shadow() reads whichever webView is current. Tests call the view's clients and listeners
 * directly, as the platform would, and read the recorded events by name. They idle the main looper
 * wherever the proxy posts work to the UI thread.
 */
package com.zalsalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvira.hdvpro.Events;
import com.renvira.hdvpro.FbVideoDownloaderHdActivity;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.appcelerator.titanium.TiBlob;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest
{
	/**
	 * Every event a test reads is listed here, so one Events record catches each of them for the
	 * current proxy.
	 */
	static final String[] EVENTS = { "wv_ua", "beforeload", "load", "loadprogress", "title", "favicon", "error",
			"sslerror", "download", "phwebjs", "fullscreen" };

	Activity activity;
	ZalsaliaModule module;
	MyviewProxy proxy;
	Events ev;
	WebView webView;

	/** The script: the module, then a proxy with its creation properties, its listeners and its view. */
	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(FbVideoDownloaderHdActivity.class);
		module = new ZalsaliaModule();
		// Set before the first view is built, because the settings take effect on views made after
		// them, as moduleSettingsTakeEffect shows.
		module.setThirdPartyCookie(true);
		module.setMixedContent(true);
		webView = view("https://example.com/start", false);
	}

	WebView view(String url, boolean ignoreSslError)
	{
		proxy = new MyviewProxy();
		proxy.setProperty("url", url);
		proxy.setProperty("userAgent", "TestAgent/1");
		proxy.setProperty("ignoreSslError", ignoreSslError);
		// A fresh record per view, so events from an earlier view in the same test never show up
		// in ev.
		ev = new Events().on(proxy, EVENTS);
		// The proxy's view wraps a native WebView, whose shadow exposes the clients, listeners and
		// history used below.
		return (WebView) proxy.getOrCreateView(activity).getNativeView();
	}

	/** Calls the proxy from a thread other than the UI thread, idling the UI thread meanwhile. */
	static <T> T offUiThread(Callable<T> call) throws Exception
	{
		// The call runs on a new thread while Events.await keeps idling the main looper, so any
		// work the proxy posts to the UI thread can run. await fails after 30 seconds, and
		// task.get rethrows the call's exception wrapped in ExecutionException.
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		Events.await(task::isDone);
		return task.get();
	}

	ShadowWebView shadow()
	{
		return shadowOf(webView);
	}

	@Test
	public void viewLoadsItsUrlWithItsUserAgent()
	{
		assertEquals("https://example.com/start", shadow().getLastLoadedUrl());
		assertEquals("TestAgent/1", ev.last("wv_ua").get("ua"));
		assertEquals("TestAgent/1", webView.getSettings().getUserAgentString());
	}

	@Test
	public void proxyMethodsFromTheUiThreadAndFromOthers() throws Exception
	{
		// called before the view exists, they do nothing
		MyviewProxy early = new MyviewProxy();
		early.setUrl("https://example.com/early");
		early.reload();
		assertNull(early.getURL());
		assertFalse(early.canGoBack());
		early.destroy();

		proxy.setUrl("https://example.com/two");
		assertEquals("https://example.com/two", proxy.getURL());
		// The same value is read back both on the UI thread and from another thread, so both paths
		// must reach the view.
		offUiThread(() -> { proxy.setUrl("https://example.com/three"); return null; });
		assertEquals("https://example.com/three", offUiThread(proxy::getURL));
		assertEquals("TestAgent/1", proxy.getUserAgentString());
		assertEquals("TestAgent/1", offUiThread(proxy::getUserAgentString));

		// Two history entries make a back step possible. There is no forward entry, so
		// canGoForward is only compared across threads.
		shadow().pushEntryToHistory("https://example.com/start");
		shadow().pushEntryToHistory("https://example.com/three");
		assertTrue(proxy.canGoBack());
		assertTrue(offUiThread(proxy::canGoBack));
		assertEquals(offUiThread(proxy::canGoForward), proxy.canGoForward());
		offUiThread(() -> { proxy.goBack(); proxy.reload(); proxy.pause(); proxy.resume(); proxy.stopLoading(); return null; });
		// The off-thread calls were posted, so they count only once the looper idles: one goBack,
		// one reload, no goForward.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadow().getGoBackInvocations());
		assertEquals(0, shadow().getGoForwardInvocations());
		assertEquals(1, shadow().getReloadInvocations());
		assertTrue(shadow().wasOnPauseCalled());
		assertTrue(shadow().wasOnResumeCalled());

		// The shadow is kept before destroy. Afterwards the proxy answers as a viewless one does,
		// with a null URL and no back step.
		ShadowWebView before = shadow();
		proxy.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(before.wasDestroyCalled());
		assertNull(proxy.getURL());
		assertFalse(proxy.canGoBack());
	}

	@Test
	public void pageEventsReachTheScript() throws Exception
	{
		WebViewClient client = shadow().getWebViewClient();
		WebChromeClient chrome = shadow().getWebChromeClient();
		client.onPageStarted(webView, "https://m.example.com/p?q", null);
		assertEquals("https", ev.last("beforeload").get("scheme"));
		assertEquals("m.example.com", ev.last("beforeload").get("host"));
		client.onPageFinished(webView, "https://m.example.com/p?q");
		assertEquals("https://m.example.com/p?q", ev.last("load").get("url"));
		chrome.onProgressChanged(webView, 40);
		// Progress reaches the script as a string with a percent sign, so 40 becomes "40%".
		assertEquals("40%", ev.last("loadprogress").get("percent"));
		chrome.onReceivedTitle(webView, "Title");
		assertEquals("Title", ev.last("title").get("title"));
		Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		chrome.onReceivedIcon(webView, icon);
		// The favicon reaches the script wrapped in a TiBlob that holds the same bitmap.
		assertEquals(icon, ((TiBlob) ev.last("favicon").get("favicon")).getImage());
		client.onReceivedError(webView, request("https://x.example/"), new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "no host"; }
		});
		assertEquals("no host", ev.last("error").get("message"));
		assertEquals(WebViewClient.ERROR_HOST_LOOKUP, ev.last("error").get("errorCode"));

		// The name is the URL's last path segment without its query, clip.mp4. 2048 bytes is 2048
		// / 1024 = 2.0, shown as "2.0Kb", while a length of 0 gives "NA" instead.
		shadow().getDownloadListener().onDownloadStart("https://cdn.example/v/clip.mp4?t=1", "UA", "attachment", "video/mp4", 2048);
		assertEquals("clip.mp4", ev.last("download").get("name"));
		assertEquals("UA", ev.last("download").get("userAgent"));
		assertEquals("2.0Kb", ev.last("download").get("contentLengthString"));
		shadow().getDownloadListener().onDownloadStart("https://cdn.example/x", "UA", null, null, 0);
		assertEquals("NA", ev.last("download").get("contentLengthString"));

		((WebJs) shadow().getJavascriptInterface("phwebjs")).fromWebView("{\"v\":1}");
		// The string passed to the "phwebjs" bridge arrives unchanged as the event's data.
		assertEquals("{\"v\":1}", ev.last("phwebjs").get("data"));

		boolean[] confirmed = { false };
		// The JsResult's receiver runs when the result is confirmed, so confirmed[0] shows whether
		// the alert's positive button confirmed it.
		JsResult result = new JsResult(r -> confirmed[0] = true) {};
		// Returning true means the client shows its own dialog, and the result stays open until a
		// button completes it.
		assertTrue(chrome.onJsAlert(webView, "https://m.example.com/", "Hello", result));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(confirmed[0]);

		// a page asking for the location gets the user's answer, and none before it
		StringBuilder geo = new StringBuilder();
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			String before = geo.toString();
			chrome.onGeolocationPermissionsShowPrompt("https://maps.example", (origin, allow, retain) -> geo.append(origin + " " + allow + " " + retain + ";"));
			assertEquals(before, geo.toString());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The negative button denies and the positive button allows; retain is false in both
		// answers.
		assertEquals("https://maps.example false false;https://maps.example true false;", geo.toString());
	}

	static WebResourceRequest request(String url)
	{
		// A minimal main-frame GET request in which only the URL varies.
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	/** Cancels; a view made with ignoreSslError asks the user, and proceeds only on Continue. */
	@Test
	public void sslErrorsProceedOnlyWhenIgnoredAndTheUserGoesOn()
	{
		// Button 0 marks the one pass whose view is built without ignoreSslError. Each pass builds
		// a new view and a new record, and in every pass the sslerror event carries the error
		// code.
		for (int button : new int[] { 0, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			webView = view("https://self-signed.example/", button != 0);
			String[] answer = { null };
			SslErrorHandler handler = new SslErrorHandler() {
				public void proceed() { answer[0] = "proceed"; }
				public void cancel() { answer[0] = "cancel"; }
			};
			shadow().getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://self-signed.example/"));
			assertEquals(SslError.SSL_UNTRUSTED, ev.last("sslerror").get("errorCode"));
			if (button != 0) {
				// No answer yet: the dialog holds the handler until a button is clicked.
				assertNull(answer[0]);
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(button == AlertDialog.BUTTON_POSITIVE ? "proceed" : "cancel", answer[0]);
		}
	}

	@Test
	public void otherSchemesAndAppLinksGoToApps()
	{
		WebViewClient client = shadow().getWebViewClient();
		// An https load stays in the view, and so does a market link while no activity resolves
		// it.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "market://details?id=a.b"));

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=a.b"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new android.content.pm.ActivityInfo();
		store.activityInfo.packageName = "a.store";
		store.activityInfo.name = "a.store.Main";
		// Once a store activity resolves the market intent, the client hands the link to it and
		// returns true.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
		assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=a.b"));
		assertEquals("market://details?id=a.b", shadowOf(activity).getNextStartedActivity().getDataString());
		// beforeload still holds the start page, so the handed-over link did not fire one.
		assertEquals("https://example.com/start", ev.last("beforeload").get("url"));

		// this app opens http links itself (Downact), so a YouTube link is handed over
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.youtube.com/watch?v=1"));
		assertEquals("https://www.youtube.com/watch?v=1", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void fullscreenHidesTheWebViewUntilIntercepted()
	{
		boolean[] hidden = { false };
		View video = new View(activity);
		// The callback given here is the one the view calls when leaving fullscreen; hidden[0]
		// records that call.
		shadow().getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(true, ev.last("fullscreen").get("fullscreen"));
		assertNotNull(video.getParent());
		// intercept() leaves fullscreen. After the looper idles, the WebView is visible again,
		// fullscreen false has been sent, the callback has run and the video view is detached.
		proxy.intercept();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(false, ev.last("fullscreen").get("fullscreen"));
		assertTrue(hidden[0]);
		assertNull(video.getParent());
	}

	/** Robolectric's cookie manager keeps no third-party setting, so only mixed content is seen here. */
	@Test
	public void moduleSettingsTakeEffect()
	{
		// setMixedContent(true) in setUp gives the first view compatibility mode; a view made
		// after setMixedContent(false) gets another mode.
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
		module.setThirdPartyCookie(false);
		module.setMixedContent(false);
		WebView plain = view("https://example.com/", false);
		assertNotEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, plain.getSettings().getMixedContentMode());
		// These static flags are cleared by passing false to the module's setters and to pwv, and
		// the last four lines turn all four on again.
		module.getVideo(false);
		module.getAudio(false);
		module.getCookie(false);
		proxy.pwv(false);
		assertFalse(ZalsaliaModule.GETVIDEO || ZalsaliaModule.GETAUDIO || ZalsaliaModule.GETCOOKIE || ZalsaliaModule.PAUSE_WV_VIDEO);
		module.getVideo(true);
		module.getAudio(true);
		module.getCookie(true);
		proxy.pwv(true);
	}

	@Test
	public void toReadAbleUnits()
	{
		Myview view = proxy.myView;
		// Below 1000 Kb, bytes show as Kb: 512 is 0.5Kb and 999 × 1024 is 999.0Kb. At 1000 × 1024
		// = 1024000 bytes it switches to Mb, giving 1024000 / 1048576 ≈ 0.98Mb, and 1536 MiB is
		// 1.5Gb.
		assertEquals("0.5Kb", view.toReadAble(512));
		assertEquals("999.0Kb", view.toReadAble(999 * 1024));
		assertEquals("0.98Mb", view.toReadAble(1000 * 1024));
		assertEquals("1.5Gb", view.toReadAble(1536L * 1024 * 1024));
	}
}
