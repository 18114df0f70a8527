/*
 * Exercises the messages that SocialService and the apps exchange as broadcasts, each carrying a
 * Bundle under SocialService.MESSAGE. SERVER_ACTION goes to the service and CLIENT_ACTION goes to
 * the apps. The service answers syn with syn-ack and its version, ping with pong, and poll by
 * starting UpdateWebviewService. It answers a serverStart from an older version with a shutdown,
 * and stops itself for a newer one. On the app side, syn-ack leads to ack or to shutting down an
 * older service, and a detach for a new version swaps the repeating ping alarm for one delayed
 * ping. A user unlock brings a ping after five seconds, and a popup shows the app label.
 */
package com.calderix.beehive;

import static com.calderix.beehive.Messages.last;
import static com.calderix.beehive.Messages.message;
import static com.calderix.beehive.Messages.send;
import static com.calderix.beehive.SocialService.CLIENT_ACTION;
import static com.calderix.beehive.SocialService.SERVER_ACTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.SocialServer;

@RunWith(RobolectricTestRunner.class)
public class SocialServiceTest {
    private Application app;
    private String pkg;

    @Before
    public void setUp() throws Exception {
        SocialServer.start();
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
    }

    @Test
    public void serviceAnswersSynPingPollAndServerStart() throws Exception {
        SocialService service = Robolectric.buildService(SocialService.class).create().get();
        // Cleared so that the poll check below sees only the service that poll starts.
        shadowOf(app).clearStartedServices();
        // Only apps that hold the signature permission may message the service
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, app.getPackageManager().getPermissionInfo(SocialService.PERMISSION, 0).protectionLevel);
        // Passes only if some receiver both listens for SERVER_ACTION and names that permission as
        // its broadcast permission.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(
                r -> r.intentFilter.hasAction(SERVER_ACTION) && SocialService.PERMISSION.equals(r.broadcastPermission)));

        send(SERVER_ACTION, message("syn", "game", null, null));
        Bundle synAck = last(CLIENT_ACTION, "syn-ack");
        assertEquals("game", synAck.getString(SocialPortal.TARGET));
        // The syn-ack carries SERVICE_VERSION as a string.
        assertEquals(String.valueOf(SocialService.SERVICE_VERSION), synAck.getString(SocialPortal.VERSION));

        send(SERVER_ACTION, message("ping", "game", null, null));
        assertEquals("game", last(CLIENT_ACTION, "pong").getString(SocialPortal.TARGET));

        // Poll's target does not matter here, and only the started service's class is checked.
        send(SERVER_ACTION, message("poll", "1", null, null));
        assertEquals(UpdateWebviewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A serverStart from version 0 is answered with shutdown, reason assassination, and this
        // service keeps running. A serverStart from version 2 below makes this service stop
        // itself.
        send(SERVER_ACTION, message("serverStart", "older", "0", null));
        Bundle shutdown = last(CLIENT_ACTION, "shutdown");
        assertEquals("older", shutdown.getString(SocialPortal.TARGET));
        assertEquals("assassination", shutdown.getString(SocialPortal.REASON));
        assertFalse(shadowOf(service).isStoppedBySelf());

        send(SERVER_ACTION, message("serverStart", "newer", "2", null));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void shutdownDetachesClientsAndStopsTheService() {
        ServiceController<SocialService> assassinated = Robolectric.buildService(SocialService.class).create();
        // Reason assassination makes the service detach its clients with reason assassinated and
        // then stop itself.
        send(SERVER_ACTION, message("shutdown", "game", null, "assassination"));
        assertEquals("assassinated", last(CLIENT_ACTION, "detach").getString(SocialPortal.REASON));
        assertTrue(shadowOf(assassinated.get()).isStoppedBySelf());
        assassinated.destroy();

        SocialService old = Robolectric.buildService(SocialService.class).create().get();
        // Reason oldVersion sends detach to all with reason newVersion, sends shutdown back to the
        // sender, and stops the service.
        send(SERVER_ACTION, message("shutdown", "game", null, "oldVersion"));
        Bundle detach = last(CLIENT_ACTION, "detach");
        assertEquals("all", detach.getString(SocialPortal.TARGET));
        assertEquals("newVersion", detach.getString(SocialPortal.REASON));
        assertEquals("game", last(CLIENT_ACTION, "shutdown").getString(SocialPortal.TARGET));
        assertTrue(shadowOf(old).isStoppedBySelf());
    }

    @Test
    public void clientAcksCurrentServiceShutsDownOlderOneAndStartsTheNewer() {
        // A syn-ack at version 1 is answered with ack at that version, and no shutdown is sent.
        send(CLIENT_ACTION, message("syn-ack", pkg, "1", null));
        Bundle ack = last(SERVER_ACTION, "ack");
        assertEquals("1", ack.getString(SocialPortal.VERSION));
        assertEquals(pkg, ack.getString(SocialPortal.TARGET));
        assertNull(last(SERVER_ACTION, "shutdown"));

        // A syn-ack from version 0 is answered with shutdown, reason oldVersion.
        send(CLIENT_ACTION, message("syn-ack", pkg, "0", null));
        assertEquals("oldVersion", last(SERVER_ACTION, "shutdown").getString(SocialPortal.REASON));

        // A shutdown addressed to this package starts a new SocialService.
        send(CLIENT_ACTION, message("shutdown", pkg, null, null));
        assertEquals(SocialService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void detachForNewVersionCancelsThePingAlarmAndDelaysSyn() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        send(CLIENT_ACTION, message("ping", pkg, null, null));
        // Three seconds of looper time are enough for the repeating ping alarm to be set with
        // PING_INTERVAL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(SocialPortal.PING_INTERVAL, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        send(CLIENT_ACTION, message("detach", "all", null, "newVersion"));
        // After the detach, one alarm is left. It fires once, 60 seconds later on the
        // elapsed-realtime clock.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ScheduledAlarm delayed = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(0, delayed.getIntervalMs());
        assertEquals(SystemClock.elapsedRealtime() + 60000, delayed.getTriggerAtMs());
        Intent syn = shadowOf(delayed.operation).getSavedIntent();
        // The delayed alarm's saved intent carries a ping message.
        assertEquals("ping", syn.getBundleExtra(SocialService.MESSAGE).getString(SocialPortal.TYPE));
    }

    @Test
    public void userPresentPingsAfterFiveSecondsAndPongKeepsTheService() {
        Robolectric.buildService(SocialService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Four seconds after the user unlocks, no ping has been sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(last(SERVER_ACTION, "ping"));
        // Cleared so that any service start after the pong would show up below.
        shadowOf(app).clearStartedServices();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(pkg, last(SERVER_ACTION, "ping").getString(SocialPortal.TARGET));
        assertEquals(pkg, last(CLIENT_ACTION, "pong").getString(SocialPortal.TARGET));
        // No service is started in the three seconds after the pong.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void popupShowsTheAppLabelForThreeSeconds() {
        SocialService service = Robolectric.buildService(SocialService.class).create().get();
        // SocialPortal is started for the app before doPopUp, and the overlay is added through the
        // service's window manager.
        SocialPortal.Start(app);
        SocialPortal.doPopUp();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        TextView overlay = (TextView) windows.getViews().get(0);
        assertEquals("MechaMechaPanic", overlay.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The overlay is removed after three seconds of looper time.
        assertTrue(windows.getViews().isEmpty());
    }
}
