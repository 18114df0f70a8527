package com.calderix.beehive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Random;

/*
 * System service that is in charge of dealing with social messages
 */
public class SocialService extends Service {
    public static final String APPID = "APPID";
    public static final String CLIENT_ACTION = "com.calderix.beehive.CLIENT_MESSAGE";
    public static final String LAUNCH_SOCIAL = "com.calderix.beehive.LAUNCH_SOCIAL";
    public static final String MESSAGE = "MESSAGE";
    public static final String SERVER_ACTION = "com.calderix.beehive.SERVICE_MESSAGE";
    // Signature permission: only apps signed like this one may send the service its messages
    public static final String PERMISSION = "com.calderix.beehive.permission.MESSAGE";
    private final IntentFilter serverIntentFilter = new IntentFilter();
    private BroadcastReceiver serverReceiver;
    /**
     * Compared with the versions in serverStart and syn-ack messages; a build with a higher value
     * wins over running copies with a lower one.
     */
    public static final int SERVICE_VERSION = 1;
    /**
     * Random id set in onCreate, used as the target of this service's serverStart and poll
     * messages.
     */
    private long id = -1;
    private RemoteLogger logger;

    public static TextView textview = null;
    public static WindowManager.LayoutParams mWmlp = null;
    public static WindowManager mWindowManager = null;
    public static SocialWebViewActivity socialWebViewActivity = null;


    public SocialService() {
    }

