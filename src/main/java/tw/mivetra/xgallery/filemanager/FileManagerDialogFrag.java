/*
 * Shows a browsable list of readable, non-hidden folders and image files, in one of two modes
 * chosen by the arguments: picking images to upload, or picking a folder to download to. mRecord
 * is a stack of folders whose top is the folder on screen. A folder click pushes, upDir pops and
 * lists the parent, and listFileData refills the adapter and resets selections. The button hands
 * back either the selected paths or the current folder as activity result extras. The instance is
 * retained, so model, stack and loader survive recreation.
 */
package tw.mivetra.xgallery.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import tw.mivetra.xgallery.Const;
import tw.mivetra.xgallery.R;
import tw.mivetra.xgallery.lazylist.ImageLoader;
import tw.mivetra.xgallery.lazylist.ImageLoaderListener;

public class FileManagerDialogFrag extends ListFragment {

	private TextView mLabel = null;
	private Button mBtnUpload = null;
	private Button mBtnCancel = null;

	/**
	 * The adapter wraps this exact list, so adapter add and clear change it too. Being non-null
	 * also marks that first-time setup in onActivityCreated has run.
	 */
	private ArrayList<FileData> mModel = null;
	private FileDataAdapter mAdapter = null;
	/**
	 * Folders from the filesystem root down to the one on screen, with the one on screen on top.
	 */
	private Stack<File> mRecord = null;

	private ImageLoader mLoader = null;
	/**
	 * Number of selected entries in the current folder; toggleSelect keeps it in step, and every
	 * folder listing resets it to zero.
	 */
	private int mSelectedCnt = 0;
	/**
	 * True when picking a download folder rather than image files to upload.
	 */
	private boolean bSelectFolder = false;

	/**
	 * 
	 * a file entry shown in the list, with its selection state
	 *
	 */
	private class FileData {
		boolean selected = false;
		File cur = null;
	}

	/**
	 * 
	 * holder represents a row in list
	 *
	 */
	private class FileDataHolder {
		private View view = null;
		private ImageView type = null;
		private TextView name = null;

		public FileDataHolder(final View v) {
			view = v;
			type = (ImageView) v.findViewById(R.id.filetype);
			name = (TextView) v.findViewById(R.id.filename);
		}

		public void show(final FileData d) {

			// The tag is the same URI string handed to the image loader, so the loader listener
			// can ignore a bitmap that arrives after this recycled row has moved to another file.
			// Folder rows get a tag too, so a late bitmap never replaces the folder icon.
			type.setTag(Uri.fromFile(d.cur).toString());

			// Selection is shown only through the row background colour.
			if (d.selected) {
				view.setBackgroundColor(getResources().getColor(R.color.holo_light_blue));

			} else {
				view.setBackgroundColor(getResources().getColor(R.color.transparent));
			}

			if (d.cur.isDirectory()) {
				type.setImageResource(R.drawable.folder);

			} else {
				Uri uri = Uri.fromFile(d.cur);
				mLoader.displayImage(uri.toString(), type);
			}

			name.setText(d.cur.getName());

		}

	}

	private class FileDataAdapter extends ArrayAdapter<FileData> {

		public FileDataAdapter(final Context context, final List<FileData> model) {
			super(context, R.layout.filemanager_row, model);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries its holder in its tag, so only new rows are inflated
			// and looked up.
			View row = convertView;
			FileDataHolder holder = null;
			if (row == null) {

				row = getActivity().getLayoutInflater().inflate(R.layout.filemanager_row, parent, false);

				holder = new FileDataHolder(row);
				row.setTag(holder);

			} else {
				holder = (FileDataHolder) row.getTag();
			}

			FileData d = getItem(position);
			holder.show(d);

			return row;
		}

	}

	/**
	 * Keeps readable, non-hidden entries that are either folders or files whose name maps to an
	 * image type; everything else never reaches the list.
	 */
	FileFilter mFileFilter = new FileFilter() {

		@Override
		public boolean accept(final File pathname) {
			boolean b = false;
			if (pathname.canRead() && !pathname.isHidden()) {

				if (pathname.isDirectory()) {
					b = true;

				} else if (isImage(pathname)) {
					b = true;
				}
			}

			return b;
		}

	};

