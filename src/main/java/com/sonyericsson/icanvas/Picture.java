/*
 * Holds one media item's image, either as a Bitmap or as an OpenGL texture, along with its media
 * id, rotation, video flag, path hash and size. setBitmap uploads the bitmap to a texture and
 * drops the bitmap when the given canvas exposes a GL context. Otherwise it keeps the bitmap for
 * 2D drawing. recycle pushes the ids of owned textures onto a static pool, and later uploads take
 * ids from that pool before generating new ones. The copy constructors share another picture's
 * bitmap and texture without owning them, so only the original releases them.
 */
package com.sonyericsson.icanvas;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The Picture class wraps the Android Bitmap class and provides functionality to use the Bitmap as
 * an OpenGL texture.
 *
 */
public class Picture {

    /**
     * Shared by all pictures. It holds texture ids released by recycle, which convertToTexture
     * uses before calling glGenTextures.
     */
    private static Stack<Integer> mTextureIdPool = new Stack<Integer>();

    private int mImgId;
    private int mRot;
    private boolean mIsVideo;
    private int mPathHash;

    private Bitmap mBmp;
    /**
     * -1 means no texture is held.
     */
    private int mTexture = -1;
    private int mWidth;
    private int mHeight;

    /**
     * True when recycle may free the bitmap. Resources borrowed from another picture keep this
     * false.
     */
    private boolean mBmpRecyclable;

    private boolean mTxtRecyclable;

    private boolean mCanceled;
    private boolean mMicro;

    /**
     * Instantiates a new picture.
     *
     * @param canvas the canvas that allows to access the OpenGL context.
     * @param bmp the bitmap to configure this picture with.
     * @param w the pictures width in pixel.
     * @param h the pictures height in pixel.
     * @param id the pictures id on the device's media provider.
     * @param rot the pictures rotation on the device's media provider.
     * @param isVideo video flag.
     */
    public Picture(ICanvas canvas, Bitmap bmp, int w, int h, int id, int rot, boolean isVideo) {
        mWidth = w;
        mHeight = h;
        mImgId = id;
        mRot = rot;
        mIsVideo = isVideo;
        // setBitmap decides between keeping the bitmap and uploading it, depending on whether
        // canvas yields a GL context.
        setBitmap(canvas, bmp);
    }

    /**
     * Instantiates a picture with the same bitmap and texture (and texture resources) as another
     * picture.
     * 
     * @param another the picture to copy bitmap, texture and texture resources from.
     */
    public Picture(Picture another) {
        // Locking the source makes the bitmap and texture read as one consistent pair while
        // another thread may be calling setBitmap.
        synchronized (another) {
            mBmp = another.mBmp;
            // Both flags are false, so recycle on this copy only drops its references and never
            // frees the shared resources.
            mBmpRecyclable = false;
            mTexture = another.mTexture;
            mTxtRecyclable = false;
            mWidth = another.mWidth;
            mHeight = another.mHeight;
        }
    }

    /**
     * Instantiates a new picture with the same bitmap and texture (and texture resources) as
     * another picture and allows to set a new id and rotation.
     *
     * @param another the picture to copy bitmap, texture and texture resources from.
     * @param id the picture id on the device's media provider.
     * @param rot the pictures rotation on the device's media provider.
     * @param isVideo video flag.
     * @param pathHashCoded the picture path hash coded.
     */
    public Picture(Picture another, int id, int rot, boolean isVideo, int pathHashCoded) {
        this(another);
        mImgId = id;
        mRot = rot;
        mIsVideo = isVideo;
        mPathHash = pathHashCoded;
    }

    /**
     * Gets the image id on the device's media provider.
     *
     * @return the current image id.
     */
    public int getImageId() {
        return mImgId;
    }

    /**
     * Gets the picture rotation on the device's media provider.
     *
     * @return the current rotation.
     */
    public int getRotation() {
        return mRot;
    }

    /**
     * Flag indicating whether this picture represents a video (true) or an image (false).
     *
     * @return the video flag.
     */
    public boolean isVideo() {
        return mIsVideo;
    }

    /**
     * Gets the picture path hash code.
     *
     * @return the path hash code.
     */
    public int getPathHashCode() {
        return mPathHash;
    }

    @Override
    public boolean equals(Object o) {
        boolean ok = false;
        if (o instanceof Picture) {
            Picture another = (Picture)o;
            // Only the media id and the video flag count. Bitmap, size, rotation and micro state
            // are ignored.
            ok = mIsVideo == another.mIsVideo && mImgId == another.mImgId;
        }
        return ok;
    }

    @Override
    public int hashCode() {
        // Packs the same two fields used by equals. Example: id 5 gives 11 for a video and 10 for
        // an image.
        return (mImgId << 1) | (mIsVideo ? 1 : 0);
    }

    @Override
    public String toString() {
        return super.toString() + (mIsVideo ? ",V" : ",P") + ",id=" + mImgId;
    }

