package app.map2;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Runs when the render theme changes (kind 0: another map theme, kind 1: the S-57 chart theme,
 * kind 2: the map is reloaded): the symbol images rendered for the old theme are deleted from the
 * file cache, so the theme renders its own. Bitmaps in memory are left alone, as tiles may still
 * be drawn with them.
 */
public final class DockClickListener implements Runnable {
    public final int kind;

    public DockClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        AndroidGraphicFactory.clearResourceFileCache();
    }
}
