/*
 * Checks under Robolectric what launching MechaMechaPanicActivity does. First it broadcasts a syn
 * message on SocialService.SERVER_ACTION, addressed to the app's package. After three seconds of
 * main-looper time, SocialService has been started and a ping alarm and a push-check alarm are
 * scheduled. setUp sends Robolectric's log to standard output and starts or reseeds SocialServer.
 */
package com.pridelix.mechamechapanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.calderix.beehive.FeedBurner;
import com.calderix.beehive.SocialPortal;
import com.calderix.beehive.SocialService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import standin.SocialServer;

@RunWith(RobolectricTestRunner.class)
public class MechaMechaPanicActivityTest {
    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        SocialServer.start();
    }

    @Test
    public void startSendsSynThenStartsTheServiceAndArmsTheAlarms() {
        Robolectric.buildActivity(MechaMechaPanicActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();

        // Index 0: the syn must be the first broadcast the activity sends.
        Intent syn = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(SocialService.SERVER_ACTION, syn.getAction());
        Bundle message = syn.getBundleExtra(SocialService.MESSAGE);
        assertEquals("syn", message.getString(SocialPortal.TYPE));
        assertEquals(app.getPackageName(), message.getString(SocialPortal.TARGET));

        // Advances the main looper's clock by 3 seconds so posts delayed up to then run; the
        // service start and the alarms are checked only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(SocialService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm ping = null;
        ScheduledAlarm check = null;
        // Alarms are told apart by the action of their PendingIntent: CLIENT_ACTION marks the ping
        // and CHECK_PUSH_SERVER the push check, while any others are ignored.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (SocialService.CLIENT_ACTION.equals(intent.getAction())) {
                ping = alarm;
            } else if (FeedBurner.CHECK_PUSH_SERVER.equals(intent.getAction())) {
                check = alarm;
            }
        }
        assertNotNull(check);
        // The ping alarm must repeat at PING_INTERVAL; the check alarm only has to exist.
        assertEquals(SocialPortal.PING_INTERVAL, ping.getIntervalMs());
    }
}
