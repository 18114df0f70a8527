/*
 * Checks under Robolectric where SocialUtil.getStorageDirectory puts the beehive folder. It
 * expects external storage while the storage state is MEDIA_MOUNTED, and the app's internal files
 * directory when storage is mounted read-only or removed.
 */
package com.calderix.beehive;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialUtilTest {
    @Test
    public void storageIsExternalOnlyWhenMountedWritable() {
        Application app = RuntimeEnvironment.getApplication();
        // Suffix expected after whichever root is chosen; the three assertions differ only in that
        // root.
        String below = "/com.pridelix.mechamechapanic/com.calderix.beehive";

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + below, SocialUtil.getStorageDirectory(app));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertEquals(app.getFilesDir().getAbsolutePath() + below, SocialUtil.getStorageDirectory(app));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(app.getFilesDir().getAbsolutePath() + below, SocialUtil.getStorageDirectory(app));
    }
}
