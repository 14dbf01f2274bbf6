/* Stand-in for the Titanium SDK (the host that loads this app; no registry serves it): only what the app calls. */
package org.appcelerator.kroll;

/** The script-side object a call is made on; the stand-in has no JavaScript engine behind it. */
public class KrollObject
{
}
