/*
 * Loads every row of the local puntivendita table into map markers when constructed, and exposes
 * them by index and count. All database work happens in the constructor, which closes the shared
 * helper afterwards.
 */
package com.syvinia.craiinforma;

import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedList;
import java.util.List;

public class PuntiVendita {
    private Context mContext;
    private List<MarkerOptions> pdvList;

    public PuntiVendita(Context context) {
        mContext = context;
        pdvList = new LinkedList<MarkerOptions>();
    
        // Creates the shared helper when it is still null, so the query below has one.
        if (App.myDB == null)
    	    App.myDB = new SQLiteDBHelper(mContext);
        
        String[] resultColumns = { "latitudine", "longitudine", 
        	"ragione_sociale", "id"};

    	Cursor allRows = App.myDB.getReadableDatabase().query("puntivendita",
    		resultColumns, null, null, null, null, null,
    		null);
    	
    	
        if (allRows.getCount() > 0) {
        	MarkerOptions mrkOpt;
            // Clearing first means the list holds only markers from this query.
            clearMarkerOptions();
		
            allRows.moveToFirst();
		
            while (allRows.isAfterLast() == false) {
                
        	    mrkOpt = new MarkerOptions()
        		   .position(new LatLng( allRows.getInt(0)/1e6,allRows.getInt(1)/1e6))
        		   .snippet(allRows.getString(3))       
        		   .icon(BitmapDescriptorFactory.fromResource(R.drawable.logominicrai));

        	   addMarkerOptions(mrkOpt); 
        	   
                allRows.moveToNext();
		    
            }
        }
    	
	allRows.close();
	App.myDB.close(); 

    }



    public void addMarkerOptions(MarkerOptions mrk) {
        pdvList.add(mrk);
    }

    public void clearMarkerOptions() {
        pdvList.clear();
    }

    public MarkerOptions getItem(int i) {
        return pdvList.get(i);
    }

    public int size() {
        return pdvList.size();
    }


}
