/*
 * Turns vertical drags into a fractional scroll position over the adapter's photos, where position
 * i centers item i, and animates that position through flick and snap phases. onTouchEvent records
 * the drag; on release it starts a decelerating flick, snaps to the nearest whole index, or clicks
 * the centered photo. onDraw renders at the current position and then advances the active flick or
 * snap. Because setPosition requests another redraw, animation continues only as long as frames
 * keep coming. The position may overshoot either end by a bounded amount, and the overshoot is
 * drawn compressed. Changes between idle and active are sent to inactivity listeners.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.sonyericsson.icanvas.ICanvas;
import com.sonyericsson.icanvas.IViewerView;
import com.sonyericsson.icanvas.Picture;

import java.util.ArrayList;

/**
 * Widget's main view class.
 */
public class PhotoViewer implements DataChangeListener {
    private static final String TAG = "PhotoViewer";
    private static final boolean LOG_SNAP = false;
    private static final boolean LOG_FLICK = false;
    private static final boolean LOG_RENDER_TIME = false;

    /**
     * Scales the VelocityTracker's y velocity on release, before it is converted into the position
     * units used by the flick math.
     */
    private static final float VELOCITY_TRACKER_RATIO = 18.0f / 24.0f;

    /**
     * onDraw advances FLICK, FLICK_OUTSIDE and SNAP. FLICK_OUTSIDE marks a flick that has crossed
     * an end and has been rebased once.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_TOUCH = 1;
    private static final int STATE_FLICK = 2;
    private static final int STATE_FLICK_OUTSIDE = 3;
    private static final int STATE_SNAP = 4;

    /**
     * Set by setPosition. A negative value means the position is past the top and a positive one
     * past the bottom; magnitude 2 means it was clamped at the overshoot limit. Callers compare
     * against REGION_INSIDE by sign only.
     */
    private static final int REGION_INSIDE = 0;
    private static final int REGION_ABOVE = -1;
    private static final int REGION_BELOW = 1;
    private static final int REGION_TOP = -2;
    private static final int REGION_BOTTOM = 2;

    private PhotoRenderer mRenderer;
    private int mState = STATE_IDLE;

    /**
     * Ranges from top - 3.3 to bottom + 4.4, because setPosition clamps to those limits.
     */
    private float mPosition = 0;
    private int mRegion;

    /**
     * Becomes true only once a drag exceeds 2% of the view height; until then a release counts as
     * a tap.
     */
    private boolean mScrolling;
    private long mSpeedCalcLastTime;
    private float mSpeedCalcLastPos;

    /**
     * mStartVelocity is used by the flick formulas as position units per millisecond.
     */
    private float mStartY;
    private float mStartPos;
    private float mStartVelocity;

    private VelocityTracker mVelocityTracker;

    private float mFlickStartPos;
    private long mFlickStartTime;
    private int mFlickDuration;

    /**
     * mSnapTime holds the snap duration in milliseconds.
     */
    private long mSnapStart;
    private int mSnapTarget;
    private float mSnapSource;
    private float mSnapTime;
    /**
     * True when a touch-down caught a flick still moving faster than 0.0012 per ms, so the next
     * tap snaps instead of clicking.
     */
    private boolean mFlingStopped;

    private ThumbnailPhotoAdapter mPhotoAdapter;
    private PhotoClickListener mOnClickListener;
    /**
     * Photo count last seen by refreshPhotoCount, used to detect photos being added or removed.
     */
    private int mSavedNbrPhotos;
    private MicroThumbCreator mMicroThumbCreator;
    private MicroThumbCacher mMicroThumbCacher;
    private LargeThumbLoader mLargeThumbLoader;

    private boolean mUsesOpenGL;
    private ArrayList<InactivityListener> mInactivityListeners;
    /**
     * Starts true so the first inactivityStop notifies listeners. Listeners are only notified when
     * this flag flips.
     */
    private boolean mUserInactive;
    private IViewerView mView;

