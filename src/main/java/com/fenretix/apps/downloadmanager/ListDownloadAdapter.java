/*
 * Adapts the download list to rows and starts each download the first time its row is drawn.
 * getView fills the name, status text and progress from the entry's map. On first sight of an
 * entry it stores the row's ProgressBarText in that entry and launches a DownloadFile task on a
 * new thread. The task streams the URL to the entry's destination, writes the whole percentage
 * back into the same map and calls notifyDataSetChanged, which redraws rows from those maps. The
 * adapter and the tasks share the list passed to the constructor, so its order must not change
 * while downloads run.
 */
package com.fenretix.apps.downloadmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.downloadmanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

class ListDownloadAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	
	private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	private Map<String, ImageView> imageViews = Collections.synchronizedMap(new WeakHashMap<String, ImageView>());
	private DateFormat dateFormat;

	LinkedList<HashMap<String, Object>> data;

	public ListDownloadAdapter (Context context, LinkedList<HashMap<String, Object>> data) {   

		this.context = context;
		mInflater  = LayoutInflater.from(context);   
		this.data = data;

	}

	public View getView(int position, View convertView, ViewGroup parent) {		

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.download, null);
		} 
		
		((TextView)convertView.findViewById(R.id.txtName)).setText((String)data.get(position).get("name"));
		((TextView)convertView.findViewById(R.id.txtInfo)).setText(Integer.valueOf(Main.ERROR).equals(data.get(position).get("status")) ? "Error" : "Preparing..");
		// The progress is kept in the entry, so a recycled row shows the entry it is drawn for.
		Object progress = data.get(position).get("progress");
		((ProgressBarText)convertView.findViewById(R.id.pbtDownload)).setProgress(progress == null ? 0 : (Integer) progress);
		((ProgressBarText)convertView.findViewById(R.id.pbtDownload)).setText(progress == null ? "" : progress + "%");

		// The "progressbartext" key also marks the download as started: it is set before the task
		// runs, so later redraws of the same row do not start a second download.
		if (data.get(position).get("progressbartext") == null){
			data.get(position).put("progressbartext", convertView.findViewById(R.id.pbtDownload));
			// Iniciar descarga del archivo
			new DownloadFile().executeOnExecutor(new ThreadPerTaskExecutor(), position);	
		}
		return convertView;
	}

	private class DownloadFile extends AsyncTask<Integer, Integer, Void> {
		
		ProgressBarText prtDownload;
		int length, index;
		long downloaded;
		String url;
		
		
		protected void onPreExecute() {
						
		}

		/**
		 * Copies the response into "destination" in 1 KB chunks. Any exception, an HTTP error
		 * status among them, marks the entry as failed and removes its partial file.
		 */
		protected Void doInBackground(Integer... indexs) {		
			try {
				index = indexs[0];
				prtDownload = ((ProgressBarText)data.get(index).get("progressbartext"));
				url = (String)data.get(index).get("url");
				
				// This local URL shadows the url field, so this.url is needed to read the string.
				URL url = new URL(this.url);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.connect();  

				// getContentLength gives -1 when the server sends no length, which the check in
				// the loop relies on.
				length = connection.getContentLength();  
				InputStream input = connection.getInputStream();
				OutputStream output = new FileOutputStream((String) data.get(index).get("destination"));  
				// From here to the end of the try block, data means this buffer; the catch block
				// sees the adapter's list again.
				byte data[] = new byte[1024];  
				downloaded = 0;
				int count=0;
				while ((count = input.read(data)) != -1) {  
					downloaded += count;  
					// the percentage is only known when the server sent a content length
					if (length > 0) {
						// The long arithmetic avoids overflow on large files; for example, 512000
						// of 1024000 bytes gives 50.
						publishProgress((int) (downloaded * 100 / length));
					}
					output.write(data, 0, count);  
				} 
				output.flush();
				output.close();  
				input.close();

			} catch (Exception e) {             
				// The next redraw shows "Error" for this entry, and onPostExecute triggers that
				// redraw.
				data.get(index).put("status", Main.ERROR);
				new File((String) data.get(index).get("destination")).delete();
			} 
			return null;
		}
		
		protected void onProgressUpdate(Integer... progress) {
			// Every chunk publishes, but the rows are drawn again only when the percentage changes.
			if (!progress[0].equals(data.get(index).get("progress"))) {
				data.get(index).put("progress", progress[0]);
				notifyDataSetChanged();
			}

		}

		protected void onPostExecute(Void result) { 
			// A final redraw, so the end state, including an error, reaches the list.
			notifyDataSetChanged();
		}
	}

	/**
	 * Each download gets its own thread, so several downloads run at the same time instead of
	 * waiting for one another.
	 */
	class ThreadPerTaskExecutor implements Executor {
		public void execute(Runnable r) {
			new Thread(r).start();
		}
	}

	public void setData(LinkedList<HashMap<String, Object>> linkedList) {

	}
	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the entry's map.
	 */
	public Object getItem(int item) {
		return item;
	}

	public long getItemId(int item) {
		return item;
	}   

	public boolean isEnabled(int position) {
		return true;
	}   

}
