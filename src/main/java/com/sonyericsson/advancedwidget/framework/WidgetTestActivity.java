/*
 * Hosts one advanced widget inside an activity so it can be run on its own. onCreate builds a root
 * layout holding an empty overlay layout, creates the widget proxy for the application's package,
 * connects it to the host callback object and asks it to configure itself. The widget's view is
 * added once configuration succeeds, either at once or later through the host callback. Each
 * lifecycle call is then forwarded to the widget after the superclass call, and a dummy flag lets
 * the same flow run without the Activity superclass calls.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.UUID;

public abstract class WidgetTestActivity extends Activity {
    /**
     * Overlay that receives full-screen effect views; it is added to the root first, and the
     * widget view is later inserted at index 0, so the overlay is drawn above the widget.
     */
    private RelativeLayout mPlaceholder;
    private RelativeLayout mRoot;
    private AdvWidgetProxy mWidget;
    /**
     * Set only when configure returned 0; onConfigured acts only while it is set, so a callback
     * that arrives with nothing pending, or a second one, is ignored.
     */
    private boolean mConfigPending = false;
    private boolean mDummy = false;

    // Implementation of AdvWidgetHost, which acts as the bridge between host
    // system and the system under test (the advanced widget).
    private AdvWidgetHost mHost = new AdvWidgetHost() {

        @Override
        public void removeFullScreenEffect(final View layout) {
            mPlaceholder.removeView(layout);
        }

        @Override
        public void addFullScreenEffect(final View layout) {
            mPlaceholder.addView(layout);
        }

        @Override
        public void onConfigured(final int resultCode) {
            if (mConfigPending) {
                mConfigPending = false;
                // A result code of 1 matches configure's immediate success; any other code
                // destroys the widget and finishes the activity, here even in dummy mode.
                if (resultCode == AdvWidget.CONFIG_SUCCESS) {
                    addWidget();
                } else {
                    mWidget.onDestroy();
                    finish();
                }
            }
        }
    };

    /**
     * Makes the lifecycle methods skip the calls to the Activity superclass.
     */
    public void setDummy() {
        mDummy = true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Resolved through getContext, which subclasses may override; the layouts and the proxy
        // are all built with this context.
        Context context = getContext();

        if (!mDummy) {
            super.onCreate(savedInstanceState);
        }

        mRoot = new RelativeLayout(context);
        mPlaceholder = new RelativeLayout(context);
        mRoot.addView(mPlaceholder);

        // Get the test-cases package
        String packageName = context.getPackageName();

        // pass package name to AdvWidgetProxy
        mWidget = AdvWidgetProxy.createAdvWidgetProxy(context, packageName);
        if (mWidget == null) {
            throw new RuntimeException("createAdvWidgetProxy failed!");
        }
        // init gives the proxy its host before configure runs, so a configuration that completes
        // later can report back through mHost.onConfigured.
        mWidget.setId(UUID.randomUUID());
        mWidget.init(mHost);
        mWidget.setActivity(this);
        mWidget.onCreate(context);

        // A return of -1 destroys the widget and finishes the activity, 1 adds the view now, and 0
        // waits for onConfigured; any other value leaves the widget unattached.
        int ret = mWidget.configure(context);
        switch (ret) {
            case AdvWidget.CONFIG_FAILED:
                mWidget.onDestroy();
                if (!mDummy) {
                    finish();
                }
                break;
            case AdvWidget.CONFIG_SUCCESS:
                addWidget();
                break;
            case AdvWidget.CONFIG_PENDING:
                mConfigPending = true;
                break;
        }

        if (!mDummy) {
            setContentView(mRoot);
        }
    }

    protected Context getContext() {
        return this;
    }

    /**
     * Treats the display as a 4 by 5 cell grid: a 2 by 1 span on a 480 by 800 display gives width
     * 2 * 480 / 4 = 240 and height 1 * 800 / 5 = 160 pixels.
     */
    private void addWidget() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        int[] span = mWidget.getSpanXY();
        int widgetWidth = span[0] * dm.widthPixels / 4;
        int widgetHeight = span[1] * dm.heightPixels / 5;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                widgetWidth, widgetHeight);
        mRoot.addView(mWidget.getContentView(), 0, lp);
    }

    /**
     * Each forwarded lifecycle call relies on onCreate having set mWidget, which it does or else
     * throws.
     */
    @Override
    protected void onPause() {
        if (!mDummy) {
            super.onPause();
        }
        mWidget.onPause();
    }

    @Override
    protected void onResume() {
        if (!mDummy) {
            super.onResume();
        }
        mWidget.onResume();
    }

    @Override
    protected void onStop() {
        if (!mDummy) {
            super.onStop();
        }
        mWidget.onStop();
    }

    @Override
    protected void onStart() {
        if (!mDummy) {
            super.onStart();
        }
        mWidget.onStart();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        if (!mDummy) {
            super.onWindowFocusChanged(hasFocus);
        }
        if (hasFocus) {
            mWidget.onFocus();
        } else {
            mWidget.onDefocus();
        }
    }

    @Override
    protected void onDestroy() {
        if (!mDummy) {
            super.onDestroy();
        }
        mWidget.onDestroy();
    }
}
