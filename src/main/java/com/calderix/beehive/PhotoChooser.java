/*
 * Starts the gallery picker or the camera for a result, then turns the returned Intent into a
 * 128x128 square bitmap. The activity starts one of the two flows; the result Intent it gets back,
 * matched by these request codes, is then handed to the matching consume method. Both consume
 * methods return null when the Intent is null, and both pass the image through scaleBitmap.
 */
package com.calderix.beehive;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

public class PhotoChooser {
    /**
     * Request codes passed to startActivityForResult so that a returned result can be matched to
     * the gallery or the camera.
     */
    public static int PHOTO_CHOOSER_ID = 1000;
    public static int PHOTO_TAKER_ID = 1001;

    public static void openGallery(Activity activity) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");

        activity.startActivityForResult(photoPickerIntent, PHOTO_CHOOSER_ID);
    }
    
    public static void takePhoto(Activity activity) {
        Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	activity.startActivityForResult(photoPickerIntent, PHOTO_TAKER_ID);
    }
    
    public static Bitmap consumePhotoChooserIntent(Activity activity, Intent data) {
    	Bitmap bmp = null;
    	
        if(data != null) {
            // Resolves the picked content Uri through the content resolver and reads the file path
            // from the DATA column of the first row.
            Cursor cursor = activity.getContentResolver().query(data.getData(),null,null,null,null);
            cursor.moveToFirst();

            int idx = cursor.getColumnIndex(ImageColumns.DATA);
            String fileSrc = cursor.getString(idx);
            cursor.close();

            // decodeFile returns null when the file can't be decoded, and scaleBitmap passes that
            // null straight back.
            bmp = BitmapFactory.decodeFile(fileSrc);
            bmp = scaleBitmap(bmp, 128, 128);
        }
        
        return bmp;
    }
    
    public static Bitmap consumePhotoTakerIntent(Activity activity, Intent data) {
    	Bitmap bmp = null;
    	
    	if(data != null) {
    		// Without an output location, the camera returns only a small thumbnail bitmap in the
    		// "data" extra.
    		bmp = (Bitmap)data.getExtras().get("data");
    		bmp = scaleBitmap(bmp, 128, 128);
    	}
    	
    	return bmp;
    }
    
    // Crops the bitmap to a centered square, then scales it; recycles the source and the crop,
    // save where either is itself the result, as Android may give when no crop or scale is needed
    public static Bitmap scaleBitmap(Bitmap bmp, int width, int height) {
    	if (bmp == null) {
    		return null;
    	}
    	
    	int oWidth = bmp.getWidth();
    	int oHeight = bmp.getHeight();
    	// For a 640x480 source, size is 480, so the crop starts at (320-240, 240-240) = (80, 0),
    	// is 480x480, and is then scaled to width x height.
    	int size = oWidth < oHeight? oWidth: oHeight;
    	Bitmap cmp = Bitmap.createBitmap(bmp, oWidth / 2 - size / 2, oHeight / 2 - size / 2, size, size);
    	Bitmap scaled = Bitmap.createScaledBitmap(cmp, width, height, true);
    	
    	// After this call, callers must not touch the bitmap they passed in unless it is the
    	// returned one.
    	if (bmp != scaled) {
    		bmp.recycle();
    	}
    	if (cmp != scaled) {
    		cmp.recycle();
    	}
    	
    	return scaled;
    }
}
