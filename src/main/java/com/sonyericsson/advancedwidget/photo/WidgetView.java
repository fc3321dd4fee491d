/*
 * Drives a four-slot 3D carousel of photo and video thumbnails inside a host widget, and handles
 * the widget's lifecycle. Touch events go through the gesture detector to the touch controller.
 * The controller's position feeds two things: the scheduler task that places, scales and fades the
 * four Thumbnail children, and the data coupler that maps those four slots onto data indices of
 * the cursor provider. Coupler callbacks ask the thumbnail loader for bitmaps, which come back
 * through the loader listener and setThumbnail, and low-quality results are upgraded once
 * scrolling slows. Provider, loader, cache and receiver work exists only between onFocus and
 * onDefocus; outside that span onDraw shows a prebuilt bitmap cache or a loading image.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.sonyericsson.advancedwidget.photo.loader.ThumbnailBitmap;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailBitmapComposer;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailLoader;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailPreviewCacher;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailPreviewCreator;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailPreviewFileCache;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailPreviewMemoryCache;
import com.sonyericsson.advancedwidget.photo.loader.UserInteractionListener;
import com.sonyericsson.advancedwidget.photo.provider.ActionThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfoCursorProvider;
import com.sonyericsson.advancedwidget.photo.provider.VideoThumbnailInfo;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.util.DataCoupler;
import com.sonyericsson.uicomponents.util.GestureDetector;
import com.sonyericsson.uicomponents.util.Scheduler;
import com.sonyericsson.uicomponents.util.Worker;

import java.util.ArrayList;

/**
 * An animated widget presenting thumbnails in 3D.
 */
public class WidgetView extends View {

    /**
     * The worker processing all main tasks.
     */
    protected final Worker mMainWorker;

    /**
     * The widget.
     */
    protected final SemcWidget mWidget;

    /**
     * The scheduler.
     */
    protected Scheduler mScheduler;

    /**
     * The thumbnail loader.
     */
    protected ThumbnailLoader mThumbnailLoader;

    /**
     * The thumbnail bitmap composer.
     */
    protected ThumbnailBitmapComposer mThumbnailBitmapComposer;

    /**
     * Data indices of thumbnails currently being loaded in full quality.
     */
    protected ArrayList<Integer> mFullThumbnailsLoading;

    /**
     * True if full quality thumbnails should be loaded.
     */
    protected boolean mFullThumbnailsLoadingRequired;

    /**
     * The media broadcast receiver.
     */
    protected MediaBroadcastReceiver mBroadcastReceiver;

    /**
     * Tells what kind of interaction the user is doing.
     */
    protected int mUserInteraction;

    /**
     * User interaction listeners.
     */
    protected ArrayList<UserInteractionListener> mUserInteractionListeners;

    /**
     * True if checking for a new photo.
     */
    protected boolean mCheckForNewPhoto;

    /**
     * Used to display a highlight frame.
     */
    protected NinePatchImage mHighlightFrame;

    /**
     * The data coupler.
     */
    protected DataCoupler mDataCoupler;

    /**
     * The loading icon.
     */
    protected Bitmap mLoadingIcon;

    /**
     * The loading background.
     *
     * @see #mLoadingIcon
     */
    protected Bitmap mLoadingBackground;

    /**
     * The loading thumbnail.
     */
    protected ThumbnailBitmap mLoadingThumbnailBitmap;

    /**
     * The gesture detector.
     */
    protected GestureDetector mGestureDetector;

    /**
     * The touch controller.
     */
    protected TouchController mTouchController;

    /**
     * True if the widget is focused.
     */
    protected boolean mFocused;

    /**
     * The lock guarding the focused state.
     */
    protected final Object mFocusLock = new Object();

    /**
     * The lighting used to present the currently opened thumbnail.
     */
    protected final LightingColorFilter mLighting;

    /**
     * True if the widget layout is created.
     */
    protected boolean mLayoutCreated;

    /**
     * The content container.
     */
    protected Container mContent;

    /**
     * The thumbnail container.
     */
    protected Container mThumbnails;

    /**
     * True if the thumbnails have been loaded.
     */
    protected boolean mLoaded;

    /**
     * The last loaded cache position.
     */
    protected int mCachePosition;

    /**
     * The thumbnail info cursor provider.
     */
    protected ThumbnailInfoCursorProvider mProvider;

    /**
     * The number of thumbnails.
     */
    protected int mNbrThumbnails;

    /**
     * Thumbnails needing reloading after unloaded.
     */
    protected ArrayList<Integer> mThumbnailsNeedingReload;

    /**
     * The threshold value deciding when to load full quality thumbnails.
     *
     * @see #mFullThumbnailsLoadingRequired
     */
    protected static final float USER_INTERACTION_HIGH_THRESHOLD = 0.06f;

    /**
     * The threshold value between unused and scrolling.
     */
    protected static final float USER_INTERACTION_LOW_THRESHOLD = 0f;

    /**
     * The value being used to prevent allowing to gently click on a thumbnail at a too high
     * velocity, for example after manually flinged.
     */
    protected static final float CLICK_VELOCITY_TOLERANCE = 0.05f;

    /**
     * The velocity that defines when to consider anti-aliasing thumbnails.
     */
    protected static final float ANTI_ALIASING_VELOCITY_THRESHOLD = 0.08f;

    /**
     * The z-order distance that defines when to consider anti-aliasing thumbnails.
     */
    protected static final float ANTI_ALIASING_DISTANCE_THRESHOLD = 0.51f;

    /**
     * The number of items.
     */
    protected static final int NBR_ITEMS = 4;

    /**
     * The widget padding in percent of the widget size.
     */
    protected static final float WIDGET_PADDING = .037f;

    /**
     * The threshold number of items that changes the cache position.
     */
    protected static final float CACHE_UPDATING_THRESHOLD_ITEMS = 10f;

    /**
     * The size of thumbnail preview bitmaps, in pixels.
     */
    protected static final int THUMBNAIL_PREVIEW_PIXELS = 4096;

    /**
     * The preview memory cache size.
     */
    protected static final int PREVIEW_CACHE_SIZE = 200;

    /**
     * The jpeg quality being used to compress the preview bitmaps.
     */
    protected static final int THUMBNAIL_PREVIEW_QUALITY = 50;

    /**
     * The maximum widget width fraction being used by a thumbnail.
     */
    protected static final float THUMBNAIL_MAX_WIDTH = 1f;

    /**
     * The maximum widget height fraction being used by a thumbnail.
     */
    protected static final float THUMBNAIL_MAX_HEIGHT = .745f;

    /**
     * The minimum widget height fraction being used by a thumbnail.
     */
    protected static final float THUMBNAIL_MIN_HEIGHT = .5f;

    /**
     * The minimum thumbnail aspect fraction.
     */
    protected static final float THUMBNAIL_MIN_ASPECT = 1f;

    /**
     * Tells whether to be using anti-aliasing on thumbnails.
     */
    protected static final boolean ANTI_ALIASING = true;

    /**
     * The carousel radius being used by the {@link #mThumbnails} container.
     */
    protected static final float CAROUSEL_RADIUS = .22f;

    /**
     * The thumbnail scaling range.
     */
    protected static final float CAROUSEL_SCALING = .5f;

    /**
     * The rotation being used by individual thumbnails.
     */
    protected static final float CAROUSEL_ITEM_ROTATION_ANGLE = 45f;

    /**
     * The fade start being used by individual thumbnails.
     */
    protected static final float CAROUSEL_ITEM_FADE_START = .7f;

    /**
     * The fade end being used by individual thumbnails.
     */
    protected static final float CAROUSEL_ITEM_FADE_END = .4f;

    /**
     * The fade length being used by individual thumbnails.
     */
    protected static final float CAROUSEL_ITEM_FADE_LENGTH =
            CAROUSEL_ITEM_FADE_START - CAROUSEL_ITEM_FADE_END;

    /**
     * The cached bitmap.
     */
    protected Bitmap mBitmapCache;

    /**
     * The temporary cached bitmap.
     *
     * The temporary cached bitmap is used to get two bitmaps caches: the first one being used as
     * the final cached bitmap when returning from a clicked thumbnail, and the second one
     * considering that first cache, used to present the new situation. After using this temporary
     * cache it will be the final cache, the old final cache will be recycled and the temporary
     * cache will be assigned null.
     */
    protected Bitmap mTempBitmapCache;

    /**
     * The thumbnail preview cacher.
     */
    protected ThumbnailPreviewCacher mCacher;

    /**
     * The thumbnail preview creator.
     */
    protected ThumbnailPreviewCreator mCreator;

    /**
     * True if the state should be restored.
     */
    protected boolean mRestoreState;

