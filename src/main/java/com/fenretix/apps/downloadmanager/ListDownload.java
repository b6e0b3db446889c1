/*
 * Keeps the in-memory list of downloads, one string-keyed map per entry, and fills a row view when
 * an entry is added. addDownload picks a free file name, records the URL, status, counters and a
 * destination in the download folder, draws the icon and name into the given view, and returns the
 * new entry's index. Entries are looked up by that index or by URL, and getDownloads returns the
 * live list itself. getFilename checks both the folder on disk and the names already in the list,
 * so a queued entry's name is not handed out again.
 */
package com.fenretix.apps.downloadmanager;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.downloadmanager.R;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class ListDownload {
	
	Context context;
	
	IconFile icon = new IconFile();
	
	private LinkedList<HashMap<String,Object>> listDownload = new LinkedList<HashMap<String,Object>>();
	
	ListDownload () {
		
	}
	
	ListDownload (Context context) {
		this.context = context;
	}
	
	public int addDownload (String url, View view) {
		
		HashMap<String, Object> item =  new HashMap<String, Object>();
		// Computed once here and reused for the extension and the displayed name.
		String name = getFilename(url);
		
		item.put("url", url);
		// Every entry starts as Main.PREPARING, with zero bytes downloaded and zero length.
		item.put("status", Main.PREPARING);
		item.put("downloaded", 0);
		item.put("extension", getExtension(name));
		item.put("view", view);
		item.put("modified", "");
		item.put("length", 0);
		item.put("name", name);
		// Runs the name search again; because this item is not in the list yet, the result matches
		// name unless a file with that name appears between the two calls.
		item.put("destination", new File(Utils.getFolderDownload(), getFilename(url)).getPath());
		
		ImageView imgIcon = ((ImageView)view.findViewById(R.id.imgIcon));
		imgIcon.setImageResource(icon.getDrawableId(item.get("extension").toString()));
		
		TextView txtName = ((TextView)view.findViewById(R.id.txtName));
		txtName.setText(item.get("name").toString());
		
		TextView txtInfo = ((TextView)view.findViewById(R.id.txtInfo));
		txtInfo.setText("2131230794...");
		
		listDownload.add(item);
		
		// The returned index is the entry's position in the list; this class never removes
		// entries, so the index stays valid for get(int).
		return listDownload.size()-1;
	}
	
	public int size () {
		return listDownload.size();
	}
	
	public LinkedList<HashMap<String,Object>> getDownloads(){
		return listDownload;
	}
	public HashMap<String,Object> get(int index) {
		return listDownload.get(index);
	}
	
	/**
	 * Linear search that returns the first entry with an equal URL, or null when none matches.
	 */
	public HashMap<String,Object> get(String url) {
		for (int i=0;i<listDownload.size();i++){
			if (listDownload.get(i).get("url").equals(url)){
				return listDownload.get(i);
			}
		}
		return null;
	}
	
	public String getExtension(String filename) {
		String extension = "";
		int posPoint = filename.lastIndexOf(".");
		// A dot must exist and must not be the last character: "a.tar.gz" gives "gz", "file."
		// gives "", ".bashrc" gives "bashrc".
		if (0 <= posPoint && posPoint + 1 < filename.length()) {
			extension = filename.substring(posPoint + 1);
		}
		return extension.toLowerCase();
	}
	
	
	/**
	 * Builds a name that does not exist yet in the download folder or in this list from the last URL
	 * segment.
	 * "photo.jpg" becomes "photo(1).jpg", then "photo(2).jpg", and so on.
	 */
	public String getFilename(String url) {
		// Keeps everything after the last "/", including any query string, so "a/b/photo.jpg"
		// gives "photo.jpg".
		String filename = url.substring((url.lastIndexOf("/")+1));
		
		
		/* Verificar si el archivo existe. Si existe agregarle(1) y verificar otra vez.
		 * Si vuelve a existir agregarle(2) y así sucesivamente  */
		
		String filename_temp;
		// Names with no dot, with a "?", or shorter than 3 characters are replaced by "file", then
		// "file1", "file2" and so on until one is free.
		if (!Utils.find(filename, "\\.") || Utils.find(filename, "\\?") || filename.length() < 3){
			filename_temp = "file";
			if ((new File(Utils.getFolderDownload(), filename_temp)).exists() || taken(filename_temp)){
				int k=1;  
				filename_temp = "file" + k;
				File temp = new File(Utils.getFolderDownload(), filename_temp);
				
				while (temp.exists() || taken(filename_temp)){
					k++;
					filename_temp = "file" + k;
					temp = new File(Utils.getFolderDownload(), filename_temp);
				}
			}			
		} else {

			filename_temp = filename; 
			if ((new File(Utils.getFolderDownload(), filename_temp)).exists() || taken(filename_temp)){
				int k=1;
				String extension = getExtension(filename);
				// Only the last extension is split off, so "a.b.jpg" becomes "a.b(1).jpg".
				String name = filename.substring(0, filename.lastIndexOf("."));
				filename_temp = name + "("+ k +")." + extension;
				File temp = new File(Utils.getFolderDownload(), filename_temp);
				while (temp.exists() || taken(filename_temp)){
					k++;
					filename_temp = name + "("+ k +")." + extension;
					temp = new File(Utils.getFolderDownload(), filename_temp);
				}
			}
		}
		return filename_temp;
	}
	
	/**
	 * True when an entry already has the name: its file does not exist yet while it waits in the
	 * queue or connects.
	 */
	private boolean taken(String name) {
		for (HashMap<String,Object> item : listDownload)
			if (item.get("name").equals(name))
				return true;
		return false;
	}
	
}
