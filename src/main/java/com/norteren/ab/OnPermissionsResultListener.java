/*
 * Callback that receives a permission result together with the activity that got it.
 */
package com.norteren.ab;

import android.app.Activity;

public interface OnPermissionsResultListener {
    public void onPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                    int[] grantResults);
}