    /**
     * The widget property being used to keep the widget position.
     */
    protected static final String PROPERTY_POSITION = "Position";

    /**
     * The widget property being used to keep the widget bitmap cache.
     */
    protected static final String PROPERTY_BITMAP_CACHE = "BitmapCache";

    /**
     * The widget property being used to keep track of the previous number of thumbnails.
     */
    protected static final String PROPERTY_PREV_NBR_THUMBNAILS = "PrevNbrThumbnails";

    /**
     * The canvas matrix being used to draw content.
     */
    protected Matrix mMatrix;

    /**
     * The canvas paint being used to draw content.
     */
    protected Paint mPaint;

    /**
     * The cleanup worker.
     */
    private static Worker sCleanupWorker;

    /**
     * Constructs a new widget view for the supplied widget.
     *
     * @param widget The widget.
     */
    public WidgetView(final SemcWidget widget) {
        super(widget.getContext());
        mWidget = widget;

        // The widget should be considered loaded when no thumbnails exist.
        mLoaded = true;
        mRestoreState = true;

        // Save display metrics.
        DisplayMetrics metrics = new DisplayMetrics();
        // Display metrics are read only here, to derive the average screen density that is handed
        // to the touch controller.
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Create the main worker.
        Context context = mWidget.getContext();
        // A single worker is shared by the media broadcast receiver and every thumbnail loader
        // created in registerTasks, and onDestroy closes it.
        mMainWorker = new Worker(0);

        // Create a list of user interaction listeners, notified when the user interaction starts
        // or stops.
        mUserInteractionListeners = new ArrayList<UserInteractionListener>();

        // Create the data coupler.
        mDataCoupler = new DataCoupler(NBR_ITEMS);
        // Until the provider reports data, the coupler sees a single input slot. onDataUnavailable
        // restores this same range together with touch bounds of 0 to 0.
        mDataCoupler.setInputDataRange(0, 1);

        // Instantiate the list of thumbnails needing reloading and the list of thumbnails being
        // loaded in full quality.
        mFullThumbnailsLoading = new ArrayList<Integer>();
        // mThumbnailsNeedingReload holds the data indices whose full-quality loads must finish
        // before mLoaded turns true after focusing. mFullThumbnailsLoading holds upgrades started
        // by loadFullQualityThumbnails, so they can be cancelled when scrolling speeds up.
        mThumbnailsNeedingReload = new ArrayList<Integer>();

        // Create the bitmap composer.
        mThumbnailBitmapComposer = new ThumbnailBitmapComposer(context);
        // The composer uses the frame drawable as its background resource for the compositions it
        // builds, including the loading compositions made in createLayout.
        mThumbnailBitmapComposer.setBackgroundResource(R.drawable.frame);

        // Create a media broadcast receiver, being used to refresh the thumbnail info cursor
        // provider when needed.
        mBroadcastReceiver = new MediaBroadcastReceiver(mMainWorker);
        // Scanner broadcasts reach MediaBroadcastListener, which refreshes the provider. The
        // receiver itself is registered only between registerTasks and unregisterTasks.
        mBroadcastReceiver.addListener(new MediaBroadcastListener());

        // Create the default scheduler. This scheduler will only be running when focused.
        mScheduler = new Scheduler();

        // Create the touch controller.
        float averageDensity = (metrics.ydpi + metrics.xdpi) / 2;
        // The density passed here is the mean of the horizontal and vertical dpi. The controller
        // runs on mScheduler, which advances only when onDraw or onDefocus calls update.
        mTouchController = new TouchController(mScheduler, averageDensity);
        mTouchController.setFlingAcceleration(1.55f);
        // Bounds start at a single position; onDataUpdated widens them to the thumbnail count once
        // the provider reports it.
        mTouchController.setBounds(0, 0);
        // These callbacks only invalidate the view or move the coupler. The carousel geometry
        // itself is recomputed by the scheduler task while onDraw runs.
        mTouchController.addListener(new TouchController.Listener() {

            public void onStop(float position) {
            }

            public void onSnap(float startPosition, float endPosition) {
                // Invalidate right away on snapping to a new position.
                invalidate();
            }

            // The coupler is given the position minus two, whereas the carousel angle uses the
            // position plus two. Each slot's data index comes from the first and its placement
            // from the second.
            public void onMove(float position, float velocity) {
                // Move the data coupler position.
                mDataCoupler.moveTo(position - 2);

                // Invalidate right away when moving.
                invalidate();
            }

            public void onFling(float position, float velocity) {
                invalidate();
            }

            // Only an upper bound that drops below the position is handled. For example, at
            // position 10 with a new upper bound of 5, 10 exceeds 5 + 2, so the carousel jumps
            // straight to 5. At position 6 it animates a snap to 5 instead. A position below the
            // lower bound is left unchanged here.
            public void onBoundsChanged(float lowerPosition, float upperPosition) {
                float position = mTouchController.getPosition();

                // If position is above bounds.
                if (position > upperPosition) {

                    // If position is significantly above upper bounds.
                    if (position > upperPosition + 2) {

                        // Move position directly.
                        mTouchController.moveTo(upperPosition);

                    // If position is slightly above upper bounds.
                    } else {

                        // Snap to the new position.
                        mTouchController.snapTo(upperPosition);
                    }
                }
            }
        });

        // Create a gesture detector, being used to handle drags, presses, flings, clicks, etc.
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Drags, flings, presses, releases and clicks from the detector all reach GestureHandler.
        // Touches reach the detector only while the view is focused, as decided in onTouchEvent.
        mGestureDetector = new GestureDetector(touchSlop, 500, new GestureHandler());

        // Create lighting being used when returning from clicked thumbnails, presenting currently
        // opened thumbnails as being pushed.
        mLighting = new LightingColorFilter(0xffffff, 0x4f4f4f);

        // Create additional objects.
        mMatrix = new Matrix();
        // Bitmap filtering smooths the loading icon when onDraw draws it rotated through mMatrix.
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // Create a representation of the cache position.
        mCachePosition = Integer.MIN_VALUE;

        // Instantiate the highlight frame image.
        mHighlightFrame = new NinePatchImage(BitmapFactory.decodeResource(
                mWidget.getContext().getResources(), R.drawable.focus_highlight));
        // The frame starts hidden. HighlightController toggles it on focus changes, and onDraw
        // draws it last, over the carousel, the cache or the loading image.
        mHighlightFrame.setVisible(false);

        // Set focusable and create an on focus change listener.
        HighlightController highlightController = new HighlightController();
        // The view takes key focus so that HighlightController can show the frame and open the
        // selected thumbnail on Enter or D-pad center.
        setFocusable(true);
        setOnFocusChangeListener(highlightController);
        setOnKeyListener(highlightController);
    }

