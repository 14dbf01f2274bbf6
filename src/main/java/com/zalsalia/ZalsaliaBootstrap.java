/*
 * The V8 runtime calls bootstrap, which registers this module's bindings through native code.
 */
package com.zalsalia;

import org.appcelerator.kroll.KrollExternalModule;

public class ZalsaliaBootstrap implements KrollExternalModule
{	
	@Override
	public void bootstrap()
	{
		nativeBootstrap();
	}

    private native void nativeBootstrap();
}
