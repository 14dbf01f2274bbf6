/* Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt). There is no ad server here: a load answers "no fill". */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Knows it is loaded only when its listener is told so; a shown ad is used up. */
public final class InterstitialAd
{
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setAdListener(final AdListener listener)
	{
		adListener = new AdListener() {
			public void onAdLoaded() { loaded = true; listener.onAdLoaded(); }
			public void onAdFailedToLoad(int errorCode) { loaded = false; listener.onAdFailedToLoad(errorCode); }
			public void onAdClosed() { listener.onAdClosed(); }
		};
	}

	public AdListener getAdListener()
	{
		return adListener;
	}

	public void loadAd(AdRequest request)
	{
		final AdListener listener = adListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
		}
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void show()
	{
		loaded = false;
	}
}
