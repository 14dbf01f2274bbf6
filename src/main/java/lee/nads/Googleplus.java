/*
 * Wraps a Google +1 button for one URL; refresh initializes the button with that URL on the UI
 * thread and can be repeated.
 */
package lee.nads;

import com.google.android.gms.plus.PlusOneButton;

public class Googleplus {
	
	/**
	 * Request code passed along with the URL on every initialize.
	 */
	private static final int PLUS_ONE_REQUEST_CODE = 0;
	
	PlusOneButton gbtn = null;
	String url = null;
	
	public Googleplus(String nurl){
		url = nurl;
		gbtn = new PlusOneButton(NadsModule.APP.getCurrentActivity());
		gbtn.setAnnotation(1);
		gbtn.setSize(3);
	}
	
	public PlusOneButton getButton(){
		return gbtn;
	}
	
	public void refresh(){
		if(gbtn != null){
			NadsModule.APP.getCurrentActivity().runOnUiThread(new Runnable() {
				public void run() {
					gbtn.initialize(url, PLUS_ONE_REQUEST_CODE);
				}
			});
		}
	}
	
}
