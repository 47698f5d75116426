/*
 * Shows a scanned product's details: it looks up the prodotti row whose P3 equals the code passed
 * in the launching Intent, then fills the name, the ingredients and two allergen lists. When
 * prodprof has a row for the product, it also sets up to five profile status icons and profile
 * names. The allergen columns hold decimal numbers whose set bits binario_allergeni turns into
 * names by querying allergeni through App.myDB. For that reason every lookup must run before
 * App.myDB is closed near the end of onCreate. Profile rows whose name text is "Non Presente" are
 * hidden afterwards, and a successful scan result relaunches this activity with the new code.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;

public class StatoProd extends Activity {
	//Request code for Scan activity
	protected static final int SCANNER_REQUEST_CODE = 0;
	private static final String DATABASE_NAME = "JADB.db";
	/**
	 * Holds the info popup built by the latest click so that the popup's back button listener can
	 * dismiss it; each click replaces it.
	 */
	private PopupWindow pw = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Set layout
		setContentView(R.layout.stato_prod);
		
		TextView tvprof01 = (TextView) findViewById(R.id.prof_01);
		TextView tvprof02 = (TextView) findViewById(R.id.prof_02);
		TextView tvprof03 = (TextView) findViewById(R.id.prof_03);
		TextView tvprof04 = (TextView) findViewById(R.id.prof_04);
		TextView tvprof05 = (TextView) findViewById(R.id.prof_05);
		
		TableRow tbrProfilo1 = (TableRow) findViewById(R.id.tbrProfilo1);
		TableRow tbrProfilo2 = (TableRow) findViewById(R.id.tbrProfilo2);
		TableRow tbrProfilo3 = (TableRow) findViewById(R.id.tbrProfilo3);
		TableRow tbrProfilo4 = (TableRow) findViewById(R.id.tbrProfilo4);
		TableRow tbrProfilo5 = (TableRow) findViewById(R.id.tbrProfilo5);
		
		View vProfilo1 = findViewById(R.id.vProfilo1);
		View vProfilo2 = findViewById(R.id.vProfilo2);
		View vProfilo3 = findViewById(R.id.vProfilo3);
		View vProfilo4 = findViewById(R.id.vProfilo4);
		View vProfilo5 = findViewById(R.id.vProfilo5);
		
		ImageButton btnInfo = (ImageButton) findViewById(R.id.imbInfoProfili);
		

		
		
		//Get input parameters
		Intent intent = getIntent();
		// The product code arrives under the package name plus ".myString", the same key
		// onActivityResult uses when it relaunches this activity with a scan result.
		String codice = intent.getStringExtra(getPackageName()+".myString");
		
		String []  resultColumns = new String[]{"P2","P3","P4","P7","P8","P9"}; 
		
		
		//Apro il db in lettura
		SQLiteDatabase myDB = App.myDB.getReadableDatabase();	
	
		
		// Selects P2, P3, P4, P7, P8 and P9 of products whose P3 matches the code, so index 0 of
		// this cursor is P2; the code is passed as a bound argument rather than joined into the
		// selection.
		Cursor allRows = myDB.query("prodotti",resultColumns, "P3=?", new String[]{codice},null,null,null,null);
		
		Integer cindex = allRows.getCount(); //cursor count
		
		// With no match only prof_02 changes; because "non trovato" differs from "Non Presente",
		// the later profileVisibility call keeps row 2 visible with that message.
		if (cindex == 0) {
			TextView tv2 = (TextView) findViewById(R.id.prof_02);
			tv2.setText("non trovato");
		}
		// se il prodotto è stato trovato
		else {
			
			// Only the first matching product is used; any further rows with the same P3 are
			// ignored.
			allRows.moveToFirst();
			// otteniamo il codice interno del prodotto
			String prodotto_id = allRows.getString(0);
			
			// R3 becomes index 1 of this cursor and is read below one character per profile.
			String []  resultColumnsProdProf = new String[]{"R2","R3"};
			
			//eseguiamo una query tra prodotti e profilo alimenetare in tabella ProdProf sulla chiave esterna del prodotto
			Cursor allRowsProdProf = myDB.query("prodprof",resultColumnsProdProf, "R2=?", new String[]{prodotto_id},null,null,null,null);
			// moveToFirst runs before the count check; on an empty cursor it just returns false,
			// and the no-profile branch never reads from this cursor.
			allRowsProdProf.moveToFirst();
			
			Integer cindexProdProf = allRowsProdProf.getCount(); 
			
			// se non c'è profilo alimentare per il prodotto
			if (cindexProdProf == 0) {
				
				//fai vedere il pulsante di info
				btnInfo.setVisibility(View.VISIBLE);
				
				// ottenere il nome del prodotto
				Integer nome_prodotto = allRows.getColumnIndex("P4");
				TextView tvnprod = (TextView) findViewById(R.id.nome_prod);
				tvnprod.setText(allRows.getString(nome_prodotto));
				// ottenere la lista degli allergeni
				Integer allergeni = allRows.getColumnIndex("P8");

				TextView tvnallergeni = (TextView) findViewById(R.id.txtallergeni);
				String allergenidecim = allRows.getString(allergeni);
				// P8 holds the allergen set as a decimal string that must parse as an int, and its
				// binary form drives binario_allergeni; for example "5" becomes "101", which names
				// allergens 0 and 2.
				String allergenibin = Integer.toBinaryString(Integer.parseInt(allergenidecim));
				tvnallergeni.setText(binario_allergeni(allergenibin));
				//ottenere la lista delle possibili contaminazioni
				Integer puocont = allRows.getColumnIndex("P9");
				TextView tvnallergenipuocont = (TextView) findViewById(R.id.txtallergenipuocont);
				String puocontdecim= allRows.getString(puocont);
				// P9 is decoded the same way as P8 and gives the may-contain list.
				String puocontbin = Integer.toBinaryString(Integer.parseInt(puocontdecim));
				tvnallergenipuocont.setText(binario_allergeni(puocontbin));
				// ottenere gli ingredienti prodotto
				Integer ingredienti = allRows.getColumnIndex("P7");
				TextView tvingr = (TextView) findViewById(R.id.txtingred);
				tvingr.setText(allRows.getString(ingredienti));

							
				
			}
			
			// altrimenti il prodotto ha un profilo alimentare
			else {
				
				btnInfo.setVisibility(View.GONE);
				
				// Only the first prodprof row for the product is read, and its R3 text needs at
				// least five characters because each profile below takes one.
				String stato_prof = allRowsProdProf.getString(1);
				
				
				
			    // Character k of R3 (0-based) is the status of profile k+1; for example "31524"
			    // gives profile 1 status 3 and profile 5 status 4.
			    String stato1 = getSubstring(stato_prof, 0, 1);
			    String stato2 = getSubstring(stato_prof, 1, 2);
			    String stato3 = getSubstring(stato_prof, 2, 3);
			    String stato4 = getSubstring(stato_prof, 3, 4);
			    String stato5 = getSubstring(stato_prof, 4, 5);
			    
			    
				
				
			    
			    // Each status digit selects drawable stato1 to stato5 for that profile's image. A
			    // digit outside 1 to 5 matches no case and leaves the layout's image unchanged,
			    // while a non-digit makes parseInt throw.
			    switch(Integer.parseInt(stato1))
		   	   {
		   	   case 1:
		   	   {
		   		   ImageView imgStato1_1 = (ImageView) findViewById(R.id.imageprof1);
		   		   imgStato1_1.setImageResource(R.drawable.stato1);
		   		   break; 
		   	   }
		   	   
		   	   case 2:
		   	   {
		   		 ImageView imgStato2_1 = (ImageView) findViewById(R.id.imageprof1);
		   		 imgStato2_1.setImageResource(R.drawable.stato2);
		   		   break;
		   	   }
		   	   
		   	   case 3:
		   	   {
		   		 ImageView imgStato3_1 = (ImageView) findViewById(R.id.imageprof1);
		   		 imgStato3_1.setImageResource(R.drawable.stato3);
		   		   break;
		   	   }
		   	   
		   	   case 4:
		   	   {
		   		 ImageView imgStato4_1 = (ImageView) findViewById(R.id.imageprof1);
		   		 imgStato4_1.setImageResource(R.drawable.stato4);
		   		   break;
		   	   }
		   	   case 5:
		   	   {
		   		 ImageView imgStato5_1 = (ImageView) findViewById(R.id.imageprof1);
		   		   imgStato5_1.setImageResource(R.drawable.stato5);
		   		   break;
		   	   }
		   	   
		   	   }
			   
			   // This switch and the three after it repeat the same mapping for characters 2 to 5,
			   // onto imageprof2 to imageprof5.
			   switch(Integer.parseInt(stato2))
		   	   {
		   	   case 1:
		   	   {
		   		ImageView imgStato1_2 = (ImageView) findViewById(R.id.imageprof2);
		   		imgStato1_2.setImageResource(R.drawable.stato1);
		   		   break; 
		   	   }
		   	   
		   	   case 2:
		   	   {
		   		ImageView imgStato2_2 = (ImageView) findViewById(R.id.imageprof2);
		   		imgStato2_2.setImageResource(R.drawable.stato2);
		   		   break;
		   	   }
		   	   
		   	   case 3:
		   	   {
		   		ImageView imgStato3_2 = (ImageView) findViewById(R.id.imageprof2);
		   		imgStato3_2.setImageResource(R.drawable.stato3);
		   		   break;
		   	   }
		   	   
		   	   case 4:
		   	   {
		   		ImageView imgStato4_2 = (ImageView) findViewById(R.id.imageprof2);
		   		imgStato4_2.setImageResource(R.drawable.stato4);
		   		   break;
		   	   }
		   	   case 5:
		   	   {
		   		ImageView imgStato5_2 = (ImageView) findViewById(R.id.imageprof2);
		   		   imgStato5_2.setImageResource(R.drawable.stato5);
		   		   break;
		   	   }
		   	   
		   	   }
			   
			   switch(Integer.parseInt(stato3))
		   	   {
		   	   case 1:
		   	   {
		   		ImageView imgStato1_3 = (ImageView) findViewById(R.id.imageprof3);
		   		imgStato1_3.setImageResource(R.drawable.stato1);
		   		   break; 
		   	   }
		   	   
		   	   case 2:
		   	   {
		   		ImageView imgStato2_3 = (ImageView) findViewById(R.id.imageprof3);
		   		imgStato2_3.setImageResource(R.drawable.stato2);
		   		   break;
		   	   }
		   	   
		   	   case 3:
		   	   {
		   		ImageView imgStato3_3 = (ImageView) findViewById(R.id.imageprof3);
		   		imgStato3_3.setImageResource(R.drawable.stato3);
		   		   break;
		   	   }
		   	   
		   	   case 4:
		   	   {
		   		ImageView imgStato4_3 = (ImageView) findViewById(R.id.imageprof3);
		   		imgStato4_3.setImageResource(R.drawable.stato4);
		   		   break;
		   	   }
		   	   case 5:
		   	   {
		   		ImageView imgStato5_3 = (ImageView) findViewById(R.id.imageprof3);
		   		   imgStato5_3.setImageResource(R.drawable.stato5);
		   		   break;
		   	   }
		   	   
		   	   }
			   
			   switch(Integer.parseInt(stato4))
		   	   {
		   	   case 1:
		   	   {
		   		ImageView imgStato1_4 = (ImageView) findViewById(R.id.imageprof4);
		   		imgStato1_4.setImageResource(R.drawable.stato1);
		   		   break; 
		   	   }
		   	   
		   	   case 2:
		   	   {
		   		ImageView imgStato2_4 = (ImageView) findViewById(R.id.imageprof4);
		   		imgStato2_4.setImageResource(R.drawable.stato2);
		   		   break;
		   	   }
		   	   
		   	   case 3:
		   	   {
		   		ImageView imgStato3_4 = (ImageView) findViewById(R.id.imageprof4);
		   		imgStato3_4.setImageResource(R.drawable.stato3);
		   		   break;
		   	   }
		   	   
		   	   case 4:
		   	   {
		   		ImageView imgStato4_4 = (ImageView) findViewById(R.id.imageprof4);
		   		imgStato4_4.setImageResource(R.drawable.stato4);
		   		   break;
		   	   }
		   	   case 5:
		   	   {
		   		ImageView imgStato5_4 = (ImageView) findViewById(R.id.imageprof4);
		   		   imgStato5_4.setImageResource(R.drawable.stato5);
		   		   break;
		   	   }
		   	   
		   	   }
			   
			   switch(Integer.parseInt(stato5))
		   	   {
		   	   case 1:
		   	   {
		   		ImageView imgStato1_5 = (ImageView) findViewById(R.id.imageprof5);
		   		imgStato1_5.setImageResource(R.drawable.stato1);
		   		   break; 
		   	   }
		   	   
		   	   case 2:
		   	   {
		   		ImageView imgStato2_5 = (ImageView) findViewById(R.id.imageprof5);
		   		imgStato2_5.setImageResource(R.drawable.stato2);
		   		   break;
		   	   }
		   	   
		   	   case 3:
		   	   {
		   		ImageView imgStato3_5 = (ImageView) findViewById(R.id.imageprof5);
		   		imgStato3_5.setImageResource(R.drawable.stato3);
		   		   break;
		   	   }
		   	   
		   	   case 4:
		   	   {
		   		ImageView imgStato4_5 = (ImageView) findViewById(R.id.imageprof5);
		   		imgStato4_5.setImageResource(R.drawable.stato4);
		   		   break;
		   	   }
		   	   case 5:
		   	   {
		   		ImageView imgStato5_5 = (ImageView) findViewById(R.id.imageprof5);
		   		   imgStato5_5.setImageResource(R.drawable.stato5);
		   		   break;
		   	   }
		   	   
		   	   }
			   
			   // Profiles are queried with no selection or orderBy, so names are matched to slots
			   // by the order in which rows come back; U3 is index 1 of this cursor.
			   String []  resultColumnsProfili = new String[]{"U2","U3"}; 
				
				
			   
			   //Mi ottengo la lista dei profili
			   Cursor allRowsProfili = myDB.query("profili",resultColumnsProfili, null, null,null,null,null,null);
			   
			   // Places the cursor on the first profile before the loop, which then advances it
			   // one row per pass.
			   allRowsProfili.moveToFirst();
			   
			   //Get nome prodotto
			   Integer nome_prodotto = allRows.getColumnIndex("P4");
			   
			   // Name, allergen and ingredient fields are filled exactly as in the no-profile
			   // branch, from the same product cursor.
			   TextView tvnprod = (TextView) findViewById(R.id.nome_prod);
			   tvnprod.setText(allRows.getString(nome_prodotto));
			   //elenco allergeni
			   Integer allergeni = allRows.getColumnIndex("P8");

			   TextView tvnallergeni = (TextView) findViewById(R.id.txtallergeni);
			   String allergenidecim = allRows.getString(allergeni);
			   String allergenibin = Integer.toBinaryString(Integer.parseInt(allergenidecim));
			   tvnallergeni.setText(binario_allergeni(allergenibin));
			   //puo contenere
			   Integer puocont = allRows.getColumnIndex("P9");
			   TextView tvnallergenipuocont = (TextView) findViewById(R.id.txtallergenipuocont);
			   String puocontdecim= allRows.getString(puocont);
			   String puocontbin = Integer.toBinaryString(Integer.parseInt(puocontdecim));
			   tvnallergenipuocont.setText(binario_allergeni(puocontbin));
			   //ingredienti
			   Integer ingredienti = allRows.getColumnIndex("P7");
			   TextView tvingr = (TextView) findViewById(R.id.txtingred);
			   tvingr.setText(allRows.getString(ingredienti));
			   
			   
			   //scorro la lista e imposto il nome di ogni profilo
			   for (int i=1; i<allRowsProfili.getCount()+1; i++) {
				   // i runs from 1 to the row count, so each profile row is visited once. Rows
				   // past the fifth advance the cursor but match no case, and slots with no row
				   // keep their layout text.
				   switch(i){
			   	   case 1:
			   	   {
			   		   String nomeprof_01 = allRowsProfili.getString(1);
			   		   tvprof01.setText(nomeprof_01);
			   		   break; 
			   	   }
			   	   
			   	   case 2:
			   	   {
			   		   String nomeprof_02 = allRowsProfili.getString(1);
			   		   tvprof02.setText(nomeprof_02);
			   		   break;
			   	   }
			   	   
			   	   case 3:
			   	   {
			   		   String nomeprof_03 = allRowsProfili.getString(1);
			   		   tvprof03.setText(nomeprof_03);
			   		   break;
			   	   }
			   	   
			   	   case 4:
			   	   {
			   		   String nomeprof_04 = allRowsProfili.getString(1);
			   		   tvprof04.setText(nomeprof_04);
			   		   break;
			   	   }
			   	   case 5:
			   	   {
			   		   String nomeprof_05 = allRowsProfili.getString(1);
			   		   tvprof05.setText(nomeprof_05);
			   		   break;
			   	   }
			   	   
			   	   }
			   	   // Advancing at the end of each pass keeps the cursor row in step with i.
			   	   allRowsProfili.moveToNext();

			   	   
			    }
			    allRowsProfili.close();
					
				
		
		}
			allRowsProdProf.close();
		
		}
		
		allRows.close();
		// The helper is closed only after every query has run, including those opened inside
		// binario_allergeni; the visibility checks below use only the text views.
		App.myDB.close();
		
		// Runs in every branch: a profile's row and its separator view are hidden or shown
		// together, based on that profile's name text.
		profileVisibility(tvprof01, tbrProfilo1, vProfilo1);
		profileVisibility(tvprof02, tbrProfilo2, vProfilo2);
		profileVisibility(tvprof03, tbrProfilo3, vProfilo3);
		profileVisibility(tvprof04, tbrProfilo4, vProfilo4);
		profileVisibility(tvprof05, tbrProfilo5, vProfilo5);
		
		// The listener is attached in every branch; whether the button can be tapped depends on
		// the visibility set above or on the layout.
		btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.stato_prod_info,
                            (ViewGroup) findViewById(R.id.popup_info));
                    // The popup is 220 by 250 dp, passed through Utils.convertDpToPixel with this
                    // activity as context, and shown centred over the window.
                    pw = new PopupWindow(layout, (int) Utils.convertDpToPixel(220,StatoProd.this), (int) Utils.convertDpToPixel(250,StatoProd.this));
                    pw.setWindowLayoutMode(0, 0);
                    pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
                    pw.update();

                    //Bottone indietro
                    ImageButton imbIndietro = (ImageButton) layout.findViewById(R.id.imbIndietro);
                    imbIndietro.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismisses the popup stored in pw by the enclosing click.
                            pw.dismiss();
                        }
                    });
                   
                } catch (Exception e) {
                    // Any exception while building or showing the popup is only printed, so the
                    // click then has no visible effect.
                    e.printStackTrace();
                }
            }
        });
	}
	/**
	 * Get substring of stringa
	 * @param s source sequence
	 * @param initIndex start index, inclusive
	 * @param endIndex end index, exclusive
	 * @return the substring
	 */
	private String getSubstring(CharSequence s, int initIndex, int endIndex) {
		// Returns the characters from initIndex up to but not including endIndex; indexes outside
		// the sequence make subSequence throw.
		return s.subSequence(initIndex,endIndex).toString();

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 0 is handled; its "SCAN_RESULT" extra is
		// forwarded to a fresh StatoProd, which repeats the whole lookup for that code.
		if (resultCode == RESULT_OK && requestCode == SCANNER_REQUEST_CODE) {
			String result = data.getExtras().getString("SCAN_RESULT");
			//Start a new activity to show results

			Intent intent = new Intent(getApplicationContext(),StatoProd.class);
			intent.putExtra(getPackageName()+".myString", result);
			//Avvia la nuova activity
			startActivity(intent);			
			
		}
	}
	
	/**
	 * Turns a binary string into allergen names. Bit i-1, counted from the right, is looked up as
	 * A2 = i-1 in allergeni, and each A3 found is appended with ";\n". A string with no set bits,
	 * such as "0", yields an empty result.
	 */
	private String binario_allergeni (CharSequence nbin)  {
 		 String result = "";
 		
    // Because i starts at 1, nbin.length()-i walks from the last character to the first; for "101"
    // it reads indexes 2, 1 and 0 as allergens 0, 1 and 2.
    for (int i=1; i<nbin.length()+1; i++) {
		   	   
		   	   
		   	   String bit = getSubstring(nbin, nbin.length()-i, nbin.length()-i+1);
		   	   
		   	   if (bit.equals("1")) {
		   		   
		   		   String []  resultColumnsAllergeni= new String[]{"A2","A3"}; 
		   		
		   		   // The loop's int is joined into the selection, and App.myDB is opened for
		   		   // reading once for every set bit, so the helper must still be open when this
		   		   // method runs.
		   		   Cursor allRowsAllergeni = App.myDB.getReadableDatabase().query("allergeni",resultColumnsAllergeni, "A2="+(i-1), null,null,null,null,null);
		   		   Integer cindexAll = allRowsAllergeni.getCount();
		   		   // A name is added only when exactly one allergeni row matches; zero or several
		   		   // rows add nothing for that bit.
		   		   if (cindexAll == 1) {
		   		
		   		   allRowsAllergeni.moveToFirst();
		   		
		   		   result = result + allRowsAllergeni.getString(1) + ";\n"; 
		   		   
		   		   }
		   		   // The cursor is closed whether or not its row was used.
		   		   allRowsAllergeni.close();
		   		   
		   	   }
		   	  
		   	   
		   	   
		   	    }
    	
    	return result;

}

	
	/**
	 * Set the visibility for given profile name for given table row
	 * @param txt profile TextView
	 * @param tbr Table row
	 * @param v view separator
	 */
	private void profileVisibility(TextView txt, TableRow tbr, View v){
		// Only text equal to the String "Non Presente" hides the row; any other text, including
		// "non trovato", shows it.
		if(txt.getText().equals("Non Presente")){
			tbr.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
		}
		else{
			tbr.setVisibility(View.VISIBLE);
			v.setVisibility(View.VISIBLE);
		}		
	}
	
}
