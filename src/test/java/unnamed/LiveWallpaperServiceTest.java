/*
 * Runs the service's engine end to end as the host would: it creates the engine, attaches it to
 * the shadow's surface outside preview, makes it visible and drives 50 frames off the looper
 * clock. It then checks that each step posted a frame, that the corner shows the background and
 * that some pixel differs from it, and saves the last frame as a PNG.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;

import studio.coldstream.artificial_koi.LiveWallpaperService;

/** Starts the wallpaper as its host does and lets it draw; the last frame goes to target/wallpaper.png. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {
    @Test
    public void handsOutAnEngineThatDrawsFrames() throws IOException {
        // Paused, the Choreographer runs frames only as the looper clock moves.
        ShadowChoreographer.setPaused(true);
        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        FlowWallpaperEngine engine = (FlowWallpaperEngine) service.onCreateEngine();
        ShadowWallpaperEngine host = Shadow.extract(engine);
        host.attach(false);
        engine.onVisibilityChanged(true);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(50, host.posted);
        Bitmap screen = host.screen;
        // No settings are stored, so the corner pixel shows the default opaque background
        // 0xFF060606.
        assertEquals(0xFF060606, screen.getPixel(0, 0));
        int[] pixels = new int[ShadowWallpaperEngine.WIDTH * ShadowWallpaperEngine.HEIGHT];
        screen.getPixels(pixels, 0, ShadowWallpaperEngine.WIDTH, 0, 0, ShadowWallpaperEngine.WIDTH,
                ShadowWallpaperEngine.HEIGHT);
        // Any pixel that is not the background counts as lit by a point.
        long lit = IntStream.of(pixels).filter(p -> p != 0xFF060606).count();
        assertTrue(lit > 0);
        // FileOutputStream throws if the target directory does not exist, which fails the test.
        try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("LiveWallpaperService: " + host.posted + " frames drawn, time " + engine.time
                + ", " + lit + " pixels lit; last frame in target/wallpaper.png");
    }
}
