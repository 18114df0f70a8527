package com.calderix.beehive;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    // The service binds 127.0.0.1:8000 once per process, so one test covers every request.
    @Test
    public void servesTheFeedFilesAndIndexAndAnswersErrors() throws Exception {
        Context service = Robolectric.buildService(SocialService.class).create().get();

        // Before any feed file is written, the server answers with an empty items list.
        assertTrue(request("GET /users/me/feed/ HTTP/1.1").endsWith("\n\n{\"items\":[]}"));
        write(Resolver.getFeedPath(service), "{\"items\":[{\"type\":\"post\",\"object\":\"Mecha d\u00e9j\u00e0 vu\"}]}");
        String feed = request("GET /users/me/feed/ HTTP/1.1");
        assertTrue(feed.startsWith("HTTP/1.1 200 OK\n"));
        // Content-Length counts bytes, not characters. The two accented letters take two UTF-8
        // bytes each, so the 52-character body is 54 bytes.
        assertTrue(feed.contains("Content-Length: 54\nContent-Type: application/json\n"));
        // The reply is decoded as ISO-8859-1, one char per byte, so each two-byte UTF-8 letter
        // shows up as two chars.
        assertTrue(feed, feed.endsWith("\n\n{\"items\":[{\"type\":\"post\",\"object\":\"Mecha d\u00c3\u00a9j\u00c3\u00a0 vu\"}]}"));

        write(Resolver.getFile(service, Resolver.SERVER, "android.html"), "<p>hi</p>");
        String page = request("GET /android.html HTTP/1.1");
        // The .html file comes back as text/html with its 9-byte length.
        assertTrue(page.contains("Content-Length: 9\nContent-Type: text/html\n"));
        assertTrue(page.endsWith("\n\n<p>hi</p>"));

        write(Resolver.getFile(service, "games", "index.html"), "<p>index</p>");
        // A path ending in a slash is served from index.html in that directory.
        assertTrue(request("GET /games/ HTTP/1.1").endsWith("\n\n<p>index</p>"));

        assertTrue(request("GET /missing.png HTTP/1.1").startsWith("HTTP/1.1 404 Not Found\n"));
        write(new File(service.getFilesDir().getParentFile(), "private.txt").getPath(), "secret");
        // The file exists one level above the files directory, yet climbing with .. gets the same
        // 404 as a missing file.
        assertTrue(request("GET /../private.txt HTTP/1.1").startsWith("HTTP/1.1 404 Not Found\n"));
        // A POST, even with a body, gets 501 instead of being served.
        assertTrue(request("POST /users/me/feed/ HTTP/1.1\r\nContent-Length: 2\r\n\r\n{}").startsWith("HTTP/1.1 501 Not Implemented\n"));
    }

    private static void write(String path, String text) throws Exception {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }

    /**
     * Adds the blank line that ends the headers unless the request already contains one. It then
     * reads until the server closes the connection, failing after 10 seconds of silence.
     */
    private static String request(String head) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8000)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write((head.contains("\r\n\r\n") ? head : head + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
