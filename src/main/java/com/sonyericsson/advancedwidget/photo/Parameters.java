/*
 * Holds the widget's tuning values as compile-time constants grouped by area: feature switches,
 * caching, media query order, thumbnail sizes, timing, gesture and scroll factors, icon and video
 * frame positions, and nested groups for the flat and 3D renderers. Nothing here changes at run
 * time. Java copies static final primitives and strings into each class that reads them, so a
 * changed value takes effect only once those classes are rebuilt too.
 */
package com.sonyericsson.advancedwidget.photo;

import java.io.File;

/**
 * Static parameters used by the photo widget.
 */
public final class Parameters {

    // Common config
    /**
     * Whether or not multiple instances of the widget can exist.<br />
     * This will be relevant for home screen widgets, and also for testing.
     */
    public static final boolean ALLOW_MULTIPLE_INSTANCES = false;
    /** Whether or not the widget should be configured by the user. */
    public static final boolean CONFIGURATION_ENABLED = true;
    /** Whether or not videos can be viewed in the widget. */
    public static final boolean ALLOW_VIDEO = true;
    /** Whether or not there is a camera button. */
    public static final boolean HAVE_CAMERA_BUTTON = false;

    // Caching.
    /** Whether or not thumbnails should be put in external cache folder instead of default. */
    public static final boolean USE_EXTERNAL_CACHE = true;
    /** Path of external cache folder.<br/> Relative to SD card root. */
    public static final String EXTERNAL_CACHE_PATH = "Android" + File.separator
                                                   + "data" + File.separator
                                                   + "com.sonyericsson.advancedwidget.photo"
                                                   + File.separator + "cache";

    /** Maximum size of thumbnail bitmap caches. */
    public static final int CACHE_SIZE_MICRO = 200;
    /** Maximum size of photo texture cache. */
    public static final int CACHE_SIZE_TEXTURE = 12;
    /** Whether or not to clear the bitmap caches on pause()/resume(). */
    public static final boolean CLEAR_CACHE_ON_PAUSE = true;
    /** Whether or not the OpenGL renderer can be used when the number of items is large. */
    public static final boolean USE_OPENGL_WHEN_BIG = true;
    /** Whether or not the OpenGL renderer can be used when the number of items is small. */
    public static final boolean USE_OPENGL_WHEN_SMALL = false;

    // Media store.
    /** Whether or not to use ascending order when performing queries to Media Store. */
    public static final boolean USE_ASCENDING = true;
    /**
     * Use this as last parameter to the query method of ContentResolver to get ascending query.
     * @see ContentResolver#query(Uri, String[], String, String[], String)
     */
    public static final String THUMBORDER_ASC = " ASC";
    /**
     * Use this as last parameter to the query method of ContentResolver to get descending query.
     * @see ContentResolver#query(Uri, String[], String, String[], String)
     */
    public static final String THUMBORDER_DESC = " DESC";

    // Thumbnails/pictures.
    /** Microthumbnail width. */
    public static final int MICRO_THUMB_WIDTH = 64;
    /** Microthumbnail height. */
    public static final int MICRO_THUMB_HEIGHT = 64;
    /** Microthumbnail JPEG quality. */
    public static final int MICRO_THUMB_JPEG_QUALITY = 50;
    /**
     * The scaling factor to apply to the photo shading.
     * A higher value means that the shading will be stronger.
     */
    public static final float SHADING_FACTOR = 1.2f;
    /** The maximum photo width. */
    public static final int MAX_THUMB_WIDTH = 320;
    /** The maximum photo height. */
    public static final int MAX_THUMB_HEIGHT = 240;
    /** The maximum photo width when small. */
    public static final int MAX_THUMB_WIDTH_SMALL = MAX_THUMB_WIDTH / 2;
    /** The maximum photo height when small. */
    public static final int MAX_THUMB_HEIGHT_SMALL = MAX_THUMB_HEIGHT / 2;

    // Time intervals.
    /** Interval between generating micro thumbnails. */
    public static final long MICRO_THUMB_CREATOR_INTERVAL = 20;
    /** Interval between saving micro thumbnails. */
    public static final long MICRO_THUMB_CACHER_INTERVAL = 20;
    /** Maximum time interval between two consequent taps to make it a double tap. */
    public static final long LARGE_THUMB_INTERVAL = 250;

