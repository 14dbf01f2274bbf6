/*
 * Exposes the Myview WebView to scripts as a Titanium view proxy and moves each call onto the UI
 * thread, where WebView has to be used. Getters that need an answer run directly when already on
 * the UI thread and otherwise send a blocking message whose AsyncResult is filled in
 * handleMessage. setUrl runs directly on the UI thread, while reload, navigation, stop, pause and
 * resume are always posted to the main handler. Most entry points first check that createView
 * produced myView and its WebView is still alive, and return null or false otherwise.
 */
package com.zalsalia;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

public class MyviewProxy extends TiViewProxy implements Handler.Callback {
    /**
     * Each id below is this base plus a distinct offset; handleMessage matches on them and passes
     * any other id to TiViewProxy.
     */
    private static final int MSG_FIRST_ID = 1212;
    private static final int MSG_GO_BACK = MSG_FIRST_ID + 101;
    private static final int MSG_RELOAD = MSG_FIRST_ID + 103;
    private static final int MSG_CAN_GO_BACK = MSG_FIRST_ID + 108;
    private static final int MSG_CAN_GO_FORWARD = MSG_FIRST_ID + 109;
    private static final int MSG_GO_FORWARD = MSG_FIRST_ID + 102;
    private static final int MSG_STOP_LOADING = MSG_FIRST_ID + 104;
    private static final int MSG_SET_URL = MSG_FIRST_ID + 105;
    private static final int MSG_GET_USER_AGENT = MSG_FIRST_ID + 107;
    private static final int MSG_PAUSE = MSG_FIRST_ID + 111;
    private static final int MSG_RESUME = MSG_FIRST_ID + 112;
    private static final int MSG_GET_URL = MSG_FIRST_ID + 115;

    Myview myView = null;

    @Override
    public TiUIView createView(Activity activity) {
        Log.i("yes======================>", "====PhWebViewProxy=====>");
        // Kept so later calls can reach the WebView; until this runs the methods below do nothing.
        myView = new Myview(this);
        return myView;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Stays true for every id handled here; only unlisted ids take the base class's answer.
        boolean ret = true;

        switch (msg.what) {
            case MSG_GET_USER_AGENT: {
                // Blocking senders wrap the message in an AsyncResult; setting its result releases
                // the waiting thread.
                AsyncResult res = (AsyncResult) msg.obj;
                res.setResult(myView.getUserAgentString());
                break;
            }
            case MSG_CAN_GO_BACK:
            case MSG_CAN_GO_FORWARD: {
                AsyncResult res = (AsyncResult) msg.obj;
                if (msg.what == MSG_CAN_GO_BACK) {
                    res.setResult(myView.canGoBack());
                } else {
                    res.setResult(myView.canGoForward());
                }
                break;
            }
            case MSG_GET_URL: {
                AsyncResult res = (AsyncResult) msg.obj;
                res.setResult(myView.getURL());
                break;
            }
            // These cases fall through to a single break after MSG_RESUME, and each one checks
            // msg.what so only its own action runs; MSG_RELOAD, for example, enters at reload and
            // then passes the stop, url, pause and resume guards without acting. A new case placed
            // in this chain needs the same guard.
            case MSG_GO_BACK:
                myView.goBack();
            case MSG_GO_FORWARD:
                if (msg.what == MSG_GO_FORWARD) {
                    myView.goForward();
                }
            case MSG_RELOAD:
                if (msg.what == MSG_RELOAD) {
                    myView.reload();
                }
            case MSG_STOP_LOADING:
                if (msg.what == MSG_STOP_LOADING) {
                    myView.stopLoading();
                }
            case MSG_SET_URL:
                if (msg.what == MSG_SET_URL) {
                    // obj holds the URL string that setUrl attached.
                    myView.setUrl(msg.obj.toString());
                }
            case MSG_PAUSE:
                if (msg.what == MSG_PAUSE) {
                    myView.pause();
                }
            case MSG_RESUME:
                if (msg.what == MSG_RESUME) {
                    myView.resume();
                }
                break;
            default: {
                ret = super.handleMessage(msg);
            }
        }
        return ret;
    }

    /**
     * Writes a shared static, so the value applies to every view in the process, not just this
     * one.
     */
    public void pwv(boolean pwv) {
        ZalsaliaModule.PAUSE_WV_VIDEO = pwv;
    }

    /**
     * Off the UI thread the URL is posted and loads later, so callers must not expect loading to
     * have started on return.
     */
    public void setUrl(String _url) {
        if (myView != null && myView.webView != null) {
            if (TiApplication.isUIThread()) {
                myView.setUrl(_url);
            } else {
                Message message = getMainHandler().obtainMessage(MSG_SET_URL);
                message.obj = _url;
                message.sendToTarget();
            }
        }
    }

    public String getUserAgentString() {
        if (myView != null && myView.webView != null) {
            if (TiApplication.isUIThread()) {
                return myView.getUserAgentString();
            } else {
                // Blocks the calling thread until handleMessage on the UI thread supplies the
                // value.
                return (String) TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_GET_USER_AGENT));
            }
        } else {
            return null;
        }
    }

    public String getURL() {
        if (myView != null && myView.webView != null) {
            if (TiApplication.isUIThread()) {
                return myView.getURL();
            } else {
                return (String) TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_GET_URL));
            }
        } else {
            return null;
        }
    }

    /**
     * Posted even when called on the UI thread, so the reload runs after the current message
     * finishes.
     */
    public void reload() {
        if (myView != null && myView.webView != null) {
            getMainHandler().sendEmptyMessage(MSG_RELOAD);
        }
    }

    public boolean canGoBack() {
        if (myView != null && myView.webView != null) {
            if (TiApplication.isUIThread()) {
                return myView.canGoBack();
            } else {
                // The cast unboxes the Boolean that handleMessage stores for MSG_CAN_GO_BACK.
                return (boolean) TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_CAN_GO_BACK));
            }
        } else {
            return false;
        }
    }

    public boolean canGoForward() {
        if (myView != null && myView.webView != null) {
            if (TiApplication.isUIThread()) {
                return myView.canGoForward();
            } else {
                return (boolean) TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_CAN_GO_FORWARD));
            }
        } else {
            return false;
        }
    }

    public void goBack() {
        if (myView != null && myView.webView != null) {
            getMainHandler().sendEmptyMessage(MSG_GO_BACK);
        }
    }

    public void goForward() {
        if (myView != null && myView.webView != null) {
            getMainHandler().sendEmptyMessage(MSG_GO_FORWARD);
        }
    }

    public void stopLoading() {
        if (myView != null && myView.webView != null) {
            getMainHandler().sendEmptyMessage(MSG_STOP_LOADING);
        }
    }

    public void pause() {
        if (myView != null && myView.webView != null) {
            getMainHandler().sendEmptyMessage(MSG_PAUSE);
        }
    }

    public void resume() {
        if (myView != null && myView.webView != null) {
            getMainHandler().sendEmptyMessage(MSG_RESUME);
        }
    }

    /**
     * Checks only myView, because Myview.destroy copes with an already-null WebView itself.
     */
    public void destroy() {
        if (myView != null) {
            myView.destroy();
        }
    }

    public void intercept() {
        if (myView != null && myView.webView != null) {
            myView.intercept();
        }
    }

}
