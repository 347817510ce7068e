package org.xdty.preference.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

/**
 * Stand-in for the colour picker library's swatch: one square of a colour; the chosen one has a
 * frame in the contrasting grey.
 */
public class ColorPickerSwatch extends FrameLayout {

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	public ColorPickerSwatch(Context context, int color, boolean checked) {
		super(context);
		setBackground(new ColorDrawable(color));
		if (checked) {
			GradientDrawable frame = new GradientDrawable();
			frame.setColor(Color.TRANSPARENT);
			frame.setStroke(6, Color.GRAY);
			setForeground(frame);
		}
	}
}
