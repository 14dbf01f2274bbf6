/*
 * Shows Google Mobile Ads banners and interstitials, and reports their outcome as Titanium events
 * with "ads" set to "admob". An instance serves one Adsview: banner builds the embedded view and
 * banner_request loads it, while inter builds the interstitial and inter_request and inter_show
 * load and present it. Each of these does nothing until its build step has run. Free banners are
 * static: nbanner_request lays one per script id over the current activity, and it stays in the
 * shared banners map until nbanner_destroy or adDestroy.
 */
package lee.nads;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Iterator;

import org.appcelerator.kroll.KrollDict;

public class Admob {
	
	/**
	 * Free banners by the script's id, shared by every instance; a repeated id maps to the newest
	 * AdView.
	 */
	public static HashMap<String,AdView> banners = new HashMap<String, AdView>();
	
	Adsview adsView = null;
	AdView admView = null;
	InterstitialAd admInter = null;
	
	/**
	 * Set when inter_request arrives while an interstitial is showing, so onAdClosed makes that
	 * request afterwards.
	 */
	boolean interQuee = false;
	boolean interShowing = false;
	
	public Admob(Adsview av){
		adsView = av;
	}
	
	/**
	 * Runs on the UI thread. String.valueOf turns a missing key into the text "null", so adSize,
	 * adUnit and id are never null here; a missing device_id stays null and adds no test device.
	 */
	public static void nbanner_request(final HashMap<String,String> d){
		NadsModule.APP.getCurrentActivity().runOnUiThread(new Runnable(){
			public void run(){
				final String size = String.valueOf(d.get("adSize"));
				final String adUnit = String.valueOf(d.get("adUnit"));
				final String did = d.get("device_id") == null ? null : String.valueOf(d.get("device_id"));
				final String id = String.valueOf(d.get("id"));
				
				boolean top = false;
				// Only the presence of the key matters, so any value, even false, pins the banner
				// to the top.
				if(d.containsKey("top")) top = true;
				
				AdView nbanner = new AdView(NadsModule.APP.getCurrentActivity());
				banners.put(id, nbanner);
				
				AdSize which = AdSize.BANNER;
				// Height in dp for the layout slot. Unknown sizes fall back to a 50 dp BANNER, and
				// SMART_BANNER also keeps 50. For example, rect_banner gives MEDIUM_RECTANGLE and
				// 250 dp, which dp2px turns into 500 px at density 2.
				int ah = 50;
				
				if(size.equalsIgnoreCase("smart_banner")){
					which = AdSize.SMART_BANNER;
				}
				else if(size.equalsIgnoreCase("rect_banner")){
					which = AdSize.MEDIUM_RECTANGLE;
					ah = 250;
				}
				else if(size.equalsIgnoreCase("large_banner")){
					which = AdSize.LARGE_BANNER;
					ah = 100;
				}
				else if(size.equalsIgnoreCase("full_banner")){
					ah = 60;
					which = AdSize.FULL_BANNER;
				}
				
				nbanner.setAdSize(which);
				nbanner.setAdUnitId(adUnit);
				
				int aheight = Adsview.dp2px(ah);
				
				// The banner sits in its own full-screen RelativeLayout over the activity content,
				// aligned to the top or bottom edge; nbanner_destroy removes this layout through
				// the banner's parent.
				RelativeLayout layout = new RelativeLayout(NadsModule.APP.getCurrentActivity());
		        LayoutParams layoutParams = 
		            new LayoutParams(LayoutParams.FILL_PARENT, aheight);
		        layoutParams.addRule(top ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		        layout.addView(nbanner, layoutParams);
		        NadsModule.APP.getCurrentActivity().
		            addContentView(layout, 
		                new LayoutParams(LayoutParams.FILL_PARENT,
		                		LayoutParams.FILL_PARENT));
		        
		        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		        if(did != null) adRequestBuilder.addTestDevice(did);
		        nbanner.loadAd(adRequestBuilder.build());
			}
		});
	}
	
	/**
	 * Builds the embedded banner with listeners but sends no request, so the caller must run
	 * banner_request next to load it. The same size names as nbanner_request apply, with BANNER
	 * for anything else.
	 */
	public AdView banner(HashMap<String, Object> d){
		
		final String size = String.valueOf(d.get("adSize"));
		final String adUnit = String.valueOf(d.get("adUnit"));
		
		admView = new AdView(NadsModule.APP.getCurrentActivity());
		admView.setAdListener(new AdListener(){
			public void onAdLoaded(){
				KrollDict data = new KrollDict();
				data.put("ads", "admob");
				adsView.getProxy().fireEvent("banner_received", data);
			}
			
			public void onAdFailedToLoad(int errorCode){
				KrollDict nd = new KrollDict();
				nd.put("ads", "admob");
				nd.put("error", "Error code is " + errorCode);
				adsView.getProxy().fireEvent("banner_failed", nd);
			}
		});
		
		AdSize which = AdSize.BANNER;
		
		if(size.equalsIgnoreCase("smart_banner")) which = AdSize.SMART_BANNER;
		else if(size.equalsIgnoreCase("rect_banner")) which = AdSize.MEDIUM_RECTANGLE;
		else if(size.equalsIgnoreCase("large_banner")) which = AdSize.LARGE_BANNER;
		else if(size.equalsIgnoreCase("full_banner")) which = AdSize.FULL_BANNER;
		
		admView.setAdSize(which);
		admView.setAdUnitId(adUnit);	
		
		return admView;
	}
	
	/**
	 * Replaces any earlier interstitial; the listener keeps device_id and reuses it for a request
	 * queued while the ad shows.
	 */
	public void inter(final String adUnit, final String device_id){
		admInter = new InterstitialAd(NadsModule.APP.getCurrentActivity());
		admInter.setAdUnitId(adUnit);
		admInter.setAdListener(new AdListener(){
			public void onAdLoaded(){
				KrollDict data = new KrollDict();
				data.put("ads", "admob");
				adsView.getProxy().fireEvent("inter_received", data);
			}
			
			public void onAdClosed(){
				interShowing = false;
				// a request made while the ad was showing is run now
				if(interQuee){
					interQuee = false;
					// The queued request uses the device_id given to inter, not the one passed to
					// the queued call.
					inter_request(device_id);
				}
				
				KrollDict data = new KrollDict();
				data.put("ads", "admob");
				adsView.getProxy().fireEvent("inter_closed", data);
			}
			
			public void onAdFailedToLoad(int errorCode){
				KrollDict nd = new KrollDict();
				nd.put("ads", "admob");
				nd.put("error", "Error code is " + errorCode);
				adsView.getProxy().fireEvent("inter_failed", nd);
			}
		});
	}
	
	public void banner_request(final String did){
		if(admView != null){
			NadsModule.APP.getCurrentActivity().runOnUiThread(new Runnable() {
				public void run() {
					AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
					 if(did != null) adRequestBuilder.addTestDevice(did);
					admView.loadAd(adRequestBuilder.build());
				}
			});
			
		}
	}
	
	/**
	 * Only one request is queued however many arrive while the ad shows; otherwise the load runs
	 * on the UI thread.
	 */
	public void inter_request(final String did){
		if(admInter != null){
			if(interShowing){
				if(!interQuee) interQuee = true;
			}
			else{
				NadsModule.APP.getCurrentActivity().runOnUiThread(new Runnable(){
					public void run(){
						AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
						 if(did != null) adRequestBuilder.addTestDevice(did);
						admInter.loadAd(adRequestBuilder.build());
					}
				});
			}
		}
	}
	
	/**
	 * Always fires inter_show, and sets success only when the ad had loaded, so a script can tell
	 * a shown ad from a skipped one.
	 */
	public void inter_show(final boolean rotate){
		if(admInter != null){
			 NadsModule.APP.getCurrentActivity().runOnUiThread(new Runnable(){
				public void run(){
					KrollDict d = new KrollDict();
					d.put("ads", "admob");
					if(rotate) d.put("rotate", true);
					if(admInter.isLoaded()){
						// Set before show so that requests made during display are queued instead
						// of loading a new ad.
						interShowing = true;
						d.put("success", true);
						admInter.show();
					}
					adsView.getProxy().fireEvent("inter_show", d);
				}
			});
		}
	}
	
	/**
	 * Takes the banner and the layout that holds it off the screen. An unknown id does nothing.
	 */
	public static void nbanner_destroy(final String id){
		NadsModule.APP.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				AdView nbanner = banners.get(id);
				if(nbanner != null){
					nbanner.destroy();
					Adsview.removeLayout((View) nbanner.getParent());
					banners.remove(id);
				}
			}
		});
	}
	
	/**
	 * Runs on the UI thread when called from Adsview.adDestroy. Because banners is static, it also
	 * destroys every free banner from any instance and removes each overlay layout.
	 */
	public void adDestroy(){
		if(admView != null){
			admView.destroy();
			admView = null;
		}
		
		Iterator<AdView> it = banners.values().iterator();
		while(it.hasNext()){
			AdView ad = it.next();
			ad.destroy();
			Adsview.removeLayout((View) ad.getParent());
		}
		banners.clear();
	}
}