	/**
	 * Same order as FileComparator: folders first, then names compared after lowercasing in the US
	 * locale.
	 */
	Comparator<File> mFileComparator = new Comparator<File>() {

		@Override
		public int compare(final File lhs, final File rhs) {

			int r = 0;
			if (lhs.isDirectory()) {
				if (rhs.isDirectory()) {

					String ls = lhs.getName().toLowerCase(Locale.US);
					String rs = rhs.getName().toLowerCase(Locale.US);
					r = ls.compareTo(rs);

				} else {
					r = -1;
				}

			} else {
				if (rhs.isDirectory()) {
					r = 1;

				} else {
					String ls = lhs.getName().toLowerCase(Locale.US);
					String rs = rhs.getName().toLowerCase(Locale.US);
					r = ls.compareTo(rs);
				}
			}
			return r;
		}

	};

	public static FileManagerDialogFrag newInstance(final String album, final boolean choose) {
		FileManagerDialogFrag c = new FileManagerDialogFrag();

		// Supply album name and folder-selection mode as arguments.
		Bundle b = new Bundle();
		b.putString(Const.GALLERY3_ALBUMNAME, album);
		b.putBoolean(Const.GALLERY3_SELECTED_DIR, choose);

		c.setArguments(b);

		return c;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.filemanager, container, false);

		mLabel = (TextView) v.findViewById(R.id.label_upload);

