/*
 * A named node of the widget configuration tree, with string attributes and ordered children,
 * stored as a plain XML document: each node is an element of its name, its attributes are the
 * element's attributes and its children the nested elements.
 */
package com.sonyericsson.advancedwidget.framework;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigNode {

    private static final String TAG = "ConfigNode";

    private final String mName;

    private ConfigNode mParent;

    private final LinkedHashMap<String, String> mAttributes = new LinkedHashMap<String, String>();

    private final ArrayList<ConfigNode> mChildren = new ArrayList<ConfigNode>();

    /**
     * Creates a node and, when parent is not null, appends it to the parent's children.
     */
    public ConfigNode(final String name, final ConfigNode parent) {
        mName = name;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    public void setAttribute(final String name, final String value) {
        mAttributes.put(name, value);
    }

    /**
     * Returns the attribute's value, or null when the node has no such attribute.
     */
    public String getAttribute(final String name) {
        return mAttributes.get(name);
    }

    public int getChildCount() {
        return mChildren.size();
    }

    public ConfigNode getChild(final int index) {
        return mChildren.get(index);
    }

    /**
     * Appends the child, moving it from its earlier parent, or to the end if it is already ours.
     */
    public void addChild(final ConfigNode child) {
        if (child.mParent != null) {
            child.mParent.mChildren.remove(child);
        }
        mChildren.add(child);
        child.mParent = this;
    }

    public void removeChild(final ConfigNode child) {
        if (mChildren.remove(child)) {
            child.mParent = null;
        }
    }

    /**
     * Reads the tree stored in the file; returns its root, or null when the file is missing or
     * cannot be read.
     */
    public static ConfigNode readDocument(final File file) {
        if (!file.exists()) {
            return null;
        }
        ConfigNode root = null;
        ConfigNode current = null;
        try {
            InputStream in = new FileInputStream(file);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT;
                        type = parser.next()) {
                    if (type == XmlPullParser.START_TAG) {
                        current = new ConfigNode(parser.getName(), current);
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            current.setAttribute(parser.getAttributeName(i),
                                    parser.getAttributeValue(i));
                        }
                        if (root == null) {
                            root = current;
                        }
                    } else if (type == XmlPullParser.END_TAG) {
                        current = current.mParent;
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot read " + file, e);
            return null;
        }
        return root;
    }

    /**
     * Writes this node and everything below it to the file, replacing what it held.
     */
    public void writeDocumentTo(final File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                write(serializer);
                serializer.endDocument();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot write " + file, e);
        }
    }

    private void write(final XmlSerializer serializer) throws Exception {
        serializer.startTag(null, mName);
        for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
            serializer.attribute(null, attribute.getKey(), attribute.getValue());
        }
        for (ConfigNode child : mChildren) {
            child.write(serializer);
        }
        serializer.endTag(null, mName);
    }
}
