/*
 * Runs a foreground service that plays a JSON queue of tracks in order, fetching each track's
 * stream URL on a two-thread executor and handing the result back to the main looper. After each
 * finished track, boundary asks the server for an ad. Audio ads go through the same MediaPlayer
 * path as songs, while image and video ads open in a full-window dialog over the activity last
 * passed to foreground. A generation counter is bumped by song, skip, boundary and onDestroy, so
 * late callbacks from players, network tasks and timers see they are stale and do nothing. State
 * changes reach the media session, the notification and the registered activity through publish.
 */
package ir.tellaza.listen;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background music player service: plays a queue of tracks with ads between songs, holds
 * the audio focus, and exposes transport controls through a MediaSession and a media
 * notification.
 */
public final class Playback extends Service {

    /** The system property "tellaza.server" points the music API elsewhere, as it does for Listen. */
    static final String BASE = System.getProperty("tellaza.server", "https://music-service.example") + "/api/";
    /**
     * Set in onCreate and cleared in onDestroy; the static toggle and background calls reach the
     * running service through it and do nothing while it is null.
     */
    static Playback live;
    /**
     * Held weakly so that registering an activity does not keep it reachable after it is gone.
     */
    private static WeakReference<Activity> screen = new WeakReference<>(null);

    /** Activities register here so the service can show visual ads on their window. */
    static void foreground(Activity activity) { screen = new WeakReference<>(activity); }
    /**
     * Clears only when the departing activity is the registered one, so a late call from an older
     * activity cannot drop a newer one; an open visual ad is then ended unwatched, which moves on
     * to the next song.
     */
    static void background(Activity activity) {
        if (screen.get() == activity) { screen.clear(); if (live != null) live.leaveVisual(); }
    }

