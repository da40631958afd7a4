/*
 * A FrameLayout that clips its content to its outline, such as the shape of a rounded background.
 * Every constructor calls init, so the view behaves alike whether it is inflated from XML or built
 * in code.
 */
package com.norteren.ab;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ClipToOutline extends FrameLayout {
    public ClipToOutline(Context context) {
        super(context);
        init();
    }

    public ClipToOutline(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClipToOutline(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(21)
    public ClipToOutline(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    @TargetApi(21)
    private void init() {
        // setClipToOutline exists from API 21, so older devices get no clipping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setClipToOutline(true);
    }
}
