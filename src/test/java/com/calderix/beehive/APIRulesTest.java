/*
 * Checks how API behaves when the social server answers badly or not at all. The calls shown
 * return null, or an empty string for updateUserImage, and each logs its exception under the
 * gcsocial tag, which logged() reads back from ShadowLog. With no SIM number set,
 * Device.getNormalizedNumber gives null.
 */
package com.calderix.beehive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

/** The stand-in is not started here: the beehive.api port is free or held by this test's own server. */
@RunWith(RobolectricTestRunner.class)
public class APIRulesTest {
    private Application app;
    private API api;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        api = new API(app, "mechamechapanic");
    }

    /**
     * Keeps only the log entries that carry a throwable, so plain messages under the same tag are
     * not counted.
     */
    private static List<Throwable> logged() {
        List<Throwable> errors = new ArrayList<>();
        for (LogItem item : ShadowLog.getLogsForTag("gcsocial")) {
            if (item.throwable != null) {
                errors.add(item.throwable);
            }
        }
        return errors;
    }

    @Test
    public void anAnswerWithoutItemsGivesNullAndIsLogged() throws Exception {
        // Binds to the port of the beehive.api property so that API's requests reach this server,
        // which answers every path with status 200 and the body {} (length 2).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(System.getProperty("beehive.api")).getPort()), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            assertNull(api.getFriends());
            assertNull(api.getAchievements());
        } finally {
            server.stop(0);
        }
        // Exactly one entry per call, and the first is the JSONException raised when the answer
        // has no items.
        assertEquals(2, logged().size());
        assertTrue(logged().get(0) instanceof JSONException);
    }

    @Test
    public void anUnreachableServerGivesNullOrEmptyAndIsLogged() {
        // Nothing listens on the beehive.api port in this test, so each call fails to connect.
        assertNull(api.getUser());
        assertNull(api.getScores());
        assertEquals("", api.updateUserImage("aGVsbG8="));
        assertEquals(3, logged().size());
        assertTrue(logged().get(0) instanceof ConnectException);
    }

    @Test
    public void noSimNumberGivesNoNormalizedNumber() {
        assertNull(Device.getNormalizedNumber(app));
    }
}
