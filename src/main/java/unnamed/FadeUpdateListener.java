/*
 * Copies each animated value of a fade into the engine's fadeLevel, which every drawn frame reads
 * to darken the picture.
 */
package unnamed;

import android.animation.ValueAnimator;

public final class FadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final FlowWallpaperEngine engine;

    public FadeUpdateListener(FlowWallpaperEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        this.engine.fadeLevel = (Float) animation.getAnimatedValue();
    }
}
