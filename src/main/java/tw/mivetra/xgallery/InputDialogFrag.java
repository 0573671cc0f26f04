/*
 * Asks for one line of text in a dialog with a custom layout and title, prefilled with an optional
 * default. OK hides the keyboard and passes the trimmed text under the album-name key to the
 * listener. Blank input yields a null bundle but still RESULT_OK. The listener is a plain field,
 * not kept in the arguments, so after the dialog is recreated OK only dismisses unless
 * setOnConfirmOkListener is called again.
 */
package tw.mivetra.xgallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class InputDialogFrag extends DialogFragment {
	private static final String TITLE = "title";
	private static final String VALUE = "value";
	private OnConfirmOkListener mListener = null;

	public static InputDialogFrag newInstance(int title_res, String defaultvalue) {
		InputDialogFrag frag = new InputDialogFrag();
		Bundle b = new Bundle();
		b.putInt(TITLE, title_res);
		b.putString(VALUE, defaultvalue);
		frag.setArguments(b);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog, null);
		final EditText et = (EditText) v.findViewById(R.id.name);
		Button btnOK = (Button) v.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
		builder.setView(v);

		Bundle b = getArguments();
		int title_res = b.getInt(TITLE);
		String value = b.getString(VALUE);
		
		// v is reused for the title view; et and the buttons already hold the body's views.
		v = getActivity().getLayoutInflater().inflate(R.layout.dialog_title, null);
		TextView tv = (TextView) v.findViewById(R.id.dialog_title);
		tv.setText(title_res);
		builder.setCustomTitle(v);

		if (value != null) {
			et.setText(value);
		}

		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener, OK just dismisses without hiding the keyboard.
				if (mListener != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					
					Bundle b = null;
					String name = et.getText().toString().trim();
					if (name.length() != 0) {
						b = new Bundle();
						b.putString(Const.GALLERY3_ALBUMNAME, name);
					}
					
					mListener.confirmOk(Activity.RESULT_OK, b);
				}
				
				// Dismissing while allowing state loss avoids an exception if the activity's state
				// was already saved.
				dismissAllowingStateLoss();
				
			}
			
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();				
			}
			
		});

		Dialog d = builder.create();
		d.getWindow().setBackgroundDrawableResource(R.color.black);
		return d;
	}

	public void setOnConfirmOkListener(OnConfirmOkListener listener) {
		mListener = listener;
	}
}
