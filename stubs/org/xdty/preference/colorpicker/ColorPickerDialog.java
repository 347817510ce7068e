package org.xdty.preference.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * Stand-in for the colour picker library's dialog: a grid of the given colours; tapping one tells
 * the listener and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment {

	public static final int SIZE_LARGE = 1;
	public static final int SIZE_SMALL = 2;

	private int titleResId;
	private int[] colors;
	private int selectedColor;
	private int columns;
	private int size;
	private ColorPickerSwatch.OnColorSelectedListener listener;

	/**
	 * Keeps these values only in fields, whereas the library puts them in the fragment's
	 * arguments, so a dialog the system recreates here starts with none of them.
	 */
	public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns,
			int size, boolean backwardsOrder) {
		ColorPickerDialog d = new ColorPickerDialog();
		d.titleResId = titleResId;
		d.colors = colors.clone();
		if (backwardsOrder) {
			for (int i = 0; i < d.colors.length / 2; i++) {
				int t = d.colors[i];
				d.colors[i] = d.colors[d.colors.length - 1 - i];
				d.colors[d.colors.length - 1 - i] = t;
			}
		}
		d.selectedColor = selectedColor;
		d.columns = columns;
		d.size = size;
		return d;
	}

	public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
		this.listener = listener;
	}

	public void setSelectedColor(int color) {
		selectedColor = color;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int side = (int) (getActivity().getResources().getDisplayMetrics().density * (size == SIZE_SMALL ? 48 : 64));
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(columns);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return colors.length;
			}

			public Object getItem(int position) {
				return colors[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View swatch = new ColorPickerSwatch(getActivity(), colors[position], colors[position] == selectedColor);
				swatch.setLayoutParams(new AbsListView.LayoutParams(side, side));
				return swatch;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedColor = colors[position];
				if (listener != null) {
					listener.onColorSelected(selectedColor);
				}
				dismiss();
			}
		});
		return new AlertDialog.Builder(getActivity()).setTitle(titleResId).setView(grid).create();
	}
}
