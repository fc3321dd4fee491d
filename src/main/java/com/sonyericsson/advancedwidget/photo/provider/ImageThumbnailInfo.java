/*
 * Extends the id and path thumbnail record with the image's orientation in degrees, exposed
 * through a getter and included in toString.
 */
package com.sonyericsson.advancedwidget.photo.provider;

/**
 * Information about an image thumbnail.
 */
public class ImageThumbnailInfo extends ThumbnailInfo {

    /**
     * Orientation values are rotation in degrees, in steps of 90.
     */
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 90;
    public static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 180;
    public static final int ORIENTATION_LANDSCAPE_UPSIDE_DOWN = 270;

    private final int mOrientation;

    /**
     * Creates a new <code>ImageThumbnailInfo</code> with the specified id, orientation and path.
     *
     * @param dataId The image database id.
     * @param path The thumbnail path.
     * @param orientation The orientation of the image.
     */
    public ImageThumbnailInfo(long dataId, String path, int orientation) {
        super(dataId, path);
        // Stored as given; it is not checked against the ORIENTATION constants.
        mOrientation = orientation;
    }

    /**
     * @return The orientation of the image.
     * @see #ORIENTATION_PORTRAIT
     * @see #ORIENTATION_LANDSCAPE
     * @see #ORIENTATION_PORTRAIT_UPSIDE_DOWN
     * @see #ORIENTATION_LANDSCAPE_UPSIDE_DOWN
     */
    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public String toString() {
        // For example: "ImageThumbnailInfo [id: 12, orientation: 90, path: ...]", built from the
        // superclass's id and path.
        return ImageThumbnailInfo.class.getSimpleName() + " [id: " + getDataId() + ", orientation: "
                + getOrientation() + ", path: " + getPath() + "]";
    }

}
