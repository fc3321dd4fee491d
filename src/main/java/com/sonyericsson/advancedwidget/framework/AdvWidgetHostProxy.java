/*
 * The widget's handle on its host: wraps the host's communication map, as AdvWidget's init builds
 * it, and tells the host the widget's id.
 */
package com.sonyericsson.advancedwidget.framework;

import java.util.Map;
import java.util.UUID;

public final class AdvWidgetHostProxy extends Proxy {

    public AdvWidgetHostProxy(final Map<String, Object> comm) {
        super(comm);
    }

    public void setId(final UUID id) {
        call("setId", id);
    }
}
