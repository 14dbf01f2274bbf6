/*
 * Bootstraps the module by calling its native method, which is implemented in native code.
 */
package lee.nads;

import org.appcelerator.kroll.KrollExternalModule;

public class NadsBootstrap implements KrollExternalModule {

	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
	
}
