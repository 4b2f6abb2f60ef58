// Stand-in for the colour picker's swatch (com.android.colorpicker), only for its listener: the
// OnColorSelectedListener is told the colour picked.
package com.android.colorpicker;

/**
 * In AOSP this class is a FrameLayout that shows one colour; here it is no view at all.
 */
public class ColorPickerSwatch {
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
