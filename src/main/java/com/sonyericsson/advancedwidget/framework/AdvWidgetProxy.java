/*
 * Host-side handle on a widget loaded from another package: each method forwards to the widget
 * through call with the matching function name and casts the result back. Start and resume
 * requests are reference counted, so the widget sees only the first start or resume and the last
 * stop or pause. Focus changes pass through only while exactly one resume is outstanding. onStop
 * and onDestroy collapse outstanding counts so that a pending pause, and then a pending stop,
 * reach the widget first.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Map;
import java.util.UUID;

public final class AdvWidgetProxy extends Proxy {

    private static final boolean LOG_PAUSE_RESUME = false;

    private static final String TAG = "AdvWidgetProxy";

    /**
     * Number of onStart calls not yet matched by onStop; the widget sees onStart only on the 0 to
     * 1 transition.
     */
    private int mStartCount = 0;

    /**
     * Same counting for onResume and onPause. Example: onResume, onResume, onPause forwards only
     * the first onResume, leaving the count at 1 and the widget resumed.
     */
    private int mResumeCount = 0;

    /**
     * Whether the widget was last told onFocus; keeps focus and defocus strictly alternating.
     */
    private boolean mFocused;

    private AdvWidgetProxy(final Map<String, Object> comm) {
        super(comm);
    }

    public final int getFrameworkVersion() {
        // Unboxes the Integer the widget returns; throws if call yields null.
        return (Integer) call("getFrameworkVersion", null);
    }

    public void setId(final UUID id) {
        call("setId", id);
    }

    public void init(final AdvWidgetHost hostProxy) {
        // The host object is passed unchanged; the widget side casts it to its communication map
        // and wraps it in AdvWidgetHostProxy.
        call("init", hostProxy);
    }

    public void onCreate(final Context config) {
        call("onCreate", config);
    }

    public void onDefocus() {
        if (LOG_PAUSE_RESUME) Log.e(TAG, "onDefocus " + mFocused + " " + mResumeCount);
        // Defocus is forwarded only when the widget is focused and exactly one resume is
        // outstanding; at deeper nesting it is ignored.
        if (mFocused && 1 == mResumeCount) {
            mFocused = false;
            call("onDefocus", null);
        }
    }

    public void onFocus() {
        if (LOG_PAUSE_RESUME) Log.e(TAG, "onFocus " + mFocused + " " + mResumeCount);
        if (!mFocused && 1 == mResumeCount) {
            mFocused = true;
            call("onFocus", null);
        }
    }

    public void onResume() {
        ++mResumeCount;
        if (LOG_PAUSE_RESUME) Log.e(TAG, "onResume " + mFocused + " " + mResumeCount);
        if (1 == mResumeCount) {
            call("onResume", null);
        }
    }

    public void onPause() {
        // Pause reaches the widget only on the 1 to 0 transition, preceded by onDefocus if it was
        // focused, so the widget does not stay focused while paused. Further pauses push the count
        // below zero without forwarding.
        -- mResumeCount;
        if (LOG_PAUSE_RESUME) Log.e(TAG, "onPause " + mFocused + " " + mResumeCount);
        if (0 == mResumeCount) {
            if (mFocused) {
                mFocused = false;
                call("onDefocus", null);
            }
            call("onPause", null);
        }
    }

    public void onStart() {
        if (LOG_PAUSE_RESUME) Log.e(TAG, "onStart " + mFocused + " " + mResumeCount);
        ++mStartCount;
        if (1 == mStartCount) {
            call("onStart", null);
        }
    }

    public void onStop() {
        if (LOG_PAUSE_RESUME) Log.e(TAG, "onStop " + mFocused + " " + mResumeCount);
        -- mStartCount;
        if (0 == mStartCount) {
            // Collapses nested resumes to one so the onPause below reaches 0 and sends defocus and
            // pause before onStop.
            if (mResumeCount > 0) {
                mResumeCount = 1;
                onPause();
            }
            call("onStop", null);
        }
    }

    public void onDestroy() {
        if (LOG_PAUSE_RESUME) Log.e(TAG, "onDestroy " + mFocused + " " + mResumeCount);
        // Same collapse for starts, so an outstanding stop, and any pause, is sent before
        // onDestroy; destroy itself is forwarded in every case.
        if (mStartCount > 0) {
            mStartCount = 1;
            onStop();
        }
        call("onDestroy", null);
    }

    public void onMoved() {
        call("onMoved", null);
    }

    public int configure(final Context hostContext) {
        // Unboxes the Integer result, so the widget side must return a value for configure.
        Integer ret = (Integer) call("configure", hostContext);
        return ret;
    }

    public boolean customize(final Bundle customization) {
        Boolean ret = (Boolean) call("customize", customization);
        // A missing result counts as false.
        return ret != null ? ret.booleanValue() : false;
    }

    public View getContentView() {
        return (View) call("getContentView", null);
    }

    public int[] getSpanXY() {
        return (int[]) (call("getSpanXY", null));
    }

    public Bitmap getSnapshot() {
        return (Bitmap) call("getSnapshot", null);
    }

    public int getType() {
        return (Integer) call("getType", null);
    }

    public void setActivity(final Activity activity) {
        call("setActivity", activity);
    }

    /**
     * Loads the class named packageName plus ".SemcWidget" through a package context that includes
     * the widget's code, creates it with its no-argument constructor and uses the instance itself
     * as the communication map. Any failure, such as a missing package or class, an instantiation
     * error or a wrong type, is printed and null is returned.
     */
    public static AdvWidgetProxy createAdvWidgetProxy(final Context hostContext,
            final String packageName) {
        AdvWidgetProxy proxy = null;
        try {
            Context c = hostContext.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE);
            Class<?> clazz = c.getClassLoader().loadClass(
                    packageName + ".SemcWidget");
            @SuppressWarnings("unchecked")
            Map<String, Object> comm = (Map<String, Object>) clazz.newInstance();
            proxy = new AdvWidgetProxy(comm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return proxy;
    }

    /**
     * Test entry that wraps a supplied map directly, skipping package loading.
     */
    public static AdvWidgetProxy createAdvWidgetProxy_test(Map<String, Object> comm) {
        return new AdvWidgetProxy(comm);
    }
}
