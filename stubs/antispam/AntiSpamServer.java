/*
 * Stand-in for the anti-spam server that AntiSpamUpdateReceiver syncs with: a small HTTP server on
 * loopback. It keeps spam categories and a cloud list of spam numbers, each change of the list
 * raising its version. GET /spbook/atd/categories serves the categories, GET
 * /spbook/atd/dataInfo/?version=N the numbers changed since version N (code 1 for a version it
 * never issued), POST /spbook/atd/push_marks takes the user's marked numbers into the list. Lists
 * travel as the "data" field, coded with miui.util.CoderUtils and the receiver's key.
 * Run: java -cp target/classes:<android-all jar> antispam.AntiSpamServer PORT [CATEGORY_TITLE ...]
 * then point the receiver at it with -Dantispam.server=http://127.0.0.1:PORT.
 */
package antispam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import miui.util.CoderUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AntiSpamServer {
    private static final String KEY = "YOUR_AES_KEY_16B";

    private final HttpServer mServer;
    private final JSONArray mCategories = new JSONArray();
    private final Map<String, JSONObject> mNumbers = new LinkedHashMap<>();
    private final List<JSONObject> mMarks = new ArrayList<>();
    private long mVersion;

    public AntiSpamServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/spbook/atd/categories", ex -> {
            synchronized (this) {
                reply(ex, 200, data(mCategories));
            }
        });
        mServer.createContext("/spbook/atd/dataInfo/", this::dataInfo);
        mServer.createContext("/spbook/atd/push_marks", this::pushMarks);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Adds a category; titles is a JSON object of locale to title. */
    public synchronized void addCategory(int catId, String titles) throws JSONException {
        mCategories.put(new JSONObject().put("catId", catId).put("catTitle", titles));
    }

    /** The marks that clients pushed, in order. */
    public synchronized List<JSONObject> marks() {
        return new ArrayList<>(mMarks);
    }

    private synchronized void dataInfo(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        long since = Long.parseLong(query.substring(query.indexOf("version=") + 8));
        if (since > mVersion) {
            reply(ex, 200, "{\"code\":1,\"result\":\"error\",\"description\":\"unknown version "
                    + since + "\"}");
            return;
        }
        JSONArray changed = new JSONArray();
        for (JSONObject entry : mNumbers.values()) {
            if (entry.optLong("version") > since) {
                changed.put(entry);
            }
        }
        reply(ex, 200, data(changed));
    }

    private synchronized void pushMarks(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String data = null;
        for (String field : body.split("&")) {
            if (field.startsWith("data=")) {
                data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
            }
        }
        String plain = data == null ? null : CoderUtils.base6AesDecode(data, KEY);
        try {
            JSONArray marks = new JSONArray(plain);
            for (int i = 0; i < marks.length(); i++) {
                JSONObject mark = marks.getJSONObject(i);
                String number = mark.getString("markedNo");
                JSONObject entry = mNumbers.get(number);
                if (entry == null) {
                    entry = new JSONObject().put("markedNo", number).put("count", 0).put("status", 1);
                    mNumbers.put(number, entry);
                }
                entry.put("catId", mark.getInt("catId"));
                entry.put("provider", mark.getInt("source"));
                entry.put("count", entry.getInt("count") + 1);
                entry.put("version", ++mVersion);
                mMarks.add(mark);
            }
            reply(ex, 200, "{\"code\":0}");
        } catch (JSONException | NullPointerException e) {
            reply(ex, 400, "{\"code\":2,\"result\":\"error\",\"description\":\"bad data\"}");
        }
    }

    private static String data(JSONArray list) {
        try {
            return new JSONObject().put("code", 0).put("data",
                    CoderUtils.base64AesEncode(list.toString(), KEY)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        AntiSpamServer server = new AntiSpamServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            server.addCategory(i, new JSONObject().put("zh_CN", args[i]).toString());
        }
        System.out.println("Anti-spam server at " + server.url());
    }
}
