// Stand-in for the stock Android colour picker dialog (com.android.colorpicker, whose AndroidX
// packaging Maven Central does not serve): newInstance builds it from a title, the colours, the
// selected colour, the column count and the swatch size (SIZE_LARGE or SIZE_SMALL); the listener
// is told the colour tapped, and the dialog closes.
package com.android.colorpicker;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ColorPickerDialog extends DialogFragment {
    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    protected ColorPickerSwatch.OnColorSelectedListener mListener;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected_color", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        float density = getResources().getDisplayMetrics().density;
        int swatch = (int) ((args.getInt("size") == SIZE_LARGE ? 64 : 40) * density);
        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(args.getInt("columns"));
        grid.setPadding(swatch / 4, swatch / 4, swatch / 4, swatch / 4);
        for (final int color : args.getIntArray("colors")) {
            View view = new View(requireContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            // The selected colour gets a thick dark ring, the others a thin grey one.
            if (color == args.getInt("selected_color")) circle.setStroke((int) (4 * density), Color.DKGRAY);
            else circle.setStroke(Math.max(1, (int) density), Color.LTGRAY);
            // The AOSP picker marks the selected colour with a checkmark over its swatch, not with
            // the ring drawn here.
            view.setBackground(circle);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = swatch;
            params.height = swatch;
            params.setMargins(swatch / 8, swatch / 8, swatch / 8, swatch / 8);
            view.setLayoutParams(params);
            view.setOnClickListener(v -> {
                // The AOSP dialog also tells a target fragment that implements
                // OnColorSelectedListener; this stub tells only mListener.
                if (mListener != null) mListener.onColorSelected(color);
                dismiss();
            });
            grid.addView(view);
        }
        return new AlertDialog.Builder(requireContext()).setTitle(args.getInt("title_id")).setView(grid).create();
    }
}
