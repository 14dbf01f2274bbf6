/*
 * Turns WebView navigation callbacks into events on the owning Myview's proxy: beforeload when a
 * page starts, load when it finishes, error on load failures and sslerror on certificate problems.
 * It also decides which URLs leave the WebView: any non-HTTP scheme, and HTTP hosts ending in
 * play.google.com or youtube.com, go to an external activity when one can open them. Certificate
 * errors are cancelled unless the proxy's ignoreSslError property is true, in which case the user
 * decides.
 */
package com.zalsalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.appcelerator.kroll.KrollDict;

public class WebClient extends WebViewClient {
	Myview myView = null;

	public WebClient(Myview _myView) {
		myView = _myView;
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);
		KrollDict dict = new KrollDict();
		dict.put("url", url);
		myView.getProxy().fireEvent("load", dict);
	}

	/**
	 * Shared by onPageStarted and launchIntent; scheme and host come from the parsed URL and can
	 * be null for URLs without them.
	 */
	private void fireBeforeLoad(String url) {
		KrollDict dict = new KrollDict();
		Uri uri = Uri.parse(url);
		dict.put("url", url);
		dict.put("scheme", uri.getScheme());
		dict.put("host", uri.getHost());
		myView.getProxy().fireEvent("beforeload", dict);
	}

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        fireBeforeLoad(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // From Marshmallow the base class's request-based overload forwards main-frame errors
        // here, so this version check keeps one error event per failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            KrollDict data = new KrollDict();
            data.put("url", failingUrl);
            data.put("errorCode", errorCode);
            data.put("message", description);
            myView.getProxy().fireEvent("error", data);
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webRequest, WebResourceError webError) {
        // On these versions errors for subresources such as images or scripts arrive too, so an
        // error event is not always about the page itself.
        super.onReceivedError(webView, webRequest, webError);

        int errorCode = webError.getErrorCode();
        String description = webError.getDescription().toString();

        KrollDict data = new KrollDict();
        data.put("url", webRequest.getUrl().toString());
        data.put("errorCode", errorCode);
        data.put("message", description);
        myView.getProxy().fireEvent("error", data);
    }

    /**
     * Opens the URI with ACTION_VIEW only when some activity resolves it, then fires beforeload
     * again for the page the WebView still shows.
     */
    private boolean launchIntent(Uri uri, WebView webView){
        boolean ret = false;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(ZalsaliaModule.APP.getPackageManager()) != null) {
            myView.getProxy().getActivity().startActivity(intent);
            ret = true;
            fireBeforeLoad(webView.getUrl());
        }
        return ret;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        boolean ret = false;

        Uri uri = Uri.parse(url);
        // The scheme is lowercased, and the tests below ignore case as well.
        String scheme = uri.getScheme().toLowerCase();
        // Only load HTTP/HTTPS with webView
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            // Handle other scheme, such as vnd.youtube: amzn: ...
            ret = launchIntent(uri, webView);

        } else {
            // endsWith also matches subdomains such as m.youtube.com.
            String host = uri.getHost().toLowerCase();
            if ( host.endsWith("play.google.com") || host.endsWith("youtube.com") ) {
                ret = launchIntent(uri, webView);
            }
        }
        // true keeps the WebView from loading the URL; false lets it load, which includes a
        // non-HTTP URL no app could open.
        return ret;
    }

    @Override
    public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError error) {

        // sslerror fires before the decision and carries only the primary error code.
        KrollDict data = new KrollDict();
        data.put("errorCode", error.getPrimaryError());
        myView.getProxy().fireEvent("sslerror", data);

        boolean ignore = false;
        if(myView.getProxy().hasProperty("ignoreSslError")) {
            // The property is cast straight to boolean, so it has to be set as a boolean.
            boolean ignore_ssl_error = (boolean) myView.getProxy().getProperty("ignoreSslError");
            if (ignore_ssl_error) {
                ignore = true;
            }
        }

        if(ignore){
            // The app allows going on, but only the user decides, for this error.
            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Continue proceeds with this one load; Cancel stops it.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                }
            };
            new AlertDialog.Builder(myView.getProxy().getActivity())
                    .setMessage("The security certificate of " + error.getUrl() + " is not trusted. Continue anyway?")
                    .setPositiveButton("Continue", answer)
                    .setNegativeButton("Cancel", answer)
                    .setCancelable(false)
                    .show();
        }else{
            // Without the property, or when it is false, the load is cancelled without asking.
            handler.cancel();
        }
    }
}
