/*
 * Hands module start-up to a native routine when the runtime calls bootstrap.
 */
package custom.dm.one;

import org.appcelerator.kroll.KrollExternalModule;

public class Customdm1Bootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap() 
	{
		nativeBootstrap();
	}
	
	private native void nativeBootstrap();
}
