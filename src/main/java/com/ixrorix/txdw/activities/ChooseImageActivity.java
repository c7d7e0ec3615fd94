/*
 * Lets the user browse external storage in a grid and mark several images, returned as extras
 * "image0", "image1", and so on. Three paths change currentDir: toolbar navigation, the Back key
 * and onPathSelected. Each shows a non-cancelable spinner and starts a new ImageLoadTask. The task
 * lists the folder in doInBackground, then hands the sorted items to the adapter, dismisses the
 * spinner and rebuilds the menu. The menu offers select-all and add only when the grid has items;
 * add saves currentDir under "chooseimage" before finishing.
 */
package com.ixrorix.txdw.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.adapter.ImageListAdapter;
import com.ixrorix.txdw.glide.GlideApp;
import com.ixrorix.txdw.texture.FileItem;
import com.ixrorix.txdw.texture.FileItemComparator;
import com.ixrorix.txdw.texture2.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChooseImageActivity extends BaseActivity implements ImageListAdapter.ImagePathListener {

	RecyclerView imageListView;
	ImageListAdapter imageAdapter;
	File currentDir = Environment.getExternalStorageDirectory();
	/**
	 * The extension is lowercased before this lookup, so "photo.PNG" is matched through the entry
	 * "png".
	 */
	String[] imageExtensions = new String[]{"png", "jpeg", "jpg", "bmp", "PNG", "JPG", "JPEG", "BMP"};
	private ProgressDialog loadingDialog;
	SharedPreferences prefs;
	
	/**
	 * Fits one column per 120 dp of screen width. E.g. 1080 px at density 3.0 is 360 dp, which
	 * gives 3 columns; the cast drops the fraction.
	 */
	public static int getColumnCount(Context context){
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
		return (int) (dpWidth / 120.f);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_choose_image);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);	
		
		setContentView(R.layout.activity_choose_image);	
		
		
        // Use the toolbar as the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
		applyToolbarTheme(toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toolbar arrow acts like Back: it closes at the storage root and otherwise
				// loads the parent folder.
				if(currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString()))
					ChooseImageActivity.this.finish();
				else{
					currentDir = currentDir.getParentFile();
					loadingDialog = new ProgressDialog(ChooseImageActivity.this);
					loadingDialog.setIndeterminate(false);
					loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadingDialog.setMessage(getString(R.string.loading));
					loadingDialog.setCancelable(false);
					loadingDialog.show();
					new ImageLoadTask().execute();
				}
			}
		});
        
		imageListView =  findViewById(R.id.listimages);
		
		int numColumn=getColumnCount(getApplicationContext());
		
		GridLayoutManager manager = new GridLayoutManager(this,numColumn);
		imageListView.setLayoutManager(manager);
		
		// The adapter gets a Glide request manager tied to this activity's lifecycle for loading
		// thumbnails.
		imageAdapter = new ImageListAdapter(GlideApp.with(this));
		imageListView.setAdapter(imageAdapter);
		imageAdapter.setListener(this);

		// Restores the folder saved by the last successful add, falling back to the root if that
		// path no longer exists.
		String last = prefs.getString("chooseimage", Environment.getExternalStorageDirectory().toString());
		try{
			currentDir = new File(last);
		}
		catch(Exception e){
			currentDir = Environment.getExternalStorageDirectory();
		}
		
		if(!currentDir.exists()){
			currentDir = Environment.getExternalStorageDirectory();
		}
		
		// The first listing runs in the background too; the spinner stays up until onPostExecute
		// dismisses it.
		loadingDialog = new ProgressDialog(ChooseImageActivity.this);
		loadingDialog.setIndeterminate(false);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		new ChooseImageActivity.ImageLoadTask().execute();
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chooseimage_menu, menu);
		applyMenuTheme(menu);

        MenuItem selectall = menu.findItem(R.id.selectall);
        MenuItem addSelected = menu.findItem(R.id.addimages);
        
        // Select-all and add are shown only when imageAdapter.getItemCount() is positive.
        // invalidateOptionsMenu after each load re-runs this check.
        if(imageAdapter.getItemCount() > 0){
        selectall.setVisible(true);
        addSelected.setVisible(true);
        }
        else{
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
        
        	// i numbers the extras from 0 with no gaps, counting only marked items. Three marked
        	// images give image0, image1 and image2.
        	int i=0;
        	for (FileItem img : imageAdapter.getItems()) {
        		if(img.isMarked()){
        		  resultIntent.putExtra("image"+String.valueOf(i),img.getPath());
        		  i++;
        		}
        	}
            // With nothing marked, the add item does nothing and the activity stays open.
            if(i>0){
            	SharedPreferences.Editor editor = prefs.edit();
    	        editor.putString("chooseimage",currentDir.getAbsolutePath());
    	        editor.apply();
            	setResult(RESULT_OK, resultIntent);
            	finish();
            }
        	
        }
        
        if (id == R.id.selectall) {
      	  // Selection state is kept in the adapter, which does the toggling.
      	  imageAdapter.toggleSelectAll();
        }
        
        return super.onOptionsItemSelected(item);
	}
	
	public boolean isStorageMounted()
	{	    
		String state = Environment.getExternalStorageState();
	 
	    return Environment.MEDIA_MOUNTED.equals(state);
	}


	/**
	 * Each navigation makes a new task with its own images list, so a later task never adds to an
	 * earlier task's results.
	 */
	class ImageLoadTask extends AsyncTask<Void,Void,Void>{

		private List<FileItem> images;
		
		protected ImageLoadTask(){
			images = new ArrayList<>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// If storage is not mounted, the task returns with an empty list. onPostExecute still
			// runs, which empties the grid and dismisses the spinner.
			if(!isStorageMounted()){
				AlertDialog.Builder dlg = new AlertDialog.Builder(ChooseImageActivity.this);
				dlg.setTitle(R.string.error);
				dlg.setCancelable(false);
				
				dlg.setMessage(R.string.err_readexternaklstorage);
				dlg.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ChooseImageActivity.this.finish();
					}
				});
				// A dialog is made and shown on the UI thread only.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dlg.create().show();
					}
				});
				return null;
			}
	        File[] files = currentDir.listFiles();
	        if (files != null) {
				for (File file : files) {
					try {
						// Every directory is listed. A plain file is listed only if it has an
						// image extension and FileItem reports it as regular.
						if (file.isDirectory()) images.add(new FileItem(file));
						else {
							// Text after the last dot of the full path. A path with no dot gives
							// index 0 and the whole path, which matches no extension.
							String fileExtension = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".") + 1);
							if (Arrays.asList(imageExtensions).contains(fileExtension.toLowerCase())) {
								FileItem imageItem = new FileItem(file);
								if (imageItem.isRegular()) images.add(imageItem);
							}
						}
					} catch (Exception e) {
						Logger.log("Unable to process file in choose image activity");
						Logger.logException(e);
					}
				}
				if (images.size() > 0)
					Collections.sort(images, new FileItemComparator());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
			// once.
			ChooseImageActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageAdapter.replaceItems(images);
					loadingDialog.dismiss();
					// Rebuilds the menu so select-all and add match the new item count.
					invalidateOptionsMenu();
				}
			});
		}
	}

	@Override
	public void onPathSelected(String path) {
		// Called by the adapter with a folder's path; it loads that folder the same way the Back
		// paths do.
		currentDir = new File(path);
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setIndeterminate(false);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		new ImageLoadTask().execute();
	}

	@Override
	public void onBackPressed() {
		if(currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString()))
			ChooseImageActivity.this.finish();
		else{
			currentDir = currentDir.getParentFile();
			loadingDialog = new ProgressDialog(ChooseImageActivity.this);
			loadingDialog.setIndeterminate(false);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.setMessage(getString(R.string.loading));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			new ChooseImageActivity.ImageLoadTask().execute();
		}		
	}
}
