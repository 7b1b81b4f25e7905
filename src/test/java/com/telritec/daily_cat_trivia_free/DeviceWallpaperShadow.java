/*
 * Overrides Robolectric's WallpaperManager so the desired minimum wallpaper size reads 1080 by
 * 1920 pixels, giving code that scales a picture to it a nonzero target.
 */
package com.telritec.daily_cat_trivia_free;

import android.app.WallpaperManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

// Robolectric's wallpaper size is 0 x 0; a device reports its screen.
@Implements(WallpaperManager.class)
public class DeviceWallpaperShadow extends ShadowWallpaperManager {
    @Implementation
    protected int getDesiredMinimumWidth() {
        // Width is in pixels and matches a 1080-pixel-wide screen.
        return 1080;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return 1920;
    }
}
