package studio.coldstream.artificial_koi;

import android.service.wallpaper.WallpaperService;

import unnamed.FlowWallpaperEngine;

/**
 * The service that Android binds for the live wallpaper; it hands out the engine that draws it.
 */
public final class LiveWallpaperService extends WallpaperService {
    @Override
    public WallpaperService.Engine onCreateEngine() {
        // Each call makes a new engine; the host may hold several at once.
        return new FlowWallpaperEngine(this);
    }
}
