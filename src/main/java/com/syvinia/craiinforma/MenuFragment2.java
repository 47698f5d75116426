/*
 * Shows a second menu of five entries whose visibility and row placement come from boolean flags
 * in the Utils.VARS_CEDI shared preferences. AbilitaBottoni detaches every entry row and re-adds
 * the enabled ones to two table rows. It runs after the views are looked up and again on every
 * onResume, relying on the fields set by onCreateView. The wine entry is gated by the
 * AggiornamentoInCorso flag and opens Inigma, the info entry opens Info directly, and the other
 * three pass their label to Utils.msg.
 */
package com.syvinia.craiinforma;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

//Classe fragment per gestione Menu 2
public class MenuFragment2 extends Fragment {
	
	private TableLayout tblMenu = null;
	private TableRow tbrRiga1 = null;
	private TableRow tbrRiga2 = null;
	
	/**
	 * The entry views are kept in fields so AbilitaBottoni can detach and re-add them on every
	 * resume without inflating again.
	 */
	private LinearLayout linVini = null; 
	private ImageButton btnVini = null;
	private LinearLayout linInfo = null; 
	private ImageButton btnInfo = null;
	private LinearLayout linCarni = null; 
	private ImageButton btnCarni = null;
	private LinearLayout linRicette = null; 
	private ImageButton btnRicette = null;
	private LinearLayout linViaggi = null; 
	private ImageButton btnViaggi = null;
	
