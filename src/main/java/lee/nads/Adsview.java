/*
 * Titanium view that hosts either a Google +1 button or ad providers, chosen once from the proxy's
 * properties in the constructor. With a googlePlus property it shows only the button. Otherwise
 * the banner property picks an Admob or Mobfox banner as the native view, and the admob and mobfox
 * properties set up interstitials, which load at once when admobLoad or mobfoxLoad is present.
 * Provider objects are created on first need and shared between banner and interstitial.
 */
package lee.nads;

import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

public class Adsview extends TiUIView {
	
	Admob admob = null;
	Mobfox mobfox = null;
	Googleplus googlePlus = null;

	public Adsview(TiViewProxy proxy) {
		super(proxy);
		
		if(proxy.hasProperty("googlePlus")){
			if(googlePlus == null) googlePlus = new Googleplus(String.valueOf(proxy.getProperty("googlePlus")));
			this.setNativeView(googlePlus.getButton());
			googlePlus.refresh();
		}
		else{
			if(proxy.hasProperty("flurry")) FlurryAgent.init(NadsModule.APP.getCurrentActivity(), String.valueOf(proxy.getProperty("flurry")));
			
			String device_id = null;
			// device_id is passed to every Admob request made here; without it, requests carry no
			// test device.
			if(proxy.hasProperty("device_id")) device_id = String.valueOf(proxy.getProperty("device_id"));
			
			if(proxy.hasProperty("banner")){
				String banner = String.valueOf(proxy.getProperty("banner"));
				
				if(banner.equalsIgnoreCase("admob")){
					if(admob == null) admob = new Admob(this);
					HashMap<String,Object> d = new HashMap<String,Object>();
					d.put("adSize", proxy.getProperty("adSize"));
					d.put("adUnit", proxy.getProperty("adUnit"));
					
					this.setNativeView(admob.banner(d));
					admob.banner_request(device_id);
				}
				if(banner.equalsIgnoreCase("mobfox")){
					if(mobfox == null) mobfox = new Mobfox(this);
					HashMap<String,Object> h = new HashMap<String,Object>();
					h.put("invHash", proxy.getProperty("invHash"));
					h.put("adSize", proxy.getProperty("adSize"));
					
					this.setNativeView(mobfox.banner(h));
					mobfox.banner_request();
				}
			}
			
			// The property value is the interstitial ad unit; an Admob already made for the banner
			// above is reused.
			if(proxy.hasProperty("admob")){
				if(admob == null) admob = new Admob(this);
				String adUnit = String.valueOf(proxy.getProperty("admob"));
				admob.inter(adUnit, device_id);
				if(proxy.hasProperty("admobLoad")) admob.inter_request(device_id);
			}
			
			if(proxy.hasProperty("mobfox")){
				if(mobfox == null) mobfox = new Mobfox(this);
				mobfox.inter(String.valueOf(proxy.getProperty("mobfox")));
				if(proxy.hasProperty("mobfoxLoad")) mobfox.inter_request();
			}
		}
	}
	
	/**
	 * Rounds dp times screen density to the nearest pixel: 50 dp at density 1.5 gives 75.5, which
	 * is truncated to 75.
	 */
	public static int dp2px(int dp){ 
        float scale = NadsModule.APP.getResources().getDisplayMetrics().density; 
        return (int) (dp * scale + 0.5f); 
	}
	
	/**
	 * Takes a free banner's full-screen layout, added over the activity content, off the screen.
	 * A missing or already removed layout does nothing.
	 */
	static void removeLayout(View layout){
		if(layout != null && layout.getParent() != null){
			((ViewGroup) layout.getParent()).removeView(layout);
		}
	}
	
	/**
	 * Destruction runs on the UI thread, and the provider fields are cleared so a second call does
	 * nothing.
	 */
	public void adDestroy(){
		NadsModule.APP.getCurrentActivity().runOnUiThread(new Runnable(){
			public void run(){
				if(admob != null){
					admob.adDestroy();
					admob = null;
				}
				if(mobfox != null){
					mobfox.adDestroy();
					mobfox = null;
				}
			}
		});
	}
	
}
