package unnamed;

/**
 * The engine's runnables, told apart by index. Run 2 is the energy saver's idle step.
 */
public final class IndexedRunnable implements Runnable {
    public final int index;

    public final FlowWallpaperEngine engine;

    public IndexedRunnable(int index, FlowWallpaperEngine engine) {
        this.index = index;
        this.engine = engine;
    }

    @Override
    public void run() {
        if (this.index != 2) {
            return;
        }
        // Marks the wallpaper as dimmed by idle, which onTouchEvent reads, and fades it out.
        this.engine.touched = true;
        // A two-second fade; at its end FadeListener stops the frames.
        this.engine.animateTo(0.0f, 2000L);
    }
}