    /**
     * Returns the configured bitmap of this picture.
     *
     * @return the bitmap of this picture.
     */
    public synchronized Bitmap getBitmap() {
        return mBmp;
    }

    /**
     * Sets the bitmap of this picture. If the bitmap is already attached to this picture, it's
     * first recycled and replaced.
     *
     * @param canvas the canvas that allows to access the OpenGL context.
     * @param bmp the bitmap to use for this picture.
     */
    public synchronized void setBitmap(ICanvas canvas, Bitmap bmp) {
        setBitmap(canvas, bmp, true);
    }

    /**
     * Sets the bitmap of this picture, converting it to a texture when an OpenGL context is
     * available.
     *
     * @param canvas the canvas that allows to access the OpenGL context.
     * @param bmp the bitmap to use for this picture.
     * @param recyclable the recyclable flag. Recyclable bitmaps will be recycled.
     */
    public synchronized void setBitmap(ICanvas canvas, Bitmap bmp, boolean recyclable) {
        // Releases the current resources first, so a replaced owned bitmap or texture is freed
        // before the new one is stored.
        recycle();
        // Once cancelled, the new bitmap is not stored and the picture stays empty.
        if (!mCanceled) {
            mBmp = bmp;
            mBmpRecyclable = recyclable;
            if (mTexture < 0 && mBmp != null) {
                GL10 gl = null;
                if (canvas != null)
                    gl = canvas.getGL();

                // With a GL context the bitmap is uploaded and the texture is owned. The bitmap is
                // recycled only if the caller marked it recyclable, and is dropped either way.
                // Without a context the bitmap is kept.
                if (gl != null) {
                    mTexture = convertToTexture(gl, mBmp);
                    mTxtRecyclable = true;
                    if (mBmpRecyclable)
                        mBmp.recycle();
                    mBmp = null;
                }
            }
        }
    }

    /**
     * Sets the size of the picture without modifying the underlying bitmap or texture.
     *
     * @param w the width in pixel.
     * @param h the height in pixel.
     */
    public void setSize(int w, int h) {
        // Changes only the reported size. It is not synchronized and does not touch the bitmap or
        // texture.
        mWidth = w;
        mHeight = h;
    }

    /**
     * Returns the texture id, or -1 if no texture has been created.
     *
     * @param canvas the canvas that allows to access the OpenGL context.
     * @return the current texture id.
     */
    public synchronized int getTexture(ICanvas canvas) {
        // Returns -1 while the picture holds only a bitmap, for example after setBitmap with a
        // canvas whose getGL is null.
        return mTexture;
    }

    /**
     * Returns the height.
     *
     * @return the height
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns the width.
     *
     * @return the width
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Cancels loading of this picture, bitmap or texture.
     */
    public void cancel() {
        // The flag is checked only by setBitmap. Resources that are already held stay until
        // recycle.
        mCanceled = true;
    }

    /**
     * Flag indicating whether this picture is cancelled.
     *
     * @return canceled flag
     */
    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Flag indicating whether this picture is just a small representation (micro thumbnail) of it's
     * original.
     *
     * @return micro flag.
     */
    public boolean isMicro() {
        return mMicro;
    }

    /**
     * Allows to set the micro flag.
     *
     * @param micro the new micro flag value.
     */
    public void setMicro(boolean micro) {
        mMicro = micro;
    }

    /**
     * Recycle all resources.
     */
    public synchronized void recycle() {
        // References that are not owned are cleared without freeing anything.
        if (mBmp != null) {
            if (mBmpRecyclable)
                mBmp.recycle();
            mBmp = null;
        }
        if (mTexture != -1) {
            if (mTxtRecyclable)
                recycleTextureId(mTexture);
            mTexture = -1;
        }
    }

    private int convertToTexture(GL10 gl, Bitmap bmp) {
        // Takes a pooled id first, and falls back to glGenTextures only when the pool is empty.
        int texture = obtainTextureId();
        if (texture < 0) {
            int[] tex = new int[1];
            gl.glGenTextures(1, tex, 0);
            texture = tex[0];
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        // Linear filtering smooths scaled photos, and REPEAT wrapping applies outside the 0..1
        // coordinate range.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        // On a GL11 context, the min filter becomes trilinear mipmapping, and automatic mipmap
        // generation is turned on before the upload so texImage2D also builds the mipmaps.
        if (gl instanceof GL11) {
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                    GL10.GL_LINEAR_MIPMAP_LINEAR);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, 1);
        }
        // Uploads level 0 from the bitmap, so the bitmap must still be valid here.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        return texture;
    }

    private static void recycleTextureId(int id) {
        mTextureIdPool.push(id);
    }

    private static int obtainTextureId() {
        // Last in, first out: the most recently released id is reused first, and -1 means the pool
        // is empty.
        return mTextureIdPool.isEmpty() ? -1 : mTextureIdPool.pop();
    }
}
