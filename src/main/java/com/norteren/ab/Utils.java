/*
 * Finds the Activity behind any Context by following getBaseContext through wrapper layers.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class Utils {
    /**
     * The activity behind a context, unwrapping context wrappers; null when there is none.
     */
    public static Activity toActivity(Context context) {
        // A context that is not a ContextWrapper ends the walk and gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
