/*
 * Launcher activity for the app; all behavior comes from TiRootActivity.
 */
package com.renvira.hdvpro;

import org.appcelerator.titanium.TiRootActivity;

public final class FbVideoDownloaderHdActivity extends TiRootActivity
{
}