    // Calculation factors.
    /** Threshold speed where one stops on any photo. */
    public static final float SNAP_STEP = 0.10f;
    /** The speed threshold for the camera transition. */
    public static final float CLICK_VELOCITY_THRESHOLD = 0.0012f;
    /** The speed threshold for large thumbnail creation. */
    public static final float LARGE_THUMB_VELOCITY_THRESHOLD = 0.0030f;
    /** This is multiplied by the speed to convert it to time for the fling gesture. */
    public static final float FLING_TIME_FACTOR = 100000f;
    /** The maximum time for the fling gesture. */
    public static final int FLING_MAX_TIME = 1000;
    /** When snapping, this specifies how much "above" the current pixel(?) the snap point is. */
    public static final float RUBBER_EFFECT_ABOVE = 0.300f;
    /** When snapping, this specifies how much "below" the current pixel(?) the snap point is. */
    public static final float RUBBER_EFFECT_BELOW = 0.22500001f;
    /**
     * Each FLING value is five sixths of the matching non-fling one: 0.250 of 0.300 here, and
     * 0.1875 of 0.225 below.
     */
    public static final float RUBBER_EFFECT_FLING_ABOVE = 0.250f;
    /**
     * Keeps the above-to-below ratio of the non-fling pair: 0.250 / 0.1875 = 0.300 / 0.225 ≈ 1.33.
     */
    public static final float RUBBER_EFFECT_FLING_BELOW = 0.1875f;
    /**
     * How much to multiply the speed by when scrolling with a finger/fling gesture.<br />
     * This value scales directly influence the mRenderPos value in PhotoViewer, and
     * thus directly influence the "speed" of the cover flow.
     */
    public static final float SCROLL_SPEED_FACTOR = 6.0f;
    /** Threshold factor for a vector length, < which we consider it to be 0. */
    public static final float SCROLL_THRESHOLD = 0.02f;
    /** Amount of time to animate the snapping of a thumbnail into its position. */
    public static final int SNAP_TIME = 500;
    /** Amount of time to animate snapping above. */
    public static final int SNAP_TIME_ABOVE = 85;
    /** Amount of time to animate snapping below. */
    public static final int SNAP_TIME_BELOW = 65;
    /** Time between view updates. */
    public static final int FRAME_TIME = 40;
    /** Position of the video play button relative to the top of the photo. */
    public static final int PLAY_ICON_TOP = 38;
    /** Position of the video play button relative to the bottom of the photo. */
    public static final int PLAY_ICON_BOTTOM = 146;
    /** Position of the video play button relative to the left edge of the photo. */
    public static final int PLAY_ICON_LEFT = 106;
    /** Position of the video play button relative to the right edge of the photo. */
    public static final int PLAY_ICON_RIGHT = 214;
    /** Position of the video thumbnail relative to the top of the photo. */
    public static final int VIDEO_THUMBNAIL_TOP = 18;
    /** Position of the video thumbnail relative to the bottom of the photo. */
    public static final int VIDEO_THUMBNAIL_BOTTOM = 166;
    /** Position of the video thumbnail relative to the left edge of the photo. */
    public static final int VIDEO_THUMBNAIL_LEFT = 40;
    /** Position of the video thumbnail relative to the right edge of the photo. */
    public static final int VIDEO_THUMBNAIL_RIGHT = 280;
    /** Video thumbnail height. */
    public static final int VIDEO_THUMBNAIL_HEIGHT = VIDEO_THUMBNAIL_BOTTOM - VIDEO_THUMBNAIL_TOP;
    /** Video thumbnail width. */
    public static final int VIDEO_THUMBNAIL_WIDTH = 220;
    /** Width of video frame. */
    public static final int VIDEO_FRAME_WIDTH = 320;
    /** Height of video frame. */
    public static final int VIDEO_FRAME_HEIGHT = 184;



    /** Priority for slow task thread, i.e. thread if background task is doing intensive work. */
    public static final int WORK_QUEUE_PRIORITY = 3;
    /** Duration of the tweening animation. */
    public static final int TWEEN_SNAP           = 0;

    /**
     * Constants for flat slideshow.
     */
    public static final class RendererFlat {
        /** How many pictures on each side to draw. */
        public static final int RANGE = 3;
        /** Minimum allowed size of photo (relative opengl width) */
        public static final float MIN_SIZE = 0.2f;
        /** Maximum allowed size of photo (relative opengl width) */
        public static final float MAX_SIZE = 0.7f;
        /**
         * Range for a thumbnail to appear and disappear.<br />
         * One entry already exists at position -1 and one at position 1.<br />
         * This constant specifies where to show an image up and more thumbnails
         * up/down the list.<br />
         * This value is also used when to detect when there is less than this
         * number of entries below the current item.
         */
        public static final float OPAQUE_RANGE = 1.5f;

