/*
 * Gives code that holds only the activity access to its JSActivity.
 */
package com.norteren.ab;

/**
 * An activity that owns a JSActivity.
 */
public interface JSActivityProvider {
    public JSActivity getJSActivity();
}
