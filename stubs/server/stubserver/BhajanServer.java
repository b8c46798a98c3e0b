// Stand-in for the bhajan server at Constants.getBgUri(), which can't be reached here: an HTTP
// server on loopback that computes every answer from a data file of categories and bhajans, in
// the server's protocol: a 10-character zero-padded length, then the JSON text encrypted with the
// communication key through the app's own Security class. A bhajan's details carry its category's
// shown names and full image URL. An unknown category or id answers an empty body. It also keeps
// the searches reported as not found, counts the views per bhajan and, when asked, sends each
// answer's first bytes alone, as a slow network does.
package stubserver;

import com.ralrevex.Constants;
import com.ralrevex.Security;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BhajanServer implements HttpHandler {

    /** What the answers are computed from: {"categories": [{..., "bhajans": [...]}]}. */
    public final JSONObject data;
    /** "<category_id>/<query>" of each search reported as not found. */
    public final List<String> searchesNotFound = Collections.synchronizedList(new ArrayList<String>());
    /** Views counted per bhajan id. */
    public final Map<String, Integer> viewCounts = new ConcurrentHashMap<>();
    /** When set, each answer's first five bytes come alone, as a slow network may deliver them. */
    public volatile boolean trickle;
    private final byte[] image;
    private HttpServer server;
    private String baseUrl;

    public BhajanServer(File dataFile, File imageFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
        image = Files.readAllBytes(imageFile.toPath());
    }

    /** The sample data of stubs/. */
    public BhajanServer() throws IOException, JSONException {
        this(new File("stubs/bhajans.json"), new File("stubs/bhajan_image.png"));
    }

    /** Starts on a free loopback port; gives the base URL, ending in "/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            // a doubled slash is the same path (a URI would read "//x/" as a host)
            body = answer(exchange.getRequestURI().toString().replaceAll("/+", "/").split("/"));
        } catch (JSONException e) {
            body = new byte[0];
        }
        int status = body == null ? 404 : 200;
        if (body == null) {
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (trickle && body.length > 5) {
            out.write(body, 0, 5);
            out.flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            body = Arrays.copyOfRange(body, 5, body.length);
        }
        out.write(body);
        out.close();
    }

    /** path: "", "android_api", the function, its arguments; null for a missing resource. */
    private byte[] answer(String[] path) throws JSONException, IOException {
        if (path.length < 4 || !path[1].equals("android_api")) {
            return null;
        }
        String function = path[2];
        if (function.equals("get_categories")) {
            JSONArray categories = new JSONArray();
            for (JSONObject category : categories()) {
                categories.put(new JSONObject()
                        .put("category_name_en", category.getString("category_name_en"))
                        .put("category_name_hi", category.getString("category_name_hi"))
                        .put("category_id", category.getString("category_id"))
                        .put("image_path", category.getString("image_path"))
                        .put("last_bhajan_id", lastBhajanId(category)));
            }
            return encrypted(categories.toString());
        }
        if (function.equals("get_bhajans")) {
            for (JSONObject category : categories()) {
                String slug = URLEncoder.encode(category.getString("category_name_en") + " bhajans", "UTF-8").replace("+", "-");
                if (slug.equals(path[3])) {
                    return encrypted(category.getJSONArray("bhajans").toString());
                }
            }
            return new byte[0];
        }
        if (path.length < 5) {
            return null;
        }
        String argument = URLDecoder.decode(path[4], "UTF-8");
        if (function.equals("search_not_found")) {
            searchesNotFound.add(URLDecoder.decode(path[3], "UTF-8") + "/" + argument);
            return new byte[0];
        }
        JSONObject category = categoryOf(argument);
        if (category == null) {
            return function.equals("get_bhajan_details") ? new byte[0] : null;
        }
        if (function.equals("get_bhajan_details")) {
            // the category as the list screens read it: its shown names and its image's full URL
            JSONObject bhajan = new JSONObject(bhajan(category, argument).toString())
                    .put("image_path", baseUrl + category.getString("image_path"))
                    .put("category_name_en", category.getString("category_name_en") + " bhajans")
                    .put("category_name_hi", category.getString("category_name_hi") + " भजन")
                    .put("category_id", category.getString("category_id"));
            return encrypted(bhajan.toString());
        }
        if (function.equals("update_bhajan_count")) {
            viewCounts.merge(argument, 1, Integer::sum);
            return new byte[0];
        }
        return function.equals("get_bhajan_image") ? image : null;
    }

    private List<JSONObject> categories() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray categories = data.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            list.add(categories.getJSONObject(i));
        }
        return list;
    }

    private static String lastBhajanId(JSONObject category) throws JSONException {
        long last = 0;
        JSONArray bhajans = category.getJSONArray("bhajans");
        for (int i = 0; i < bhajans.length(); i++) {
            last = Math.max(last, Long.parseLong(bhajans.getJSONObject(i).getString("bhajan_id")));
        }
        return String.valueOf(last);
    }

    private static JSONObject bhajan(JSONObject category, String bhajanId) throws JSONException {
        JSONArray bhajans = category.getJSONArray("bhajans");
        for (int i = 0; i < bhajans.length(); i++) {
            if (bhajans.getJSONObject(i).getString("bhajan_id").equals(bhajanId)) {
                return bhajans.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject categoryOf(String bhajanId) throws JSONException {
        for (JSONObject category : categories()) {
            if (bhajan(category, bhajanId) != null) {
                return category;
            }
        }
        return null;
    }

    private static byte[] encrypted(String json) throws IOException {
        String body = Security.encrypt(json, Constants.getCommunicationKey());
        return (String.format("%010d", body.length()) + body).getBytes("UTF-8");
    }
}
