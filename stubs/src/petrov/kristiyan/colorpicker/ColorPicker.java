// Replacement for ColorPicker (petrov.kristiyan.colorpicker; not served here): a dialog of round colour swatches that calls the fast-choose listener.
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/*
 * show() opens an android.app.AlertDialog of the colours, columns to a row. Each swatch is a View whose tag is
 * its position (Integer) and whose content description is its colour string; tapping one dismisses the dialog
 * and calls setOnFastChooseColorListener(position, color). Cancelling the dialog calls onCancel().
 * A test finds a swatch with ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag(position).
 */
public class ColorPicker {
    public interface OnFastChooseColorListener {
        void setOnFastChooseColorListener(int position, int color);

        void onCancel();
    }

    private final Activity activity;
    private ArrayList<String> colors = new ArrayList<>();
    private int columns = 5;
    private OnFastChooseColorListener listener;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public ColorPicker setColors(ArrayList<String> colorsHexList) {
        colors = new ArrayList<>(colorsHexList);
        return this;
    }

    public ColorPicker setColumns(int columns) {
        this.columns = columns;
        return this;
    }

    public ColorPicker setOnFastChooseColorListener(OnFastChooseColorListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        float density = activity.getResources().getDisplayMetrics().density;
        int size = Math.round(40 * density);
        int margin = Math.round(6 * density);
        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(grid).create();
        dialog.setOnCancelListener(d -> {
            if (listener != null) listener.onCancel();
        });
        LinearLayout row = null;
        for (int i = 0; i < colors.size(); i++) {
            if (i % columns == 0) {
                row = new LinearLayout(activity);
                grid.addView(row);
            }
            int position = i;
            int color = Color.parseColor(colors.get(i));
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(color);
            swatch.setStroke(Math.max(1, Math.round(density)), Color.GRAY);
            View button = new View(activity);
            button.setBackground(swatch);
            button.setTag(position);
            button.setContentDescription(colors.get(i));
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) listener.setOnFastChooseColorListener(position, color);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(button, params);
        }
        dialog.show();
    }
}
