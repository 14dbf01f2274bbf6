/* Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt). There is no ad server here: a load answers "no fill". */
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded() {}

	public void onAdFailedToLoad(int errorCode) {}

	public void onAdClosed() {}
}
