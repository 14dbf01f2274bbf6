/*
 * Creates and configures the native WebView behind a MyviewProxy, then exposes thin wrappers for
 * navigation and lifecycle. The constructor reads the application and the cookie and mixed-content
 * flags from ZalsaliaModule statics, so onAppCreate must have run first. It enables JavaScript and
 * DOM storage, registers a WebJs bridge, attaches ChromeClient and WebClient, and forwards
 * downloads to the proxy as a download event with a readable size. Most wrappers test webView for
 * null because destroy clears it on the UI thread.
 */
package com.zalsalia;

import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiUIView;

public class Myview extends TiUIView {
    /**
     * Becomes null after destroy; the null checks below turn later calls into no-ops.
     */
    WebView webView = null;
    WebClient webClient = null;
    ChromeClient chromeClient = null;
    TiApplication APP = null;

    public Myview(TiViewProxy proxy) {
        super(proxy);
        APP = ZalsaliaModule.APP;
        // Built on the application's current activity, not on the activity handed to the proxy.
        webView = new WebView(APP.getCurrentActivity());

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        // Page scripts reach WebJs through the global name phwebjs.
        webView.addJavascriptInterface(new WebJs(this), "phwebjs");
        // The third-party cookie and mixed-content settings exist from Lollipop, so older devices
        // skip both flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ZalsaliaModule.THIRD_PARTY_COOKIE) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
            if (ZalsaliaModule.MIXED_CONTENT) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

                KrollDict kd = new KrollDict();
                kd.put("url", url);
                // name is the last path segment, so .../files/clip.mp4?x=1 gives clip.mp4; it is
                // null when the URL has no path.
                kd.put("name", Uri.parse(url).getLastPathSegment());
                kd.put("userAgent", userAgent);
                kd.put("contentDisposition", contentDisposition);
                // An unknown length comes as -1, so any size of zero or less is reported as NA.
                kd.put("contentLengthString", contentLength > 0 ? toReadAble(contentLength) : "NA");
                proxy.fireEvent("download", kd);
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);

        if (proxy.hasProperty("userAgent")) {
            settings.setUserAgentString(TiConvert.toString(proxy.getProperty("userAgent")));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(true);
        }

        // Both clients are created after the settings above and hold this view so they can reach
        // its proxy.
        chromeClient = new ChromeClient(this);
        webClient = new WebClient(this);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webClient);

        if (proxy.hasProperty("userAgent")) {
            settings.setUserAgentString(TiConvert.toString(getProxy().getProperty("userAgent")));
        }

        // The initial url property starts loading right away, before the native view is set.
        if (proxy.hasProperty("url")) {
            setUrl(TiConvert.toString(getProxy().getProperty("url")));
        }

        setNativeView(webView);
        // Reports the effective user agent once, after any custom userAgent property has been
        // applied.
        KrollDict kd = new KrollDict();
        kd.put("ua", webView.getSettings().getUserAgentString());
        proxy.fireEvent("wv_ua", kd);

    }

    /**
     * Divides by 1024 and again while the value is above 999, stopping at Gb, then rounds to two
     * decimals; 1500000 bytes gives 1464.84 Kb, which is over 999, so 1.43 Mb.
     */
    public String toReadAble(long lnum) {
        String units = "Kb";
        float num = (float) lnum / 1024;
        if (num > 999) {
            units = "Mb";
            num = num / 1024;
            if (num > 999) {
                units = "Gb";
                num = num / 1024;
            }
        }

        // Scaling by 100, rounding and scaling back keeps two decimals; float printing drops
        // trailing zeros, so 2.50 shows as 2.5.
        int tmp = Math.round(num * 100);
        num = (float) tmp / 100f;
        return num + units;

    }

    public void setUrl(String url) {
        Log.i(url, "=====================url is====>");
        webView.loadUrl(url);
    }

    public String getUserAgentString() {
        return (webView != null) ? webView.getSettings().getUserAgentString() : "Webview not ready";
    }

    public String getURL() {
        return (webView != null) ? webView.getUrl() : null;
    }

    public void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    public boolean canGoBack() {
        return (webView != null) ? webView.canGoBack() : false;
    }

    public boolean canGoForward() {
        return (webView != null) ? webView.canGoForward() : false;
    }

    /**
     * canGoBack already returns false for a null webView, so this needs no separate check.
     */
    public void goBack() {
        if (canGoBack()) {
            webView.goBack();
        }
    }

    public void goForward() {
        if (canGoForward()) {
            webView.goForward();
        }
    }

    public void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    public void pause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void resume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Posted to the UI thread because leaving fullscreen changes views.
     */
    public void intercept() {
        proxy.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chromeClient != null) {
                    chromeClient.intercept();
                }
            }
        });
    }

    /**
     * Runs on the UI thread; clearing webView after destroy makes later wrapper calls no-ops, and
     * releaseViews lets the proxy drop this view.
     */
    public void destroy() {
        proxy.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.destroy();
                    webView = null;
                    proxy.releaseViews();
                }
            }
        });
    }

}
