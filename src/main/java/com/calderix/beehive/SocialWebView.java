/*
 * WebView that hosts the social pages. It enables JavaScript, DOM storage and an app cache in a
 * folder from Resolver, and exposes a Shim object to page scripts under the name BEEHIVE.
 * isTrusted limits navigation to the local server on port 8000 and to API.baseURI, both in
 * shouldOverrideUrlLoading and in loadVisible. Shim calls are passed on to Handlers or services,
 * so the hosting code must set closeHandler, photoPickerHandler, cameraHandler and uploadHandler
 * before the page calls them.
 */
package com.calderix.beehive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SocialWebView extends WebView {

    /**
     * Request code under which the hosting activity gets the result when the feed-refresh callback
     * PendingIntent is sent.
     */
    public static final int REFRESHED_FEED = 1337;
    WebSettings webSettings;
    Handler closeHandler;
    Handler photoPickerHandler;
    public Handler uploadHandler;
    Handler cameraHandler;

    public SocialWebView (Context context, String appID) {
        super(context);

        addJavascriptInterface(new Shim(appID), "BEEHIVE");
        webSettings = this.getSettings();
        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation, so links outside the trusted prefixes are
                // never loaded in this view.
                return !isTrusted(url);
            }
        });
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
            {
                // Doubles what is asked each time the cache fills: 20 MB needed becomes a 40 MB
                // quota.
                quotaUpdater.updateQuota(spaceNeeded * 2);
            }

            // Not an override; it formats the text for the ConsoleMessage override below.
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.d("gcsocial", message + " -- From line "+ lineNumber + " of " + sourceID);
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                onConsoleMessage(m.message(), m.lineNumber(), m.sourceId());
                // Returning true marks the message handled, so WebView does not log it again.
                return true;
            }
        });

        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(1024 * 1024 * 20);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAppCachePath(Resolver.getFolder(context, "cache"));

    }

    public void setCloseHandler(Handler handler) {
        closeHandler = handler;
    }

    public void runJS (String js) {
        // The trailing void(0) keeps the page from being replaced by the script's result.
        loadUrl("javascript:" + js + ";void(0)");
    }

    public void loadVisible () {
        String url = "http://localhost:8000/android.html";
        Log.d("gcsocial", "Loading url " + url);
        loadUrl(url);
    }

    // The BEEHIVE bridge is for pages of the local server and the social server alone
    private static boolean isTrusted(String url) {
        // The trailing slash after API.baseURI stops a host that only begins with the same text
        // from matching.
        return url.startsWith("http://localhost:8000/") || url.startsWith(API.baseURI + "/");
    }

    public void loadVisible(String addr) {
        // A null or untrusted address falls back to the local page.
        if (addr == null || !isTrusted(addr)) {
            loadVisible();
        } else {
            Log.d("gcsocial", "Loading url " + addr);
            loadUrl(addr);
        }
    }

    public class Shim {

        private String appID;

        public Shim (String appID) {
            this.appID = appID;
        }
        public String getAppID() {
            return this.appID;
        }

        public String getDeviceID () {
            return Device.getDeviceID(getContext());
        }

        public void close() {
            // Shim methods run on a WebView background thread, so they hand work to Handlers
            // instead of touching views directly.
            closeHandler.sendEmptyMessage(1);
        }

        public void openPhotoPicker() {
            photoPickerHandler.sendEmptyMessage(1);
        }

        public void openCamera() {
            cameraHandler.sendEmptyMessage(1);
        }

        public void refreshFeed() {
            Intent intent = new Intent("com.calderix.beehive.REFRESH_FEED");
            // Limiting the intent to this package keeps the refresh request inside the app.
            intent.setPackage(getContext().getPackageName());
            // The view must be created with a SocialWebViewActivity as its context; the one-shot
            // PendingIntent lets the service report back once under REFRESHED_FEED.
            SocialWebViewActivity activity = (SocialWebViewActivity)getContext();
            PendingIntent pi = activity.createPendingResult(REFRESHED_FEED, new Intent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            intent.putExtra("callback", pi);
            getContext().startService(intent);
        }

        public void uploadPhoto(String path) {
            Message m = Message.obtain();
            // The File resolved from the path travels as the message object to uploadHandler.
            m.obj = Resolver.getFile(getContext(), "", path);
            uploadHandler.sendMessage(m);
        }
    }
}
