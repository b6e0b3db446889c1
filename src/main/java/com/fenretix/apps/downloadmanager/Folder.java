/*
 * Shows the download folder's contents in a list and opens a tapped file with an app that handles
 * its MIME type. onCreate builds the layout, requests an interstitial ad, prepares two comparators
 * and the click handlers, then calls showListFiles on the download folder. showListFiles reads
 * entries through ListFile into the shared data list, sorts it and hands it to a new
 * ListFileAdapter. The item click handler reads that same list by position, so the list and the
 * adapter must stay in step. Tapping the image view shows the ad if one is ready and closes the
 * activity.
 */
package com.fenretix.apps.downloadmanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.downloadmanager.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

public class Folder extends Activity implements View.OnClickListener {

	private ListFile listFile;
	private ListFileAdapter listFileAdapter;

	private ListView lstFolder;

	private LinkedList<HashMap<String,Object>> data; // lista de archivos y carpetas

	/**
	 * Row scrolled to the top after each listing; nothing in this class changes it, so the list
	 * opens at the first row.
	 */
	private int index = 0;
	/**
	 * Multiplies the name comparison: 1 keeps A to Z, -1 would reverse it.
	 */
	private int order = 1;
	Comparator <HashMap<String,Object>> comparatorName, comparatorType;

	private InterstitialAd popup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		setContentView(R.layout.folder);

		popup = new InterstitialAd(this);
		popup.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		popup.loadAd(new AdRequest.Builder().build());
		
		popup.setAdListener(new AdListener() {

			private void onClosed() {
				newAdd();
			}

			private void newAdd() {
			}

		});
		
		popup.loadAd(new AdRequest.Builder().build());
		
		// Shows the ad only if loading has already finished by this point; otherwise nothing is
		// shown here.
		if (popup.isLoaded()){
			popup.show();
		} 
		
		((ImageView) findViewById(R.id.imageView1)).setOnClickListener(this);

		comparatorName = new Comparator<HashMap<String,Object>>() {
			public int compare(HashMap<String,Object> file1, HashMap<String, Object> file2) {
				// Both names are lowercased, so "apple" sorts before "Banana" instead of after it.
				return ((String)file1.get("name")).toLowerCase().compareTo(((String)file2.get("name")).toLowerCase())*order;
			}
		};

		comparatorType = new Comparator<HashMap<String,Object>>() {
			public int compare(HashMap<String,Object> file1, HashMap<String, Object> file2) {
				// Compares the type strings, and "directory" sorts before "file", so folders come
				// first.
				return file1.get("type").toString().compareTo(file2.get("type").toString());
			}
		};

		lstFolder = (ListView)findViewById(R.id.lstFolder);
		lstFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int pos,
					long id) {

				HashMap<String, Object> list_file = data.get(pos);

				// Taps on folders do nothing; only files are opened.
				if (!list_file.get("type").equals("directory")){
					try {
						Intent myIntent = new Intent(Intent.ACTION_VIEW);
						File file = new File(list_file.get("path").toString());

						myIntent.setDataAndType(Uri.fromFile(file), getMimeType(file));
						startActivity(myIntent);
					} catch (Exception e) {
						//Error al abrir archivo
					}
				}
			}
		});

		registerForContextMenu(lstFolder);

		showListFiles(Utils.getFolderDownload().getPath());
	}

	// I call this method to look for files on a directory and display in the listview
	public void showListFiles(String path) {

		listFile = new ListFile(path);
		data = listFile.getFiles(true, true);

		// Collections.sort is stable, so sorting by name and then by type leaves each group
		// (folders, then files) still in name order.
		Collections.sort(data, comparatorName);
		Collections.sort(data, comparatorType);

		listFileAdapter = new ListFileAdapter(Folder.this, data);   

		lstFolder.setAdapter(listFileAdapter);
		lstFolder.setSelectionFromTop(index, 0);			 

	}


	public String getMimeType(File file) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

		if (mimetype == null) mimetype = "*/*";

		return mimetype;
	}

	public void onClick(View v) {
		if (popup.isLoaded())
			popup.show();
		// Closes the activity whether or not an ad was shown.
		finish();

	}
}
