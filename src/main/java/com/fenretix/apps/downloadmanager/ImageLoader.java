package com.fenretix.apps.downloadmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Fills a file row's image: a jpg file gets its 60-pixel preview, kept under "bitmap" for
 * ListFileAdapter to reuse; any other entry gets its type icon.
 */
public class ImageLoader {
	
	private LinkedList<HashMap<String, Object>> data;
	private IconFile icon = new IconFile();
	
	public ImageLoader(Context context, LinkedList<HashMap<String, Object>> data) {
		this.data = data;
	}
	
	/**
	 * Only a lowercase "jpg" gets a preview, so "jpeg" and "JPG" get their icon. A file that
	 * cannot be decoded yields no bitmap and falls back to the icon.
	 */
	public void DisplayImage(int position, ImageView imageView) {
		HashMap<String, Object> item = data.get(position);
		Bitmap bitmap = null;
		
		// equals is called on the stored value, so every item needs an "extension" entry.
		if (item.get("extension").equals("jpg")) {
			bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(item.get("path").toString()), 60, 60);
		}
		
		if (bitmap != null) {
			item.put("bitmap", bitmap);
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(icon.getDrawableId(item.get("extension").toString()));
		}
	}
}
