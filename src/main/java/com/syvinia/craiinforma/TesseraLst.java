/*
 * Adapts a list of Tessera cards to lst_tessera rows, showing each owner's name and wiring a
 * delete button and a read button per row. Delete removes the card's entry, keyed by its number,
 * from the Utils.TESSERE_NAME shared preferences, drops the card from the list the adapter was
 * built on, and hides the list's parent once none remain. Read hands the number to the hosting
 * PuntiFedelta activity, or shows a warning when Utils.isOnline reports no connection.
 */
package com.syvinia.craiinforma;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Customized Array adapter for tessere list
 *
 */
public class TesseraLst extends ArrayAdapter<Tessera>{
	private Context appContext = null;
	private ArrayList<Tessera> items = null;
	/**
	 * Assigned only inside the delete click handler, each time that handler runs.
	 */
	private SharedPreferences prefs;

	public TesseraLst(Context context, int textViewResourceId, ArrayList<Tessera> items) {
		super(context, textViewResourceId, items);
		this.appContext = context;
		this.items = items;
	}

	/**
	 * Override getView to customize tessere list
	 */
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View v = convertView;

		// A recycled row view is reused as is; a fresh lst_tessera row is inflated only when none
		// is given.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.lst_tessera, null);
		}

		final Tessera tessera = items.get(position);

		if (tessera != null) {
			TextView txtNomeProprietario = (TextView) v.findViewById(R.id.txtNome);
			ImageButton btnDelete = (ImageButton) v.findViewById(R.id.imbCancella);
			Button btnLeggi = (Button) v.findViewById(R.id.btnLeggi);

			// The typeface is loaded from assets on every getView call and applied to the read
			// button through Utils.setFontMultiple.
			Typeface tf = Typeface.createFromAsset(appContext.getAssets(), "fonts/CRAI_regular.ttf");
			Utils.setFontMultiple(tf, btnLeggi);
			
			
			if (txtNomeProprietario != null) {
				  txtNomeProprietario.setText(tessera.getsNomeProprietario());
			}

			// Stores the card number as the row's tag, replacing any tag left from an earlier use
			// of a recycled view.
			v.setTag(tessera.getsNumero());

			//Click on delete
			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//Remove tessera from shared preferences
					prefs = appContext.getSharedPreferences(Utils.TESSERE_NAME, Context.MODE_PRIVATE);
					if(prefs!=null){		  	
						SharedPreferences.Editor editor = prefs.edit();
						// The card number is the preference key, so this drops that card's stored
						// entry; commit writes it synchronously.
						editor.remove(tessera.getsNumero()); 
						editor.commit();
					}
					
					// Removes the card from the same list passed to the ArrayAdapter constructor,
					// and notifyDataSetChanged redraws the rows.
					items.remove(tessera);
					notifyDataSetChanged();
					
					//Hide table layout
					if(items.size()==0){
						((View) parent.getParent()).setVisibility(View.GONE);
					}
				}
			});
			
			//Click on "leggi punti"
			btnLeggi.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//Hide soft input
					PuntiFedelta punti = ((PuntiFedelta)appContext);
					punti.hideSoftInput();
					
					if(Utils.isOnline(appContext))
						((PuntiFedelta)appContext).leggiPunti(tessera.getsNumero());
					else
						Utils.showWarningDialog(appContext, "Nessuna connessione di rete rilevata, impossibile leggere i punti.");
				}
			});
		}

		return v;
	}
}
