/*
 * Draws each file-browser entry as a row with a thumbnail, the name and, for files, a size and
 * date line. getView uses the bitmap stored in the entry when there is one and otherwise passes
 * the position and image view to ImageLoader.DisplayImage; the loader is built on the same data
 * list. LoadThumbnails is a background pass that decodes a small preview for each jpg file and
 * stores it in the entry's bitmap slot, where getView picks it up on the next redraw. getPreview
 * reads the image bounds first and then decodes a subsampled bitmap, so large photos are decoded
 * at reduced size.
 */
package com.fenretix.apps.downloadmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.downloadmanager.R;

import java.text.DateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

class ListFileAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context context;
    private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
    private ImageLoader imageLoader;
    private Map<String, ImageView> imageViews = Collections.synchronizedMap(new WeakHashMap<String, ImageView>());
    private DateFormat dateFormat;
    
    LinkedList<HashMap<String, Object>> data;


    public ListFileAdapter (Context context,  LinkedList<HashMap<String, Object>> data) {   
        this.context = context;
        // Uses the device's date format setting, so dates follow the user's locale.
        dateFormat = android.text.format.DateFormat.getDateFormat(context);                          
        mInflater  = LayoutInflater.from(context);   
        this.data = data;
        imageLoader =  new ImageLoader(context, data);

    }

    public View getView(int position, View convertView, ViewGroup parent) {        

        // Recycled rows are reused as they are; every field below is overwritten so no stale
        // values remain.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listfile, null);
        }

        TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
        TextView txtSize = (TextView)convertView.findViewById(R.id.txtSize);
        ImageView imgThumb =  ((ImageView)convertView.findViewById(R.id.imgThumb));

        
        if (data.get(position).get("bitmap") != null) {
        	//If the images are already loaded       	
        	imgThumb.setImageBitmap((Bitmap)data.get(position).get("bitmap"));
        } else {
            //Load images 
            imageLoader.DisplayImage(position, imgThumb);
        }

        txtName.setText((String)data.get(position).get("name"));
        if (data.get(position).get("type").equals("file")) {
            // The size is shown as raw bytes, and format accepts the Long milliseconds from
            // lastModified, giving for example "2048     " followed by the date.
            txtSize.setText(data.get(position).get("size") + "     " + dateFormat.format(data.get(position).get("modified")));
        } else {
        	txtSize.setText("");
        }
        return convertView;
    }
    
    public class LoadThumbnails extends AsyncTask <Void, Integer, Void>{

    	@Override
    	protected void onProgressUpdate(Integer... values) {
    	}
    	
    	@Override
    	protected Void doInBackground(Void... arg0) {

    		for (int i=0;i<data.size();i++){
    			// ListFile lowercases extensions, so "PHOTO.JPG" qualifies but "photo.jpeg" does
    			// not.
    			if (data.get(i).get("type").equals("file") && data.get(i).get("extension").equals("jpg")){

    				data.get(i).put("bitmap", getPreview(data.get(i).get("path").toString(), 60));
    				onProgressUpdate(i);
    			}
    		}
    		return null;
    	}

    	@Override
    	protected void onPreExecute() {
    	}
    }
    
    public void setData(LinkedList<HashMap<String, Object>> dataTemp) {
        
    }
    
    public int getCount() {
        return data.size();
    }

    public Object getItem(int item) {
        return item;
    }
    
    public long getItemId(int item) {
        return item;
    }   

    public boolean isEnabled(int position) {
        return true;
    }   

    public Bitmap getPreview(String path, int THUMBNAIL_SIZE) {
        Bitmap bitmap = null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // Width and height stay -1 when the file cannot be decoded as an image, and null is
        // returned.
        if ((bounds.outWidth != -1) && (bounds.outHeight != -1)) {
            int originalSize = 
            (bounds.outHeight > bounds.outWidth) ? 
            bounds.outHeight : 
                bounds.outWidth;
            BitmapFactory.Options opts = 
                new BitmapFactory.Options();
            // The longer side divided by the target: a 3000x2000 image at size 60 gives 50, while
            // an image smaller than 60 gives 0 and is decoded at full size.
            opts.inSampleSize = originalSize / THUMBNAIL_SIZE;
            bitmap = BitmapFactory.decodeFile(path, opts);
        }
        return bitmap;        
    }


    public Bitmap getBitmapFromDrawableId(Context context, int drawableId) {
        Bitmap bitmap = null;
        try {
            Drawable d = context.getResources().getDrawable(drawableId);
            // A drawable that is not a BitmapDrawable makes this cast throw, and the method then
            // returns null.
            bitmap = ((BitmapDrawable) d).getBitmap();  
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
