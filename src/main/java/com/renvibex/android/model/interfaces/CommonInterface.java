/*
 * Callback that takes an integer id and String data and returns nothing.
 */
package com.renvibex.android.model.interfaces;

public interface CommonInterface {
    public void process(int id, String data);
}
