/*
 * Base class for widget implementations that the host drives through the string-dispatched call
 * method, which maps each function name onto a lifecycle or query method and returns its result. A
 * widget registers in a static map keyed by UUID when setId arrives. All instances share one
 * static configuration tree, loaded lazily from a "config" file in the app's "files" directory,
 * with one "widget" child per instance tagged by its uuid. The host must send setId before
 * onCreate, because onCreate restores this widget's entry by id. onDestroy unregisters the widget,
 * drops its entry and rewrites the file.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class AdvWidget extends Stub {

    /**
     * Result codes for configure; the default configure returns CONFIG_SUCCESS.
     */
    public static final int CONFIG_FAILED = -1;

    public static final int CONFIG_PENDING = 0;

    public static final int CONFIG_SUCCESS = 1;

    /**
     * Root of the configuration tree shared by every instance in the process; null until the first
     * restoreConfig, and reset_test sets it back to null.
     */
    private static ConfigNode mConfig;

    /**
     * Registry of live widgets keyed by id: the setId call adds a widget and onDestroy removes it.
     */
    private static HashMap<UUID, AdvWidget> mMap = new HashMap<UUID, AdvWidget>();

    private static final String TAG = "AdvWidget";

    /**
     * Rendering kinds reported through getType; a subclass picks one with setType, otherwise
     * TYPE_UI.
     */
    public static final int TYPE_UI = 0;

    public static final int TYPE_GL = 1;

    public static final int TYPE_WEB = 2;

    private Context mContext;

    private Activity mActivity;

    private int mType = TYPE_UI;

    private UUID mId;

    protected AdvWidget() {
    }

    public final int getFrameworkVersion() {
        // Evaluates to 256 | 16 | 0 = 272; AdvWidgetHost returns the same value.
        return 1 << 8 | 1 << 4 | 0;
    }

    protected void setType(int newType) {
        this.mType = newType;
    }

    public final Context getContext() {
        return this.mContext;
    }

    public final UUID getId() {
        return this.mId;
    }

    public void onMoved() {
    }

    /**
     * Turns on the content view's drawing cache and returns the cached bitmap, or null when there
     * is no content view.
     */
    public Bitmap getSnapshot() {
        Bitmap bitmap = null;
        View v = this.getContentView();
        if (v != null) {
            v.setDrawingCacheEnabled(true);
            bitmap = v.getDrawingCache();
        }
        return bitmap;
    }

    public Activity getActivity() {
        return this.mActivity;
    }

    public static final AdvWidget getWidget(final UUID id) {
        return mMap.get(id);
    }

    public static final Set<UUID> getWidgetIds() {
        // Returns the HashMap's live key view, so it changes as widgets register and unregister.
        return mMap.keySet();
    }

    /**
     * Looks up this widget's entry by uuid. When it is absent and create is true, builds a new
     * "widget" node with the shared root as parent and stamps it with this id; otherwise returns
     * null. Needs mConfig loaded.
     */
    protected ConfigNode getConfig(boolean create) {
        ConfigNode ret = findConfig(this.mId);
        if (ret == null && create) {
            ret = new ConfigNode("widget", mConfig);
            ret.setAttribute("uuid", mId.toString());
        }
        return ret;
    }

    /**
     * Stamps the given node with this widget's uuid, removes the first existing entry with the
     * same uuid so the id is not duplicated among children, appends the node and writes the whole
     * tree to disk.
     */
    protected void saveConfig(final ConfigNode data) {
        data.setAttribute("uuid", this.mId.toString());
        ConfigNode oldData = findConfig(this.mId);
        if (oldData != null) {
            mConfig.removeChild(oldData);
        }
        mConfig.addChild(data);
        saveConfig();
    }

    protected int getInstanceCount() {
        // Reports 1 before the shared tree is loaded; afterwards the number of children under the
        // root.
        return mConfig == null ? 1 : mConfig.getChildCount();
    }

    private void restoreConfig() {
        // Only the first widget created in the process loads the file; if readDocument returns
        // null, a fresh "widgetconfig" root is used.
        if (mConfig == null) {
            File dir = this.mContext.getDir("files", 0);
            File f = new File(dir, "config");
            mConfig = ConfigNode.readDocument(f);
            if (mConfig == null) {
                mConfig = new ConfigNode("widgetconfig", null);
            }
        }
        // Makes sure this instance has an entry, creating it and persisting the tree the first
        // time.
        if (findConfig(this.mId) == null) {
            getConfig(true);
            saveConfig();
        }
    }

    /**
     * Linear scan of the root's children comparing their uuid attribute to the id's string form;
     * returns the first match or null. Throws if id or mConfig is null.
     */
    private ConfigNode findConfig(final UUID id) {
        ConfigNode child = null;
        String sid = id.toString();
        for (int i = 0; i < mConfig.getChildCount(); i++) {
            ConfigNode c = mConfig.getChild(i);
            String v = c.getAttribute("uuid");
            if (sid.equals(v)) {
                child = c;
                break;
            }
        }
        return child;
    }

    /**
     * Overwrites the "config" file with the full shared tree.
     */
    private void saveConfig() {
        File dir = getContext().getDir("files", 0);
        File f = new File(dir, "config");
        mConfig.writeDocumentTo(f);
    }

    public abstract void init(final AdvWidgetHostProxy hostProxy);

    public abstract void onCreate(final Context config);

    public abstract void onDestroy();

    public abstract void onFocus();

    public abstract void onDefocus();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStart();

    public abstract void onStop();

    public abstract View getContentView();

    public abstract int[] getSpanXY();

    public int configure(final Context hostContext) {
        return CONFIG_SUCCESS;
    }

    public boolean customize(final Bundle customization) {
        return true;
    }

    @Override
    protected Object call(final String funcName, final Object param) {
        Object ret = null;
        // The param is the host's communication map; it is wrapped in a host proxy tagged with
        // this widget's id, so setId must come before init for the proxy to carry a non-null id.
        if ("init".equals(funcName)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> comm = (Map<String, Object>) param;
            AdvWidgetHostProxy host = new AdvWidgetHostProxy(comm);
            host.setId(this.mId);
            init(host);
        } else if ("onCreate".equals(funcName)) {
            // The context must be stored before restoreConfig, which uses it to locate the config
            // file.
            this.mContext = (Context) param;
            restoreConfig();
            onCreate(this.mContext);
        } else if ("onDestroy".equals(funcName)) {
            // The subclass hook runs first, while the widget is still registered and its config
            // entry still exists; then the entry is removed and the file rewritten.
            onDestroy();
            mMap.remove(this.mId);
            mConfig.removeChild(findConfig(this.mId));
            saveConfig();
        } else if ("onFocus".equals(funcName)) {
            onFocus();
        } else if ("onDefocus".equals(funcName)) {
            onDefocus();
        } else if ("onResume".equals(funcName)) {
            onResume();
        } else if ("onPause".equals(funcName)) {
            onPause();
        } else if ("onStart".equals(funcName)) {
            onStart();
        } else if ("onStop".equals(funcName)) {
            onStop();
        } else if ("onMoved".equals(funcName)) {
            onMoved();
        } else if ("getContentView".equals(funcName)) {
            ret = getContentView();
        } else if ("getSpanXY".equals(funcName)) {
            ret = getSpanXY();
        } else if ("configure".equals(funcName)) {
            ret = configure((Context) param);
        } else if ("customize".equals(funcName)) {
            ret = customize((Bundle) param);
        } else if ("setId".equals(funcName)) {
            // Registers this instance under the new id; a repeated id replaces the earlier widget
            // in the map.
            this.mId = (UUID) param;
            mMap.put(this.mId, this);
        } else if ("getSnapshot".equals(funcName)) {
            ret = getSnapshot();
        } else if ("getType".equals(funcName)) {
            // Auto-boxed to Integer, which the caller unboxes.
            ret = mType;
        } else if ("setActivity".equals(funcName)) {
            this.mActivity = (Activity) param;
        } else if ("getFrameworkVersion".equals(funcName)) {
            ret = getFrameworkVersion();
        } else {
            // Unknown names are logged and yield null.
            Log.e(TAG, "Unknown function: " + funcName);
        }
        return ret;
    }

    /**
     * Test helper that clears the registry and the cached tree so the next onCreate reloads from
     * disk; with diskAsWell it also deletes the config file, so the next load starts from a new
     * root.
     */
    public static void reset_test(final Context context, boolean diskAsWell) {
        mMap.clear();
        mConfig = null;
        if (diskAsWell) {
            File dir = context.getDir("files", 0);
            File f = new File(dir, "config");
            f.delete();
        }
    }
}
