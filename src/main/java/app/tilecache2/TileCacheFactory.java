package app.tilecache2;

import util.StringUtils;

import android.content.Context;
import android.os.StatFs;

import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import java.io.File;
import java.util.logging.Logger;

/**
 * Creates a memory tile cache, backed by a file cache when the external cache folder allows it
 */
public abstract class TileCacheFactory
{
    public static final Logger LOG = Logger.getLogger(TileCacheFactory.class.getName());

    /**
     * Creates a memory tile cache, combined with a file cache in the external cache folder if possible
     *
     * @param ctx      the context
     * @param dir      cache folder inside the external cache folder
     * @param tileSize size of tiles
     * @param offline  passed on to the file cache
     * @return a new TileCache instance
     */
    public static TileCache createTileCache(Context ctx, String dir, int tileSize, boolean offline) {
        int memCacheSize = 160;

        // Android returns null here when external storage is unavailable; the memory cache is then
        // returned alone.
        File cacheDir = ctx.getExternalCacheDir();
        LOG.info("TILECACHE INMEMORY SIZE: " + Integer.toString(memCacheSize));
        InMemoryTileCache memCache = new InMemoryTileCache(memCacheSize);
        TileCache tileCache = memCache;
        if (cacheDir != null) {
            String cachePath = StringUtils.concat(new StringBuilder().append(cacheDir.getAbsolutePath()), File.separator, dir);
            File cacheFolder = new File(cachePath);
            if (cacheFolder.exists() || cacheFolder.mkdirs()) {
                // bytes of one tile at 4 bytes per pixel
                int size = tileSize * 4 * tileSize;
                StatFs fs = new StatFs(cachePath);
                long availableSize = fs.getAvailableBytes();
                // Disk slots are capped at 2000 tiles and at what the free space can hold. For
                // example, 256-pixel tiles take 262144 bytes each, so 104857600 free bytes give
                // 400 slots.
                int diskCacheSize = (int) Math.min(2000L, availableSize / size);
                // Fewer than 160 slots disables the file cache, leaving only the memory cache.
                if (160 > diskCacheSize){
                    diskCacheSize = 0;
                }
                if (cacheFolder.canWrite() && diskCacheSize > 0) {
                    try
                    {
                        LOG.info("TILECACHE FILE SIZE: " + Integer.toString(diskCacheSize));
                        FileSystemTileCache fileCache = new FileSystemTileCache(diskCacheSize, cacheFolder, AndroidGraphicFactory.INSTANCE, offline);
                        tileCache = new TwoLevelTileCache(memCache, fileCache);
                    } catch(IllegalArgumentException e) {
                        LOG.warning(e.getMessage());
                    }
                }
            }
        }

        return tileCache;
    }
}
