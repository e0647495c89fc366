/*
 * Drives FlowWallpaperEngine under Robolectric, with ShadowWallpaperEngine supplying the surface,
 * and checks how settings are read, how frames move time, what gets drawn and how the energy saver
 * dims and restores the picture. Settings go into the FlutterSharedPreferences file under flutter.
 * keys before attach, since they are already read by the time attach returns; commits made later
 * exercise the engine's change listener. host.posted counts the frames posted to the screen.
 * Drawing rules are checked either on the posted bitmap or by calling drawFrame on a
 * RecordingCanvas, which leaves time and the posted count alone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;

import studio.coldstream.artificial_koi.LiveWallpaperService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowWallpaperEngineTest {
    // How the settings app marks a double stored as a string.
    private static final String DOUBLE_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu";

    private SharedPreferences prefs;

    private FlowWallpaperEngine engine;

    /**
     * The engine's shadow: it sets preview mode and holds the last posted frame and the frame
     * count.
     */
    private ShadowWallpaperEngine host;

    @Before
    public void setUp() {
        // Paused, the Choreographer runs frames only as the looper clock is moved on, so frame
        // times follow steps().
        ShadowChoreographer.setPaused(true);
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    private void attach() {
        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        // The cast holds because LiveWallpaperService builds a FlowWallpaperEngine.
        engine = (FlowWallpaperEngine) service.onCreateEngine();
        host = Shadow.extract(engine);
        // Outside preview, so the full point count is drawn; onCreate runs here on the shadow's
        // holder.
        host.attach(false);
    }

    private void show() {
        attach();
        // Becoming visible starts the frame callback; nothing is posted until the clock moves.
        engine.onVisibilityChanged(true);
    }

    // Each step moves the clock on by 20 ms and runs one frame.
    private void steps(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void touch() {
        // One ACTION_DOWN at (10, 10) is the whole touch these tests send.
        engine.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
    }

    private static String asDouble(double value) {
        // The prefix is followed by Java's decimal text of the value, so 3.5 ends in "3.5".
        return DOUBLE_PREFIX + value;
    }

    private IntStream screen() {
        int[] pixels = new int[ShadowWallpaperEngine.WIDTH * ShadowWallpaperEngine.HEIGHT];
        // Reads the last posted frame row by row, with a stride of WIDTH.
        host.screen.getPixels(pixels, 0, ShadowWallpaperEngine.WIDTH, 0, 0, ShadowWallpaperEngine.WIDTH,
                ShadowWallpaperEngine.HEIGHT);
        return IntStream.of(pixels);
    }

    private int brightest() {
        // The largest channel value over all pixels; a near-dark frame stays in single digits.
        return screen().map(p -> Math.max(Color.red(p), Math.max(Color.green(p), Color.blue(p)))).max().getAsInt();
    }

    @Test
    public void readsSettingsAsTheAppWritesThemClamped() {
        // Most values lie outside what the engine keeps, so the asserts show the clamp: alpha 300
        // becomes 255, 50 points rise to 1000, 9 creatures fall to 7, colour mode -1 rises to 0,
        // zoom 9 falls to 2.5 and point size 0.1 rises to 0.5.
        prefs.edit()
                .putLong("flutter.bg_color", 0xFF112233L)
                .putLong("flutter.point_alpha", 300L)
                .putLong("flutter.point_count", 50L)
                .putLong("flutter.creature_count", 9L)
                .putLong("flutter.algorithm_index", 4L)
                .putLong("flutter.color_mode", -1L)
                .putString("flutter.zoom", asDouble(9.0))
                .putString("flutter.speed", asDouble(3.5))
                .putString("flutter.point_size", asDouble(0.1))
                .putBoolean("flutter.energy_saver", false)
                .commit();
        attach();
        // A colour stored as a long comes back as the ARGB int with the same low 32 bits.
        assertEquals(0xFF112233, engine.bgColor);
        assertEquals(255, engine.pointAlpha);
        assertEquals(1000, engine.pointCount);
        assertEquals(7, engine.creatureCount);
        assertEquals(4, engine.algorithmIndex);
        assertEquals(0, engine.colorMode);
        assertEquals(2.5f, engine.zoom, 0f);
        assertEquals(3.5f, engine.speed, 0f);
        assertEquals(0.5f, engine.pointSize, 0f);
        assertFalse(engine.energySaver);
        // Absent keys give the defaults.
        assertEquals(Color.WHITE, engine.pointColor);
        assertEquals(1.0f, engine.shapeFreq, 0f);
        assertEquals(1.0f, engine.shapeAmp, 0f);
        assertEquals(0.25f, engine.colorCycleSpeed, 0f);
    }

    @Test
    public void readingsFallBackThroughEachStoredForm() {
        // Settings stored in five forms, to trace which forms each getter accepts.
        prefs.edit()
                .putInt("flutter.as_int", 42)
                .putString("flutter.as_text", "12")
                .putLong("flutter.as_bits", Double.doubleToLongBits(1.25))
                .putFloat("flutter.as_float", 1.75f)
                .putString("flutter.as_plain", "2.5")
                .commit();
        attach();
        assertEquals(42, engine.getIntPref("as_int", 7));
        // The int getter reads a stored int, but the text "12" falls back to the default 7.
        assertEquals(7, engine.getIntPref("as_text", 7));
        // A long is read as the raw bits of a double, so doubleToLongBits(1.25) gives back 1.25.
        assertEquals(1.25f, engine.getFloatPref("as_bits", 9f), 0f);
        assertEquals(1.75f, engine.getFloatPref("as_float", 9f), 0f);
        assertEquals(2.5f, engine.getFloatPref("as_plain", 9f), 0f);
        // A stored int, a missing key and unparsable text all give the float default 9.
        assertEquals(9f, engine.getFloatPref("as_int", 9f), 0f);
        assertEquals(9f, engine.getFloatPref("absent", 9f), 0f);
        prefs.edit().putString("flutter.as_plain", "not a number").commit();
        assertEquals(9f, engine.getFloatPref("as_plain", 9f), 0f);
    }

    @Test
    public void reloadsOnlyOnFlutterKeys() {
        prefs.edit().putLong("flutter.point_alpha", 9L).commit();
        attach();
        // Set by hand so that a reload shows up as a return to the stored 9.
        engine.pointAlpha = 7;
        // A key outside the flutter. prefix triggers no reload, so the hand-set 7 remains.
        prefs.edit().putLong("other.point_alpha", 20L).commit();
        assertEquals(7, engine.pointAlpha);
        // Any flutter. key reloads every setting, even an unrelated one.
        prefs.edit().putLong("flutter.zoom_unused", 1L).commit();
        assertEquals(9, engine.pointAlpha);
    }

    @Test
    public void framesAdvanceTimeBySpeedAndStopWhileHidden() {
        prefs.edit().putString("flutter.speed", asDouble(2.0)).putLong("flutter.point_count", 1000L).commit();
        show();
        // 51 frames give 50 intervals of 0.02 s, as the first only records its time: 50 × 0.02 × 2
        // = 2.0.
        steps(51);
        assertEquals(51, host.posted);
        assertEquals(50 * 0.02 * 2.0, engine.time, 1e-9);
        // Hidden, no frames run, so 50 steps post nothing and time stands still.
        engine.onVisibilityChanged(false);
        steps(50);
        assertEquals(51, host.posted);
        double hiddenTime = engine.time;
        engine.onVisibilityChanged(true);
        // The first frame after showing again does not advance time, so the one hidden second is
        // not counted.
        steps(1);
        assertEquals(hiddenTime, engine.time, 0.0);
        steps(1);
        // The next frame adds 0.02 s × speed 2 = 0.04.
        assertEquals(hiddenTime + 0.04, engine.time, 1e-9);
    }

    @Test
    public void drawsPointsOfTheChosenColourOverTheBackground() {
        prefs.edit()
                .putLong("flutter.bg_color", 0xFF000080L)
                .putLong("flutter.point_color", 0xFFFF0000L)
                .putLong("flutter.point_alpha", 255L)
                .putString("flutter.point_size", asDouble(4.0))
                .commit();
        show();
        steps(1);
        // Both exact colours appear: the background fills the frame, and points are drawn over it
        // at full alpha with nothing dimming them yet.
        assertTrue(screen().anyMatch(p -> p == 0xFF000080));
        assertTrue(screen().anyMatch(p -> p == 0xFFFF0000));
    }

    /** Records what drawFrame hands to drawPoints. */
    private static final class RecordingCanvas extends Canvas {
        final List<Integer> colors = new ArrayList<>();
        final List<float[]> points = new ArrayList<>();
        /**
         * The stroke width of the last call.
         */
        float strokeWidth;

        RecordingCanvas() {
            // 400 by 400, so the centre lies at x = 200.
            super(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawPoints(float[] pts, int offset, int count, Paint paint) {
            colors.add(paint.getColor());
            float[] copy = new float[count];
            // Copies the slice so the record keeps the points as drawn, even if the passed array
            // is reused.
            System.arraycopy(pts, offset, copy, 0, count);
            points.add(copy);
            strokeWidth = paint.getStrokeWidth();
        }

        int floats() {
            // Each point takes two floats, x then y.
            return points.stream().mapToInt(p -> p.length).sum();
        }

        // The farthest a point lies from the canvas centre along x.
        float reach() {
            float max = 0f;
            for (float[] p : points) {
                for (int i = 0; i < p.length; i += 2) {
                    // Only even indices hold x values.
                    max = Math.max(max, Math.abs(p[i] - 200f));
                }
            }
            return max;
        }
    }

    /**
     * Draws one frame straight through drawFrame, with no time step and no post.
     */
    private RecordingCanvas frame() {
        RecordingCanvas canvas = new RecordingCanvas();
        engine.drawFrame(canvas);
        return canvas;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void drawRulesForPreviewZoomSizeAndColourModes() {
        prefs.edit()
                .putLong("flutter.algorithm_index", 2L)
                .putLong("flutter.point_count", 1000L)
                .putLong("flutter.point_color", 0xFFFF0000L)
                .putLong("flutter.point_alpha", 0x80L)
                .putString("flutter.point_size", asDouble(2.0))
                .commit();
        attach();
        RecordingCanvas full = frame();
        // Colour mode 0 draws all points in one call, with the alpha folded into the point colour.
        assertEquals(List.of(Color.argb(0x80, 255, 0, 0)), full.colors);
        assertEquals(2000, full.floats());
        // Point size 2 times the xhdpi density 2 gives stroke width 4.
        assertEquals(4.0f, full.strokeWidth, 0f);
        host.preview = true;
        // A preview draws half the points: 500 points, 1000 floats.
        assertEquals(1000, frame().floats());
        host.preview = false;
        engine.zoom = 2.0f;
        // Zoom 2 puts points twice as far from the centre as the stored zoom did.
        assertEquals(2.0f * full.reach(), frame().reach(), 1e-3f);

        engine.colorMode = 1;
        engine.time = 2 * Math.PI;
        RecordingCanvas hues = frame();
        // Mode 1 splits the points into pure red, green and blue groups, still 2000 floats in all.
        assertEquals(List.of(Color.argb(0x80, 255, 0, 0), Color.argb(0x80, 0, 255, 0), Color.argb(0x80, 0, 0, 255)),
                hues.colors);
        assertEquals(2000, hues.floats());
        // Mode 2 turns the hues by time times cycle speed, in degrees: 2 pi at 0.25 is 90.
        engine.colorMode = 2;
        List<Integer> turned = new ArrayList<>();
        // Base hues 0, 120 and 240, each moved on by 90, at full saturation and value, with the
        // set alpha.
        for (float hue : new float[]{90f, 210f, 330f}) {
            int color = Color.HSVToColor(new float[]{hue, 1f, 1f});
            turned.add(Color.argb(0x80, Color.red(color), Color.green(color), Color.blue(color)));
        }
        assertEquals(turned, frame().colors);

        // A first argument of 10 or -1 yields no point.
        assertNull(FlowWallpaperEngine.computePoint(10, 0, 1000, 0.0, 3, 1.0, 1.0));
        assertNull(FlowWallpaperEngine.computePoint(-1, 0, 1000, 0.0, 3, 1.0, 1.0));
    }

    @Test
    public void energySaverFadesOutWhenIdleAndTouchBringsItBack() {
        // The energy saver is not set, so it runs at its default of on.
        prefs.edit().putLong("flutter.point_count", 1000L).commit();
        show();
        // A touch while lit only restarts the ten-second countdown.
        steps(400);
        // This touch lands 8 s in, before the first countdown ends.
        touch();
        steps(450);
        // 450 steps are 9 s after the touch, so the picture is still lit and not idle.
        assertEquals(1.0f, engine.fadeLevel, 0f);
        assertFalse(engine.touched);
        // At 12.2 s after the touch, idle fired at 10 s and the 2 s fade to 0 ended at 12 s.
        steps(160);
        assertTrue(engine.touched);
        assertEquals(0.0f, engine.fadeLevel, 0f);
        int posted = host.posted;
        // Once the fade-out ends, frames stop, so 50 steps post nothing.
        steps(50);
        assertEquals(posted, host.posted);
        // The last posted frame was drawn almost fully dark.
        assertTrue(brightest() < 8);

        // A touch when dark brings full brightness back over two seconds, with frames running.
        touch();
        // The touch clears the idle mark at once.
        assertFalse(engine.touched);
        steps(110);
        assertEquals(1.0f, engine.fadeLevel, 0f);
        // Frames restart with the fade-in: more than 100 of them in 110 steps.
        assertTrue(host.posted > posted + 100);
        // The default white points show near full brightness again.
        assertTrue(brightest() > 200);
        // The idle timer runs again; a touch during the fade-out brings the picture back.
        steps(520);
        // The fade-in ended about 2 s in and armed a new 10 s countdown, so at 12.6 s the fade-out
        // is under way.
        assertTrue(engine.touched);
        assertTrue(engine.fadeLevel < 1.0f);
        // A touch during the fade-out cancels it, and the cancelled fade does not stop frames.
        touch();
        steps(200);
        assertEquals(1.0f, engine.fadeLevel, 0f);
        posted = host.posted;
        steps(10);
        // Frames still post, one per step.
        assertEquals(posted + 10, host.posted);
    }

    @Test
    public void switchingTheSaverOffRestoresFramesAndOnArmsTheTimer() {
        prefs.edit().putLong("flutter.point_count", 1000L).commit();
        // By 620 steps idle has fired at 10 s and the picture has been fully dark since 12 s.
        show();
        steps(620);
        assertEquals(0.0f, engine.fadeLevel, 0f);
        prefs.edit().putBoolean("flutter.energy_saver", false).commit();
        // Turning the saver off lights the picture at once rather than by a fade.
        assertEquals(1.0f, engine.fadeLevel, 0f);
        int posted = host.posted;
        // 600 steps run past the 10 s mark, post 600 frames and never go idle.
        steps(600);
        assertEquals(posted + 600, host.posted);
        assertFalse(engine.touched);
        // Turning the saver on arms the countdown, which fires within 510 steps.
        prefs.edit().putBoolean("flutter.energy_saver", true).commit();
        steps(510);
        assertTrue(engine.touched);
    }

    @Test
    public void surfaceDestroyedStopsFramesTimerAndListener() {
        prefs.edit().putLong("flutter.point_count", 1000L).putLong("flutter.point_alpha", 9L).commit();
        show();
        steps(10);
        // Destroying the surface ends frames, the idle timer and the settings listener together.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        int posted = host.posted;
        // These 600 steps pass the 10 s idle mark with no frame posted and no idle step.
        steps(600);
        assertEquals(posted, host.posted);
        assertFalse(engine.touched);
        // A flutter. key change no longer reloads, so alpha stays 9.
        prefs.edit().putLong("flutter.point_alpha", 20L).commit();
        assertEquals(9, engine.pointAlpha);
    }
}
