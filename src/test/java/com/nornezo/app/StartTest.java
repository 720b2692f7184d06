/*
 * Boots the host, launches MainActivity as a first start, checks the signed-out screen and saves a
 * PNG of the drawn window to target/screen.png.
 */
package com.nornezo.app;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import nornezo.live.screen.stream.foryoutube.R;

/**
 * Starts the app as a user does and writes what MainActivity shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startShowsTheSignInStrip() throws Exception {
        TestHost.boot();
        MainActivity activity = TestHost.launch().get();

        // A positive firuse preference shows that the first start was recorded during boot or
        // launch.
        assertTrue(App.getLongPref("firuse") > 0);
        assertEquals("Not signed in", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_signin_strip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_golive_strip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_streaming_strip).getVisibility());

        // The decor view is drawn into an ARGB_8888 bitmap of its laid-out size. NATIVE graphics
        // mode is what makes this drawing produce real pixels.
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory must already exist, or FileOutputStream throws. PNG is lossless, so
        // the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
