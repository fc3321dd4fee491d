/*
 * One side of the widget protocol. The object itself is the communication map that the other side
 * holds: putting an entry is a call, whose key is the function name and whose value the parameter,
 * and put returns the call's result. The map holds no entries of its own.
 */
package com.sonyericsson.advancedwidget.framework;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public abstract class Stub extends AbstractMap<String, Object> {

    @Override
    public Object put(final String funcName, final Object param) {
        return call(funcName, param);
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return Collections.emptySet();
    }

    protected abstract Object call(final String funcName, final Object param);
}
