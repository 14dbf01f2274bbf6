package com.renvira.hdvpro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.kroll.KrollProxy;

/** Plays a script's listeners and callbacks: records what comes back, by name. */
public class Events implements KrollFunction
{
	public final List<String> names = new ArrayList<>();
	public final List<HashMap> dicts = new ArrayList<>();
	private final String name;

	public Events()
	{
		this("call");
	}

	private Events(String name)
	{
		this.name = name;
	}

	/** Listens to each of the names on the proxy, into this one record. */
	public Events on(KrollProxy proxy, String... eventNames)
	{
		for (String n : eventNames) {
			Events self = this;
			proxy.addEventListener(n, new KrollFunction() {
				public Object call(KrollObject o, HashMap args) { return self.record(n, args); }
				public Object call(KrollObject o, Object[] args) { return self.record(n, (HashMap) args[0]); }
			});
		}
		return this;
	}

	private synchronized Object record(String n, HashMap dict)
	{
		names.add(n);
		dicts.add(dict);
		return null;
	}

	public Object call(KrollObject o, HashMap args)
	{
		return record(name, args);
	}

	public Object call(KrollObject o, Object[] args)
	{
		for (Object a : args) {
			record(name, (HashMap) a);
		}
		return null;
	}

	public synchronized HashMap last(String n)
	{
		int i = names.lastIndexOf(n);
		return i < 0 ? null : dicts.get(i);
	}

	public synchronized void clear()
	{
		names.clear();
		dicts.clear();
	}

	public synchronized boolean has(String n)
	{
		return names.contains(n);
	}

	/** Idles the main looper, as the app's UI thread would run, until done or 30 seconds pass. */
	public static void await(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void awaitEvent(String n)
	{
		await(() -> has(n));
	}

	/** Reads, or with a value sets, a static field that the app keeps package-private. */
	public static Object statics(Class<?> owner, String field, Object... value) throws Exception
	{
		java.lang.reflect.Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		if (value.length > 0) {
			f.set(null, value[0]);
		}
		return f.get(null);
	}

	@Override
	public synchronized String toString()
	{
		return names + " " + dicts;
	}
}
