package tw.mivetra.xgallery;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONTokener;

import tw.mivetra.weaklib.Utils;
import tw.mivetra.weaklib.net.Connection.Response;
import tw.mivetra.weaklib.net.HttpConnection;
import tw.mivetra.xgallery.db.DbHelper;
import tw.mivetra.xgallery.db.Gallery3User;

/**
 * Form for one gallery account. OK logs in to the gallery for its API key and saves the row; a
 * null account adds a new one.
 */
public class GalleryEditFrag extends Fragment {
	private EditText mUrl = null, mDesc = null, mUser = null, mPass = null, mAUser = null, mAPass = null;
	private Gallery3User mAccount = null;
	private LoginTask mLoginTask = null;

	public static GalleryEditFrag newInstance(ContentValues account) {
		GalleryEditFrag frag = new GalleryEditFrag();
		Bundle b = new Bundle();
		b.putParcelable(Const.GALLERY3_ACCOUNT, account);
		frag.setArguments(b);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gallery_edit, container, false);
		mUrl = (EditText) v.findViewById(R.id.edit_url);
		mDesc = (EditText) v.findViewById(R.id.edit_desc);
		mUser = (EditText) v.findViewById(R.id.edit_user);
		mPass = (EditText) v.findViewById(R.id.edit_pass);
		mAUser = (EditText) v.findViewById(R.id.edit_auser);
		mAPass = (EditText) v.findViewById(R.id.edit_apass);

		v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});

		v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		// The account is filled in only on first creation; after that the fields keep what the
		// user typed.
		ContentValues cv = getArguments().getParcelable(Const.GALLERY3_ACCOUNT);
		if (cv != null) {
			mAccount = new Gallery3User(cv);
			if (savedInstanceState == null) {
				mUrl.setText(mAccount.url);
				mUser.setText(mAccount.user);
				mDesc.setText(mAccount.desc);
			}
		}
		return v;
	}

	private static String text(EditText et) {
		return et.getText().toString().trim();
	}

	private void save() {
		String url = text(mUrl);
		String desc = text(mDesc);
		String user = text(mUser);
		String pass = text(mPass);

		if (url.length() == 0 || desc.length() == 0 || user.length() == 0 || pass.length() == 0) {
			Utils.toast(getActivity(), R.string.msg_required_fields);
			return;
		}
		// A login is already running.
		if (mLoginTask != null) {
			return;
		}

		// An empty basic-auth field means the gallery needs none.
		String auser = text(mAUser);
		String apass = text(mAPass);
		if (auser.length() > 0 && apass.length() > 0) {
			PrefsHelper.getInstance(getActivity()).basic_auth(url, auser, apass);
			Application ap = getActivity().getApplication();
			if (ap instanceof BasicAuthApplication) {
				((BasicAuthApplication) ap).setBasicAuth(auser, apass);
			}
		}

		mLoginTask = new LoginTask();
		Utils.executeAsyncTask(mLoginTask, url, user, pass, desc);
	}

	/**
	 * Params are the URL, user, password and description. The result is the API key, or null when
	 * the login was refused or failed.
	 */
	private class LoginTask extends AsyncTask<String, Void, String> {
		private String url, user, desc;

		@Override
		protected String doInBackground(String... params) {
			url = params[0];
			user = params[1];
			desc = params[3];
			try {
				// Gallery3 answers a good login with 200 and the key as a JSON string.
				Response res = HttpConnection.newInstance(Gallery3Utils.getRestApiURL(url)).data("user", user)
						.data("password", params[2]).post();
				if (res.statusCode() == 200) {
					Object key = new JSONTokener(res.body()).nextValue();
					if (key instanceof String) {
						return (String) key;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				// a malformed URL
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String apikey) {
			mLoginTask = null;
			Activity a = getActivity();
			if (a == null) {
				return;
			}
			if (apikey == null) {
				Utils.toast(a, R.string.msg_login_failed);
				return;
			}

			DbHelper db = DbHelper.getInstance(a);
			if (mAccount == null) {
				db.insert(url, user, apikey, desc);
			} else {
				db.update(mAccount._id, url, user, apikey, desc);
			}
			a.setResult(Activity.RESULT_OK);
			a.finish();
		}
	}
}
