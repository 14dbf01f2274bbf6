/*
 * Boots the Titanium application. After the base setup it registers app metadata, installs asset
 * decryption, builds the V8 runtime with four external modules and starts it. The order matters:
 * modules must be added to the runtime before KrollRuntime.init. Each module's onAppCreate hook
 * runs only after init and postOnCreate, and its KrollModuleInfo is then registered so scripts can
 * resolve the module by id.
 */
package com.renvira.hdvpro;

import com.zalsalia.ZalsaliaBootstrap;
import com.zalsalia.ZalsaliaModule;

import custom.dm.one.Customdm1Bootstrap;
import custom.dm.one.Customdm1Module;

import evriria.lee.EvririaBootstrap;
import evriria.lee.EvririaModule;

import lee.nads.NadsBootstrap;
import lee.nads.NadsModule;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

public final class FbVideoDownloaderHdApplication extends TiApplication {

	private static final String TAG = "FbVideoDownloaderHdApplication";

	@Override
	public void onCreate() {
		super.onCreate();

		// appInfo has to be set before postAppInfo, which publishes it to the framework.
		appInfo = new FbVideoDownloaderHdAppInfo(this);
		postAppInfo();
		// Installed before the runtime exists, so every asset read from the first script onward
		// goes through it.
		KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());
		V8Runtime runtime = new V8Runtime();

		// Each id here must match the id given in the corresponding KrollModuleInfo below.
		runtime.addExternalModule("evriria.lee", EvririaBootstrap.class);

		runtime.addExternalModule("com.zalsalia", ZalsaliaBootstrap.class);

		runtime.addExternalModule("lee.nads", NadsBootstrap.class);

		runtime.addExternalModule("custom.dm.one", Customdm1Bootstrap.class);

		// From here the runtime owns the module list, so any later addExternalModule call would be
		// too late.
		KrollRuntime.init(this, runtime);
		postOnCreate();
		// Hands the application to the module before any of its views exist; ZalsaliaModule, for
		// example, keeps it in the static APP that Myview and WebClient read.
		EvririaModule.onAppCreate(this);
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("evriria", "evriria.lee",
				"4466e9dd-323a-4148-b238-9b7a564dab24", "1.0.0", "evriria", "Your Name",
				"Specify your license", "Copyright (c) 2016 by Your Company"));
		ZalsaliaModule.onAppCreate(this);
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("zalsalia", "com.zalsalia",
				"75577591-76b4-4c7f-bb95-8c097fff3285", "1.0.0", "zalsalia", "Alex Example",
				"Specify your license", "Copyright (c) 2016 by Your Company"));
		NadsModule.onAppCreate(this);
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("nads", "lee.nads",
				"38d4ae16-f311-4e6c-a284-81e85276654b", "1.0.0", "nads", "Alex Example",
				"Specify your license", "Copyright (c) 2016 by Your Company"));
		Customdm1Module.onAppCreate(this);
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("customdm_1", "custom.dm.one",
				"ec075738-eda9-4a1f-a60d-ba14f986e9b2", "1.0.0", "customdm_1",
				"Sample Works", "Specify your license",
				"Copyright (c) 2017 by Your Company"));
	}

	/**
	 * Left empty, so no custom-module check runs when the root activity starts.
	 */
	@Override
	public void verifyCustomModules(TiRootActivity rootActivity) {

	}
}
