package com.raltatro.filemanagerqc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The selection box of a file row. The position is the row's, as the adapter gives it.
 */
public class RaltatroCheckBox extends CheckBox {

    public RaltatroCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChecked(boolean checked, int position) {
        setChecked(checked);
    }

    /**
     * Used when a row is bound again: the box shows its state at once, without the animation.
     */
    public void setCheckedNoAnimation(boolean checked, int position) {
        setChecked(checked);
        jumpDrawablesToCurrentState();
    }
}
