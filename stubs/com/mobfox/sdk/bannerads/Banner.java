/* Stand-in for the MobFox SDK (an ad service, not rebuilt). There is no ad server here: a load answers "no fill". */
package com.mobfox.sdk.bannerads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class Banner extends View
{
	private String inventoryHash;
	private int refresh;
	private BannerListener listener;

	public Banner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public static void setGetLocation(boolean getLocation)
	{
	}

	public void setInventoryHash(String inventoryHash)
	{
		this.inventoryHash = inventoryHash;
	}

	public void setRefresh(int seconds)
	{
		refresh = seconds;
	}

	public void setListener(BannerListener listener)
	{
		this.listener = listener;
	}

	public void load()
	{
		final BannerListener l = listener;
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(() -> l.onNoFill(this));
		}
	}
}
