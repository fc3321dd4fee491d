/*
 * Runs PhotoWidget end to end under Robolectric. Pictures written as files are scanned into
 * MediaStoreStub, the activity is started with window focus, and frames are advanced and drawn
 * until the carousel reaches the state a test waits for. Tests then inspect the visible Thumbnail
 * slots, their infos and bitmap colours, and the intents that taps start; touches are dispatched
 * as MotionEvents one frame apart.
 */
package com.sonyericsson.advancedwidget.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.sonyericsson.advancedwidget.framework.AdvWidget;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailBitmap;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailLoader;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailPreviewFileCache;
import com.sonyericsson.advancedwidget.photo.provider.ActionThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.VideoThumbnailInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.media.MediaStoreStub;

/** The carousel as PhotoWidget runs it, fed from files through the MediaStore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WidgetViewTest {
    private Context mContext;
    private MediaStoreStub mStore;
    private File mFolder;
    private ActivityController<PhotoWidget> mController;
    private WidgetView mView;
    private Bitmap mScreen;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        AdvWidget.reset_test(mContext, true);
        // Registers MediaStoreStub under the MediaStore authority so the widget's media queries
        // reach it.
        mStore = Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        mFolder = new File(mContext.getFilesDir(), "pictures");
        mFolder.mkdirs();
    }

    @After
    public void tearDown() {
        if (mController != null && !mController.get().isDestroyed()) {
            mController.pause().stop().destroy();
        }
    }

    /**
     * Writes a one-colour 160 by 120 PNG and backdates it by minutesOld, which sets where it sorts
     * among the items, newest first.
     */
    private File picture(File folder, String name, int color, int minutesOld) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file.setLastModified(System.currentTimeMillis() - minutesOld * 60000L);
        return file;
    }

    private void start() {
        // The scan runs before the activity is built, so the files are already in the store when
        // the widget first queries it.
        mStore.scan(mFolder);
        mController = Robolectric.buildActivity(PhotoWidget.class).setup();
        // The window gains focus at once, as it would on a running device.
        mController.windowFocusChanged(true);
        ViewGroup content = mController.get().findViewById(android.R.id.content);
        mView = (WidgetView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Runs frames, as the device would, until the condition holds. */
    private void runUntil(BooleanSupplier condition) {
        // A wall-clock limit of 20 seconds, because loading runs on real background threads that
        // idling the looper does not speed up.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            frame();
        }
    }

    private void frame() {
        // Advancing 16 ms runs the main-thread work that is due, including results posted back
        // from background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // The screen bitmap is made once, when the view first has a size, and is reused for every
        // later draw.
        if (mScreen == null && mView.getWidth() > 0) {
            mScreen = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        if (mScreen != null) {
            // Drawing advances the Scheduler's running tasks, since the view calls update from
            // onDraw.
            mView.draw(new Canvas(mScreen));
        }
    }

    private Thumbnail slotOf(int dataIndex) {
        for (int i = 0; i < mView.mThumbnails.getNbrChildren(); i++) {
            Thumbnail thumbnail = (Thumbnail) mView.mThumbnails.getChild(i);
            // Only visible slots count, even when a hidden slot carries the same data index.
            if (thumbnail.getDataIndex() == dataIndex && thumbnail.isVisible()) {
                return thumbnail;
            }
        }
        return null;
    }

    private boolean loaded(int dataIndex) {
        return slotOf(dataIndex) != null && slotOf(dataIndex).getThumbnailInfo() != null;
    }

    private static int centre(ThumbnailBitmap bitmap) {
        // Samples the middle of the area given by the full width and height.
        return bitmap.getBitmap().getPixel(bitmap.getFullWidth() / 2, bitmap.getFullHeight() / 2);
    }

    private int iconColour(int resource) {
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), resource);
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Events go to the horizontal centre of the view, with the down time equal to the event
        // time and no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, mView.getWidth() / 2f, y, 0);
        mView.dispatchTouchEvent(event);
        event.recycle();
        // The frame after each event puts 16 ms of uptime between one event and the next.
        frame();
    }

    private void drag(float dy) {
        float y = mView.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, y);
        // Ten equal moves of a tenth of dy each, then the release at the full distance.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, y + dy * i / 10);
        }
        touch(MotionEvent.ACTION_UP, y + dy);
    }

    private Intent tap() {
        touch(MotionEvent.ACTION_DOWN, mView.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, mView.getHeight() / 2f);
        // One more frame is run before the started activity is read.
        frame();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void newestFirstFramedWithVideoAndBrokenIcons() throws Exception {
        picture(mFolder, "new.png", Color.RED, 0);
        picture(mFolder, "clip.mp4", Color.BLUE, 1);
        try (FileOutputStream out = new FileOutputStream(new File(mFolder, "broken.jpg"))) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        // Ages of 0, 1 and 2 minutes sort the items as new.png, clip.mp4 and then broken.jpg, at
        // data indices 0, 1 and 2.
        new File(mFolder, "broken.jpg").setLastModified(System.currentTimeMillis() - 120000);
        start();
        runUntil(() -> loaded(0) && loaded(1) && loaded(2));

        ThumbnailBitmap newest = slotOf(0).getThumbnailBitmap();
        assertTrue(slotOf(0).getThumbnailInfo().getPath().endsWith("new.png"));
        assertEquals(Color.RED, centre(newest));
        int edge = newest.getBitmap().getPixel(1, newest.getFullHeight() / 2);
        // The pixel one in from the left edge is drawn but is not red, so something other than the
        // picture lies around it.
        assertTrue(Color.alpha(edge) != 0 && edge != Color.RED);
        assertTrue(slotOf(1).getThumbnailInfo() instanceof VideoThumbnailInfo);
        // clip.mp4 holds PNG data, yet its slot carries a VideoThumbnailInfo and shows the video
        // icon.
        assertEquals(iconColour(R.drawable.icn_video), centre(slotOf(1).getThumbnailBitmap()));
        // The text in broken.jpg cannot be decoded, so its slot shows the broken-image icon.
        assertEquals(iconColour(R.drawable.icn_image_broken),
                centre(slotOf(2).getThumbnailBitmap()));
    }

    @Test
    public void slotsBeyondTheEndsOfTheDataAreHidden() throws Exception {
        picture(mFolder, "a.png", Color.RED, 0);
        picture(mFolder, "b.png", Color.GREEN, 1);
        start();
        runUntil(() -> loaded(0) && loaded(1));
        int visible = 0;
        for (int i = 0; i < mView.mThumbnails.getNbrChildren(); i++) {
            visible += mView.mThumbnails.getChild(i).isVisible() ? 1 : 0;
        }
        // Two items fill exactly two visible slots, and the rest stay hidden.
        assertEquals(2, visible);
    }

    @Test
    public void tapOpensTheItemInFrontAndADragBringsTheNext() throws Exception {
        picture(mFolder, "a.png", Color.RED, 0);
        picture(mFolder, "clip.mp4", Color.BLUE, 1);
        start();
        runUntil(() -> loaded(0) && loaded(1));
        long imageId = slotOf(0).getThumbnailInfo().getDataId();
        Intent image = tap();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + imageId,
                image.getDataString());

        // Dragging up by half the view's height moves the carousel forward by one item.
        drag(-mView.getHeight() / 2f);
        // Waits until item 1 is selected and the motion has stopped before tapping.
        runUntil(() -> mView.getSelected() == 1 && mView.mTouchController.getVelocity() == 0);
        Intent video = tap();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"
                + slotOf(1).getThumbnailInfo().getDataId(), video.getDataString());
        // A video intent also carries the MIME type.
        assertEquals("video/mp4", video.getType());
    }

    @Test
    public void noMediaShowsTheCameraItemThatOpensTheCamera() {
        start();
        // With no media, the camera item sits in the slot of data index -1.
        runUntil(() -> slotOf(-1) != null && slotOf(-1).getThumbnailInfo() != null);
        assertTrue(slotOf(-1).getThumbnailInfo() instanceof ActionThumbnailInfo);
        assertEquals(iconColour(R.drawable.icn_camera), centre(slotOf(-1).getThumbnailBitmap()));
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, tap().getAction());
    }

    @Test
    public void scanWhileFocusedRefreshesTheCarousel() throws Exception {
        picture(mFolder, "a.png", Color.RED, 5);
        start();
        runUntil(() -> loaded(0));
        File more = new File(mContext.getFilesDir(), "more");
        more.mkdirs();
        // At ten minutes old it is older than a.png at five, so b.png becomes data index 1.
        picture(more, "b.png", Color.GREEN, 10);
        // Scanned after start, while the widget has focus.
        mStore.scan(more);
        runUntil(() -> mView.mNbrThumbnails == 2 && loaded(1));
        int centre = centre(slotOf(1).getThumbnailBitmap());
        // The preview is a JPEG, so the colour may be off by a little.
        assertTrue(Color.red(centre) <= 8 && Color.green(centre) >= 247 && Color.blue(centre) <= 8);
    }

    @Test
    public void scrolledToItemShowsItsPreviewThenFullQuality() throws Exception {
        for (int i = 0; i < 6; i++) {
            // p0 to p5 are 0 to 5 minutes old, so data index i holds p{i}.
            picture(mFolder, "p" + i + ".png", Color.rgb(40 * i, 200, 0), i);
        }
        start();
        final List<Integer> qualities = new ArrayList<Integer>();
        // Records the quality of every notification for data index 3.
        mView.mThumbnailLoader.addListener((item, data, info, bitmap, composed) -> {
            if (data == 3) {
                qualities.add(bitmap.getQuality());
            }
        });
        runUntil(() -> loaded(0) && loaded(2) && mView.mLoaded);
        // Wait for the background creator to have saved the preview of item 3.
        runUntil(() -> previewSaved(3));
        // Slots may have been given other data for a moment while the carousel started.
        qualities.clear();
        // A drag of the whole view height, after which item 3 is expected to load at full quality.
        drag(-mView.getHeight());
        runUntil(() -> qualities.contains(ThumbnailLoader.FULL));
        // The first notification for item 3 after the drag must carry the saved preview, before
        // the full load.
        assertEquals(ThumbnailLoader.PREVIEW, (int) qualities.get(0));
    }

    private boolean previewSaved(int dataIndex) {
        ThumbnailInfo info = mView.mProvider.getItem(dataIndex);
        // True once the preview file cache holds a file under the item's preview id.
        return info != null
                && new ThumbnailPreviewFileCache(mContext).existsFile(info.getPreviewId());
    }

    @Test
    public void aCancelledLoadNeverNotifies() throws Exception {
        picture(mFolder, "a.png", Color.RED, 0);
        start();
        runUntil(() -> loaded(0) && mView.mLoaded);
        final List<Integer> notified = new ArrayList<Integer>();
        mView.mThumbnailLoader.addListener((item, data, info, bitmap, composed) -> notified.add(data));
        // A full-quality load of item 0 with true as its last argument, cancelled before any frame
        // can deliver it.
        mView.mThumbnailLoader.loadThumbnail(0, 0, ThumbnailLoader.FULL, true);
        mView.mThumbnailLoader.cancelThumbnail(0);
        for (int i = 0; i < 60; i++) {
            frame();
            // The real sleep gives the background thread time to finish, so a notification would
            // have had its chance to arrive.
            Thread.sleep(5);
        }
        assertTrue(notified.isEmpty());
    }
}
