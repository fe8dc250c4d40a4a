/*
 * Keeps a column count in a builder, and create copies it into a new dialog fragment along with
 * the colours, selection, shape flag and callback. The dialog builds a GridView whose adapter
 * draws one GradientDrawable per colour, sized from 40 dp. Its click listener records the pick,
 * passes it on and dismisses the dialog.
 */
package colorpicker;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import kotlin.jvm.functions.Function1;

/**
 * Builds the chat colour picker: a grid of colour swatches, setColumns wide. A tap on a swatch
 * hands its colour to the callback and closes the picker.
 */
public class ColorPickerBuilder {
    /**
     * Read only by create, so a later setColumns does not change dialogs already created.
     */
    private int columns = 5;

    public void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * selected is outlined; round draws the swatches as circles instead of squares.
     */
    public ColorPickerDialog create(int[] colors, Integer selected, Boolean round, Function1 callback) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.colors = colors;
        dialog.selected = selected;
        dialog.round = round;
        dialog.callback = callback;
        dialog.columns = columns;
        return dialog;
    }

    public static class ColorPickerDialog extends DialogFragment {
        /**
         * Empty until create sets the colours, so a dialog shown without them has an empty grid.
         */
        int[] colors = new int[0];
        Integer selected;
        Boolean round;
        Function1 callback;
        int columns = 5;

        public void show(FragmentManager manager) {
            show(manager, "colorPicker");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // All sizes derive from 40 dp. At density 2.0 a swatch is 80 px, the spacing 16 px,
            // the padding 40 px and the selection stroke 8 px.
            final int size = (int) (40 * getResources().getDisplayMetrics().density);
            GridView grid = new GridView(getActivity());
            grid.setNumColumns(columns);
            grid.setVerticalSpacing(size / 5);
            grid.setHorizontalSpacing(size / 5);
            grid.setPadding(size / 2, size / 2, size / 2, size / 2);
            grid.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return colors.length;
                }

                @Override
                public Object getItem(int position) {
                    return colors[position];
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled view is reused, but its layout params and background are set
                    // anew, so nothing from its old position remains.
                    View swatch = convertView != null ? convertView : new View(parent.getContext());
                    swatch.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    GradientDrawable shape = new GradientDrawable();
                    // A null round, like false, gives square swatches.
                    shape.setShape(Boolean.TRUE.equals(round) ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
                    shape.setColor(colors[position]);
                    // The null check comes first because the comparison unboxes selected. A colour
                    // repeated in the array is outlined at every position.
                    if (selected != null && selected == colors[position]) {
                        shape.setStroke(size / 10, Color.WHITE);
                    }
                    swatch.setBackground(shape);
                    return swatch;
                }
            });
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // selected is updated before the callback runs. With a null callback, the pick
                    // is only recorded and the picker closes.
                    selected = colors[position];
                    if (callback != null) {
                        callback.invoke(colors[position]);
                    }
                    dismiss();
                }
            });
            return new AlertDialog.Builder(requireActivity()).setView(grid).create();
        }
    }
}
