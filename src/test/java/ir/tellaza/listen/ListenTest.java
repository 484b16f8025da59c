/*
 * Drives the Listen screen against the MusicApi server. It covers the first page and controls,
 * genre tiles, search, the AI filter, paging through a failure, sign-in and sign-out, and the
 * start of playback. Each test starts Listen through Host.listen, clicks views found by their text
 * and waits with until for the answers. It then checks both the screen and the server log. Each
 * log line is the method, URI, Authorization header and body joined by spaces.
 */
package ir.tellaza.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListenTest extends Host {

    @Test
    public void startsWithItsControlsAndFirstPage() throws Exception {
        Listen listen = listen();
        // The catalogue holds 24 tracks, and the server pages them 10 at a time.
        assertEquals("24 آهنگ", status(listen));
        assertEquals(10, songs(listen).size());
        for (String label : new String[] {"ورود به حساب", "جست‌وجو", "موسیقی هوش مصنوعی", "صفحهٔ بعد"})
            assertTrue(label, button(listen, label).isEnabled());
        assertFalse(button(listen, "پخش / مکث").isEnabled());
        assertEquals("آهنگ یا خواننده", search(listen).getHint().toString());
        ImageView brand = null;
        for (var view : all(listen.getWindow().getDecorView())) if (view instanceof ImageView image) brand = image;
        int icon = listen.getApplicationInfo().icon;
        assertNotEquals(0, icon);
        // The brand image is the last ImageView in tree order. It must be made from the app's
        // launcher icon resource.
        assertEquals(icon, shadowOf(brand.getDrawable()).getCreatedFromResId());
        try (InputStream art = listen.getAssets().open("brand/stage.webp")) { assertTrue(art.read() >= 0); }
        // The header reads null because nobody has signed in. The body of a GET is empty, which
        // leaves the trailing space.
        assertTrue(api.log.contains("GET /api/genres/ null "));
        assertTrue(api.log.contains("GET /api/tracks/?page=1&ai=0&q= null "));
    }

    @Test
    public void genreTilesShowTheirArtAndFilterTheList() {
        Listen listen = listen();
        // The tiles are 85 dp wide. At density 1.0 that is 85 px, and at 2.0 it is 170.
        int size = Math.round(85 * listen.getResources().getDisplayMetrics().density);
        for (String name : new String[] {"پاپ", "راک", "سنتی", "الکترونیک", "جاز"}) {
            Button tile = button(listen, name);
            assertEquals(size, tile.getLayoutParams().width);
            // Jazz has no art of its own and takes the stage art; without any, a tile keeps the button's.
            assertTrue(name, tile.getBackground() instanceof BitmapDrawable);
        }
        Button rock = button(listen, "راک");
        rock.performClick();
        // Rock is genre 2, which holds tracks 3, 7, 15 and 20.
        until(() -> "4 آهنگ".equals(status(listen)));
        assertTrue(rock.isSelected());
        assertFalse(button(listen, "پاپ").isSelected());
        assertTrue(api.log.contains("GET /api/tracks/?page=1&ai=0&genre=2&q= null "));
        // A second click on the selected tile clears the filter, and the list goes back to all 24.
        rock.performClick();
        until(() -> "24 آهنگ".equals(status(listen)));
        assertFalse(rock.isSelected());
    }

    @Test
    public void searchListsMatchesByButtonOrKeyboard() {
        Listen listen = listen();
        search(listen).setText("SYNTHIA");
        button(listen, "جست‌وجو").performClick();
        // Matching ignores case and checks both titles and artist names. Tracks 4, 8, 12, 16 and
        // 21 match on the artist.
        until(() -> "5 آهنگ".equals(status(listen)));
        // Each row starts with the title, then three spaces, then the artist.
        assertTrue(songs(listen).get(0).getText().toString().startsWith("Neon Tehran   Synthia"));
        search(listen).setText("nothing like this");
        // The keyboard's search action runs the same query as the button.
        search(listen).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> "آهنگی پیدا نشد".equals(status(listen)));
        assertEquals(0, songs(listen).size());
        // With nothing found, the next-page button is hidden rather than disabled.
        assertEquals(View.GONE, button(listen, "صفحهٔ بعد").getVisibility());
    }

    @Test
    public void theAiToggleAsksForAiMusicAndThenForAll() {
        Listen listen = listen();
        Button ai = button(listen, "موسیقی هوش مصنوعی");
        ai.performClick();
        assertEquals("✓ موسیقی هوش مصنوعی · نمایش همه", ai.getText().toString());
        // The five tracks marked AI-made are 4, 8, 12, 16 and 21.
        until(() -> "5 آهنگ".equals(status(listen)));
        assertTrue(api.log.contains("GET /api/tracks/?page=1&ai=1&q= null "));
        // Turning the toggle off restores the plain label and asks for every track again.
        ai.performClick();
        assertEquals("موسیقی هوش مصنوعی", ai.getText().toString());
        until(() -> "24 آهنگ".equals(status(listen)));
    }

    @Test
    public void nextPageAppendsRetriesAfterAFailureAndHidesAtTheEnd() {
        Listen listen = listen();
        Button more = button(listen, "صفحهٔ بعد");
        // While down is set, every request gets 503. The page-2 request therefore fails, and the
        // 10 rows already shown stay.
        api.down = true;
        more.performClick();
        until(() -> "ارتباط برقرار نشد. دوباره تلاش کن.".equals(status(listen)));
        assertEquals("تلاش دوباره", more.getText().toString());
        assertEquals(10, songs(listen).size());
        api.down = false;
        more.performClick();
        until(() -> songs(listen).size() == 20);
        // The failed request and the retried one are both logged, which shows the retry really
        // asked the server again.
        assertEquals(2, api.log.stream().filter(line -> line.startsWith("GET /api/tracks/?page=2&")).count());
        assertEquals("صفحهٔ بعد", more.getText().toString());
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // Page 3 holds the last 4 of the 24. The server sends no next link for it, and the button
        // disappears.
        until(() -> songs(listen).size() == 24);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void signInSendsTheTokenAndSignOutStopsPlayback() {
        Listen listen = listen();
        // A wrong password gets a 400 from the server, and the status shows the failure message.
        signIn(listen, "sara", "wrong");
        assertEquals("ورود انجام نشد. اطلاعات حساب را بررسی کن.", status(listen));
        signIn(listen, "sara", "golden-rain");
        // After sign-in the account button carries the user name, and that label is how the test
        // finds it.
        Button account = button(listen, "sara · خروج");
        button(listen, "جست‌وجو").performClick();
        until(() -> "24 آهنگ".equals(status(listen)));
        // The server's token is a UUID without dashes, 32 hex characters, which \w+ matches.
        assertTrue(api.log.get(api.log.size() - 1).matches("GET /api/tracks/\\?page=1&ai=0&q= Token \\w+ "));
        account.performClick();
        assertEquals("ورود به حساب", account.getText().toString());
        // Signing out stops the Playback service even though nothing was playing.
        assertEquals(Playback.class.getName(), shadowOf((Application) RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        button(listen, "جست‌وجو").performClick();
        until(() -> "24 آهنگ".equals(status(listen)));
        // After sign-out, requests go out with no Authorization header again.
        assertTrue(api.log.get(api.log.size() - 1).endsWith(" null "));
    }

    @Test
    public void playingQueuesTheShownFreeSongsAndGatesPremiumOnes() throws Exception {
        Listen listen = listen();
        Application app = RuntimeEnvironment.getApplication();
        songs(listen).get(1).performClick();
        // Row 1 is track 2, which is premium. Signed out, the click only shows the subscription
        // message and starts nothing.
        assertEquals("برای پخش این اثر وارد حساب دارای اشتراک شو.", status(listen));
        assertNull(shadowOf(app).getNextStartedService());
        songs(listen).get(2).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        JSONArray queue = new JSONArray(started.getStringExtra("queue"));
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < queue.length(); i++) ids.add(queue.getJSONObject(i).getInt("id"));
        // The queue is the shown page without its premium tracks 2, 6 and 9, kept in list order.
        assertEquals(List.of(1, 3, 4, 5, 7, 8, 10), ids);
        assertEquals("Khiaban", queue.getJSONObject(1).getString("title"));
        // Row 2 is track 3, the second entry of the filtered queue, so the index is 1.
        assertEquals(1, started.getIntExtra("index", -1));
        // Signed out, no token goes to the service.
        assertNull(started.getStringExtra("token"));
        assertTrue(button(listen, "پخش / مکث").isEnabled());
    }
}
