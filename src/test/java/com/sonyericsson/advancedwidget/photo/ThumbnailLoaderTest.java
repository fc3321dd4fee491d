/*
 * Exercises three loader parts on their own: request cancelling in ThumbnailLoader, sizing in
 * ThumbnailBitmapComposer and recency in ThumbnailPreviewMemoryCache.
 */
package com.sonyericsson.advancedwidget.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sonyericsson.advancedwidget.photo.loader.ThumbnailBitmap;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailBitmapComposer;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailBitmapCompressed;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailLoader;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailPreviewMemoryCache;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfoCursorProvider;
import com.sonyericsson.uicomponents.util.Worker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The loader's task bookkeeping, its composer and its preview memory cache. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailLoaderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void aNewerRequestStaysCancellableAfterAnEarlierOneFinishes() {
        // A private Worker at thread priority 10, not one obtained from the shared pool.
        ThumbnailLoader loader = new ThumbnailLoader(mContext, new Worker(10));
        loader.setProvider(new ThumbnailInfoCursorProvider(mContext));
        loader.setFailedResource(R.drawable.icn_image_broken);
        final List<Integer> notified = new ArrayList<Integer>();
        loader.addListener((item, data, info, bitmap, composed) -> notified.add(data));
        // Two requests for the same item, a preview and then a full one, so the first to finish
        // must not clear the bookkeeping of the second.
        loader.loadThumbnail(0, 0, ThumbnailLoader.PREVIEW, false);
        loader.loadThumbnail(0, 0, ThumbnailLoader.FULL, false);
        shadowOf(Looper.getMainLooper()).runOneTask(); // the preview request finishes
        // Cancelling now has to reach the full request that is still pending; a second
        // notification would mean that request could no longer be cancelled.
        loader.cancelThumbnail(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notified.size());
    }

    @Test
    public void aNonPositiveMaximumWidthLeavesTheWidthFree() {
        ThumbnailBitmapComposer composer = new ThumbnailBitmapComposer(mContext);
        // A maximum width of 0 puts no limit on the width, and the height limit of 100 equals the
        // source height, so the 200 by 100 source keeps its size.
        composer.setMaxBitmapSize(0, 100);
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        ThumbnailBitmap composed = composer.createThumbnailComposition(source, 200, 100, 0, null);
        assertEquals(200, composed.getFullWidth());
        assertEquals(100, composed.getFullHeight());
    }

    @Test
    public void replacingACachedPreviewMakesItTheMostRecent() {
        ThumbnailPreviewMemoryCache cache = new ThumbnailPreviewMemoryCache(3);
        // With room for 3, putting 1 again moves it behind 2, giving 2 1 3; adding 4 then drops 2,
        // the oldest, and keeps 1. Without that refresh, 1 would be dropped instead.
        for (int id : new int[] {1, 2, 1, 3, 4}) {
            cache.put(id, new ThumbnailBitmapCompressed(new byte[1], 1, 1));
        }
        assertTrue(cache.contains(1));
        assertFalse(cache.contains(2));
    }
}
