/*
 * Chooses where library files go: external storage when it is mounted and writable, otherwise the
 * app's internal files directory. getStorageDirectory appends the package name and a
 * com.calderix.beehive folder, giving for example <external root>/<package>/com.calderix.beehive.
 */
package com.calderix.beehive;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SocialUtil {

    /**
     * Builds a path string only; no directory is created here.
     */
    public static String getStorageDirectory (Context context) {
        File storageDir = getBaseStorageDirectory(context);
        return storageDir.getAbsolutePath() + File.separator +
                context.getPackageName() + File.separator +
                "com.calderix.beehive";
    }

    public static File getBaseStorageDirectory (Context context) {
        File storageDir = null;

        if (!canUseExternalStorage(context)) {
            storageDir = context.getFilesDir();
        } else {
            storageDir = Environment.getExternalStorageDirectory();
        }

        return storageDir;
    }

    public static boolean canUseExternalStorage(Context context) {
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {

            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        // A read-only mount counts as unusable, because both flags must be true.
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }
}