    /**
     * createLayout runs only on the first layout pass. Later passes with a different size keep the
     * composer limits, loading bitmaps and containers sized from that first pass, although the
     * carousel radius reads the height on every update.
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
            final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // If layout hasn't been created.
        if (!mLayoutCreated) {
            // The flag is set before createLayout. onStart and onDefocus check it so that they
            // never touch mThumbnails before it exists.
            mLayoutCreated = true;

            // Create layout.
            createLayout();
        }
    }

    /**
     * Creates a layout, given current widget width and height.
     */
    protected void createLayout() {
        // Sizes come from the laid-out view, so this must run after layout. Every derived
        // dimension below is in pixels.
        int width = getWidth();
        int height = getHeight();

        // Set highlight frame size.
        mHighlightFrame.setSize(width, height);

        // Calculate a padding relative to diagonal size.
        float padding = (float)(Math.sqrt(getWidth() * getHeight()) * WIDGET_PADDING);

        // Calculate the maximum thumbnail bitmap size.
        int maxHeight = (int)(height * THUMBNAIL_MAX_HEIGHT - padding);
        // Worked example for a 400 by 300 view: padding is sqrt(120000) * 0.037, about 12.8. That
        // gives maxHeight (int)(223.5 - 12.8) = 210 and maxWidth (int)(400 - 12.8) = 387.
        int maxWidth = (int)(width * THUMBNAIL_MAX_WIDTH - padding);

        // Calculate the minimum thumbnail bitmap size.
        int minHeight = (int)(height * THUMBNAIL_MIN_HEIGHT);
        // minWidth is derived from maxHeight, not from the width. In the example, minHeight is 150
        // and minWidth is 210 * 1 = 210, so composed thumbnails are at least as wide as the
        // tallest allowed height.
        int minWidth = (int)(maxHeight * THUMBNAIL_MIN_ASPECT);

        // Setup the bitmap composer with constraints.
        mThumbnailBitmapComposer.setMaxBitmapSize(maxWidth, maxHeight);
        mThumbnailBitmapComposer.setMinBitmapSize(minWidth, minHeight);

        // Create the loading bitmap.
        Resources resources = mWidget.getContext().getResources();
        mLoadingIcon = BitmapFactory.decodeResource(resources, R.drawable.icn_loading);
        // The loading composition and the background below are both built from the fixed arguments
        // 400 and 300, independent of the view size computed above. The icon is placed at 0.45
        // scale.
        mLoadingThumbnailBitmap = mThumbnailBitmapComposer.createIconComposition(
                mLoadingIcon, ThumbnailLoader.ICON_SIZE_PERCENTAGE,
                ThumbnailLoader.ICON_COMPOSITION_WIDTH, ThumbnailLoader.ICON_COMPOSITION_HEIGHT,
                null);
        // Every empty slot shares this bitmap, so it is marked persistent. setThumbnail skips
        // releasing persistent bitmaps, which keeps it out of the composer pool whenever a slot
        // stops showing it.
        mLoadingThumbnailBitmap.setBitmapPersistent(true);

        // Create the window background.
        Paint backgroundPaint = new Paint();
        // Alpha 0xbf draws the loading background at about three quarters opacity.
        backgroundPaint.setAlpha(0xbf);
        mLoadingBackground = mThumbnailBitmapComposer.createBackgroundComposition(
                ThumbnailLoader.ICON_COMPOSITION_WIDTH, ThumbnailLoader.ICON_COMPOSITION_HEIGHT,
                backgroundPaint).getBitmap();

        // Get scaled icon bounds, being used when drawing a rotating loading icon.
        Rect iconBounds = mThumbnailBitmapComposer.getScaledIconBounds(
                mLoadingIcon, ThumbnailLoader.ICON_SIZE_PERCENTAGE, mLoadingThumbnailBitmap);
        // The raw icon is replaced by a copy scaled to the bounds it has inside the loading
        // composition. This is the bitmap onDraw spins over mLoadingBackground.
        mLoadingIcon = Bitmap.createScaledBitmap(
                mLoadingIcon, iconBounds.width(), iconBounds.height(), true);

        // Create a container holding all other components.
        mContent = new Container(width, height);
        // The content container spans the whole view and is positioned at its center. The y
        // offsets set by the carousel task are therefore measured from the view center.
        mContent.setPosition(width * .5f, height * .5f);

        // Create a container holding the thumbnails.
        mThumbnails = new Container();
        // With child ordering on, each thumbnail's setOrder value decides how it is stacked
        // against its siblings, and the carousel task sets that value from depth.
        mThumbnails.setChildOrderingConsidered(true);
        mContent.addChild(mThumbnails);

        // For each item.
        for (int i = 0; i < NBR_ITEMS; i++) {

            // Create a thumbnail and add it to the container of thumbnails.
            final Thumbnail thumbnail = new Thumbnail();
            // Exactly NBR_ITEMS children are created. Child index i is the item index used by the
            // coupler, the loader, setThumbnail and the carousel task.
            mThumbnails.addChild(thumbnail);
        }

        // Reset all item data.
        clearAllItems();

        // Add the data coupler listener.
        mDataCoupler.addListener(new DataCoupler.Listener() {

            // The coupler reports which data index a slot now represents, and updateItemData
            // decides whether a new load is needed.
            public void onItemDataUpdated(
                    final int itemIndex,
                    final int previousDataIndex,
                    final int dataIndex) {

                // A data listener has indicated there is a data link.
                updateItemData(itemIndex, previousDataIndex, dataIndex);
            }

            // Inactive slots are only hidden; their bitmap and data index stay assigned.
            public void onItemInactive(final int itemIndex) {

                // Make inactive thumbnails invisible.
                mThumbnails.getChild(itemIndex).setVisible(false);
            }

            public void onItemActive(final int itemIndex) {

                // Make active thumbnails visible, for example if received a data index
                // link.
                mThumbnails.getChild(itemIndex).setVisible(true);
            }
        });

        // Add a task being updating all components for presentation.
        mScheduler.scheduleRunningTask(new Scheduler.Task() {

            // A full turn in radians; dividing it by NBR_ITEMS puts the four items a quarter turn
            // apart.
            protected static final float ARC_LENGTH = (float)(2 * Math.PI);
            protected static final float OFFSET = -8.742278e-08f;

            // Runs from mScheduler.update, which onDraw calls only while the view is focused and
            // loaded, and which onDefocus calls once after halting.
            public boolean onUpdate(final long dt) {

                // Get current position and velocity.
                float position = mTouchController.getPosition();
                // Velocity is used signed below: anti-aliasing is requested for order above 0.49
                // whenever the velocity is under 0.08, negative values included.
                float velocity = mTouchController.getVelocity();
                // The radius follows the current view height on every update. For example, 0.22 of
                // a 300-pixel height gives a vertical swing of plus or minus 66 pixels.
                float rad = getHeight() * CAROUSEL_RADIUS;

                // For each item.
                for (int i = 0; i < NBR_ITEMS; i++) {

                    // Get the thumbnail.
                    Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(i);

                    // Calculate its angle related to position.
                    float angle = (position - i + 2) * ARC_LENGTH / NBR_ITEMS + OFFSET;

                    // Make sure the angle remain between 0 and ~360 degrees.
                    angle %= ARC_LENGTH;

                    // Make sure the angle is not negative, by flipping it with 360 degrees,
                    // if needed.
                    if (angle < 0) {
                        // Example at position 0: item 0 gets an angle of about π, item 1 about π/2
                        // and item 2 about 0. For item 3 the raw value (0 - 3 + 2) * π/2 is
                        // negative, and adding the full turn here turns it into about 3π/2.
                        angle += ARC_LENGTH;
                    }

                    // Calculate the y-position.
                    float y = rad * (float)Math.sin(angle);
                    // The item near π sits on the center line, the one at π/2 at +rad and the one
                    // at 3π/2 at -rad. x stays 0, so the carousel turns vertically.
                    thumbnail.setPosition(0, y);

                    // Calculate a rotation angle.
                    float faceAngle = CAROUSEL_ITEM_ROTATION_ANGLE * (float)Math.sin(-2 * angle);
                    // The tilt is 45 * sin(-2 * angle). It is zero for the items at 0 and π and
                    // reaches ±45 degrees between them; for example, angle π/4 gives -45.
                    thumbnail.setRotation(faceAngle, 0, 0);

                    // Calculate a scaling ratio.
                    float order = .5f - (float)Math.cos(angle) * .5f;
                    // order runs from 0 at angle 0 to 1 at angle π, so scaling runs from 0.5 to 1.
                    // The item at π/2 has order 0.5 and scale 0.75.
                    thumbnail.setScaling(1f - CAROUSEL_SCALING + CAROUSEL_SCALING * order);

                    // Use the depth as drawing order.
                    thumbnail.setOrder(order);

                    // Calculate an alpha value.
                    int alpha = (int)(0xff * (order - (1f - CAROUSEL_ITEM_FADE_START))
                            * (1f / CAROUSEL_ITEM_FADE_LENGTH));

                    // Bind the alpha value between 0 and 0xff, inclusive boundaries.
                    if (alpha > 0xff) {
                        // The fade maps order 0.3 to alpha 0 and order 0.6 to alpha 255, since
                        // alpha is 255 * (order - 0.3) / 0.3. Order 1 gives 595 and is clamped
                        // here; order 0.5 gives 170.
                        alpha = 0xff;
                    } else if (alpha < 0) {
                        // Order below 0.3, such as the item at angle 0 with order 0, gives a
                        // negative alpha, which is clamped to fully transparent.
                        alpha = 0;
                    }

                    // Assign the alpha.
                    thumbnail.setAlpha(alpha);

                    // Tell the thumbnail if it should use anti-aliasing.
                    thumbnail.setFiltering(ANTI_ALIASING
                            && order > 1f - ANTI_ALIASING_DISTANCE_THRESHOLD
                            && velocity < ANTI_ALIASING_VELOCITY_THRESHOLD);
                }

                // Keep task running until view is destroyed.
                return true;
            }
        });

        // A cache saved by onDestroy is read once and removed from the properties. A later
        // onDestroy therefore stores the current cache instead of skipping the save.
        if (mWidget.hasProperty(PROPERTY_BITMAP_CACHE)) {
            Bitmap bitmapCache = mWidget.getProperties().getParcelable(PROPERTY_BITMAP_CACHE);
            mWidget.getProperties().remove(PROPERTY_BITMAP_CACHE);

            if (bitmapCache != null) {
                // The restored cache is scaled to the new view height with its aspect kept. A 320
                // by 200 cache in a 300-pixel-high view gives scale 1.5 and a 480 by 300 bitmap,
                // which onDraw then centers.
                float scale = (float)getHeight() / bitmapCache.getHeight();
                int scaledWidth = Math.round(bitmapCache.getWidth() * scale);
                int scaledHeight = Math.round(bitmapCache.getHeight() * scale);
                mBitmapCache = Bitmap.createScaledBitmap(
                        bitmapCache, scaledWidth, scaledHeight, true);
            }
        }
    }

