/*
 * Shows a confirmation dialog whose message the caller sets through setMessage, and keeps that
 * message across recreation through the saved state bundle. The OK and cancel buttons are routed
 * to the target fragment, which must implement Callback, by calling accept or cancel on it.
 */
package com.talrovel.JumboApp.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.talrovel.JumboApp.R;

public class ConfirmVoucherGenerationDialogFragment extends DialogFragment {
    private static final String KEY_MESSAGE = "message";
    private String mMessage;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation the field is empty in the new instance, so the message is read back from
        // the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mMessage = savedInstanceState.getString(KEY_MESSAGE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(mMessage)
                .setPositiveButton(R.string.bonus_generation_alert_ok, onOkClick)
                .setNegativeButton(R.string.action_cancel, onCancelClick)
                .setTitle(R.string.bonus_generation_alert_title);

        final AlertDialog result = builder.create();
        // The buttons exist only once the dialog is shown, so their colours are applied in the
        // show listener rather than right after create.
        result.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                result.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(getResources().getColor(R.color.jumbo_gray));
                result.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(getResources().getColor(R.color.jumbo_blue));
            }
        });
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_MESSAGE, mMessage);
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    private DialogInterface.OnClickListener onOkClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            try {
                // The cast throws ClassCastException if a target fragment is set but does not
                // implement Callback. With no target, the click only closes the dialog.
                Callback targetFragment = (Callback) getTargetFragment();
                if (targetFragment != null) {
                    targetFragment.accept();
                }
            } catch (Error e) {
                throw e;
            }
        }
    };

    private DialogInterface.OnClickListener onCancelClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            try {
                Callback targetFragment = (Callback) getTargetFragment();
                if (targetFragment != null) {
                    targetFragment.cancel();
                }
            } catch (Error e) {
                throw e;
            }
        }
    };

    /**
     * Implemented by the fragment set as target: accept follows the positive button and cancel
     * follows the negative one.
     */
    public interface Callback {
        public void accept();

        public void cancel();
    }
}