    /**
     * Listeners are called by inactivityStart and inactivityStop in reverse order of registration,
     * only on a change of state.
     */
    public interface InactivityListener {
        /**
         * Callback for when inactivity happens
         */
        public void onInactivityStart();

        /**
         * Callback for when inactivity ends
         */
        public void onInactivityEnd();
    }

    /**
     * Constructor
     * @param context The Context to use
     * @param photoAdapter The {@link PhotoAdapter} to use for fetching relevant data
     * @param onClickListener The click listener for photos
     * @param selectedStyle The selected style
     * @param usesOpenGL Whether to use OpenGL
     */
    public PhotoViewer(final Context context, final ThumbnailPhotoAdapter photoAdapter,
            final PhotoClickListener onClickListener, final int selectedStyle,
            final boolean usesOpenGL) {

        mPhotoAdapter = (ThumbnailPhotoAdapter)photoAdapter;
        mOnClickListener = onClickListener;
        // Registers for adapter changes, so onDataChanged leads to refreshData(false).
        mPhotoAdapter.addDataChangeListener(this);

        mUsesOpenGL = usesOpenGL;
        mInactivityListeners = new ArrayList<PhotoViewer.InactivityListener>();
        mUserInactive = true;

        // The renderer must exist before the first onDraw; styles other than 0 and 1 throw from
        // here.
        setSelectedStyle(selectedStyle);

        if (mUsesOpenGL) {
            mView = new PhotoViewer3DView(context, this);
        } else {
            mView = new PhotoViewer2DView(context, this);
        }
        // Starts at the last item. With no photos getNbrItems reports 1, so the bottom is 0.
        mPosition = getBottom();
        // Adding 0.499 and truncating rounds to the nearest index for non-negative positions: 2.6
        // gives 3, and 2.4 gives 2.
        final int index = (int)(mPosition + 0.499f);
        mMicroThumbCreator = new MicroThumbCreator(context);
        mMicroThumbCreator.setStartIndex(index);
        mMicroThumbCacher = new MicroThumbCacher(context, mPhotoAdapter
                .getMicroCache());
        mMicroThumbCacher.setStartIndex(index);
        mLargeThumbLoader = new LargeThumbLoader(this, mPhotoAdapter);

        // Set up inactivity handler
        addInactivityListener(mMicroThumbCreator);
    }

    /**
     * Styles 0 and 1 both build a PhotoRenderer3D that replaces the current renderer; any other
     * value throws RuntimeException.
     */
    public void setSelectedStyle(final int style) {
        switch (style) {
            case 0:
            case 1:
                mRenderer = new PhotoRenderer3D(this);
                break;
            default:
                throw new RuntimeException("Unsupported widget style: " + style);
        }
    }

    public PhotoAdapter getAdapter() {
        return mPhotoAdapter;
    }

    public float getPosition() {
        return mPosition;
    }

    public View getView() {
        return (View)mView;
    }

    public ICanvas getCanvas() {
        return mView.getCanvas();
    }

    public void onDraw(final ICanvas canvas) {
        // Overshoot is compressed when drawn. Above the top (0), the drawn position is 0.3 times
        // the position, so -3.3 draws at -0.99. Below the bottom only the excess is scaled by
        // 0.225: with bottom 9, position 13.4 draws at 9.99. Both limits therefore show at most
        // about one item of bounce.
        if (mRegion == REGION_INSIDE) {
            mRenderer.onDraw(canvas, mPosition);
        } else {
            if (mRegion < REGION_INSIDE) {
                // Slow and bounce above top
                // mPosition is known negative here
                mRenderer.onDraw(canvas, mPosition * Parameters.RUBBER_EFFECT_ABOVE);
            } else if (mRegion > REGION_INSIDE) {
                // Slow and bounce below bottom
                final float bottom = getBottom();
                // mPosition is known > bottom
                mRenderer.onDraw(canvas, bottom + (mPosition - bottom)
                        * Parameters.RUBBER_EFFECT_BELOW);
            }
        }
        // Steps the animation after drawing. The step's setPosition posts the next invalidate, and
        // this loop stops once the state leaves FLICK or SNAP.
        if (mState == STATE_FLICK || mState == STATE_FLICK_OUTSIDE) {
            handleFlick();
        } else if (mState == STATE_SNAP) {
            handleSnap();
        }
    }

