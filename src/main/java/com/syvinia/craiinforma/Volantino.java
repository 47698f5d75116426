/*
 * Lets the user search stores by town-and-address text or by postcode, list the matches, and open
 * or download each store's flyer PDF. onCreate restores the last search from shared preferences
 * and wires up the search button, whose enabled state follows the text field, and an info popup.
 * cercaVolantino queries the puntivendita table and hands the cursor to VolantinoLst; each row's
 * tag carries the flyer link, which the item click handler reads back. A file already in the
 * public Downloads folder is shown at once; otherwise DownloadManager fetches it under a progress
 * dialog, and a receiver registered for download completion dismisses the dialog and opens the
 * result.
 */
package com.syvinia.craiinforma;

import android.app.DownloadManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

public class Volantino extends ListActivity {
	// Client/layout dependent
	private Button btnCerca;
	private ImageButton btnInfo = null;
	private TextView txtDescr;
	// Controls
	private EditText etxCapLoc;
	// Others
	private PopupWindow pw = null;
	/**
	 * Holds the tag of the last clicked row; an empty string means that row has no flyer.
	 */
	protected String sLink; // Used to get the file location
	private ProgressDialog pd;
	private DownloadManager dm;
	/**
	 * Id returned by DownloadManager.enqueue for the latest download; the completion receiver
	 * filters its status query by this id.
	 */
	private long enqueue;
    private Context ctx = this;
    /**
     * At most one completion receiver is kept: a new download unregisters the previous one before
     * replacing it, and onDestroy unregisters whichever remains.
     */
    private BroadcastReceiver onComplete=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.volantino);
		
		// Objects that won't change
		btnCerca = (Button) findViewById(R.id.btnCercaVol);
		
		// Set the font face
		Typeface tf = Typeface.createFromAsset(ctx.getAssets(),"fonts/CRAI_regular.ttf");
		Utils.setFontMultiple(tf, this.btnCerca);
		
		etxCapLoc = (EditText) findViewById(R.id.etxCapLoc);
		txtDescr = (TextView) findViewById(R.id.txtDescr);

	    SharedPreferences settings = getSharedPreferences(Utils.VARS_NAME, MODE_PRIVATE);
		// Empty default when no search was saved yet, which leaves the button disabled after
		// enableCerca.
		String sRicerca = settings.getString("VolantinoRicerca", "");
		
		etxCapLoc.setText(sRicerca);
		
		// Needed here because the text above is set before the watcher is attached, so the watcher
		// never sees the restored value.
		enableCerca();
		
		btnCerca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hide soft keyboard
				hideSoftInput();
				
				cercaVolantino(etxCapLoc.getText().toString());
			}
		});

		etxCapLoc.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Called by Android
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				// Called by Android
			}
	
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				enableCerca();
			}
		});
		
		// Button Pop up
		btnInfo = (ImageButton) findViewById(R.id.imbInfo);
		
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.volantino_info,
							(ViewGroup) findViewById(R.id.popup_info));
					
					//Width and height in dp converted to pixels
					pw = new PopupWindow(layout, (int) Utils.convertDpToPixel(220, ctx), (int) Utils.convertDpToPixel(300, ctx));
					// Zero modes keep the explicit pixel width and height passed to the
					// constructor.
					pw.setWindowLayoutMode(0, 0);
					pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
					pw.update();
					
					ImageButton imbIndietro = (ImageButton) layout.findViewById(R.id.imbIndietro);
					// The back button inside the popup dismisses pw, which always refers to the
					// most recently shown popup.
					imbIndietro.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							pw.dismiss();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both checks are needed because the receiver and the dialog exist only after a download
		// has been started.
		if (onComplete != null) unregisterReceiver(onComplete);
		if (pd != null) pd.dismiss();
	}
	
    /**
     * Enables the search only for non-empty text; a single space counts as text.
     */
    public void enableCerca() {
      		    	
		if (etxCapLoc.getText().toString().length() > 0) {
			btnCerca.setEnabled(true);
		}
		else {
			btnCerca.setEnabled(false);
		}
    }

    
	/**
	 * Runs the search and shows either the match count or a no-result message; only a search with
	 * results is saved for the next onCreate.
	 */
	public void cercaVolantino(String sRicerca) {
		
		ListView myListView = getListView();

		// Cursor object and Db reference
		String[] resultColumns = new String[] { "_id", "id", "ragione_sociale", "citta", "indirizzo", "link_volantino" };
		Cursor allRows;
		
		// Query the database and return a Cursor object
		String sSelection = 
			sRicerca.replaceAll(" ", "%") + "%";
		// The LIKE pattern turns each space into a wildcard and appends one, so "roma via" becomes
		// "roma%via%" and matches "Roma Via Appia 3" against city and address joined by a space,
		// ignoring case. The raw text is compared for equality with cap. Rows are sorted by city,
		// then address.
		allRows = App.myDB
				.getReadableDatabase()
				.query("puntivendita", resultColumns,
						"citta || ' ' || indirizzo" + " LIKE TRIM(?) COLLATE NOCASE OR " + 
						"cap" + " = TRIM(?)", 
						new String[] { sSelection, sRicerca }, null, null, "citta, indirizzo", null);

		if (allRows.moveToFirst()) {
				
			myListView.setVisibility(ListView.VISIBLE);
	
			String sVol="risultati";
			// Singular label when exactly one row matched.
			if (allRows.getCount()==1) {sVol="risultato";}
			
			txtDescr.setText(allRows.getCount() + " " + sVol + " per " + sRicerca);
							
			// Assign the adapter to the ListView; the cursor of the one it replaces is closed
			VolantinoLst vecchio = (VolantinoLst) getListAdapter();
			// Closing the old cursor only after the swap keeps the list from binding against a
			// closed cursor; allRows stays open for the new adapter.
			setListAdapter(new VolantinoLst(this, allRows, false));
			if (vecchio != null) vecchio.getCursor().close();
		
			App.myDB.close();
			
			myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// The tag is set by VolantinoLst.bindView to the link_volantino string, or to
					// "" when the row has no flyer.
					sLink = view.getTag() + ""; // + forces type conversion
					
					if (!sLink.isEmpty()) {
						Log.d("Volantini", sRicerca + ", link: " + sLink);
						Uri uri = Uri.parse(sLink);
						File f = new File(uri + "");
						// The file name is the last path segment of the link; a link ending in
						// /flyers/week12.pdf gives week12.pdf, used both for the local lookup and
						// as the download destination.
						String sFileName = f.getName();
						// Check if file is available locally, if not download it
						File file = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS, sFileName);
						// A file already saved under that name is shown without downloading again.
						if (file.exists()) {
							Utils.showPdf(Volantino.this, Uri.fromFile(file));
						}
						else {
							if (Utils.isOnline(ctx))
							{
								// Dismissed when the download ends, whatever its status.
								pd = ProgressDialog.show(ctx, "", "Download volantino.\nAttendere prego...");
								
								dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
								DownloadManager.Request request = new DownloadManager.Request(uri);
								request.setTitle("CraiInForma").setDescription("Download volantino " + sFileName)
								.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName)
								.setShowRunningNotification(true);
	
								// enqueue returns at once; the outcome arrives later through the
								// ACTION_DOWNLOAD_COMPLETE broadcast.
								enqueue = dm.enqueue(request);
	
								if (onComplete != null) unregisterReceiver(onComplete);
								onComplete=new BroadcastReceiver() {
								    @Override
								    public void onReceive(Context ctxt, Intent intent) {
								        String action = intent.getAction();
								        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
								            intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
								            DownloadManager.Query query = new DownloadManager.Query();
								            query.setFilterById(enqueue);
								            Cursor c = dm.query(query);
								            pd.dismiss();
								            // An empty status cursor, or any status other than
								            // successful, opens nothing.
								            if (c.moveToFirst()) {
								                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
								                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) 
								                {
								                    // The last segment of the local URI is resolved
								                    // again under the public Downloads folder, so the
								                    // PDF opens only if it exists at that path.
								                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
												    Uri uri = Uri.parse(uriString);
												    File f = new File(uri + "");
													String sFileName = f.getName();
													// Open the downloaded file if it is available locally
													File file = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS, sFileName);
													if (file.exists()) {
														Utils.showPdf(ctxt, Uri.fromFile(file));
													}
								                }
								            }
								            // Closed after every branch, including unsuccessful
								            // downloads.
								            c.close();
								        }
								    }
								};
								// Registered after enqueue; any download completing in the system
								// triggers the status check for enqueue.
								registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
							}
							else
							{
								Utils.showWarningDialog(ctx, "Nessuna connessione di rete rilevata, impossibile scaricare il volantino.");								
							}
						}
					}
				}
			});
									
			// Saved only on success, so a search with no results does not replace the remembered
			// one.
			SharedPreferences settings = getSharedPreferences(Utils.VARS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
	
			editor.putString("VolantinoRicerca", sRicerca);
	
			// Commit the edits!
			editor.commit();
		}
		else
		{
			// Only the new, empty cursor is closed; the previous adapter and its cursor stay
			// attached but hidden.
			allRows.close();
			myListView.setVisibility(ListView.INVISIBLE);
			txtDescr.setText("Nessun risultato trovato per " + sRicerca);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without adding items leaves the options menu empty.
		return true;
	}
	
	/**method to hide keyboard
	* */
	private void hideSoftInput() {
		InputMethodManager inputManager = (InputMethodManager)
		getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
		
}
