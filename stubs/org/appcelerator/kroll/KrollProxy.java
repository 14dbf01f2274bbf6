/* Stand-in for the Titanium SDK (the host that loads this app; no registry serves it): only what the app calls. */
package org.appcelerator.kroll;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.appcelerator.titanium.TiApplication;

/** What modules and view proxies share: a script's properties and event listeners. */
public class KrollProxy
{
	private final Map<String, Object> properties = new ConcurrentHashMap<>();
	private final Map<String, List<KrollFunction>> listeners = new ConcurrentHashMap<>();
	private final KrollObject krollObject = new KrollObject();

	public void addEventListener(String eventName, KrollFunction listener)
	{
		listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/** Hands the event's dict to each listener added for the name, on the calling thread. */
	public boolean fireEvent(String eventName, Object data)
	{
		List<KrollFunction> list = listeners.get(eventName);
		if (list == null || list.isEmpty()) {
			return false;
		}
		KrollDict event = data instanceof Map ? new KrollDict((Map<String, Object>) data) : new KrollDict();
		for (KrollFunction listener : list) {
			listener.call(krollObject, (HashMap) event);
		}
		return true;
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public boolean hasProperty(String name)
	{
		return properties.containsKey(name);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public KrollObject getKrollObject()
	{
		return krollObject;
	}

	public Activity getActivity()
	{
		return TiApplication.getInstance().getCurrentActivity();
	}
}
