package melterix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

import tr.com.ea.a.a.mm.R;

/**
 * A progress dialog which allows user to show the status of two
 * tasks simultaneously within the same turn. 
 * 
 */
public class ProgressDialog2 extends AlertDialog {

    /**
     * The views exist only after onCreate; until then setters store their values in the pending
     * and plain fields below.
     */
    private ProgressBar progressBar;
    private TextView percentText;
    private NumberFormat percentFormat;
    private Handler handler;
    
    private ProgressBar secondaryProgressBar;
    
    /**
     * These are replayed onto the bars in onCreate.
     */
    private Drawable pendingProgressDrawable;
    private Drawable pendingIndeterminateDrawable;

    private int pendingIncrement;
    private int pendingSecondaryIncrement;

    private boolean pendingIndeterminate;
    private CharSequence pendingMessage;

    private int progress;
    private int secondaryProgress;
    private int max;
    private int secondaryMax;

	private Context context;
	
	private TextView secondaryPercentText;


    /**
     * Creates a dialog with a primary and a secondary progress bar.
     */
    public ProgressDialog2(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * handler is created in onCreate before the bars are assigned. Every caller checks a bar
     * first, so the handler already exists whenever this runs.
     */
    private void requestUpdate() {
    	handler.sendEmptyMessage(0);
    }

    /**
     * Returns the maximum value of the progress range.
     * 
     */
    public int getMax() {
        // Before onCreate, this returns the stored value instead of the bar's.
        if (progressBar != null) {
            return progressBar.getMax();
        }

        return max;
    }

    /**
     * Returns the current progress value.
     * 
     */
    public int getProgress() {
        if (progressBar != null) {
            return progressBar.getProgress();
        }

        return progress;
    }

    /**
     * Increments the current progress value of the progress dialog.
     * 
     * @param diff the amount of diff to increment the progress dialog
     *            by
     */
    public void incrementProgressBy(int diff) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(diff);
            requestUpdate();
        } else {
            // Increments made before onCreate add up and are applied in one step later.
            pendingIncrement += diff;
        }
    }
    
    /**
     * Increments the current secondary progress value of the progress dialog.
     * 
     * @param diff the amount of diff to increment the progress dialog
     *            by
     */
    public void incrementSecondaryProgressBy(int diff) {
        if (secondaryProgressBar != null) {
        	// This moves the bar's secondary progress, not its main progress; the handler reads
        	// the same value.
        	secondaryProgressBar.incrementSecondaryProgressBy(diff);
            requestUpdate();
        } else {
            pendingSecondaryIncrement += diff;
        }
    }

    /**
     * Change the indeterminate mode for this ProgressDialog. In indeterminate
     * mode, the progress is ignored and the dialog shows an infinite
     * animation instead.
     * 
     * @param indeterminate true to enable indeterminate mode, false to disable it.
     * 
     */
    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            pendingIndeterminate = indeterminate;
        }
    }

    /**
     * Change the indeterminate drawable for this ProgressDialog. The
     * only requirement is that the drawable has an intrinsic size.
     * 
     * @param d the Drawable instance that will be used if the progress
     *         dialog is in indeterminate mode
     * 
     */
    public void setIndeterminateDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(d);
        } else {
            pendingIndeterminateDrawable = d;
        }
    }

    /**
     * Sets the maximum value of the progress dialog.
     * 
     */
    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            requestUpdate();
        } else {
            this.max = max;
        }
    }

    /**
     * Sets the current progress of the progress dialog.
     * 
     * @param value the current progress
     */
    public void setProgress(int value) {
        if (progressBar != null) {
            progressBar.setProgress(value);
            requestUpdate();
        } else {
            progress = value;
        }
    }

    /**
     * Change the drawable for this ProgressDialog. The only
     * requirement is that the drawable has an intrinsic size.
     * 
     * @param d the Drawable instance that will be used as the
     *         progress bar.
     * 
     */
    public void setProgressDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setProgressDrawable(d);
        } else {
            pendingProgressDrawable = d;
        }
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(context);
		
	
		// Setup text update handler.
		handler = new Handler() {
			@Override public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Progression stuff both for secondary and non secondary progresses
				int progress = progressBar.getProgress();
		        int max = progressBar.getMax();
		        double percent = progress / (double) max;
		        String progressText  =  percentFormat.format(percent);
		        
		        SpannableString tp = new SpannableString(progressText);
		        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
		        tp.setSpan(boldSpan, 0, tp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        percentText.setText(tp);
		        
		        // Secondary progression stuff
		        progress = secondaryProgressBar.getSecondaryProgress();
		        // A max of 0 makes percent NaN or infinite.
		        max = secondaryProgressBar.getMax();
		        percent = progress / (double) max;
		        progressText  =  percentFormat.format(percent);
		        tp = new SpannableString(progressText);
		        boldSpan = new StyleSpan(Typeface.BOLD);
		        tp.setSpan(boldSpan, 0, tp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        secondaryPercentText.setText(tp);
			}
		};
    
		View view = inflater.inflate(R.layout.dialog_double_progress, null); 
		
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		secondaryProgressBar = (ProgressBar) view.findViewById(R.id.secondaryProgress);
		
		percentText = (TextView) view.findViewById(R.id.progress_percent);
		// With no fraction digits, 0.456 is shown as 46%.
		percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(0);
		secondaryPercentText = (TextView) view.findViewById(R.id.secondary_progress_percent);
		setView(view);
		
        // Only positive values are replayed; zero or negative ones leave the layout defaults.
        if (max > 0) {
            setMax(max);
        }
        if (secondaryMax > 0) {
            setSecondaryMax(secondaryMax);
        }
        if (progress > 0) {
            setProgress(progress);
        }
        if (secondaryProgress > 0) {
            setSecondaryProgress(secondaryProgress);
        }

        if (pendingIncrement > 0) {
            incrementProgressBy(pendingIncrement);
        }
        if (pendingSecondaryIncrement > 0) {
            incrementSecondaryProgressBy(pendingSecondaryIncrement);
        }
        if (pendingProgressDrawable != null) {
            setProgressDrawable(pendingProgressDrawable);
        }
        if (pendingIndeterminateDrawable != null) {
            setIndeterminateDrawable(pendingIndeterminateDrawable);
        }
        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }
        // Always applied; it is false unless it was set earlier.
        setIndeterminate(pendingIndeterminate);
        requestUpdate();

        // setView must come before super.onCreate, since AlertDialog installs its content there.
        super.onCreate(savedInstanceState);
	}
    
    private boolean shown;
    
    @Override
    public void onStart() {
        super.onStart();
        shown = true;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        shown = false;
    }

    /**
     * The secondary max holds the per-clip scale, for example duration * 100 from VideoSelector.
     */
    public void setSecondaryMax(int max) {
    	if(secondaryProgressBar != null) {
    		secondaryProgressBar.setMax(max);
            requestUpdate();
    	} else {
    		this.secondaryMax = max;
    	}
    }

    public void setSecondaryProgress(int progress) {
    	if(secondaryProgressBar != null) {
    		secondaryProgressBar.setSecondaryProgress(progress);
    		requestUpdate();
    	} else {
    		this.secondaryProgress = progress;
    	}
    }

    @Override
    public void setMessage(CharSequence message) {
        // A message set before onCreate is held back and applied there, before super.onCreate.
        if (progressBar != null) {
            super.setMessage(message);
        } else {
            pendingMessage = message;
        }
    }
}
