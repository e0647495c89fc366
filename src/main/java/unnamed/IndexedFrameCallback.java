package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Choreographer;
import android.view.SurfaceHolder;

/**
 * The engine's frame callbacks, told apart by index. Frame 0 is the animation step.
 */
public final class IndexedFrameCallback implements Choreographer.FrameCallback {
    public final int index;

    public final FlowWallpaperEngine engine;

    public IndexedFrameCallback(int index, FlowWallpaperEngine engine) {
        this.index = index;
        this.engine = engine;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Other indices neither draw nor repost, so their callback ends after one call.
        if (this.index != 0) {
            return;
        }
        FlowWallpaperEngine engine = this.engine;
        // A zero lastFrameTime marks the first frame, which does not advance time.
        if (engine.lastFrameTime != 0L) {
            // Nanoseconds to seconds, scaled by speed: 20 ms at speed 2 adds 0.04.
            engine.time += (frameTimeNanos - engine.lastFrameTime) / 1.0E9 * engine.speed;
        }
        engine.lastFrameTime = frameTimeNanos;
        SurfaceHolder holder = engine.getSurfaceHolder();
        // A null canvas skips drawing, but the callback is still reposted below.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            try {
                engine.drawFrame(canvas);
                // fadeLevel 1 is fully lit and 0 dark.
                int darkness = (int) ((1.0f - engine.fadeLevel) * 255.0f);
                // For example, fadeLevel 0.5 gives (int) 127.5 = 127.
                canvas.drawColor(Color.argb(darkness, 0, 0, 0));
            } finally {
                // Posting in finally keeps the canvas from staying locked if drawing throws.
                holder.unlockCanvasAndPost(canvas);
            }
        }
        // Reposting each frame keeps the loop alive; removing the callback ends it.
        engine.choreographer.postFrameCallback(this);
    }
}
