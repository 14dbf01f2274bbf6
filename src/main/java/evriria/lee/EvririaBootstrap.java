/*
 * Hands the Kroll module bootstrap call straight to a native method.
 */
package evriria.lee;

import org.appcelerator.kroll.KrollExternalModule;

public class EvririaBootstrap implements KrollExternalModule {
	public void bootstrap() {
		nativeBootstrap();
	}

	native private void nativeBootstrap();
}