    /**
     * Cleans up all items.
     */
    protected void clearAllItems() {
        // mThumbnails is null before createLayout, so a call made then clears nothing.
        int nbrItems = 0;
        if (mThumbnails != null) {
            nbrItems = mThumbnails.getNbrChildren();
        }
        for (int i = 0; i < nbrItems; i++) {
            clearItemData(i);
        }
    }

    /**
     * Clears thumbnail data at the supplied item index. This will display the loading icon.
     *
     * @param itemIndex The item index.
     */
    protected void clearItemData(final int itemIndex) {
        // DataCoupler.NO_DATA is the no-data index that updateItemData also tests for. The slot
        // shows the persistent loading bitmap and loses its ThumbnailInfo, so opening it does
        // nothing.
        setThumbnail(itemIndex, DataCoupler.NO_DATA, null, mLoadingThumbnailBitmap);
    }

    /**
     * Loads thumbnail data at the supplied item index, that previously had the supplied data
     * index. This may clear the item data while loading the new thumbnail.
     *
     * @param itemIndex The item index.
     * @param previousDataIndex The previous data index.
     * @param dataIndex The data index.
     */
    protected void updateItemData(final int itemIndex, final int previousDataIndex,
            final int dataIndex) {

        // If the data index should be unassigned.
        if (dataIndex == DataCoupler.NO_DATA) {

            // Clear thumbnail data at this item index.
            clearItemData(itemIndex);

        // If data index is not "no data available".
        } else {

            // If no thumbnails are available.
            int presentedDataIndex = dataIndex;
            // With an empty provider, every assigned slot is redirected to index -1, which loads
            // the camera icon below instead of a thumbnail.
            if (mNbrThumbnails == 0) {

                // Tell the item to use dummy icon data, since no media is available.
                presentedDataIndex = -1;
            }

            // If the currently presented data index differs from the new.
            final Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(itemIndex);
            ThumbnailBitmap thumbnailBitmap = thumbnail.getThumbnailBitmap();
            // A slot is reloaded when its data index changes or when it still shows the loading
            // bitmap. A repeated coupler update for the same index therefore retries a slot whose
            // earlier load never arrived, while a slot already showing a real bitmap for that
            // index is left alone.
            if (thumbnail.getDataIndex() != presentedDataIndex
                    || thumbnailBitmap == mLoadingThumbnailBitmap) {

                // Replace the graphical data at this item index with the loading icon.
                setThumbnail(itemIndex, presentedDataIndex, null, mLoadingThumbnailBitmap);

                // Cancel loading of the previous data index.
                mThumbnailLoader.cancelThumbnail(previousDataIndex);
                // The old index's request is cancelled and dropped from the upgrade list. The
                // loader listener would drop a late result anyway, because the slot's data index
                // no longer matches it.
                mFullThumbnailsLoading.remove(Integer.valueOf(previousDataIndex));

                // If the widget isn't loaded.
                int quality = ThumbnailLoader.ANY;
                // While not loaded (from onFocus until the reload list empties, a drag happens or
                // two seconds pass), each new slot is requested directly in quality 2 and tracked
                // in the reload list. Otherwise the request uses quality 0.
                if (!mLoaded) {

                    // Add to the list of thumbnails needing reloading, after unloaded, as these
                    // should be reloaded in full quality.
                    mThumbnailsNeedingReload.add(presentedDataIndex);
                    quality = ThumbnailLoader.FULL;
                }

                // If no media is available.
                if (presentedDataIndex == -1) {

                    // Load a generic no-media icon.
                    mThumbnailLoader.loadIcon(
                            itemIndex, presentedDataIndex, R.drawable.icn_camera, true);

                // If valid data index.
                } else {

                    // Load item data at this item index, saying the item data should be
                    // asynchronously loaded and then passed to the listener.
                    mThumbnailLoader.loadThumbnail(itemIndex, presentedDataIndex, quality, true);
                }
            }
        }
    }

    /**
     * Sets the thumbnail at the supplied item index and data index.
     *
     * @param itemIndex The item index.
     * @param dataIndex The data index.
     * @param thumbnail The thumbnail info, may be null.
     * @param thumbnailBitmap The thumbnail bitmap.
     */
    protected void setThumbnail(final int itemIndex, final int dataIndex,
            final ThumbnailInfo thumbnail, final ThumbnailBitmap thumbnailBitmap) {

        // If thumbnail bitmap is null.
        if (thumbnailBitmap == null) {
            // Every slot must hold a bitmap, because loadFullQualityThumbnails and the release
            // step below call methods on it without null checks.
            throw new IllegalArgumentException("Setting a null thumbnail bitmap is not allowed.");
        }

        // Get the thumbnail.
        Thumbnail item = (Thumbnail)mThumbnails.getChild(itemIndex);

        // If item needs updating.
        ThumbnailBitmap previousThumbnailBitmap = item.getThumbnailBitmap();
        // The outgoing bitmap goes back to the composer unless it is persistent. Because the
        // loading bitmap is persistent, swapping it out never frees it.
        if (previousThumbnailBitmap != null
                && !previousThumbnailBitmap.isBitmapPersistent()) {

            // Release it, meaning it can now be used again by the bitmap composer if needed.
            mThumbnailBitmapComposer.releaseBitmap(previousThumbnailBitmap.getBitmap());
        }

        // Assign item.
        item.setDataIndex(dataIndex);
        item.setThumbnailInfo(thumbnail);
        item.setThumbnailBitmap(thumbnailBitmap);

        // A low quality bitmap requires full quality loading later on.
        if (thumbnailBitmap.getQuality() == ThumbnailLoader.PREVIEW) {
            // Quality 1 marks a low-quality bitmap. Setting the flag lets the next periodic
            // updateFullQualityThumbnails call request quality 2 once scrolling is slow.
            mFullThumbnailsLoadingRequired = true;
        }

        // Make sure view will be invalidated.
        invalidate();
    }

    /**
     * Updates full quality thumbnail loading related to the current scrolling velocity. Full
     * quality thumbnails will be loaded when scrolling slowly.
     */
    protected void updateFullQualityThumbnails() {
        // Called from the focus task. At a speed of 0.03, full-quality loads start; at 0.1, any
        // running ones are cancelled. The 0.06 threshold is the same one that separates scrolling
        // from fast scrolling in updateUserInteraction.
        float velocity = mTouchController.getVelocity();
        if (Math.abs(velocity) < USER_INTERACTION_HIGH_THRESHOLD) {
            loadFullQualityThumbnails();
        } else {
            cancelFullQualityThumbnails();
        }
    }

    /**
     * Loads full quality version of thumbnails, only if thumbnails with low quality versions are
     * present.
     */
    protected void loadFullQualityThumbnails() {
        // The flag is cleared first, so one upgrade pass runs per request. setThumbnail with
        // another low-quality bitmap, or cancelFullQualityThumbnails, sets it again.
        if (mFullThumbnailsLoadingRequired) {
            mFullThumbnailsLoadingRequired = false;

            // Find the first item that should be loaded. Consider the selected item first.
            int selected = getSelected();
            // Slots are visited starting with the one holding the selected data index, so the
            // front thumbnail is upgraded first.
            int itemIndex = mDataCoupler.getItemIndex(selected);

            // Get current scrolling direction.
            int direction = mDataCoupler.getCurrentDirection();
            // Only the sign of the coupler's direction matters, and zero counts as forward.
            if (direction < 0) {
                direction = -1;
            } else {
                direction = 1;
            }

            // Go through all items.
            for (int i = 0; i < NBR_ITEMS; i++) {

                // Consider item index being fenced by the number of items.
                int wrappedItemIndex = itemIndex % NBR_ITEMS;
                // Java's % keeps the sign of the left operand, so -1 % 4 is -1; the correction
                // here turns it into slot 3.
                if (wrappedItemIndex < 0) {
                    wrappedItemIndex += NBR_ITEMS;
                }

                // Get the item.
                Thumbnail item = (Thumbnail)mThumbnails.getChild(wrappedItemIndex);

                // If this thumbnail requires reloading in full quality.
                int quality = item.getThumbnailBitmap().getQuality();
                if (quality == ThumbnailLoader.PREVIEW) {

                    // Reload this full quality thumbnail.
                    int dataIndex = item.getDataIndex();
                    // Indices added here are removed by the loader listener when a quality 2
                    // result arrives, or by cancelFullQualityThumbnails.
                    mFullThumbnailsLoading.add(dataIndex);
                    mThumbnailLoader.loadThumbnail(
                            wrappedItemIndex, dataIndex, ThumbnailLoader.FULL, true);
                }

                // Consider next item, alternating around the selected item.
                itemIndex += direction;
                // The step grows and flips sign every round. From selected slot s with direction
                // 1, the steps are +1, -2 and +3, visiting s, s+1, s-1, s+2. With direction -1 the
                // visits are s, s-1, s+1, s-2. All slots are taken modulo 4.
                direction = -((direction < 0 ? -1 : 1) + direction);
            }
        }
    }

