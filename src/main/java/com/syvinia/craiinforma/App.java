/*
 * Main menu activity: it creates the shared database helper and bitmap manager in static fields
 * that other screens reuse, and builds a ViewPager of one or two menu fragments. Once a day, when
 * online, it starts UpdateTask; when offline it shows a warning at most once a day. Each resume
 * checks whether every prize catalogue image is cached and, if not, fetches them on a background
 * thread. Completion and dates are kept in shared preferences. frgMng must be set before
 * updateMenu runs, since the pager adapter is built from it.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class App extends FragmentActivity {
	/**
	 * Static so that updateMenu, which is static and public, can rebuild the pager from outside
	 * this activity.
	 */
	public static Activity actApp;
	public static FragmentManager frgMng;
	public static List<Fragment> fragments = new Vector<Fragment>();
	public static PagerAdapter mPagerAdapter;
	private static ViewPager mPager;
	/**
	 * Replaced on every onCreate; AggiornaDati and AggiornaDatiBase use App.myDB directly and rely
	 * on this having run.
	 */
	public static SQLiteDBHelper myDB = null;
	public static BitmapManager myBitmapManager = null;
	private String currentDateString;
	private Context ctx = this;
	/**
	 * Only read in this class: it decides whether a second menu page and the green, larger title
	 * strip are shown.
	 */
	public static boolean bNuovaVersione = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.i("MainApp", "Create");

		// DATABASE 
		myDB = new SQLiteDBHelper(getApplicationContext());

		// Avvio downloadManager
		if(myBitmapManager == null)
			myBitmapManager = new BitmapManager(ctx);
		
		actApp = this;
		
		//Imposto apparenza
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.menu);
		
		frgMng = super.getSupportFragmentManager();

		// Inizializza le pagine del menu principale
		updateMenu(ctx, actApp);
		
		if(bNuovaVersione)
		{
			PagerTitleStrip pts = (PagerTitleStrip) findViewById(R.id.pagertitlestrip);
			pts.setTextColor(getResources().getColor(R.color.green));
			pts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			
		}
		
		//Eseguo l'aggiornamento DB se nn è ancora stato eseguito oggi.
		SharedPreferences settings = getSharedPreferences(Utils.VARS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
        currentDateString = dt.format(new Date());
		// Dates are zero-padded yyyy-MM-dd strings, so string order matches calendar order. The
		// default 1970-01-01 makes the first launch always update.
		if(settings.getString("lastUpdDate", "1970-01-01").compareTo(currentDateString) < 0)
        {
        	if(Utils.isOnline(this)) 
            {
            	createNotification();
            	// The date is stored when the task starts, so the update is not attempted again
            	// that day even if it fails.
            	editor.putString("lastUpdDate", currentDateString);
            	editor.commit();
            }
            else
            {
            	// A separate key limits the offline warning to once a day.
            	if(settings.getString("lastUpdWarningDate", "1970-01-01").compareTo(currentDateString) < 0)
            	{
            		Utils.showWarningDialog(this, "Nessuna connessione di rete rilevata, aggiornamento dati non riuscito.");
            		editor.putString("lastUpdWarningDate", currentDateString);
                	editor.commit();
            	}
            }
        }
		else
		{
			if(bNuovaVersione)
			{
				Utils.checkCedi(ctx, actApp);
			}
		}
	}
	
	public void onResume()
	{
		super.onResume();
		SharedPreferences settings = getSharedPreferences(Utils.VARS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		Log.d(this.getClass().getSimpleName(), "Immagini catalogo premi: " + String.valueOf(settings.getBoolean("bAllImages", false)));
		// Nothing is fetched while "AggiornamentoInCorso" is true or once every image is recorded
		// as present.
		if(!settings.getBoolean("bAllImages", false) && !settings.getBoolean("AggiornamentoInCorso", false))
		{
			// downloadImages returns false while a download is still running, so the next resume
			// checks again.
			editor.putBoolean("bAllImages", downloadImages());
			editor.commit();
		}
	}
	
	private void createNotification()
	{
	    new UpdateTask(ctx, this).execute(0);
	}
	
	/**
	 * Returns true only when the bitmap cache holds as many entries as there are "premi" rows.
	 * Otherwise it starts a fetch thread and returns false, and it also returns false when there
	 * are no rows.
	 */
	public static boolean downloadImages()
	{
		String[] resultColumnsImg = new String[] { "_id" , "immagine" };
		final Cursor allRowsImg = myDB.getReadableDatabase().query("premi",
				resultColumnsImg, null, null, null, null, "punti ASC", null);
		if (allRowsImg.moveToFirst())
		{
			// Example: 10 premi rows and 7 cached bitmaps log "3 mancanti" and start the thread.
			if(myBitmapManager.bitmapMap.size() == allRowsImg.getCount())
			{
				allRowsImg.close();
				myDB.close();
				return true;
			}
			else
			{
				Log.d("App.downloadImages", "Download immagini catalogo premi: " + String.valueOf(allRowsImg.getCount()-myBitmapManager.bitmapMap.size()) + " mancanti");
				// The final cursor is read and closed by the worker thread. It walks every row,
				// including images already cached.
				Thread thread = new Thread() {
					@Override
					public void run() {
					do
					{
						// Spaces are encoded as %20 before the file name is appended to the
						// catalogue base URL.
						String sPath = Utils.sCatalogoPremiImgUrl + Utils.getFileName(allRowsImg.getString(allRowsImg.getColumnIndex("immagine")).replace(" ", "%20"));
						myBitmapManager.fetchBitmap(sPath);
					} while (allRowsImg.moveToNext());
					
					allRowsImg.close();
					myDB.close();
					}
				};
				thread.start();
				
			}
		}
		else
			allRowsImg.close();
		return false;
	}
	
	/**
	 * Clears and refills the shared fragment list, adding the second page only when bNuovaVersione
	 * is set. act must show a layout containing pager2, and frgMng must already be assigned.
	 */
	public static void updateMenu(Context ctx, Activity act)
	{
		fragments.clear();
		fragments.add(Fragment.instantiate(ctx, MenuFragment1.class.getName()));
		if(bNuovaVersione)
			fragments.add(Fragment.instantiate(ctx, MenuFragment2.class.getName()));

		mPagerAdapter = new PagerAdapter(frgMng, fragments);
		mPager =(ViewPager)act.findViewById(R.id.pager2);
		mPager.setAdapter(mPagerAdapter);
	}
}
