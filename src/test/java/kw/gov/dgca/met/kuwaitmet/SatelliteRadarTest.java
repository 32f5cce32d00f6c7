/*
 * Runs the satellite and radar page with NATIVE graphics so the bitmaps that Glide loads carry
 * real pixels. Each served frame is a single colour, so waitForFrame tells frames apart by the
 * colour of the centre pixel. The first test steps through frames, plays and stops the animation,
 * and switches between the dust, radar and IR sources. The second deletes a frame to get the
 * not-found image. Which source button is active is read from the drawable resource behind its
 * background.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static kw.gov.dgca.met.kuwaitmet.MetHost.launch;
import static kw.gov.dgca.met.kuwaitmet.MetHost.open;
import static kw.gov.dgca.met.kuwaitmet.MetHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Satellite and radar: the frames dust1..5, ir1..5 and ppi1..8 through Glide, stepping, playing and the sources. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SatelliteRadarTest {

    // The stand-in's frames are each one colour.
    private static final int DUST1 = 0xffe68c28, DUST2 = 0xffd2781e, DUST5 = 0xff824b2d, IR1 = 0xffc8c8c8, PPI1 = 0xffc8ffc8;

    @Before
    public void setUp() throws Exception {
        // Resets the served frames, so any file a test deleted is present again.
        MetHost.start();
    }

    /** Waits until the frame shown has this colour. */
    private static void waitForFrame(MainActivity activity, int colour) {
        ImageView frame = activity.findViewById(R.id.img_load);
        waitUntil(() -> {
            Drawable shown = frame.getDrawable();
            // Until Glide delivers a bitmap, the view may hold something other than a
            // BitmapDrawable, or nothing; the check returns false and keeps polling instead of
            // failing.
            if (!(shown instanceof BitmapDrawable)) return false;
            Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == colour;
        });
    }

    @Test
    public void framesStepPlayStopAndSwitchSource() throws Exception {
        MainActivity activity = launch();
        open(activity, R.id.nav_satellite_radar);
        // The page opens on dust1, with the dust button's background marked active.
        waitForFrame(activity, DUST1);
        assertEquals(R.drawable.bg_charts_button_active,
                shadowOf(activity.findViewById(R.id.satelliteDust).getBackground()).getCreatedFromResId());

        // From dust1, next wraps to dust5 and prev returns to dust1; prev from dust1 then gives
        // dust2, so prev counts up through the frames and next counts down, wrapping at both ends.
        activity.findViewById(R.id.next_image).performClick();
        waitForFrame(activity, DUST5);
        activity.findViewById(R.id.prev_image).performClick();
        waitForFrame(activity, DUST1);
        activity.findViewById(R.id.prev_image).performClick();
        waitForFrame(activity, DUST2);

        activity.findViewById(R.id.play_button).performClick();
        // Starting from dust2, one second of looper time while playing is expected to bring dust1
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForFrame(activity, DUST1);
        activity.findViewById(R.id.stop_button).performClick();
        // Three more seconds after stop must leave dust1 on screen, which shows that playback
        // halted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForFrame(activity, DUST1);

        // Switching to radar shows ppi1 and moves the active background from the dust button to
        // the radar button.
        activity.findViewById(R.id.radar_button).performClick();
        waitForFrame(activity, PPI1);
        assertEquals(R.drawable.bg_charts_button_active,
                shadowOf(activity.findViewById(R.id.radar_button).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_charts_button,
                shadowOf(activity.findViewById(R.id.satelliteDust).getBackground()).getCreatedFromResId());
        activity.findViewById(R.id.satelliteIR).performClick();
        waitForFrame(activity, IR1);
    }

    @Test
    public void missingFrameShowsTheNotFoundImage() throws Exception {
        // With the file deleted, the server answers 404 for the first dust frame.
        MetHost.remove("XMLsmallSatWebApp/dust1.png");
        MainActivity activity = launch();
        open(activity, R.id.nav_satellite_radar);
        ImageView frame = activity.findViewById(R.id.img_load);
        // The null check comes first because shadowOf cannot be called before the view has a
        // drawable.
        waitUntil(() -> frame.getDrawable() != null
                && shadowOf(frame.getDrawable()).getCreatedFromResId() == R.drawable.img_not_found);
    }
}
