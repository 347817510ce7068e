/*
 * Shows a titled settings dialog from an inflated layout and reports choices to a Listener. OK
 * hides the dialog and calls onExecute, Cancel only hides it, and a neutral button calling
 * onUpgrade is added only when isPremium returns true.
 */
package melterix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import tr.com.ea.a.a.mm.R;

import melterix.billing.BillingActivity;

public class ExecutionSettingsDialog extends AlertDialog {
	private final Listener listener;

	private final ExecutionSettingsWidget settingsWidget;

	/**
	 * The listener is captured by every button handler, so it must not be null.
	 */
	public ExecutionSettingsDialog(final Context context, final Listener listener) {
		super(context, 0);

		this.listener = listener;

		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View layout = layoutInflater.inflate(R.layout.execution_settings_dialog, null);
		setView(layout);

		settingsWidget = (ExecutionSettingsWidget) layout.findViewById(R.id.executionSettingsWidget);
		
		setTitle("Melterix");
		
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hide();
						listener.onExecute();
					}
				});

		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hide();
					}
				});
		
		// The neutral button exists only when this check passes, so onUpgrade can only be reached
		// from it.
		if (BillingActivity.isPremium(context))
		setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.pro),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hide();
						listener.onUpgrade();
					}
				});
	}

	public static interface Listener {

		void onExecute();

		void onUpgrade();
	}
}
