package com.calderix.beehive;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;

/**
 * Logs an exception and reports its stack trace to the social server's /logs/.
 */
public class RemoteLogger {
	private Context context;

	public RemoteLogger(Context context) {
		this.context = context;
	}

	public void log(Exception e) {
		Log.e("gcsocial", "Reporting an error", e);

		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		// The trace is captured on the caller's thread, so the sending thread only needs a string.
		final String report = trace.toString();

		// The post runs on its own thread because Android forbids network calls on the main
		// thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					// The device ID in the query lets the server tell reports from different
					// devices apart.
					HTTP.post(URI.create(API.baseURI + "/logs/?device=" + Device.getDeviceID(context)), report, "text/plain");
				} catch (Exception ignored) {
					// A report that can't be sent is dropped.
				}
			}
		}).start();
	}
}
