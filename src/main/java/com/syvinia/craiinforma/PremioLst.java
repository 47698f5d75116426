package com.syvinia.craiinforma;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The cursor must supply nome, fornitore, descrizione_breve, punti, punti_con_euro, euro and
 * immagine. CursorAdapter also requires an _id column.
 */
public class PremioLst extends CursorAdapter  {

    private final LayoutInflater mInflater;
    private Context mContext;
    private Cursor mCursor;
        
	public PremioLst(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		 // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mCursor = c;
	}

	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String[] saTag = new String[2];

        //Intesto il nome del premio
        TextView tvPremio = (TextView) view.findViewById(R.id.txtNome);
        // fornitore must be non-null; an empty value means no supplier. Example: nome "Tostapane"
        // with fornitore "Acme" shows "Tostapane - Acme".
        if(cursor.getString(cursor.getColumnIndex("fornitore")).isEmpty()){
        	tvPremio.setText(cursor.getString(cursor.getColumnIndex("nome"))); 
        } else {
        	tvPremio.setText(cursor.getString(cursor.getColumnIndex("nome")) + " - " + cursor.getString(cursor.getColumnIndex("fornitore")));  
        }
        
        //Intesto la descrizione breve
        TextView tvDescrBreve = (TextView) view.findViewById(R.id.txtDescrBreve);
        tvDescrBreve.setText(cursor.getString(cursor.getColumnIndex("descrizione_breve")));
   
        //Intesto la scrizione dei punti di questo premio
        TextView tvPunti = (TextView) view.findViewById(R.id.txtPunti);
        tvPunti.setText("Gratis con " + cursor.getInt(cursor.getColumnIndex("punti")) + " punti");
 
        // The tag is a String[2]: [0] is punti read as text, [1] is the raw immagine value or "".
        // Code that reads the row's tag relies on this layout.
        saTag[0] = cursor.getString(cursor.getColumnIndex("punti"));
        
        //Intesto la scrizione dei punti con euro di questo premio
        TextView tvPuntiConEuro = (TextView) view.findViewById(R.id.txtPuntiConEuro);
        
        // Zero or negative hides the line. Example: 300 with euro "5,00" shows "300 punti più 5,00
        // €".
        if(cursor.getInt(cursor.getColumnIndex("punti_con_euro"))>0){
	    	  //le info sui punti con Euro sono valide
	        tvPuntiConEuro.setText(cursor.getInt(cursor.getColumnIndex("punti_con_euro")) + " punti più " + cursor.getString(cursor.getColumnIndex("euro")) + " €");
	        tvPuntiConEuro.setVisibility(View.VISIBLE);
        } else {
	          //le info sui punti con Euro NON sono valide
	        tvPuntiConEuro.setVisibility(View.GONE);
        }
        
        //Cerco immagine premio
        TextView tvImmagine = (TextView) view.findViewById(R.id.txtImmagine);
        
        ImageView imvPremio = (ImageView) view.findViewById(R.id.imvPremio);
        
        // Only spaces are encoded: "premio 1.jpg" becomes "premio%201.jpg". immagine must be
        // non-null, and an empty value means no image.
        String sImmagineLink = cursor.getString(cursor.getColumnIndex("immagine")).replace(" ", "%20");
        String sPath = Utils.sCatalogoPremiImgUrl + Utils.getFileName(sImmagineLink);
        
        if(sImmagineLink.isEmpty()){
          saTag[1] = "";
          //l'immagine premio non esiste
        	    
          //Non abbiamo generato nessuna immagine per questo premio!
          //in questi casi lasci il watermark di testo in sovrimpressione
          tvImmagine.setVisibility(View.VISIBLE);
          tvImmagine.setText("Immagine non disponibile");  
          tvImmagine.setTextColor(mContext.getResources().getColor(R.color.red));
          tvImmagine.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        } else {
	    	// The tag keeps the unencoded value, not sPath.
	    	saTag[1] = cursor.getString(cursor.getColumnIndex("immagine"));
	            
	        //Puntiamo al path dell'immagine premio
	        tvImmagine.setVisibility(View.GONE);
	        imvPremio.setTag(sPath);
	        App.myBitmapManager.fetchBitmapOnThread(sPath, imvPremio);
	        // The drawable is checked right after the fetch is started. Offline with nothing
	        // displayed, the red "Mostra immagine" badge appears.
	        if (!Utils.isOnline(mContext) && imvPremio.getDrawable()==null){
	          //Impostiamo il textView
	          tvImmagine.setVisibility(View.VISIBLE);
		      tvImmagine.setText("Mostra immagine");
		      tvImmagine.setTextColor(mContext.getResources().getColor(R.color.white));
		      //impostiamo sfondo tondo arrotondato
		      tvImmagine.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.textview_rosso));
	        } 
        }
        
        //Si aggiungono punti e immagine come tag NASCOSTO alla view
        view.setTag(saTag);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Only inflates the row. All data and visibility are set in bindView, so recycled rows are
		// rebound there.
		View view = mInflater.inflate(R.layout.lst_premio, parent, false);
        
        return view;
	}
	
}