    public void onCreate() {
        super.onCreate();

        logger = new RemoteLogger(this);

        Random random = new Random(System.currentTimeMillis());

        id = Math.abs(random.nextLong());
        serverIntentFilter.addAction(SERVER_ACTION);

        serverReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumeReceivedIntent(intent);
            }
        };

        // Only broadcasts from senders holding PERMISSION reach consumeReceivedIntent; the null
        // scheduler runs onReceive on the main thread.
        registerReceiver(serverReceiver, serverIntentFilter, PERMISSION, null);

        Handler handler = new Handler();
        final String idString = String.valueOf(id);

        // This service's own receiver also gets the announcement, but the equal version leads to
        // no action.
        handler.postDelayed(new Runnable () {
            public void run() {
                Intent serviceIntent = new Intent(SERVER_ACTION);
                serviceIntent.putExtra(MESSAGE,
                        SocialMessageBuilder.New()
                                .setType("serverStart").setTarget(idString)
                                .setVersion(String.valueOf(SERVICE_VERSION))
                                .build());
                SocialService.this.sendBroadcast(serviceIntent);
            }
        }, 3000);

        // Logs the "msg" string of each Message delivered to it; it is handed to the Server below.
        Handler mHandler = new Handler() {
            @Override
             public void handleMessage(Message msg) {
                 Log.d("gcsocial", msg.getData().getString("msg"));
            }
        };

        // If the Server cannot be created or started, the exception is logged and the service
        // keeps running without it.
        try {
            Server server = new Server("127.0.0.1", 8000, mHandler, SocialService.this);
            server.start();
        } catch (IOException e) {
            logger.log(e);
        }

        Log.d("gcsocial", "Starting update service...");
        startService(new Intent(this, UpdateWebviewService.class));
        setPollAlarm(SocialPortal.PING_INTERVAL);
    }

    /**
     * Schedules a single poll message to SocialClientReceiver after updateTime ms of elapsed
     * realtime, waking the device; request code 2342343 keeps it apart from the client alarms, and
     * cancelling first leaves one pending.
     */
    public void setPollAlarm(long updateTime) {
        Intent bIntent = new Intent(this, SocialClientReceiver.class);
        bIntent.setAction(CLIENT_ACTION);
        bIntent.putExtra("MESSAGE",
                SocialMessageBuilder.New()
                        .setType("poll").setTarget(String.valueOf(id)).build());

        PendingIntent pi = PendingIntent.getBroadcast(this, 2342343, bIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + updateTime, pi);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) {
        // Binding is not supported; all communication goes through broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(serverReceiver);
    }

    private void consumeReceivedIntent(Intent intent)
    {
        Bundle b = intent.getExtras();
        Bundle bundle = b.getBundle(MESSAGE);

        String type = bundle.getString("type");
        if (type.equalsIgnoreCase("poll")) {
            Log.d("gcsocial", "starting update service");
            startService(new Intent(this, UpdateWebviewService.class));
        } else if (type.equalsIgnoreCase("serverStart")) {
            Log.d("gcsocial", "ServerStarted: " + bundle.getString(SocialPortal.TARGET));
            // For example, this SERVICE_VERSION 1 hearing version 2 stops itself, while hearing
            // version 0 sends shutdown with reason assassination to that copy's id; a missing
            // version makes parseInt throw.
            int version = Integer.parseInt(bundle.getString(SocialPortal.VERSION));
            if (SERVICE_VERSION < version) {
                stopSelf();
            } else if (version < SERVICE_VERSION) {
                sendIntent(SocialMessageBuilder.New().setType("shutdown").setTarget(bundle.getString(SocialPortal.TARGET)).setReason("assassination").build());
            }
        } else if (type.equalsIgnoreCase("syn")) {
            String target = bundle.getString(SocialPortal.TARGET);
            // The reply is addressed to the sender's package, so only that client consumes the
            // syn-ack.
            sendIntent(SocialMessageBuilder.New().setType("syn-ack").setVersion(String.valueOf(SERVICE_VERSION)).setTarget(target).build());
        } else if (type.equalsIgnoreCase("ping")) {
            String target = bundle.getString(SocialPortal.TARGET);
            sendIntent(SocialMessageBuilder.New().setType("pong").setTarget(target).build());
        } else if (type.equalsIgnoreCase("shutdown")) {
            String reason = bundle.getString(SocialPortal.REASON);
            // oldVersion comes from a client that found this copy too old: every client is
            // detached with reason newVersion, so each pauses its pings and resyncs after 60
            // seconds, and the asking client is told to start its own copy before this one stops.
            // assassination detaches all clients with reason assassinated, which they ignore, and
            // then stops; any other reason does nothing.
            if (reason.equalsIgnoreCase("oldVersion")) {
                sendIntent(SocialMessageBuilder.New().setType("detach").setTarget("all").setReason("newVersion").build());
                sendIntent(SocialMessageBuilder.New().setType("shutdown").setTarget(bundle.getString(SocialPortal.TARGET)).build());
                stopSelf();
            } else if (reason.equalsIgnoreCase("assassination")) {
                sendIntent(SocialMessageBuilder.New().setType("detach").setTarget("all").setReason("assassinated").build());
                stopSelf();
            }
        } else if (type.equalsIgnoreCase("loadwebview")) {
            // The target holds the app id and the reason holds the host, and both are passed on to
            // SocialWebViewActivity.
            showWebViewActivity(bundle.getString(SocialPortal.TARGET), bundle.getString(SocialPortal.REASON));
        } else if (type.equalsIgnoreCase("popup")) {
            showOverlayNotification(bundle.getString(SocialPortal.REASON));
        }
    }

    /**
     * Replies go out as implicit CLIENT_ACTION broadcasts, so every client receiver sees them and
     * filters by target.
     */
    private void sendIntent(Bundle bundle){
        logMessage(bundle);
        Intent intent = new Intent();
        intent.putExtra(MESSAGE, bundle);
        intent.setAction(CLIENT_ACTION);
        sendBroadcast(intent);
    }

    /**
     * Adds a TextView as a system-alert window and removes it after 3 seconds; FLAG_NOT_FOCUSABLE
     * leaves key input with whatever is underneath.
     */
    protected void showOverlayNotification(String text) {
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        FrameLayout fl = new FrameLayout(this);
        fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams tvl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        final TextView tv = new TextView(this);

        tv.setTextSize(25.0f);
        tv.setText(text);
        tv.setTextColor(0xFF000000);
        tv.setBackgroundColor(0xFFFFFFFF);
        tv.setLayoutParams(tvl);
        tv.setGravity(Gravity.CENTER);

        mWmlp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT
        );

        mWmlp.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        mWmlp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // This 400 by 100 size replaces the FILL_PARENT values, and y of -250 moves the window up
        // from its gravity position.
        mWmlp.width = 400;
        mWmlp.height = 100;
        mWmlp.format = PixelFormat.TRANSPARENT;
        mWmlp.x = 0;
        mWmlp.y = -250;

        mWindowManager.addView(tv, mWmlp);

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                mWindowManager.removeView(tv);
            }
        }, 3000);
    }

    private void showWebViewActivity (String appID, String host) {

        Intent i = new Intent(SocialService.this, SocialWebViewActivity.class);
        // Starting an activity from a Service context requires NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("appID", appID);
        i.putExtra("host", host);
        startActivity(i);
    }

    private void logMessage(Bundle bundle) {
        Log.d("GCSOCIAL", "SERVER: package: " + this.getPackageName()
                + " type: " + bundle.getString(SocialPortal.TYPE)
                + " target: " + bundle.getString(SocialPortal.TARGET));
    }

}
