package com.motorola.cmp.views.fm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The row of preset cards in the FM player; the selected card is the tuned preset.
 */
public class PresetsGallery extends Gallery {

    public PresetsGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PresetsGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
