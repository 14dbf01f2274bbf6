/*
 * Shows MobFox banners and interstitials, and reports their outcome as Titanium events tagged
 * "mobfox". getBannerView takes banner views from layout resources in the app package, chosen by
 * size. An instance serves one Adsview: banner builds the embedded banner and banner_request loads
 * it, while inter builds the interstitial, inter_request loads it and inter_show presents it once
 * ready. Free banners from nbanner_request are laid over the current activity and tracked by
 * script id in the static banners map until nbanner_destroy.
 */
package lee.nads;

import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.mobfox.sdk.bannerads.Banner;
import com.mobfox.sdk.bannerads.BannerListener;
import com.mobfox.sdk.interstitialads.InterstitialAd;
import com.mobfox.sdk.interstitialads.InterstitialAdListener;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;

public class Mobfox {
	
	/**
	 * Makes Banner.setGetLocation(true) run only once per process, whether the constructor or
	 * nbanner_request comes first.
	 */
	static boolean setLocation = false;
	
	/**
	 * Free banners by the script's "id", each with the layout that holds it on the screen.
	 */
	public static HashMap<String, RelativeLayout> banners = new HashMap<String, RelativeLayout>();
	
	Adsview adsView = null;
	Banner mobView = null;
	InterstitialAd inter = null;

	/**
	 * Set by onInterstitialLoaded and cleared by inter_show, so each loaded ad can be shown once.
	 */
	boolean interReady = false;
	boolean interShowing = false;
	boolean interQuee = false;
	
	public Mobfox(Adsview av){
		if(!setLocation){
			setLocation = true;
			Banner.setGetLocation(true);	
		}
		
		adsView = av;
	}
	
	/**
	 * Inflates the layout resource named for the size and returns the view with id banner under
	 * key "banner", plus its pixel height under key "height". The default is layout320x50 at 50
	 * dp; rect_banner picks layout300x250 at 250 dp and inter_banner picks layout320x480 at 480
	 * dp. For example, 480 dp is 960 px at density 2.
	 */
	public static HashMap<String, Object> getBannerView(String adSize){
		String pkgName = NadsModule.APP.getCurrentActivity().getPackageName();
		Resources resources = NadsModule.APP.getCurrentActivity().getResources();
		int layout_id = resources.getIdentifier("layout320x50", "layout", pkgName);
		int height = Adsview.dp2px(50);
		
		if(adSize.equalsIgnoreCase("rect_banner")){
			layout_id = resources.getIdentifier("layout300x250", "layout", pkgName);
			height = Adsview.dp2px(250);
		}
		else if(adSize.equalsIgnoreCase("inter_banner")){
			layout_id = resources.getIdentifier("layout320x480", "layout", pkgName);
			height = Adsview.dp2px(480);
		}
		
		int banner_id = resources.getIdentifier("banner", "id", pkgName);

		View layout_view = LayoutInflater.from(NadsModule.APP.getApplicationContext()).inflate(layout_id, null);
		
		HashMap<String,Object> h = new HashMap<String,Object>();
		h.put("banner", layout_view.findViewById(banner_id));
		h.put("height", height);
		return h;
	}
	
