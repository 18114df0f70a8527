/*
 * Polls the social server's /ui/ endpoint on an alarm and rebroadcasts each returned item as a
 * client message. scheduleNext sets a one-shot RTC alarm that fires the CHECK_SERVER broadcast.
 * onReceive then fetches the feed on a background thread, builds a message per JSON object and
 * broadcasts it, then schedules the next check in an hour, whether or not the fetch succeeded.
 */
package com.calderix.beehive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBurner extends BroadcastReceiver {
	public final static String CHECK_PUSH_SERVER = "com.calderix.beehive.CHECK_SERVER";
	private final static URI feedUri = URI.create(API.baseURI + "/ui/");

	public static void scheduleNext(Context context, int seconds) {
		Intent i = new Intent(CHECK_PUSH_SERVER);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The delay is turned into milliseconds, so 3600 seconds becomes 3,600,000 ms past the
		// current wall-clock time.
		alarms.set(AlarmManager.RTC, (System.currentTimeMillis() + (1000 * seconds)), PendingIntent.getBroadcast(context, 0, i, 0));
	}
	
	@Override
	public void onReceive(final Context context, Intent in) {
		// onReceive runs on the main thread, so the network request has to happen on a separate
		// thread.
		new Thread(new Runnable() {
			public void run() {
				RemoteLogger logger = new RemoteLogger(context);
				try {
					String json = HTTP.get(feedUri);
					JSONArray jmsg = new JSONArray(json);
					
					for (int i = 0, len = jmsg.length(); i < len; i++) {
						JSONObject jobj = jmsg.getJSONObject(i);
						Intent msg = new Intent();
						msg.setAction("com.calderix.beehive.CLIENT_MESSAGE");
						// getString throws if any of the five keys is missing, which stops all
						// later items at the catch below.
						msg.putExtra("MESSAGE", SocialMessageBuilder.New().setType(jobj.getString("type"))
																		  .setVersion(jobj.getString("version"))
																		  .setReason(jobj.getString("reason"))
																		  .setTarget(jobj.getString("target"))
																		  .setGameVersion(jobj.getString("gameVersion"))
																		  .build());
						context.sendBroadcast(msg);
					}
					
				} catch (Exception ex) {
					logger.log(ex);
				}
				
				// once every hour
				scheduleNext(context, 3600);
			}
		}).start();

	}
}
