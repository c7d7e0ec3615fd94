/*
 * Lets the user browse external storage and mark several files with one extension, returned as
 * extras "txd0", "txd1", and so on. The extension is "txd" unless the caller passes FILE_KEY.
 * loadFiles refills the shared entries list in place (up entry, folders, matching files) and
 * counts the matching files. reload then notifies the adapter and rebuilds the menu. onItemClick
 * moves between folders on folder and up rows. Selection is kept on each TextureInfo and read back
 * when add is chosen, which saves currentDir under "choosearchive".
 */
package com.ixrorix.txdw.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.adapter.MultipleFileChooserAdapter;
import com.ixrorix.txdw.texture.TextureInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseMultipleFilesActivity extends BaseActivity implements MultipleFileChooserAdapter.FileSelectListener {

	RecyclerView fileListView;
	MultipleFileChooserAdapter fileAdapter;
	/**
	 * Compared case-sensitively with the text after the last dot of each file name.
	 */
	String extension = "txd";
	List<TextureInfo> entries = new ArrayList<>();
	File currentDir = Environment.getExternalStorageDirectory();
	SharedPreferences prefs;

	/**
	 * 0 means the next select-all marks every entry; 1 means it clears them.
	 */
	private int allSelectedState = 0;
	/**
	 * The number of matching files in the current folder; onCreateOptionsMenu uses it to show or
	 * hide select-all and add.
	 */
	private int selectableCount = 0;

	private void loadFiles(){
		if(!isStorageMounted()){
			AlertDialog.Builder dlg = new AlertDialog.Builder(ChooseMultipleFilesActivity.this);
			dlg.setTitle(R.string.error);
			dlg.setCancelable(false);

			dlg.setMessage(R.string.err_readexternaklstorage);
			dlg.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ChooseMultipleFilesActivity.this.finish();
				}
			});
			dlg.create().show();
		}
		entries.clear();
		selectableCount = 0;
		File[] files = currentDir.listFiles();
		ArrayList<String> sorter = new ArrayList<>();
		if(isStorageMounted() && files != null)
		for (File file : files) {
			sorter.add(file.getName());
		}
		Collections.sort(sorter,String.CASE_INSENSITIVE_ORDER);

		if(!currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString()))
			entries.add(new TextureInfo(getString(R.string.up),currentDir.getAbsolutePath().toString(),R.mipmap.choosefile_up,3));


		for (String st : sorter) {
			for (File file : files) {
				if(file.isDirectory() && file.getName().equals(st)){
					entries.add(new TextureInfo(st,file.getAbsolutePath().toString(),R.mipmap.choosefile_folder,2));
				}
			}
		}
		//Add files with the requested extension
		for (String st : sorter) {
			for (File file : files) {
				if(!file.isDirectory()) {
					// Takes the last dot-separated piece, e.g. "a.b.txd" gives "txd". A name with
					// no dot gives the whole name, so a file named just "txd" matches too.
					String[] split = file.getName().split("\\.");
					String ext = split[split.length - 1];
					if (ext.equals(extension) && file.getName().equals(st)) {
						// Type 1 marks a pickable file, and only these rows are counted and
						// returned.
						entries.add(new TextureInfo(st, file.getAbsolutePath().toString(), R.mipmap.choosefile_txt, 1));
						selectableCount++;
					}
				}
			}
		}
	}

	/**
	 * entries is the same list the adapter holds, so notifying it is enough to show the new
	 * contents.
	 */
	private void reload(){
		loadFiles();
		fileAdapter.notifyDataSetChanged();
		invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_choose_multiple_files);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_choose_multiple_files);


		// Use the toolbar as the action bar
		Toolbar toolbar = findViewById(R.id.toolbar);
		applyToolbarTheme(toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChooseMultipleFilesActivity.this.finish();
			}
		});

		// A caller can ask for another extension; with no extras at all the default stays.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			extension = extras.getString("FILE_KEY");
		}

		fileListView =  findViewById(R.id.listabstractfiles);
		fileAdapter = new MultipleFileChooserAdapter(this, entries);
		fileListView.setAdapter(fileAdapter);
		fileAdapter.setListener(this);

		String last = prefs.getString("choosearchive", Environment.getExternalStorageDirectory().toString());
		try{
			currentDir = new File(last);
		}
		catch(Exception e){
			currentDir = Environment.getExternalStorageDirectory();
		}

		if(!currentDir.exists()){
			currentDir = Environment.getExternalStorageDirectory();
		}
		// Uses loadFiles rather than reload, because the menu is first built after onCreate
		// anyway.
		loadFiles();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chooseimage_menu, menu);
		applyMenuTheme(menu);

		MenuItem selectall = menu.findItem(R.id.selectall);
		MenuItem addSelected = menu.findItem(R.id.addimages);

		if(selectableCount > 0) {
			selectall.setVisible(true);
			addSelected.setVisible(true);
		} else {
			selectall.setVisible(false);
			addSelected.setVisible(false);
		}

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.addimages) {

			Intent resultIntent = new Intent();

			int i=0;
			for (TextureInfo entry : entries) {
				// Select-all also marks up and folder rows, so the type check keeps those out of
				// the result.
				if(entry.isSelected() && entry.getType() == 1){
					resultIntent.putExtra("txd"+String.valueOf(i),entry.getPath());
					i++;
				}
			}
			if(i>0){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("choosearchive",currentDir.getAbsolutePath());
				editor.apply();
				setResult(RESULT_OK, resultIntent);
				finish();
			}

		}

		if (id == R.id.selectall) {
			int selCount=0;
			for (TextureInfo entry : entries) {
				if(entry.isSelected()){
					selCount++;
				}
			}
			// If every row is already selected, e.g. marked by hand, the state is forced to 1 so
			// that this tap clears them.
			if(selCount==entries.size())
				allSelectedState=1;

			if(allSelectedState==0){ //select all
				for (TextureInfo entry : entries) {
					entry.setSelected(true);
				}
				allSelectedState=1;
			}else{
				for (TextureInfo entry : entries) {
					entry.setSelected(false);
				}
				allSelectedState=0;
			}
			fileAdapter.notifyDataSetChanged();
		}

		return super.onOptionsItemSelected(item);
	}

	public boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	public void onItemClick(int position) {
		int type = entries.get(position).getType();

		switch (type){
			// Only folder (2) and up (3) rows move between folders; taps on file rows do not
			// change currentDir here.
			case 2:
				currentDir = new File(entries.get(position).getPath());
				reload();
				break;
			case 3:
				currentDir = currentDir.getParentFile();
				reload();
				break;
		}
	}

}
