package com.sonyericsson.advancedwidget.photo.provider;

/**
 * An interface with get order method. The value returned can be used to determine the order in an
 * ordered collection.
 */
public interface Ordered {

    /**
     * @return The order.
     */
    long getOrder();

}
