/*
 * Base class for the Robolectric tests. One MusicApi server is created per JVM when this class
 * loads. Each test starts with the request log and counters cleared, media that every player
 * accepts, and no Playback.live. Each test ends by tearing down whatever activity it showed. The
 * helpers find views by walking the window's view tree and matching a text prefix. until pumps the
 * main looper while the app's background threads talk to the server.
 */
package ir.tellaza.listen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import music.MusicApi;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for the tests and the start: the replacement music API on loopback with the
 * server setting pointing at it (set before the app's classes load), media that Robolectric's
 * MediaPlayer accepts, and the main looper run while the app's io threads call the API.
 */
abstract class Host {
    static final MusicApi api;
    static {
        // A checked exception can't leave a static initialiser, so it is wrapped. A failed bind
        // then fails every test of every subclass with ExceptionInInitializerError, and later with
        // NoClassDefFoundError.
        try { api = new MusicApi(); } catch (Exception e) { throw new IllegalStateException(e); }
        System.setProperty("tellaza.server", api.root);
    }
    ActivityController<? extends Activity> shown;

    @Before
    public void host() {
        api.log.clear();
        api.completed.clear();
        api.down = false;
        api.adsServed = 0;
        // Every data source reports 60000 ms of duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Playback.live is static, so a player left over from an earlier test would otherwise show
        // through in the next.
        Playback.live = null;
    }

    @After
    public void leave() {
        // Only the last controller stored in shown is torn down. It stays null in tests that never
        // show a screen.
        if (shown != null) shown.pause().stop().destroy();
    }

    /** Runs the main looper until done holds, for up to ten seconds. */
    static void until(BooleanSupplier done) {
        shadowOf(Looper.getMainLooper()).idle();
        // 500 rounds of 20 ms make the ten seconds. The looper is idled after each sleep so that
        // callbacks posted from the io threads run on the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The test fails if done still doesn't hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** Starts Listen as the launcher does and waits for its genres and first page. */
    Listen listen() {
        ActivityController<Listen> controller = Robolectric.buildActivity(Listen.class).setup();
        shown = controller;
        // Both conditions are needed because the genres and the first page come from two separate
        // requests. The count suffix appears once the page is in, and the tile appears once the
        // genres are in.
        until(() -> status(controller.get()).endsWith(" آهنگ") && views(controller.get(), "پاپ").size() == 1);
        return controller.get();
    }

    /** Signs in through the account dialog and waits for the answer. */
    static void signIn(Listen listen, String user, String password) {
        Button account = button(listen, "ورود به حساب");
        account.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<View> fields = all(dialog.getWindow().getDecorView());
        // Only edit fields are left, in tree order. The first is taken as the user name and the
        // second as the password.
        fields.removeIf(view -> !(view instanceof EditText));
        ((EditText) fields.get(0)).setText(user);
        ((EditText) fields.get(1)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test treats the account button being enabled again as the sign-in answer having
        // arrived.
        until(account::isEnabled);
    }

    /**
     * Depth-first, parent before children, so views come out in layout order. The given view
     * itself is included.
     */
    static List<View> all(View view) {
        List<View> found = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i)));
        return found;
    }

    /** The text views of the screen whose text starts with the given one. */
    static List<TextView> views(Activity activity, String text) {
        List<TextView> found = new ArrayList<>();
        for (View view : all(activity.getWindow().getDecorView()))
            if (view instanceof TextView label && label.getText().toString().startsWith(text)) found.add(label);
        return found;
    }

    static Button button(Activity activity, String text) {
        // Throws if no view starts with the text. When several match, it takes the first in tree
        // order.
        return (Button) views(activity, text).get(0);
    }

    static String status(Activity activity) {
        // The exact class check skips Button and EditText. The status line is taken to be the
        // first plain TextView on the screen.
        for (TextView label : views(activity, "")) if (label.getClass() == TextView.class) return label.getText().toString();
        return null;
    }

    static EditText search(Activity activity) {
        for (TextView label : views(activity, "")) if (label instanceof EditText edit) return edit;
        return null;
    }

    static List<Button> songs(Activity activity) {
        List<Button> found = new ArrayList<>();
        for (TextView label : views(activity, ""))
            if (label.getParent().getParent() instanceof ScrollView) found.add((Button) label);
        return found;
    }
}
