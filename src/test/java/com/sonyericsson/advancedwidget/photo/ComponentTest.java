/*
 * Checks two drawing rules of the uicomponents: that a container's measured screen bounds reach
 * out to a child drawn past its edge, and that a scaled image is drawn inside its padding.
 */
package com.sonyericsson.advancedwidget.photo;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where the uicomponents draw, against what they measure. */
@RunWith(RobolectricTestRunner.class)
public class ComponentTest {
    @Test
    public void screenBoundsCoverWhereTheComponentAndItsChildrenAreDrawn() {
        Container root = new Container(0, 0);
        root.setPosition(10, 5);
        Container parent = new Container(100, 100);
        parent.setPosition(50, 40);
        root.addChild(parent);
        assertEquals(0, parent.getNbrChildren());
        Container child = new Container(20, 10);
        // At 120 the child starts past the parent's 100-pixel width, so covering it pushes the
        // right edge of the bounds beyond the parent.
        child.setPosition(120, 20);
        parent.addChild(child);
        root.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));

        RectF bounds = new RectF();
        parent.measureScreenBounds(bounds);
        assertEquals(parent.getScreenX(), bounds.left, 0);
        assertEquals(parent.getScreenY(), bounds.top, 0);
        // The right edge is the child's, not the parent's, which shows that children are included
        // in the bounds.
        assertEquals(child.getScreenX() + child.getWidth(), bounds.right, 0);
    }

    @Test
    public void aScaledImageIsDrawnInsideItsPadding() {
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Image image = new Image(red);
        image.setPadding(5, 5, 5, 5);
        image.setScaling(2);
        image.setPosition(0, 0, 0, 0);
        Bitmap screen = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(screen));
        // Doubled to 20 and set in by the 5-pixel padding, the red square spans pixels 5 to 24, so
        // (2,2) is blank padding and (24,24) is its last red pixel.
        assertEquals(Color.TRANSPARENT, screen.getPixel(2, 2));
        assertEquals(Color.RED, screen.getPixel(24, 24));
    }
}
