/*
 * Binds shopping-list products to rows whose text, strike-through and color show whether each item
 * is already in the cart. It keeps two counters, total items and items still to buy, and mirrors
 * them into text views held by ListaSpesa. Taps on a row toggle its cart state, delete the item or
 * add it to the suggestions. Each of these writes its change straight to the listeSpesaProdotti
 * table through the shared App.myDB helper, closing the helper after every statement. Names added
 * to suggestions persist as one comma-joined string in SharedPreferences.
 */
package com.syvinia.craiinforma;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class CustomListAdapter extends ArrayAdapter<Prodotto> {

	/**
	 * Context used for inflation, resources and preferences; the list is the same one handed to
	 * ArrayAdapter, so removing from it changes what the adapter shows.
	 */
	private Context appContext = null;
	private ArrayList<Prodotto> items = null;
	/**
	 * Count of products not yet struck through, kept in step by barraProdotto, the delete handler
	 * and resetNumDaTrovare.
	 */
	private int iNumDaTrovare;
	private int iNumProd;
	/**
	 * Comma-joined names the user added to suggestions, loaded in the constructor and rewritten on
	 * each suggestion tap.
	 */
	private String prodottiAggiunti;
	private SharedPreferences settings;

	public CustomListAdapter(Context context, int textViewResourceId, ArrayList<Prodotto> items) {
		super(context, textViewResourceId, items);
		
		appContext = context;
		this.items = items;
		// These setters also write to ListaSpesa.txtNumProd and ListaSpesa.txtNumDaTrovare, so
		// both views must exist before the adapter is built.
		this.setiNumProd(0);
		this.setiNumDaTrovare(0);
		
		if (App.myDB == null) 
			App.myDB = new SQLiteDBHelper(appContext);

		// The table is created here if missing, so the later UPDATE and DELETE statements by _id
		// have a target.
		App.myDB.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS listeSpesaProdotti (_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, " +
						"NomeLista TEXT, NomeProd TEXT, Ean TEXT, NelCarrello BOOLEAN, Suggerimento BOOLEAN);");
		App.myDB.close();
		
		settings = appContext.getSharedPreferences(Utils.VARS_NAME, Context.MODE_PRIVATE);
		prodottiAggiunti = settings.getString("prodottiAggiunti", "");  
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled row is reused as it is, which is why both branches below set the strike flag
		// and color explicitly rather than relying on the layout's defaults.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.prodotto_lista, null);
		}
		
		final Prodotto p = items.get(position);
		if (p != null) {
			final TextView nomeProdotto = (TextView) v.findViewById(R.id.txtProdotto);
			ImageButton btnDelete = (ImageButton) v.findViewById(R.id.imbCancella);
			ImageView imvCarrellino = (ImageView) v.findViewById(R.id.imvCarrellino);
			final ImageButton imbAggiungiASuggerimenti = (ImageButton) v.findViewById(R.id.imbAggiungiASuggerimenti);
			
			if (nomeProdotto != null) {
				nomeProdotto.setText(p.getsNome());
				
				if (p.getbNelCarrello()) {
					nomeProdotto.setPaintFlags(nomeProdotto.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					nomeProdotto.setTextColor(appContext.getResources().getColor(R.color.red));
				} else {
					nomeProdotto.setPaintFlags(nomeProdotto.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					nomeProdotto.setTextColor(appContext.getResources().getColor(R.color.green));
				}

				// Products already marked as suggestions hide the button; INVISIBLE still keeps
				// its space in the row.
				if (p.getbSuggerimento())
					imbAggiungiASuggerimenti.setVisibility(View.INVISIBLE);
				else
					imbAggiungiASuggerimenti.setVisibility(View.VISIBLE);
			}
			
			// Aggiunge il prodotto ai suggerimenti
			imbAggiungiASuggerimenti.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

					 // Whole names are compared, so a name inside a longer one still gets added.
					 if (!Arrays.asList(prodottiAggiunti.split(",")).contains(p.getsNome())) {
			            	// Starting from an empty string, adding "Latte" gives ",Latte", which
			            	// splits into an empty entry and "Latte".
			            	prodottiAggiunti = prodottiAggiunti + "," + p.getsNome();
			            } 
					 
					 SharedPreferences.Editor editor = settings.edit();
			            editor.putString("prodottiAggiunti", prodottiAggiunti);
			            editor.commit();
			     
			            ArrayList<String> prodComuni = new ArrayList<String>(
    								Arrays.asList(
	    									appContext.getResources().
	    									getStringArray(R.array.prodotticomuni))
    									);

 						appContext.getSharedPreferences(Utils.VARS_NAME, Context.MODE_PRIVATE);
 						ArrayList<String> prodAggiunti = new ArrayList<String>(
	        					Arrays.asList(prodottiAggiunti.toString().split(","))
	        					);
	        					
 						// The common-products resource and the user's added names are passed
 						// together to ListaSpesa to rebuild the suggestions.
 						ListaSpesa.setProdottiSuggeriti(prodComuni, prodAggiunti, appContext);
	
						imbAggiungiASuggerimenti.setVisibility(View.INVISIBLE);
						// The flag is set before the SQL is built, so the statement writes
						// Suggerimento = 1 for this product's _id.
						p.setbSuggerimento(true);
	
						String sSql = "UPDATE listeSpesaProdotti SET Suggerimento = " + (((p.getbSuggerimento()) ? 1 : 0)) + " WHERE _id = " + p.getiIdProd() + ";";
						App.myDB.getWritableDatabase().execSQL(sSql);
						App.myDB.close();
						
				}		
			
			});
			
			btnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					
					String sSql = "DELETE FROM listeSpesaProdotti WHERE _id = " + p.getiIdProd() + ";";
					App.myDB.getWritableDatabase().execSQL(sSql);
					App.myDB.close();
					
					items.remove(p);
					// The row's strike-through, not p, decides cart state: only an unstruck item
					// was counted as still to buy, so only then does that counter drop.
					if ((nomeProdotto.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) == 0)
						setiNumDaTrovare(getiNumDaTrovare() - 1);
					setiNumProd(getiNumProd() - 1);
					// Redraws from the shortened list; positions after the removed item shift down
					// by one.
					notifyDataSetChanged();
				}		
			});

			// Alla pressione del nome prodotto viene cambiato il colore del testo e aggiornato solo nel DB!!!!
			nomeProdotto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
	                	aggiornaProdotto(p, nomeProdotto);
				}		
			});
			
			// The cart icon and the product name share the same toggle, so tapping either one
			// flips the row.
			imvCarrellino.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					aggiornaProdotto(p, nomeProdotto);
				}		
			});
			

		}
		
		return v;
	}

	/**
	 * Toggles the row's look, then stores the resulting cart state both on p and in the
	 * NelCarrello column as 1 or 0.
	 */
	private void aggiornaProdotto(Prodotto p, TextView nomeProdotto) {
		p.setbNelCarrello(barraProdotto(nomeProdotto));

        String sSql = "UPDATE listeSpesaProdotti SET NelCarrello = " + (((p.getbNelCarrello()) ? 1 : 0)) + " WHERE _id = " + p.getiIdProd() + ";";
        App.myDB.getWritableDatabase().execSQL(sSql);
        App.myDB.close();
		
	}
	
	/**
	 * Flips the strike-through on the view, moves the to-buy counter to match, and returns the new
	 * in-cart state. For example, with 3 items to buy, striking an unstruck name returns true and
	 * leaves 2; tapping it again returns false and restores 3.
	 */
	protected boolean barraProdotto(TextView view) {
		if ((view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
			view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			view.setTextColor(appContext.getResources().getColor(R.color.green));
			this.setiNumDaTrovare(this.getiNumDaTrovare() + 1);
			
			return false;
		}
		else {
			view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);			
			view.setTextColor(appContext.getResources().getColor(R.color.red));
			this.setiNumDaTrovare(this.getiNumDaTrovare() -1);
			
			return true;
		}
		
	}

	public int getiNumProd() {
		return iNumProd;
	}

	public void setiNumProd(int iNumProd) {
		this.iNumProd = iNumProd;
		// One item shows "1 \nprodotto"; zero or several use the plural, e.g. "4 \nprodotti".
		String sProd = "\nprodotti";
		if (iNumProd == 1)
			sProd = "\nprodotto";
		ListaSpesa.txtNumProd.setText(iNumProd + " " + sProd);
	}

	public int getiNumDaTrovare() {
		return iNumDaTrovare;
	}

	public void setiNumDaTrovare(int iNumDaTrovare) {
		this.iNumDaTrovare = iNumDaTrovare;
		ListaSpesa.txtNumDaTrovare.setText(getiNumDaTrovare() + " \nda comprare");
	}

	/**
	 * Marks the first iNumProd items as not in the cart, in memory and in the database, then sets
	 * the to-buy count equal to the total; iNumProd must not exceed the list size.
	 */
	public void resetNumDaTrovare() {
		for (int i = 0; i < iNumProd; i++) {
			final Prodotto p = items.get(i);
			p.setbNelCarrello(false);
			String sSql = "UPDATE listeSpesaProdotti SET NelCarrello = 0" + " WHERE _id = " + p.getiIdProd() + ";";
			App.myDB.getWritableDatabase().execSQL(sSql);
			App.myDB.close();
		}
		this.setiNumDaTrovare(this.iNumProd);
	}
}
