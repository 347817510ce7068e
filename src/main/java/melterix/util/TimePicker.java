/*
 * Compound view that edits a duration as hours, minutes, seconds and tenths of a second, using
 * four NumberPickers. Each picker's change listener copies the new value into its matching int
 * field and calls notifyTimeChanged. That method reports all four fields to the current listener.
 * The setCurrent* methods run the other way: they store the value, push it into the picker and
 * then notify. The int fields, not the pickers, back the getters. The listener starts as a shared
 * no-op, so notifications have a target unless a caller sets null.
 */
package melterix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.util.Locale;

import tr.com.ea.a.a.mm.R;

public class TimePicker extends FrameLayout {

    /**
     * Replaced through setOnTimeChangedListener and never checked for null before a call.
     */
    private OnTimeChangedListener onTimeChangedListener;

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondsPicker;
    private final NumberPicker oneTenthPicker;

    /**
     * These fields start at 0, which matches every picker's minimum.
     */
    private int hour = 0;
    private int minute = 0;
    private int second = 0;
    private int oneTenth = 0;

    private static final OnTimeChangedListener NO_OP_LISTENER = new OnTimeChangedListener() {
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds, int oneTenth) {
        }
    };

    public TimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.time_picker_widget, this, true);

        hourPicker = findViewById(R.id.hour);
        hourPicker.setMinValue(0);
        // Hours run from 0 to 2.
        hourPicker.setMaxValue(2);
        // TWO_DIGIT_FORMATTER is declared further down, but as a static field it is set when the
        // class loads, before any constructor runs.
        hourPicker.setFormatter(TWO_DIGIT_FORMATTER);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                hour = newVal;
                notifyTimeChanged();

            }
        });

        minutePicker = findViewById(R.id.minute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setFormatter(TWO_DIGIT_FORMATTER);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                minute = newVal;
                notifyTimeChanged();

            }
        });

        secondsPicker = findViewById(R.id.seconds);
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);
        secondsPicker.setFormatter(TWO_DIGIT_FORMATTER);
        secondsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                second = newVal;
                notifyTimeChanged();

            }
        });

        oneTenthPicker = findViewById(R.id.oneTenth);
        oneTenthPicker.setMinValue(0);
        // Tenths run from 0 to 9 and get no formatter, so they show as a single digit.
        oneTenthPicker.setMaxValue(9);
        oneTenthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                oneTenth = newVal;
                notifyTimeChanged();
            }
        });

        // Set after all four pickers are wired, so notifyTimeChanged has a listener to call.
        setOnTimeChangedListener(NO_OP_LISTENER);

        // isEnabled reflects state the superclass constructor took from the attributes. Since the
        // pickers already exist, the overridden setEnabled can pass the disabled state down to
        // them.
        if (!isEnabled()) {
            setEnabled(false);
        }
    }

    private void notifyTimeChanged() {
        // Reports the stored fields. The boxed getters are unboxed into the listener's int
        // parameters.
        onTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds(), getCurrentOneTenth());
    }

    // Private mehtods
    private void syncHourPicker() {
        // The setter path notifies too, so changes made in code reach the listener just as user
        // changes do.
        hourPicker.setValue(hour);
        notifyTimeChanged();
    }

    private void syncMinutePicker() {

        minutePicker.setValue(minute);
        // Same notification as notifyTimeChanged, written out inline.
        onTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds(), getCurrentOneTenth());
    }

    private void syncOneTenthPicker() {

        oneTenthPicker.setValue(oneTenth);
        onTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds(), getCurrentOneTenth());
    }

    private void syncSecondPicker() {

        secondsPicker.setValue(second);
        onTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds(), getCurrentOneTenth());
    }

    /**
     * Uses the hour picker's baseline, so parent layouts align text against it.
     */
    @Override
    public int getBaseline() {
        //noinspection ResourceType
        return hourPicker.getBaseline();
    }

    public Integer getCurrentHour() {
        return hour;
    }

    public Integer getCurrentMinute() {
        return minute;
    }

    public Integer getCurrentOneTenth() {
        return oneTenth;
    }

    public Integer getCurrentSeconds() {
        return second;
    }

    public void setCurrentHour(Integer currentHour) {
        // A null argument throws NullPointerException when it is unboxed into the int field. No
        // range check is done here before the picker gets the value.
        this.hour = currentHour;
        syncHourPicker();
    }

    public void setCurrentMinute(Integer currentMinute) {
        this.minute = currentMinute;
        syncMinutePicker();

    }

    public void setCurrentOneTenth(Integer oneTenth) {
        this.oneTenth = oneTenth;
        syncOneTenthPicker();
    }

    public void setCurrentSecond(Integer second) {
        this.second = second;
        syncSecondPicker();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state on to all four child pickers, since disabling only the frame would
        // leave them usable.
        super.setEnabled(enabled);
        minutePicker.setEnabled(enabled);
        hourPicker.setEnabled(enabled);
        secondsPicker.setEnabled(enabled);
        oneTenthPicker.setEnabled(enabled);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        this.onTimeChangedListener = onTimeChangedListener;
    }

    public interface OnTimeChangedListener {

        void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds, int oneTenth);
    }

    /**
     * Pads values to two digits, so 7 becomes "07". Locale.US keeps the digits ASCII whatever the
     * device locale.
     */
    public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
        public String format(int value) {
            return String.format(Locale.US, "%02d", value);
        }
    };
}
