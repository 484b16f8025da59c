/*
 * Stand-in for the app's own JSON music API, which can't be had here: a small working replacement
 * on the JDK's HTTP server, on a free loopback port. It serves the genres, a paged and filtered
 * track catalogue, sign-in against a small user table, stream tickets (premium tracks only with a
 * valid token), ads between songs with their completion reports, and the media those point at:
 * a short WAV tone for every stream (video ads included, as sound only) and a PNG for image ads.
 * Each request is kept in log; down makes it answer 503 to everything, as an outage would.
 */
package music;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MusicApi {
    static final int PAGE_SIZE = 10;
    static final Pattern TICKET = Pattern.compile("/api/tracks/(\\d+)/ticket/");
    static final Pattern COMPLETE = Pattern.compile("/api/ads/(\\d+)/complete/");
    /** id|name|slug; jazz has no bundled art in the app. */
    static final String GENRES = """
            1|پاپ|pop
            2|راک|rock
            3|سنتی|persian-traditional
            4|الکترونیک|electronic
            5|جاز|jazz""";
    /** id|title|artists, comma separated|genre id|p for premium, a for AI-made. */
    static final String TRACKS = """
            1|Baran|Sara Navaei|1|
            2|Shab-e Mahtab|Arash Kamali|1|p
            3|Khiaban|Reza Tavakoli|2|
            4|Neon Tehran|Synthia|4|a
            5|Dastgah-e Shur|Parisa Kiani|3|
            6|Golnar|Sara Navaei,Arash Kamali|1|p
            7|Bidar|Omid Rahbar|2|
            8|Rooftops|Synthia|4|a
            9|Avaz|Parisa Kiani|3|p
            10|Darya|Leila Farhadi|5|
            11|Mehr|Omid Rahbar|1|
            12|Circuit Love|Synthia|4|ap
            13|Setar Nights|Kian Sadeghi|3|
            14|Blue Alley|Leila Farhadi|5|
            15|Atash|Reza Tavakoli|2|p
            16|Pixel Rain|Synthia|1|a
            17|Chaharmezrab|Kian Sadeghi|3|
            18|Ghasedak|Sara Navaei|1|
            19|Midnight Tar|Leila Farhadi|5|
            20|Storm|Omid Rahbar|2|
            21|Dream Engine|Synthia|4|a
            22|Nava|Parisa Kiani|3|
            23|Sahar|Arash Kamali|1|
            24|Last Train|Leila Farhadi|5|p""";

    public final String root;
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final List<String> completed = new CopyOnWriteArrayList<>();
    public volatile boolean down;
    /** Ads served so far; the next ad takes kinds[adsServed % kinds.length]. */
    public volatile int adsServed;
    private final Map<String, String> users = Map.of("sara", "golden-rain");
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final JSONArray genres = new JSONArray();
    private final JSONArray tracks = new JSONArray();

    public MusicApi() throws IOException, JSONException {
        for (String line : GENRES.split("\n")) {
            String[] f = line.split("\\|");
            genres.put(new JSONObject().put("id", Integer.parseInt(f[0])).put("name", f[1]).put("slug", f[2]));
        }
        for (String line : TRACKS.split("\n")) {
            String[] f = line.split("\\|", -1);
            JSONArray artists = new JSONArray();
            for (String name : f[2].split(",")) artists.put(new JSONObject().put("name", name));
            tracks.put(new JSONObject().put("id", Integer.parseInt(f[0])).put("title", f[1]).put("artists", artists)
                    .put("genre", Integer.parseInt(f[3])).put("is_premium", f[4].contains("p"))
                    .put("is_ai", f[4].contains("a")));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = x.getRequestHeaders().getFirst("Authorization");
        log.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + auth + " " + body);
        String route = x.getRequestMethod() + " " + path;
        Matcher ticket = TICKET.matcher(path), complete = COMPLETE.matcher(path);
        try {
            if (down) reply(x, 503, "{\"detail\":\"Service unavailable.\"}");
            else if (route.equals("GET /api/genres/")) reply(x, 200, genres.toString());
            else if (route.equals("GET /api/tracks/")) tracks(x, params(query));
            else if (route.equals("POST /api/auth/login/")) login(x, new JSONObject(body));
            else if (route.startsWith("GET ") && ticket.matches()) ticket(x, Integer.parseInt(ticket.group(1)), auth);
            else if (route.equals("POST /api/ads/next/")) ad(x, new JSONObject(body));
            else if (route.startsWith("POST ") && complete.matches()) {
                if (Integer.parseInt(complete.group(1)) > adsServed) reply(x, 404, "{\"detail\":\"Not found.\"}");
                else { completed.add(complete.group(1)); reply(x, 204, null); }
            } else if (route.startsWith("GET /media/")) media(x, path);
            else reply(x, 404, "{\"detail\":\"Not found.\"}");
        } catch (JSONException | NumberFormatException e) {
            reply(x, 400, "{\"detail\":\"Bad request.\"}");
        }
    }

    private void tracks(HttpExchange x, Map<String, String> p) throws IOException, JSONException {
        int genre = Integer.parseInt(p.getOrDefault("genre", "0"));
        boolean aiOnly = "1".equals(p.get("ai"));
        String q = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            if (genre != 0 && track.getInt("genre") != genre || aiOnly && !track.getBoolean("is_ai")) continue;
            boolean match = track.getString("title").toLowerCase(Locale.ROOT).contains(q);
            JSONArray artists = track.getJSONArray("artists");
            for (int a = 0; a < artists.length(); a++)
                match |= artists.getJSONObject(a).getString("name").toLowerCase(Locale.ROOT).contains(q);
            if (match) found.put(track);
        }
        int page = Integer.parseInt(p.getOrDefault("page", "1"));
        int pages = Math.max(1, (found.length() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (page < 1 || page > pages) { reply(x, 404, "{\"detail\":\"Invalid page.\"}"); return; }
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.length(), page * PAGE_SIZE); i++) results.put(found.get(i));
        String others = ("&" + x.getRequestURI().getRawQuery()).replaceAll("&page=[^&]*", "");
        String link = root + "/api/tracks/?page=";
        reply(x, 200, new JSONObject().put("count", found.length())
                .put("next", page < pages ? link + (page + 1) + others : JSONObject.NULL)
                .put("previous", page > 1 ? link + (page - 1) + others : JSONObject.NULL)
                .put("results", results).toString());
    }

    private void login(HttpExchange x, JSONObject body) throws IOException, JSONException {
        String user = body.optString("username");
        if (!users.containsKey(user) || !users.get(user).equals(body.optString("password"))) {
            reply(x, 400, "{\"non_field_errors\":[\"Unable to log in with provided credentials.\"]}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        reply(x, 200, new JSONObject().put("token", token).toString());
    }

    private void ticket(HttpExchange x, int id, String auth) throws IOException, JSONException {
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            if (track.getInt("id") != id) continue;
            boolean signedIn = auth != null && auth.startsWith("Token ") && tokens.containsKey(auth.substring(6));
            if (track.getBoolean("is_premium") && !signedIn)
                reply(x, 401, "{\"detail\":\"A subscription is needed for this track.\"}");
            else reply(x, 200, new JSONObject().put("url", root + "/media/track-" + id + ".wav").toString());
            return;
        }
        reply(x, 404, "{\"detail\":\"Not found.\"}");
    }

    /** An ad once two songs have played since the last one, the kinds the app can show taken in turn. */
    private void ad(HttpExchange x, JSONObject body) throws IOException, JSONException {
        JSONArray kinds = body.optJSONArray("kinds");
        if (body.optInt("songs") < 2 || kinds == null || kinds.length() == 0) { reply(x, 204, null); return; }
        String kind = kinds.getString(adsServed % kinds.length());
        int id = ++adsServed;
        reply(x, 200, new JSONObject().put("id", id).put("kind", kind).put("seconds", 5).put("sponsor", "Chai Baran")
                .put("url", root + "/media/ad-" + id + ("image".equals(kind) ? ".png" : ".wav")).toString());
    }

    private void media(HttpExchange x, String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 18; y++) for (int i = 0; i < 32; i++) image.setRGB(i, y, 0xF28C28);
            ImageIO.write(image, "png", out);
        } else {
            // One second of a 440 Hz tone, 8 kHz, 8-bit mono.
            byte[] pcm = new byte[8000];
            for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (60 * Math.sin(2 * Math.PI * 440 * i / 8000));
            AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length),
                    AudioFileFormat.Type.WAVE, out);
        }
        send(x, 200, path.endsWith(".png") ? "image/png" : "audio/wav", out.toByteArray());
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query != null) for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void reply(HttpExchange x, int status, String json) throws IOException {
        send(x, status, "application/json", json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream o = x.getResponseBody()) { o.write(data); }
    }
}