    /**
     * Cancels full quality thumbnail loading currently loading thumbnails in full quality. Only the
     * loading will be cancelled, since they may still start loading in full quality when scrolling
     * slowly, etc.
     */
    protected void cancelFullQualityThumbnails() {
        // Removing from the end keeps the remaining positions valid as the list shrinks. The
        // required flag is set again so the same thumbnails are retried once scrolling slows; it
        // is left untouched when nothing was loading.
        if (!mFullThumbnailsLoading.isEmpty()) {
            for (int i = mFullThumbnailsLoading.size() - 1; i >= 0; i--) {
                mThumbnailLoader.cancelThumbnail(mFullThumbnailsLoading.get(i));
                mFullThumbnailsLoading.remove(i);
            }
            mFullThumbnailsLoadingRequired = true;
        }
    }

    /**
     * Updates the current user interaction.
     *
     * @param velocity The velocity.
     */
    protected void updateUserInteraction(final float velocity) {

        // If the speed, in either direction, is higher than the threshold.
        if (Math.abs(velocity) > USER_INTERACTION_HIGH_THRESHOLD) {

            // Tell that the user interaction is currently scrolling fast.
            notifyUserInteraction(2);

        // If the speed is higher than zero.
        } else if (Math.abs(velocity) > USER_INTERACTION_LOW_THRESHOLD) {

            // Tell that the user interaction is currently scrolling.
            notifyUserInteraction(1);

        // If velocity is zero.
        } else {

            // Tell that the user interaction is now unused.
            notifyUserInteraction(0);
        }
    }

    /**
     * Notifies listeners about a change in user interaction.
     *
     * @param userInteraction The new user interaction.
     */
    protected void notifyUserInteraction(final int userInteraction) {

        // If the user interaction is new.
        if (mUserInteraction != userInteraction) {
            // The value is stored before notifying, so listeners see it. It is 0 when idle, 1 when
            // scrolling and 2 when scrolling fast; onFocus sets -1 so that the first call always
            // goes through.
            mUserInteraction = userInteraction;

            // Get all user interaction listeners.
            synchronized (mUserInteractionListeners) {
                // The lock is the list itself, the same one used by add, remove and clear, so
                // other threads cannot change the list during the loop.
                int nbrUserInteractionListeners = mUserInteractionListeners.size();

                // Notify each listener.
                for (int i = 0; i < nbrUserInteractionListeners; i++) {
                    mUserInteractionListeners.get(i).onUserInteraction(userInteraction);
                }
            }
        }
    }

    /**
     * Updates all cache positions, being used by the preview cacher and/or creator.
     */
    protected void updateCachePositions() {

        // Get the current position.
        float position = mTouchController.getPosition();

        // Convert to an integer, rounding down.
        int cachePosition = (int)position;

        // If the position differs enough to update the cache.
        // The difference is taken in floats, since the initial Integer.MIN_VALUE would overflow.
        float delta = Math.abs((float) cachePosition - mCachePosition);
        // Cache start indices move only in jumps of more than ten items. From a cache position of
        // 3, position 14.7 truncates to 14, giving delta 11, so the creator and cacher restart at
        // 14. Position 13.9 changes nothing.
        if (delta > CACHE_UPDATING_THRESHOLD_ITEMS) {

            // Assign the new cache position.
            mCachePosition = cachePosition;

            // Update the cache positions.
            if (mCreator != null) {
                // Both helpers are null until the first registerTasks, hence the checks.
                mCreator.setStartIndex(mCachePosition, false);
            }
            if (mCacher != null) {
                mCacher.setStartIndex(mCachePosition, false);
            }
        }
    }

    /**
     * Registers all tasks, being used to communicate with the content provider and thumbnail
     * cache.
     */
    protected void registerTasks() {
        // Runs on every onFocus and builds a fresh provider, loader, caches, creator and cacher
        // each time. unregisterTasks stops them again on defocus.
        Context context = mWidget.getContext();

        // Instantiate the thumbnail info cursor provider.
        mProvider = new ThumbnailInfoCursorProvider(context);
        mProvider.addListener(new ThumbnailInfoListener());
        mProvider.refresh();

        // Instantiate the thumbnail loader.
        mThumbnailLoader = new ThumbnailLoader(context, mMainWorker);
        // The loader reads ThumbnailInfo through the provider and composes bitmaps with the shared
        // composer. It is given the broken-image drawable as its failed resource and the video
        // icon as its video icon resource.
        mThumbnailLoader.setProvider(mProvider);
        mThumbnailLoader.setThumbnailBitmapComposer(mThumbnailBitmapComposer);
        mThumbnailLoader.setFailedResource(R.drawable.icn_image_broken);
        mThumbnailLoader.setVideoIconResource(R.drawable.icn_video);
        mThumbnailLoader.addListener(new ThumbnailLoaderListener());

        // Setup and attach caches.
        ThumbnailPreviewFileCache previewFileCache = new ThumbnailPreviewFileCache(context);
        previewFileCache.setPreviewSize(THUMBNAIL_PREVIEW_PIXELS);
        previewFileCache.setPreviewQuality(THUMBNAIL_PREVIEW_QUALITY);
        ThumbnailPreviewMemoryCache previewMemoryCache
                = new ThumbnailPreviewMemoryCache(PREVIEW_CACHE_SIZE);
        // These file and memory caches are the same instances handed to the creator and cacher
        // below, so the loader reads the previews those helpers store.
        mThumbnailLoader.setFileCache(previewFileCache);
        mThumbnailLoader.setMemoryCache(previewMemoryCache);

        // Instantiate the thumbnail preview creator.
        mCreator = new ThumbnailPreviewCreator(context, mProvider,
                previewFileCache, 10);
        mCreator.refresh();
        // The creator listens both to the provider and to user interaction, so it also receives
        // the 0, 1 and 2 states sent by notifyUserInteraction.
        mProvider.addListener(mCreator);
        addUserInteractionListener(mCreator);

        // Instantiate the thumbnail preview cacher, using one priority less than that
        // being used by the thumbnail preview creator.
        mCacher = new ThumbnailPreviewCacher(mProvider, previewFileCache,
                previewMemoryCache, 9);
        // The cacher runs at priority 9, one below the creator's 10, and listens to the provider
        // but not to user interaction.
        mCacher.refresh();
        mProvider.addListener(mCacher);

        // Register the media broadcast receiver.
        mBroadcastReceiver.register(mWidget.getContext());
    }

    /**
     * Unregisters all tasks. This will stop all workers and clear all loaded data.
     */
    protected void unregisterTasks() {
        // Listeners are cleared first so that no more interaction notices reach the creator being
        // stopped. This also drops any listener added from outside.
        clearUserInteractionListeners();

        // Each producer is blocked before its listeners are cleared or it is stopped. The loader
        // cancels all outstanding requests before cleanup, and the cacher is also cleared.
        mProvider.block();
        mProvider.clearListeners();
        mProvider.stop();
        mThumbnailLoader.cancelAllThumbnails();
        mThumbnailLoader.clearListeners();
        mThumbnailLoader.cleanup();
        mCreator.block();
        mCreator.stop();
        mCacher.block();
        mCacher.clear();
        mCacher.stop();

        // Unregister the media broadcast receiver.
        mBroadcastReceiver.unregister(mWidget.getContext());
    }

    /**
     * Gets the currently highlighted or selected item.
     *
     * @return The selected data index.
     */
    protected int getSelected() {

        // Get the highlighted item by rounding the position.
        return Math.round(mTouchController.getPosition());
    }