	public static void nbanner_request(final HashMap<String,String> h){
		if(!setLocation){
			setLocation = true;
			Banner.setGetLocation(true);	
		}
		
		NadsModule.APP.getCurrentActivity().runOnUiThread(new Runnable(){
			public void run(){
				String invHash = h.get("invHash");
				String adSize = h.get("adSize");
				
				boolean top = false;
				// Only the key's presence matters; any value pins the banner to the top.
				if(h.containsKey("top")) top = true;
				
				HashMap<String, Object> bannerView = getBannerView(adSize);
				
				Banner nbanner = (Banner)bannerView.get("banner");
				int height = (Integer)bannerView.get("height");
				Log.i(adSize + "=================>",String.valueOf(height));
				nbanner.setInventoryHash(invHash);
				
				RelativeLayout layout = new RelativeLayout(NadsModule.APP.getCurrentActivity());
		        LayoutParams layoutParams = 
		            new LayoutParams(LayoutParams.FILL_PARENT, height);
		        layoutParams.addRule(top ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		        layout.addView(nbanner, layoutParams);
		        // The layout, not the banner, is stored, so nbanner_destroy can remove it
		        // directly; a missing id is stored under the key "null".
		        banners.put(String.valueOf(h.get("id")), layout);
		        NadsModule.APP.getCurrentActivity().
		            addContentView(layout, 
		                new LayoutParams(LayoutParams.FILL_PARENT,
		                		LayoutParams.FILL_PARENT));
				
		        nbanner.load();
			}
		});
	}
	
	/**
	 * Builds the embedded banner with listeners but does not load it; banner_request does that.
	 * refresh is 0 when the map has no refresh key, as with the map Adsview passes.
	 */
	public Banner banner(HashMap<String, Object> h){
		String invHash = String.valueOf(h.get("invHash"));
		String adSize = String.valueOf(h.get("adSize"));
		
		int refresh = 0;
		if(h.containsKey("refresh")) refresh = (Integer)h.get("refresh");
		
		mobView = (Banner)getBannerView(adSize).get("banner");
		mobView.setRefresh(refresh);
		mobView.setListener(new BannerListener() {
			public void onBannerError(View banner, Exception e) {
				KrollDict data = new KrollDict();
				data.put("ads", "mobfox");
				data.put("error", String.valueOf(e));
				adsView.getProxy().fireEvent("banner_failed", data);
			}
			
			public void onBannerLoaded(View banner) {
				KrollDict data = new KrollDict();
				data.put("ads", "mobfox");
				adsView.getProxy().fireEvent("banner_received", data);
			}
			
			public void onBannerClosed(View banner) {}
			public void onBannerClicked(View banner) {}
			public void onBannerFinished() {}

			// A no-fill is reported as banner_failed with a fixed message, so scripts handle it
			// like an error.
			public void onNoFill(View banner) {
				KrollDict data = new KrollDict();
				data.put("ads", "mobfox");
				data.put("error", "No error but no ads available for this region");
				adsView.getProxy().fireEvent("banner_failed", data);
			}
		});
		
		mobView.setInventoryHash(invHash);
		
		return mobView;
	}
	
	public void banner_request(){
		if(mobView != null){
			NadsModule.APP.getCurrentActivity().runOnUiThread(new Runnable() {
				public void run() {
					mobView.load();
				}
			});
		}
	}
	
	/**
	 * Replaces any earlier interstitial; loading waits for inter_request.
	 */
	public void inter(final String invHash){
		inter = new InterstitialAd(NadsModule.APP.getCurrentActivity());
		
		inter.setListener(new InterstitialAdListener(){
			public void onInterstitialLoaded(InterstitialAd ad) {
				interReady = true;
				KrollDict data = new KrollDict();
				data.put("ads", "mobfox");
				adsView.getProxy().fireEvent("inter_received", data);
			}

			public void onInterstitialClosed(InterstitialAd ad) {
				interShowing = false;
				// a request made while the ad was showing is run now
				if(interQuee){
					interQuee = false;
					inter_request();
				}	
				
				KrollDict data = new KrollDict();
				data.put("ads", "mobfox");
				adsView.getProxy().fireEvent("inter_closed", data);
			}

			public void onInterstitialClicked(InterstitialAd ad) {}
			public void onInterstitialFinished() {}
			public void onInterstitialShown(InterstitialAd ad) {}

			public void onInterstitialFailed(InterstitialAd ad, Exception e) {
				KrollDict data = new KrollDict();
				data.put("ads", "mobfox");
				data.put("error", String.valueOf(e));
				adsView.getProxy().fireEvent("inter_failed", data);
			}
		});
		
		inter.setInventoryHash(invHash);
		
	}
	
	/**
	 * While an ad is showing, any number of requests collapse into one queued load, which
	 * onInterstitialClosed runs.
	 */
	public void inter_request(){
		if(inter != null){
			if(interShowing){
				if(!interQuee) interQuee = true;
			}
			else{
				NadsModule.APP.getCurrentActivity().runOnUiThread(new Runnable() {
					public void run() {
						inter.load();
					}
				});
			}
		}
	}
	
	public void inter_show(final boolean rotate){
		if(inter != null){
			 NadsModule.APP.getCurrentActivity().runOnUiThread(new Runnable(){
				public void run(){
					KrollDict d = new KrollDict();
					d.put("ads", "mobfox");
					if(rotate) d.put("rotate", true);
					// interReady, not the SDK, decides whether to show; inter_show always fires,
					// with success only when an ad was shown.
					if(interReady){
						interShowing = true;
						interReady = false;
						d.put("success", true);
						inter.show();
					}
					adsView.getProxy().fireEvent("inter_show", d);
				}
			});
		}
	}
	
	/**
	 * Takes the banner's layout off the screen on the UI thread. An unknown id does nothing.
	 */
	public static void nbanner_destroy(final String id){
		NadsModule.APP.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				Adsview.removeLayout(banners.remove(id));
			}
		});
	}
	
	/**
	 * Only drops the references; free banners in the static map stay until nbanner_destroy.
	 */
	public void adDestroy(){
		if(mobView != null){
			mobView = null;
		}
		if(inter != null){
			inter = null;
		}
	}
	
}
