/*
 * Lets code register for an activity's permission results without knowing the concrete activity
 * class.
 */
package com.norteren.ab;

/**
 * An activity that hands its permission results to the listeners added.
 */
public interface ActivityEventProvider {
    public void addActivityEventListener(OnPermissionsResultListener listener);
}
