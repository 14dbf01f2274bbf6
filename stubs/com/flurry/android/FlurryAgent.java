/* Stand-in for the Flurry analytics SDK (an analytics service, not rebuilt): init is only logged. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent
{
	public static void init(Context context, String apiKey)
	{
		Log.i("FlurryAgent", "init " + apiKey);
	}
}
