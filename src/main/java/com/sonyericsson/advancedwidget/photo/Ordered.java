package com.sonyericsson.advancedwidget.photo;

/**
 * This interface represents any object on which one can take an order.
 * If this is a timestamp or just a high order count is up to each class.
 */
public interface Ordered {

    /**
     * Get the order of this object.
     * @return The order.
     */
    public long getOrder();

}
