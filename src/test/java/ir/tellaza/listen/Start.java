/*
 * Runs as a single Robolectric test in native graphics mode, so that drawing into a Bitmap yields
 * real pixels. The xhdpi qualifier sets density 2, which makes the screen 822 by 1462 pixels.
 */
package ir.tellaza.listen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start, outside the plain test run: launches Listen in its host against the
 * replacement music API, prints what the loaded screen shows and writes it to target/listen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start extends Host {

    @Test
    public void start() throws Exception {
        Listen listen = listen();
        for (TextView label : views(listen, "")) if (label.getText().length() > 0) System.out.println(label.getText());
        View screen = listen.getWindow().getDecorView();
        // Sized to the laid-out window, so the whole screen is captured.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, so target must already exist there, or
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/listen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in target/listen.png");
    }
}
