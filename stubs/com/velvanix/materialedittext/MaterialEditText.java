// Stand-in for the maker's MaterialEditText widget, which no registry serves: a layout around an
// EditText that works out from the text in it whether a folder of that name can be made.
package com.velvanix.materialedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MaterialEditText extends LinearLayout {

    public enum IndicatorState {
        CORRECT, INCORRECT
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * CORRECT when the EditText inside holds a name a folder can take: not empty, not "." or "..",
     * and without a path separator or NUL.
     */
    public IndicatorState getIndicatorState() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                String name = ((EditText) getChildAt(i)).getText().toString();
                boolean valid = !name.trim().isEmpty() && !name.equals(".") && !name.equals("..")
                        && name.indexOf('/') < 0 && name.indexOf('\0') < 0;
                return valid ? IndicatorState.CORRECT : IndicatorState.INCORRECT;
            }
        }
        return IndicatorState.INCORRECT;
    }
}
