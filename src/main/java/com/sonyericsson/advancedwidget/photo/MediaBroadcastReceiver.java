/*
 * Receives the media scanner's broadcasts while registered on a context and tells its listeners
 * of each, on the main thread, through a task on the given worker, so that the listeners' work
 * runs after onReceive has returned.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.uicomponents.util.Worker;

import java.util.ArrayList;

/**
 * Media scanner broadcast receiver.
 */
public class MediaBroadcastReceiver extends BroadcastReceiver {

    private final Worker mWorker;

    private final ArrayList<Listener> mListeners = new ArrayList<Listener>();

    public MediaBroadcastReceiver(final Worker worker) {
        mWorker = worker;
    }

    public void addListener(final Listener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void register(final Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addDataScheme("file");
        context.registerReceiver(this, filter);
    }

    public void unregister(final Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        mWorker.post(new Worker.Task() {
            @Override
            public void onExecute() {
            }

            @Override
            public void onFinish() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        mListeners.get(i).onMediaBroadcast(context, intent);
                    }
                }
            }
        });
    }

    /**
     * Listener for media broadcasts.
     */
    public interface Listener {
        void onMediaBroadcast(Context context, Intent intent);
    }
}
