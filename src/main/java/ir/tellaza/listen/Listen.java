/*
 * Lists tracks from a JSON web API on a right-to-left screen built in code, and hands a chosen
 * queue to the Playback class. onCreate builds the view tree and calls refresh, which resets the
 * query, page and song list before load fetches one page on the io pool and posts the results back
 * to the UI thread. Search, genre tiles and the AI-only toggle all go through refresh, while the
 * next-page button calls load directly. The listing counter ties each reply to the request that
 * started it, so stale replies are dropped. The token set by the login dialog goes with every
 * later request and gates premium tracks.
 */
package ir.tellaza.listen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Listen extends Activity {
    /** The music server's root; the system property "tellaza.server" points it elsewhere, such as at a local replacement. */
    private static final String BASE = System.getProperty("tellaza.server", "https://music.example");
    private LinearLayout root;
    private LinearLayout songs;
    private EditText search;
    private Button account;
    private Button more;
    private Button toggle;
    private TextView status;
    private boolean ready;
    /**
     * Generation counter: load increments it and captures the value, and onDestroy bumps it so
     * replies still in flight no longer match.
     */
    private int listing;
    /**
     * Next page to request, counting from 1; refresh resets it to 1, and a successful load sets it
     * to the fetched page plus one.
     */
    private int page;
    /**
     * Selected genre id, or 0 for no filter, in which case load sends no genre parameter.
     */
    private int genreId;
    private boolean aiOnly;
    /**
     * Login token, null when signed out; volatile because json reads it on io threads while the UI
     * thread sets and clears it.
     */
    private volatile String token;
    /**
     * Trimmed search text captured at the last refresh, so paging keeps the same query even if the
     * field has since been edited.
     */
    private String query = "";
    private int selection;
    /**
     * Two worker threads, so the genre request and the first track page from onCreate can run at
     * once; every json call runs here.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Every song object in the current listing, in display order across all loaded pages; play
     * builds its queue from it.
     */
    private final JSONArray listedSongs = new JSONArray();

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(85) gives (int)(127.5 + 0.5) = 128.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5);
    }

    /**
     * Appends the button as the last child of parent and returns it so callers can restyle it.
     */
    private Button button(String label, LinearLayout parent, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        parent.addView(button);
        button.setOnClickListener(action);
        return button;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Forces right-to-left layout for the whole tree, whatever the device locale.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(dp(24), dp(16), dp(24), dp(12));
        root.setBackgroundColor(0xFF201932);
        setContentView(root);
        // Once insets arrive, this replaces the initial padding, keeping the 24 dp sides and
        // adding the system bar sizes on every edge.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(dp(24) + insets.getSystemWindowInsetLeft(), dp(12) + insets.getSystemWindowInsetTop(),
                    dp(24) + insets.getSystemWindowInsetRight(), dp(12) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        // The icon is inserted at index 0 below, so it ends up above this button.
        account = button("ورود به حساب", root, view -> accountDialog());
        ImageView brand = new ImageView(this);
        brand.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        brand.setContentDescription("نغمه");
        root.addView(brand, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(68)));
        LinearLayout bar = new LinearLayout(this);
        root.addView(bar);
        search = new EditText(this);
        search.setSingleLine();
        search.setHint("آهنگ یا خواننده");
        bar.addView(search, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        button("جست‌وجو", bar, view -> refresh());
        // Any editor action, such as the keyboard's search key, reruns the search; returning true
        // consumes it.
        search.setOnEditorActionListener((view, action, event) -> {
            refresh();
            return true;
        });
        button("موسیقی هوش مصنوعی", root, view -> {
            aiOnly = !aiOnly;
            ((Button)view).setText(aiOnly ? "✓ موسیقی هوش مصنوعی · نمایش همه" : "موسیقی هوش مصنوعی");
            refresh();
        });
        HorizontalScrollView strip = new HorizontalScrollView(this);
        LinearLayout genres = new LinearLayout(this);
        strip.addView(genres);
        root.addView(strip);
        // Tiles arrive asynchronously and are appended to this strip when the request completes.
        loadGenres(genres);
        status = new TextView(this);
        root.addView(status);
        ScrollView list = new ScrollView(this);
        // Zero height with weight 1 gives the song list whatever vertical space the other rows
        // leave.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        songs = new LinearLayout(this);  // used by load() to add buttons
        songs.setOrientation(LinearLayout.VERTICAL);
        list.addView(songs);
        // Appends the next page to the current list instead of clearing it.
        more = button("صفحهٔ بعد", root, view -> load(false));
        toggle = button("پخش / مکث", root, view -> Playback.toggle());
        toggle.setEnabled(false);
        // refresh reads search and touches songs, status and more, so it must run after they
        // exist.
        refresh();
    }

    /**
     * Fetches genres on the io pool and adds one square tile per genre on the UI thread; any
     * failure leaves the strip empty with no message.
     */
    private void loadGenres(LinearLayout strip) {
        io.execute(() -> {
            try {
                JSONArray all = json("genres/").getJSONArray("results");
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject genre = all.optJSONObject(i);
                        if (genre == null) continue;
                        String slug = genre.optString("slug");
                        // Only these slugs have bundled artwork; the rest share a fallback.
                        if (!Arrays.asList("pop", "rock", "electronic", "persian-traditional", "classical", "turkish-pop").contains(slug)) slug = "stage";
                        int id = genre.optInt("id");
                        Button tile = button(genre.optString("name"), strip, view -> {
                            // Tapping the selected tile clears the filter; tapping another
                            // switches to it. With genreId 3, tapping tile 3 gives 0 and tapping
                            // tile 5 gives 5.
                            genreId = genreId == id ? 0 : id;
                            for (int j = 0; j < strip.getChildCount(); j++) {
                                View item = strip.getChildAt(j);
                                // Only the tapped tile stays selected, and none when the filter
                                // was just cleared.
                                item.setSelected(item == view && genreId != 0);
                            }
                            refresh();
                        });
                        tile.setLayoutParams(new LinearLayout.LayoutParams(dp(85), dp(85)));
                        tile.setTextColor(Color.WHITE);
                        tile.setShadowLayer(4f, 0f, 2f, Color.BLACK);
                        // If the asset is missing or unreadable, the tile keeps its default button
                        // background.
                        try (InputStream art = getAssets().open("brand/" + slug + ".webp")) {
                            tile.setBackground(Drawable.createFromStream(art, slug));
                        } catch (IOException ignored) { }
                        tile.setOnFocusChangeListener((view, focused) -> {
                            view.setScaleX(focused ? .92f : 1f);
                            view.setScaleY(focused ? .92f : 1f);
                        });
                    }
                });
            } catch (Exception ignored) { }
        });
    }

    /**
     * Starts a new listing from page 1, emptying both the visible buttons and listedSongs so old
     * pages are not mixed in.
     */
    private void refresh() {
        query = search.getText().toString().trim();
        page = 1;
        songs.removeAllViews();
        while (listedSongs.length() > 0) listedSongs.remove(0);
        load(true);
    }

    private void accountDialog() {
        // With a token present, the button acts as sign-out; later requests then go out without an
        // Authorization header.
        if (token != null) {
            token = null;
            stopService(new Intent(this, Playback.class));
            account.setText("ورود به حساب");
            status.setText("از حساب خارج شدی");
            return;
        }
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), 0, dp(24), 0);
        EditText user = new EditText(this);
        user.setHint("نام کاربری");
        user.setSingleLine();
        panel.addView(user);
        EditText secret = new EditText(this);
        secret.setHint("رمز عبور");
        secret.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        panel.addView(secret);
        new AlertDialog.Builder(this).setTitle("ورود به نغمه")
                .setView(panel).setNegativeButton("انصراف", null)
                .setPositiveButton("ورود", (dialog, button) -> {
                    // Fields are read on the UI thread before handing off; only the user name is
                    // trimmed.
                    String userName = user.getText().toString().trim();
                    String pass = secret.getText().toString();
                    // Stays disabled until the request ends either way, which blocks a second
                    // concurrent login.
                    account.setEnabled(false);
                    io.execute(() -> {
                        try {
                            JSONObject body = new JSONObject();
                            body.put("username", userName);
                            body.put("password", pass);
                            // A network error, an HTTP error status that makes getInputStream
                            // throw, or a reply without a token all land in the catch below.
                            String gained = json("auth/login/", body).getString("token");
                            runOnUiThread(() -> {
                                if (isDestroyed()) return;
                                token = gained;
                                account.setEnabled(true);
                                account.setText(userName + " · خروج");
                                status.setText("وارد حساب شدی");
                            });
                        } catch (Exception ignored) {
                            runOnUiThread(() -> {
                                if (isDestroyed()) return;
                                account.setEnabled(true);
                                status.setText("ورود انجام نشد. اطلاعات حساب را بررسی کن.");
                            });
                        }
                    });
                }).show();
    }

    private JSONObject json(String path) throws Exception {
        return json(path, null);
    }

    /**
     * Sends one blocking request to BASE plus /api/ plus path: a POST of body when one is given,
     * otherwise a GET, with the token in the Authorization header when set.
     */
    private JSONObject json(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(BASE + "/api/" + path).openConnection();
        connection.setRequestProperty("Accept", "application/json");
        // A connect taking over 12 s or a read stalling over 20 s throws to the caller.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        if (token != null) connection.setRequestProperty("Authorization", "Token " + token);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes("UTF-8"));
            }
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            StringBuilder text = new StringBuilder();
            // Lines are joined without separators, which does not change how JSON parses.
            for (String line; (line = reader.readLine()) != null;) text.append(line);
            // genres/ returns a bare array; wrap it like the paginated responses.
            if (path.equals("genres/")) {
                JSONArray results = new JSONArray(text.toString());
                return new JSONObject().put("results", results);
            }
            return new JSONObject(text.toString());
        } finally {
            // Releases the connection whether parsing succeeded or threw.
            connection.disconnect();
        }
    }

    /**
     * Fetches the page held in page with the current filters and appends its tracks; restart marks
     * the first page of a new listing, whose first track gets focus.
     */
    private void load(boolean restart) {
        int current = ++listing;
        // Fields are snapshotted on the UI thread so the background request uses the values from
        // when it began.
        int currentPage = page, currentGenre = genreId;
        String findText = query;
        String ai = aiOnly ? "1" : "0";
        // Prevents a duplicate next-page request while this one runs.
        more.setEnabled(false);
        status.setText("در حال دریافت…");
        io.execute(() -> {
            try {
                // Only the query is URL-encoded: for page 2, AI off, genre 7 and query "a b", the
                // path is tracks/?page=2&ai=0&genre=7&q=a+b.
                JSONObject data = json("tracks/?page=" + currentPage + "&ai=" + ai +
                        (currentGenre == 0 ? "" : "&genre=" + currentGenre) +
                        "&q=" + URLEncoder.encode(findText, "UTF-8"));
                JSONArray found = data.getJSONArray("results");
                runOnUiThread(() -> {
                    // Drop responses superseded by a newer listing.
                    if (current != listing || isDestroyed()) return;
                    for (int i = 0; i < found.length(); i++) {
                        JSONObject song = found.optJSONObject(i);
                        if (song == null) continue;
                        listedSongs.put(song);
                        String artists = "";
                        JSONArray names = song.optJSONArray("artists");
                        if (names != null && names.length() > 0) artists = names.optJSONObject(0).optString("name");
                        String label = song.optString("title") + "   " + artists +
                                (song.optBoolean("is_premium") ? "   · ویژه" : "");
                        Button item = button(label, songs, view -> play(song));
                        if (restart && i == 0) item.requestFocus();
                    }
                    // Page advances only on success, so a retry after a failure asks for the same
                    // page again.
                    page = currentPage + 1;
                    more.setText("صفحهٔ بعد");
                    // A null or absent next field marks the last page, so the button is hidden.
                    more.setVisibility(data.isNull("next") ? View.GONE : View.VISIBLE);
                    more.setEnabled(true);
                    // count is the server's total across all pages, not the number shown; when
                    // absent it reads as 0.
                    status.setText(data.optInt("count") == 0 ? "آهنگی پیدا نشد" :
                            data.optInt("count") + " آهنگ");
                });
            } catch (Exception ignored) {
                // On failure, the next-page button becomes a retry that reloads the same page and
                // appends to what is already listed.
                runOnUiThread(() -> {
                    if (current != listing || isDestroyed()) return;
                    status.setText("ارتباط برقرار نشد. دوباره تلاش کن.");
                    more.setText("تلاش دوباره");
                    more.setVisibility(View.VISIBLE);
                    more.setEnabled(true);
                });
            }
        });
    }

    private void play(JSONObject source) {
        if (source.optBoolean("is_premium") && token == null) {
            status.setText("برای پخش این اثر وارد حساب دارای اشتراک شو.");
            return;
        }
        // Keep exactly the tracks launchable at click time, capped at two hundred.
        JSONArray queue = new JSONArray();
        int chosen = 0;
        // Stops at 200 entries. When signed out, premium items are skipped, so chosen indexes the
        // filtered queue: with A, premium B and C, clicking C gives queue A, C and chosen 1.
        for (int i = 0; i < listedSongs.length() && queue.length() < 200; i++) {
            JSONObject item = listedSongs.optJSONObject(i);
            if (item == null || token == null && item.optBoolean("is_premium")) continue;
            // With duplicate ids, the last match within the cap wins; if the clicked track falls
            // past the cap, chosen stays 0.
            if (item.optInt("id") == source.optInt("id")) chosen = queue.length();
            try {
                JSONObject selected = new JSONObject();
                selected.put("id", item.getInt("id"));
                selected.put("title", item.optString("title"));
                queue.put(selected);
            } catch (JSONException ignored) {
                // Skip a malformed entry without losing the rest.
            }
        }
        // The queue is passed as a JSON string of id and title pairs, along with the token.
        Playback.start(this, queue.toString(), chosen, token);
        toggle.setEnabled(true);
    }

    /**
     * Shows the player's title in status and labels the toggle by whether playback is running.
     */
    void playerState(String title, boolean playing) {
        status.setText(title);
        toggle.setEnabled(true);
        toggle.setText(playing ? "مکث" : "ادامهٔ پخش");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Playback.foreground(this);
        // Resyncs status and the toggle with a player that may have changed while this screen was
        // hidden.
        if (Playback.live != null) playerState(Playback.live.trackTitle(), Playback.live.isPlayingNow());
    }

    @Override
    protected void onPause() {
        Playback.background(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Bumps listing so replies already posted to the UI thread see a mismatch and do nothing,
        // then interrupts the io threads.
        listing++;
        io.shutdownNow();
        super.onDestroy();
    }
}
