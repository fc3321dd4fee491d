/*
 * Holds up to a fixed number of thumbnail bitmaps keyed by id and evicts the least recently used.
 * Values live in a HashMap, while a LinkedList keeps the keys in order of use, least recent at the
 * head. get and put move or append a key to the tail, and put evicts from the head until there is
 * room. Mutating methods synchronize on the instance; contains, isEmpty, isFull and getNbrCached
 * read the map without locking.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A memory bitmap cache where items are retrieved by using their id. This is an LRU cache.
 */
public class ThumbnailPreviewMemoryCache {

    private final HashMap<Integer, ThumbnailBitmap> mCache;
    private final LinkedList<Integer> mAccessed;

    private final int mMaxSize;

    /**
     * Creates a new <code>ThumbnailPreviewMemoryCache</code> with the specified maximum size.
     *
     * @param maxSize The maximum size of the cache.
     */
    public ThumbnailPreviewMemoryCache(int maxSize) {
        // maxSize is only an initial-capacity hint here; the limit is enforced by put.
        mCache = new HashMap<Integer, ThumbnailBitmap>(maxSize);
        mAccessed = new LinkedList<Integer>();
        mMaxSize = maxSize;
    }

    /**
     * @return The maximum size of the cache.
     */
    public int getMaxSize() {
        return mMaxSize;
    }

    /**
     * @return Total number of cached bitmaps.
     */
    public int getNbrCached() {
        return mCache.size();
    }

    /**
     * @param id The id of the bitmap to retrieve.
     * @return The bitmap cached with the specified id.
     */
    public synchronized ThumbnailBitmap get(int id) {
        final Integer key = id;
        final ThumbnailBitmap value = mCache.get(key);
        if (value != null) {
            // key is an Integer, so this calls remove(Object) and not remove(int index); it scans
            // the list linearly.
            mAccessed.remove(key);
            mAccessed.addLast(key);
        }
        return value;
    }

    /**
     * Puts the bitmap compressed version to the cache. If max size is reached, removes the oldest
     * used.
     *
     * @param id The id of the bitmap to put.
     * @param bitmap The bitmap.
     * @return The old bitmap that was cached with the specified id, if any,
     * otherwise <code>null</code>.
     */
    public synchronized ThumbnailBitmap put(int id, ThumbnailBitmapCompressed bitmap) {
        // Example: with maxSize 3 and three entries, the head key is evicted before a new key is
        // appended. Replacing a cached id needs no room, and its key moves to the tail.
        while (isFull() && !mCache.containsKey(id)) {
            removeOldest();
        }

        final Integer key = id;
        mAccessed.remove(key);
        mAccessed.addLast(key);
        return mCache.put(key, bitmap);
    }

    /**
     * Checks if the cache contains an item with the specified id.
     *
     * @param id The id to check.
     * @return True if the cache contains an item with the specified id, false otherwise.
     */
    public boolean contains(int id) {
        // An entry mapped to null counts as absent, and unlike get this does not refresh its
        // recency.
        return mCache.get(id) != null;
    }

    /**
     * Removes the bitmap cached with the specified id.
     *
     * @param id The id of the bitmap to remove.
     * @return The bitmap which was removed.
     */
    public synchronized ThumbnailBitmap remove(int id) {
        final Integer key = id;
        mAccessed.remove(key);
        return mCache.remove(key);
    }

    /**
     * Removes the bitmap cached as first item (least recently used).
     *
     * @return The bitmap which was removed, <code>null</code> if the cache is empty.
     */
    public synchronized ThumbnailBitmap removeOldest() {
        ThumbnailBitmap result = null;
        if (!isEmpty()) {
            // The head of the access list is the least recently used key.
            final Integer key = mAccessed.removeFirst();
            result = mCache.remove(key);
        }
        return result;
    }

    /**
     * Clears the cache.
     */
    public synchronized void clear() {
        mAccessed.clear();
        mCache.clear();
    }

    /**
     * @return True if the cache is empty, false otherwise.
     */
    public boolean isEmpty() {
        return mCache.isEmpty();
    }

    /**
     * @return True if the cache is full, false otherwise.
     */
    public boolean isFull() {
        // Full means at or above the limit, so put evicts before adding whenever the size has
        // reached maxSize.
        return getNbrCached() >= getMaxSize();
    }

}
