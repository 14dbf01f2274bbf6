/*
 * Supplies fixed application metadata to the Titanium runtime through ITiAppInfo. Every getter
 * returns a constant, so changing identity, version or flags means editing these literals.
 */
package com.renvira.hdvpro;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class FbVideoDownloaderHdAppInfo implements ITiAppInfo
{
    private static final String LCAT = "AppInfo";

    /**
     * The application argument is not stored; FbVideoDownloaderHdApplication passes itself here
     * only to build the object.
     */
    public FbVideoDownloaderHdAppInfo(TiApplication app) {}

    public String getDeployType() {
        // Titanium reads the deploy type to choose production rather than development behavior.
        return "production";
    }

    public String getId() {
        return "com.renvira.hdvpro";
    }

    public String getName() {
        return "FB Video Downloader HD";
    }

    public String getVersion() {
        return "3.0.0";
    }

    public String getPublisher() {
        return "Sample Works";
    }

    public String getUrl() {
        return "";
    }

    public String getCopyright() {
        return "Sample Works";
    }

    public String getDescription() {
        return "undefined";
    }

    public String getIcon() {
        return "appicon.png";
    }

    /**
     * Returning false keeps Titanium analytics switched off.
     */
    public boolean isAnalyticsEnabled() {
        return false;
    }

    public String getGUID() {
        return "00000000-0000-0000-0000-000000000000";
    }

    public boolean isFullscreen() {
        return false;
    }

    public String getBuildType() {
        return "";
    }
}
