/*
 * Host-side counterpart to AdvWidget: call receives function names sent by a widget and routes
 * them to the abstract effect and configuration callbacks a host implements. It stores the id
 * given by setId and logs unknown names, returning null for them.
 */
package com.sonyericsson.advancedwidget.framework;

import android.util.Log;
import android.view.View;

import java.util.UUID;

public abstract class AdvWidgetHost extends Stub {

    private static final String TAG = "AdvWidgetHost";

    private UUID mId;

    public UUID getId() {
        return this.mId;
    }

    /**
     * Same value as the widget side, 272.
     */
    public final int getFrameworkVersion() {
        return 1 << 8 | 1 << 4 | 0;
    }

    @Override
    protected Object call(final String funcName, final Object params) {
        Object ret = null;
        if ("addFullScreenEffect".equals(funcName)) {
            addFullScreenEffect((View) params);
        } else if ("removeFullScreenEffect".equals(funcName)) {
            removeFullScreenEffect((View) params);
        } else if ("onConfigured".equals(funcName)) {
            // The Integer param is unboxed into onConfigured's int argument.
            onConfigured((Integer) params);
        } else if ("setId".equals(funcName)) {
            this.mId = (UUID) params;
        } else if ("getFrameworkVersion".equals(funcName)) {
            ret = getFrameworkVersion();
        } else {
            Log.e(TAG, "Unknown function: " + funcName);
        }
        return ret;
    }

    public abstract void addFullScreenEffect(final View v);

    public abstract void removeFullScreenEffect(final View v);

    public abstract void onConfigured(final int result);
}
