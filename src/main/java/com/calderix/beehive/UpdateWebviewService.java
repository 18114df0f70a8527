/*
 * Runs on the IntentService worker thread. It fetches /ui/metadata.json, downloads each file
 * listed under "files" into Resolver.SERVER, and then writes the metadata and the user's feed,
 * wrapped as {"items": [...]}, to their local paths. The optional callback PendingIntent fires
 * only after every write succeeds. Any failure is logged through RemoteLogger and skips the
 * callback.
 */
package com.calderix.beehive;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.gson.Gson;

import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the local web server's root with the web UI files and the user's feed from the server.
 */
public class UpdateWebviewService extends IntentService {

	public UpdateWebviewService() {
		super("UpdateWebviewService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String metadata = HTTP.get(URI.create(API.baseURI + "/ui/metadata.json"));
			// Throws JSONException if the "files" array is missing, which ends the update before
			// anything is written.
			JSONArray files = new JSONObject(metadata).getJSONArray("files");

			for (int i = 0, len = files.length(); i < len; i++) {
				String name = files.getString(i);
				save(Resolver.getFile(this, Resolver.SERVER, name), HTTP.get(URI.create(API.baseURI + "/ui/" + name)));
			}
			// The metadata is saved only after every file it lists has been downloaded and
			// written.
			save(Resolver.getMetadataPath(this), metadata);
			// Stored in the same {"items":...} shape that the local server returns for
			// /users/me/feed/. The null app ID is passed because the feed call here needs no app.
			save(Resolver.getFeedPath(this), "{\"items\":" + new Gson().toJson(new API(this, null).getUserFeed()) + "}");

			PendingIntent callback = intent.getParcelableExtra("callback");
			if (callback != null) {
				callback.send();
			}
		} catch (Exception e) {
			new RemoteLogger(this).log(e);
		}
	}

	/**
	 * Overwrites any existing file at the path, and closes the writer even when the write fails.
	 */
	private static void save(String path, String content) throws IOException {
		FileWriter writer = new FileWriter(path);
		try {
			writer.write(content);
		} finally {
			writer.close();
		}
	}
}
