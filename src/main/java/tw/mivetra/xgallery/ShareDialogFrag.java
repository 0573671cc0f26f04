/*
 * Shows a single-choice list of share options for one gallery image, rebuilt from ContentValues in
 * the fragment arguments. The first option opens the image's web URL in a viewer, and the second
 * sends the URL as plain text. Any choice closes the dialog, and every dismissal calls toggle on
 * the host GalleryImageViewActivity.
 */
package tw.mivetra.xgallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ShareDialogFrag extends DialogFragment {

	public static ShareDialogFrag newInstance(Gallery3Item item) {
		ShareDialogFrag c = new ShareDialogFrag();
		Bundle b = new Bundle();
		// Keeping the item in the arguments lets the dialog rebuild it after recreation.
		b.putParcelable(Const.GALLERY3_IMAGE, item.toCv());
		c.setArguments(b);
		return c;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		ContentValues cv = getArguments().getParcelable(Const.GALLERY3_IMAGE);
		final Gallery3Item item = new Gallery3Item(cv);

		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_share,
				null);
		// The root of dialog_share must be a ListView, or this cast throws.
		ListView lv = (ListView) v;

		String[] options = getResources().getStringArray(R.array.title_share_options);
		lv.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, options));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Positions follow the order of title_share_options; any other position only
				// dismisses.
				if (position == 0) {
					showImage(item);
				} else if (position == 1) {
					shareLink(item);
				}
				// Allows state loss, since the click may come after the activity has saved its
				// state.
				dismissAllowingStateLoss();
			}
		});
		builder.setView(v);

		v = getActivity().getLayoutInflater().inflate(R.layout.dialog_title, null);
		((TextView) v.findViewById(R.id.dialog_title)).setText(R.string.title_shareoption);
		builder.setCustomTitle(v);

		Dialog d = builder.create();

		// Set on the created dialog's window, which the builder does not reach.
		d.getWindow().setBackgroundDrawableResource(R.color.black);

		return d;
	}

	private void showImage(Gallery3Item item) {
		String s = item.getWebURL();
		// With no web URL nothing is opened, though the dialog still closes.
		if (s != null) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		((GalleryImageViewActivity) getActivity()).toggle();
		super.onDismiss(dialog);
	}

	private void shareLink(Gallery3Item item) {
		String s = item.getWebURL();
		// With no web URL nothing is sent, though the dialog still closes.
		if (s != null) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, s);
			sendIntent.setType("text/plain");
			// No chooser is built, so the system resolves an app for ACTION_SEND with text/plain.
			startActivity(sendIntent);
		}
	}
}