		mBtnUpload = (Button) v.findViewById(R.id.btn_upload);
		mBtnUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doUpload();

			}
		});

		mBtnCancel = (Button) v.findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doCancel();

			}
		});

		// In file mode the button stays off until something is selected; folder mode turns it back
		// on in onActivityCreated.
		mBtnUpload.setEnabled(false);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With the instance retained, a recreated view finds mModel already set, and only the
		// adapter is reattached to the new list view.
		setRetainInstance(true);

		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Bundle b = getArguments();
		// Arguments come from newInstance; a fragment built any other way has none.
		bSelectFolder = b.getBoolean(Const.GALLERY3_SELECTED_DIR);
		String album = b.getString(Const.GALLERY3_ALBUMNAME);

		File f = null;
		if (bSelectFolder) {
			mLabel.setText(R.string.label_download_to);
			mBtnUpload.setText(R.string.btn_ok);
			mBtnUpload.setEnabled(true);
			f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

		} else {
			if (album != null) {
				mLabel.setText(getString(R.string.label_upload_to) + " '" + album + "'");
			}
			f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		}

		// Only the first run creates the loader, stack, model and adapter.
		if (mModel == null) {
			mLoader = ImageLoader.getInstance(getActivity());
			mLoader.setImageLoaderListener(mImageLoaderListener);

			mRecord = new Stack<File>();

			mModel = new ArrayList<FileData>();
			mAdapter = new FileDataAdapter(getActivity(), mModel);
			getListView().setAdapter(mAdapter);

			File f2 = f;

			// record the path from the root down to the start directory
			ArrayList<File> list = new ArrayList<File>();
			list.add(f2);
			while (f2.getParentFile() != null) {
				f2 = f2.getParentFile();
				list.add(f2);
			}
			// The list runs from the start folder up to the root, so pushing it in reverse leaves
			// the start folder on top. For a start folder /a/b the list is [/a/b, /a, /], and the
			// stack ends with /a/b on top.
			int count = list.size();
			for (int i = count - 1; i >= 0; i--) {
				mRecord.push(list.get(i));
			}

			// A null child means no row is singled out for selection.
			listFileData(f, null);

		} else {
			getListView().setAdapter(mAdapter);
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		FileData data = mAdapter.getItem(position);

		// A tap on a folder navigates into it. In folder-selection mode nothing is ever selected.
		if (data.cur.isDirectory()) {
			// Pushed before listing, so the stack top stays the folder on screen.
			mRecord.push(data.cur);
			listFileData(data.cur, null);

		} else if (!bSelectFolder) {
			toggleSelect(data);
		}

	}

	/**
	 * Flips the entry, redraws the rows for the new colour, and keeps the count and button in
	 * step. With three selected, the button reads the upload text followed by "(3)"; at zero it is
	 * disabled.
	 */
	private void toggleSelect(final FileData data) {

		data.selected = !data.selected;
		mAdapter.notifyDataSetChanged();
		
		if (data.selected) {
			mSelectedCnt++;
			
		} else {
			mSelectedCnt--;
		}
		
		if (mSelectedCnt > 0) {
			mBtnUpload.setEnabled(true);
			mBtnUpload.setText(getString(R.string.btn_upload) + "(" + mSelectedCnt + ")");

		} else {
			mBtnUpload.setText(getString(R.string.btn_upload));
			mBtnUpload.setEnabled(false);
		}


	}

	/**
	 * Pops the folder on screen and lists its parent, passing the popped folder so its row is
	 * selected. Returns false when the stack is empty or the popped folder has no parent; in the
	 * latter case the root has already been popped.
	 */
	public boolean upDir() {
		boolean b = false;

		File f = null;
		if (!mRecord.isEmpty()) {
			f = mRecord.pop();
		}

		if (f != null) {
			File p = f.getParentFile();
			if (p != null) {
				listFileData(p, f);
				b = true;
			}
		}

		return b;
	}

	private void listFileData(final File f, final File child) {

		if (mLoader != null) {
			mLoader.restart();
		}

		// Only folder mode shows the current path in the label; in upload mode the label keeps the
		// album text.
		if (bSelectFolder) {
			mLabel.setText(getString(R.string.label_download_to) + " '" + f.getAbsolutePath() + "'");
		}

		// The Handler is bound to the calling thread's looper, so the refill runs later on that
		// thread, not inside this call.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// list files and directories
				if (f.exists()) {

					mAdapter.clear();
					// The selections went with the old entries, so the count starts again.
					if (!bSelectFolder) {
						mSelectedCnt = 0;
						mBtnUpload.setText(getString(R.string.btn_upload));
						mBtnUpload.setEnabled(false);
					}
					// listFiles gives null for an unreadable or non-directory path; the list is
					// then left empty.
					File[] lists = f.listFiles(mFileFilter);
					if (lists != null) {
						int position = -1;
						Arrays.sort(lists, mFileComparator);
						for (File d : lists) {
							FileData data = new FileData();
							data.cur = d;

							if (child != null && child.equals(d)) {
								// The index the child will take equals the model size before it is
								// added, so the third entry added gets 2.
								position = mModel.size();
							}

							mAdapter.add(data);
						}

						// position stays -1 when child is null or not among the entries.
						getListView().setSelection(position);
					}
				}
			}
		});

	}

	private boolean isImage(final File f) {
		boolean b = false;
		if (f != null) {

			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			// Decides by file name alone, using the platform's extension-to-MIME map. A type
			// containing "image", such as image/jpeg, counts; a name with no known type does not.
			String type = fileNameMap.getContentTypeFor(f.getAbsolutePath());
			if (type != null && type.toLowerCase(Locale.US).contains("image")) {
				b = true;
			}

		}

		return b;
	}

	private void doUpload() {
		Intent intent = new Intent();

		if (bSelectFolder) {
			// The stack top is the folder on screen, which is the one returned as the download
			// location.
			File f = mRecord.pop();
			if (f != null) {
				intent.putExtra(Const.EXTRA_DL_FILEPATH, f.getAbsolutePath());
			}

		} else {
			ArrayList<String> list = new ArrayList<String>();

			int count = mModel.size();
			// Collects the absolute paths of selected entries in list order, which is the sorted
			// display order.
			for (int i = 0; i < count; i++) {
				FileData data = mModel.get(i);
				if (data.selected) {
					list.add(data.cur.getAbsolutePath());
				}
			}

			intent.putStringArrayListExtra(Const.EXTRA_UPLOAD_ITEMS, list);
		}

		// The result reaches the caller only through these extras once the activity finishes.
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	private void doCancel() {
		// Finishes without setting a result, so the caller sees the default cancelled result.
		getActivity().finish();
	}

	ImageLoaderListener mImageLoaderListener = new ImageLoaderListener() {

		@Override
		public void onLoadingComplete(String url, ImageView view, Bitmap bitmap) {

			String tag = (String) view.getTag();
			// The bitmap is applied only when the view's tag still equals the loaded URL, or the
			// view has no tag; a row since reused for another file keeps what it shows.
			if (tag == null || tag.equals(url)) {
				view.setImageBitmap(bitmap);

			}

		}

	};

}