    /**
     * Builds a bitmap representing the view.
     *
     * @param recycledBitmapCache A recycled bitmap cache to save memory.
     * @return The bitmap cache, with dimensions matching the view size.
     */
    protected Bitmap buildBitmapCache(final Bitmap recycledBitmapCache) {
        // Clearing the loading icon and background here permanently disables onDraw's
        // spinning-icon branch, since only createLayout sets them. Without a cache, onDraw then
        // falls through to the static loading thumbnail.
        Bitmap bitmapCache = null;
        mLoadingIcon = null;
        mLoadingBackground = null;

        // Get the view size.
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // If the view is loaded.
        if (viewWidth != 0 && viewHeight != 0) {

            // If a recycled bitmap matching the view size is available.
            bitmapCache = recycledBitmapCache;
            // A passed bitmap is reused only when its size matches exactly. Otherwise a new
            // ARGB_8888 bitmap is allocated and the passed one is left as it is.
            if (bitmapCache != null && bitmapCache.getWidth() == viewWidth
                    && bitmapCache.getHeight() == viewHeight) {

                // Erase the previous cache.
                bitmapCache.eraseColor(0);

            // If no reusable bitmap is available.
            } else {

                // Create a bitmap matching the view size.
                bitmapCache = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            }

            // Draw the view into the bitmap.
            Canvas canvas = new Canvas(bitmapCache);
            // Draws the containers as they currently stand without running the scheduler, so
            // callers that need the latest positions must update first, as onDefocus does.
            mContent.draw(canvas);
        }
        return bitmapCache;
    }

    /**
     * Handles {@link GestureDetector} events.
     */
    protected class GestureHandler implements GestureDetector.GestureListener {

        /**
         * Tells whether the previous movement was strong enough to treat this click as a
         * "touch-to-stop".
         */
        protected boolean mTouchedToStop;

        /**
         * Handles gesture detector drag events.
         *
         * @param dx The horizontal drag distance.
         * @param dy The vertical drag distance.
         */
        public void onDrag(final float dx, final float dy) {

            // Move and tell the touch controller about this drag.
            mTouchController.onDrag(dx, dy);

            // Tell that the content is loaded.
            mLoaded = true;
        }

        /**
         * Handles gesture detector fling events.
         *
         * @param vx The horizontal velocity.
         * @param vy The vertical velocity.
         */
        public void onFling(final float vx, final float vy) {

            // Tell the touch controller about this fling.
            mTouchController.onFling(vx, vy);
        }

        /**
         * Handles gesture detector click events.
         *
         * @param x The clicked x-position, in pixels.
         * @param y The clicked y-position, in pixels.
         */
        public void onClick(final float x, final float y) {

            // If the movement is strong enough to treat the click as a "touch-to-stop".
            if (mTouchedToStop) {

                // Snap to the closest item that can be considered clicked.
                mTouchController.snapToClosest();

            } else {

                // Get the selected position.
                int selected = getSelected();

                // Find which item that controlled the click by converting with the current
                // position.
                int itemIndex = mDataCoupler.getItemIndex(selected);

                // Get the clicked thumbnail.
                Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(itemIndex);

                // If the x-click position is within the thumbnail bounds.
                if (Math.abs(x - getWidth() * .5f) < thumbnail.getWidth() * .5f) {

                    // Open the thumbnail in its host application.
                    openSelectedThumbnail();
                }

                // Snap to the closest position that can be considered clicked.
                mTouchController.snapToClosest();
            }
        }

        /**
         * Handles gesture detector long press events.
         *
         * @param x The clicked x-position, in pixels.
         * @param y The clicked y-position, in pixels.
         * @return The return value.
         */
        public boolean onLongPress(final float x, final float y) {
            // Long presses are never consumed.
            return false;
        }

        /**
         * Handles gesture detector press events.
         *
         * @param x The clicked x-position, in pixels.
         * @param y The clicked y-position, in pixels.
         */
        public void onPress(final float x, final float y) {

            // Save whether the presently flying thumbnails are moving fast enough to
            // consider this as a touch-to-stop.
            mTouchedToStop = Math.abs(mTouchController.getVelocity()) > CLICK_VELOCITY_TOLERANCE;

            // Touch the touch controller.
            mTouchController.onPress(x, y);
        }

        /**
         * Handles gesture detector release events.
         */
        public void onRelease() {

            // Release the touch controller.
            mTouchController.onRelease();
        }
    }

