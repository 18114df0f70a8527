/*
 * Runs the client side of a handshake between this app and the shared SocialService: it broadcasts
 * syn and ping messages on the server action and waits for syn-ack or pong replies. sendSyn and
 * sendPing each arm a delayed check, and if no reply has set the static serviceIsOn flag by then,
 * the receiver starts SocialService itself and schedules repeating pings. onReceive keeps only
 * messages whose target is this package or "all", and consumeIntent acts on the message type. On a
 * version mismatch it asks an older service to shut down, or it backs off for a minute when told
 * to detach.
 */
package com.calderix.beehive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

public class SocialClientReceiver extends BroadcastReceiver
{
    /**
     * Set by the context constructor or by each onReceive call; most methods dereference it, so an
     * instance made with the no-argument constructor must receive a broadcast before sendSyn or
     * the alarm methods run.
     */
    Context context;
    /**
     * Static, so a reply handled by an instance the system creates for a broadcast is seen by the
     * instance Start created; false means no syn-ack or pong has arrived since the last ping.
     */
    private static boolean serviceIsOn = false;
    private static int runningServiceVersion = 0; //Object should keep track of latest version enabled at any time
    /**
     * Milliseconds to wait for a syn-ack or pong before this app starts the service itself.
     */
    private int MESSAGE_TIMEOUT = 3000;
    /**
     * Per-instance monitor taken around reads and writes of serviceIsOn and runningServiceVersion.
     */
    private Object lock = new Object();

    /**
     * Used when the system instantiates the receiver for a broadcast; context stays null until
     * onReceive sets it.
     */
    public SocialClientReceiver() {

    }

    /**
     * Constructing an instance starts the handshake at once, together with its 3-second timeout.
     */
    public SocialClientReceiver (Context ctx) {
        context = ctx;
        sendSyn();
    }

    /**
     * The service answers syn with syn-ack addressed back to this package; the timeout armed next
     * starts the service if that answer never comes.
     */
    public void sendSyn () {
        sendMessageToServer(SocialMessageBuilder.New().setType("syn").setTarget(context.getPackageName()).build());
        checkServerTimeout(MESSAGE_TIMEOUT);
    }

    /**
     * Schedules one ping message to this receiver delayTime ms from now on elapsed realtime,
     * waking the device; when it arrives, consumeIntent calls sendPing.
     */
    public void delaySyn(int delayTime) {
        Intent bIntent = new Intent(context, SocialClientReceiver.class);
        bIntent.setAction(SocialService.CLIENT_ACTION);
        bIntent.putExtra("MESSAGE",
                SocialMessageBuilder.New()
                        .setType("ping").setTarget(context.getPackageName()).build());

        // Request code 645643 keeps this alarm apart from the repeating ping alarm, and cancelling
        // first leaves at most one delayed ping pending.
        PendingIntent pi = PendingIntent.getBroadcast(context, 645643, bIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayTime, pi);
    }

    /**
     * First fires one PING_INTERVAL (300000 ms, five minutes) from now and then about every
     * interval; each delivery reaches consumeIntent as a ping, which calls sendPing and so
     * rechecks that some service answers.
     */
    public void setPingPongAlarm() {
        Intent bIntent = new Intent(context, SocialClientReceiver.class);
        bIntent.setAction(SocialService.CLIENT_ACTION);
        bIntent.putExtra("MESSAGE",
                SocialMessageBuilder.New()
                        .setType("ping").setTarget(context.getPackageName()).build());

        // Request code 2342342 must stay equal to the one in cancelPingPongAlarm, or that method
        // cannot find this alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 2342342, bIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + SocialPortal.PING_INTERVAL, SocialPortal.PING_INTERVAL, pi);
    }

