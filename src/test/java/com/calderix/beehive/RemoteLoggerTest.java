/*
 * Checks that RemoteLogger sends an exception's printed stack trace, together with the device's
 * Android ID, to SocialServer. The server keeps each report under logs with device and text
 * fields.
 */
package com.calderix.beehive;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SocialServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteLoggerTest {
    @Test
    public void reportsTheStackTraceWithTheDeviceToTheServer() throws Exception {
        SocialServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-9");

        new RemoteLogger(app).log(new IllegalStateException("gear jammed"));

        // The report is sent from a separate thread, so the store is polled until a log for
        // device-9 appears.
        String text = Messages.await(() -> {
            for (JsonElement report : SocialServer.store().getAsJsonArray("logs")) {
                JsonObject log = report.getAsJsonObject();
                if (log.get("device").getAsString().equals("device-9")) {
                    return log.get("text").getAsString();
                }
            }
            return null;
        });
        assertTrue(text.startsWith("java.lang.IllegalStateException: gear jammed"));
        // The trace includes this test's own stack frame, which shows that the whole printed stack
        // is sent and not just the message.
        assertTrue(text.contains("at com.calderix.beehive.RemoteLoggerTest"));
    }
}