	public MenuFragment2(){}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){ 
		
	if(container == null){
		// No container means no UI, so nothing is looked up or wired.
		return null;
	} else { 

	    // Inflate the layout of this fragment
    	LinearLayout linMenu2 = (LinearLayout) inflater.inflate(R.layout.menufragment2, container, false);
		
		//Carico la tableLayout
		tblMenu = (TableLayout) linMenu2.findViewById(R.id.tblMenu);

    	tbrRiga1 = (TableRow) linMenu2.findViewById(R.id.tbrMenu2Riga1);
    	tbrRiga2 = (TableRow) linMenu2.findViewById(R.id.tbrMenu2Riga2);
    	
    	linVini = (LinearLayout) linMenu2.findViewById(R.id.linCantina);
    	btnVini = (ImageButton) linMenu2.findViewById(R.id.btnCantina);
    	
    	linInfo= (LinearLayout) linMenu2.findViewById(R.id.linInfo);
    	btnInfo = (ImageButton) linMenu2.findViewById(R.id.btnInfo);
    	
    	linCarni = (LinearLayout) linMenu2.findViewById(R.id.linCarni);
    	btnCarni = (ImageButton) linMenu2.findViewById(R.id.btnCarni);
    	
    	linRicette = (LinearLayout) linMenu2.findViewById(R.id.linRicette);
    	btnRicette = (ImageButton) linMenu2.findViewById(R.id.btnRicette);
    	
    	linViaggi = (LinearLayout) linMenu2.findViewById(R.id.linViaggi);
    	btnViaggi = (ImageButton) linMenu2.findViewById(R.id.btnViaggi);
   
	    // This call must follow the lookups above, since AbilitaBottoni dereferences every entry
	    // field and both rows.
	    AbilitaBottoni(getActivity().getSharedPreferences(Utils.VARS_CEDI, Context.MODE_PRIVATE));
	   
	    btnVini.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnVini));
		btnVini.setOnClickListener(new View.OnClickListener() {
    	      public void onClick(View v) {
    	    	  Vini();
    	      }
    	});
    	
    	linVini.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnVini));
		linVini.setOnClickListener(new View.OnClickListener() {
        	      public void onClick(View v) {
        	    	  Vini();
        	      }
        	});
		
		// Carni, Ricette and Viaggi open no screen. A tap on the button or the row just passes the
		// label text to Utils.msg.
		btnCarni.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnCarni));
		btnCarni.setOnClickListener(new View.OnClickListener() {
    	      public void onClick(View v) {
    	    	  Utils.msg(getActivity(), "Carni");
    	      }
    	});
		
		linCarni.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnCarni));
		linCarni.setOnClickListener(new View.OnClickListener() {
        	      public void onClick(View v) {
        	    	  Utils.msg(getActivity(), "Carni");
        	      }
        	});
		
		btnRicette.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnRicette));
		btnRicette.setOnClickListener(new View.OnClickListener() {
    	      public void onClick(View v) {
    	    	  Utils.msg(getActivity(), "Ricette");
    	      }
    	});
		
		linRicette.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnRicette));
		linRicette.setOnClickListener(new View.OnClickListener() {
        	      public void onClick(View v) {
        	    	  Utils.msg(getActivity(), "Ricette");
        	      }
        	});
		
		btnViaggi.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnViaggi));
		btnViaggi.setOnClickListener(new View.OnClickListener() {
    	      public void onClick(View v) {
    	    	  Utils.msg(getActivity(), "Viaggi");
    	      }
    	});
		
		linViaggi.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnViaggi));
		linViaggi.setOnClickListener(new View.OnClickListener() {
        	      public void onClick(View v) {
        	    	  Utils.msg(getActivity(), "Viaggi");
        	      }
        	});
    	
		btnInfo.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnInfo));
		btnInfo.setOnClickListener(new View.OnClickListener() {
    	      public void onClick(View v) {
    	    	  Info();
    	      }
    	});
		
		linInfo.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnInfo));
		linInfo.setOnClickListener(new View.OnClickListener() {
        	      public void onClick(View v) {
        	    	  Info();
        	      }
        	});
		
		return linMenu2;
		}
    }
	
	/**
	 * Re-runs the layout so flag changes made while the fragment was paused show up. It reuses the
	 * views from the last onCreateView.
	 */
	@Override
	public void onResume() {
		super.onResume();
	    AbilitaBottoni(getActivity().getSharedPreferences(Utils.VARS_CEDI, Context.MODE_PRIVATE));
	}
	
	/**
	 * Gated like the entries of the first menu: while AggiornamentoInCorso is true, only a warning
	 * is shown.
	 */
	private void Vini(){
		//Recupero lo stato del controllo dati
		boolean bUpdating = getActivity().getSharedPreferences(Utils.VARS_NAME, Context.MODE_PRIVATE).getBoolean("AggiornamentoInCorso", false);
    	//Se in corso controllo dati si avvisa utente di attendere
    	if (bUpdating==true){
    		Utils.showWarningDialog(getActivity(), "Attendere il completamento del controllo dati e riprovare."); 
    	} else {
    		//Carico seconda activity Inigma
	    	Intent intent = new Intent(getActivity(), Inigma.class);
	    	// Inigma receives the extra NomeActivity with the value Cantina.
	    	intent.putExtra("NomeActivity","Cantina");
	    	startActivity(intent);
    	}
	}
	
	/**
	 * Unlike Vini, this opens without checking the update flag.
	 */
	private void Info(){
		//carico activity Info.class
		Intent intent = new Intent(getActivity(), Info.class);
		getActivity().startActivity(intent);
	}

		/**
		 * Every entry row is first removed from its parent, because addView on a view that already
		 * has a parent throws IllegalStateException. This also makes repeated calls from onResume
		 * start from empty rows.
		 */
		private void AbilitaBottoni(SharedPreferences sprCediSalvato){
			//Rimuovo tutti i bottoni dalle righe della tabella Menu
			if (linVini.getParent()!=null) ((ViewGroup)linVini.getParent()).removeView(linVini);
			if (linCarni.getParent()!=null) ((ViewGroup)linCarni.getParent()).removeView(linCarni);
			if (linRicette.getParent()!=null) ((ViewGroup)linRicette.getParent()).removeView(linRicette);
			if (linViaggi.getParent()!=null) ((ViewGroup)linViaggi.getParent()).removeView(linViaggi);
			if (linInfo.getParent()!=null) ((ViewGroup)linInfo.getParent()).removeView(linInfo);
			
			//Di seguito aggiungo i bottoni nelle righe della tabella
			int nBottoniRiga1 = 0;

			// Missing keys read as false, so an entry stays hidden until its flag is stored as
			// true. Vini, Carni and Ricette always go to row 1, in that order.
			if (sprCediSalvato.getBoolean("bVini", false)){
					 tbrRiga1.addView(linVini);
					 nBottoniRiga1++;
				 }
			 if (sprCediSalvato.getBoolean("bCarni", false)){
				 tbrRiga1.addView(linCarni);
				 nBottoniRiga1++;
			 }
			 if (sprCediSalvato.getBoolean("bRicette", false)){
				 tbrRiga1.addView(linRicette);
				 nBottoniRiga1++;
			 }
			 if (sprCediSalvato.getBoolean("bViaggi", false)){
				 // Viaggi only spills to row 2 when row 1 already holds three entries. For
				 // example, with bVini, bRicette and bViaggi true, row 1 gets Vini, Ricette and
				 // Viaggi, and Info then goes to row 2.
				 if (nBottoniRiga1==3) tbrRiga2.addView(linViaggi);
				 else {
					 tbrRiga1.addView(linViaggi);
					 nBottoniRiga1++;
				 }
			 }
			 // Info is added in every case. With all four flags true, row 1 holds Vini, Carni and
			 // Ricette, and row 2 holds Viaggi then Info. With all flags false, Info is alone in
			 // row 1.
			 if (nBottoniRiga1==3){
				 tbrRiga2.addView(linInfo);
			 }else {
				 tbrRiga1.addView(linInfo);
				 nBottoniRiga1++;
			 }
		}
}
