/*
 * Wraps a non-cancelable AlertDialog inflated from a progress layout. The constructor either gives
 * the window a transparent background or shows the dialog at once to size and style it. show, hide
 * and dismiss only act while the context is an Activity that is neither finishing nor destroyed.
 */
package com.valsaro.commonssdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;

import app.resources.ResourceIds;
import app.resources.IdResources;
import app.resources.LayoutResources;

@Keep
public class ProgressSpinner {

    public Dialog dialog;
    public TextView progressText;
    public ProgressBar progressBar;
    public Context context;

    /**
     * With isTransparency true the dialog is not shown here, so progressText and progressBar stay
     * null; otherwise the dialog is already visible when the constructor returns.
     */
    public ProgressSpinner(Context pContext, boolean isTransparency) {
        context = pContext;
        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
        //Adding layout to the AlertDialog
        builder.setView(LayoutResources.progress_dialog);
        dialog  = builder.create();
        if (isTransparency) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            //need to show the dialog before setting layout values
            dialog.show();
            progressText = dialog.findViewById(IdResources.progress_text);
            progressBar = dialog.findViewById(IdResources.pb);
            // setLayout takes pixels, so the window is 800 by 350 pixels whatever the screen
            // density.
            dialog.getWindow().setLayout(800, 350);
            dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(pContext, ResourceIds.dialogcorner));
            progressText.setVisibility(View.VISIBLE);
        }

        // Applies to both branches: removing FLAG_DIM_BEHIND leaves the screen behind undimmed.
        if (new ProgressSpinnerSettings(pContext).isClearBackgroundEnabled()) {
            clearBackground();
        }

        dialog.setCancelable(false);
    }
    /**
     * A non-Activity context makes this false, so show, hide and dismiss then do nothing at all.
     */
    private boolean canUpdateUI(){
        return context instanceof Activity && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed();
    }

    public void clearBackground() {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public void show() {
        if(canUpdateUI()) {
            dialog.show();
        }
    }

    public void hide() {
        if(canUpdateUI()) {
            dialog.hide();
        }
    }

    public void dismiss() {
        if(canUpdateUI()) {
            dialog.hide();
            dialog.dismiss();
        }
    }
}
