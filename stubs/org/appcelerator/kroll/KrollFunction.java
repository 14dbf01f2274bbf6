/* Stand-in for the Titanium SDK (the host that loads this app; no registry serves it): only what the app calls. */
package org.appcelerator.kroll;

import java.util.HashMap;

/** A script function handed to native code: an event listener or a callback. */
public interface KrollFunction
{
	Object call(KrollObject krollObject, HashMap args);

	Object call(KrollObject krollObject, Object[] args);
}
