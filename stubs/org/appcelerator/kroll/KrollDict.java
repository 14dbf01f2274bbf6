/* Stand-in for the Titanium SDK (the host that loads this app; no registry serves it): only what the app calls. */
package org.appcelerator.kroll;

import java.util.HashMap;
import java.util.Map;

import org.appcelerator.titanium.util.TiConvert;

public class KrollDict extends HashMap<String, Object>
{
	public KrollDict()
	{
	}

	public KrollDict(Map<? extends String, ? extends Object> map)
	{
		super(map);
	}

	public String getString(String key)
	{
		return TiConvert.toString(get(key));
	}
}
