/*
 * Shows a yes-or-no question in an AlertDialog built from the id, title and message stored by
 * newInstance, with the title in a custom layout and a black window. The listener is the one piece
 * of state kept outside the arguments.
 */
package tw.mivetra.xgallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

/**
 * Asks the user to confirm an operation. OK calls the listener with the request id and a null
 * Bundle; Cancel only closes the dialog.
 */
public class ConfirmDialogFrag extends DialogFragment {
	/**
	 * Argument keys, written by newInstance and read back in onCreateDialog.
	 */
	private static final String REQUEST_ID = "request_id";
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private OnConfirmOkListener mListener = null;

	/**
	 * The values go into the arguments Bundle rather than fields, so a fragment the system
	 * recreates still has them.
	 */
	public static ConfirmDialogFrag newInstance(int requestId, String title, String message) {
		ConfirmDialogFrag frag = new ConfirmDialogFrag();
		Bundle b = new Bundle();
		b.putInt(REQUEST_ID, requestId);
		b.putString(TITLE, title);
		b.putString(MESSAGE, message);
		frag.setArguments(b);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Final so the OK listener can read the request id from it when the button is clicked.
		final Bundle b = getArguments();

		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_title, null);
		((TextView) v.findViewById(R.id.dialog_title)).setText(b.getString(TITLE));
		builder.setCustomTitle(v);
		builder.setMessage(b.getString(MESSAGE));

		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no listener set, OK only closes the dialog.
				if (mListener != null) {
					mListener.confirmOk(b.getInt(REQUEST_ID), null);
				}
			}
		});
		// A null listener makes Cancel just dismiss the dialog.
		builder.setNegativeButton(R.string.btn_cancel, null);

		Dialog d = builder.create();
		d.getWindow().setBackgroundDrawableResource(R.color.black);
		return d;
	}

	/**
	 * The listener is not saved with the fragment, so a recreated instance starts with none until
	 * this is called again.
	 */
	public void setOnConfirmOkListener(OnConfirmOkListener listener) {
		mListener = listener;
	}
}
