/*
 * Checks the Playback service through the intents the app starts. It covers queue order, bad
 * queues, control from the screen, the notification and the media session, audio focus and
 * unplugged headphones, ads between songs, and which screen the notification opens. Session
 * replaces Robolectric's MediaSession shadow so the tests can read the callback, state and
 * metadata the service sets. Every MediaPlayer the app creates is recorded in players in creation
 * order, so player(n, media) reaches the n-th track or audio ad. Tests advance playback by
 * invoking completion listeners. They read the MusicApi log and completed list to see what the
 * service asked for and reported.
 */
package ir.tellaza.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.Session.class)
public class PlaybackTest extends Host {
    /** Keeps what the app hands its MediaSession, which Robolectric's session drops. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        /**
         * Static because Robolectric creates the shadow instances and the tests have no handle on
         * them. These values are never reset, so each session that sets them overwrites the last.
         */
        static MediaSession.Callback callback;
        static PlaybackState state;
        static MediaMetadata metadata;

        @Implementation
        protected void setCallback(MediaSession.Callback given, Handler handler) { callback = given; }

        @Implementation
        protected void setPlaybackState(PlaybackState given) { state = given; }

        @Implementation
        protected void setMetadata(MediaMetadata given) { metadata = given; }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void players() {
        // JUnit builds a new test instance per test, so players starts empty each time.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Builds the service from the intent the app started, as the host does. */
    Playback serve() {
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) delivers the intent with start id 1, as the first start would have.
        return Robolectric.buildService(Playback.class, started).create().startCommand(0, 1).get();
    }

    /** Starts Playback with a queue of catalogue tracks, signed out. */
    Playback play(int... ids) throws Exception {
        JSONArray queue = new JSONArray();
        for (int id : ids) queue.put(new JSONObject().put("id", id).put("title", "track " + id));
        // Index 0 and a null token, so playback begins at the first id, signed out.
        Playback.start(app, queue.toString(), 0, null);
        return serve();
    }

    /** Waits until the n-th player has prepared, and checks what it plays. */
    ShadowMediaPlayer player(int n, String media) {
        // The comparison relies on the enum's declared order, which puts PREPARED and the later
        // states after PREPARING. A match therefore means the player has at least prepared, and
        // its data source can be checked.
        until(() -> players.size() >= n && players.get(n - 1).getState().compareTo(State.PREPARING) > 0);
        ShadowMediaPlayer player = players.get(n - 1);
        assertEquals(DataSource.toDataSource(api.root + "/media/" + media), player.getDataSource());
        return player;
    }

    static String asked(String start) {
        // Returns the latest matching log line, or null if none; reduce keeps the last element.
        return api.log.stream().filter(line -> line.startsWith(start)).reduce((a, b) -> b).orElse(null);
    }

    Notification notification() {
        // The notification id is the same 71 that is asserted as the service's foreground
        // notification id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(71);
    }

    /** Sends the service the intent of one of the notification's actions, as the system does. */
    static void tap(Playback playback, Notification notification, int action) {
        // Going by what the tests see, action 0 toggles play and pause, action 1 skips to the next
        // track and action 2 stops. Start id 2 marks this as a later command.
        playback.onStartCommand(shadowOf(notification.actions[action].actionIntent).getSavedIntent(), 0, 2);
    }

    @Test
    public void playsTheQueueFromListenInOrder() throws Exception {
        Listen listen = listen();
        signIn(listen, "sara", "golden-rain");
        search(listen).setText("tavakoli");
        button(listen, "جست‌وجو").performClick();
        until(() -> "2 آهنگ".equals(status(listen)));
        // Searching the artist gives track 3, which is free, and track 15, which is premium.
        // Clicking the first row queues both.
        songs(listen).get(0).performClick();
        Playback playback = serve();
        assertEquals(71, shadowOf(playback).getLastForegroundNotificationId());
        ShadowMediaPlayer first = player(1, "track-3.wav");
        assertEquals(State.STARTED, first.getState());
        first.invokeCompletionListener();
        // The premium second song's ticket works with the signed-in token.
        assertEquals(State.STARTED, player(2, "track-15.wav").getState());
        // With Listen on screen the app offers all three kinds, unlike the audio-only request in
        // the screenless test. The server answers 204 below two songs.
        assertTrue(asked("POST /api/ads/next/").endsWith("{\"songs\":1,\"kinds\":[\"image\",\"video\",\"audio\"]}"));
        assertTrue(asked("GET /api/tracks/15/ticket/?mode=stream").contains(" Token "));
        assertFalse(shadowOf(playback).isStoppedBySelf());
        players.get(1).invokeCompletionListener();
        // The last track finishing stops the service.
        assertTrue(shadowOf(playback).isStoppedBySelf());
    }

