/*
 * Lists every row of the premi table in rising order of punti, through a PremioLst adapter. An
 * optional "Punti" extra sets the available points. When they are positive, cercaPremi saves each
 * row's punti under its list position in the Utils.PREMI_NAME preferences, and a runnable posted
 * to the list reads them back to scroll to the first prize that costs more. Tapping a row opens
 * CatalogoPremiImmagine with the URL from the row's tag when online, and shows a warning
 * otherwise. The info button opens CatalogoPremiInfo.
 */
package com.syvinia.craiinforma;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CatalogoPremi extends ListActivity
{
    private SharedPreferences prefs;
	/**
	 * Stays 0 without the extra, which turns off both the preference write and the scroll.
	 */
	private Integer iPunti = 0;
    /**
     * Captures the activity, because inside the anonymous listeners this refers to the listener.
     */
    private Context ctx = this;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.catalogo_premi);

        // App.myDB is a shared static helper, created here only if no other screen has set it.
        if (App.myDB == null) {
            App.myDB = new SQLiteDBHelper(ctx);
        }

		ImageButton imgbtnInfo = (ImageButton) findViewById(R.id.imbInfo);
		imgbtnInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Intent intent = new Intent(ctx, CatalogoPremiInfo.class);
				startActivity(intent);
			}
		});

		if(getIntent().getExtras() != null)
		{
			Bundle bundle = getIntent().getExtras();
			if(bundle.getString("Punti") != null)
			{
				String myintString = bundle.getString("Punti");
				// parseInt throws NumberFormatException if the extra is not a plain integer.
				iPunti = Integer.parseInt(myintString);
			}
		}
		// The argument only appears in a debug log line, so 0 does not change which rows are
		// shown.
		cercaPremi(0);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

    /*****************************************
     *
     * Ricerca dei premi.
     *
     *****************************************/
    public void cercaPremi(final Integer iRicerca)
    {

        final ListView myListView = getListView();

        final String colonne[] = {"_id", "id", "nome", "fornitore", "descrizione_breve", "punti", "punti_con_euro", "euro", "immagine"};

        SQLiteDatabase db = App.myDB.getReadableDatabase();
        // There is no selection, so every row is returned, sorted by punti; position order
        // therefore matches rising cost, which the scroll search relies on.
        Cursor c = db.query("premi",
                colonne,
                null,
                null,
                null,
                null,
                "punti ASC",
                null);

        // An empty table makes moveToFirst false and leads to the branch that hides the list.
        if (c.moveToFirst()) {
            myListView.setVisibility(View.VISIBLE);
            App.myDB.close();
            setListAdapter(new PremioLst(this, c, false));

            if (iPunti > 0) {
                // Store the points of each prize, keyed by list position
                prefs = getSharedPreferences(Utils.PREMI_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Clearing first removes position keys left by an earlier, longer list, which
                // would otherwise take part in the scroll search.
                editor.clear();
                editor.commit();
                // Starts from row 0 so that the stored keys begin at position 0 and match list
                // positions.
                c.moveToFirst();
                do {
                    editor.putString(String.valueOf(c.getPosition()), c.getString(c.getColumnIndex("punti")));
                    editor.commit();
                } while (c.moveToNext());
            }

            // Scroll to the first prize needing more points than available
            myListView.post(new Runnable(){
                @Override
                public void run() {
                    // Runs later from the UI message queue, after onCreate returns, when the list
                    // can be scrolled.
                    if (iPunti > 0) {
                        Integer iPosition = 0;
                        // A TreeMap with integer keys restores list order, because getAll gives no
                        // order and string keys would sort "10" before "2".
                        SortedMap<Integer, String> mapPremi = new TreeMap<Integer, String>();
                        prefs = getSharedPreferences(Utils.PREMI_NAME, Context.MODE_PRIVATE);
                        if (prefs != null) {
                            Map<String, ?> premiVarsMap = prefs.getAll();
                            for (Map.Entry<String, ?> entry : premiVarsMap.entrySet()) {
                                mapPremi.put(Integer.valueOf(entry.getKey()), entry.getValue().toString());
                            }
                            Set<Map.Entry<Integer, String>> s = mapPremi.entrySet();
                            Iterator<Map.Entry<Integer, String>> i = s.iterator();
                            while (i.hasNext()) {
                                Map.Entry<Integer, String> m = i.next();
                                int key = m.getKey();
                                String value = m.getValue();
                                // With iPunti 250 and stored values {0:"100", 1:"200", 2:"300"},
                                // the first value above 250 is at key 2, so the list scrolls to
                                // row 2; if no prize costs more, iPosition stays 0 and the list
                                // scrolls to the top.
                                if (Integer.valueOf(value) > iPunti) {
                                    iPosition = key;
                                    break;
                                }
                            }
                            myListView.smoothScrollToPosition(iPosition);
                        }
                    }
                }
            });

            // Set onItemClickListener to the ListView
            myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
                    // The row's tag is a String[] whose element 1 is used as the image URL, with
                    // spaces encoded as %20.
                    String selectedFromList = String.valueOf(((String[]) myView.getTag())[1]).replace(" ", "%20");
                    // An empty URL makes the tap do nothing.
                    if (!selectedFromList.isEmpty()) {
                        if (Utils.isOnline(ctx)) {
                            if (BuildConfig.DEBUG) {
                                Log.d("Premi", String.valueOf(iRicerca) + ", immagine: " + selectedFromList);
                            }
                            Intent i = new Intent(ctx, CatalogoPremiImmagine.class);
                            i.putExtra("ImgUrl", selectedFromList);
                            startActivity(i);
                        } else {
                            Utils.showWarningDialog(ctx, "Nessuna connessione di rete rilevata, impossibile scaricare e visualizzare l'immagine.");
                        }
                    }
                }
            });
        }
        else {
            // Nessun risultato
            myListView.setVisibility(ListView.INVISIBLE);
            // The cursor is closed only here; when there are rows it is handed to the adapter.
            c.close();
        }
    }
}
