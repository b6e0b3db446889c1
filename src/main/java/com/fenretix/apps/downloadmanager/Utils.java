/*
 * Static helpers for the download manager: a regex search, byte-count formatting, the download
 * folder location, and an app icon for a URL's type.
 */
package com.fenretix.apps.downloadmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
			
	/**
	 * The text is a regular expression, so a literal dot must be passed as "\\."; find matches
	 * anywhere in the text, not the whole string.
	 */
	public static boolean find (String text, String expresion) {
				   Pattern patron = Pattern.compile(expresion);
				   Matcher encaja = patron.matcher(text);
				   return encaja.find();
			 }
	
	/**
	 * Same thresholds and rounding as ListFile.convertBytes; for example, "3221225472" gives "3.0
	 * GB" and "512" stays "512 B".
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
	
	public static File getFolderDownload() {
		File folderDownload = new File(Environment.getExternalStorageDirectory(), "SuperFast Downloads");
		
		// Each call creates the folder when it is missing, so callers can build file paths in it
		// right away.
		if (!folderDownload.exists()) {
			folderDownload.mkdirs();
		}
		return folderDownload;		
	}
	
	public static Drawable getDrawable (String url, Context context) {
		  Drawable icon = null;
		  
		  Intent intent = new Intent(Intent.ACTION_VIEW);
		  String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		  String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

		  if (mimetype == null) mimetype = "*/*";

		  intent.setDataAndType(Uri.parse(url), mimetype);

		  List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);

		  // Each pass overwrites icon, so the result is the icon of the last matching activity, or
		  // null when no app handles the type.
		  for (ResolveInfo handler : list) {
		       icon = handler.loadIcon(context.getPackageManager());
		  }
		  
		  return icon;
	}
	
}
