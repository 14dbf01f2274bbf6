package com.renvira.hdvpro;

import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * The app's hook through which Titanium reads its hidden script assets. This project ships no
 * such assets, so it holds none and answers that there is no such asset.
 */
public class AssetCryptImpl implements KrollAssetHelper.AssetCrypt
{
	@Override
	public String readAsset(String path)
	{
		return null;
	}
}
