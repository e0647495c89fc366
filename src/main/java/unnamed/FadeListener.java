package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Acts when a fade runs to its end: a fade to dark stops the frames, a fade back in arms the idle
 * timer again. A cancelled fade does neither, though Android calls onAnimationEnd after
 * onAnimationCancel too.
 */
public final class FadeListener extends AnimatorListenerAdapter {
    public final float target;

    public final FlowWallpaperEngine engine;

    /**
     * Never reset once set, so one listener serves one animator run only.
     */
    public boolean cancelled = false;

    public FadeListener(float target, FlowWallpaperEngine engine) {
        this.target = target;
        this.engine = engine;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (this.cancelled) {
            return;
        }
        FlowWallpaperEngine engine = this.engine;
        // Only a target of exactly 0 stops frames; any other target re-arms the idle timer.
        if (this.target == 0.0f) {
            engine.choreographer.removeFrameCallback(engine.frameCallback);
        } else {
            engine.scheduleIdle();
        }
    }
}
