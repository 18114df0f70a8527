package com.calderix.beehive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Sends SDK messages as broadcasts and finds the ones the SDK sent. */
final class Messages {
    static Bundle message(String type, String target, String version, String reason) {
        return SocialMessageBuilder.New().setType(type).setTarget(target).setVersion(version).setReason(reason).build();
    }

    static void send(String action, Bundle message) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(SocialService.MESSAGE, message));
        // Idling the main looper delivers the broadcast before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message of that type broadcast with that action, or null. */
    static Bundle last(String action, String type) {
        Bundle found = null;
        // Scans every broadcast sent so far, so the latest match wins.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            Bundle message = intent.getBundleExtra(SocialService.MESSAGE);
            if (action.equals(intent.getAction()) && message != null && type.equals(message.getString(SocialPortal.TYPE))) {
                found = message;
            }
        }
        return found;
    }

    /** Polls until the condition gives a value other than null or false, for 10 s at most. */
    static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            T value = condition.call();
            // Boolean.FALSE counts as "not yet", so boolean conditions can be awaited too.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // 100 tries of 100 ms give the 10 s limit.
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
