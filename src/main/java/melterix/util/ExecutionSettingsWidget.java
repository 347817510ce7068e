/*
 * Shows six checkboxes whose checked state is read once, at construction, from BillingActivity's
 * static user-status checks. No listeners are attached, so ticking a box changes only the view and
 * never the billing state.
 */
package melterix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import tr.com.ea.a.a.mm.R;

import melterix.billing.BillingActivity;

public class ExecutionSettingsWidget extends FrameLayout {

    CheckBox watermarkCheckBox;
    CheckBox hdCheckBox;
    CheckBox noAdsCheckBox;
    CheckBox customerSupportCheckBox;
    CheckBox queueManagementCheckBox;
    CheckBox allFeaturesCheckBox;

    public ExecutionSettingsWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExecutionSettingsWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.execution_settings_widget, this, true);

        watermarkCheckBox = findViewById(R.id.no_watermark);
        // Checked for any user who is not a free user.
        watermarkCheckBox.setChecked(!BillingActivity.isFreeUser(context));

        hdCheckBox = findViewById(R.id.hd_on);
        // This box and the no-ads box both follow isLegacyUser.
        hdCheckBox.setChecked(BillingActivity.isLegacyUser(context));

        noAdsCheckBox = findViewById(R.id.no_ads);
        noAdsCheckBox.setChecked(BillingActivity.isLegacyUser(context));

        customerSupportCheckBox = findViewById(R.id.customer_support);
        // The support, queue and all-features boxes all follow isHdEnabled.
        customerSupportCheckBox.setChecked(BillingActivity.isHdEnabled(context));

        queueManagementCheckBox = findViewById(R.id.queue_management);
        queueManagementCheckBox.setChecked(BillingActivity.isHdEnabled(context));

        allFeaturesCheckBox = findViewById(R.id.all_features);
        allFeaturesCheckBox.setChecked(BillingActivity.isHdEnabled(context));
    }
}
