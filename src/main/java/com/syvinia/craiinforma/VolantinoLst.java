/*
 * Binds each puntivendita row from the cursor built in Volantino.cercaVolantino to an inflated
 * lst_volantino item. newView only inflates the item. bindView fills in the name and address,
 * styles the flyer label and stores link_volantino in the view's tag, which Volantino's item click
 * reads to open or download the PDF. A click on the detail area starts PuntoVenditaDett with the
 * row's id.
 */
package com.syvinia.craiinforma;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VolantinoLst extends CursorAdapter
{
	private final LayoutInflater mInflater;
	private Context mContext;
	private Cursor mCursor;
	
	/**
	 * autoRequery is passed straight to CursorAdapter; Volantino passes false.
	 */
	public VolantinoLst(Context context, Cursor c, boolean autoRequery)
	{
		super(context, c, autoRequery);
		
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mCursor = c;
	}
	
	@Override
	public void bindView(View view, final Context context, Cursor cursor)
	{
		TextView txtRagSoc = (TextView) view.findViewById(R.id.txtVolRagioneSocialePdv);
		txtRagSoc.setText(cursor.getString(cursor.getColumnIndex("ragione_sociale")));

		TextView txtIndirizzo = (TextView) view.findViewById(R.id.txtIndirizzo);
		txtIndirizzo.setText(cursor.getString(cursor.getColumnIndex("indirizzo")) + " - " + cursor.getString(cursor.getColumnIndex("citta")));

		TextView txtVolantino = (TextView) view.findViewById(R.id.txtVolantino);
		// Show whether a volantino is available
		String sVolLink = cursor.getString(cursor.getColumnIndex("link_volantino")); 
		
		// An empty link marks a row without a flyer: the tag becomes "" so Volantino's click
		// handler skips it, and the label is drawn red on a transparent background.
		if (sVolLink.isEmpty())
		{
			view.setTag("");
			txtVolantino.setText("Volantino non disponibile");
			txtVolantino.setTextColor(mContext.getResources().getColor(R.color.red));
			txtVolantino.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
		}
		else
		{
			view.setTag(cursor.getString(cursor.getColumnIndex("link_volantino")));
			txtVolantino.setText("Vai al volantino");
			txtVolantino.setTextColor(mContext.getResources().getColor(R.color.white));
			txtVolantino.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.textview_rosso));
		}
		
		// Retrieve the pdv id
		final String sPdvId = cursor.getString(cursor.getColumnIndex("id"));
		
		// Open the pdv detail page
		LinearLayout linPdvDett = (LinearLayout)view.findViewById(R.id.linPdvDett);
		// A fresh listener is set on every bind because views are recycled; capturing sPdvId per
		// bind keeps a reused view from opening the previous row's store.
		linPdvDett.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Intent to go to the pdv detail
				Intent intent = new Intent(mContext, PuntoVenditaDett.class);
				// Add values to the intent
				intent.putExtra("myPdvId", sPdvId);
				mContext.startActivity(intent);
			}
		});
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// attachToRoot is false so the ListView adds the view itself, while parent still supplies
		// the layout parameters.
		View view = mInflater.inflate(R.layout.lst_volantino, parent, false);
		return view;
	}

}
