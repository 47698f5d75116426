/*
 * Shows a menu of six entries, each an ImageButton inside a LinearLayout row, and sends taps on
 * either the button or its row to one private method per entry. Each of those methods reads the
 * AggiornamentoInCorso flag from the Utils.VARS_NAME shared preferences. While the flag is true,
 * the method shows a warning asking the user to wait instead of opening its target activity. The
 * store-finder entry also checks the network and Google Play services, then opens its map screen
 * from a background thread behind a progress dialog. onAttach stores the host activity as the
 * OnPageListener when it implements that interface.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MenuFragment1 extends Fragment {
	
	// We define a public interface that the Activity can implement
	public interface OnPageListener { public void onPage1(String x); }
	private Context ctx = getActivity();

	// We provide a private OnPageListener instance
	private OnPageListener pageListener;


	    // Storing the OnPageListener interface handler when it is implemented in the container activity
	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        // The host only becomes pageListener when it implements OnPageListener. Any other host
	        // gets an anonymous fallback that writes the received name to the debug log under the
	        // tag PAG1, so pageListener is non-null after attach either way.
	        if (activity instanceof OnPageListener) {
	            pageListener = (OnPageListener) activity;
	        } else {
	            // assign a logging implementation otherwise
	            pageListener = new OnPageListener() { public void onPage1(String CouponsName) {
                    Log.d("PAG1", "Button event from page 1 : " + CouponsName); } };
	        }
	    }

	    /**
	     * Fragments need a public no-argument constructor because the framework re-creates them by
	     * reflection, for example after a configuration change.
	     */
	    public MenuFragment1(){}
	    
	    /**
	     * Inflates menufragment1 and wires every entry twice, once on the button and once on its
	     * row, so both views react to touch and click in the same way.
	     */
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){ 

	        // Without a container there is no view to create.
	    		if(container == null){
	    			// With no container the fragment has no UI, so none of the listeners below are
	    			// set.
	    			return null;
	    		} else { 	

	        // If none of the above, then inflate XML.
	        LinearLayout linMenu1 = (LinearLayout) inflater.inflate(R.layout.menufragment1, container, false);
	        
	        // Each entry needs both ids in menufragment1. If findViewById returns null here, the
	        // matching setOnTouchListener call below throws a NullPointerException.
	        LinearLayout linCatalogoPremiButton = (LinearLayout) linMenu1.findViewById(R.id.linCatalogoPremi);
	        ImageButton btnCatalogoPremi = (ImageButton) linMenu1.findViewById(R.id.btnCatalogoPremi);
	        LinearLayout linTrackAllButton = (LinearLayout) linMenu1.findViewById(R.id.linTrackAll);
	        ImageButton btnTrackAll = (ImageButton) linMenu1.findViewById(R.id.btnTrackAll);
	        LinearLayout linVolantinoButton = (LinearLayout) linMenu1.findViewById(R.id.linVolantino);
	        ImageButton btnVolantino = (ImageButton) linMenu1.findViewById(R.id.btnVolantino);
	        LinearLayout linRicercaPuntoVenditaButton = (LinearLayout) linMenu1.findViewById(R.id.linRicercaPuntoVendita);
	        ImageButton btnRicercaPuntoVendita = (ImageButton) linMenu1.findViewById(R.id.btnRicercaPuntoVendita);
	        LinearLayout linListaSpesa = (LinearLayout) linMenu1.findViewById(R.id.linListaSpesa);
	        ImageButton btnListaSpesa = (ImageButton) linMenu1.findViewById(R.id.btnListaSpesa);
	        LinearLayout linPuntiFedelta = (LinearLayout) linMenu1.findViewById(R.id.linPuntiFedelta);
	        ImageButton btnPuntiFedelta = (ImageButton) linMenu1.findViewById(R.id.btnPuntiFedelta);
	        
	        // The touch listener is given btnCatalogoPremi both here and for the row, so touching
	        // either view acts on the same button view. The other five entries follow the same
	        // pattern.
	        btnCatalogoPremi.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnCatalogoPremi));
	    	btnCatalogoPremi.setOnClickListener(new View.OnClickListener() {
        	      public void onClick(View v) {
        	    	  CatalogoPremi();
        	      }
        	});
	    	linCatalogoPremiButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnCatalogoPremi));
	    	linCatalogoPremiButton.setOnClickListener(new View.OnClickListener() {
	      	      public void onClick(View v) {
	      	    	  CatalogoPremi();
	      	      }
	      	});
	    	
	    	btnTrackAll.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnTrackAll));
	    	btnTrackAll.setOnClickListener(new View.OnClickListener() {
        	      public void onClick(View v) {
        	    	  TrackAll();
        	      }
        	});
	    	linTrackAllButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnTrackAll));
	    	linTrackAllButton.setOnClickListener(new View.OnClickListener() {
	      	      public void onClick(View v) {
	      	    	  TrackAll();
	      	      }
	      	});
	    	
	    	btnVolantino.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnVolantino));
	    	btnVolantino.setOnClickListener(new View.OnClickListener() {
        	      public void onClick(View v) {
        	    	  Volantino();
        	      }
        	});
	    	linVolantinoButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnVolantino));
	    	linVolantinoButton.setOnClickListener(new View.OnClickListener() {
	      	      public void onClick(View v) {
	      	    	  Volantino();
	      	      }
	      	});
	    	
	    	btnRicercaPuntoVendita.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnRicercaPuntoVendita));
	    	btnRicercaPuntoVendita.setOnClickListener(new View.OnClickListener() {
	      	      public void onClick(View v) {
	      	    	  RicercaPuntoVendita();
	      	      }
	      	});
	    	linRicercaPuntoVenditaButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnRicercaPuntoVendita));
	    	linRicercaPuntoVenditaButton.setOnClickListener(new View.OnClickListener() {
        	      public void onClick(View v) {
        	    	  RicercaPuntoVendita();
        	      }
        	});
	    	
	    	btnListaSpesa.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnListaSpesa));
	    	btnListaSpesa.setOnClickListener(new View.OnClickListener() {
	      	      public void onClick(View v) {
	      	    	  ListaSpesa();
	      	      }
	      	});
	    	linListaSpesa.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnListaSpesa));
	    	linListaSpesa.setOnClickListener(new View.OnClickListener() {
        	      public void onClick(View v) {
        	    	  ListaSpesa();
        	      }
        	});
	    	
	    	btnPuntiFedelta.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnPuntiFedelta));
	    	btnPuntiFedelta.setOnClickListener(new View.OnClickListener() {
	      	      public void onClick(View v) {
	      	    	  PuntiFedelta();
	      	      }
	      	});
	    	linPuntiFedelta.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnPuntiFedelta));
	    	linPuntiFedelta.setOnClickListener(new View.OnClickListener() {
        	      public void onClick(View v) {
        	    	  PuntiFedelta();
        	      }
        	});
	        
	        // inflate was called with attachToRoot false, so the root is returned unattached and
	        // the framework adds it to container.
	        return linMenu1;
	    		}
	    }
	    
	    /**
	     * A missing AggiornamentoInCorso key reads as false, so the catalogue opens directly when
	     * the flag was never stored. This entry launches through the fragment's own startActivity,
	     * while the others go through getActivity().
	     */
	    private void CatalogoPremi(){
	    	//Recupero lo stato del controllo dati
			boolean bUpdating = getActivity().getSharedPreferences(Utils.VARS_NAME, Context.MODE_PRIVATE).getBoolean("AggiornamentoInCorso", false);
	    	//Se in corso controllo dati si avvisa utente di attendere
	    	if (bUpdating==true){
	    		// The target activity is not started while the flag is true, and the user has to
	    		// tap again after it clears.
	    		Utils.showWarningDialog(getActivity(), "Attendere il completamento del controllo dati e riprovare."); 
	    	} else {
	    		// Carico il menu Cataloghi
	    		Intent intent = new Intent(getActivity(), Cataloghi.class);
	    		startActivity(intent);
	    	}
	    }
	    /**
	     * Same gate as CatalogoPremi, opening the TrackAll activity when the flag is false.
	     */
	    private void TrackAll(){
			//Recupero lo stato del controllo dati
			boolean bUpdating = getActivity().getSharedPreferences(Utils.VARS_NAME, Context.MODE_PRIVATE).getBoolean("AggiornamentoInCorso", false);
	    	//Se in corso controllo dati si avvisa utente di attendere
	    	if (bUpdating==true){
	    		Utils.showWarningDialog(getActivity(), "Attendere il completamento del controllo dati e riprovare."); 
	    	} else {
	    		// Carico l'activity TrackAll
	    		Intent intent = new Intent(getActivity(), TrackAll.class);
	    		getActivity().startActivity(intent);
	    	}
	    }
	    /**
	     * Same gate, opening the Volantino activity.
	     */
	    private void Volantino(){
	    	//Recupero lo stato del controllo dati
			boolean bUpdating = getActivity().getSharedPreferences(Utils.VARS_NAME, Context.MODE_PRIVATE).getBoolean("AggiornamentoInCorso", false);
	    	//Se in corso controllo dati si avvisa utente di attendere
	    	if (bUpdating==true){
	    		Utils.showWarningDialog(getActivity(), "Attendere il completamento del controllo dati e riprovare."); 
	    	} else {
	    		// Carico l'activity Volantino
	    		Intent intent = new Intent(getActivity(), Volantino.class);
	    		getActivity().startActivity(intent);
	    	}
	    }
	    
		/**
		 * The checks run in order: update flag, then network, then Google Play services. The first
		 * check that fails decides the outcome.
		 */
		private void RicercaPuntoVendita( ){
			//Recupero lo stato del controllo dati
			boolean bUpdating = getActivity().getSharedPreferences(Utils.VARS_NAME, Context.MODE_PRIVATE).getBoolean("AggiornamentoInCorso", false);
	    	//Se in corso controllo dati si avvisa utente di attendere
	    	if (bUpdating==true){
	    		Utils.showWarningDialog(getActivity(), "Attendere il completamento del controllo dati e riprovare."); 
	    	} else if (Utils.isOnline(getActivity())==true ){
				// When Utils.checkGooglePlayServices returns false this method does nothing
				// further, and no dialog or activity is started here.
				if (Utils.checkGooglePlayServices(getActivity())){
		    		// The dialog is indeterminate and not cancelable, so the user cannot dismiss
		    		// it. It stays on screen until the background thread calls dismiss.
		    		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "","Caricamento mappa in corso.\nAttendere prego...", true, false);
		    		Thread thread = new Thread(){
		    			@Override
		    			public void run() {
				    		try{
				    			// Waits 1000 ms before launching so the progress dialog is
				    			// visible. If the sleep is interrupted, the stack trace is printed
				    			// and the launch still goes ahead.
				    			sleep(1000);
				    		} catch (Exception e) {
				    			e.printStackTrace();
				    		}
				    		//Carico l'activity CercaPuntoVendita
				    		Intent intent = new Intent(getActivity(), CercaPuntoVendita.class);
				    		getActivity().startActivity(intent);
				    		// The dialog is dismissed only after startActivity returns.
				    		progressDialog.dismiss();
		    			}
		    		};
		    		thread.start();
		    	} 
			} else { 
				// Reached only when the flag is clear and Utils.isOnline reports no connection.
				Utils.showWarningDialog(getActivity(), "Nessuna connessione di rete rilevata, impossibile visualizzare la mappa."); 
			}
		}
		
	    /**
	     * Same gate, opening the ListaSpesa activity.
	     */
	    private void ListaSpesa(){
	    	//Recupero lo stato del controllo dati
			boolean bUpdating = getActivity().getSharedPreferences(Utils.VARS_NAME, Context.MODE_PRIVATE).getBoolean("AggiornamentoInCorso", false);
	    	//Se in corso controllo dati si avvisa utente di attendere
	    	if (bUpdating==true){
	    		Utils.showWarningDialog(getActivity(), "Attendere il completamento del controllo dati e riprovare."); 
	    	} else {
	    		// Carico l'activity ListaSpesa
	    		Intent intent = new Intent(getActivity(), ListaSpesa.class);
	    		getActivity().startActivity(intent);
	    	}
	    }
	    /**
	     * Same gate, opening the PuntiFedelta activity.
	     */
	    private void PuntiFedelta(){
			//Recupero lo stato del controllo dati
			boolean bUpdating = getActivity().getSharedPreferences(Utils.VARS_NAME, Context.MODE_PRIVATE).getBoolean("AggiornamentoInCorso", false);
	    	//Se in corso controllo dati si avvisa utente di attendere
	    	if (bUpdating==true){
	    		Utils.showWarningDialog(getActivity(), "Attendere il completamento del controllo dati e riprovare."); 
	    	} else {
	    		Intent intent = new Intent(getActivity(), PuntiFedelta.class);
		    	getActivity().startActivity(intent);
	    	}
	    }
}
