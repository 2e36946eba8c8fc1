/*
 * Keeps bitmaps in one process-wide static map keyed by string id, each paired with the time it
 * was last stored or read. put evicts the entry with the oldest timestamp until the new bitmap
 * fits within the byte limit, but stops after five evictions and stores the bitmap even if it
 * still does not fit. Sizes are recomputed from row bytes times height on every check rather than
 * tracked in a running total.
 */
package ch.ubique.libs.net.util;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class BitmapMemoryCache {

    private static final HashMap<String, Pair<Bitmap, Long>> memoryCache = new HashMap<String, Pair<Bitmap, Long>>();

    private static int maxCacheSize = 4 * 1000 * 1000;

    public synchronized static Bitmap get(String id) {
        Pair<Bitmap, Long> cacheItem = memoryCache.get(id);
        if (cacheItem == null) {
            return null;
        } else {
            Bitmap imageItem = cacheItem.first;
            // Storing the pair again with the current time marks the entry as recently used, which
            // is what removeLRU compares.
            memoryCache.put(id, new Pair<Bitmap, Long>(imageItem, System.currentTimeMillis()));
            return imageItem;
        }
    }

    public synchronized static boolean has(String id) {
        return memoryCache.containsKey(id);
    }

    public synchronized static void put(String id, Bitmap bitmap) {
        int tries = 5;
        // Each check rescans every entry; on an empty cache removeLRU removes nothing, so only the
        // tries counter ends the loop.
        while (!newEntryHasSpace(bitmap)) {
            if (tries-- <= 0) {
                break;
            }
            removeLRU();
        }
        memoryCache.put(id, new Pair<Bitmap, Long>(bitmap, System.currentTimeMillis()));
    }

    private synchronized static void removeLRU() {
        Map.Entry<String, Pair<Bitmap,Long>> lruEntry = null;
        for (Map.Entry<String, Pair<Bitmap,Long>> entry : memoryCache.entrySet()) {
            // Example: entries with timestamps 100, 50 and 200 select the one at 50; on an empty
            // map nothing is removed.
            if (lruEntry == null || entry.getValue().second < lruEntry.getValue().second) {
                lruEntry = entry;
            }
        }
        if (lruEntry != null) {
            memoryCache.remove(lruEntry.getKey());
        }

    }

    private static boolean newEntryHasSpace(Bitmap newBitmap) {
        int bitmapSize = getBitmapSize(newBitmap);
        return (getUsedCacheSize() + bitmapSize <= maxCacheSize);
    }

    private synchronized static int getUsedCacheSize() {
        int size = 0;
        for (Map.Entry<String, Pair<Bitmap,Long>> memoryEntry : memoryCache.entrySet()) {
            Bitmap bitmap = memoryEntry.getValue().first;
            size += getBitmapSize(bitmap);
        }
        return size;
    }

    private static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Set the maximum number of bytes which are available for the memory cache. If the cache is full and a new image
     * is to be added, LRU algorithm is used to free some space.
     *
     * @param maxCacheSize Maximum number of bytes available
     */
    public static void setMaxCacheSize(int maxCacheSize) {
        BitmapMemoryCache.maxCacheSize = maxCacheSize;
    }

}
