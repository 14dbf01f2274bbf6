/* Stand-in for the MobFox SDK (an ad service, not rebuilt). There is no ad server here: a load answers "no fill". */
package com.mobfox.sdk.interstitialads;

public interface InterstitialAdListener
{
	void onInterstitialLoaded(InterstitialAd ad);

	void onInterstitialFailed(InterstitialAd ad, Exception e);

	void onInterstitialClosed(InterstitialAd ad);

	void onInterstitialClicked(InterstitialAd ad);

	void onInterstitialShown(InterstitialAd ad);

	void onInterstitialFinished();
}
