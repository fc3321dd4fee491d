/*
 * The other side's handle on a Stub: it holds the Stub's communication map and calls a function
 * by putting the function name and parameter into it, returning what the Stub's call returned.
 */
package com.sonyericsson.advancedwidget.framework;

import java.util.Map;

public abstract class Proxy {

    private final Map<String, Object> mComm;

    protected Proxy(final Map<String, Object> comm) {
        mComm = comm;
    }

    protected Object call(final String funcName, final Object param) {
        return mComm.put(funcName, param);
    }
}
