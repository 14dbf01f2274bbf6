/* Stand-in for the MobFox SDK (an ad service, not rebuilt). There is no ad server here: a load answers "no fill". */
package com.mobfox.sdk.bannerads;

import android.view.View;

public interface BannerListener
{
	void onBannerError(View banner, Exception e);

	void onBannerLoaded(View banner);

	void onBannerClosed(View banner);

	void onBannerClicked(View banner);

	void onBannerFinished();

	void onNoFill(View banner);
}
