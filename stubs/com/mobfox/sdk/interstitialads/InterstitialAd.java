/* Stand-in for the MobFox SDK (an ad service, not rebuilt). There is no ad server here: a load answers "no fill". */
package com.mobfox.sdk.interstitialads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
	private String inventoryHash;
	private InterstitialAdListener listener;

	public InterstitialAd(Context context)
	{
	}

	public void setListener(InterstitialAdListener listener)
	{
		this.listener = listener;
	}

	public InterstitialAdListener getListener()
	{
		return listener;
	}

	public void setInventoryHash(String inventoryHash)
	{
		this.inventoryHash = inventoryHash;
	}

	public void load()
	{
		final InterstitialAdListener l = listener;
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(() -> l.onInterstitialFailed(this, new Exception("no fill")));
		}
	}

	public void show()
	{
	}
}
