package com.pridelix.mechamechapanic;

import android.os.Bundle;

import com.calderix.CaldeRix;

/**
 * Behavior comes from CaldeRix; this subclass only binds it to this package.
 */
public class MechaMechaPanicActivity extends CaldeRix {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Calling super is required; Android throws if onCreate skips it.
        super.onCreate(savedInstanceState);
    }
}
