package com.fenretix.apps.downloadmanager;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class ListFile {
	
	private String path;
	private String root = "/";
	private int total;
	
	
	ListFile () {
	
	}
	
	ListFile (String path) {
		this.path = path;
	}
	
	/**
	 * Directories are always listed, files only when all is true, and names starting with "." only
	 * when showHiddenFiles is true. An unreadable path gives an empty list.
	 */
	public LinkedList<HashMap<String, Object>> getFiles(boolean all, boolean showHiddenFiles) {
		
		LinkedList<HashMap<String, Object>> listFile = new LinkedList<HashMap<String, Object>>();
		File f = new File(path);
		
		if (f.canRead()){
			for (File file: f.listFiles()) {
				if (file.getName().substring(0, 1).equals(".") && !showHiddenFiles) continue;
			
				if (file.isDirectory()){

					HashMap<String, Object> item =  new HashMap<String, Object>();
					item.put("path", file.getPath());
					item.put("bitmap", null);
					// Directory names get a trailing "/" in the list.
					item.put("name", file.getName()+ "/");
					item.put("type", "directory");
					item.put("size", file.length());
					item.put("extension", "");
					item.put("modified", file.lastModified());

					listFile.add(item);

				} else if (all) {

					HashMap<String, Object> item =  new HashMap<String, Object>();
					item.put("path", file.getPath());
					item.put("bitmap", null);
					item.put("name", file.getName());
					item.put("type", "file");
					item.put("size", file.length());
					item.put("extension", getExtension(file.getName()));
					item.put("modified", file.lastModified());

					listFile.add(item);

				}
			}
		}
		
		return listFile;
	}

	public String getExtension(String filename) {
		String extension = "";
		int posPoint = filename.lastIndexOf(".");
		if (0 <= posPoint && posPoint + 1 < filename.length()) {
			extension = filename.substring(posPoint + 1);
		}
		return extension.toLowerCase();
	}
	
	/**
	 * Uses 1024-based units rounded to two decimals: "1536" gives "1.5 KB". Values under 1024
	 * return the input text plus " B".
	 */
	public static String convertBytes (String b) {
		double bites = Double.parseDouble(b);
		String l = b+" B";

		if (bites >= 1073741824) {
			double gb = Math.round((bites/1073741824)*100.0)/100.0;
			l = gb+" GB";
		} else if (bites >= 1048576) {
			double mb = Math.round((bites/1048576)*100.0)/100.0;
			l = mb+" MB";
		} else if (bites >= 1024) {
			double kb = Math.round((bites/1024)*100.0)/100.0;
			l = kb+" KB";
		} 

		return l;
	}
}
