/*
 * Draws the adapter's photos as a vertical cover flow around a fractional scroll position. The
 * photo at the center is large and nearly upright; photos above and below shrink, tilt, move away
 * from the center and fade. onDraw first blends the estimated heights of the two photos around the
 * position into mGapSize. It then calls renderItem for up to four photos above, the one or two in
 * the middle and up to four below. renderItem uses separate size, tilt, fade and gap settings
 * above and below, some of which depend on whether the viewer uses OpenGL. With an empty adapter,
 * position 0 shows a cached placeholder picture.
 */
package com.sonyericsson.advancedwidget.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.icanvas.ICanvas;
import com.sonyericsson.icanvas.Picture;

/**
 * Responsible for rendering the photos in 3D inside {@link PhotoViewer}.
 * Helper class.
 */
public class PhotoRenderer3D extends PhotoRenderer {

    private static final int NO_PHOTO_ID = -2;
    /**
     * Cached placeholder, dropped whenever a real item is rendered, so it is built again with the
     * current canvas the next time the adapter is empty.
     */
    private Picture mNoPhoto;
    /**
     * Blended height of the centered photo for the current frame, set at the start of each onDraw
     * and read by every renderItem call in it.
     */
    private float mGapSize;

    /**
     * Create a new PhotoRenderer3D.
     * @param photoViewer The photo viewer created by a photo view provider.
     */
    public PhotoRenderer3D(PhotoViewer photoViewer) {
        super(photoViewer);
    }

    @Override
    public void onDraw(ICanvas canvas, float position) {

        // Example: position 2.3 gives sel0 2, sel1 3 and ratio 0.3, so mGapSize = 0.7 * size(2) +
        // 0.3 * size(3). Adding 0.99 means a position like 2.0 or 2.005 gives sel1 == sel0, and
        // the center photo is drawn once.
        int sel0 = (int) position;
        int sel1 = (int) (position + 0.99f);
        float gapSize0 = estimateSize(canvas, sel0);
        float gapSize1 = estimateSize(canvas, sel1);
        float ratio = position - sel0;
        mGapSize = gapSize0 * (1 - ratio) + gapSize1 * ratio;

        // draw the ones above
        for (int i = -Parameters.Renderer3D.RANGE; i <= -1; i++) {
            renderItem(canvas, sel0 + i, position, 1.0f);
        }
        // then the middle-upper
        if (sel0 == sel1) {
            renderItem(canvas, sel0, position, 1.0f);
        } else {
            renderItem(canvas, sel0, position, 1.0f);
            // then the middle-lower
            renderItem(canvas, sel1, position, 1.0f);
        }
        // then finally the ones below
        for (int i = 1; i <= Parameters.Renderer3D.RANGE; i++) {
            renderItem(canvas, sel1 + i, position, 1.0f);
        }
    }


    /**
     * Height the photo at pos would get in the center box: 70% of view height, reduced when the
     * photo is wider than the box. Out-of-range positions and null items fall back to the full
     * 70%. Example: a 480 x 800 view gives a 480 x 560 box; a 640 x 480 photo checks 480 * 480 /
     * 560 ≈ 411 < 640, so the result is 480 * 480 / 640 = 360.
     */
    private float estimateSize(ICanvas canvas, int pos) {
        final int width = getWidth();
        final int height = getHeight();

        float z = height * Parameters.Renderer3D.MAX_SIZE;

        if (pos >= 0 && pos < getItemCount()) {
            Picture nearPhoto = getItem(canvas, pos);

            if (nearPhoto != null) {
                float bounds_w = width;
                float bounds_h = height * Parameters.Renderer3D.MAX_SIZE;

                int w = nearPhoto.getWidth();
                int h = nearPhoto.getHeight();

                if ((bounds_w * h / bounds_h) < w) { // photo wider than container
                    bounds_h = bounds_w * h / w;
                }
                z = bounds_h;
            }
        }

        return z;
    }