    /**
     * The queue is validated in onStartCommand, not here; both its success and failure paths call
     * startForeground, as startForegroundService requires.
     */
    static void start(Context ctx, String queue, int index, String token) {
        Intent i = new Intent(ctx, Playback.class)
                .setAction("queue").putExtra("queue", queue).putExtra("index", index)
                .putExtra("token", token);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i); else ctx.startService(i);
    }

    static void toggle() { if (live != null) { if (live.playing()) live.pause(); else live.resume(); } }

    // ── state ──
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Runs ticket, ad, image and completion requests; their results touch service state only
     * through ui.post, so all state changes happen on the main thread.
     */
    final ExecutorService io = Executors.newFixedThreadPool(2);
    private MediaPlayer player;
    private MediaSession session;
    private AudioManager sound;
    private JSONArray queue = new JSONArray();
    /**
     * index is the current queue position; songs counts tracks finished since the last ad served
     * and is sent with each ad request; generation marks which pending callbacks are still
     * current.
     */
    private int index, songs, generation;
    private String token = "", title = "بارانوت";
    private JSONObject ad;
    /**
     * ready is true only between a player's onPrepared and release. wantsPlay records whether the
     * user wants sound, so a track that finishes preparing while paused stays paused. resumeOnGain
     * is set only after a transient focus loss.
     */
    private boolean ready, resumeOnGain, wantsPlay = true;
    /**
     * The single pending ad deadline; timer replaces it and release cancels it.
     */
    private Runnable adTimeout;
    private Dialog visual;

    @Override public void onCreate() {
        super.onCreate();
        live = this;
        sound = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("music", "پخش موسیقی", NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "TellaZa");
        // Lock-screen, headset and notification transport buttons route into the same methods as
        // the in-app controls.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); }
            @Override public void onPause() { pause(); }
            @Override public void onSkipToNext() { skip(); }
            @Override public void onStop() { stopSelf(); }
        });
        session.setActive(true);
        // Audio about to come out of the speaker, such as headphones being unplugged, pauses
        // playback.
        registerReceiver(unplugged, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override public int onStartCommand(Intent in, int flags, int startId) {
        // With no intent there is nothing to play, so the service ends.
        if (in == null) { stopSelf(); return START_NOT_STICKY; }
        String action = in.getAction();
        if ("queue".equals(action)) {
            try {
                JSONArray q = new JSONArray(in.getStringExtra("queue"));
                int start = in.getIntExtra("index", 0);
                // Rejects an empty queue, more than 200 tracks, or a start index out of range. For
                // example, a 3-track queue with index 3 fails. Throwing sends control to the catch
                // below.
                if (q.length() == 0 || q.length() > 200 || start < 0 || start >= q.length())
                    throw new JSONException("queue");
                queue = q; index = start; token = in.getStringExtra("token");
                wantsPlay = true; resumeOnGain = false;
                title = q.getJSONObject(index).optString("title", "بارانوت");
                // Goes foreground before song starts any network work; the catch also calls
                // startForeground before stopSelf, so a rejected queue still meets the
                // foreground-service contract.
                startForeground(71, notification());
                song();
            } catch (Exception e) { startForeground(71, notification()); stopSelf(); }
        } else if ("toggle".equals(action)) toggle();
        else if ("next".equals(action)) skip();
        else if ("stop".equals(action)) stopSelf();
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    String trackTitle() { return title; }
    boolean isPlayingNow() { return playing(); }

    /**
     * A player that is not yet prepared counts as not playing, even though it exists.
     */
    private boolean playing() {
        try { return ready && player != null && player.isPlaying(); }
        catch (IllegalStateException e) { return false; } // a released player throws — playing simply isn't
    }

    // ── notification & lock screen ──
    private PendingIntent command(String action, int code) {
        // Each action uses its own request code (1, 2, 3), so the three PendingIntents stay
        // distinct instead of replacing one another.
        return PendingIntent.getService(this, code,
                new Intent(this, Playback.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification notification() {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "music") : new Notification.Builder(this);
        // Devices with the leanback feature (TV) open Listen; all others open Mobile.
        Intent open = new Intent(this, getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                ? Listen.class : Mobile.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The first action's icon shows pause while playing and play otherwise; the compact view
        // keeps actions 0 and 1, toggle and next.
        b.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title)
                .setContentText(ad == null ? "بارانوت" : "تبلیغات بارانوت")
                .setContentIntent(PendingIntent.getActivity(this, 4, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setVisibility(Notification.VISIBILITY_PUBLIC).setOnlyAlertOnce(true)
                .addAction(playing() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        "پخش / مکث", command("toggle", 1))
                .addAction(android.R.drawable.ic_media_next, "بعدی", command("next", 2))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "توقف", command("stop", 3))
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1));
        return b.build();
    }

    private void publish() {
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title).build());
        // Position is read only from a prepared player; otherwise 0 is reported, along with speed
        // 0 whenever not playing.
        long pos = ready && player != null ? player.getCurrentPosition() : 0;
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_NEXT)
                .setState(playing() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        pos, playing() ? 1f : 0f).build());
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(71, notification());
        // Only a registered Mobile or Listen activity gets the title and play state.
        Activity activity = screen.get();
        if (activity instanceof Mobile) ((Mobile) activity).playerState(title, playing());
        if (activity instanceof Listen) ((Listen) activity).playerState(title, playing());
    }

    // ── transport ──
    private void pause() {
        // Clearing resumeOnGain keeps a later focus gain from undoing a user pause. While a visual
        // ad is open, pausing ends it unwatched, which skips to the next song, but that song stays
        // paused because wantsPlay is false.
        wantsPlay = false; resumeOnGain = false;
        if (playing()) player.pause();
        if (visual != null) endAd(false);
        else publish();
    }
    private void resume() {
        wantsPlay = true;
        // Starts only a prepared player with granted focus. If the player is still preparing,
        // onPrepared calls resume again because wantsPlay is now true.
        if (ready && player != null &&
                sound.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) player.start();
        publish();
    }

    private final BroadcastReceiver unplugged = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { pause(); }
    };

    /**
     * Negative values are the loss kinds. A permanent loss pauses for good. A transient loss while
     * playing pauses, then re-arms resumeOnGain after pause has cleared it, so the next GAIN
     * restarts playback.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change == AudioManager.AUDIOFOCUS_GAIN) { if (resumeOnGain) { resumeOnGain = false; resume(); } }
        else if (change < 0) {
            // Transient loss (notification chime, another app)? Resume when focus returns.
            boolean resumeLater = change != AudioManager.AUDIOFOCUS_LOSS && playing();
            pause(); resumeOnGain = resumeLater;
        }
    };

    /**
     * Listeners are detached before release so the old player cannot call into skip or boundary;
     * the ad timer and any ad dialog go with it. Every song change, skip, boundary and onDestroy
     * passes through here.
     */
    private void release() {
        if (player != null) { player.setOnErrorListener(null); player.setOnCompletionListener(null);
            player.release(); player = null; }
        ready = false;
        if (adTimeout != null) ui.removeCallbacks(adTimeout);
        adTimeout = null;
        if (visual != null) { visual.dismiss(); visual = null; }
    }

    /**
     * generation is bumped first so callbacks still pending for the current item are ignored. For
     * example, with 3 tracks at index 2, index becomes 3 and the service stops.
     */
    private void skip() {
        ++generation; ad = null;
        release();
        if (++index >= queue.length()) { stopSelf(); return; }
        song();
    }

    // ── the heartbeat: tracks and ads in one loop ──
    private JSONObject request(String path, String body, String auth) throws Exception {
        // Sends a GET when body is null and a JSON POST otherwise. A 204 returns null, which
        // boundary reads as no ad. Error statuses make getInputStream throw, so each caller's
        // catch handles them.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(10000);
        c.setRequestProperty("Accept", "application/json");
        if (auth != null && !auth.isEmpty()) c.setRequestProperty("Authorization", "Token " + auth);
        try {
            if (body != null) {
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
            }
            if (c.getResponseCode() == 204) return null;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                StringBuilder s = new StringBuilder(); String line;
                while ((line = r.readLine()) != null) s.append(line);
                // Lines are joined without separators; this is harmless for JSON but would lose
                // newlines in string values.
                return new JSONObject(s.toString());
            }
        } finally { c.disconnect(); }
    }

    /**
     * Starts the track at index by bumping generation, dropping the old player and publishing the
     * new title before the ticket request returns.
     */
    private void song() {
        final int gen = ++generation;
        ad = null;
        release();
        final JSONObject track = queue.optJSONObject(index);
        if (track == null) { stopSelf(); return; }
        title = track.optString("title");
        publish();
        // The token is captured on the main thread, so the worker uses the value current when this
        // song began.
        final String auth = token;
        io.execute(() -> {
            // The stream URL is fetched fresh for every play.
            try {
                // A missing id or url throws, which lands in the catch and skips the track.
                final String url = request("tracks/" + track.getInt("id") + "/ticket/?mode=stream",
                        null, auth).getString("url");
                ui.post(() -> { if (gen == generation) playUri(url, gen, false); });
            } catch (Exception e) {
                // Only the current generation reacts: it shows a toast and moves to the next
                // track.
                ui.post(() -> { if (gen == generation) {
                    Toast.makeText(this, "این آهنگ در دسترس نیست", Toast.LENGTH_SHORT).show();
                    skip(); } });
            }
        });
    }

    /**
     * Shared by tracks and audio ads. isAd decides whether an error or completion ends the ad or
     * advances the queue.
     */
    private void playUri(String url, final int gen, final boolean isAd) {
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK); // play with the screen off
            player.setDataSource(this, Uri.parse(url));
            player.setOnPreparedListener(mp -> {
                if (gen != generation) return;
                ready = true;
                if (wantsPlay) resume(); else publish();
                // The ad deadline starts only once the audio is prepared, using the ad's seconds
                // (default 15) clamped by timer.
                if (isAd) timer(ad.optInt("seconds", 15), false);
            });
            // Returning true marks the error as handled, so MediaPlayer does not also fire the
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> { if (gen == generation) { if (isAd) endAd(false); else skip(); } return true; });
            player.setOnCompletionListener(mp -> { if (gen == generation) { if (isAd) endAd(true); else boundary(); } });
            player.prepareAsync();
        } catch (Exception e) { if (isAd) endAd(false); else skip(); }
    }

    /**
     * songs grows by one per finished track. After the last track the service stops, so no ad
     * follows it. index is not advanced here; skip, reached through endAd or the no-ad path, does
     * that.
     */
    private void boundary() {
        ++songs;
        if (index + 1 >= queue.length()) { stopSelf(); return; }
        final int gen = ++generation;
        // Whether an activity is registered is sampled now and decides which ad kinds are
        // requested.
        final String auth = token; final int s = songs; final boolean onScreen = screen.get() != null;
        release();
        io.execute(() -> {
            JSONObject got = null;
            // For example, with 2 songs and an activity on screen, the body is
            // {"songs":2,"kinds":["image","video","audio"]}; without one, only "audio" is allowed.
            try { got = request("ads/next/", "{\"songs\":" + s + ",\"kinds\":"
                    + (onScreen ? "[\"image\",\"video\",\"audio\"]" : "[\"audio\"]") + "}", auth); }
            catch (Exception ignored) {} // no ad just means the next song
            final JSONObject g = got;
            ui.post(() -> {
                if (gen != generation) return;
                // A null result, from a 204 or any failure, simply advances to the next track.
                if (g == null) { skip(); return; }
                // The counter resets only when an ad is actually served.
                ad = g; songs = 0;
                title = "تبلیغ · " + ad.optString("sponsor");
                publish();
                if ("audio".equals(ad.optString("kind"))) playUri(ad.optString("url"), gen, true);
                else showVisual(gen);
            });
        });
    }

    /**
     * Keeps at most one pending deadline and clamps its length to 1 to 90 seconds. For example, 0
     * gives 1 s and 300 gives 90 s. watched decides whether expiry reports completion.
     */
    private void timer(int seconds, final boolean watched) {
        if (adTimeout != null) ui.removeCallbacks(adTimeout);
        adTimeout = () -> endAd(watched);
        ui.postDelayed(adTimeout, Math.max(1, Math.min(seconds, 90)) * 1000L);
    }

    private void showVisual(final int gen) {
        Activity a = screen.get();
        // With no usable activity, or while the user has paused, the ad ends unwatched and the
        // queue moves on.
        if (a == null || a.isFinishing() || !wantsPlay) { endAd(false); return; }
        visual = new Dialog(a);
        LinearLayout box = new LinearLayout(a);
        box.setPadding(16, 16, 16, 16); box.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(a); label.setText(title); box.addView(label);
        final boolean video = "video".equals(ad.optString("kind"));
        final String url = ad.optString("url");
        final int seconds = ad.optInt("seconds", 12);
        if (video) {
            VideoView v = new VideoView(a);
            box.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            // Once the video is ready, the ad's own length (default 12 s) replaces the fallback
            // deadline.
            v.setOnPreparedListener(mp -> { if (gen != generation) return; v.start(); timer(seconds, false); });
            v.setOnCompletionListener(mp -> { if (gen == generation) endAd(true); });
            v.setOnErrorListener((mp, what, extra) -> { if (gen == generation) endAd(false); return true; });
            v.setVideoURI(Uri.parse(url));
        } else {
            ImageView image = new ImageView(a); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            box.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            // The image is downloaded on the executor; a stream that does not decode yields a null
            // bitmap and ends the ad.
            io.execute(() -> {
                try { HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(7000); c.setReadTimeout(8000);
                    try (InputStream in = c.getInputStream()) {
                        final Bitmap b = BitmapFactory.decodeStream(in);
                        ui.post(() -> { if (gen != generation) return;
                            if (b == null) { endAd(false); return; }
                            // An image has no natural end, so its timer finishing counts as
                            // watched.
                            image.setImageBitmap(b); timer(seconds, true); }); }
                    finally { c.disconnect(); }
                } catch (Exception e) { ui.post(() -> { if (gen == generation) endAd(false); }); }
            });
        }
        visual.setContentView(box);
        // Dismissing with back ends the ad unwatched.
        visual.setOnCancelListener(d -> { if (gen == generation) endAd(false); });
        visual.show();
        visual.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // This deadline starts first. A prepared video or loaded image replaces it through timer,
        // which cancels the previous one.
        timer(12, false); // fallback so an ad that will not load cannot hold the queue
    }

    /**
     * Called when the registered activity leaves, since the dialog belongs to that activity's
     * window.
     */
    void leaveVisual() { if (visual != null) endAd(false); }

    private void endAd(boolean watched) {
        // After the first ending, skip clears ad, so a second trigger such as a timer and a
        // completion together does nothing.
        if (ad == null) return;
        final String id = ad.optString("id"); final String auth = token;
        // Completion is reported in the background only for watched ads, and failures are ignored.
        // skip then advances past the track that preceded the ad.
        if (watched) io.execute(() -> {
            try { request("ads/" + id + "/complete/", "{}", auth); } catch (Exception ignored) {} });
        skip();
    }

    @Override public void onDestroy() {
        // Bumping generation first makes every already-posted callback return early; shutdownNow
        // interrupts requests still running.
        ++generation; release(); io.shutdownNow();
        sound.abandonAudioFocus(focus); unregisterReceiver(unplugged);
        session.release(); stopForeground(true);
        live = null; super.onDestroy();
    }
}
