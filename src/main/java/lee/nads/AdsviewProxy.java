/*
 * Script-facing proxy that creates the Adsview and forwards calls to it. The nbanner methods go
 * straight to static provider code and need no view. The other ad methods reach the provider
 * objects inside the view that createView built.
 */
package lee.nads;

import android.app.Activity;

import java.util.HashMap;

import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

public class AdsviewProxy extends TiViewProxy {
	
	Adsview adsView = null;

	public AdsviewProxy() {
		super();
	}

	@Override
	public TiUIView createView(Activity activity) {
		// Kept so that later method calls can reach the providers built from this proxy's
		// properties.
		adsView = new Adsview(this);
		return adsView;
	}
	
	public void googlePlus_refresh(){
		if(adsView != null && adsView.googlePlus != null){
			adsView.googlePlus.refresh();
		}
	}
	
	public void admob_nbanner_request(HashMap h){
		Admob.nbanner_request(h);
	}
	
	public void admob_nbanner_destroy(String id){
		Admob.nbanner_destroy(id);
	}
	
	/**
	 * Requires createView to have run with a banner or admob property, which creates the Admob
	 * provider.
	 */
	public void admob_banner_request(String device_id){
		adsView.admob.banner_request(device_id);
	}
	
	public void admob_inter_request(String device_id){
		adsView.admob.inter_request(device_id);
	}
	
	public void admob_inter_show(boolean rotate){
		adsView.admob.inter_show(rotate);
	}
	
	public void mobfox_nbanner_request(HashMap h){
		Mobfox.nbanner_request(h);
	}
	
	public void mobfox_nbanner_destroy(String id){
		Mobfox.nbanner_destroy(id);
	}
	
	public void mobfox_banner_request(){
		adsView.mobfox.banner_request();
	}
	
	public void mobfox_inter_request(){
		adsView.mobfox.inter_request();
	}
	
	public void mobfox_inter_show(boolean rotate){
		adsView.mobfox.inter_show(rotate);
	}
	
	public void adDestroy(){
		adsView.adDestroy();
	}

}
