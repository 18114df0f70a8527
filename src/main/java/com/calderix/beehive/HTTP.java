/*
 * Static helpers that send one HTTP GET, POST, PUT or DELETE each and return the response body as
 * a string. Every call opens its own AndroidHttpClient and closes it in a finally block, so no
 * connection or state is shared between calls. A result is returned only for status 200; any other
 * status, a missing status line or a socket timeout gives an empty string, and every other
 * exception passes to the caller.
 */
package com.calderix.beehive;

import android.net.http.AndroidHttpClient;
import android.os.Build;

import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

public class HTTP {
	/**
	 * Sent as the User-Agent on every request; it combines the device's Android release with a
	 * fixed app token.
	 */
	private static final String userAgent = "Android/" + Build.VERSION.RELEASE + " GCSocial/1.0";

	public HTTP() {
	}
	
	/**
	 * The body is returned only for status 200, so an empty string cannot tell a failure apart
	 * from an empty 200 body.
	 */
	public static String get(URI uri) throws Exception { 
		AndroidHttpClient client = null;
		
		try {
			// A fresh client is made for each call, and the finally block closes it even when
			// execute or the body read throws.
			client = AndroidHttpClient.newInstance(userAgent);
			
			HttpGet req = new HttpGet(uri);
			HttpResponse resp = client.execute(req);
			// Starting at 404 makes a response without a status line count as a failure and return
			// an empty string.
			int code = 404;
			StatusLine stat = resp.getStatusLine();
			
			if (stat != null) {
				code = stat.getStatusCode();
			}
			
			if (code == 200) {
				// The body is read inside the try because the finally block closes the client, and
				// its connection with it.
				return IO.toString(new InputStreamReader(resp.getEntity().getContent()));
			} else {
				return "";
			}
		} catch(SocketTimeoutException e) {
			// A timeout gets the same empty result as a non-200 status; other I/O errors are not
			// caught here.
			return "";
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}
	
	public static String post(URI uri, String body) throws Exception {
		// Defaults the content type to text/plain.
		return post(uri, body, "text/plain");
	}
	
	public static String post(URI uri, String body, String type) throws Exception {
		AndroidHttpClient client = null;

		try {
			client = AndroidHttpClient.newInstance(userAgent);
			HttpPost req = new HttpPost(uri);
			// The body string is encoded as UTF-8 bytes before it is sent.
			req.setEntity(new StringEntity(body, "UTF-8"));
			req.addHeader("Content-Type", type);
			HttpResponse resp = client.execute(req);
			int code = 404;
			StatusLine stat = resp.getStatusLine();
			
			if (stat != null) {
				code = stat.getStatusCode();
			}
			
			if (code == 200) {
				return IO.toString(new InputStreamReader(resp.getEntity().getContent()));
			} else {
				return "";
			}
		} catch(SocketTimeoutException e) {
			return "";
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}
	
	public static String put(URI uri, String body) throws Exception {
		return put(uri, body, "text/plain");
	}
	
	/**
	 * Works like the three-argument post, but sends the body with PUT.
	 */
	public static String put(URI uri, String body, String type) throws Exception {
		AndroidHttpClient client = null;

		try {
			client = AndroidHttpClient.newInstance(userAgent);
			
			HttpPut req = new HttpPut(uri);
			req.setEntity(new StringEntity(body, "UTF-8"));
			req.addHeader("Content-Type", type);
			
			HttpResponse resp = client.execute(req);
			int code = 404;
			StatusLine stat = resp.getStatusLine();
			
			if (stat != null) {
				code = stat.getStatusCode();
			}
			
			if (code == 200) {
				return IO.toString(new InputStreamReader(resp.getEntity().getContent()));
			} else {
				return "";
			}
		} catch(SocketTimeoutException e) {
			return "";
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}
	
	/**
	 * Works like get, but sends DELETE with no body.
	 */
	public static String delete(URI uri) throws Exception {
		AndroidHttpClient client = null;

		try {
			client = AndroidHttpClient.newInstance(userAgent);
			
			HttpDelete req = new HttpDelete(uri);
			HttpResponse resp = client.execute(req);
			int code = 404;
			StatusLine stat = resp.getStatusLine();
			
			if (stat != null) {
				code = stat.getStatusCode();
			}
			
			if (code == 200) {
				return IO.toString(new InputStreamReader(resp.getEntity().getContent()));
			} else {
				return "";
			}
		} catch(SocketTimeoutException e) {
			return "";
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}
}