    @Test
    public void aBadQueueStopsTheServiceAndAFailedTicketIsSkipped() throws Exception {
        JSONArray many = new JSONArray();
        for (int i = 0; i < 201; i++) many.put(new JSONObject().put("id", 1));
        String two = "[{\"id\":1},{\"id\":3}]";
        // Each case makes the service stop itself: an empty queue, 201 entries, index 2 on a
        // two-entry queue, index -1, and text that isn't JSON.
        String[][] bad = {{"[]", "0"}, {many.toString(), "0"}, {two, "2"}, {two, "-1"}, {"not a queue", "0"}};
        for (String[] queue : bad) {
            Playback.start(app, queue[0], Integer.parseInt(queue[1]), null);
            Playback stopped = serve();
            assertTrue(queue[0], shadowOf(stopped).isStoppedBySelf());
            // Started as a foreground service, it still goes foreground before it stops.
            assertEquals(queue[0], 71, shadowOf(stopped).getLastForegroundNotificationId());
        }
        // Track 2 is premium: signed out, its ticket is refused.
        play(2, 1);
        // The refused track never gets a player, so player 1 is track 1, and a toast reports the
        // skipped track.
        player(1, "track-1.wav");
        assertEquals("این آهنگ در دسترس نیست", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenTheNotificationAndTheSessionControlPlayback() throws Exception {
        Listen listen = listen();
        songs(listen).get(0).performClick();
        Playback playback = serve();
        ShadowMediaPlayer player = player(1, "track-1.wav");
        // Listen's status line follows the playing title; track 1 is Baran.
        assertEquals("Baran", status(listen));
        assertEquals("Baran", Session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(PlaybackState.STATE_PLAYING, Session.state.getState());
        // While playing, the screen's control carries the pause label, which is how the test finds
        // it.
        button(listen, "مکث").performClick();
        assertEquals(State.PAUSED, player.getState());
        assertEquals(PlaybackState.STATE_PAUSED, Session.state.getState());
        // Once paused, the notification's first action shows the play icon.
        assertEquals(android.R.drawable.ic_media_play, notification().actions[0].icon);
        assertEquals("ادامهٔ پخش", button(listen, "ادامهٔ پخش").getText().toString());
        tap(playback, notification(), 0);
        assertEquals(State.STARTED, player.getState());
        assertEquals("مکث", button(listen, "مکث").getText().toString());
        Session.callback.onPause();
        assertEquals(State.PAUSED, player.getState());
        Session.callback.onPlay();
        assertEquals(State.STARTED, player.getState());
        // Action 1 moves on to the second queue entry, track 3, as player 2.
        tap(playback, notification(), 1);
        player(2, "track-3.wav");
        Session.callback.onSkipToNext();
        player(3, "track-4.wav");
        // The notification follows the current track, now track 4.
        assertEquals("Neon Tehran", notification().extras.getString(Notification.EXTRA_TITLE));
        Session.callback.onStop();
        assertTrue(shadowOf(playback).isStoppedBySelf());
        Intent stop = shadowOf(notification().actions[2].actionIntent).getSavedIntent();
        // A fresh service started only by the stop action's intent, with no queue, also stops
        // itself at once.
        assertTrue(shadowOf(Robolectric.buildService(Playback.class, stop).create().startCommand(0, 1).get()).isStoppedBySelf());
    }

    @Test
    public void focusLossAndUnpluggedHeadphonesPause() throws Exception {
        play(1, 3);
        ShadowMediaPlayer player = player(1, "track-1.wav");
        AudioManager sound = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(sound).getLastAudioFocusRequest().listener;
        // A transient loss pauses, and the gain that follows resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, player.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, player.getState());
        // After a permanent loss a gain doesn't resume. Only the explicit toggle below does.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.PAUSED, player.getState());
        Playback.toggle();
        assertEquals(State.STARTED, player.getState());
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The broadcast is delivered on the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.PAUSED, player.getState());
    }

    @Test
    public void withNoScreenOnlyAudioAdsPlayAndAWatchedOneIsReported() throws Exception {
        play(1, 3, 5, 7);
        player(1, "track-1.wav").invokeCompletionListener();
        // One song since the last ad: the API has none (204), so the next song plays.
        player(2, "track-3.wav").invokeCompletionListener();
        ShadowMediaPlayer ad = player(3, "ad-1.wav");
        // After two songs the server serves ad 1. With no screen the app offers only audio, so the
        // ad plays in player 3.
        assertTrue(asked("POST /api/ads/next/").endsWith("{\"songs\":2,\"kinds\":[\"audio\"]}"));
        assertEquals(State.STARTED, ad.getState());
        // During the ad the session title shows it with its sponsor.
        assertEquals("تبلیغ · Chai Baran", Session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        ad.invokeCompletionListener();
        player(4, "track-5.wav");
        // Ad 1 finishing is reported to the server, so completed holds its id.
        until(() -> api.completed.equals(List.of("1")));
    }

    Dialog ad() {
        // Waits for a showing dialog, because the ad dialog appears only after the ad request
        // returns.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void imageAndVideoAdsShowOverTheScreenAndCountWhenWatched() throws Exception {
        listen();
        // Five tracks give two ad breaks. After tracks 1 and 3 comes ad 1, an image, since kinds[0
        // % 3] is image. After tracks 5 and 7 comes ad 2, a video, from kinds[1 % 3].
        play(1, 3, 5, 7, 8);
        player(1, "track-1.wav").invokeCompletionListener();
        player(2, "track-3.wav").invokeCompletionListener();
        Dialog image = ad();
        ImageView picture = (ImageView) all(image.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof ImageView).findFirst().get();
        until(() -> picture.getDrawable() != null);
        // The server gives each ad 5 seconds, so advancing the looper clock by 5 s lets the image
        // ad run out and be reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        until(() -> api.completed.equals(List.of("1")));
        assertFalse(image.isShowing());
        // Track 5 is only the third player, because the image ad used no MediaPlayer.
        player(3, "track-5.wav").invokeCompletionListener();
        player(4, "track-7.wav").invokeCompletionListener();
        VideoView video = (VideoView) all(ad().getWindow().getDecorView()).stream()
                .filter(view -> view instanceof VideoView).findFirst().get();
        // The server gives video ads a .wav URL, which plays in the VideoView.
        assertEquals(api.root + "/media/ad-2.wav", shadowOf(video).getVideoURIString());
        // The test calls the VideoView's listeners itself to stand for preparing and finishing.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        player(5, "track-8.wav");
        until(() -> api.completed.equals(List.of("1", "2")));
    }

    @Test
    public void backPauseOrLeavingTheScreenEndAnAdUnwatched() throws Exception {
        listen();
        // Seven tracks give three ad breaks. All three ads end unwatched, so none is reported.
        play(1, 3, 4, 5, 7, 8, 10);
        player(1, "track-1.wav").invokeCompletionListener();
        player(2, "track-3.wav").invokeCompletionListener();
        // Cancelling the dialog, as the back key does, ends ad 1, and track 4 follows.
        ad().cancel();
        player(3, "track-4.wav").invokeCompletionListener();
        player(4, "track-5.wav").invokeCompletionListener();
        assertNotNull(ad());
        Session.callback.onPause();
        // Paused during the ad: the next song prepares but waits.
        assertEquals(State.PREPARED, player(5, "track-7.wav").getState());
        // Playing again lets the waiting track 7 start.
        Session.callback.onPlay();
        // adsServed 3 makes the next ad take kinds[3 % 3], an image shown in a dialog, with id 4.
        // At 2 it would have been audio, with no dialog to leave.
        api.adsServed = 3;
        players.get(4).invokeCompletionListener();
        player(6, "track-8.wav").invokeCompletionListener();
        assertNotNull(ad());
        // Pausing the activity ends ad 4, and track 10 plays next.
        shown.pause();
        player(7, "track-10.wav");
        // None of the three ads ended early is reported as completed.
        assertEquals(List.of(), api.completed);
        shown.resume();
    }

    @Test
    public void theNotificationOpensTheDevicesScreenAndMobileFollowsPlayback() throws Exception {
        play(1, 3);
        player(1, "track-1.wav");
        // Without the leanback feature, the notification opens Mobile.
        assertEquals(Mobile.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
        shown = Robolectric.buildActivity(Mobile.class).setup();
        Mobile mobile = (Mobile) shown.get();
        // Mobile shows the queue's title for track 1, the one that play() gave it.
        assertEquals("track 1", status(mobile));
        button(mobile, "مکث").performClick();
        assertEquals(State.PAUSED, players.get(0).getState());
        assertEquals("ادامهٔ پخش", button(mobile, "ادامهٔ پخش").getText().toString());
        // With leanback declared, the notification posted after the next toggle opens Listen
        // instead.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        button(mobile, "ادامهٔ پخش").performClick();
        assertEquals("مکث", button(mobile, "مکث").getText().toString());
        assertEquals(Listen.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
