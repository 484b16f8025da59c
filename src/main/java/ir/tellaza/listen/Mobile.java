/*
 * Builds a right-to-left screen in code with a status line and one button that calls
 * Playback.toggle. The button stays disabled until playerState first runs. Each onResume passes
 * the activity to Playback.foreground and copies the title and state of Playback.live when there
 * is one. onPause passes it to Playback.background before the activity pauses.
 */
package ir.tellaza.listen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Phone screen that the media notification opens: the title and state that Playback publishes,
 * with its play/pause control.
 */
public final class Mobile extends Activity {
    private TextView status;
    private Button toggle;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(0xFF201932);
        setContentView(root);
        status = new TextView(this);
        root.addView(status);
        toggle = new Button(this);
        toggle.setText("پخش / مکث");
        toggle.setAllCaps(false);
        toggle.setOnClickListener(view -> Playback.toggle());
        toggle.setEnabled(false);
        root.addView(toggle);
    }

    /**
     * Package-private and the only code here that relabels the button, so a click does not change
     * the label by itself.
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
        // With Playback.live null, nothing is copied, so the status stays empty and the button
        // stays disabled.
        if (Playback.live != null) playerState(Playback.live.trackTitle(), Playback.live.isPlayingNow());
    }

    @Override
    protected void onPause() {
        Playback.background(this);
        super.onPause();
    }
}
