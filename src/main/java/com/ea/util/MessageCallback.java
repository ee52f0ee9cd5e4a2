/*
 * Callback given a sender and arguments, returning a boolean.
 */
package com.ea.util;

public interface MessageCallback {
    public boolean onMessage(Object sender, Object[] arguments);
}
