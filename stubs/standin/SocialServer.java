/*
 * Stand-in for the game's social server, which can't be had here. A plain HTTP server on the JDK's
 * com.sun.net.httpserver, listening on 127.0.0.1 at the port of the beehive.api setting. Its store
 * lives in memory, seeded from seed.json beside this file: reads answer from it, writes change it.
 * Under /ui/ it serves the stand-in web UI in ui/ and the queued push messages. It prints one line
 * per request. The tests and the start command start it with SocialServer.start().
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SocialServer {
    private static final File HOME = new File("stubs/standin");
    private static HttpServer server;
    private static JsonObject store;
    private static String base;

    /** Starts the stand-in once per class loader; each call sets the store back to the seed. */
    public static synchronized void start() throws IOException {
        store = JsonParser.parseString(new String(Files.readAllBytes(new File(HOME, "seed.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        if (server != null) {
            return;
        }
        base = System.getProperty("beehive.api", "http://127.0.0.1:8089");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(base).getPort()), 0);
        server.createContext("/", SocialServer::handle);
        server.start();
    }

    /** The live store, for a test to read what a call wrote. */
    public static synchronized JsonObject store() {
        return store;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("standin: " + method + " /" + path + " " + body);

        Object answer;
        synchronized (SocialServer.class) {
            answer = route(method + " " + path, path.split("/"), body, exchange.getRequestURI().getQuery());
        }
        byte[] out = answer == null ? "Not Found".getBytes(StandardCharsets.UTF_8)
                : answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static Object route(String key, String[] p, String body, String query) throws IOException {
        String me = store.get("me").getAsString();
        long now = System.currentTimeMillis();

        // users
        if (key.matches("GET users/[^/]+")) {
            return user(id(p[1]));
        }
        if (key.equals("POST users/me")) {
            JsonObject user = user(me);
            JsonObject sent = parse(body);
            for (String field : sent.keySet()) {
                user.add(field, sent.get(field));
            }
            return user;
        }
        if (key.equals("POST users/me/image")) {
            store.getAsJsonObject("images").add(me, parse(body).get("data"));
            return object("url", base + "/images/" + me + ".png");
        }
        if (key.matches("GET users/[^/]+/(friends|followers)")) {
            String id = id(p[1]);
            JsonArray items = new JsonArray();
            Iterable<String> others = p[2].equals("friends") ? friends(id).keySet() : strings(store.getAsJsonObject("followers").getAsJsonArray(id));
            for (String other : others) {
                JsonElement favorite = friends(id).get(other);
                items.add(object("user", brief(other), "favorite", favorite != null && favorite.getAsBoolean()));
            }
            return items(items);
        }
        if (key.matches("PUT users/me/friends/[^/]+/favorite")) {
            friends(me).addProperty(p[3], Boolean.parseBoolean(body.trim()));
            return "";
        }
        if (key.matches("GET users/[^/]+/(activity|feed)")) {
            String id = id(p[1]);
            List<String> sources = new ArrayList<>(Arrays.asList(id));
            if (p[2].equals("feed")) {
                sources.addAll(friends(id).keySet());
            }
            List<JsonElement> events = new ArrayList<>();
            for (JsonElement event : store.getAsJsonArray("events")) {
                if (sources.contains(event.getAsJsonObject().get("source").getAsString())) {
                    events.add(event);
                }
            }
            events.sort(Comparator.comparingLong((JsonElement e) -> e.getAsJsonObject().get("time").getAsLong()).reversed());
            JsonArray items = new JsonArray();
            events.forEach(items::add);
            return items(items);
        }
        if (key.equals("POST users/me/activity")) {
            store.getAsJsonArray("events").add(object("type", "post", "source", me, "object", parse(body).get("text"), "time", now));
            return "";
        }
        if (key.equals("POST users/me/notifications")) {
            return items(store.getAsJsonArray("notifications"));
        }
        if (key.matches("(GET|POST) users/me/conversations/[^/]+")) {
            if (key.startsWith("POST")) {
                store.getAsJsonArray("messages").add(object("from", me, "to", p[3], "text", parse(body).get("text"), "created", now));
                return "";
            }
            JsonArray items = new JsonArray();
            for (JsonElement element : store.getAsJsonArray("messages")) {
                JsonObject message = element.getAsJsonObject();
                String from = message.get("from").getAsString();
                String to = message.get("to").getAsString();
                if ((from.equals(me) && to.equals(p[3])) || (from.equals(p[3]) && to.equals(me))) {
                    items.add(object("created", message.get("created"), "from", brief(from), "to", brief(to), "text", message.get("text")));
                }
            }
            return items(items);
        }
        if (key.matches("POST users/me/phones/[^/]+/verify")) {
            store.getAsJsonArray("verified").add(p[3]);
            return "";
        }

        // apps
        if (key.matches("POST apps/[^/]+/leaderboards/default/scores/me")) {
            JsonObject data = parse(body);
            long score = data.remove("score").getAsLong();
            removeWhere(store.getAsJsonArray("scores"), "app", p[1], "user", me);
            store.getAsJsonArray("scores").add(object("user", me, "app", p[1], "score", score, "data", data.size() == 0 ? null : data.toString()));
            return "";
        }
        if (key.matches("GET apps/[^/]+/leaderboards/default/scores(/me/friends)?")) {
            JsonArray scores = new JsonArray();
            List<JsonObject> entries = new ArrayList<>();
            for (JsonElement element : store.getAsJsonArray("scores")) {
                JsonObject entry = element.getAsJsonObject();
                if (entry.get("app").getAsString().equals(p[1]) && (p.length == 5 || friends(me).has(entry.get("user").getAsString()))) {
                    entries.add(entry);
                }
            }
            entries.sort(Comparator.comparingLong((JsonObject e) -> e.get("score").getAsLong()).reversed());
            entries.forEach(entry -> scores.add(score(entry)));
            return scores;
        }
        if (key.matches("GET apps/[^/]+/leaderboards/default/scores/[^/]+")) {
            for (JsonElement element : store.getAsJsonArray("scores")) {
                JsonObject entry = element.getAsJsonObject();
                if (entry.get("app").getAsString().equals(p[1]) && entry.get("user").getAsString().equals(id(p[5]))) {
                    return score(entry);
                }
            }
            return null;
        }
        if (key.matches("POST apps/[^/]+/invites")) {
            JsonObject sent = parse(body);
            String code = "invite" + (store.getAsJsonObject("invites").size() + 1);
            String phone = sent.getAsJsonObject("user").get("phone").getAsString();
            JsonElement invited = JsonNull.INSTANCE;
            for (String id : store.getAsJsonObject("users").keySet()) {
                if (user(id).has("phone") && user(id).get("phone").getAsString().equals(phone)) {
                    invited = brief(id);
                }
            }
            store.getAsJsonObject("invites").add(code, object("app", p[1], "phone", phone, "data", sent.get("data"), "service", sent.get("service"), "user", me));
            return object("push", !invited.isJsonNull(), "code", code, "url", base + "/invites/" + code, "user", invited);
        }
        if (key.matches("POST apps/[^/]+/invites/[^/]+")) {
            JsonObject invite = store.getAsJsonObject("invites").getAsJsonObject(p[3]);
            if (invite == null) {
                return null;
            }
            String inviter = invite.get("user").getAsString();
            friends(inviter).addProperty(me, false);
            friends(me).addProperty(inviter, false);
            return object("invite", object("id", p[3], "data", invite.get("data"), "user", brief(inviter)), "user", brief(me));
        }
        if (key.matches("GET apps/[^/]+/achievements")) {
            return items(store.getAsJsonArray("achievements"));
        }
        if (key.matches("GET apps/[^/]+/achievements/users/[^/]+")) {
            JsonArray items = new JsonArray();
            for (JsonElement element : store.getAsJsonArray("rewards")) {
                JsonObject reward = element.getAsJsonObject();
                if (reward.get("app").getAsString().equals(p[1]) && reward.get("user").getAsString().equals(id(p[4]))) {
                    items.add(object("created", reward.get("created"), "achievement", achievement(reward.get("achievement").getAsString())));
                }
            }
            return items(items);
        }
        if (key.matches("(PUT|DELETE) apps/[^/]+/achievements/[^/]+/users/me")) {
            removeWhere(store.getAsJsonArray("rewards"), "app", p[1], "user", me, "achievement", p[3]);
            if (key.startsWith("PUT")) {
                store.getAsJsonArray("rewards").add(object("app", p[1], "user", me, "achievement", p[3], "created", now));
            }
            return "";
        }
        if (key.matches("(POST|DELETE) apps/[^/]+/users/me")) {
            if (!store.getAsJsonObject("status").has(p[1])) {
                store.getAsJsonObject("status").add(p[1], new JsonObject());
            }
            String status = key.startsWith("DELETE") ? "removed" : parse(body).has("playing") ? "playing" : "installed";
            store.getAsJsonObject("status").getAsJsonObject(p[1]).addProperty(me, status);
            return "";
        }

        // push messages, web UI files, error reports
        if (key.equals("GET ui")) {
            return store.getAsJsonArray("push");
        }
        if (key.equals("GET ui/metadata.json")) {
            JsonArray files = new JsonArray();
            for (String name : new File(HOME, "ui").list()) {
                files.add(name);
            }
            return object("files", files);
        }
        if (key.matches("GET ui/[^/]+")) {
            File file = new File(new File(HOME, "ui"), p[1]);
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        if (key.equals("POST logs")) {
            store.getAsJsonArray("logs").add(object("device", query == null ? null : query.replaceFirst("^device=", ""), "text", body));
            return "";
        }
        return null;
    }

    private static String id(String id) {
        return id.equals("me") ? store.get("me").getAsString() : id;
    }

    private static JsonObject user(String id) {
        return store.getAsJsonObject("users").getAsJsonObject(id);
    }

    private static JsonObject brief(String id) {
        return object("id", id, "name", user(id) == null ? null : user(id).get("name"));
    }

    private static JsonObject friends(String id) {
        if (!store.getAsJsonObject("friends").has(id)) {
            store.getAsJsonObject("friends").add(id, new JsonObject());
        }
        return store.getAsJsonObject("friends").getAsJsonObject(id);
    }

    private static JsonObject achievement(String id) {
        for (JsonElement achievement : store.getAsJsonArray("achievements")) {
            if (achievement.getAsJsonObject().get("id").getAsString().equals(id)) {
                return object("id", id, "name", achievement.getAsJsonObject().get("name"));
            }
        }
        return object("id", id);
    }

    private static JsonObject score(JsonObject entry) {
        return object("user", brief(entry.get("user").getAsString()), "app", object("id", entry.get("app")),
                "score", entry.get("score"), "data", entry.get("data"));
    }

    private static JsonObject items(JsonArray items) {
        return object("items", items);
    }

    private static JsonObject parse(String body) {
        return body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static List<String> strings(JsonArray array) {
        List<String> strings = new ArrayList<>();
        if (array != null) {
            array.forEach(element -> strings.add(element.getAsString()));
        }
        return strings;
    }

    /** Removes the objects of the array whose fields hold all the given values. */
    private static void removeWhere(JsonArray array, String... fieldsAndValues) {
        for (Iterator<JsonElement> it = array.iterator(); it.hasNext(); ) {
            JsonObject item = it.next().getAsJsonObject();
            boolean match = true;
            for (int i = 0; i < fieldsAndValues.length; i += 2) {
                match &= item.has(fieldsAndValues[i]) && item.get(fieldsAndValues[i]).getAsString().equals(fieldsAndValues[i + 1]);
            }
            if (match) {
                it.remove();
            }
        }
    }

    /** An object of the given keys and values; a value is a JsonElement, a string, a number, a boolean or null. */
    private static JsonObject object(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            object.add((String) keysAndValues[i], value == null ? JsonNull.INSTANCE
                    : value instanceof JsonElement ? (JsonElement) value
                    : value instanceof String ? new JsonPrimitive((String) value)
                    : value instanceof Boolean ? new JsonPrimitive((Boolean) value)
                    : new JsonPrimitive((Number) value));
        }
        return object;
    }
}
