/*
 * Runs one FeedBurner check against SocialServer and checks three effects. It sets an RTC alarm
 * for the next check about an hour later. It sends a CLIENT_ACTION broadcast with reason news for
 * each server message, here targeted at all and at com.other.game. Once the main looper runs, this
 * package sends a ping to the service.
 */
package com.calderix.beehive;

import static com.calderix.beehive.Messages.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.SocialServer;

@RunWith(RobolectricTestRunner.class)
public class FeedBurnerTest {
    @Test
    public void broadcastsEachServerMessageToTheClientsAndChecksAgainInAnHour() throws Exception {
        SocialServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Taken before the call, so the alarm time can be bounded on both sides: at least one hour
        // after this and at most one hour after the check.
        long before = System.currentTimeMillis();

        new FeedBurner().onReceive(app, new Intent(FeedBurner.CHECK_PUSH_SERVER));
        // Waits up to ten seconds for the next alarm to be scheduled.
        ScheduledAlarm next = Messages.await(() -> shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(AlarmManager.RTC, next.getType());
        assertTrue(next.getTriggerAtMs() >= before + 3600000 && next.getTriggerAtMs() <= System.currentTimeMillis() + 3600000);
        // The alarm's PendingIntent carries the CHECK_PUSH_SERVER action again, so each check arms
        // the next one.
        assertEquals(FeedBurner.CHECK_PUSH_SERVER, shadowOf(next.operation).getSavedIntent().getAction());

        List<String> targets = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            Bundle message = intent.getBundleExtra(SocialService.MESSAGE);
            assertEquals(SocialService.CLIENT_ACTION, intent.getAction());
            assertEquals("news", message.getString(SocialPortal.REASON));
            targets.add(message.getString(SocialPortal.TARGET));
        }
        // Compared in order, so the broadcasts must go out as all and then com.other.game.
        assertEquals(List.of("all", "com.other.game"), targets);

        // The ping appears only after queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getPackageName(), last(SocialService.SERVER_ACTION, "ping").getString(SocialPortal.TARGET));
    }
}
