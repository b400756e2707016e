/*
 * Runs one audio screen under Robolectric with native graphics, as a device would, and records
 * what it shows: the text of every visible TextView goes to standard output and a PNG of the whole
 * window goes under target. The screen class comes from the system property screen and defaults to
 * Audio25024. Its services run through StartedServices until the AudioService reports playing,
 * then the main looper's clock moves on half a second before the capture.
 */
package com.cyrevik.kholafa2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: runs a screen as a device would (README). Not part of the default test run.
 * mvn -B test -Dtest=ScreenStart [-Dscreen=Audio25025]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStart {

    @Test
    public void start() throws Exception {
        // Only the simple class name is given; it is prefixed with the package, and asSubclass
        // throws if the class isn't an Activity.
        String screen = System.getProperty("screen", "Audio25024");
        Device.decode();
        StartedServices services = new StartedServices();
        services.bindable(AudioService.class);
        Activity activity = Robolectric.buildActivity(Class.forName("com.cyrevik.kholafa2." + screen)
                .asSubclass(Activity.class)).setup().get();
        // The screen's services work until it is playing, then half a second of playback.
        services.until(() -> services.get(AudioService.class).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The decor view spans the whole window, so both the printout and the image take in
        // everything on screen.
        View root = activity.getWindow().getDecorView();
        print(root);
        // Sized from the laid-out root; ARGB_8888 keeps full colour and alpha, and the quality of
        // 100 has no effect on lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist there.
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/" + screen + ".png");
    }

    /**
     * Walks the view tree depth first and prints non-empty texts in layout order, buttons included
     * since they extend TextView; a view that isn't VISIBLE is skipped along with all of its
     * children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
