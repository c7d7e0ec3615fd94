/*
 * Lets the user browse external storage for text-list files with known names and returns the
 * picked file's URI, plus the URIs of cache files in the same folder, to the caller. loadFileList
 * fills the shared entries list from currentDir in a fixed order: an up entry, then folders, then
 * SA names, then VC names. refreshList puts a new adapter over that list after each move between
 * folders. onFileSelected moves between folders on folder and up entries. On text entries it saves
 * currentDir under "choosefile" and calls returnSelection, which finishes with RESULT_OK only when
 * a dxt, etc or pvr cache file sits beside the text file. onCreate restores currentDir from
 * preferences before the first listing.
 */
package com.ixrorix.txdw.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.adapter.FileChooserAdapter;
import com.ixrorix.txdw.texture.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChooseFileActivity extends BaseActivity implements FileChooserAdapter.FileSelectListener{
	RecyclerView fileListView;
	ProgressBar progressBar;
	/**
	 * The adapters hold this same list object, and loadFileList clears and refills it in place.
	 */
	List<FileEntry> entries = new ArrayList<>();
	FileChooserAdapter fileAdapter;
	File currentDir = Environment.getExternalStorageDirectory();
	SharedPreferences prefs;
	
	//txt names
	String[] vcFileNames	= {"gamemisc.txt","gta3hi.txt","gta3img.txt","hud.txt","menu.txt"};
	/**
	 * "menu.txt" is in both name lists, so one menu.txt shows up twice: once as SA and once as VC,
	 * each with an extra label.
	 */
	String[] saFileNames	= {"cutscene.txt","gta_int.txt","gta3.txt","menu.txt","mobile.txt","player.txt","playerhi.txt","txd.txt","samp.txt"};
	/*
	 * entry type flags:
	 * 0 - vc
	 * 1 - sa
	 * 2 - folder
	 * 3 - up
	 * */
	
	private void returnSelection(String filepath,String version)
	{	  
		  // Extras are added one by one as each cache set is found; the intent is used only if the
		  // final count check passes.
		  Intent returnIntent = new Intent();
		  
		  
		  //Detect cache
		  File f  = new File(filepath);
		  File p = f.getParentFile();
		  
		  // Every file in the text file's folder is checked, so the cache must sit in the same
		  // directory as the chosen .txt.
		  File[] list = p.listFiles();
		  String dxtdat="";
		  String dxttmb="";
		  String dxttoc="";
		  
		  String etcdat="";
		  String etctmb="";
		  String etctoc="";
		  
		  String pvrdat="";
		  String pvrtoc="";
		  String unctmb="";
		  String pvrtmb="";
		  
		  int cntdxt=0;
		  int cntetc=0;
		  int cntpvr=0;
		  int cntunc=0;
		  
		  
		  for (File af : list) {
			  String af_name = af.getName();
			  
			  // Keeps everything after the first dot, e.g. "texdb.dxt.tmb" gives "dxt.tmb". A name
			  // with no dot gives indexOf -1, so the whole name is kept and falls to the default
			  // case.
			  String tailAfterFirstDot = af_name.substring(af_name.indexOf(".")+1, af_name.length());
		
			  // Each matching file overwrites the stored URI and bumps its format's counter. Two
			  // "*.dxt.dat" files in one folder therefore push cntdxt past 3.
			  switch (tailAfterFirstDot) {
				case "dxt.dat":
					dxtdat = Uri.fromFile(af).toString();
					cntdxt++;
					break;
				case "dxt.tmb":
					dxttmb = Uri.fromFile(af).toString();
					cntdxt++;
					break;
				case "dxt.toc":
					dxttoc = Uri.fromFile(af).toString();
					cntdxt++;
					break;
				case "etc.dat":
					etcdat = Uri.fromFile(af).toString();
					cntetc++;
					break;
				case "etc.tmb":
					etctmb = Uri.fromFile(af).toString();
					cntetc++;
					break;
				case "etc.toc":
					etctoc = Uri.fromFile(af).toString();
					cntetc++;
					break;
				case "pvr.dat":
					pvrdat = Uri.fromFile(af).toString();
					cntpvr++;
					break;
				case "pvr.tmb":
					pvrtmb = Uri.fromFile(af).toString();
					cntpvr++;
					break;
				case "pvr.toc":
					pvrtoc = Uri.fromFile(af).toString();
					cntpvr++;
					break;
				case "unc.tmb":
					unctmb = Uri.fromFile(af).toString();
					cntunc++;
					break;
				default:
					break;
				}
		  }
		  
		  // A format's three URIs are attached only when exactly three files matched, e.g. one
		  // each of dat, tmb and toc.
		  if(cntdxt == 3){
			  returnIntent.putExtra("dxtdat",dxtdat);
			  returnIntent.putExtra("dxttmb",dxttmb);
			  returnIntent.putExtra("dxttoc",dxttoc);
		  }
		  
		  if(cntetc == 3){
			  returnIntent.putExtra("etcdat",etcdat);
			  returnIntent.putExtra("etctmb",etctmb);
			  returnIntent.putExtra("etctoc",etctoc);
		  }
		  
		  
		  if(cntpvr == 3){
			  returnIntent.putExtra("pvrdat",pvrdat);
			  returnIntent.putExtra("pvrtmb",pvrtmb);
			  returnIntent.putExtra("pvrtoc",pvrtoc);
		  }
		  
		
		  
		  // The unc set is a single tmb file and is attached only when exactly one was found.
		  if(cntunc == 1)
			  returnIntent.putExtra("unctmb",unctmb);
		  
		  // The text file's URI, its bare name and the game tag ("VC" or "SA") are attached
		  // whatever cache was found.
		  returnIntent.putExtra("txt",Uri.fromFile(f).toString());
		  returnIntent.putExtra("txtname", f.getName());
		  returnIntent.putExtra("game", version);
		  
		  // This test checks for any match, not a full set. A folder holding only one .dxt.dat
		  // gives cntdxt 1, so the activity finishes with no dxt extras. An unc file alone still
		  // counts as no cache. After the dialog the user stays in the chooser.
		  if(cntdxt == 0 && cntetc == 0 && cntpvr == 0){
			  //alert
			  AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			  dlg.setTitle(R.string.error);
			  dlg.setCancelable(false);
			  dlg.setMessage(getString(R.string.cantfindcache));
			  dlg.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog,
						  int which) {
					dialog.dismiss();
				  }
			  });
			  dlg.create().show();
		  }else{
			  setResult(RESULT_OK, returnIntent);
			  finish();
		  }
		  
	}
	
	/**
	 * Rebuilds entries for currentDir. If storage is not mounted, the dialog is shown but the
	 * method goes on. sorter then stays empty, so at most the up entry is added.
	 */
	private void loadFileList() {
		if(!isStorageMounted()){
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.error);
			dlg.setCancelable(false);
			
			dlg.setMessage(R.string.err_readexternaklstorage);
			dlg.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ChooseFileActivity.this.finish();
				}
			});
			dlg.create().show();
		}
		entries.clear();
        
        //Collect all files,add name to sorter
        File[] files = currentDir.listFiles();
        ArrayList<String> sorter = new ArrayList<>();
		if(isStorageMounted() && files != null)
        for (File file : files) {
			sorter.add(file.getName());
		}
        // Names are sorted without regard to case, and each later pass walks this order and looks
        // up the File with that exact name. This keeps every group in sorted order.
        Collections.sort(sorter,String.CASE_INSENSITIVE_ORDER);
         
        //Add ..
        if(!currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString()))
        	entries.add(new FileEntry(getString(R.string.up),currentDir.getAbsolutePath().toString(),R.mipmap.choosefile_up,3));
        
        //Add folders
        for (String st : sorter) {
            for (File file : files) {
            	if(file.isDirectory() && file.getName().equals(st)){
            		entries.add(new FileEntry(st,file.getAbsolutePath().toString(),R.mipmap.choosefile_folder,2));
            	}
			} 
		}
         
        //Add sa files
		for (String st : sorter) {
            for (File file : files) {
            	// Matching is by exact, case-sensitive file name against saFileNames; type 1 marks
            	// the entry as SA.
            	if(Arrays.asList(saFileNames).contains(file.getName()) && file.getName().equals(st)){
            		if(st.equals("menu.txt"))
            			entries.add(new FileEntry(st + " " +getString(R.string.openassa),file.getAbsolutePath().toString(),R.mipmap.choosefile_txt,1));
            		else
            			entries.add(new FileEntry(st,file.getAbsolutePath().toString(),R.mipmap.choosefile_txt,1));
            	}
			} 
		}
         
        //Add vc files
		for (String st : sorter) {
            for (File file : files) {
            	if(Arrays.asList(vcFileNames).contains(file.getName()) && file.getName().equals(st)){
            		if(st.equals("menu.txt"))
            			entries.add(new FileEntry(st + " " +getString(R.string.openasvc),file.getAbsolutePath().toString(),R.mipmap.choosefile_txt,0));
            		else
						entries.add(new FileEntry(st,file.getAbsolutePath().toString(),R.mipmap.choosefile_txt,0));
            	}
			} 
		}        
    }
	
	/**
	 * Runs on the UI thread from start to end, so the list is hidden and the progress bar shown
	 * only while this call blocks.
	 */
	private void refreshList() {
		fileListView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadFileList();
        // A fresh adapter is made over the refilled entries list instead of notifying the old one.
        fileAdapter = new FileChooserAdapter(this, entries);
        fileListView.setAdapter(fileAdapter);
		fileAdapter.setListener(this);
        fileListView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
	
	public boolean isStorageMounted()
	{	    
		String state = Environment.getExternalStorageState();
	 
	    if(Environment.MEDIA_MOUNTED.equals(state))
	    {
	    	return true;
	    }
	    else
	    	return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_choose_file);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_choose_file);	
		
		
        // Use the toolbar as the action bar
		Toolbar toolbar = findViewById(R.id.toolbar);
		applyToolbarTheme(toolbar);
        setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChooseFileActivity.this.finish();
			}
		});
		
		// Restores the folder saved by the last text-file pick, falling back to the storage root.
		String last = prefs.getString("choosefile", Environment.getExternalStorageDirectory().toString());
		try{
			currentDir = new File(last);
		}
		catch(Exception e){
			currentDir = Environment.getExternalStorageDirectory();
		}
		
		// A saved folder that no longer exists, e.g. one that was deleted, sends the chooser back
		// to the root.
		if(!currentDir.exists()){
			currentDir = Environment.getExternalStorageDirectory();
		}
		// The first listing comes before the views are found. onCreate wires its own adapter here,
		// so the fileAdapter field stays null until the first refreshList.
		loadFileList();
		fileListView =  findViewById(R.id.list);
		FileChooserAdapter adapter = new FileChooserAdapter(this, entries);
		fileListView.setAdapter(adapter);
		adapter.setListener(this);
		fileListView.setVisibility(View.VISIBLE);
		// refreshList needs both fileListView and progressBar, so it must not run before this
		// point.
		progressBar = findViewById(R.id.choosefileprogress);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onFileSelected(int position) {
		entries.get(position).getName();
		// Type codes follow the flag table above: 0 VC, 1 SA, 2 folder, 3 up.
		switch(entries.get(position).getType()){
		case 0:
			// The folder is saved before returnSelection, so it is kept even when the
			// missing-cache dialog keeps the activity open.
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("choosefile",currentDir.getAbsolutePath());
	        editor.apply();
			returnSelection(entries.get(position).getPath(),"VC");
			break;
		case 1:
			SharedPreferences.Editor editorz = prefs.edit();
	        editorz.putString("choosefile",currentDir.getAbsolutePath());
	        editorz.apply();
			returnSelection(entries.get(position).getPath(),"SA");

			break;
		case 2:
			currentDir = new File(entries.get(position).getPath()); 
        	refreshList();
			break;
		case 3:
			currentDir = currentDir.getParentFile();
        	refreshList();
			break;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// At the storage root Back closes the chooser; anywhere else it moves up one level and
		// relists.
		if(currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString()))
			ChooseFileActivity.this.finish();
		else{
			currentDir = currentDir.getParentFile();
        	refreshList();
		}		
	}
}
