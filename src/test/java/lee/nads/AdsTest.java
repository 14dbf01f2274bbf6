/*
 * Robolectric tests of an ad view made through AdsviewProxy: AdMob and MobFox banners and
 * interstitials, free-floating banners keyed by id, size names, a plus-one button and Flurry
 * start-up. view() builds a proxy from property pairs, listens for the six events, creates the
 * native view and drains the main looper. The tests expect failure events right after creation, so
 * success paths are driven by calling the SDK listeners directly. Results are counted through the
 * recorded event names.
 */
package lee.nads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.plus.PlusOneButton;
import com.mobfox.sdk.bannerads.Banner;
import com.renvira.hdvpro.Events;
import com.renvira.hdvpro.FbVideoDownloaderHdActivity;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
	/**
	 * The events each proxy is subscribed to; count() tallies how often each occurs.
	 */
	static final String[] EVENTS = { "banner_received", "banner_failed", "inter_received", "inter_failed", "inter_show", "inter_closed" };

	Activity activity;
	AdsviewProxy proxy;
	Events ev;

	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(FbVideoDownloaderHdActivity.class);
		// Free banners live in static maps keyed by id, so they are cleared before each test.
		Admob.banners.clear();
		Mobfox.banners.clear();
	}

	/** The script: a proxy with creation properties (name, value, ...), its listeners and its view. */
	Adsview view(Object... props)
	{
		proxy = new AdsviewProxy();
		// Properties come in name, value pairs; an odd count would index past the end of the
		// array.
		for (int i = 0; i < props.length; i += 2) {
			proxy.setProperty((String) props[i], props[i + 1]);
		}
		// Listeners are attached before the view exists, so events fired while it is being created
		// are caught.
		ev = new Events().on(proxy, EVENTS);
		Adsview view = (Adsview) proxy.getOrCreateView(activity);
		// Creation posts work to the main looper, and the failure events are only seen after it
		// runs.
		idle();
		return view;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	long count(String name)
	{
		return ev.names.stream().filter(name::equals).count();
	}

	@Test
	public void admobBannerAndInterstitial()
	{
		Adsview view = view("banner", "admob", "adSize", "rect_banner", "adUnit", "unit-1", "device_id", "dev",
				"admob", "inter-1", "admobLoad", true);
		assertEquals(AdSize.MEDIUM_RECTANGLE, ((AdView) view.getNativeView()).getAdSize());
		assertEquals("Error code is 3", ev.last("banner_failed").get("error"));
		assertEquals("admob", ev.last("inter_failed").get("ads"));

		// Shown before any load, the event keeps the rotate argument but has no success key.
		proxy.admob_inter_show(true);
		idle();
		assertEquals(true, ev.last("inter_show").get("rotate"));
		assertFalse(ev.last("inter_show").containsKey("success"));

		InterstitialAd inter = view.admob.admInter;
		inter.getAdListener().onAdLoaded();
		assertEquals("admob", ev.last("inter_received").get("ads"));
		proxy.admob_inter_show(false);
		idle();
		assertEquals(true, ev.last("inter_show").get("success"));
		proxy.admob_inter_request("dev");
		idle();
		// Requesting again adds no failure here, but closing the ad brings a second inter_failed,
		// which shows a new load follows the close.
		assertEquals(1, count("inter_failed"));
		inter.getAdListener().onAdClosed();
		idle();
		assertTrue(ev.has("inter_closed"));
		assertEquals(2, count("inter_failed"));

		proxy.admob_banner_request("dev");
		idle();
		assertEquals(2, count("banner_failed"));
		proxy.adDestroy();
		idle();
		// Destroying the view drops its AdMob holder.
		assertNull(view.admob);
	}

	@Test
	public void mobfoxBannerAndInterstitial()
	{
		Adsview view = view("banner", "mobfox", "adSize", "rect_banner", "invHash", "h1", "mobfox", "h2", "mobfoxLoad", true);
		assertTrue(view.getNativeView() instanceof Banner);
		// MobFox reports its failure text through banner_failed, just as AdMob reports its error
		// code.
		assertEquals("No error but no ads available for this region", ev.last("banner_failed").get("error"));
		assertEquals("mobfox", ev.last("inter_failed").get("ads"));

		com.mobfox.sdk.interstitialads.InterstitialAd inter = view.mobfox.inter;
		proxy.mobfox_inter_show(false);
		idle();
		assertFalse(ev.last("inter_show").containsKey("success"));
		inter.getListener().onInterstitialLoaded(inter);
		proxy.mobfox_inter_show(true);
		idle();
		assertEquals(true, ev.last("inter_show").get("success"));
		proxy.mobfox_inter_request();
		idle();
		assertEquals(1, count("inter_failed"));
		inter.getListener().onInterstitialClosed(inter);
		idle();
		assertEquals(2, count("inter_failed"));
		assertTrue(ev.has("inter_closed"));

		proxy.mobfox_banner_request();
		idle();
		// A new banner request adds a second banner_failed.
		assertEquals(2, count("banner_failed"));
		proxy.adDestroy();
		idle();
		assertNull(view.mobfox);
	}

	@Test
	public void freeBannersSitOnTopOfTheContentUntilDestroyed()
	{
		view("banner", "none");
		ViewGroup content = activity.findViewById(android.R.id.content);
		HashMap<String, String> a = new HashMap<>();
		a.put("adSize", "large_banner");
		a.put("id", "a1");
		a.put("top", "yes");
		proxy.admob_nbanner_request(a);
		HashMap<String, String> m = new HashMap<>();
		m.put("adSize", "rect_banner");
		m.put("invHash", "h");
		m.put("id", "m1");
		proxy.mobfox_nbanner_request(m);
		idle();

		AdView admob = Admob.banners.get("a1");
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) admob.getLayoutParams();
		// large_banner is 100 dp high, and top "yes" pins it to the parent's top. The AdMob banner
		// sits in a wrapper layout that is added to the content view.
		assertEquals(Adsview.dp2px(100), lp.height);
		assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
		assertSame(content, admob.getParent().getParent());
		RelativeLayout mobfox = Mobfox.banners.get("m1");
		lp = (RelativeLayout.LayoutParams) mobfox.getChildAt(0).getLayoutParams();
		// The MobFox container is added straight to the content view. With no "top" key, its
		// banner is pinned to the bottom, at 250 dp for rect_banner.
		assertEquals(Adsview.dp2px(250), lp.height);
		assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertSame(content, mobfox.getParent());

		// An unknown id is ignored, and the real ones are detached from the content view and
		// removed from the maps.
		proxy.mobfox_nbanner_destroy("unknown");
		proxy.mobfox_nbanner_destroy("m1");
		proxy.admob_nbanner_destroy("a1");
		idle();
		assertNull(mobfox.getParent());
		assertNull(admob.getParent().getParent());
		assertTrue(Mobfox.banners.isEmpty());
		assertTrue(Admob.banners.isEmpty());

		proxy.admob_nbanner_request(a);
		idle();
		ViewGroup layout = (ViewGroup) Admob.banners.get("a1").getParent();
		// Destroying any Admob instance, even one built with null, clears every free AdMob banner
		// and detaches its layout.
		new Admob(null).adDestroy();
		assertTrue(Admob.banners.isEmpty());
		assertNull(layout.getParent());
	}

	@Test
	public void sizeNamesAndTheirHeights()
	{
		// Each size name has a height in dp; an unknown name falls back to the standard 50 dp
		// banner.
		String[][] sizes = { { "smart_banner", "50" }, { "rect_banner", "250" }, { "large_banner", "100" }, { "full_banner", "60" }, { "other", "50" } };
		AdSize[] adSizes = { AdSize.SMART_BANNER, AdSize.MEDIUM_RECTANGLE, AdSize.LARGE_BANNER, AdSize.FULL_BANNER, AdSize.BANNER };
		Admob admob = new Admob(null);
		for (int i = 0; i < sizes.length; i++) {
			HashMap<String, String> h = new HashMap<>();
			h.put("adSize", sizes[i][0]);
			h.put("id", sizes[i][0]);
			Admob.nbanner_request(h);
			idle();
			AdView banner = Admob.banners.get(sizes[i][0]);
			assertEquals(Adsview.dp2px(Integer.parseInt(sizes[i][1])), banner.getLayoutParams().height);
			assertEquals(adSizes[i], banner.getAdSize());
			HashMap<String, Object> d = new HashMap<>();
			d.put("adSize", sizes[i][0]);
			// admob.banner maps the same names to the same AdSize as the free banners do.
			assertEquals(adSizes[i], admob.banner(d).getAdSize());
		}
		// MobFox layouts return the banner with its height in pixels, 480 dp for inter_banner.
		String[][] layouts = { { "banner", "50" }, { "rect_banner", "250" }, { "inter_banner", "480" } };
		for (String[] l : layouts) {
			HashMap<String, Object> h = Mobfox.getBannerView(l[0]);
			assertTrue(h.get("banner") instanceof Banner);
			assertEquals(Adsview.dp2px(Integer.parseInt(l[1])), h.get("height"));
		}
	}

	@Test
	public void plusOneButtonAndFlurry()
	{
		// With googlePlus set, the native view is a plus-one button, and no AdMob banner is made
		// even though banner is admob.
		Adsview view = view("googlePlus", "https://example.com/app", "banner", "admob", "flurry", "KEY");
		PlusOneButton button = (PlusOneButton) view.getNativeView();
		assertTrue(button.isEnabled());
		assertEquals("https://example.com/app", button.getContentDescription());
		assertNull(view.admob);
		button.setEnabled(false);
		// Refreshing re-enables the button, as the check after it shows.
		proxy.googlePlus_refresh();
		idle();
		assertTrue(button.isEnabled());

		view("banner", "admob", "flurry", "KEY");
		// Flurry start-up is checked through the log line it writes under its tag.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("init KEY")));
	}
}
