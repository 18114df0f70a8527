package com.calderix.beehive;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {
	private String appID = null;
	private Context context = null;
	private RemoteLogger logger = null;
	// The social server; the system property beehive.api points the app at another host.
	final static Uri baseURI = Uri.parse(System.getProperty("beehive.api", "https://api.dalritro.com"));
	private final static Gson gson = new Gson();
	/**
	 * Formats the path with Locale.US so numbers never pick up locale digits or separators, then
	 * appends "/?device=<id>" so every request carries this device's ID. For example "/users/%s"
	 * with "me" becomes "/users/me/?device=<id>" under the base host. The path parts are not
	 * escaped, so an ID containing '%' or '/' changes the format or the path.
	 */
	private URI resolve(String relativeURI, Object...componentParts) {
		String formattedURI = String.format(Locale.US, relativeURI, componentParts);
		formattedURI = String.format("%s/?%s", formattedURI, String.format("device=%s", Device.getDeviceID(context)));
		return URI.create(Uri.withAppendedPath(baseURI, formattedURI).toString());
	}

	/**
	 * Collection endpoints wrap their list as {"items":[...]}; this returns only the array text
	 * for Gson to read. A response without an "items" array throws JSONException, which the
	 * callers catch and log, so they return null.
	 */
	private String fromContainer(String response) throws JSONException {
		JSONObject jsonResponse = new JSONObject(response);
		JSONArray items = jsonResponse.getJSONArray("items");
		return items.toString();
	}

	/**
	 * Holds the application context rather than the one passed in, so an Activity handed to this
	 * constructor is not kept alive for as long as this object lives.
	 */
	public API(Context context, String appID) {
		this.context = context.getApplicationContext();
		this.appID = appID;
		this.logger = new RemoteLogger(context);
	}

	/**
	 * 
	 * @return Returns the current user as an API.User object
	 *
	 */
	public User getUser() {
		return getUser("me");
	}

	/**
	 * Retrieves information about the specified user.
	 * 
	 * @param userID
	 * @return Returns information about the sepecified user, or null if an error occurs.
	 *
	 */
	public User getUser(String userID) {
		// Stays null when the request, the parse or the device lookup fails; the exception is only
		// logged, never rethrown.
		User user = null;

		try {
			user = gson.fromJson(HTTP.get(resolve("/users/%s", userID)), User.class);
		} catch (Exception e) {
			logger.log(e);
		}

		return user;
	}

	/**
	 * Update fields for the current player, together with this device's ID and phone number.
	 * 
	 * @param player the fields to update
	 * @return Return the updated player, or null if an error occurs
	 *
	 */
	public User updateUser(User player) {
		try {
			// Sends only the fields UpdateFields carries (device, phone, email, name,
			// iosDeviceID), taking the device and phone from this handset instead of from the
			// player object.
			String json = gson.toJson(player.getUpdateFields(Device.getDeviceID(context), Device.getNormalizedNumber(context)));
			return gson.fromJson(HTTP.post(resolve("/users/me"), json, "application/json"), User.class);
		} catch (Exception e) {
			logger.log(e);
		}

		return null;
	}

	/**
	 *
	 * Reset the currently logged in player's image.
	 *
	 * @return Returns the absolute URL to the image commited to the server
	 *
	 */
	public String updateUserImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 0 has no effect; the result is sent as
		// Base64 with the "image/png" mimetype set below.
		image.compress(Bitmap.CompressFormat.PNG, 0, baos);
		return updateUserImage(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
	}

	public String updateUserImage(String encodedImage) {
		// Returns an empty string, not null, when the upload or the parse fails.
		String url = "";

		try {
			// Uses the two-argument post, so no explicit content type is passed, unlike the other
			// JSON posts in this class.
			JSONObject diff = new JSONObject(HTTP.post(resolve("/users/me/image"),
			JSON.Build()
			.add("mimetype", "image/png")
			.add("data", encodedImage)
			.toString()));

			url = diff.getString("url");
		} catch (Exception e) {
			logger.log(e);
		}

		return url;
	}

	/**
	 * 
	 * @return The currently logged in user's friends
	 *
	 */
	public Friend[] getFriends() {
		return getFriends("me");
	}

	/**
	 * Get the specified user's friends
	 * 
	 * @param userID
	 * @return The friends of the specified user ID
	 *
	 */
	public Friend[] getFriends(String userID) {
		return getFriendListInt(userID);
	}

	/**
	 * Get the players following the current user
	 * 
	 * @return A list of users following the current user
	 *
	 */
	public Follower[] getFollowers() {
		return getFollowers("me");
	}

	/**
	 * Get the players following the specified user
	 * 
	 * @param userID
	 * @return A list of players following the specified user
	 *
	 */
	public Follower[] getFollowers(String userID) {
		return getFollowerListInt(userID);
	}
	
	private Friend[] getFriendListInt(String userID) {
		Friend[] fList = null;
		
		try {
			String content = HTTP.get(resolve("/users/%s/friends", userID));
			fList = gson.fromJson(fromContainer(content), Friend[].class);
		} catch (Exception e) {
			logger.log(e);
		}

		return fList;
	}
	
	private Follower[] getFollowerListInt(String userID) {
		Follower[] fList = null;
		
		try {
			String content = HTTP.get(resolve("/users/%s/followers", userID));
			fList = gson.fromJson(fromContainer(content), Follower[].class);
		} catch (Exception e) {
			logger.log(e);
		}
		
		return fList;
	}

	/**
	 * mark user as favorite
	 * @param userID
	 * @param userFavorite
	 */
	public void markUserAsFavorite(String userID, boolean userFavorite) {
		try {
			// Sends the bare text "true" or "false" as the body, not a JSON object.
			HTTP.put(resolve("/users/me/friends/%s/favorite", userID), Boolean.toString(userFavorite));
		} catch (Exception e) {
			logger.log(e);
		}
	}

	/**
	 * Get the current player's activity
	 * 
	 * @return The current player's activity according to the API proxy
	 *
	 */
	public Event[] getUserActivity() {
		return getUserActivity("me");
	}
	

	/**
	 * Get the specified player's activity
	 * 
	 * @param userID
	 * @return The player's activity according to the API proxy
	 *
	 */
	public Event[] getUserActivity(String userID) {
		return getUserDetailsInternal(userID, "activity");
	}

	/**
	 * Get the current player's feed
	 * 
	 * @return The current player's feed according to the API proxy
	 *
	 */
	public Event[] getUserFeed() {
		return getUserFeed("me");
	}

	private Event[] getUserFeed(String userID) {
		return getUserDetailsInternal(userID, "feed");
	}
	

	private Event[] getUserDetailsInternal(String userID, String mode) {
		Event[] events = null;

		try {
			String content = HTTP.get(resolve("/users/%s/%s", userID, mode));
			events = gson.fromJson(fromContainer(content), Event[].class);
		} catch (Exception e) {
			logger.log(e);
		}

		return events;
	}

	/**
	 * Post a message to the logged in user's activity feed.
	 * 
	 * @param text
	 *
	 */
	public void updateFeed(String text) {
		try {
			HTTP.post(resolve("/users/me/activity"), JSON.Build().add("text", text).toString());
		} catch (Exception e) {
			logger.log(e);
		}
	}

	/**
	 * Updates the score of the current player for this app.
	 * 
	 * @param score
	 */
	public void updateScore(long score) {
		updateScore(score, appID, null);
	}

	/**
	 * Update the primary leaderboard score for the current app
	 *
	 * @param score
	 * @param data
	 */
	public void updateScore(long score, HashMap<String, String> data) {
		updateScore(score, appID, data);
	}

	private void updateScore(long score, String reqAppID, HashMap<String, String> data) {
		String json = null;
		// Scores are always posted to the "default" board; getScores, getFriendsScores and
		// getFriendScore read from the same board.
		String leaderboardID = "default"; //currently constant

		// Caller data is copied in first and "score" is added last, so a "score" key in data is
		// overwritten by the real score.
		if (null != data) {
			JSON user_data = JSON.Build();
			for (String k : data.keySet()) {
				user_data.add(k, data.get(k));
			}

			json = user_data.add("score", score).toString();
		} else {
			json = JSON.Build()
				   .add("score", score)
				   .toString();
		}

		try {
			HTTP.post(resolve("/apps/%s/leaderboards/%s/scores/me", reqAppID, leaderboardID), json, "application/json");
		} catch (Exception e) {
			logger.log(e);
		}
	}

	/**
	 * Get scores for this app
	 */
	public UserScore[] getScores() {	
		return getScores(appID);
	}
	
	public UserScore[] getScores(String appID) {
		UserScore[] scores = null;
		
		try {
			// Unlike the list calls that go through fromContainer, this expects the response to be
			// a bare JSON array.
			scores = gson.fromJson(HTTP.get(resolve("/apps/%s/leaderboards/%s/scores/", appID, "default")), UserScore[].class);
		} catch (Exception e) {
			logger.log(e);
		}
		
		return scores;	
	}

	/**
	 * Get all the scores for this user's friends
	 */
	public UserScore[] getFriendsScores() {	
		return getFriendsScores(appID);
	}

	public UserScore[] getFriendsScores(String appID) {
		UserScore[] scores = null;
		try {
			scores = gson.fromJson(HTTP.get(resolve("/apps/%s/leaderboards/%s/scores/me/friends/", appID, "default")), UserScore[].class);
		} catch (Exception e) {
			logger.log(e);
		}
		return scores;
	}
	
	public UserScore getFriendScore(String userID) {
		return getFriendScore(appID, userID);
	}
	
	public UserScore getFriendScore(String appID, String userID) {
		UserScore score = null;
		
		try {
			score = gson.fromJson(HTTP.get(resolve("/apps/%s/leaderboards/%s/scores/%s/", appID, "default", userID)), UserScore.class);
		} catch (Exception e) {
			logger.log(e);
		}
		
		return score;
	}
	
	/**
	 * 
	 * @return the notifications sent to this app or null if an error occurs
	 *
	 */
	public PushItem[] getPushNotifications() {
		PushItem[] items = null;

		try {
			// Uses POST with an empty body, not GET, to fetch notifications.
			String content = HTTP.post(resolve("/users/me/notifications"), "", "text/plain");
			items = gson.fromJson(fromContainer(content), PushItem[].class);
		} catch (Exception e) {
			logger.log(e);
		}

		return items;
	}
	
	public InviteRequest inviteUser(String phone, String data, String service) {
		return inviteUser(appID, phone, data, service);
	}
	
	private InviteRequest inviteUser(String appID, String phone, String data, String service) {
		InviteRequest ir = null;
		
		try {
			// The phone number goes inside a nested "user" object, giving
			// {"user":{"phone":...},"data":...,"service":...}.
			String json = JSON.Build()
							  .add("user", JSON.Build().add("phone", phone))
							  .add("data", data)
							  .add("service", service)
							  .toString();
			
			ir = gson.fromJson(HTTP.post(resolve("/apps/%s/invites", appID), json, "application/json"), InviteRequest.class);
		} catch (Exception e) {
			logger.log(e);
		}
		
		return ir;
	}
	
	public InviteResponse acceptInvite(String code) {
		return acceptInvite(appID, code);
	}
	
	private InviteResponse acceptInvite(String appID, String code) {
		InviteResponse ir = null;
		
		try {
			// Accepts the invite by posting an empty body, with no content type given, to the
			// invite-code path.
			ir = gson.fromJson(HTTP.post(resolve("/apps/%s/invites/%s", appID, code), ""), InviteResponse.class);
		} catch (Exception e) {
			logger.log(e);
		}
		
		return ir;
	}
	
	/**
	 * 
	 * @return The achievements available for this application or null if an error occurs.
	 */
	public Achievement[] getAchievements() {
		return getAchievements(appID);
	}

	public Achievement[] getAchievements(String appID) {
		Achievement[] achievements = null;
		try {	
			String content = HTTP.get(resolve("/apps/%s/achievements", appID));
			achievements = gson.fromJson(fromContainer(content), Achievement[].class);
		} catch (Exception e) {
			logger.log(e);
		}
		return achievements;
	}

	/**
	 * 
	 * @return The achievements rewarded in this app to the current logged in user
	 *
	 */
	public AchievementReward[] getRewardedAchievements() {
		return getRewardedAchievements(appID, "me");
	}

	/**
	 * Get the achievements for a specific user
	 * @param userID
	 * @return The achievements rewarded in this app to the specified user
	 *
	 */
	public AchievementReward[] getRewardedAchievements(String userID) {
		return getRewardedAchievements(appID, userID);
	}

	public AchievementReward[] getRewardedAchievements(String appID, String userID) {
		AchievementReward[] achievements = null;
		try {
			String content = HTTP.get(resolve("/apps/%s/achievements/users/%s", appID, userID));
			achievements = gson.fromJson(fromContainer(content), AchievementReward[].class);
		} catch (Exception e) {
			logger.log(e);
		}
		return achievements;
	}

	/**
	 * Award the specified achievement to the current logged in user.
	 * 
	 * @param achievementID
	 *
	 */
	public void awardAchievement(String achievementID) {
		try {
			HTTP.put(resolve("/apps/%s/achievements/%s/users/me", appID, achievementID), "", "text/plain");
		} catch (Exception e) {
			logger.log(e);
		}
	}

	private void awardAchievement(String appID, String achievementID) {
		try {
			HTTP.put(resolve("/apps/%s/achievements/%s/users/me", appID, achievementID), "", "text/plain");
		} catch (Exception e) {
			logger.log(e);
		}
	}

	/**
	 * Remove an achievement from the current logged in user
	 * 
	 * @param achievementID
	 *
	 */
	public void removeAchievement(String achievementID) {
		try {
			HTTP.delete(resolve("/apps/%s/achievements/%s/users/me", appID, achievementID));
		} catch (Exception e) {
			logger.log(e);
		}
	}

	private void removeAchievement(String appID, String achievementID) {
		try {
			HTTP.delete(resolve("/apps/%s/achievements/%s/users/me", appID, achievementID));
		} catch (Exception e) {
			logger.log(e);
		}
	}

	/**
	 * Update my status to playing
	 *
	 */
	public void playingApp() {
		try {
			HTTP.post(resolve("/apps/%s/users/me", appID),
					JSON.Build()
					.add("playing", true)
					.toString(),
					"application/json");
		} catch (Exception e) {
			logger.log(e);
		}
	}

	/**
	 * Installed the app
	 *
	 */
	public void installedApp() {
		try {
			// Reports the install as a POST with an empty body to the same path that playingApp
			// posts {"playing":true} to; removedApp sends DELETE to that path.
			HTTP.post(resolve("/apps/%s/users/me", appID), "", "text/plain");
		} catch (Exception e) {
			logger.log(e);
		}
	}

	/** Deleted the app
	 *
	 */
	public void removedApp() {
		try {
			HTTP.delete(resolve("/apps/%s/users/me", appID));
		} catch (Exception e) {
			logger.log(e);
		}
	}

	/**
	 * Update my status to playing app
	 * 
	 * @param appID
	 *
	 */
	public void playingApp(String appID) {
		try {
			HTTP.post(resolve("/apps/%s/users/me", appID),
					JSON.Build()
					.add("playing", true)
					.toString(),
					"application/json");
		} catch (Exception e) {
			logger.log(e);
		}
	}

	/**
	 * Say that the user installed the passed in app
	 * 
	 * @param appID
	 *
	 */
	public void installedApp(String appID) {
		try {
			HTTP.post(resolve("/apps/%s/users/me", appID), "", "text/plain");
		} catch (Exception e) {
			logger.log(e);
		}
	}

	/**
	 * Say that the user removed the passed in app
	 * 
	 * @param appID
	 *
	 */
	public void removedApp(String appID) {
		try {
			HTTP.delete(resolve("/apps/%s/users/me", appID));
		} catch (Exception e) {
			logger.log(e);
		}
	}

	private App[] getFriendsApps() {
		App[] friendsApps = null;

		try {
			String content = HTTP.get(resolve("/apps/users/me/friends"));
			friendsApps = gson.fromJson(fromContainer(content), App[].class);
		} catch (Exception e) {
			logger.log(e);
		}

		return friendsApps;
	}

	/**
	 * Get the messages a certain user has sent to the current user
	 * 
	 * @param from the id of the user who messages you
	 * 
	 * @return Messages sent from the user to the current logged in user
	 *
	 */
	public Message[] getMessages(String from) {
		Message[] messages = null;

		try {
			String content = HTTP.get(resolve("/users/me/conversations/%s", from));
			messages = gson.fromJson(fromContainer(content), Message[].class);
		} catch (Exception e) {
			logger.log(e);
		}

		return messages;
	}

	/**
	 * Send a message from the current user to another user
	 * 
	 * @param to the id of the user the current user writes to
	 * @param text the text to send to the user
	 *
	 */
	public void sendMessage(String to, String text) {
		try {
			HTTP.post(resolve("/users/me/conversations/%s", to),
					JSON.Build()
					.add("text", text)
					.toString(),
					"application/json");
		} catch (Exception e) {
			logger.log(e);
		}
	}
	
	/**
	 * Request a verification code be sent, no need to listen to response.
	 * 
	 * 
	 * @param number
	 */
	public void verify(String number) {
		try {
			HTTP.post(resolve("/users/me/phones/%s/verify", number), "", "text/plain");
		} catch (Exception e) {
			logger.log(e);
		}
	}

	/**
	 * custom json objects
	 */
	private static class JSON {
		private JSONObject internal;

		public static JSON Build() {
			return new JSON();
		}

		private JSON() {
			try {
				// Parsing the fixed text "{}" cannot fail, so the empty catch never runs.
				internal = new JSONObject("{}");
			} catch (Exception ignored) {
			}
		}

		public JSON add(String key, String value) {
			try {
				internal.put(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return this;
		}

		public JSON add(String key, int value) {
			try {
				internal.put(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return this;
		}

		public JSON add(String key, long value) {
			try {
				internal.put(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return this;
		}

		public JSON add(String key, boolean value) {
			try {
				internal.put(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return this;
		}

		/**
		 * JSONObject rejects NaN and infinite doubles; such a key is printed and left out.
		 */
		public JSON add(String key, double value) {
			try {
				internal.put(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return this;
		}

		public JSON add(String key, JSON value) {
			try {
				// Copies the nested builder by round-tripping through its text, so changing the
				// argument afterwards does not change this object.
				internal.put(key, new JSONObject(value.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return this;
		}

		public String toString() {
			return internal.toString();
		}
	}

	/**
	 * These model objects are meant to be used with the API class to reduce the amount of checking needed when getting JSON from a server.
	 */

	/**
	 * 
	 * The model object representing a message sent either from or to a user.
	 *
	 */
	public static class Message {
		protected long created;
		protected Target from;
		protected Target to;
		protected String text;

		private class Target {
			protected String id;
			protected String name;
		}
	}

	public static class App {

	}

	/**
	 * The model object representing a notification sent to the current user
	 * 
	 */
	public static class PushItem {
		protected long created;
		protected String message;
		protected String title;
	}

	/**
	 * The model object used for all rewarded achievements to or from the current user
	 * 
	 */
	public static class AchievementReward {
		protected long created;
		protected Achievement achievement;

		private class Achievement {
			protected String id;
			protected String name;
		}
	}

	/**
	 * The model object representing a global achievement available to any user 
	 * 
	 */
	public static class Achievement {
		protected String id;
		protected String name;
		protected String image;
		protected long weight;
		protected String description;
		protected long created;
	}
	
	public static class InviteResponse {
		protected Invite invite;
		protected User user;
		
		private class Invite {
			protected String id;
			protected String data;
			protected User user;
		}
		
		private class User {
			protected String id;
			protected String name;
		}
	}
	
	public static class InviteRequest {
		protected boolean push;
		protected String code;
		protected String url;
		protected User user;
		
		private class User {
			protected String id;
			protected String name;
		}
	}

	/**
	 * The model object representing a friend of the current user
	 * 
	 */
	public static class Friend {
		protected User user;
		protected boolean favorite;

		private class User {
			protected String id;
			protected String name;
		}
	}

	public static class Follower {
		protected User user;
		protected boolean favorite;
		
		private class User {
			protected String id;
			protected String name;
		}
	}

	/**
	 * 
	 * The model object representing a score created by a user as specified in the JSON spec.
	 * 
	 */
	public static class UserScore {
		protected User user;
		protected App app;
		protected long score;
		protected String data;

		private class App {
			protected String id;
		}

		private class User {
			protected String id;
			protected String name;
		}
	}

	public static class User {
		protected String id;
		protected String iosDeviceID;
		protected String email, name, image, nameSource;
		protected long created;
		protected int emailVerified, active, balance, bot;
		
		public String getUserID() {
			return id;
		}
		
		/**
		 * Copies email, name and iosDeviceID from this user, and the device and phone from the
		 * caller.
		 */
		public UpdateFields getUpdateFields(String deviceID, String number) {
			return new UpdateFields(deviceID, number, this.email, this.name, this.iosDeviceID);
		}
		
		public class UpdateFields {
			protected String device, phone, email, name, iosDeviceID;
			
			public UpdateFields(String device, String phone, String email, String name, String iosDeviceID) {
				this.device = device;
				this.phone = phone;
				this.email = email;
				this.name = name;
				this.iosDeviceID = iosDeviceID;
			}
		}
	}

	/**
	 * The model object representing a user action returned from API.getUserActivity(userID)
	 * 
	 */
	public static class Event {
		protected String type;
		protected String source;
		protected String object;
		protected String target;
		protected long time;
	}
}
