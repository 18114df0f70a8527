/*
 * Drives SocialWebViewActivity under Robolectric against the local SocialServer, which setUp
 * starts, or resets to its seed store, before each test. Each test opens the activity through
 * open() and then calls the bridge object as the page would. open() builds the activity, takes the
 * SocialWebView that is the first child of the content view, and takes the JavaScript interface
 * registered as BEEHIVE. Work the activity posts to the main looper runs only when idle() drains
 * it, so bridge calls that start or finish activities are followed by idle() before their effect
 * is checked. The tests cover which URL is loaded, the app and device values, closing, photo
 * capture, picking, saving and upload, and the feed refresh.
 */
package com.calderix.beehive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.SocialServer;

@RunWith(RobolectricTestRunner.class)
public class SocialWebViewActivityTest {
    private Application app;
    private Activity activity;
    /**
     * Both are set by open(): view is the page's SocialWebView, and shim is the object the page
     * reaches as BEEHIVE.
     */
    private SocialWebView view;
    private SocialWebView.Shim shim;

    @Before
    public void setUp() throws Exception {
        SocialServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the activity through create, start and resume with the given intent. The cast assumes
     * the activity adds the SocialWebView as the first child of android.R.id.content.
     */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(SocialWebViewActivity.class, intent).setup().get();
        view = (SocialWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shim = (SocialWebView.Shim) shadowOf(view).getJavascriptInterface("BEEHIVE");
    }

    /**
     * The appID extra is the value the bridge test expects shim.getAppID() to return.
     */
    private void open() {
        open(new Intent(app, SocialWebViewActivity.class).putExtra("appID", "mechamechapanic"));
    }

    /**
     * Tasks posted to the main looper stay queued until this runs them, so any effect of a posted
     * step is checked after calling it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doWebViewOpensTheLocalPageOrTheHostGiven() {
        // The service is created and the portal started before doWebView, which is expected to end
        // in an activity start recorded on the application's shadow.
        Robolectric.buildService(SocialService.class).create();
        SocialPortal.Start(app);
        SocialPortal.doWebView("mechamechapanic");
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SocialWebViewActivity.class.getName(), intent.getComponent().getClassName());
        open(intent);
        assertEquals("http://localhost:8000/android.html", shadowOf(view).getLastLoadedUrl());

        // The host comes from the same beehive.api property SocialServer.start reads for its port.
        String host = System.getProperty("beehive.api") + "/ui/android.html";
        SocialPortal.sendMessageToServer(SocialMessageBuilder.New().setType("loadwebview").setTarget("mechamechapanic").setReason(host).build());
        idle();
        open(shadowOf(app).getNextStartedActivity());
        assertEquals(host, shadowOf(view).getLastLoadedUrl());

        // Pages elsewhere would reach the bridge: the view neither loads nor follows them
        SocialPortal.sendMessageToServer(SocialMessageBuilder.New().setType("loadwebview").setTarget("mechamechapanic").setReason("http://example.com/").build());
        idle();
        open(shadowOf(app).getNextStartedActivity());
        assertEquals("http://localhost:8000/android.html", shadowOf(view).getLastLoadedUrl());
        // Returning true means the client handles the navigation and the WebView does not load the
        // page; false lets the allowed host load normally.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/"));
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, host));
    }

    @Test
    public void bridgeGivesTheAppAndDeviceAndCloses() {
        // Robolectric's settings provider keeps this value, so getDeviceID can be checked against
        // a known ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        open();
        assertEquals("mechamechapanic", shim.getAppID());
        assertEquals("device-7", shim.getDeviceID());
        assertFalse(activity.isFinishing());
        shim.close();
        // The finish is checked only after idle(), since close() is expected to do its work
        // through the main looper.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photosArePickedOrTakenSavedHandedToThePageAndUploaded() throws Exception {
        open();
        shim.openPhotoPicker();
        idle();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shim.openCamera();
        idle();
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The camera result carries a 300x200 bitmap in the data extra. savedPhoto then requires
        // it stored as 128x128, so both sides are scaled to 128 whatever the aspect ratio.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
        String taken = savedPhoto();

        // The picked image is a real 200x400 PNG file. The fake cursor answers any column with its
        // path, so whatever column the activity queries on this URI, it receives the file's path.
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://gallery/images/1");
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return picked.getPath(); }
            @Override public void close() { }
        });
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        savedPhoto();

        // The camera photo is uploaded by the path the page was handed. SocialServer stores the
        // posted data field under the current user, u1 in the seed, as a Base64 string.
        shim.uploadPhoto(taken);
        idle();
        // Polled rather than read once, since the entry appears only when the upload request
        // reaches the server.
        String sent = Messages.await(() -> SocialServer.store().getAsJsonObject("images").get("u1")).getAsString();
        byte[] png = Base64.decode(sent, Base64.DEFAULT);
        // A width of 128 shows the upload sent the scaled photo, not the 300x200 capture.
        assertEquals(128, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    /** The path the page was handed, after checking the photo it names: a 128x128 image under photos/. */
    private String savedPhoto() {
        String js = shadowOf(view).getLastLoadedUrl();
        // A save is reported by loading a javascript: URL that calls photoSaved with a quoted path
        // such as photos/123.png; on a mismatch, the URL itself is the failure message.
        assertTrue(js, js.matches("javascript:photoSaved\\('photos/\\d+\\.png'\\);void\\(0\\)"));
        // Takes the text between the first and last single quote, for example photos/123.png from
        // javascript:photoSaved('photos/123.png');void(0).
        String path = js.substring(js.indexOf('\'') + 1, js.lastIndexOf('\''));
        Bitmap saved = BitmapFactory.decodeFile(Resolver.getFile(activity, Resolver.SERVER, path));
        assertEquals(128, saved.getWidth());
        assertEquals(128, saved.getHeight());
        return path;
    }

    @Test
    public void refreshFeedFillsTheWebRootAndReloadsThePage() throws Exception {
        open();
        shim.refreshFeed();
        // refreshFeed only starts a service with the REFRESH_FEED action; the test runs that
        // service's work by hand below.
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals("com.calderix.beehive.REFRESH_FEED", refresh.getAction());
        // Robolectric's createPendingResult gives no PendingIntent: a broadcast stands in for it,
        // and the result it would bring the activity is delivered by hand.
        refresh.putExtra("callback", PendingIntent.getBroadcast(app, 0, new Intent("refreshed"), 0));
        // handleIntent runs the intent service's work synchronously on the test thread, so the
        // files checked below exist once it returns.
        Robolectric.buildIntentService(UpdateWebviewService.class, refresh).create().handleIntent();

        // The web root copy of android.html must match the server's ui/android.html exactly,
        // compared as strings.
        assertEquals(new String(Files.readAllBytes(new File("stubs/standin/ui/android.html").toPath())),
                new String(Files.readAllBytes(new File(Resolver.getFile(app, Resolver.SERVER, "android.html")).toPath())));
        // SocialServer's ui/metadata.json lists the files in its ui folder; the stored metadata
        // must name android.html among them.
        assertTrue(new String(Files.readAllBytes(new File(Resolver.getMetadataPath(app)).toPath())).contains("\"android.html\""));
        String feed = new String(Files.readAllBytes(new File(Resolver.getFeedPath(app)).toPath()));
        // The expected content follows the server seed: the feed must start with a score item from
        // u2, must contain the post text, and must hold nothing from u4.
        assertTrue(feed, feed.startsWith("{\"items\":[{\"type\":\"score\",\"source\":\"u2\""));
        assertTrue(feed.contains("Ready to panic!"));
        assertFalse(feed.contains("\"u4\""));

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast being refreshed shows that the service fired the callback after its
        // work.
        assertEquals("refreshed", broadcasts.get(broadcasts.size() - 1).getAction());
        // Hands the activity the REFRESHED_FEED result the PendingIntent would have brought; a
        // RESULT_OK here must reload the view exactly once.
        shadowOf(activity).callOnActivityResult(SocialWebView.REFRESHED_FEED, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }
}