    /**
     * Rebuilds a PendingIntent equal to the one setPingPongAlarm registered (same component,
     * action and request code; extras are not compared), so AlarmManager cancels that same alarm.
     */
    public void cancelPingPongAlarm() {
        Intent bIntent = new Intent(context, SocialClientReceiver.class);
        bIntent.setAction(SocialService.CLIENT_ACTION);
        bIntent.putExtra("MESSAGE",
                SocialMessageBuilder.New()
                        .setType("ping").setTarget(context.getPackageName()).build());

        PendingIntent pi = PendingIntent.getBroadcast(context, 2342342, bIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * Must run on a thread with a Looper, as new Handler() needs one. After timeout ms the check
     * reads the flag under lock, so a reply handled before then prevents a second service from
     * being started here.
     */
    public void checkServerTimeout (int timeout) {
    Handler handler = new Handler();
    handler.postDelayed(new Runnable () {
        public void run () {
            synchronized (lock) {
                if (!serviceIsOn && context != null) {
                    showText("starting service from timeout");
                    context.startService(new Intent(context, SocialService.class));
                    setPingPongAlarm();
                }
            }
        }
    }, timeout);

    }

    /**
     * Every broadcast enters here; the context is refreshed first because instances the system
     * creates have none.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        String action = intent.getAction();
        Log.d("GCSOCIAL", "RECEIVER FOR BEEHIVE: " + action);
        // Unlock and boot broadcasts carry no MESSAGE bundle, so they are handled before the
        // target lookup; the ping is delayed by 5 seconds.
        if (action.equalsIgnoreCase("android.intent.action.USER_PRESENT") || action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") ) {

            Handler handler = new Handler();

            handler.postDelayed(new Runnable () {
                public void run () {
                    sendPing();
                }
            }, 5000);
        } else {

            // Every other action is expected to carry a MESSAGE bundle; messages for another
            // package are dropped, while target "all" reaches every client.
            String target = intent.getExtras().getBundle("MESSAGE").getString("target");
            if (target != null && (target.equalsIgnoreCase(context.getPackageName()) || target.equalsIgnoreCase("all"))) {
                consumeIntent(intent);
            }
        }
    }

    private void sendMessageToServer (Bundle bundle) {
        Intent i = new Intent();
        i.setAction(SocialService.SERVER_ACTION);
        i.putExtra(SocialService.MESSAGE, bundle);

        logMessage(bundle);

        // The broadcast is sent only once context is set.
        if (context != null) {
            context.sendBroadcast(i);
        }
    }

    /**
     * The flag is cleared before the timeout is armed, so the check decides from the reply to this
     * ping alone: a pong within 3000 ms sets it back to true.
     */
    public void sendPing () {
        synchronized (lock) {
            serviceIsOn = false;
        }
        checkServerTimeout(MESSAGE_TIMEOUT);
        sendMessageToServer(SocialMessageBuilder.New().setType("ping").setTarget(context.getPackageName()).build());
    }

    private void consumeIntent (Intent intent) {
        Bundle bundle = intent.getExtras().getBundle("MESSAGE");
        String type = bundle.getString("type");

        // Setting the flag stops the pending timeout from starting a service; a missing or
        // non-numeric version makes parseInt throw.
        if (type.equalsIgnoreCase("syn-ack")) {
            synchronized (lock) {
                serviceIsOn = true;
                runningServiceVersion = Integer.parseInt(bundle.getString("version"));
            }
            // For example, a reply with version 0 against SERVICE_VERSION 1 takes this branch, and
            // SocialService answers oldVersion by detaching every client and stopping.
            if (runningServiceVersion <  SocialService.SERVICE_VERSION) {
                sendMessageToServer(SocialMessageBuilder.New().setType("shutdown")
                        .setTarget(context.getPackageName())
                        .setReason("oldVersion")
                        .build());
                showText("newer server available");
            } else {

                sendMessageToServer(SocialMessageBuilder.New().setType("ack").setVersion(String.valueOf(SocialService.SERVICE_VERSION))
                        .setGameVersion("0")
                        .setTarget(context.getPackageName())
                        .build());
            }
        } else if (type.equalsIgnoreCase("shutdown")) {
            // SocialService sends this shutdown to the asking client after handling oldVersion, so
            // this app starts its own copy.
            context.startService(new Intent(context, SocialService.class));
            showText("newer server started");
        } else if (type.equalsIgnoreCase("ping")) {
            sendPing();
        } else if (type.equalsIgnoreCase("pong")) {
            // A pong marks the service alive, so the timeout armed by sendPing does nothing.
            synchronized (lock) {
                serviceIsOn = true;
            }
        } else if (type.equalsIgnoreCase("detach")) {

            // Only reason newVersion stops the repeating pings and retries after 60 seconds;
            // assassinated and other reasons are ignored.
            if (bundle.getString("reason").equalsIgnoreCase("newVersion")) {
                cancelPingPongAlarm();
                delaySyn(60000);
            }
        }
    }

    private void logMessage(Bundle bundle) {
        Log.d("GCSOCIAL", "RECEIVER: package: " + context.getPackageName()
                + " type: " + bundle.getString(SocialPortal.TYPE)
                + " target: " + bundle.getString(SocialPortal.TARGET));
    }

    private void showText (String text) {
        Log.d("GCSOCIAL", text);
    }

}
