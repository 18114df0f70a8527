/*
 * Runs API calls against SocialServer, started before each test. Each test checks what the call
 * returns, serialized with Gson, and often what the server stored, read through
 * SocialServer.store(). In the server's starting data, u1 (Rix) is the current user, u2 and u3
 * come back as friends, and u4 as a follower. The data also holds scores, activity, notifications,
 * messages and achievements for the app mechamechapanic.
 */
package com.calderix.beehive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SocialServer;

@RunWith(RobolectricTestRunner.class)
public class APITest {
    /**
     * The app ID given to API. Scores name this app, and status entries are stored under it.
     */
    private static final String APP = "mechamechapanic";
    private Application app;
    private API api;

    @Before
    public void setUp() throws Exception {
        SocialServer.start();
        app = RuntimeEnvironment.getApplication();
        api = new API(app, APP);
    }

    /**
     * Gson leaves out null fields by default, so the expected strings show only the fields the
     * server filled in.
     */
    private static String json(Object model) {
        return new Gson().toJson(model);
    }

    /**
     * Returns one top-level part of the server's stored state, such as users, images or status.
     */
    private static JsonObject store(String part) {
        return SocialServer.store().getAsJsonObject(part);
    }

    @Test
    public void userProfileIsReadUpdatedWithThisDeviceAndGetsAnImage() {
        // The Android ID and SIM number set here are what the store holds for u1 after updateUser.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("(202) 555-0147");
        // Lower case, as a SIM reports it. Device upper-cases it to US, so (202) 555-0147 becomes
        // +12025550147.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");

        API.User user = api.getUser();
        assertEquals("u1", user.getUserID());
        user.name = "Rix Prime";
        // updateUser returns the user as the server saved it, so the new name comes back.
        assertEquals("Rix Prime", api.updateUser(user).name);
        assertEquals("device-1", store("users").getAsJsonObject("u1").get("device").getAsString());
        assertEquals("+12025550147", store("users").getAsJsonObject("u1").get("phone").getAsString());
        assertEquals("Rix Prime", api.getUser("u1").name);

        // A blank 16 by 16 bitmap is enough. The reply is a URL under the beehive.api base, named
        // after the user ID.
        String url = api.updateUserImage(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        assertEquals(System.getProperty("beehive.api") + "/images/u1.png", url);
        assertTrue(store("images").has("u1"));
    }

    @Test
    public void friendsFollowersAndFavorites() {
        // The current user's only follower is u4, and u2's only friend is u1.
        assertEquals("[{\"user\":{\"id\":\"u4\",\"name\":\"Sprocket\"},\"favorite\":false}]", json(api.getFollowers()));
        assertEquals("[{\"user\":{\"id\":\"u1\",\"name\":\"Rix\"},\"favorite\":false}]", json(api.getFriends("u2")));
        // After u3 is marked as a favorite, both of the current user's friends come back with
        // favorite true.
        api.markUserAsFavorite("u3", true);
        assertEquals("[{\"user\":{\"id\":\"u2\",\"name\":\"Bolt\"},\"favorite\":true},"
                + "{\"user\":{\"id\":\"u3\",\"name\":\"Gear\"},\"favorite\":true}]", json(api.getFriends()));
    }

    @Test
    public void activityAndFeedShowWhatIsPosted() {
        assertEquals("[{\"type\":\"score\",\"source\":\"u2\",\"object\":\"1200\",\"target\":\"mechamechapanic\",\"time\":1325400000000}]",
                json(api.getUserActivity("u2")));
        // The post contains non-ASCII characters to check that they survive the round trip
        // unchanged.
        api.updateFeed("Mecha time \u30e1\u30ab");
        String activity = json(api.getUserActivity());
        assertTrue(activity, activity.startsWith("[{\"type\":\"post\",\"source\":\"u1\",\"object\":\"Mecha time \u30e1\u30ab\""));
        String feed = json(api.getUserFeed());
        assertTrue(feed.startsWith("[{\"type\":\"post\",\"source\":\"u1\",\"object\":\"Mecha time \u30e1\u30ab\""));
        // The feed includes entries from u2, a friend, and leaves out entries from u4, a follower.
        assertTrue(feed.contains("\"source\":\"u2\"") && !feed.contains("\"source\":\"u4\""));
    }

    @Test
    public void leaderboardTakesScoresWithAndWithoutData() {
        // The leaderboard is sorted highest score first: u1's new 1500, then u2's 1200 and u4's
        // 900. u3 has no entry.
        api.updateScore(1500);
        assertEquals("[{\"user\":{\"id\":\"u1\",\"name\":\"Rix\"},\"app\":{\"id\":\"mechamechapanic\"},\"score\":1500},"
                + "{\"user\":{\"id\":\"u2\",\"name\":\"Bolt\"},\"app\":{\"id\":\"mechamechapanic\"},\"score\":1200},"
                + "{\"user\":{\"id\":\"u4\",\"name\":\"Sprocket\"},\"app\":{\"id\":\"mechamechapanic\"},\"score\":900}]", json(api.getScores()));
        // The map holds level and score, but only level appears in the stored data string, and 800
        // becomes u1's score in place of 1500.
        HashMap<String, String> data = new HashMap<>();
        data.put("level", "3");
        data.put("score", "99");
        api.updateScore(800, data);
        assertEquals("{\"user\":{\"id\":\"u1\",\"name\":\"Rix\"},\"app\":{\"id\":\"mechamechapanic\"},\"score\":800,\"data\":\"{\\\"level\\\":\\\"3\\\"}\"}",
                json(api.getFriendScore("u1")));
        // Friends' scores include neither the current user nor u4. u3 has no score, so only u2 is
        // listed.
        assertEquals("[{\"user\":{\"id\":\"u2\",\"name\":\"Bolt\"},\"app\":{\"id\":\"mechamechapanic\"},\"score\":1200}]", json(api.getFriendsScores()));
    }

    @Test
    public void notificationsAreFetched() {
        assertEquals("[{\"created\":1325420000000,\"message\":\"Bolt beat your score\",\"title\":\"MechaMechaPanic\"}]",
                json(api.getPushNotifications()));
    }

    @Test
    public void inviteIsSentAndAccepted() {
        // The reply names u2 as the invited user and gives the code invite1, a URL under the
        // server base, and push true.
        API.InviteRequest request = api.inviteUser("+12025550147", "level-3", "sms");
        assertEquals("{\"push\":true,\"code\":\"invite1\",\"url\":\"" + System.getProperty("beehive.api") + "/invites/invite1\","
                + "\"user\":{\"id\":\"u2\",\"name\":\"Bolt\"}}", json(request));
        // Accepting by code returns the invite with its data level-3, together with the accepting
        // user u1.
        assertEquals("{\"invite\":{\"id\":\"invite1\",\"data\":\"level-3\",\"user\":{\"id\":\"u1\",\"name\":\"Rix\"}},"
                + "\"user\":{\"id\":\"u1\",\"name\":\"Rix\"}}", json(api.acceptInvite(request.code)));
    }

    @Test
    public void achievementsAreListedAwardedAndRemoved() {
        assertEquals(2, api.getAchievements().length);
        // The first .* is greedy, so the regex keeps the last id in the JSON, which here is the
        // achievement a1 awarded to u2.
        assertEquals("a1", json(api.getRewardedAchievements("u2")).replaceAll(".*\"id\":\"(\\w+)\".*", "$1"));
        api.awardAchievement("a2");
        String rewarded = json(api.getRewardedAchievements());
        // Only the end of the list is checked, where the newly awarded a2 must appear.
        assertTrue(rewarded, rewarded.endsWith(",\"achievement\":{\"id\":\"a2\",\"name\":\"Mecha Master\"}}]"));
        api.removeAchievement("a2");
        // After a2 is removed, the current user has no rewarded achievements left.
        assertEquals("[]", json(api.getRewardedAchievements()));
    }

    @Test
    public void appStatusIsInstalledPlayingAndRemoved() {
        // Each status call overwrites u1's single entry under this app's ID: installed, then
        // playing, then removed.
        api.installedApp();
        assertEquals("installed", store("status").getAsJsonObject(APP).get("u1").getAsString());
        api.playingApp();
        assertEquals("playing", store("status").getAsJsonObject(APP).get("u1").getAsString());
        api.removedApp();
        assertEquals("removed", store("status").getAsJsonObject(APP).get("u1").getAsString());
    }

    @Test
    public void messagesAreSentAndRead() {
        // The thread with u2 begins with u2's existing message and ends with the one just sent.
        api.sendMessage("u2", "GG");
        String messages = json(api.getMessages("u2"));
        assertTrue(messages, messages.startsWith("[{\"created\":1325430000000,\"from\":{\"id\":\"u2\",\"name\":\"Bolt\"},\"to\":{\"id\":\"u1\",\"name\":\"Rix\"},\"text\":\"Rematch?\"}"));
        assertTrue(messages.endsWith("\"from\":{\"id\":\"u1\",\"name\":\"Rix\"},\"to\":{\"id\":\"u2\",\"name\":\"Bolt\"},\"text\":\"GG\"}]"));
    }

    @Test
    public void phoneVerificationIsRequested() {
        // The server records each number passed to verify in its verified array.
        api.verify("+12025550199");
        assertEquals("[\"+12025550199\"]", SocialServer.store().getAsJsonArray("verified").toString());
    }
}
