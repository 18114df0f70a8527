/*
 * Shows a SocialWebView full screen and wires its handlers to this activity. Close finishes the
 * activity, the photo and camera handlers open PhotoChooser, and upload decodes an image file and
 * sends it to API.updateUserImage. Results come back in onActivityResult. A refreshed feed reloads
 * the page, while a chosen or taken photo is saved as a PNG under Resolver.PHOTOS and its relative
 * path is passed to the page's photoSaved function.
 */
package com.calderix.beehive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;

/**
 * The social screen: a SocialWebView whose BEEHIVE calls are carried out here.
 */
public class SocialWebViewActivity extends Activity {
	private SocialWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same appID is given to the web view and to each API created for uploads.
		final String appID = getIntent().getStringExtra("appID");
		webView = new SocialWebView(this, appID);
		webView.setCloseHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				finish();
			}
		});
		webView.photoPickerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				PhotoChooser.openGallery(SocialWebViewActivity.this);
			}
		};
		webView.cameraHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				PhotoChooser.takePhoto(SocialWebViewActivity.this);
			}
		};
		webView.uploadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The handler's message object must be the path of an image file on disk.
				final String path = (String) msg.obj;
				// Decoding and uploading are file and network work, so they run on a new thread
				// instead of the main thread.
				new Thread(new Runnable() {
					public void run() {
						new API(SocialWebViewActivity.this, appID).updateUserImage(BitmapFactory.decodeFile(path));
					}
				}).start();
			}
		};

		setContentView(webView);
		webView.loadVisible(getIntent().getStringExtra("host"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A feed refresh only needs the page reloaded, so it returns before any photo handling.
		if (requestCode == SocialWebView.REFRESHED_FEED) {
			webView.reload();
			return;
		}

		// Stays null for any other request code or when PhotoChooser gives no bitmap, so nothing
		// is saved in those cases.
		Bitmap photo = null;
		if (requestCode == PhotoChooser.PHOTO_CHOOSER_ID) {
			photo = PhotoChooser.consumePhotoChooserIntent(this, data);
		} else if (requestCode == PhotoChooser.PHOTO_TAKER_ID) {
			photo = PhotoChooser.consumePhotoTakerIntent(this, data);
		}

		if (photo != null) {
			// The name is the current time in milliseconds, for example 1325400000000.png, so
			// photos saved in different milliseconds never share a file.
			String name = System.currentTimeMillis() + ".png";
			try {
				FileOutputStream out = new FileOutputStream(Resolver.getFile(this, Resolver.PHOTOS, name));
				photo.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				// The page receives the path relative to the served root, PHOTOS plus the name,
				// not the absolute file path written above.
				webView.runJS("photoSaved('" + Resolver.PHOTOS + "/" + name + "')");
			} catch (Exception e) {
				// A failed save or compress is reported, and the page is never told about the
				// photo.
				new RemoteLogger(this).log(e);
			}
		}
	}
}