    /**
     * Handles touch events. To be used when the widget is focused.
     * @param event The MotionEvent received.
     * @return true if the event has been handled.
     */
    public boolean onTouchEvent(final MotionEvent event) {

        final float y = event.getY();
        final float viewHeight = getView().getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                inactivityStop();
                // A touch that catches a flick still moving fast is remembered, so lifting without
                // dragging snaps rather than clicks.
                if (mState == STATE_FLICK || mState == STATE_FLICK_OUTSIDE) {
                    mFlingStopped = Math.abs(getCurrentVelocity(SystemClock.uptimeMillis()))
                            > Parameters.CLICK_VELOCITY_THRESHOLD;
                } else {
                    mFlingStopped = false;
                }
                mStartY = y;
                mStartPos = mPosition;
                mScrolling = false;
                mState = STATE_TOUCH;
                // Start tracking velocity for flicking
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                initSpeedCalc(y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                // Positive when the finger moves up, which increases the position.
                final float diffY = mStartY - y;
                if (!mScrolling && (Math.abs(diffY) > viewHeight * Parameters.SCROLL_THRESHOLD)) {
                    mScrolling = true;
                }
                if (mScrolling) {
                    // One full view height of drag moves six items. For example, a 500 px view
                    // dragged up 250 px adds 3.0.
                    setPosition(mStartPos + diffY * Parameters.SCROLL_SPEED_FACTOR / viewHeight);
                    addSpeedCalc();
                }
                mVelocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset canvas copy timer
                mView.postInvalidate(Parameters.FRAME_TIME);

                // Do we have a flick (or other dragging)?
                if (mScrolling) {
                    // Yes, start flicking!
                    mScrolling = false;
                    mVelocityTracker.addMovement(event);
                    // Velocity is in pixels per second. It is negated so that upward finger motion
                    // means increasing position, then scaled: -2000 px/s becomes 1500 and then
                    // 0.015.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    final float yVel =
                            VELOCITY_TRACKER_RATIO * -mVelocityTracker.getYVelocity();
                    // A zero tracker velocity keeps the averaged speed from addSpeedCalc instead.
                    if (Math.abs(yVel) != 0) {
                        mStartVelocity = yVel / 100000.0f;
                    }
                    startFlick();
                } else {
                    // No, show details or snap!
                    mState = STATE_IDLE;
                    // A cancel without dragging only goes idle; it neither snaps nor clicks.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (mFlingStopped) {
                            startSnap();
                        } else {
                            doClick();
                        }
                    }
                    // Staying idle ends the activity that the press began; a snap ends it when
                    // it is done.
                    if (mState == STATE_IDLE) {
                        inactivityStart();
                    }
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
            default:
                break;

        }
        // Every event is consumed.
        return true;
    }

    private void doClick() {
        // Translate to center item, and if this photo exists => doClick
        int nbrPhotos = getNbrPhotos();
        // Only an index inside 0..count-1 produces a click, so a tap while overshooting does
        // nothing.
        final int center = (int)(mPosition + 0.499f);
        if (nbrPhotos == 0) {
            // Called by clicking on empty canvas
            mOnClickListener.onClick(null);
        } else if (center >= 0 && center < nbrPhotos) {
            // Get the photo from the adapter
            final Picture photo = mPhotoAdapter.getItem(null, center);
            if (photo != null && mOnClickListener != null) {
                mOnClickListener.onClick(photo);
            }
        }
    }

    private void setPosition(final float pos) {
        // Clamp
        final float top = getTop();
        final float bottom = getBottom();

        // Positions past an end are kept up to 3.3 items above the top or 4.4 below the bottom,
        // and clamped beyond that. With top 0: -1 stays at -1 as REGION_ABOVE, while -5 becomes
        // -3.3 as REGION_TOP.
        final float bottomThresh = bottom + 4.4f;
        final float topThresh = top - 3.3f;
        mRegion = REGION_INSIDE;
        // Check if outside scroll area
        float newPos = pos;
        if (newPos < top) {
            if (newPos < topThresh) {
                newPos = topThresh;
                mRegion = REGION_TOP;
            } else {
                mRegion = REGION_ABOVE;
            }
        }
        // The bottom is at least 0 and the top is 0, so at most one of the two checks can apply.
        if (newPos > bottom) {
            if (newPos > bottomThresh) {
                newPos = bottomThresh;
                mRegion = REGION_BOTTOM;
            } else {
                mRegion = REGION_BELOW;
            }
        }
        mPosition = newPos;
        // Each position change requests an immediate redraw, which keeps flick and snap animations
        // running.
        mView.postInvalidate(0);
    }

    /**
     * @return The number of photos available, or 1 if there are no photos.
     */
    private int getNbrItems() {
        final int nbrItems = mPhotoAdapter.getItemCount();
        // No photos, show 1 "no photos" thumb
        return nbrItems != 0 ? nbrItems : 1;
    }

    /**
     * Raw count, which can be 0, unlike getNbrItems.
     */
    private int getNbrPhotos() {
        return mPhotoAdapter.getItemCount();
    }

    /**
     * @return The top position for the viewer/adapter
     */
    private int getTop() {
        return 0;
    }

    /**
     * @return The bottom position for the viewer/adapter
     */
    private int getBottom() {
        return getNbrItems() - 1;
    }

    /**
     * Callback from adapter
     */
    @Override
    public void onDataChanged() {
        // Passing false rechecks the photo count only when the saved or current count is zero.
        refreshData(false);
    }

    private void startSnap() {
        // Snap to integer position
        mSnapTarget = Math.max(getTop(), Math.min((int)(mPosition + 0.499f), getBottom()));
        mSnapSource = mPosition;
        // If the position is already on the target, no animation is needed and the viewer goes
        // idle at once.
        if (mSnapTarget == mSnapSource) {
            inactivityStart();
            mState = STATE_IDLE;
        } else {
            mState = STATE_SNAP;
            // Store snap start
            mSnapStart = SystemClock.uptimeMillis();
            // Calculate snap time
            mSnapTime = Math.abs(mSnapTarget - mSnapSource);
            if (mRegion == REGION_INSIDE) {
                mSnapTime *= Parameters.SNAP_TIME;
            } else if (mRegion < REGION_INSIDE) {
                // Slow and bounce above top
                mSnapTime *= Parameters.SNAP_TIME_ABOVE;
            } else if (mRegion > REGION_INSIDE) {
                // Slow and bounce below bottom
                mSnapTime *= Parameters.SNAP_TIME_BELOW;
            }
            // Kicks off the redraw chain that drives handleSnap.
            mView.postInvalidate(Parameters.FRAME_TIME);
            // Lets make sure we cache the correct nearby images
            updateCachePosition();
        }
    }

    private void updateCachePosition() {
        // Truncation moves negative values toward zero; out-of-range indices are clamped below.
        int pos = (int)(mPosition + 0.499f);
        if (pos < getTop()) {
            pos = getTop();
        } else if (pos > getBottom()) {
            pos = getBottom();
        }
        mMicroThumbCreator.setStartIndex(pos);
        mMicroThumbCacher.setStartIndex(pos);
    }

    private void handleSnap() {
        // Time since start of snap
        final long now = SystemClock.uptimeMillis();
        final int snapDelta = (int)(now - mSnapStart);
        // At the end, the exact target is set so no interpolation error remains.
        if (snapDelta > mSnapTime) {
            // Snapping finished, snap target position and go idle
            setPosition(mSnapTarget);
            mState = STATE_IDLE;
            inactivityStart();
        } else {
            // Calculate current position
            final float ratio = Util.tween(Parameters.TWEEN_SNAP, snapDelta * 1.0f / mSnapTime);
            final float pos = mSnapSource + (mSnapTarget - mSnapSource) * ratio;
            setPosition(pos);
        }
    }

    private void initSpeedCalc(final float localY) {
        mSpeedCalcLastTime = SystemClock.uptimeMillis();
        mSpeedCalcLastPos = mPosition;
        // Each new drag starts its speed estimate at zero.
        mStartVelocity = 0.0f;
    }

    private void addSpeedCalc() {
        long now = SystemClock.uptimeMillis();
        final int dt = (int)(now - mSpeedCalcLastTime);
        // Samples in the same millisecond are skipped, which avoids dividing by zero.
        if (dt != 0) {
            final float dp = mPosition - mSpeedCalcLastPos;
            // Speed is in items per millisecond. Averaging with the previous value halves the
            // weight of older samples: 0.004 followed by 0.002 gives 0.003.
            final float speedVel = (dp / dt);
            // Average current position and new speed
            mStartVelocity = (mStartVelocity + speedVel) / 2.0f;
            // Set last speed calculation data
            mSpeedCalcLastPos = mPosition;
            mSpeedCalcLastTime = now;
        }
    }

    public float getCurrentVelocity() {
        return getCurrentVelocity(SystemClock.uptimeMillis());
    }

    private float getCurrentVelocity(final long now) {
        final float currentVelocity;
        // While dragging, this returns the averaged drag speed. After release it returns the
        // derivative of the flick curve.
        if (mScrolling) {
            // User is scrolling
            currentVelocity = mStartVelocity;
        } else {
            // User has let go
            final int elapsedTime = (int)(SystemClock.uptimeMillis() - mFlickStartTime);
            if (elapsedTime >= mFlickDuration) {
                // Flick done
                currentVelocity = 0.0f;
            } else {
                // We are flicking
                final float a = -mStartVelocity / (mFlickDuration * 2);
                final float v = mStartVelocity + 2 * a * elapsedTime;
                currentVelocity = v;
            }
        }
        return currentVelocity;
    }

    private void startFlick() {
        mState = STATE_FLICK;
        // Store starting values for flick
        mFlickStartPos = mPosition;
        mFlickStartTime = SystemClock.uptimeMillis();
        // Find out the intended flick time
        mFlickDuration = (int)(Math.abs(mStartVelocity) * Parameters.FLING_TIME_FACTOR);
        // Prevent freaky long flicks
        mFlickDuration = Math.min(mFlickDuration, Parameters.FLING_MAX_TIME);
        // Hesitated after release, snap instead of flick
        if (mFlickDuration <= 5) {
            startSnap();
        }
    }

    private void handleFlick() {
        final long now = SystemClock.uptimeMillis();
        final int elapsedTime = (int)(now - mFlickStartTime);
        if (elapsedTime > mFlickDuration) {
            // DONE
            startSnap();
        } else {
            // Calculate position and set
            final float a = -mStartVelocity / (mFlickDuration * 2);
            final float pos = a * elapsedTime * elapsedTime + mStartVelocity * elapsedTime
                    + mFlickStartPos;
            setPosition(pos);
            // On the first crossing of an end, the flick restarts from here with its current
            // velocity and a shortened duration. The remaining time is cut to 25% above the top or
            // 18.75% below the bottom: 400 ms left below becomes 75 ms. Because a is derived from
            // these values, the deceleration becomes much steeper.
            if (mRegion != REGION_INSIDE) {
                // The flick is outside area
                if (mState == STATE_FLICK) {
                    // First time we get here
                    mState = STATE_FLICK_OUTSIDE;
                    // Reset start values to this point
                    mStartVelocity = mStartVelocity + 2 * a * elapsedTime;
                    mFlickStartTime = now;
                    mFlickStartPos = pos;
                    // Slow flick down
                    if (mRegion < REGION_INSIDE) {
                        // Slow and bounce above top
                        mFlickDuration = (int)(Parameters.RUBBER_EFFECT_FLING_ABOVE
                                * (mFlickDuration - elapsedTime));
                    } else {
                        // Slow and bounce below bottom
                        mFlickDuration = (int)(Parameters.RUBBER_EFFECT_FLING_BELOW
                                * (mFlickDuration - elapsedTime));
                    }
                }
                // Bounced max up/down if here
                if (mRegion == REGION_TOP || mRegion == REGION_BOTTOM) {
                    startSnap();
                }
            }
        }
    }

    public void onDestroy() {
        mView.onDestroy();
    }

    public void onFocus() {
    }

    public void onDefocus() {
    }

    public void onPause() {
        // Loaders stop before inactivityStop notifies listeners that inactivity has ended;
        // onResume reverses this order.
        mMicroThumbCreator.stop();
        mMicroThumbCacher.stop();
        mLargeThumbLoader.stop();
        inactivityStop();
        mView.onPause();
    }

    public void onResume() {
        mView.onResume();
        mMicroThumbCreator.start();
        mMicroThumbCacher.start();
        mLargeThumbLoader.start();
        // Forces a photo-count recheck, since data may have changed while paused.
        refreshData(true);
        inactivityStart();
    }

    public void onMoved() {
        mView.onMoved();
    }

    public Bitmap getSnapshot() {
        return mView.getSnapshot();
    }

    public boolean usesOpenGL() {
        return mUsesOpenGL;
    }

    /**
     * Start updating the data in the adapter.
     * @param doPostRefresh Whether to make sure the entire list is scanned for
     *            data.
     */
    public void refreshData(final boolean doPostRefresh) {
        mView.postInvalidate(0);
        updateCachePosition();
        // Outside a forced refresh, the count is rechecked only while no photos were saved or none
        // are present.
        if (doPostRefresh || mSavedNbrPhotos == 0 || getNbrPhotos() == 0) {
            refreshPhotoCount();
        }
    }

    private void refreshPhotoCount() {

        final int nbrPhotos = getNbrPhotos();
        // Has number of photos changed?
        if (nbrPhotos != mSavedNbrPhotos) {
            // When the count grows, the position jumps to the new last item. When it shrinks, the
            // position moves back one and is clamped: with 10 to 9 photos, 9 becomes 8; 0 becomes
            // -1 and is clamped to 0.
            if (nbrPhotos > mSavedNbrPhotos) {
                mPosition = getBottom();
            } else {
                mPosition = mPosition - 1;
                if (mPosition < getTop()) {
                    mPosition = getTop();
                } else if (mPosition > getBottom()) {
                    mPosition = getBottom();
                }
            }

            mSavedNbrPhotos = nbrPhotos;
        }
        // Redraw with startPos recalculated
        setPosition(mPosition);
    }

    public void addInactivityListener(InactivityListener listener) {
        mInactivityListeners.add(listener);
    }

    /**
     * Despite its name, this removes an inactivity listener.
     */
    public void removeScrollListener(InactivityListener listener) {
        mInactivityListeners.remove(listener);
    }

    private void inactivityStart() {
        if (!mUserInactive) {
            mUserInactive = true;
            for (int i = mInactivityListeners.size() - 1; i >= 0; i--) {
                mInactivityListeners.get(i).onInactivityStart();
            }
        }
    }

    private void inactivityStop() {
        if (mUserInactive) {
            mUserInactive = false;
            for (int i = mInactivityListeners.size() - 1; i >= 0; i--) {
                mInactivityListeners.get(i).onInactivityEnd();
            }
        }
    }
}
