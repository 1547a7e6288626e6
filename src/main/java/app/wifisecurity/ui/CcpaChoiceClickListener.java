package app.wifisecurity.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.util.ChartRenderer;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.utilities.CCPAEmailHelper;

public class CcpaChoiceClickListener implements DialogInterface.OnClickListener {

    public final ValroVoSettings settings;
    public CcpaChoiceClickListener(ValroVoSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which - identifier of the clicked button if the listener was
        // assigned to a standard AlertDialog
        // (see AlertDialog.Builder.setPositiveButton(int, OnClickListener),
        // AlertDialog.Builder.setNegativeButton(int, OnClickListener), and
        // AlertDialog.Builder.setNeutralButton(int, OnClickListener)).
        // Or the position of a selected item in a dialog list
        // (see AlertDialog.Builder.setItems(int, android.content.DialogInterface.OnClickListener)
        String description = null;
        CCPAEmailHelper.CCPA_EMAIL_ACTION action = null;
        // Positive means "know", negative means "delete"; neutral or any other value leaves
        // description null, and no email screen opens.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                ValroVoSettings.logger.warn("CCPA: user select know more");
                action = CCPAEmailHelper.CCPA_EMAIL_ACTION.CCPA_KNOW;
                description = ChartRenderer.getCcpaDescription(action);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                ValroVoSettings.logger.warn("CCPA: user select delete");
                action = CCPAEmailHelper.CCPA_EMAIL_ACTION.CCPA_DELETE;
                description = ChartRenderer.getCcpaDescription(action);
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                ValroVoSettings.logger.warn("CCPA: user cancelled dialog");
                break;
        }

        // Action is non-null whenever description is set, so action.getText() cannot fail here.
        if (description != null) {
            // Start activity to send Email so CS/legal can respond back to user.
            Intent emailIntent = new Intent(settings.getApplicationContext(), settings.activityClassProvider.getCcpaActivityClass());
            emailIntent.putExtra("description", description);
            emailIntent.putExtra("action", action.getText());
            settings.startActivity(emailIntent);
        }
    }
}
