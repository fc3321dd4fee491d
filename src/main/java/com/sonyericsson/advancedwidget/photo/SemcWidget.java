/*
 * Wraps a WidgetView and forwards each lifecycle callback to it, while keeping a per-widget Bundle
 * of properties in a static map keyed by getId() so a recreated widget gets its old properties
 * back. onCreate must run first, because it sets up both the bundle and the view that every other
 * callback uses. A static counter of live instances lets configure reject a second instance with a
 * toast.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Root class. Nothing fancy here.
 * Just a wrapper that delegates to {@link WidgetView}.
 */
public class SemcWidget extends AdvancedWidget {
    /**
     * Shared by all instances; onCreate reuses an existing entry for the same id and remove()
     * deletes it.
     */
    public static final HashMap<UUID, Bundle> sAllProperties = new HashMap<UUID, Bundle>(); // static so that it persists across instances
    private static final int MAX_ALLOWED_INSTANCES = 1;
    /**
     * Incremented in onCreate and decremented in onDestroy, never below zero; configure compares
     * it against MAX_ALLOWED_INSTANCES.
     */
    private static int sInstanceCount;

    private WidgetView mView;
    private Bundle mProperties;

    @Override
    public View getContentView() {
        return mView;
    }

    public Bundle getProperties() {
        return mProperties;
    }

    public boolean hasProperty(String key) {
        // An empty bundle short-circuits to false without a key lookup.
        return mProperties.isEmpty() ? false : mProperties.containsKey(key);
    }

    @Override
    public void onCreate(Context config) {
        super.onCreate(config);
        sInstanceCount++;

        // A widget recreated with the same id picks up the bundle stored earlier, so properties
        // written through getProperties() survive recreation.
        mProperties = sAllProperties.get(getId());
        if (mProperties == null) {
            mProperties = new Bundle();
            sAllProperties.put(getId(), mProperties);
        }

        // The span is set before the WidgetView is built from this widget.
        setWidgetSpan(4, 2);
        mView = new WidgetView(this);
    }

    @Override
    public int configure(Context config) {
        // With one instance already live, creating a second makes the count 2, which exceeds 1, so
        // a toast is shown and -1 is returned.
        if (sInstanceCount > MAX_ALLOWED_INSTANCES) {
            Toast.makeText(getContext(), R.string.photo_widget_one_instance, Toast.LENGTH_SHORT).show();
            return CONFIG_FAILED;
        } else {
            return CONFIG_SUCCESS;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mView.onResume();
    }

    @Override
    public void onFocus() {
        super.onFocus();
        mView.onFocus();
    }

    @Override
    public void onDefocus() {
        super.onDefocus();
        mView.onDefocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        mView.onPause();
    }

    @Override
    public void onStop() {
        mView.onStop();
    }

    @Override
    public void onDestroy() {
        mView.onDestroy();

        if (sInstanceCount > 0) {
            sInstanceCount--;
        }
    }

    @Override
    public void remove() {
        mView.onRemove();
        // The view is told first, then the bundle is dropped both locally and from the shared map,
        // so a later widget with this id starts empty.
        mProperties = null;
        sAllProperties.remove(getId());
        super.remove();
    }

    private static int getVersionCode(String name) {
        // The dot is quoted because split takes a regular expression.
        String[] fragments = name.split(Pattern.quote("."));

        int nbrFragments = 0;
        while (fragments[nbrFragments].matches("[0-9]+")) {
            nbrFragments++;
        }

        int i = 0;
        int versionCode = 0;
        // Fragments are packed into bit fields. For "4.1.2.b.7.9": three numeric fragments, so
        // 4<<26, 1<<21 and 2<<17; the fourth-field step is skipped; "b" is skipped; then 7<<10 and
        // 9 are added.
        if (nbrFragments > 2) {
            versionCode |= (Integer.parseInt(fragments[i++]) << 26);
        }
        versionCode |= (Integer.parseInt(fragments[i++]) << 21);
        versionCode |= (Integer.parseInt(fragments[i++]) << 17);
        if (nbrFragments == 4) {
            versionCode |= (Integer.parseInt(fragments[i++]) << 13);
        }
        // Skip the fragment following the numeric ones
        i++;
        versionCode |= (Integer.parseInt(fragments[i++]) << 10);
        versionCode |= Integer.parseInt(fragments[i++]);

        return versionCode;
    }
}
