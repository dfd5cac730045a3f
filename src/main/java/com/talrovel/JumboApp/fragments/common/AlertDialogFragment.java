/*
 * Shows a simple alert dialog. Its title, message and two button labels are put into the arguments
 * Bundle by newInstance and read back in onCreateDialog; any null value leaves that part out.
 * Button clicks are forwarded to the AlertDialogListener held in a field. When the dialog shows,
 * the negative button is recolored gray and the positive button blue.
 */
package com.talrovel.JumboApp.fragments.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.talrovel.JumboApp.R;

public class AlertDialogFragment extends DialogFragment {
	public static final String TAG = "AlertDialogFragment";
	
	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_POSITIVE_LABEL = "positiveLabel";
	private static final String KEY_NEGATIVE_LABEL = "negativeLabel";
	
	private String mTitle;
	private String mMessage;
	private String mPositiveLabel;
	private String mNegativeLabel;
	private AlertDialogListener mListener;
	
	public interface AlertDialogListener {
		public void onPositive();
		public void onNegative();
	}
	
	public static AlertDialogFragment newInstance(String title, String message, String positiveLabel, String negativeLabel, AlertDialogListener listener) {
		// A listener is required; null throws IllegalArgumentException before any fragment is
		// built.
		if (listener == null) {
			throw new IllegalArgumentException("AlertDialogFragment listener can't be null");
		}
		
		AlertDialogFragment f = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		
		bundle.putString(KEY_TITLE, title);
		bundle.putString(KEY_MESSAGE, message);
		bundle.putString(KEY_POSITIVE_LABEL, positiveLabel);
		bundle.putString(KEY_NEGATIVE_LABEL, negativeLabel);
		f.setArguments(bundle);
		
		f.setAlertListener(listener);

		return f;
	}	 
	
	/**
	 * Must set alert listener, it is notified when a button is clicked.
	 * */
	public void setAlertListener(AlertDialogListener listener) {
		mListener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Values are read from the arguments each time the dialog is built, not from fields set
		// earlier.
		mTitle = getArguments().getString(KEY_TITLE);
		mMessage = getArguments().getString(KEY_MESSAGE);
		mPositiveLabel = getArguments().getString(KEY_POSITIVE_LABEL);
		mNegativeLabel = getArguments().getString(KEY_NEGATIVE_LABEL);

		if (mTitle != null) {
			builder.setTitle(mTitle);	
		} 
		
		if (mMessage != null) {
			builder.setMessage(mMessage);	
		} 
		
		if (mPositiveLabel != null) {
			builder.setPositiveButton(mPositiveLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The listener runs first, then the dialog is dismissed.
					mListener.onPositive();
					dialog.dismiss();
				}
			});
		}
		
		if (mNegativeLabel != null) {
			builder.setNegativeButton(mNegativeLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mListener.onNegative();
					// cancel() closes the dialog like dismiss but also fires any cancel listener
					// set on the dialog.
					dialog.cancel();
				}
			});
		}

		final AlertDialog result = builder.create();

		// change color of buttons
		result.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				result.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
						getResources().getColor(R.color.jumbo_gray));
				result.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
						getResources().getColor(R.color.jumbo_blue));
			}
		});

		return result;
	}
}