    /**
     * Render one image on the specified pos in the slideshow.
     * @param canvas the canvas/gl context
     * @param pos the position of the image
     * @param scrollPosition the index position of the middle of the view
     * @param alphaMult multiplier for alpha
     */
    private void renderItem(ICanvas canvas, int pos, float scrollPosition, float alphaMult) {

        // With an empty adapter, only position 0 is drawn, using the placeholder.
        boolean noPhoto = getItemCount() == 0 && pos == 0;
        if ((pos >= 0 && pos < getItemCount()) || noPhoto) { // only draw if there is an image at the position
            Picture nearPhoto;
            if (noPhoto) {
                nearPhoto = getNoPhotoPicture(canvas);
            } else {
                nearPhoto = getItem(canvas, pos);
                mNoPhoto = null;
            }
            if (nearPhoto != null) {
                float sizeRange; // where objects reach their minimum size
                float rotationAtEnd; // the tilt of objects at the end of the range
                float opaqueRange; // where on the y axis does the photo become transparent
                float minSize; // The minimum size of the thumbnails
                float gapSizeScale; // scale of the gap around the centered photo

                // Signed distance from the center in items: negative above, positive below,
                // fractional while scrolling.
                float screenPos = pos - scrollPosition;
                boolean openGL = getPhotoViewer().usesOpenGL();

                if (screenPos < 0) {
                    sizeRange = Parameters.Renderer3D.SIZE_RANGE_ABOVE;
                    if (openGL) {
                        rotationAtEnd = Parameters.Renderer3D.ROTATION_AT_END_ABOVE_W_OPENGL;
                    } else {
                        rotationAtEnd = Parameters.Renderer3D.ROTATION_AT_END_ABOVE;
                    }
                    minSize = Parameters.Renderer3D.MIN_SIZE_ABOVE;
                    gapSizeScale = Parameters.Renderer3D.GAP_SIZE_SCALE_ABOVE;
                    opaqueRange = Parameters.Renderer3D.OPAQUE_RANGE_ABOVE;
                } else {
                    sizeRange = Parameters.Renderer3D.SIZE_RANGE_BELOW;
                    if (openGL) {
                        rotationAtEnd =
                                Parameters.Renderer3D.ROTATION_AT_END_BELOW_W_OPENGL;
                    } else {
                        rotationAtEnd = Parameters.Renderer3D.ROTATION_AT_END_BELOW;
                    }
                    minSize = Parameters.Renderer3D.MIN_SIZE_BELOW;
                    gapSizeScale = Parameters.Renderer3D.GAP_SIZE_SCALE_BELOW;
                    // Below the center, the longer 3.0 opaque range applies only with OpenGL;
                    // otherwise photos below use the same 1.5 as those above.
                    if (openGL) {
                        opaqueRange = Parameters.Renderer3D.OPAQUE_RANGE_BELOW;
                    } else {
                        opaqueRange = Parameters.Renderer3D.OPAQUE_RANGE_ABOVE;
                    }
                }

                int range = Parameters.Renderer3D.RANGE;
                int width = getWidth();
                int height = getHeight();

                float maxImageHeight = height * Parameters.Renderer3D.MAX_SIZE;
                float bounds_w = width;
                float bounds_h = maxImageHeight;
                // dh is minSize of view height, and dw scales view width by the same ratio that dh
                // bears to bounds_h, e.g. above: dh = 0.40 h and dw = width * 0.40 / 0.70 ≈ 0.57
                // width.
                float dw = bounds_w * minSize / Parameters.Renderer3D.MAX_SIZE;
                float dh = height * minSize;
                // Example: an 800-high view leaves (800 - 560) / 9 ≈ 26.7 per step.
                float stepY = (height - bounds_h) / (range * 2 + 1); // the y-step for the
                                                                     // thumbnails above
                                                                     // and below.
                float dx = width / 2f; // simple centering
                float dy = height / 2f;
                float gap = mGapSize * gapSizeScale;

                // draw the "gap" to make space for the big centered picture
                if (Math.abs(screenPos) < 1) { // If distance from centered is less than one
                                               // image.
                    dy += screenPos * gap / 2;
                } else if (screenPos < 0) {
                    // Move the center point up by half the gap size.
                    dy = dy - gap / 2
                            + (1 + screenPos) * stepY
                            * Parameters.Renderer3D.SMALL_GAP_SIZE_SCALE_ABOVE;
                } else { // screenPos >= 1
                    // Move the center point down by half the gap size.
                    dy = gap / 2 + dy
                            + (screenPos - 1) * Parameters.Renderer3D.SMALL_GAP_SIZE_SCALE_BELOW
                            * stepY / screenPos;
                }

                // determine size of texture, depending on the size of photo
                float w_factor = Util.clamp(screenPos / sizeRange, -1, 1);
                // |w_factor| runs from 0 at the center to 1 at sizeRange items away, e.g. 0.5 for
                // a photo two items above.
                float tw = Util.linear(bounds_w, dw, 0, 1, Math.abs(w_factor));
                float th = Util.linear(bounds_h, dh, 0, 1, Math.abs(w_factor));

                // determine how much to scale the texture so it fits in the container
                int w = nearPhoto.getWidth();
                int h = nearPhoto.getHeight();

                // Fits the photo's aspect ratio inside tw x th. Example: box 480 x 560 and a 480 x
                // 640 photo: 480 * 640 / 560 ≈ 549 is not below 480, so th stays and tw = 560 *
                // 480 / 640 = 420.
                if ((tw * h / th) < w) { // photo wider than container
                    th = tw * h / w;
                } else {
                    tw = th * w / h;
                }

                // Shifts by half the difference between the full box height and the blended center
                // height; the shift is 0 when the center photo fills the box.
                dy += (bounds_h - mGapSize) / 2;

                // tilt the transitional object with arctan(x)
                float tilt = -1 * (float) Math.atan(3 * screenPos * Math.abs(screenPos))
                             * (2 / (float) Math.PI) * rotationAtEnd;

                // Tilt has the opposite sign to screenPos and grows toward rotationAtEnd with
                // distance, and shade is the cosine of tilt * pi / 150. Example: screenPos -1 with
                // limit 40 gives tilt ≈ 31.8 and shade ≈ cos(0.666) ≈ 0.79.
                float shade = (float) Math.cos(tilt * Math.PI * (1 / 150F));
                int a = 0;

                // Alpha is 255 up to opaqueRange, 0 beyond RANGE, and comes from Util.linear in
                // between.
                if (Math.abs(screenPos) > range) {
                    a = 0;
                } else if (Math.abs(screenPos) > opaqueRange) {
                    a = (int) Util.linear(255, 0, opaqueRange, range, Math.abs(screenPos));
                } else {
                    a = 255;
                }
                a *= alphaMult;
                // Photos whose final alpha is below 15 are not drawn at all.
                if (a >= 15) {
                    // Saving and restoring around each photo keeps its translation and rotations
                    // from carrying over to the next renderItem call.
                    canvas.save();
                    canvas.translate(dx, dy, 0);
                    canvas.rotateX(tilt);
                    // Example: the -2.0 center rotation becomes -2.0 * (1 - 0.5) = -1.0 at one
                    // item away.
                    canvas.rotateZ(Parameters.Renderer3D.Z_ROTATION_OF_CENTERED_THUMB
                            * (1 - ((float) Math.atan(Math.abs(screenPos)) * (2 / (float) Math.PI))));
                    // Drawn centered on the translated origin, with the computed alpha and shade.
                    canvas.drawPhoto(nearPhoto, -tw / 2, -th / 2, tw / 2, th / 2, a, shade);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Get the picture to show when there is no photo, i.e. when the adapter has no
     * items. The picture is cached.
     * @param canvas The ICanvas.
     * @return The no-photo picture.
     */
    private Picture getNoPhotoPicture(ICanvas canvas) {
        // Decodes the resource once, scales it to the fixed 256 x 256 texture size and recycles
        // the decoded original. The Picture still receives the original's width and height.
        if (mNoPhoto == null) {
            Bitmap tmp = BitmapFactory.decodeResource(getPhotoViewer().getView().getContext()
                    .getResources(), R.drawable.no_images);
            int pic_width = tmp.getWidth();
            int pic_height = tmp.getHeight();
            int nw = Parameters.Renderer3D.TEXTURE_WIDTH;
            int nh = Parameters.Renderer3D.TEXTURE_HEIGHT;
            Bitmap bmp = Bitmap.createScaledBitmap(tmp, nw, nh, true);
            tmp.recycle();
            mNoPhoto = new Picture(canvas, bmp, pic_width, pic_height, NO_PHOTO_ID, 0, false);
        }
        return mNoPhoto;
    }

}