        /** How much the photo should tilt. */
        public static final float ANGLE = 5.0f;

        /** Whether or not to transition from non-opaque to opaque when using just one-level. */
        public static final boolean SMOOTH_TRANSITION = false;
    }

    /**
     * Constants for 3D slideshow.
     */
    public static final class Renderer3D {
        /**
         * Photos drawn on each side of the center: onDraw renders sel0 - 4 to sel0 - 1 and sel1 +
         * 1 to sel1 + 4, at most ten photos per frame. Alpha is 0 beyond this distance, and stepY
         * splits the space outside the center box into 2 * 4 + 1 = 9 parts.
         */
        public static final int RANGE = 4;
        /**
         * Photos above the center stay fully opaque up to 1.5 items away. Between 1.5 and RANGE,
         * alpha comes from Util.linear(255, 0, 1.5, 4, distance). Photos below also use this value
         * when OpenGL is off.
         */
        public static final float OPAQUE_RANGE_ABOVE = 1.5f;
        /**
         * Opaque distance below the center, used only when the viewer uses OpenGL.
         */
        public static final float OPAQUE_RANGE_BELOW = 3.0f;
        /**
         * Distance above at which a photo reaches its minimum size: the size factor is |screenPos|
         * / 4, clamped to 1, e.g. 0.5 for a photo two items up.
         */
        public static final float SIZE_RANGE_ABOVE = 4.0f;
        /**
         * The same for photos below, reached after 1.1 items, so they shrink far sooner than
         * photos above.
         */
        public static final float SIZE_RANGE_BELOW = 1.1f;
        /**
         * Tilt limit above without OpenGL. Tilt is atan(3 s|s|) * 2/pi times this value, so one
         * item up gives about 0.795 * 40 ≈ 31.8, and the limit is only approached far out.
         */
        public static final float ROTATION_AT_END_ABOVE = 40.0f;
        /**
         * Tilt limit above with OpenGL; one item up gives about 0.795 * 30 ≈ 23.9.
         */
        public static final float ROTATION_AT_END_ABOVE_W_OPENGL = 30.0f;
        /**
         * Tilt limit below without OpenGL; tilt is negative below the center, about -71.6 one item
         * down.
         */
        public static final float ROTATION_AT_END_BELOW = 90.0f;
        /**
         * Tilt limit below with OpenGL; one item down gives about -49.3.
         */
        public static final float ROTATION_AT_END_BELOW_W_OPENGL = 62.0f;
        /**
         * Z rotation at the exact center, scaled by 1 - atan(|s|) * 2/pi: -1.0 one item away,
         * falling toward 0 further out.
         */
        public static final float Z_ROTATION_OF_CENTERED_THUMB = -2.0f;
        /**
         * With TEXTURE_HEIGHT, the 256 x 256 size the no-photo bitmap is scaled to before it
         * becomes a Picture.
         */
        public static final int TEXTURE_WIDTH = 256;
        public static final int TEXTURE_HEIGHT = 256;
        /**
         * Smallest height above as a fraction of view height; width shrinks to view width * 0.40 /
         * MAX_SIZE ≈ 0.57.
         */
        public static final float MIN_SIZE_ABOVE = 0.40f;
        /**
         * Smallest size below: 0.53 of view height and 0.53 / 0.70 ≈ 0.76 of view width, so photos
         * below stay larger than photos above.
         */
        public static final float MIN_SIZE_BELOW = 0.53f;
        /**
         * Fraction of view height given to the center box (bounds_h) and the fallback result of
         * estimateSize; it is also a divisor for the minimum width, so it must not be 0.
         */
        public static final float MAX_SIZE = 0.70f;
        /**
         * Multiplies mGapSize into the gap for photos above. Within one item of the center a photo
         * moves by screenPos * gap / 2, e.g. 0.4 * 360 / 2 = 72 at screenPos -1.
         */
        public static final float GAP_SIZE_SCALE_ABOVE = 0.4f;
        /**
         * Each item above beyond the first moves up a further 1.8 * stepY.
         */
        public static final float SMALL_GAP_SIZE_SCALE_ABOVE = 1.8f;
        /**
         * Gap scale below the center; larger than the 0.4 above, so the first photo below sits
         * further from the center.
         */
        public static final float GAP_SIZE_SCALE_BELOW = 1.05f;
        /**
         * Offset below beyond the first item is (s - 1) * 3.0 * stepY / s: 1.5 steps at s = 2 and
         * 2 steps at s = 3, approaching 3 steps.
         */
        public static final float SMALL_GAP_SIZE_SCALE_BELOW = 3.0f;
    }
}
