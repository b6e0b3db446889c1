/*
 * Manages a list of HTTP downloads from one activity. Each accepted URL gets an inflated row view
 * and an entry in listDownload, and is then either started on a background AsyncTask or queued,
 * according to limits read from the default shared preferences. Each entry is a map (keys such as
 * "status", "view", "url", "destination", "downloaded", "length", "modified", "task") and is the
 * shared state. UI actions write its status, and the running DownloadFile checks that status
 * between buffer reads to stop. When a task ends, onPostExecute updates the row and calls
 * addDownloadsfromQueue so waiting entries can start.
 */
package com.fenretix.apps.downloadmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloadmanager.R;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

public class Main extends Activity
{
	/**
	 * Cached copy of "opt_downloadmode" ("simultaneous" or "queue"), kept so onResume can tell
	 * when the stored value has changed.
	 */
	private String downloadMode;
	
	/**
	 * The position returned by listDownload.addDownload is the index every other method uses for
	 * an entry, and it is also set as the row view's id.
	 */
	private ListDownload listDownload;
	private ListDownloadAdapter listDownloadAdapter;
	
	private LayoutInflater mInflater;
	
	private Button btnAdd;
	private Button btnFolder;
	private Button btnClean;
	private Button btnConfig;
	private Button btnExit;
	
	private CheckBox ckbCancelledDownloads;
	private CheckBox ckbErroneousDownloads;
	private CheckBox ckbCompletedDownloads;
	
    private LinearLayout linearDownload;
    
    private SharedPreferences preference;
    
    /**
     * Stays null until notification() runs, which is why the exit handlers check it before calling
     * cancelAll.
     */
    NotificationManager notificationManager;
    
    public static final int NOTIFICATION_ALERTA_ID = 283;
    
 	/**
 	 * Selects one of the three start paths in DownloadOnPool.
 	 */
 	public int SDK_VERSION = android.os.Build.VERSION.SDK_INT;
 	
 	/* Estados de las descargas */
 	public static final int PREPARING=1;
 	/**
 	 * Values stored under each entry's "status" key. Comparisons use equals with autoboxed
 	 * Integers, so the map must hold Integer values for them to match.
 	 */
 	public static final int DOWNLOADING=2;
 	public static final int PAUSED=3;
 	public static final int COMPLETE=4;
 	public static final int CANCELLED=5;
 	public static final int QUEUE=6;
 	public static final int ERROR=7;
 	
 	/**
 	 * Size in bytes of the read buffer that each new DownloadFile allocates. A change only affects
 	 * tasks started afterwards.
 	 */
 	private int bufferSize = 1024;
 	private boolean confirmExit = true;
 	/**
 	 * Set from the pressed row's view id in onCreateContextMenu and read in onContextItemSelected.
 	 * -1 means no menu has been opened yet.
 	 */
 	private int indexselected = -1;
 	/**
 	 * DownloadOnPool reads the preference directly. This copy only serves onResume's change
 	 * detection.
 	 */
 	private int maxDownloads = 10;
 	private boolean notifications = true;
 	
 	/**
 	 * Arguments to showMessage choosing whether a row enters DOWNLOADING or QUEUE. They are
 	 * separate from the status codes.
 	 */
 	public static final int MESSAGE_DOWNLOADING = 8;
 	public static final int MESSAGE_QUEUE = 9;
 	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		RateUs.app_launched(this);
		
		preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());        
		// Integer.parseInt throws NumberFormatException if the stored string is not numeric, which
		// would abort onCreate.
		maxDownloads = Integer.parseInt(preference.getString("opt_maximumdownloads", "10"));
        bufferSize = Integer.parseInt(preference.getString("opt_buffersize", "1024"));
        notifications = preference.getBoolean("opt_notifications", true);
        confirmExit = preference.getBoolean("opt_confirmexit", true);
        downloadMode = preference.getString("opt_downloadmode", "simultaneous");
        mInflater=LayoutInflater.from(this);
        
        btnAdd = (Button) findViewById(R.id.btnAdd);
		btnFolder= (Button) findViewById(R.id.btnFolder);
		btnClean= (Button) findViewById(R.id.btnClean);
		btnConfig= (Button) findViewById(R.id.btnConfig);
		btnExit= (Button) findViewById(R.id.btnExit);
		
		btnAdd.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				addDownload();
			}
		});
		
		btnClean.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
	            // The checkboxes are kept in fields because cleanAll reads them after OK is
	            // pressed, so cleanAll depends on this dialog having been inflated first.
	            AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
				alert.setTitle(R.string.clean);				
				View view= mInflater.inflate(R.layout.clean,null);				
				
				ckbCancelledDownloads = (CheckBox) view.findViewById(R.id.ckbCancelledDownloads);
				ckbCancelledDownloads.setText(R.string.cancelledDown);
				ckbCompletedDownloads = (CheckBox) view.findViewById(R.id.ckbCompletedDownloads);
				ckbCompletedDownloads.setText(R.string.completedDown);
				ckbErroneousDownloads = (CheckBox)view.findViewById(R.id.ckbErroneousDownloas);
				ckbErroneousDownloads.setText(R.string.ongoingDown);
				
				alert.setView(view);
				
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
				  	{
						cleanAll();				
					}
				});
				
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				});
				
				alert.show();
			}
		});
		
		btnFolder.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(Main.this, Folder.class));
			}
		});
		
		btnConfig.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(Main.this, Options.class));
			}
		});
		
		btnExit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Exiting marks active and queued entries CANCELLED so running tasks leave their
				// read loop, removes the notification, then finishes the activity.
				if(confirmExit)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
					alert.setTitle(R.string.exit);
					
					// isDownloading also counts PAUSED entries, so the stronger warning appears
					// when any download is merely paused.
					if(isDownloading())
						alert.setMessage(getString(R.string.allcancelled) + ". " + getString(R.string.assure));
					else
						alert.setMessage(R.string.close);

					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
					  	{
							if(notificationManager != null)
								notificationManager.cancelAll();
							cancelDownloads();
							finish();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.cancel();
						}
					}).show();
				}
				else
				{
					if(notificationManager != null)
						notificationManager.cancelAll();
					cancelDownloads();
					finish();
				}
			}
		});
        
		linearDownload = (LinearLayout) findViewById(R.id.linearDownload);
        
        listDownload = new ListDownload(Main.this);
        
        // The status-bar notification is posted only when the setting is on. onResume adds or
        // removes it later if the setting changes.
        if(preference.getBoolean("opt_notifications", true))
        	notification();
        	
        // Handles a URL passed as the data of the intent that launched the activity.
        download();
	}
	
	/**
	 * Reads the intent's data URI and applies the same acceptance test as the add dialog: the text
	 * must contain "://" and a dot, and none of three excluded host words. Rejected URIs are
	 * ignored silently.
	 */
	public void download()
	{
		Uri uri = getIntent().getData();

		if (uri != null)
		{
			String url = uri.toString();

			if (Utils.find(url, "://") && Utils.find(url, "\\.") && !Utils.find(url, "youtube") && !Utils.find(url, "youtu\\.be") && !Utils.find(url, "google"))
			{
		  		View view=mInflater.inflate(R.layout.download, null);
		  		
		  		int index = listDownload.addDownload(url, view);
		  		// The id lets onCreateContextMenu map the pressed view back to its entry index.
		  		view.setId(index);
		  		
		  		linearDownload.addView(view);
		  		
		  		view.setOnClickListener(new View.OnClickListener()
		  		{
					public void onClick(View v) {
						
						openContextMenu(v);
					}
				});
		  		
		  		// On press, clears every row's highlight, highlights this row and reverts it to
		  		// black after 600 ms. On release it resets at once.
		  		view.setOnTouchListener(new View.OnTouchListener()
		  		{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						if(event.getAction() == MotionEvent.ACTION_DOWN)
						{	
							cleanBackgroundList();
							
							final View view = v;
					        v.setBackgroundColor(Color.parseColor("#1F6D89"));
					        
					        v.postDelayed(new Runnable() {
								public void run() {
									view.setBackgroundColor(Color.parseColor("#000000"));
								}
							}, 600);
					    }
					    else if (event.getAction() == MotionEvent.ACTION_UP)
					        v.setBackgroundColor(Color.parseColor("#000000"));
					    
					    // Returning false leaves the event unconsumed, so the click listener and
					    // long-press context menu still fire.
					    return false;
					}
				});
		  		
		  		// Needed both for long-press and for the openContextMenu call in the click
		  		// listener.
		  		registerForContextMenu(view);
		  		
		  		// Decides whether the new entry starts now or waits in the queue.
		  		DownloadOnPool(index);
			}
	    }
	}
	
	/**
	 * Same row setup as download(), but for a URL the caller has already validated; no filtering
	 * is done here.
	 */
	public void download(String url)
    {  		
  		View view=mInflater.inflate(R.layout.download, null);
  		
  		int index = listDownload.addDownload(url, view);
  		view.setId(index);
  		
  		linearDownload.addView(view);
  		
  		view.setOnClickListener(new View.OnClickListener()
  		{
			public void onClick(View v)
			{
				openContextMenu(v);
			}
		});
  		
  		view.setOnTouchListener(new View.OnTouchListener()
  		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{	
					cleanBackgroundList();
					
					final View view = v;
			        v.setBackgroundColor(Color.parseColor("#1F6D89"));
			        
			        v.postDelayed(new Runnable() {
						public void run() {
							view.setBackgroundColor(Color.parseColor("#000000"));
						}
					}, 600);
			    }
			    else if (event.getAction() == MotionEvent.ACTION_UP)
			        v.setBackgroundColor(Color.parseColor("#000000"));
			    
			    return false;
			}
		});
  		
  		registerForContextMenu(view);
  		
  		DownloadOnPool(index);
    }
	
	public void download_manual()
	{
		String[] urls = {"http://docs.example/admi3125/Sample_Business_Plan.doc",
						 "http://files.example/file/samsung_galaxy_S4.pdf",
						 "http://online.wsj.com/static_html_files/booktools/xls_files/Spending_Plan.xls",
						 "http://files.example/data_backup.zip",
						 "http://files.example/setup_software.exe",
						 "http://files.example/file/hot-music.mp3",
						 "http://files.example/file/trailer.flv",
						 "http://media.example/music.mp3",
						 "http://media.example/funny-video.flv",
						 "http://ftp.ussg.iu.edu/eclipse/technology/epp/downloads/release/juno/SR1/eclipse-jee-juno-SR1-linux-gtk.tar.gz",
						 "http://files.avast.com/iavs5x/avast_free_antivirus_setup.exe",
						 "http://media.example/file-manager.apk",
						 "http://dl.google.com/android/ndk/android-ndk-r8d-windows.zip",
						 "http://download.netbeans.org/netbeans/7.2.1/final/bundles/netbeans-7.2.1-ml-javase-windows.exe",
						 "http://www.phoneshop.nl/handleidingen/Samsung_Galaxy_Nexus_i9250.pdf",
						 "http://blogcdam.minam.gob.pe/wp-content/uploads/2012/06/economia-ambiental.pdf",
						 "http://www.ets.org/Media/Tests/PRAXIS/pdf/0113.pdf",
						 "http://www.extension.umn.edu/distribution/familydevelopment/00223.pdf",
						 "http://records.example/common/uploads/textos/15_e.pdf"};
		
		// Only the first seven URLs are used; the bound is a fixed 7, not the array length.
		for(int k=0; k < 7; k++)
		{	
			download(urls[k]);
		}
	}
	
	/**
	 * Resets every row to black, including rows whose children were removed by cleanAll or clean.
	 */
	public void cleanBackgroundList()
	{
		
		if(listDownload.size() > 0)
		{
			for(int i=0; i < listDownload.size(); i++)
			{
				((View) listDownload.get(i).get("view")).setBackgroundColor(Color.parseColor("#000000"));
			}
		}
		
		
	}
	
	/**
	 * On invalid input it shows a toast and calls itself again, so the dialog keeps reappearing
	 * until a valid URL is entered or Cancel is pressed.
	 */
	public void addDownload()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.add);
		alert.setMessage(R.string.url);

		final EditText input = new EditText(this);
		alert.setView(input);
		input.setText("");

		alert.setPositiveButton(R.string.download, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
		  	{
			    String url = input.getText().toString().trim();
			    
			    if(Utils.find(url, "://") && Utils.find(url, "\\.") && !Utils.find(url, "youtube") && !Utils.find(url, "youtu\\.be") && !Utils.find(url, "google"))
			    {
			    	download(url);
			    }
			    else
			    {
			    	Toast.makeText(getApplicationContext(), R.string.invalid, Toast.LENGTH_LONG).show();
					addDownload();
			    }				    
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}	  
		}).show();
	}
	
	
	/**
	 * Clears a row's children when its status matches a checked box. Entries stay in listDownload,
	 * so the indexes and view ids of the other rows stay aligned.
	 */
	public void cleanAll()
	{
		if(listDownload.size() > 0)
		{
			for(int i=0; i < listDownload.size(); i++)
			{
				if (listDownload.get(i).get("status").equals(COMPLETE) && ckbCompletedDownloads.isChecked())
				{ 
					((LinearLayout) listDownload.get(i).get("view")).removeAllViews();
				}
				
				if (listDownload.get(i).get("status").equals(CANCELLED) && ckbCancelledDownloads.isChecked())
				{
					((LinearLayout) listDownload.get(i).get("view")).removeAllViews();
				}
				
				if (listDownload.get(i).get("status").equals(ERROR) && ckbErroneousDownloads.isChecked())
				{
					((LinearLayout) listDownload.get(i).get("view")).removeAllViews();
				}
			}
		}	
	}
	
	/**
	 * On exit, as its message says, running and waiting downloads are cancelled.
	 */
	public void cancelDownloads()
	{
		// PAUSED entries keep their status here.
		for(int i=0; i < listDownload.size(); i++)
			if(listDownload.get(i).get("status").equals(DOWNLOADING) || listDownload.get(i).get("status").equals(QUEUE))
				listDownload.get(i).put("status", CANCELLED);
	}
	
	/**
	 * True as soon as any entry is DOWNLOADING or PAUSED. An empty list gives false.
	 */
	public boolean isDownloading()
	{
		if(listDownload.size() > 0)
		{
			for(int i=0; i < listDownload.size(); i++)
			{
				if (listDownload.get(i).get("status").equals(DOWNLOADING) || listDownload.get(i).get("status").equals(PAUSED))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Paused entries occupy a slot. For example, with a limit of 2, one active and one paused
	 * entry give 2, so the next new URL is queued.
	 */
	public int getTotalDownloads()
	{
		int total = 0;
		
		if(listDownload.size() > 0)
		{
			for(int i=0; i < listDownload.size(); i++)
			{
				if (listDownload.get(i).get("status").equals(DOWNLOADING) || listDownload.get(i).get("status").equals(PAUSED))
					total++;
			}
		}	
		
		return total;
	}
	
	/**
	 * Walks the list in order and starts queued entries while slots are free. showMessage sets
	 * DOWNLOADING synchronously, so the count grows each time. For example, with a limit of 3, one
	 * active entry, and queued entries at 2, 4 and 5: entries 2 and 4 start, and the loop breaks
	 * at 5.
	 */
	public void addDownloadsfromQueue()
	{	
		if(listDownload.size() > 0)
		{
			for(int i=0; i < listDownload.size(); i++)
			{
				if (listDownload.get(i).get("status").equals(QUEUE))
				{
					if(preference.getString("opt_downloadmode", "simultaneous").equals("simultaneous"))
			    	{
						if(getTotalDownloads() < Integer.parseInt(preference.getString("opt_maximumdownloads", "10")))
						{
							DownloadOnPool(i);
						}
						else
						{
							break;
						}
			    	}
					else
					{
						if(getTotalDownloads() < 1)
						{
							DownloadOnPool(i);
						}
						else
						{
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Posts the notification under the fixed NOTIFICATION_ALERTA_ID, so calling again replaces it
	 * rather than adding another. Tapping it opens Main.
	 */
	public void notification()
    {
		notificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
 
 		Intent alertIntent = new Intent(this, Main.class); 
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, alertIntent, 0);
		notificationManager.notify(NOTIFICATION_ALERTA_ID, new Notification.Builder(this).setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.app_name)).setContentIntent(contentIntent).build());
    }
	
	/**
	 * Menu item ids are fixed across all states: 1 pause, 2 cancel, 3 delete, 4 resume, 5 open, 6
	 * clean, 7 restart. Which ones appear depends on the entry's current status; a PREPARING entry
	 * shows only the header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    indexselected = v.getId();

	    menu.setHeaderTitle(listDownload.get(indexselected).get("name").toString());
	    
	    if(listDownload.get(indexselected).get("status").equals(DOWNLOADING))
	    {
	    	menu.add(0, 1, 0, R.string.pause);	    
	    	menu.add(0, 2, 0, R.string.cancel);
	    	menu.add(0, 3, 0, R.string.delete);
	    }
	    
	    if(listDownload.get(indexselected).get("status").equals(PAUSED))
	    {
	    	menu.add(0, 4, 0, R.string.resume);	    
	    	menu.add(0, 2, 0, R.string.cancel);
	    	menu.add(0, 3, 0, R.string.delete);
	    }
	    
	    if(listDownload.get(indexselected).get("status").equals(COMPLETE))
	    {
	    	menu.add(0, 5, 0, R.string.open);
	    	menu.add(0, 6, 0, R.string.clean);	    
	    }
	    
	    if(listDownload.get(indexselected).get("status").equals(CANCELLED) || listDownload.get(indexselected).get("status").equals(ERROR))
	    {
	    	menu.add(0, 7, 0, R.string.restart);	    
	    	menu.add(0, 3, 0, R.string.delete);
	    }
	    
	    if(listDownload.get(indexselected).get("status").equals(QUEUE))
	    {
	    	menu.add(0, 2, 0, R.string.cancel);
	    	menu.add(0, 3, 0, R.string.delete);
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{		
		// Each id maps to one action on the entry recorded when the menu opened. The handler
		// always returns true, consuming the selection.
		if(indexselected >= 0 && item.getItemId() == 1)
	    	pause(indexselected);
		
		if(indexselected >= 0 && item.getItemId() == 2)
	    	cancel(indexselected);
		
		if(indexselected >= 0 && item.getItemId() == 3)
	    	delete(indexselected);
		
		if(indexselected >= 0 && item.getItemId() == 4)
	    	resume(indexselected);
		
		if(indexselected >= 0 && item.getItemId() == 5)
	    	open(indexselected);
		
		if(indexselected >= 0 && item.getItemId() == 6)
	    	clean(indexselected);
		
		if(indexselected >= 0 && item.getItemId() == 7)
	    	restart(indexselected);
		
	    return true;
	}
	
	/**
	 * Only flips the status. The running task notices at its next read and exits, keeping
	 * "downloaded" so resume can continue from that offset.
	 */
	public void pause(int index)
	{
		listDownload.get(index).put("status", PAUSED);
	}
	
	/**
	 * The partial file and byte count are kept; restart is what resets them. A slot frees up, so
	 * queued entries may start.
	 */
	public void cancel(int index)
	{
		listDownload.get(index).put("status", CANCELLED);
		((ProgressBarText) ((View) listDownload.get(index).get("view")).findViewById(R.id.pbtDownload)).setText("2131492942");
		((TextView) ((View) listDownload.get(index).get("view")).findViewById(R.id.txtInfo)).setText("");
		
		addDownloadsfromQueue();
	}
	
	/**
	 * Unlike cancel, this removes the destination file and empties the row. The entry itself
	 * remains, so indexes stay valid.
	 */
	public void delete(int index)
	{
		listDownload.get(index).put("status", CANCELLED);
		new File(listDownload.get(index).get("destination").toString()).delete();
		((ProgressBarText) ((View) listDownload.get(index).get("view")).findViewById(R.id.pbtDownload)).setText("2131492942");
		((LinearLayout) listDownload.get(index).get("view")).removeAllViews();
		
		addDownloadsfromQueue();
	}
	
	/**
	 * DownloadOnPool always starts a PAUSED entry regardless of limits, because that entry already
	 * counts as active. The new task resumes from the saved offset.
	 */
	public void resume(int index)
    {
		DownloadOnPool(index);
    }
	
	public void open(int index)
	{	
		try
		{
			Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
			
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(listDownload.get(index).get("destination").toString())).toString());
			File file = new File(listDownload.get(index).get("destination").toString());
			
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
	    
		    if (mimetype == null)
		    	mimetype = "*/*"; 	
		    
			myIntent.setDataAndType(Uri.fromFile(file), mimetype);
			
			startActivity(myIntent);
		}
		catch(Exception e)
		{
			
		}
	}
	
	public void clean(int index)
	{
		((LinearLayout) listDownload.get(index).get("view")).removeAllViews();
	}
	
	/**
	 * Setting the offset to 0 and deleting the file makes the next task send a plain request and
	 * write from the start.
	 */
	public void restart(int index)
	{
		listDownload.get(index).put("downloaded", 0);
		new File(listDownload.get(index).get("destination").toString()).delete();
		DownloadOnPool(index);
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
	    // Replacing the stored intent is what lets download() read the new URI instead of the
	    // original one.
	    setIntent(intent);
	    download();
	    super.onNewIntent(intent);
	}
	
	public void onBackPressed()
	{
	    // The task is sent to the background instead of finishing, so running downloads keep
	    // going. super is not called.
	    moveTaskToBack(true);
	}
	
	@Override
	protected void onResume()
	{
		// Reloads settings only when at least one differs from its cached copy. The buffer size
		// and exit confirmation simply take the new value.
		if(maxDownloads != Integer.parseInt(preference.getString("opt_maximumdownloads", "10")) || bufferSize != Integer.parseInt(preference.getString("opt_buffersize", "1024")) || notifications != preference.getBoolean("opt_notifications", true) || confirmExit != preference.getBoolean("opt_confirmexit", true) || !preference.getString("opt_downloadmode", "simultaneous").equals(downloadMode))
		{
			bufferSize = Integer.parseInt(preference.getString("opt_buffersize", "1024"));
			confirmExit = preference.getBoolean("opt_confirmexit", true);
			
			if(notifications != preference.getBoolean("opt_notifications", true))
			{
				if(preference.getBoolean("opt_notifications", true))	
					notification();
				else
					notificationManager.cancelAll();
				
				notifications = preference.getBoolean("opt_notifications", true);
			}
			
			// After a change of limit or mode, the queue is re-run so that a raised limit starts
			// waiting entries. Lowering it does not stop running ones.
			if(maxDownloads != Integer.parseInt(preference.getString("opt_maximumdownloads", "10")) || !preference.getString("opt_downloadmode", "simultaneous").equals(downloadMode))
			{
				downloadMode = preference.getString("opt_downloadmode", "simultaneous");
				maxDownloads = Integer.parseInt(preference.getString("opt_maximumdownloads", "10"));
				
				addDownloadsfromQueue();
			}
		}
		
		super.onResume();
	}
	
	/**
	 * Starts the entry or queues it. In simultaneous mode the active count must be below the
	 * limit; in queue mode it must be 0. Example: limit 10 with 10 active means the new entry
	 * waits as QUEUE. On Honeycomb and later, a plain AsyncTask.execute runs tasks one after
	 * another, so executeOnExecutor with a thread per task is used instead.
	 */
	public void DownloadOnPool(int index)
    {
    	if(SDK_VERSION < android.os.Build.VERSION_CODES.DONUT) //Android 1.0 - 1.5
		{
    		// On the oldest API levels the preferences are ignored and only one download runs at a
    		// time.
    		if(getTotalDownloads() >= 1 && !listDownload.get(index).get("status").equals(PAUSED))
    		{
    			showMessage(index, MESSAGE_QUEUE);
    		}
    		else	
    		{
    			showMessage(index, MESSAGE_DOWNLOADING);
    			DownloadFile downloadFile = new DownloadFile();
				downloadFile.execute(index);
    		}	
		}
    	else if(SDK_VERSION < android.os.Build.VERSION_CODES.HONEYCOMB) //antes de Android 3.0 (Honeycomb)
    	{
    		if((preference.getString("opt_downloadmode", "simultaneous").equals("simultaneous") && getTotalDownloads() < Integer.parseInt(preference.getString("opt_maximumdownloads", "10"))) || (preference.getString("opt_downloadmode", "simultaneous").equals("queue") && getTotalDownloads() < 1) || listDownload.get(index).get("status").equals(PAUSED))
    		{
    			showMessage(index, MESSAGE_DOWNLOADING);
    			DownloadFile downloadFile = new DownloadFile();
				downloadFile.execute(index);
    		}
    		else
    		{
    			showMessage(index, MESSAGE_QUEUE);
    		}
    	}
    	else //Android 3.0 o superior
    	{
    		if((preference.getString("opt_downloadmode", "simultaneous").equals("simultaneous") && getTotalDownloads() < Integer.parseInt(preference.getString("opt_maximumdownloads", "10"))) || (preference.getString("opt_downloadmode", "simultaneous").equals("queue") && getTotalDownloads() < 1) || listDownload.get(index).get("status").equals(PAUSED))
    		{
    			showMessage(index, MESSAGE_DOWNLOADING);
    			DownloadFile downloadFile = new DownloadFile();
				downloadFile.executeOnExecutor(new ThreadPerTaskExecutor(), index);
    		}
    		else
    		{
    			showMessage(index, MESSAGE_QUEUE);
    		}
    	}
    }

	public void showMessage(int index, int message)
	{
		// The status is written before any task runs, so getTotalDownloads counts this entry
		// immediately. Queued rows get a disabled play icon, so they cannot be toggled while
		// waiting.
		if(message == MESSAGE_DOWNLOADING)
		{
			listDownload.get(index).put("status", DOWNLOADING);
			
			((TextView) ((View) listDownload.get(index).get("view")).findViewById(R.id.txtInfo)).setText(R.string.prepare);
			((ProgressBarText) ((View) listDownload.get(index).get("view")).findViewById(R.id.pbtDownload)).setText("");
			
			((ImageButton) ((View) listDownload.get(index).get("view")).findViewById(R.id.btnPause)).setImageResource(R.drawable.ic_pause);
			((ImageButton) ((View) listDownload.get(index).get("view")).findViewById(R.id.btnPause)).setEnabled(true);
		}
		else
		{	
			listDownload.get(index).put("status", QUEUE);
			
			((TextView) ((View) listDownload.get(index).get("view")).findViewById(R.id.txtInfo)).setText(R.string.waiting);
			((ProgressBarText) ((View) listDownload.get(index).get("view")).findViewById(R.id.pbtDownload)).setText("");
			
			((ImageButton) ((View) listDownload.get(index).get("view")).findViewById(R.id.btnPause)).setImageResource(R.drawable.ic_play);
			((ImageButton) ((View) listDownload.get(index).get("view")).findViewById(R.id.btnPause)).setEnabled(false);
		}
	}
	
    /**
     * Gives every task its own new thread. The only limit on concurrency is the count checked in
     * DownloadOnPool.
     */
    class ThreadPerTaskExecutor implements Executor
    {
        public void execute(Runnable r)
        {
            new Thread(r).start();
        }
    }
    
  //Downloading the file
  	
  	private class DownloadFile extends AsyncTask<Integer, Integer, Void>
  	{
  		String url,download;
  		/**
  		 * progress is the last percentage published; length is the total file size in bytes, used
  		 * as the divisor.
  		 */
  		int progress=0,length;
  		int index;
  		/**
  		 * The byte offset reached so far, which is also where writing resumes.
  		 */
  		long downloaded;
  		
  		TextView txtInfo,txtSize ;		
  		ProgressBarText prtDownload;
  		ImageButton btnPause;
  		
  		@Override
  		protected void onPreExecute()
  		{
  		}
  		 		
  		/**
  		 * Runs on a worker thread. It looks up the row's views, connects (with a Range header when
  		 * resuming), writes the body into the destination file at the saved offset, and returns
  		 * when the stream ends, the status leaves DOWNLOADING, or a newer task takes over the
  		 * entry.
  		 */
  		@Override
  		protected Void doInBackground(Integer... indexs)
  		{
			byte[] buffer;
  			
  			try
  			{
  				buffer = new byte[bufferSize];
  				
	  			index = indexs[0];
	  			// The newest task of an entry owns it: an older one that was paused and resumed
	  			// before it read again stops at its next read.
	  			listDownload.get(index).put("task", this);
	  			
	  			prtDownload = (ProgressBarText) ((View) listDownload.get(index).get("view")).findViewById(R.id.pbtDownload);
	  			txtInfo = (TextView) ((View) listDownload.get(index).get("view")).findViewById(R.id.txtInfo);
	  			txtSize = (TextView) ((View) listDownload.get(index).get("view")).findViewById(R.id.txtSize);
	  			// Parsed through toString so that both the int 0 stored by restart and the long
	  			// stored by the loop are read back.
	  			downloaded = Long.parseLong(listDownload.get(index).get("downloaded").toString());
	  			
	  			btnPause = (ImageButton) ((View) listDownload.get(index).get("view")).findViewById(R.id.btnPause);
	  			
	  			btnPause.setOnClickListener(new View.OnClickListener() {
	  				public void onClick(View v)
	  				{
	  					// The row's button acts on the current status. Queued or preparing entries
	  					// are left unchanged.
	  					switch((int) listDownload.get(index).get("status"))
	  					{
	  						case DOWNLOADING:
	  				        	pause(index);
	  				            break;
	  				        case PAUSED:
	  				        	resume(index);
	  				            break;
	  				        case COMPLETE:
	  				        	open(index);
	  				            break;
	  				        case CANCELLED:
	  				        	restart(index);
	  				            break;
	  				        case ERROR:
	  				        	restart(index);
	  				            break;
	  				        default:
	  				            break;
	  					}
	  				}
	  			});
	  			
	  			url = listDownload.get(index).get("url").toString();

	  			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
	  			connection.setConnectTimeout(10000);
	  			connection.setInstanceFollowRedirects(true);	
	  			
	  			connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.3.3; en-gb; Nexus S Build/GRI20) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

	  			// The first request stores Last-Modified and the content length, so a later resume
	  			// can send If-Range and still know the full size. getContentLength gives -1 when
	  			// the size is unknown.
	  			if(downloaded == 0)
	  			{
	  		        connection.connect();
	  		        
	  			    listDownload.get(index).put("modified", connection.getHeaderField("Last-Modified"));
	  			    
	  			    length = connection.getContentLength();
	  			    listDownload.get(index).put("length", length);
	  			}
	  			else
	  			{
	  				// A resume asks only for the bytes after those already written. If-Range
	  				// carries the Last-Modified value saved on the first request, when it had one.
	  				connection.setRequestProperty("Range", "bytes=" + (downloaded) + "-");
		  		    if (listDownload.get(index).get("modified") != null)
		  		    	connection.setRequestProperty("If-Range", listDownload.get(index).get("modified").toString());
		    		connection.connect();
		    				
		    		// A partial response's length covers only the remaining bytes, so the full
		    		// length saved on the first request is used instead.
		    		length = (int) listDownload.get(index).get("length");
	  			}

	  			// Marking ERROR here makes the read loop stop at its first check.
	  			if (connection.getResponseCode() / 100 != 2)
	  			    listDownload.get(index).put("status", ERROR);
	  			
	  			// Catches both an unknown length (-1) and an empty body.
	  			if (connection.getContentLength() < 1) 
	  				listDownload.get(index).put("status", ERROR);
	  			
	  			// A resume answered with 200 instead of 206 carries the whole file, so it is written
	  			// again from the start.
	  			if (downloaded > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK)
	  			{
	  				// This mirrors restart: offset 0, file removed, and fresh Last-Modified and
	  				// length taken from this full response.
	  				downloaded = 0;
	  				new File(listDownload.get(index).get("destination").toString()).delete();
	  				listDownload.get(index).put("modified", connection.getHeaderField("Last-Modified"));
	  				length = connection.getContentLength();
	  				listDownload.get(index).put("length", length);
	  			}
	  			
	  			// Mode "rw" creates the file if it is missing. The seek puts a resumed write right
	  			// after the bytes already saved.
	  			RandomAccessFile output = new RandomAccessFile(listDownload.get(index).get("destination").toString(), "rw");
	    		output.seek(downloaded);
	  			
	    		InputStream input=connection.getInputStream();
  		        
				int read;
				
				while (true)
				{
					read = input.read(buffer);
					
					// Stop at end of stream, once the download is no longer active or once a newer
					// task owns it
					if (read != -1 && listDownload.get(index).get("status").equals(DOWNLOADING) && listDownload.get(index).get("task") == this)
					{
						downloaded= downloaded + read;
						// downloaded is a long, so the product does not overflow for large files.
						// Example: 1500 of 2000 bytes gives 150000 / 2000 = 75.
						progress = (int) ((downloaded * 100) / length);
						
						publishProgress(progress);
						
						output.write(buffer, 0, read);
						// The offset is stored after every write, so a pause at any point leaves a
						// correct resume position.
						listDownload.get(index).put("downloaded", downloaded);
					}
					else
						break;
					
		            // Completion is detected only when the percentage reaches 100.
		            if (progress == 100)
		            {
		        		listDownload.get(index).put("status", COMPLETE);
		        		break;
		        	}
				}
				
				// A stream that ended before the whole length leaves no entry downloading.
				if (listDownload.get(index).get("status").equals(DOWNLOADING) && listDownload.get(index).get("task") == this)
					listDownload.get(index).put("status", ERROR);
				
				output.close();
				input.close();
  			}
	        catch(Exception e)
	        {
	        	listDownload.get(index).put("status", ERROR);
	        	return null;
	        }
	  		
			return null;
  		}

  		/**
  		 * Runs on the UI thread, showing the percentage on both the bar and the info line.
  		 */
  		protected void onProgressUpdate(Integer... progress)
  		{            
			prtDownload.setProgress(progress[0]);
			
			prtDownload.setText(progress[0]+ "%");
			
			txtInfo.setText(progress[0]+ "%");
	    }
  			
  		/**
  		 * Runs on the UI thread and updates the row to match the final status. COMPLETE, CANCELLED
  		 * and ERROR free a slot and so call addDownloadsfromQueue. PAUSED does not, because a
  		 * paused entry still counts as active.
  		 */
  		protected void onPostExecute(Void result)
  		{    		
  			if( (int) listDownload.get(index).get("status") == COMPLETE)
  			{
  				prtDownload.setText(".2131492952");
  				txtInfo.setText("100%");
  				btnPause.setImageResource(R.drawable.ic_open);
  				addDownloadsfromQueue();
  			}
  			
  			if( (int) listDownload.get(index).get("status") == PAUSED)
  			{
  				prtDownload.setText("2131492944");
  				txtInfo.setText(progress+ "%");
  				btnPause.setImageResource(R.drawable.ic_play);				
  			}
  			
  			if( (int) listDownload.get(index).get("status") == CANCELLED)
  			{
  				prtDownload.setText("2131492942");
  				txtInfo.setText("");
  				btnPause.setImageResource(R.drawable.ic_play);
  				addDownloadsfromQueue();
  			}
  			
  			if( (int) listDownload.get(index).get("status") == ERROR)
  			{
  				Log.d(getClass().getSimpleName(), "--------------- ERROR");
  				txtInfo.setText(".2131492954");
  				btnPause.setImageResource(R.drawable.ic_play);
  				addDownloadsfromQueue();
  			}
  		}
  	}
}
