/*
 * Checks what the app sets up when Robolectric starts it. The manifest's Application is
 * FbVideoDownloaderHdApplication and is the TiApplication singleton. The V8 runtime holds the four
 * external modules in registration order, each module's static APP is that application, and
 * opening the root activity makes it the current one.
 */
package com.renvira.hdvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zalsalia.ZalsaliaModule;

import custom.dm.one.Customdm1Module;

import evriria.lee.EvririaModule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lee.nads.NadsModule;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	@Test
	public void startRegistersModulesAndOpensRootActivity() throws Exception
	{
		TiApplication app = (TiApplication) RuntimeEnvironment.getApplication();
		assertSame(FbVideoDownloaderHdApplication.class, app.getClass());
		assertSame(app, TiApplication.getInstance());

		V8Runtime runtime = (V8Runtime) KrollRuntime.getInstance();
		assertEquals(Arrays.asList("evriria.lee", "com.zalsalia", "lee.nads", "custom.dm.one"),
				runtime.getExternalModules().keySet().stream().collect(Collectors.toList()));
		List<String> ids = KrollModule.getCustomModuleInfoList().stream().map(i -> i.getId()).collect(Collectors.toList());
		// The custom module list may hold entries before these four, so only its last four ids are
		// compared, in order.
		assertEquals(Arrays.asList("evriria.lee", "com.zalsalia", "lee.nads", "custom.dm.one"),
				ids.subList(ids.size() - 4, ids.size()));

		assertSame(app, EvririaModule.APP);
		assertSame(app, ZalsaliaModule.APP);
		// NadsModule and Customdm1Module keep APP package-private, so it is read by reflection
		// through Events.statics.
		assertSame(app, Events.statics(NadsModule.class, "APP"));
		assertSame(app, Events.statics(Customdm1Module.class, "APP"));

		FbVideoDownloaderHdActivity activity = Robolectric.setupActivity(FbVideoDownloaderHdActivity.class);
		assertSame(activity, app.getCurrentActivity());
	}
}
