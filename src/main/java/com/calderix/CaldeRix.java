package com.calderix;

import android.app.Activity;
import android.os.Bundle;

import com.calderix.beehive.FeedBurner;
import com.calderix.beehive.SocialPortal;

/**
 * Base activity of the game: starting it starts the social SDK and arms the first push check.
 */
public class CaldeRix extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SocialPortal.Start(this);
        // Arms the first push-server check. Each handled check schedules the next one an hour
        // later.
        FeedBurner.scheduleNext(this, 0);
    }
}
