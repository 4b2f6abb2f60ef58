// Stand-in for the stock Android colour picker dialog (ColorPickerDialog, no Maven artifact) under
// the short names the app uses: i1 builds it from a title, the colours, the selected colour, the
// column count and the swatch size (1 large, 2 small); z0 is told the colour tapped, and the
// dialog closes.
package n0.c.a;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class a extends DialogFragment {
    public n0.c.a.b.a z0;

    public static a i1(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        a dialog = new a();
        Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected_color", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        float density = getResources().getDisplayMetrics().density;
        int swatch = (int) ((args.getInt("size") == 1 ? 64 : 40) * density);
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
            view.setBackground(circle);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = swatch;
            params.height = swatch;
            params.setMargins(swatch / 8, swatch / 8, swatch / 8, swatch / 8);
            view.setLayoutParams(params);
            view.setOnClickListener(v -> {
                if (z0 != null) z0.o(color);
                dismiss();
            });
            grid.addView(view);
        }
        return new AlertDialog.Builder(requireContext()).setTitle(args.getInt("title_id")).setView(grid).create();
    }
}
