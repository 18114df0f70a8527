/*
 * Static entry point for an app. Start keeps the context, creates a SocialClientReceiver, which
 * sends syn at once, and registers it. The other methods broadcast requests for SocialService to
 * open a web view or show a popup, and the constants name the keys of every message bundle.
 */
package com.calderix.beehive;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public class SocialPortal {

    public static final String GAME_VERSION = "gameVersion";
    /**
     * Five minutes in milliseconds, used for the client ping alarm and the service poll alarm.
     */
    public static final long PING_INTERVAL = 300000L;
    public static final String REASON = "reason";
    public static final String TARGET = "target";
    public static final String TYPE = "type";
    public static final String VERSION = "version";
    /**
     * Null until Start runs; sendMessageToServer drops messages until then.
     */
    public static Context context;
    private static SocialClientReceiver scr;

    public static void Start (Context ctx) {
        context = ctx;
        scr = new SocialClientReceiver(ctx);
        // An IntentFilter with no actions matches no broadcast, so this registration adds no
        // implicit deliveries to the instance.
        ctx.registerReceiver(scr, new IntentFilter());
    }

    public static void doWebView (String appID) {
        sendMessageToServer(SocialMessageBuilder.New().setType("loadwebview").setTarget(appID).build());
    }

    private static void doWebView(String appID, String host) {
        sendMessageToServer(SocialMessageBuilder.New().setType("loadwebview").setTarget(appID).setReason(host).build());
    }

    public static void doPopUp() {
        // The app's display label travels in the reason field, which the service shows as overlay
        // text.
        String label = context == null ? null : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        sendMessageToServer(SocialMessageBuilder.New().setType("popup").setReason(label).build());
    }

    public static void sendMessageToServer (Bundle bundle) {
        Intent i = new Intent();
        i.setAction(SocialService.SERVER_ACTION);
        i.putExtra(SocialService.MESSAGE, bundle);

        // Without Start there is no context to broadcast from, so the message is only reported in
        // the log.
        if (context != null) {
            context.sendBroadcast(i);
        } else {

            Log.d("gcsocial", "Not started!");
        }
    }

}
