/*
 * Lets another screen pick a path: onCreate reads the extras, then showFolder fills the list for
 * one folder. A tap on a folder calls showFolder again, and a tap on a file goes to choose, which
 * returns the path and finishes. mFiles and the adapter's labels are filled together in
 * showFolder, so row positions line up. mFolder is the folder currently shown, which the Select
 * button returns.
 */
package com.eldaren.witalky;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File chooser. It starts in START_PATH, lists the folders and then the files there, opens a
 * folder on tap and returns a tapped file's full path as RESULT_PATH with RESULT_OK. With
 * CAN_SELECT_DIR the folder shown can be chosen too.
 */
public class FileDialog extends ListActivity {
	public static final String START_PATH = "START_PATH";
	public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	public static final String RESULT_PATH = "RESULT_PATH";

	private File mFolder;
	/**
	 * Holds the File behind each row at the same index as its label, so onListItemClick maps a
	 * tapped position straight to a File. showFolder clears and refills it for every folder.
	 */
	private ArrayList<File> mFiles = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog);

		Button mBtnSelect = (Button) findViewById(R.id.BtnSelectDir);
		// Only a true extra changes the button's visibility here; otherwise the layout's setting
		// stands. The listener is set either way.
		if (getIntent().getBooleanExtra(CAN_SELECT_DIR, false)) {
			mBtnSelect.setVisibility(View.VISIBLE);
		}
		mBtnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads mFolder at click time, so the folder returned is the one on screen after
				// any navigation.
				choose(mFolder);
			}
		});

		String mStart = getIntent().getStringExtra(START_PATH);
		// Without a START_PATH extra the list starts at the filesystem root.
		showFolder(new File(mStart != null ? mStart : "/"));
	}

	private void showFolder(File _Folder) {
		mFolder = _Folder;
		setTitle(_Folder.getPath());
		mFiles.clear();
		ArrayList<String> mNames = new ArrayList<String>();
		// The root has no parent, so it gets no "../" row. In any other folder, row 0 leads up.
		if (_Folder.getParentFile() != null) {
			mFiles.add(_Folder.getParentFile());
			mNames.add("../");
		}
		File[] mList = _Folder.listFiles();
		// listFiles gives null when the folder can't be read, leaving only the "../" row, if any.
		if (mList != null) {
			Arrays.sort(mList);
			// Folders first, then files.
			for (int pass = 0; pass < 2; pass++) {
				for (File mFile : mList) {
					// Pass 0 keeps directories and pass 1 keeps other entries, each in sorted
					// order. For example, sorted [a.txt, b/] is listed as "b/", then "a.txt".
					if (mFile.isDirectory() == (pass == 0)) {
						mFiles.add(mFile);
						mNames.add(mFile.getName() + (pass == 0 ? "/" : ""));
					}
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mNames));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File mFile = mFiles.get(position);
		// The "../" row's File is a directory too, so going up takes this same branch.
		if (mFile.isDirectory()) {
			showFolder(mFile);
		} else {
			choose(mFile);
		}
	}

	private void choose(File _File) {
		Intent mResult = new Intent();
		mResult.putExtra(RESULT_PATH, _File.getPath());
		setResult(RESULT_OK, mResult);
		finish();
	}
}
