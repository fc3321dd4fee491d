/*
 * Keeps up to a fixed number of int-keyed values in three parallel arrays and evicts the least
 * recently used one when a value is put into a full cache. A slot's time of 0 marks it empty; any
 * other time is its last put or get, so get both looks up and refreshes an entry. put fills the
 * first empty slot and clear empties every slot at once, so filled slots always form a prefix,
 * which lets the iterator stop at the first empty slot.
 */
package com.sonyericsson.advancedwidget.photo;

import android.os.SystemClock;

import java.util.Iterator;

/**
 * A simple generic LRU cache with a fixed number of slots.
 * @param <T> the type of objects to cache.
 */
public class Cache<T> implements Iterable<T> {
    private static final String TAG = "Cache";
    private static final boolean DEBUG = false;
    private final int[] mKeys;
    private final T[] mValues;
    private final long[] mTimes;
    private final int mSize;

    /**
     * size must be at least 1, because put reads mTimes[0] before scanning.
     */
    public Cache(final int size) {
        mSize = size;
        mKeys = new int[size];
        // A generic array cannot be created directly, so an Object array is cast to T[]; it never
        // leaves this class as an array.
        mValues = (T[]) new Object[size];
        mTimes = new long[size];
    }

    /**
     * Tells whether or not this cache contains the given key.
     * @param key the key to test for.
     * @return true if the cache contains the key, false otherwise.
     */
    public boolean contains(final int key) {
        return get(key) != null;
    }

    /**
     * @param key the key to get the value for.
     * @return the value for the given key, or null.
     */
    public T get(final int key) {
        // Linear scan over every slot; a hit stamps the slot with the current uptime, which makes
        // it the most recently used.
        for (int i = 0; i < mSize; i++) {
            if (mTimes[i] != 0 && mKeys[i] == key) {
                mTimes[i] = SystemClock.uptimeMillis();
                return mValues[i];
            }
        }

        return null;
    }

    /**
     * Adds a value to the cache. If the cache is already full, the least recently used
     * value is removed.
     * @param key the key of the object.
     * @param value the object to cache.
     * @return the object that was removed from the cache, or null.
     */
    public T put(final int key, final T value) {
        // Scans for the first empty slot while tracking the slot with the smallest time. With 3
        // slots holding keys 1, 2, 3 stamped 40, 20, 30, oldestTime starts at 40, slot 1 lowers it
        // to 20, slot 2 does not beat 20, so key 2's value is evicted and returned. The strict
        // comparison keeps the lowest index among equal times.
        int oldestIdx = 0;
        long oldestTime = mTimes[0];
        T ret;

        long now = SystemClock.uptimeMillis();

        for (int i = 0; i < mSize; i++) {
            if (mTimes[i] == 0) {
                // Empty spot. Add.
                mKeys[i] = key;
                mValues[i] = value;
                mTimes[i] = now;

                return null; // empty slot, therefore null

            } else if (mTimes[i] < oldestTime) {
                oldestIdx = i;
                oldestTime = mTimes[i];
            }
        }

        // The cache was full. Remove the oldest entry.
        ret = mValues[oldestIdx];

        mKeys[oldestIdx] = key;
        mValues[oldestIdx] = value;
        mTimes[oldestIdx] = now;

        return ret;
    }

    /**
     * Clears the cache.
     */
    public void clear() {
        for (int i = 0; i < mSize; i++) {
            mKeys[i] = 0;
            mValues[i] = null;
            mTimes[i] = 0;
        }
    }

    /**
     * Hook for logging added and removed objects. Does nothing.
     * @param added the added object, or null.
     * @param removed the removed object, or null
     */
    private void logAddRemove(T added, T removed) {
    }

    @Override
    public Iterator<T> iterator() {
        return new CacheIterator<T>(this);
    }

    private static class CacheIterator<T> implements Iterator<T> {
        private Cache<T> mCache;
        private int mIdx;

        public CacheIterator(final Cache<T> cache) {
            mCache = cache;
            mIdx = 0;
        }

        @Override
        public boolean hasNext() {
            // False at the end of the array or at the first empty slot, which under the prefix
            // rule ends the filled run.
            return mIdx < mCache.mSize && mCache.mTimes[mIdx] != 0;
        }

        @Override
        public T next() {
            if (hasNext()) {
                T ret = mCache.mValues[mIdx];

                // Moves past the returned slot, then past any empty slots; with no filled slot
                // after it, the index runs to the end of the array.
                do {
                    mIdx++;
                } while (mIdx < mCache.mSize && mCache.mTimes[mIdx] == 0);

                return ret;
            } else {
                return null;
            }
        }

        @Override
        public void remove() {
        }
    }
}
