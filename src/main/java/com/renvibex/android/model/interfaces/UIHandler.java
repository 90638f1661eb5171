package com.renvibex.android.model.interfaces;

/**
 * Callback that takes an integer id and any object payload and returns nothing.
 */
public interface UIHandler {
    public void process(int id, Object obj);
}
