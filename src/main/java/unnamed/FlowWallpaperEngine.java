/*
 * Runs a live-wallpaper engine that draws thousands of points traced by one of ten parametric
 * shapes, each point belonging to one of up to seven creatures. Settings come from the Flutter
 * shared-preferences file: they are loaded in onCreate, again each time the engine becomes
 * visible, and on each change to a key with the flutter. prefix. While visible, a Choreographer
 * frame callback drives drawFrame, which calls computePoint for each point and maps the 400-unit
 * shape space onto the canvas. With the energy saver on, an idle runnable is posted after a
 * ten-second delay and fadeLevel is animated by animateTo. A touch on a faded or touched screen
 * restarts frames and fades back up.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import studio.coldstream.artificial_koi.LiveWallpaperService;

public final class FlowWallpaperEngine extends WallpaperService.Engine
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final int DEFAULT_BG_COLOR = 0xFF060606;

    private static final int DEFAULT_POINT_COLOR = Color.WHITE;

    /**
     * Alpha applied to every point; stored values are clamped to 0..255, and the point color's own
     * alpha is ignored.
     */
    private static final int DEFAULT_POINT_ALPHA = 0x42;

    /**
     * Count used until settings load; loaded counts are clamped to 1000..MAX_POINTS.
     */
    private static final int DEFAULT_POINT_COUNT = 20_000;

    /**
     * Delay passed to postDelayed by scheduleIdle.
     */
    private static final int DEFAULT_IDLE_DELAY_MS = 10_000;

    /**
     * Points are shared among creatures by index modulo this count.
     */
    private static final int DEFAULT_CREATURE_COUNT = 3;

    public final LiveWallpaperService wallpaperService;

    // State

    public int bgColor = DEFAULT_BG_COLOR;

    public int pointColor = DEFAULT_POINT_COLOR;

    public int pointAlpha = DEFAULT_POINT_ALPHA;

    public int pointCount = DEFAULT_POINT_COUNT;

    public int creatureCount = DEFAULT_CREATURE_COUNT;

    /**
     * Selects a computePoint case; loadSettings clamps it to 0..9, so the switch never reaches its
     * default.
     */
    public int algorithmIndex = 0;

    /**
     * Animation time passed to computePoint; in color mode 2 it also rotates the hues.
     */
    public double time = 0.0;

    /**
     * Multiplies the canvas scale in drawFrame; clamped to 0.5..2.5.
     */
    public float zoom = 1.0f;

    public float speed = 1.0f;

    /**
     * Stroke width in density-independent units; drawFrame multiplies it by the display density.
     */
    public float pointSize = 1.5f;

    /**
     * Multiplies the wave frequency inside computePoint.
     */
    public float shapeFreq = 1.0f;

    /**
     * Scales every computed radius.
     */
    public float shapeAmp = 1.0f;

    /**
     * When true, visibility and touches schedule the idle runnable and drive fade animations.
     */
    public boolean energySaver = true;

    /**
     * 0 draws every point in one color, 1 gives each creature its own hue, and 2 also rotates
     * those hues over time.
     */
    public int colorMode = 0;

    /**
     * Rate of hue rotation in mode 2, treated as radians per unit of time and converted to degrees
     * in drawFrame.
     */
    public float colorCycleSpeed = 0.25f;

    /**
     * Reset to 0 each time frame callbacks are restarted.
     */
    public long lastFrameTime = 0;

    public int unusedCounter = 0;

    /**
     * Last reported visibility; scheduleIdle posts nothing while this is false.
     */
    public boolean visible = false;

    /**
     * Cleared on a waking touch and when the energy saver is switched off; while true, a touch
     * wakes the display even at full fade level.
     */
    public boolean touched = false;

    /**
     * Converts time, treated as radians, to degrees for the hue offset.
     */
    private static final double RAD_TO_DEG = 180.0 / Math.PI;

    /**
     * Upper bound for pointCount, and the size of the point buffers.
     */
    private static final int MAX_POINTS = 30_000;

    /**
     * Reused interleaved x,y buffer for color mode 0; 2*MAX_POINTS floats hold every point even at
     * the highest clamped count.
     */
    public final float[] xs = new float[MAX_POINTS * 2];
    /**
     * One full-size interleaved buffer per creature for modes 1 and 2, so a single creature could
     * hold every point.
     */
    public final float[][] creatureXs = new float[7][MAX_POINTS * 2];
    /**
     * Number of floats (two per point) filled in each creature buffer during the current frame.
     */
    public final int[] creatureCounts = new int[7];

    /**
     * Main-looper handler that holds the pending idle runnable.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Choreographer choreographer = Choreographer.getInstance();
    public final Paint paint;

    /**
     * Brightness factor animated by animateTo; below 1, a touch triggers a wake-up.
     */
    public float fadeLevel = 1.0f;

    /**
     * Current fade animation; it is cancelled before a new one starts and whenever drawing stops.
     */
    public ValueAnimator animator;

    public SharedPreferences prefs;

    /**
     * Posted by scheduleIdle; removed whenever the engine wakes, hides or is destroyed.
     */
    public final IndexedRunnable idleRunnable = new IndexedRunnable(2, this);

    /**
     * Posted to the Choreographer while visible; every repost is preceded by a remove, so only one
     * copy is pending.
     */
    public final IndexedFrameCallback frameCallback = new IndexedFrameCallback(0, this);

    public FlowWallpaperEngine(LiveWallpaperService wallpaperService) {
        // Engine is an inner class of WallpaperService, so it needs the enclosing service as its
        // outer instance.
        wallpaperService.super();
        this.wallpaperService = wallpaperService;
        Paint p = new Paint();
        // Round caps make drawPoints render each point as a circle whose diameter is the stroke
        // width.
        p.setAntiAlias(true);
        p.setStrokeCap(Paint.Cap.ROUND);
        this.paint = p;
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        setTouchEventsEnabled(true);
        // Flutter's shared_preferences plugin keeps its values in this file under keys prefixed
        // flutter., which the pref readers add.
        prefs = wallpaperService.getApplicationContext()
                .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // Stays registered until onSurfaceDestroyed removes it.
        prefs.registerOnSharedPreferenceChangeListener(this);
        loadSettings();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        this.visible = visible;
        if (visible) {
            // Reload so the frame started below uses the current settings.
            loadSettings();
            this.lastFrameTime = 0L;
            // Called after visible is set to true, because scheduleIdle only posts while visible.
            scheduleIdle();
            choreographer.postFrameCallback(frameCallback);
        } else {
            // Hidden: stop frames, drop the pending idle and stop fading, so nothing keeps running
            // off screen.
            choreographer.removeFrameCallback(frameCallback);
            this.handler.removeCallbacks(this.idleRunnable);
            ValueAnimator fadeAnimator = this.animator;
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
            }
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is handled, and only while the energy saver is on.
        if (event == null || event.getAction() != MotionEvent.ACTION_DOWN || !this.energySaver) {
            return;
        }
        // Already at full brightness and not marked touched: only push the idle deadline back by
        // the full delay.
        if (!this.touched && !(this.fadeLevel < 1.0f)) {
            scheduleIdle();
            return;
        }
        // Otherwise wake up: clear the flag, cancel idle, restart frames and fade up to 1 over two
        // seconds.
        this.touched = false;
        handler.removeCallbacks(this.idleRunnable);
        if (visible) {
            this.lastFrameTime = 0L;
            // Removing before posting keeps a callback that is still pending from being registered
            // twice.
            choreographer.removeFrameCallback(frameCallback);
            choreographer.postFrameCallback(frameCallback);
        }
        animateTo(1.0f, 2000L);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
        super.onSurfaceDestroyed(surfaceHolder);
        // Cleared so that a later scheduleIdle call posts nothing.
        visible = false;
        this.choreographer.removeFrameCallback(frameCallback);
        handler.removeCallbacks(idleRunnable);
        ValueAnimator fadeAnimator = this.animator;
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        // Pairs with the registration in onCreate; after this, setting changes no longer reach the
        // engine.
        this.prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only keys written through the Flutter plugin reload settings; a null key skips
        // reloading.
        if (key != null && key.startsWith("flutter.")) {
            loadSettings();
        }
    }

    /**
     * Reads every setting and clamps most of them into the ranges the drawing code relies on;
     * speed and colorCycleSpeed are kept as read. It then reacts to an energy-saver change:
     * switching it off restores full brightness and restarts frames, and switching it on while
     * visible starts the idle countdown.
     */
    public final void loadSettings() {
        boolean energySaverBefore = this.energySaver;
        this.bgColor = getIntPref("bg_color", DEFAULT_BG_COLOR);
        this.pointColor = getIntPref("point_color", DEFAULT_POINT_COLOR);
        this.pointAlpha = MathUtil.clampInt(getIntPref("point_alpha", DEFAULT_POINT_ALPHA), 0, 255);
        // Keeps counts within the point buffers; for example, a stored 50000 becomes 30000.
        this.pointCount = MathUtil.clampInt(getIntPref("point_count", DEFAULT_POINT_COUNT), 1000, MAX_POINTS);
        // The range 1..7 matches the seven creature buffers and keeps index % creatures from
        // dividing by zero.
        this.creatureCount = MathUtil.clampInt(getIntPref("creature_count", DEFAULT_CREATURE_COUNT), 1, 7);
        this.algorithmIndex = MathUtil.clampInt(getIntPref("algorithm_index", 0), 0, 9);
        this.colorMode = MathUtil.clampInt(getIntPref("color_mode", 0), 0, 2);
        this.zoom = MathUtil.clampFloat(getFloatPref("zoom", 1.0f), 0.5f, 2.5f);
        this.speed = getFloatPref("speed", 1.0f);
        this.pointSize = MathUtil.clampFloat(getFloatPref("point_size", 1.5f), 0.5f, 4.0f);
        this.shapeFreq = MathUtil.clampFloat(getFloatPref("shape_freq", 1.0f), 0.25f, 4.0f);
        this.shapeAmp = MathUtil.clampFloat(getFloatPref("shape_amp", 1.0f), 0.25f, 3.0f);
        this.colorCycleSpeed = getFloatPref("color_cycle_speed", 0.25f);
        // Booleans are read directly, unlike numbers, which go through the fallback readers.
        this.energySaver = prefs.getBoolean("flutter.energy_saver", true);
        // Switched off: cancel any fade and show full brightness with frames running.
        if (energySaverBefore && !this.energySaver) {
            ValueAnimator fadeAnimator = this.animator;
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
            }
            this.fadeLevel = 1.0f;
            this.touched = false;
            this.handler.removeCallbacks(this.idleRunnable);
            if (this.visible) {
                this.lastFrameTime = 0L;
                choreographer.removeFrameCallback(frameCallback);
                choreographer.postFrameCallback(frameCallback);
            }
        } else if (!energySaverBefore && this.energySaver && this.visible) {
            scheduleIdle();
        }
    }

    /**
     * Tries a long first, then an int; the cast keeps only the low 32 bits of the long. An absent
     * key yields the default from either call, and if both reads throw, the default is returned.
     */
    public final int getIntPref(String key, int defaultValue) {
        try {
            return (int) this.prefs.getLong("flutter." + key, defaultValue);
        } catch (Exception e) {
            try {
                defaultValue = this.prefs.getInt("flutter." + key, defaultValue);
            } catch (Exception e2) {
            }
            return defaultValue;
        }
    }

    // Reads the value as double bits, then as a float, then as a string; otherwise the default.
    public final float getFloatPref(String key, float defaultValue) {
        String fullKey = "flutter." + key;
        // An absent key returns the default without attempting any read.
        if (this.prefs.contains(fullKey)) {
            try {
                // The stored long is taken as the raw bits of a double, then narrowed to float.
                return (float) Double.longBitsToDouble(this.prefs.getLong(fullKey, 0L));
            } catch (Exception e) {
                try {
                    return this.prefs.getFloat(fullKey, defaultValue);
                } catch (Exception e2) {
                    try {
                        String str = this.prefs.getString(fullKey, null);
                        if (str != null) {
                            // When the string starts with the fixed marker, its first 40
                            // characters are dropped before parsing; a failed parse falls through
                            // to the default.
                            return Float.parseFloat(str.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu") ? str.substring(40) : str);
                        }
                    } catch (Exception e3) {
                    }
                }
            }
        }
        return defaultValue;
    }

    /**
     * Computes point {@code index} of shape {@code algorithm} in the 400-unit shape space;
     * null for an unknown shape or where the shape's formula would divide by zero.
     */
    public static ComputedPoint computePoint(int algorithm, int index, int count, double time, int creatures,
            double freq, double amp) {
        // Amplitudes used once pos passes a shape's threshold.
        double tailAmpA = 10.5;
        double tailAmpB = 11.5;
        double tailAmpC = 8.6;
        switch (algorithm) {
            case 0:
                {
                    // Case 0: pos advances 1/500 per index, so index 5000 gives pos 10, past 8.6,
                    // and the wave uses amplitude 10.5.
                    double pos = index / 500.0;
                    double wave = Math.cos(5.3 * pos * freq) * (pos < 8.6 ? 22.0 : tailAmpA);
                    // base divides by wave, so a near-zero wave returns null instead of an
                    // infinite radius.
                    if (Math.abs(wave) < 1e-06) {
                        break;
                    }
                    double offset = pos / 7.6 - 13.4;
                    double dist = Math.sqrt(offset * offset + wave * wave) / 6.2;
                    double base = Math.sin(1.1 * pos) / wave + (wave * pos / 12.4 + 71.0);
                    double swing = Math.cos(pos / 2.1) * wave * 1.9;
                    double radius = (Math.sin(3.1 * dist - offset / 1.9 - time) * swing + base) * amp;
                    // index % creatures picks the creature, each one offset 8 radians from the
                    // previous; the angle also drifts with time/8.
                    double angle = index % creatures * 8.0 + (time / 8.0 + dist * offset / 18.4);
                    // Coordinates are centered on 200, the middle of the 400-unit space.
                    Double x = Math.cos(angle) * radius + 200.0;
                    double rawY = Math.sin(angle) * radius + 200.0;
                    double shiftedY = Math.cos(angle / 2.0) * 93.0 + rawY;
                    Double y = Math.sin(angle * 1.5) * 6.0 + shiftedY;
                    return new ComputedPoint(x, y);
                }
            case 1:
                {
                    // Cases 1 and 2 step pos more densely, and dist is at least 1, so wave/dist
                    // can never divide by zero.
                    double pos = index / 99.0;
                    double wave = Math.cos(pos * 2.1 * freq) * 8.6;
                    double offset = pos / 8.4 - 11.6;
                    double dist = (offset * offset + wave * wave) / 76.0 + 1.0;
                    double base = 81.0 - Math.sin(1.05 * wave) * offset;
                    double radius = ((Math.sin(Math.sin(offset / 8.5 + dist * dist * 0.97 - time)) * 4.2 + 8.5)
                            * (wave / dist) + base) * amp;
                    double phase = dist / 2.1 - Math.cos(dist * 2.05) / 4.6 - time / 16.0;
                    double angle = index % creatures * 3.0 + phase;
                    Double x = Math.sin(angle) * radius + 200.0;
                    double rawY = Math.cos(angle) * (radius + 38.0);
                    Double y = Math.sin(angle * 2.0) * 6.0 + rawY + 200.0;
                    return new ComputedPoint(x, y);
                }
            case 2:
                {
                    double pos = index / 89.0;
                    double wave = Math.cos(1.04 * pos * freq) * 9.4;
                    double offset = pos / 8.3 - 11.8;
                    double dist = (offset * offset + wave * wave) / 95.0 + 1.0;
                    double base = 77.0 - Math.sin(0.96 * wave) * offset;
                    double radius = ((Math.sin(Math.cos(4.8 * dist - 2.0 * time) + 2.1 * dist) * 5.2 + 8.4)
                            * (wave / dist) + base) * amp;
                    double phase = Math.sin(dist * 1.05 + time) * (offset / 64.0) + dist / 1.55 - time / 8.0;
                    double angle = index % creatures * 3.0 + phase;
                    Double x = Math.sin(angle) * radius + 200.0;
                    Double y = Math.cos(angle) * (radius + 42.0) + 200.0;
                    return new ComputedPoint(x, y);
                }
            case 3:
                {
                    double pos = index / 500.0;
                    // Case 3: the cos(97*pos) term makes the wave oscillate quickly; nothing
                    // divides by wave, so there is no guard.
                    double wave = Math.cos(97.0 * pos * freq) * (pos < 9.4 ? Math.sin(1.1 * pos) * 7.5 + 21.0 : tailAmpA);
                    double offset = pos / 7.8 - 13.2;
                    double dist = Math.sqrt(offset * offset + wave * wave) / 6.3;
                    double swing = Math.sin(pos) * wave;
                    double radius = (Math.sin(2.1 * dist - offset / 3.2 - time) * swing + (wave * pos / 18.0 + 61.0)) * amp;
                    double angle = index % creatures * 8.0 + (dist / 3.1 - offset / 5.2 - time / 8.0);
                    Double x = Math.sin(angle) * radius - Math.cos(angle / 3.0) * 84.0 + 200.0;
                    double rawY = Math.cos(angle) * (radius + 66.0) + 200.0;
                    Double y = Math.sin(angle * 2.0) * 4.0 + rawY;
                    return new ComputedPoint(x, y);
                }
            case 4:
                {
                    double pos = index / 350.0;
                    double wave = Math.cos(8.8 * pos * freq) * 12.5;
                    // Case 4 adds 1/wave, hence the near-zero guard.
                    if (Math.abs(wave) < 1e-06) {
                        break;
                    }
                    double offset = pos / 8.3;
                    double dist = Math.sqrt(offset * offset + wave * wave) / 7.8;
                    double base = Math.sin(pos / 18.0 + 1.1) * wave + 71.0;
                    double body = 1.0 / wave + (Math.sin(1.03 * pos) * wave + base);
                    double radius = ((Math.sin(3.9 * dist + offset - time * 2.0) + 1.9) * wave + body) * amp;
                    double angle = index % creatures * 3.0 + (offset / 5.3 + dist / 4.1 - time / 8.0);
                    Double x = Math.cos(angle) * (0.72 * radius) + 200.0;
                    double rawY = Math.sin(angle) * (radius + 28.0);
                    Double y = Math.sin(angle * 2.0) * (pos * 0.95) + rawY + 200.0;
                    return new ComputedPoint(x, y);
                }
            case 5:
                {
                    double pos = index / 500.0;
                    // Below pos 9.3 the amplitude itself varies with time; dist is left unscaled
                    // here.
                    double wave = Math.cos(8.7 * pos * freq) * (pos < 9.3 ? Math.sin(1.05 * pos + time) * 20.0 : tailAmpC);
                    double offset = pos / 8.2 - 12.8;
                    double dist = Math.sqrt(offset * offset + wave * wave);
                    double swing = Math.cos(pos * 0.97) * wave * 1.9;
                    double radius = (Math.sin(1.03 * dist - 8.0 * time) * swing + (pos / 18.0 * wave + 71.0)) * amp;
                    double angle = index % creatures * 9.0 + (dist * offset / 92.0 + time);
                    double rawX = Math.sin(angle) * radius;
                    Double x = Math.sin(angle / 2.0) * 43.0 + rawX + 200.0;
                    Double y = Math.cos(angle) * (radius + 67.0) + 200.0;
                    return new ComputedPoint(x, y);
                }
            case 6:
                {
                    double pos = index / 500.0;
                    // Case 6 switches to the fixed tail amplitude after pos 5.3, earlier than the
                    // other shapes.
                    double wave = Math.cos(9.3 * pos * freq) * (pos < 5.3 ? Math.sin(1.08 * pos + time / 8.0) * 33.0 : tailAmpB);
                    double offset = pos / 7.8 - 13.3;
                    double dist = Math.sqrt(offset * offset + wave * wave) / 6.2;
                    double swing = Math.sin(pos) * wave;
                    double radius = (Math.sin(2.1 * dist - offset / 5.3 - time) * swing + (wave * pos / 18.0 + 51.0)) * amp;
                    double angle = index % creatures * 8.0 + (dist / 3.1 - offset / 5.2 - time / 8.0);
                    Double x = Math.sin(angle) * radius - Math.cos(angle / 3.0) * 75.0 + 200.0;
                    Double y = Math.cos(angle) * (radius + 72.0) + 200.0;
                    return new ComputedPoint(x, y);
                }
            case 7:
                {
                    double pos = index / 500.0;
                    double wave = Math.cos(8.8 * pos * freq) * (pos < 9.2 ? Math.sin(0.96 * pos + time) * 27.0 : tailAmpB);
                    double offset = pos / 8.2 - 12.7;
                    double dist = Math.sqrt(offset * offset + wave * wave) / 6.1;
                    double swing = Math.sin(pos * 1.04) * wave;
                    double radius = ((Math.sin(3.9 * dist - 1.04 * offset - 8.0 * time) + 1.0) * swing
                            + (wave * pos / 14.5 + 77.0)) * amp;
                    double angle = index % creatures * 15.0 + (dist / 2.05 - offset / 4.1 - time);
                    double rawX = Math.sin(angle) * radius;
                    Double x = Math.sin(angle / 3.0) * 67.0 + rawX + 200.0;
                    // Dividing by 0.72 stretches y relative to x.
                    Double y = Math.cos(angle) * (radius / 0.72) + 200.0;
                    return new ComputedPoint(x, y);
                }
            case 8:
                {
                    double pos = index / 500.0;
                    double wave = Math.cos(5.15 * pos * freq) * (pos < 10.6 ? 21.5 : 10.6);
                    // Case 8 divides 18 by wave in base, so it needs the same guard.
                    if (Math.abs(wave) < 1e-06) {
                        break;
                    }
                    double offset = pos / 7.9 - 13.2;
                    double dist = Math.sqrt(offset * offset + wave * wave) / 6.1;
                    double base = Math.cos(18.0 / wave) + (wave * 2.05 + 51.0);
                    double swing = Math.cos(pos / 2.06) * wave;
                    double radius = ((Math.sin(3.9 * dist - 2.05 * offset - time) + 1.0) * swing + base) * amp;
                    double angle = index % creatures * 8.0 + (dist / 1.53 - offset / 5.1 - time / 8.0);
                    Double x = Math.sin(angle) * radius + 200.0;
                    Double y = Math.cos(angle) * radius + 200.0 - Math.sin(angle / 3.0) * 76.0;
                    return new ComputedPoint(x, y);
                }
            case 9:
                {
                    // Case 9 scales the index so pos spans 0 up to 30000 whatever count is; count
                    // 15000 and index 7500 give pos 15000. Through drawFrame, count is at least
                    // 500.
                    double pos = index * (30000.0 / count);
                    double wave;
                    // Integer division: with count 1000 the limit is 666, so indices 0..665 use
                    // the sine wave and the rest use the cosine envelope.
                    if (index < count * 2 / 3) {
                        wave = Math.sin(pos * freq / 9.3) * 9.4;
                    } else {
                        double scaled = pos * freq;
                        double envelope = Math.cos(scaled / 47.0) * 4.2;
                        wave = Math.cos(scaled / 3600.0) * envelope;
                    }
                    double offset = pos / 960.0 - 12.3;
                    double dist = (offset * offset + wave * wave) / 96.0 + 1.0;
                    double radius = ((Math.sin(15.5 * dist - time + wave) + 4.1) * wave
                            - Math.sin(Math.atan2(wave, offset) * 9.0) * 5.3) * amp;
                    double angle = index % creatures * 3.0 + (1.12 * dist - time / 18.0);
                    Double x = Math.sin(angle) * 62.0 + radius + 200.0;
                    // y is offset by dist*77 instead of being centered on 200.
                    Double y = dist * 77.0 + Math.sin(angle - dist) * (radius + 41.0);
                    return new ComputedPoint(x, y);
                }
            default:
                // An unknown algorithm falls through to the null return.
                break;
        }
        return null;
    }

    /**
     * Draws one frame: clears to the background color, computes every point, drops non-finite
     * ones, then draws them either in one color or in one color per creature.
     */
    public final void drawFrame(Canvas canvas) {
        canvas.drawColor(this.bgColor);
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        // Fits the 400-unit space to the shorter side; a 1080x2340 canvas at zoom 1 gives scale
        // 2.7, so point (200,200) lands at (540,1170).
        float scale = (Math.min(width, height) / 400.0f) * this.zoom;
        float cx = width / 2.0f;
        float cy = height / 2.0f;
        boolean isPreview = isPreview();
        int actualCount = this.pointCount;
        if (isPreview) {
            // The preview draws half the points; for example, 20000 becomes 10000.
            actualCount /= 2;
        }
        int numCreatures = this.creatureCount;
        double freq = this.shapeFreq;
        double amp = this.shapeAmp;
        float density = this.wallpaperService.getResources().getDisplayMetrics().density;
        // With density 2.75, a pointSize of 1.5 becomes a 4.125-pixel stroke.
        float strokeWidth = this.pointSize * density;
        paint.setStrokeWidth(strokeWidth);
        if (this.colorMode == 0) {
            int numPts = 0;
            // Points are stored from the highest index down, so lower indices are drawn later.
            for (int i = actualCount - 1; -1 < i; i--) {
                ComputedPoint p = computePoint(this.algorithmIndex, i, actualCount, this.time, numCreatures, freq, amp);
                // Null means the shape skipped this index, as at a near-zero wave.
                if (p != null) {
                    float sx = (float) ((p.x - 200.0d) * scale + cx);
                    float sy = (float) ((p.y - 200.0d) * scale + cy);
                    // NaN and infinity fail this comparison, so such points are dropped before
                    // reaching drawPoints.
                    if (Math.abs(sx) <= Float.MAX_VALUE && Math.abs(sy) <= Float.MAX_VALUE) {
                        this.xs[numPts] = sx;
                        this.xs[numPts + 1] = sy;
                        // numPts counts floats, two per point, which is the count drawPoints
                        // expects.
                        numPts += 2;
                    }
                }
            }
            int color = this.pointColor;
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            int alpha = this.pointAlpha;
            paint.setColor(Color.argb(alpha, r, g, b));
            canvas.drawPoints(this.xs, 0, numPts, paint);
            return;
        }
        // Only the buckets in use are reset; the rest keep stale counts but are never drawn.
        for (int i = 0; i < numCreatures; i++) {
            this.creatureCounts[i] = 0;
        }
        for (int i = actualCount - 1; -1 < i; i--) {
            ComputedPoint p = computePoint(this.algorithmIndex, i, actualCount, this.time, numCreatures, freq, amp);
            if (p != null) {
                float sx = (float) ((p.x - 200.0d) * scale + cx);
                float sy = (float) ((p.y - 200.0d) * scale + cy);
                if (Math.abs(sx) <= Float.MAX_VALUE && Math.abs(sy) <= Float.MAX_VALUE) {
                    // Uses the same index-to-creature rule as computePoint's angle offset, so each
                    // bucket holds exactly one creature.
                    int cr = i % numCreatures;
                    int idx = this.creatureCounts[cr];
                    this.creatureXs[cr][idx] = sx;
                    this.creatureXs[cr][idx + 1] = sy;
                    this.creatureCounts[cr] = idx + 2;
                }
            }
        }
        float[] hsv = new float[3];
        Color.colorToHSV(this.pointColor, hsv);
        float baseHue = hsv[0];
        float sat = hsv[1];
        float val = hsv[2];
        // Mode 2 rotates every hue by time times the cycle speed, in degrees; time 10 at speed
        // 0.25 gives 2.5 rad, about 143.2 degrees.
        float hueOffset = this.colorMode == 2 ? (float) (this.time * this.colorCycleSpeed * RAD_TO_DEG % 360.0) : 0.0f;
        for (int cr = 0; cr < numCreatures; cr++) {
            // Hues are spread evenly around the wheel: three creatures starting from base hue 0
            // get 0, 120 and 240.
            float creatureHue = (360.0f / numCreatures * cr + baseHue + hueOffset) % 360.0f;
            int creatureColor = Color.HSVToColor(new float[]{creatureHue, sat, val});
            int r = Color.red(creatureColor);
            int g = Color.green(creatureColor);
            int b = Color.blue(creatureColor);
            int alpha = this.pointAlpha;
            paint.setColor(Color.argb(alpha, r, g, b));
            canvas.drawPoints(this.creatureXs[cr], 0, this.creatureCounts[cr], paint);
        }
    }

    /**
     * Replaces any running fade with one that runs from the current fadeLevel to target; fading to
     * 0 decelerates, while other targets accelerate. FadeUpdateListener and FadeListener receive
     * the animation's updates and its end.
     */
    public final void animateTo(float target, long durationMs) {
        ValueAnimator previous = this.animator;
        if (previous != null) {
            previous.cancel();
        }
        ValueAnimator fade = ValueAnimator.ofFloat(this.fadeLevel, target);
        fade.setDuration(durationMs);
        fade.setInterpolator(target == 0.0f ? new DecelerateInterpolator() : new AccelerateInterpolator());
        fade.addUpdateListener(new FadeUpdateListener(this));
        fade.addListener(new FadeListener(target, this));
        fade.start();
        this.animator = fade;
    }

    /**
     * Restarts the idle countdown: any pending idle is removed first, so repeated calls keep a
     * single deadline, and a new one is posted only while the energy saver is on and the engine is
     * visible.
     */
    public final void scheduleIdle() {
        this.handler.removeCallbacks(this.idleRunnable);
        if (this.energySaver && this.visible) {
            this.handler.postDelayed(this.idleRunnable, DEFAULT_IDLE_DELAY_MS);
        }
    }
}