    /**
     * Opens the selected thumbnail.
     *
     * Note: The host application failing to start should be handled, since the thumbnail
     * information might not have been updated yet.
     */
    protected void openSelectedThumbnail() {

        // Find which item that controlled the click by converting with the current position.
        int selected = getSelected();
        // This is the same selected-slot lookup GestureHandler.onClick uses, so Enter and a touch
        // open the same thumbnail.
        int itemIndex = mDataCoupler.getItemIndex(selected);

        // Get the clicked thumbnail.
        final Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(itemIndex);

        // If thumbnail is valid.
        ThumbnailInfo thumbnailInfo = thumbnail.getThumbnailInfo();
        // Slots still showing the loading bitmap have null info, so nothing opens and no cache is
        // built. The order below matters: the temporary cache is drawn before the lighting filter,
        // keeping the normal look. mBitmapCache is then redrawn with the thumbnail lit as pushed.
        // onStart later swaps the temporary cache in and recycles the lit one.
        if (thumbnailInfo != null) {

            // Create a temporary bitmap cache.
            mTempBitmapCache = buildBitmapCache(mTempBitmapCache);

            // Set highlighting.
            thumbnail.getPaint().setColorFilter(mLighting);

            // Create an additional bitmap cache, using the previous cache.
            mBitmapCache = buildBitmapCache(mBitmapCache);

            // Get thumbnail data and mime type.
            Intent intent;
            // dataId is appended to the external content URI for videos and images; the camera
            // action does not use it.
            long dataId = thumbnailInfo.getDataId();

            // If the thumbnail is of action type.
            if (thumbnailInfo instanceof ActionThumbnailInfo) {

                // Start the photo camera.
                intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);

            // If thumb nail is of video type.
            } else if (thumbnailInfo instanceof VideoThumbnailInfo) {
                String mimeType = ((VideoThumbnailInfo)thumbnailInfo).getMimeType();

                // If the mime type needs the dedicated player.
                String action;
                // One mime type is sent to a dedicated player action. Every other video uses
                // ACTION_VIEW with the video URI and its mime type.
                if ("video/vnd.sony.mnv".equals(mimeType)) {

                    // Set appropriate action.
                    action = "com.sonyericsson.solsplayer.intent.action.PLAY_LOCAL";

                } else {

                    // Set normal view.
                    action = Intent.ACTION_VIEW;
                }

                // Start video.
                intent = new Intent(action);
                intent.setDataAndType(Uri.withAppendedPath(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        Long.toString(dataId)), mimeType);

            // If the thumbnail is of image type.
            } else {

                // View image.
                intent = new Intent(Intent.ACTION_VIEW);
                // Images get ACTION_VIEW with a data URI only, without an explicit mime type.
                intent.setData(Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        Long.toString(dataId)));

            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            final Intent finalIntent = intent;
            // Starting the activity is posted to the view's message queue, so it runs after the
            // current event handling returns. By then both caches above have been built.
            post(new Runnable() {

                public void run() {
                    // A RuntimeException, such as no activity handling the intent, only removes
                    // the lighting filter. mBitmapCache and mTempBitmapCache stay as built.
                    try {

                        // Start the host application.
                        mWidget.getActivity().startActivity(finalIntent);
                    } catch (RuntimeException e) {

                        // The host application could not be started, so clean up.
                        thumbnail.getPaint().setColorFilter(null);
                    }
                }
            });
        }
    }

    /**
     * Handles {@link ThumbnailInfoCursorProvider} events.
     */
    protected class ThumbnailInfoListener implements
            ThumbnailInfoCursorProvider.Listener {

        /**
         * Resets to one input slot and touch bounds of 0 to 0. With mNbrThumbnails at 0,
         * updateItemData shows the no-media icon in that slot.
         */
        public void onDataUnavailable() {

            // Assign the number of thumbnails.
            mNbrThumbnails = 0;

            // Tell the touch controller data is not currently available, adjusting the bounds.
            mDataCoupler.setInputDataRange(0, 1);
            mTouchController.setBounds(0, 0);
        }

        /**
         * dataCount is not used; the count is read back from the provider instead.
         */
        public void onDataUpdated(final int dataCount, final boolean fullUpdate) {
            // The old count is captured before being overwritten, so that new media can be
            // detected below.
            int prevNbrThumbnails = mNbrThumbnails;

            // Assign the number of thumbnails.
            mNbrThumbnails = mProvider.getCount();

            // If no data is available.
            if (mNbrThumbnails == 0) {

                // Do what's needed when data is not available.
                onDataUnavailable();

            // If data is available.
            } else {

                // If the provider told that all data should be reloaded.
                if (fullUpdate) {

                    // Reset all items, since they may contain non-valid media.
                    clearAllItems();
                }

                // Tell the data coupler and the touch controller that new data is available.
                mDataCoupler.setInputDataRange(0, mNbrThumbnails);
                // With 12 thumbnails the coupler takes data range 0 to 12 and the position is
                // bounded to 0 through 11.
                mTouchController.setBounds(0, mNbrThumbnails - 1);

                // If this is when checking for new photos.
                if (mCheckForNewPhoto) {
                    // Only the first update after each onFocus restores saved state; later updates
                    // only adjust the ranges.
                    mCheckForNewPhoto = false;

                    // If there's a previous number of thumbnails widget property.
                    if (mWidget.hasProperty(PROPERTY_PREV_NBR_THUMBNAILS)) {

                        // Restore the previous number of thumbnails.
                        prevNbrThumbnails = mWidget.getProperties()
                                .getInt(PROPERTY_PREV_NBR_THUMBNAILS);
                        // A count saved by onDestroy replaces the in-memory one, so new media is
                        // detected across a destroy and recreate cycle.
                        mWidget.getProperties().remove(PROPERTY_PREV_NBR_THUMBNAILS);
                    }

                    // If there's a previous position widget property.
                    if (mWidget.hasProperty(PROPERTY_POSITION)) {

                        // If no new thumbnails exist.
                        if (mNbrThumbnails <= prevNbrThumbnails) {

                            // Restore this position.
                            float position = mWidget.getProperties().getFloat(PROPERTY_POSITION);
                            // Example: a saved count of 10 with 10 now restores the saved
                            // position. A saved count of 10 with 12 now skips it, and the branch
                            // below moves to 0 instead.
                            mTouchController.moveTo(position);
                        }

                        // Remove this property.
                        mWidget.getProperties().remove(PROPERTY_POSITION);
                    }

                    // If new content is available.
                    if (mNbrThumbnails > prevNbrThumbnails) {

                        // Move to the newly captured photo.
                        mTouchController.moveTo(0);
                    }
                }
            }
        }

        /**
         * Blocked and invalid data need no reaction here.
         */
        public void onDataBlocked() {
        }

        public void onDataInvalid() {
        }
    }

    /**
     * Handles {@link MediaBroadcastReceiver} events.
     */
    protected class MediaBroadcastListener implements MediaBroadcastReceiver.Listener {

        public void onMediaBroadcast(final Context context, final Intent intent) {
            // Both scanner start and scanner finish trigger a provider refresh; any other action
            // is ignored.
            String action = intent.getAction();

            // If media storage scanning has started.
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {

                // Refresh the thumbnail info provider.
                mProvider.refresh();

            // If media storage scanning has finished.
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

                // Refresh the thumbnail info provider.
                mProvider.refresh();
            }
        }
    }

    /**
     * Handles {@link ThumbnailLoader} events.
     */
    protected class ThumbnailLoaderListener implements ThumbnailLoader.Listener {

        public void onThumbnailLoaded(final int itemIndex, final int dataIndex,
                final ThumbnailInfo thumbnailInfo, final ThumbnailBitmap bitmap,
                final boolean composed) {
            // The lock pairs with onFocus and onDefocus, so results are applied only while
            // focused; anything arriving while unfocused is ignored.
            synchronized (mFocusLock) {

                // If focused.
                if (mFocused) {

                    // If the item still presents the same thumbnail data.
                    Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(itemIndex);
                    // A result for a slot that has since moved to another data index is released
                    // to the composer. A non-composed result is shown only when the slot has no
                    // ThumbnailInfo yet, so it never replaces a real thumbnail.
                    if (dataIndex == thumbnail.getDataIndex()) {

                        // If composed thumbnail bitmap is valid.
                        if (composed) {

                            // Set the new thumbnail.
                            setThumbnail(itemIndex, dataIndex, thumbnailInfo, bitmap);

                        // If no thumbnail exists.
                        } else if (thumbnail.getThumbnailInfo() == null) {

                            // Set the new thumbnail.
                            setThumbnail(itemIndex, dataIndex, thumbnailInfo, bitmap);

                        // If an old thumbnail does exist, making sure not to replace
                        // a valid thumbnail with a icon.
                        } else {

                            // Release the thumbnail bitmap.
                            mThumbnailBitmapComposer.releaseBitmap(bitmap.getBitmap());
                        }

                    // If the item no longer shows the relevant thumbnail data.
                    } else {

                        // Release the thumbnail bitmap.
                        mThumbnailBitmapComposer.releaseBitmap(bitmap.getBitmap());
                    }

                    // If the widget isn't loaded.
                    if (!mLoaded) {

                        // Remove this thumbnail from the list of not-yet-loaded thumbnails.
                        mThumbnailsNeedingReload.remove(Integer.valueOf(dataIndex));

                        // If all new loaded thumbnails have loaded.
                        if (mThumbnailsNeedingReload.isEmpty()) {

                            // Tell that the widget is loaded.
                            mLoaded = true;

                            // Make sure to scroll nicely.
                            mTouchController.snapToClosest();
                        }
                    }

                    // If full thumbnail was loaded.
                    if (bitmap.getQuality() == ThumbnailLoader.FULL) {

                        // Remove this thumbnail from the list of currently loading thumbnails.
                        mFullThumbnailsLoading.remove(Integer.valueOf(dataIndex));
                    }
                }
            }
        }
    }

    /**
     * Handles {@link #mHighlightFrame} controlling events.
     */
    protected class HighlightController implements View.OnFocusChangeListener, View.OnKeyListener {

        /**
         * The frame is drawn only from onDraw, so a redraw is requested after its visibility
         * changes.
         */
        public void onFocusChange(final View v, final boolean hasFocus) {

            // If highlight frame is valid.
            if (mHighlightFrame != null) {

                // Assign new visibility.
                mHighlightFrame.setVisible(hasFocus);

                // Invalidate the new state.
                postInvalidate();
            }
        }

        /**
         * Only key-down of Enter or D-pad center is consumed, and only while the frame is visible,
         * that is, while the view has focus. The matching key-up falls through unconsumed.
         */
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            boolean consumed = false;

            // If highlight frame is visible and pressed key indicates selection.
            if (mHighlightFrame != null && mHighlightFrame.isVisible()
                    && (keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    // Open the selected thumbnail.
                    openSelectedThumbnail();
                    consumed = true;
                }
            }
            return consumed;
        }
    }

    /**
     * While unfocused, touches get the default View handling, so no drag, fling or click reaches
     * the carousel.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean handled;

        // If the widget is focused.
        if (mFocused) {

            // Forward the event to the gesture detector.
            handled = mGestureDetector.onTouchEvent(event);

        // If the widget is not focused.
        } else {

            // Let the super-class implementation take care of this.
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * Four cases apply in priority order: the live carousel when focused and loaded, else the
     * cache bitmap, else the spinning icon until buildBitmapCache first runs, else the static
     * loading thumbnail. The scheduler advances only in the live case, and controller callbacks
     * invalidate to keep frames coming.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // If focused.
        if (mFocused && mLoaded) {

            // Update all components.
            mScheduler.update();

            // Draw all components.
            mContent.draw(canvas);

        // If there's a cached bitmap.
        } else if (mBitmapCache != null) {

            // Calculate drawing position.
            float cacheX = (viewWidth - mBitmapCache.getWidth()) * .5f;
            // Centering uses the cache's own size, so a restored cache whose width differs from
            // the view's is offset equally on both sides.
            float cacheY = (viewHeight - mBitmapCache.getHeight()) * .5f;

            // Draw the cached bitmap.
            canvas.drawBitmap(mBitmapCache, cacheX, cacheY, null);

        // If there's a loading icon.
        } else if (mLoadingIcon != null) {

            // Calculate drawing position.
            float iconCenterX = mLoadingIcon.getWidth() * .5f;
            float iconCenterY = mLoadingIcon.getHeight() * .5f;
            float iconX = viewWidth * .5f - iconCenterX;
            // Example: a 40 by 40 icon in a 400 by 300 view has its center at 20,20 and its
            // top-left corner at 180,130. The matrix moves the icon center to the origin, rotates
            // it, then moves it to 200,150.
            float iconY = viewHeight * .5f - iconCenterY;

            // Flip center to zero.
            mMatrix.setTranslate(-iconCenterX, -iconCenterY);

            // Apply rotation.
            mMatrix.postRotate(Scheduler.now() * .3f);

            // Flip and move center back again.
            mMatrix.postTranslate(iconX + iconCenterX, iconY + iconCenterY);

            // Calculate drawing position.
            float backgroundX = (viewWidth - mLoadingBackground.getWidth()) * .5f;
            float backgroundY = (viewHeight - mLoadingBackground.getHeight()) * .5f;

            // Draw the background and the icon.
            canvas.drawBitmap(mLoadingBackground, backgroundX, backgroundY, null);
            // The angle is Scheduler.now() * 0.3, so it depends on the clock, not on the frame
            // count. 1000 / 12 is integer division, so a redraw is requested every 83
            // milliseconds.
            canvas.drawBitmap(mLoadingIcon, mMatrix, mPaint);

            // Continuously invalidate the views for animation, asking for a maximum of 12
            // frames per second.
            postInvalidateDelayed(1000 / 12);

        // Otherwise draw the loading thumbnail.
        } else {

            // Calculate drawing position.
            float thumbnailX = (viewWidth - mLoadingThumbnailBitmap.getFullWidth()) * .5f;
            float thumbnailY = (viewHeight - mLoadingThumbnailBitmap.getFullHeight()) * .5f;

            // Draw the loading thumbnail.
            canvas.drawBitmap(mLoadingThumbnailBitmap.getBitmap(), thumbnailX, thumbnailY, null);
        }

        // Draw the highlight frame.
        mHighlightFrame.draw(canvas, viewWidth * .5f, viewHeight * .5f);
    }

    /**
     * Should be called manually to start the widget.
     *
     * This lifecycle event is called when the widget is ready to be used.
     */
    public void onStart() {
        // Removes the pushed lighting left by openSelectedThumbnail. This is skipped before
        // layout, because the children do not exist yet.
        if (mLayoutCreated) {

            // Remove any filtering.
            for (int i = 0; i < NBR_ITEMS; i++) {
                Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(i);
                thumbnail.getPaint().setColorFilter(null);
            }
        }

        // Check if this is when returning from an opened thumbnail.
        Bitmap bitmapCache = mBitmapCache;
        // A temporary cache exists only after openSelectedThumbnail and shows the carousel unlit.
        // It becomes the cache, and the lit one is recycled.
        if (mTempBitmapCache != null) {

            // Assign the new cache.
            mBitmapCache = mTempBitmapCache;
            mTempBitmapCache = null;

            // Recycle the old cache.
            bitmapCache.recycle();
        }
    }

    /**
     * Should be called manually to resume the widget.
     *
     * This lifecycle event is called when the widget becomes visible on screen.
     */
    public void onResume() {

    }

    /**
     * Should be called manually to focus the widget.
     *
     * This lifecycle event is called when the widget can be focused. Reacting on touch events
     * should be possible when focused. All kind of work is started when focused.
     */
    public void onFocus() {

        // Check for loading and registering a new photo.
        mCheckForNewPhoto = true;

        // Force posting a first notification.
        mUserInteraction = -1;

        // Set focused state.
        mThumbnailsNeedingReload.clear();
        // Both lists start empty on every focus, because unregisterTasks cancelled all loads from
        // the previous focus.
        mFullThumbnailsLoading.clear();
        // mFocused is written under mFocusLock because the loader listener reads it under the same
        // lock.
        synchronized (mFocusLock) {
            mFocused = true;
        }

        // Indicate that the widget is not necessarily loaded.
        mLoaded = false;

        // Invoke tasks that should be running when focused.
        registerTasks();

        // The periodic task drives quality upgrades, interaction notices and cache positions while
        // focused. It also ends the loading state after two seconds even if some full-quality
        // loads never return. onDefocus removes it through unscheduleAllDelayedTasks.
        mScheduler.scheduleDelayedTask(new Scheduler.Task() {

            // The deadline is fixed when the task is created, 2000 Scheduler.now() units after
            // focusing.
            private final long mForceLoadedTime = Scheduler.now() + 2000;

            public boolean onUpdate(final long dt) {

                // Periodically update full quality thumbnail loading.
                updateFullQualityThumbnails();

                // Update the current user interaction.
                updateUserInteraction(mTouchController.getVelocity());

                // Update the cache positions in the background.
                updateCachePositions();

                // Enable scrolling after two seconds.
                if (!mLoaded && Scheduler.now() > mForceLoadedTime) {
                    mLoaded = true;
                    // Snapping settles a position left between items, as the loader listener also
                    // does when the reload list empties.
                    mTouchController.snapToClosest();
                }
                return true;
            }
        }, 250);
        // While not yet loaded, onDraw shows the cache or a loading image and does not advance the
        // scheduler.
        invalidate();
    }

    /**
     * Should be called manually to defocus the widget.
     *
     * This lifecycle event is called when the widget shouldn't be focused anymore.
     */
    public void onDefocus() {

        // If the layout is created.
        if (mLayoutCreated) {

            // Cancel all view presses.
            dispatchTouchEvent(MotionEvent.obtain(
                    0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));

            // Cancel all delayed tasks.
            mScheduler.unscheduleAllDelayedTasks();

            // Halt the current movement.
            mTouchController.halt();
            // The synthetic cancel ends any gesture the detector still holds. Halting and then
            // updating once applies the resting position, so the cache captures the carousel where
            // it stopped. The cache must be built before clearAllItems below, which puts the
            // loading bitmap in every slot.
            mScheduler.update();

            // If content is loaded.
            if (mLoaded) {

                // Rebuild the bitmap cache.
                mBitmapCache = buildBitmapCache(mBitmapCache);
            }
        }

        // Clear focused state.
        synchronized (mFocusLock) {
            // mFocused is cleared before unregistering, so a loader result racing with shutdown is
            // dropped by the listener rather than written into slots being cleared.
            mFocused = false;
        }

        // Clear registered tasks to save resources.
        unregisterTasks();

        // Reset all items, since they may contain non-valid media.
        clearAllItems();

        // Clean up the bitmap composer.
        mThumbnailBitmapComposer.cleanup();

        // Clear the bitmap pool, to free a maximum amount of memory.
        mThumbnailBitmapComposer.clearBitmapPool();
    }

    /**
     * Should be called manually to pause the widget.
     *
     * This lifecycle event is called when the widget stops being visible on screen.
     */
    public void onPause() {

    }

    /**
     * Should be called manually to stop the widget.
     *
     * This lifecycle event is called when the widget stops being able to be visible on screen.
     */
    public void onStop() {

    }

    /**
     * Should be called manually to destroy the widget.
     *
     * The position, bitmap cache and number of thumbnails are saved as widget properties, unless
     * already present.
     */
    public void onDestroy() {

        // Close the main worker thread.
        mMainWorker.close();

        // If no position has been saved.
        if (!mWidget.hasProperty(PROPERTY_POSITION)) {

            // Save the new position.
            mWidget.getProperties().putFloat(PROPERTY_POSITION, mTouchController.getPosition());
        }

        // If the bitmap cache hasn't been saved before.
        if (!mWidget.hasProperty(PROPERTY_BITMAP_CACHE)) {

            // Save a reference to the bitmap cache, since widget is about to be destroyed.
            mWidget.getProperties().putParcelable(PROPERTY_BITMAP_CACHE, mBitmapCache);
        }

        // If no number of thumbnails has been saved.
        if (!mWidget.hasProperty(PROPERTY_PREV_NBR_THUMBNAILS)) {

            // Save the new previous number of thumbnails.
            mWidget.getProperties().putInt(PROPERTY_PREV_NBR_THUMBNAILS, mNbrThumbnails);
        }
    }

    /**
     * Should be called manually to remove the widget.
     *
     * This lifecycle event is called when the user is about to delete the widget.
     */
    public void onRemove() {

        // Close the provider.
        if (mProvider != null) {
            // onDefocus only stops these helpers, whereas removal closes them. Each one is null if
            // the widget was never focused.
            mProvider.close();
        }

        // Close the creator.
        if (mCreator != null) {
            mCreator.close();
        }

        // Close the cacher.
        if (mCacher != null) {
            mCacher.close();
        }

        // Close the cleanup worker if needed.
        synchronized (WidgetView.class) {
            // sCleanupWorker is static and shared by all instances. It is closed under the class
            // lock and set to null, so a second removal does not close it again.
            if (sCleanupWorker != null) {
                sCleanupWorker.close();
            }
            sCleanupWorker = null;
        }
    }

    /**
     * Adds a new user interaction listener.
     *
     * @param listener The listener.
     */
    public void addUserInteractionListener(final UserInteractionListener listener) {
        // Add, remove and clear all lock on the list, matching notifyUserInteraction.
        synchronized (mUserInteractionListeners) {
            mUserInteractionListeners.add(listener);
        }
    }

    /**
     * Removes a user interaction listener.
     *
     * @param listener The listener.
     */
    public void removeUserInteractionListener(final UserInteractionListener listener) {
        synchronized (mUserInteractionListeners) {
            mUserInteractionListeners.remove(listener);
        }
    }

    /**
     * Removes all user interaction listeners.
     */
    public void clearUserInteractionListeners() {
        synchronized (mUserInteractionListeners) {
            mUserInteractionListeners.clear();
        }
    }
}
