/*
 * An AdvWidget with do-nothing lifecycle callbacks, so a widget overrides only those it needs. It
 * keeps the host proxy handed to init and the span in home screen cells that the widget sets.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.Context;

import com.sonyericsson.advancedwidget.framework.AdvWidget;
import com.sonyericsson.advancedwidget.framework.AdvWidgetHostProxy;

public abstract class AdvancedWidget extends AdvWidget {

    private AdvWidgetHostProxy mHostProxy;

    private final int[] mSpanXY = new int[] {1, 1};

    @Override
    public void init(final AdvWidgetHostProxy hostProxy) {
        mHostProxy = hostProxy;
    }

    protected void setWidgetSpan(final int x, final int y) {
        mSpanXY[0] = x;
        mSpanXY[1] = y;
    }

    @Override
    public int[] getSpanXY() {
        return mSpanXY;
    }

    @Override
    public void onCreate(final Context config) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onFocus() {
    }

    @Override
    public void onDefocus() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    /**
     * Called when the widget is taken off the home screen for good.
     */
    public void remove() {
    }
}
