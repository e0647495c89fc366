/*
 * Stand-in for the part of Android's wallpaper system that attaches an engine to a surface, which
 * Robolectric does not do. This Robolectric shadow of WallpaperService.Engine, applied with
 * @Config(shadows = ShadowWallpaperEngine.class), answers isPreview() with a flag that a run sets
 * and gives a SurfaceHolder whose canvas draws into a Bitmap; each posted frame becomes the screen.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    public static final int WIDTH = 108;

    public static final int HEIGHT = 192;

    @RealObject
    private WallpaperService.Engine engine;

    public boolean preview;

    // The last posted frame, and how many frames were posted.
    public Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

    public int posted;

    private final Bitmap buffer = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

    private final SurfaceHolder holder = new ScreenHolder();

    /** Attaches the engine as the host does: it is created on its surface holder. */
    public void attach(boolean preview) {
        this.preview = preview;
        this.engine.onCreate(this.holder);
    }

    @Implementation
    protected boolean isPreview() {
        return this.preview;
    }

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return this.holder;
    }

    private final class ScreenHolder implements SurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(buffer);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            screen = buffer.copy(Bitmap.Config.ARGB_8888, false);
            posted++;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, WIDTH, HEIGHT);
        }

        @Override
        public Surface getSurface() {
            // Null in this stub, where a real holder gives its Surface.
            return null;
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        /**
         * Callbacks are dropped here, so none is ever called, unlike a real holder, which reports
         * surface changes.
         */
        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
