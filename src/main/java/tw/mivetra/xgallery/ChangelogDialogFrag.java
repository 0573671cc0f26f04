/*
 * Shows the bundled changelog page in a dialog: onCreateDialog inflates a layout holding a
 * WebView, loads the asset URL from Const into it, and adds a titled close button.
 */
package tw.mivetra.xgallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

public class ChangelogDialogFrag extends DialogFragment {
  WebView mWebView = null;

  public static ChangelogDialogFrag newInstance() {
    return new ChangelogDialogFrag();
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View v = getActivity().getLayoutInflater().inflate(R.layout.webview, null);

    // A null listener means the close button just dismisses the dialog.
    builder.setNegativeButton(R.string.btn_close, null);
    builder.setView(v);
    builder.setTitle(R.string.title_changelog);

    mWebView = (WebView) v.findViewById(R.id.webview);
    mWebView.loadUrl(Const.CHANGELOG);

    return builder.create();
  }
}
