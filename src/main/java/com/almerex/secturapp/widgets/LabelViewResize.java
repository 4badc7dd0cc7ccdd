/*
 * Adds no behaviour to LabelView. Its two constructors cover creation from code and inflation from
 * XML.
 */
package com.almerex.secturapp.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A label used for screen titles.
 */
public class LabelViewResize extends LabelView {
    public LabelViewResize(Context context) {
        super(context);
    }

    public LabelViewResize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
