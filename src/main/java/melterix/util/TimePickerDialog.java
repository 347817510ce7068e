package melterix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import java.util.Locale;

import tr.com.ea.a.a.mm.R;

/**
 * Dialog wrapping a TimePicker with OK and Cancel buttons. The title mirrors the picked time as
 * HH:MM:SS.t.
 */
public class TimePickerDialog extends AlertDialog implements View.OnClickListener,
		DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {

	private final TimePicker timePicker;
	private final OnTimeSelectedListener listener;

	/**
	 * These hold only the values last given to setTime. OK reads the picker, not these fields.
	 */
	int hour, minute, seconds, oneTenth;

	/**
	 * The callback interface used to indicate the user is done filling in the
	 * time (e.g. they clicked on the 'OK' button).
	 */
	public interface OnTimeSelectedListener {

		/**
		 * @param view
		 *            The view associated with this listener.
		 * @param hour
		 *            The hour that was set.
		 * @param minute
		 *            The minute that was set.
		 * @param seconds
		 *            The seconds that was set.
		 * @param oneTenth
		 *            The oneTenth that was set.
		 */
		void onTimeSelected(TimePicker view, int hour, int minute, int seconds,
				int oneTenth);
	}

	/**
	 * @param context
	 *            Parent.
	 * @param listener
	 *            How parent is notified.
	 * @param hour
	 *            The initial hour.
	 * @param minute
	 *            The initial minute.
	 * @param seconds
	 *            The initial seconds.
	 * @param oneTenth
	 *            The initial oneTenth.
	 */
	public TimePickerDialog(Context context,
			OnTimeSelectedListener listener, int hour, int minute, int seconds,
			int oneTenth) {
		super(context, 0);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.listener = listener;

		// OK is routed to onClick(DialogInterface, int). Cancel has no listener and just
		// dismisses.
		setButton(context.getString(R.string.ok), this);
		setButton2(context.getText(R.string.cancel),
				(DialogInterface.OnClickListener) null);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.time_picker_dialog, null);
		setView(view);

		timePicker = (TimePicker) view.findViewById(R.id.timePicker);

		// Apply the initial time to the picker and the title
		setTime(hour, minute, seconds, oneTenth);
	}

	/**
	 * Example: 1, 5, 7, 3 gives "01:05:07.3"; the tenth is not padded.
	 */
	private void updateTitle(int hour, int minute, int seconds, int oneTenth) {
		setTitle(String.format(Locale.US, "%02d", hour) + ":"
				+ String.format(Locale.US, "%02d", minute) + ":"
				+ String.format(Locale.US, "%02d", seconds) + "." + oneTenth);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hour, int minute,
			int seconds, int oneTenth) {
		updateTitle(hour, minute, seconds, oneTenth);

	}

	/**
	 * The picker listener is attached last, so the title is updated directly here rather than
	 * through onTimeChanged.
	 */
	public void setTime(int hour, int minute, int seconds, int oneTenth) {
		this.hour = hour;
		this.minute = minute;
		this.seconds = seconds;
		this.oneTenth = oneTenth;
		updateTitle(hour, minute, seconds, oneTenth);
		timePicker.setCurrentHour(this.hour);
		timePicker.setCurrentMinute(this.minute);
		timePicker.setCurrentSecond(this.seconds);
		timePicker.setCurrentOneTenth(this.oneTenth);
		timePicker.setOnTimeChangedListener(this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no listener, OK just dismisses the dialog.
		if (listener != null) {
			timePicker.clearFocus();
			listener.onTimeSelected(timePicker,
					timePicker.getCurrentHour(),
					timePicker.getCurrentMinute(),
					timePicker.getCurrentSeconds(),
					timePicker.getCurrentOneTenth());
		}
	}

	@Override
	public void onClick(View v) {
		// Unlike the button callback, this requires a non-null listener.
		timePicker.clearFocus();
		listener.onTimeSelected(timePicker,
				timePicker.getCurrentHour(),
				timePicker.getCurrentMinute(),
				timePicker.getCurrentSeconds(),
				timePicker.getCurrentOneTenth());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// These keys must match those written in onSaveInstanceState; a missing key reads as 0.
		int hour = savedInstanceState.getInt("hour");
		int minute = savedInstanceState.getInt("minute");
		int seconds = savedInstanceState.getInt("seconds");
		int oneTenth = savedInstanceState.getInt("oneTenth");
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		timePicker.setCurrentSecond(seconds);
		timePicker.setCurrentOneTenth(oneTenth);
		// The title is rebuilt from the restored values rather than relying on the picker's
		// callbacks.
		timePicker.setOnTimeChangedListener(this);
		updateTitle(hour, minute, seconds, oneTenth);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt("hour", timePicker.getCurrentHour());
		state.putInt("minute", timePicker.getCurrentMinute());
		state.putInt("seconds", timePicker.getCurrentSeconds());
		state.putInt("oneTenth", timePicker.getCurrentOneTenth());
		return state;
	}

}
