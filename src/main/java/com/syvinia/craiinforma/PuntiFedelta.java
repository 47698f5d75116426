/*
 * Shows the loyalty-point balance for a card number the user types, and keeps a list of saved
 * cards with owner names. onCreate wires up the buttons. The read button calls leggiPunti, which
 * fetches the balance from a SOAP service when online and writes it to the local puntifedelta
 * table, along with bookkeeping rows in lastupdateinfo and sistema. It then always displays
 * whatever puntifedelta holds for that number. Saved cards live in the TESSERE_NAME preferences,
 * keyed by card number with the owner name as value. The last card whose balance was shown is kept
 * under NumeroTessera in VARS_NAME and restored on start.
 */
package com.syvinia.craiinforma;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class PuntiFedelta extends ListActivity {
    private static final String NAMESPACE = "http://mobile.service.example/";
    private static final String URL = "https://app.service.example/Services/Mobile/Database.asmx";
    private static final String METHOD_NAME = "Get_pti";
    private static final String SOAP_ACTION = "http://mobile.service.example/Get_pti";

    private String sql = "";
    private String jString;
    private JSONObject jObject;

    /**
     * Card number as returned by the service in field U1; it is the key used when writing
     * puntifedelta.
     */
    private String idTessera = "";
    /**
     * Field text captured when a button is pressed; the save dialog's OK handler reads it later,
     * after the dialog closes.
     */
    private String sIdTessera = "";

    /**
     * Last balance read, passed to the prize catalogue; it stays an empty string until a read
     * finds a row.
     */
    private String punti = "";

    private EditText etxTessera = null;
    private TextView txtPunti = null;
    private TextView txtUltimoAgg = null;
    private Button btnLeggiPunti = null;
    private Button btnSalva = null;
    private TextView txtPuntiDescr = null;
    private TextView txtNoTessera = null;
    private Button btnVerificaPremi = null;



    /**
     * Kept in a field so the popup's own back button can dismiss it.
     */
    private PopupWindow pw = null;

    /**
     * Store of saved cards, opened in onCreate and written by the save dialog.
     */
    private SharedPreferences prefs;
    private ListView myListView = null;

    private Context ctx = this;

    private ArrayList<Tessera> listaTessere = null;
    private TesseraLst adptTessere = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.punti_fedelta);

	etxTessera = (EditText) findViewById(R.id.etxTessera);
	txtPuntiDescr = (TextView) findViewById(R.id.txtPuntiDescr);
	txtPunti = (TextView) findViewById(R.id.txtPunti);
	txtUltimoAgg = (TextView) findViewById(R.id.txtUltimoAgg);
	txtNoTessera = (TextView) findViewById(R.id.txtNoTessera);
	btnVerificaPremi = (Button) findViewById(R.id.BtnVerificaPremi);
	btnLeggiPunti = (Button) findViewById(R.id.btnLeggiPunti);
	btnSalva = (Button) findViewById(R.id.btnSalva);

	Typeface tf = Typeface.createFromAsset(ctx.getAssets(),
		"fonts/CRAI_regular.ttf");

	Utils.setFontMultiple(tf, btnVerificaPremi, btnLeggiPunti, btnSalva);

	// Prefills the field with the last card whose balance was shown; the enableLeggi call further
	// down then enables the buttons for it.
	String sRicerca = ctx.getSharedPreferences(Utils.VARS_NAME,
		Context.MODE_PRIVATE).getString("NumeroTessera", "");

	etxTessera.setText(sRicerca);

	myListView = getListView();

	listaTessere = new ArrayList<Tessera>();

	adptTessere = new TesseraLst(this, R.layout.lst_tessera, listaTessere);

	setListAdapter(adptTessere);

	LinkedHashMap<String, String> mapTessere = new LinkedHashMap<String, String>();

	prefs = this.getSharedPreferences(Utils.TESSERE_NAME, Context.MODE_PRIVATE);

	if (prefs != null)

	{
	    Map<String, ?> tessere = prefs.getAll();

	    for (Map.Entry<String, ?> entry : tessere.entrySet()) {
		mapTessere.put(entry.getKey(), entry.getValue()
			.toString());

	    }

	    // The list container is the list view's parent; it is hidden entirely when no card is
	    // saved and shown again by the first save.
	    if (!mapTessere.isEmpty()) {

		((View) myListView.getParent()).setVisibility(View.VISIBLE);

		adptTessere.clear();

		for (Map.Entry<String, String> entry : mapTessere.entrySet()) {

		    Tessera tessera = new Tessera();

		    // Preference key is the card number, value the owner name.
		    tessera.setsNomeProprietario(entry.getValue());
		    tessera.setsNumero(entry.getKey());

		    adptTessere.add(tessera);
		    adptTessere.notifyDataSetChanged();
		}

	    }

	    else {
		((View) myListView.getParent()).setVisibility(View.GONE);
	    }

	}

	btnLeggiPunti.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		hideSoftInput();

		// Offline, only a warning is shown and leggiPunti is not called, so no cached balance is
		// displayed from this button.
		if (Utils.isOnline(ctx)) {

		    sIdTessera = etxTessera.getText().toString();

		    // leggiPunti runs on this same thread between showing and dismissing the progress
		    // dialog.
		    ProgressDialog dialog = ProgressDialog.show(
			    PuntiFedelta.this, "",
			    "Lettura in corso.\nAttendere prego...", true,
			    false);

		    leggiPunti(sIdTessera);
		    dialog.dismiss();

		} else
		    Utils.showWarningDialog(
			    ctx,
			    "Nessuna connessione di rete rilevata, impossibile leggere i punti.");

	    }
	});

	etxTessera.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void afterTextChanged(Editable arg0) {

	    }

	    @Override
	    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
		    int arg3) {

	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
		    int count) {

		// Re-evaluated on every edit so the buttons track whether the field is empty.
		enableLeggi();
	    }
	});

	btnSalva.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		hideSoftInput();

		// Captured now because the OK handler below runs later and uses this value.
		sIdTessera = etxTessera.getText().toString();

		final EditText input = new EditText(PuntiFedelta.this);
		new AlertDialog.Builder(PuntiFedelta.this)
			.setTitle("Numero tessera: " + sIdTessera)
			.setMessage("Nome proprietario:")
			.setView(input)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int whichButton) {
				
				String sNomeProprietario = "";
				
				// A blank or whitespace-only name falls back to the number, so card 1234 with no
				// name is listed and stored as 1234 for both number and name.
				if( input.getText().toString().trim().isEmpty())
				{
				    sNomeProprietario = sIdTessera;	
				}
				else {sNomeProprietario = input.getText().toString();}

				Tessera tessera = new Tessera();

				tessera.setsNumero(sIdTessera);
				tessera.setsNomeProprietario(sNomeProprietario);

				// A card saved again replaces its row, as it replaces its entry in prefs
				for (int i = 0; i < adptTessere.getCount(); i++)
				    if (adptTessere.getItem(i).getsNumero().equals(sIdTessera))
					adptTessere.remove(adptTessere.getItem(i));
				adptTessere.add(tessera);
				adptTessere.notifyDataSetChanged();

				// putString on an existing number overwrites its name, matching the row
				// replacement above; commit writes synchronously.
				SharedPreferences.Editor editor = prefs.edit();

				editor.putString(sIdTessera, sNomeProprietario);

				editor.commit();

				((View) myListView.getParent())
					.setVisibility(View.VISIBLE);

			    }
			})
			.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int whichButton) {
			    }
			}).show();

	    }
	});

	// Sets the initial button state for the prefilled number.
	enableLeggi();

	btnVerificaPremi.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		Intent intent = new Intent(PuntiFedelta.this, CatalogoPremi.class);
		// May be an empty string if no balance has been shown yet in this activity.
		intent.putExtra("Punti", punti);
		startActivity(intent);

	    }
	});

	ImageButton btnInfo = (ImageButton) this
		.findViewById(R.id.imbInfoPunti);
	btnInfo.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {

		try {
		    // We need to get the instance of the LayoutInflater
		    LayoutInflater inflater = (LayoutInflater) PuntiFedelta.this
			    .getSystemService(LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(
			    R.layout.punti_fedelta_info,
			    (ViewGroup) findViewById(R.id.popup_info));
		    // Popup size is 220 by 250 dp, converted to pixels for the screen density.
		    pw = new PopupWindow(layout,
			    (int) Utils.convertDpToPixel(220, PuntiFedelta.this),
			    (int) Utils.convertDpToPixel(250, PuntiFedelta.this));
		    pw.setWindowLayoutMode(0, 0);
		    pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
		    pw.update();

		    ImageButton imbIndietro = (ImageButton) layout
			    .findViewById(R.id.imbIndietro);
		    imbIndietro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    pw.dismiss();
			}
		    });

		} catch (Exception e) {
		    e.printStackTrace();
		}

	    }
	});

    }

    public void enableLeggi() {
	// Both buttons are enabled only for non-empty text; spaces alone count as content.
	if ((etxTessera.getText().toString().length() > 0)) {
	    btnLeggiPunti.setEnabled(true);
	    btnSalva.setEnabled(true);
	} else {
	    btnLeggiPunti.setEnabled(false);
	    btnSalva.setEnabled(false);
	}
    }

    /**
     * Reports whether puntifedelta already has a row for the number, letting leggiPunti choose
     * between UPDATE and INSERT. Both paths close the cursor and the shared helper before
     * returning.
     */
    private boolean tesseraInDb(String idTessera) {

	String[] resultColumns = { "idtessera" };

	Cursor allRows = App.myDB.getReadableDatabase().query("puntifedelta",
		resultColumns, "idtessera = ?", new String[] { idTessera }, null,
		null, null, null);

	if (allRows.moveToFirst()) {
	    allRows.close();
	    App.myDB.close();
	    return true;
	} else {
	    allRows.close();
	    App.myDB.close();
	    return false;
	}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

	return true;
    }

    public void leggiPunti(String sNumeroTessera) {

	String sDtUltimoAgg = "01/01/1970";

	// Creates the table if needed so the reads below and tesseraInDb do not fail on a device that
	// has never fetched points.
	App.myDB.getWritableDatabase()
	.execSQL(
		"CREATE TABLE IF NOT EXISTS puntifedelta (_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
			+ " idtessera TEXT, punti TEXT);");

	
	String[] resultColumns = { "data" };

	// The last fetch date is stored per card, keyed by tipo 'tessera' and the card number.
	Cursor allRows = App.myDB.getReadableDatabase().query(
		"lastupdateinfo", resultColumns,
		"tipo = 'tessera' AND valore = ?", new String[] { sNumeroTessera },
		null, null, null, null);

	if (allRows.moveToFirst()) {
	    sDtUltimoAgg = allRows.getString(0);

	} else {
	    // With no previous fetch the date line is hidden; it is made visible again further down if
	    // a balance row is found.
	    sDtUltimoAgg = "1970-01-01";
	    txtUltimoAgg.setVisibility(View.GONE);
	}

	allRows.close();
	App.myDB.close();

	// Offline, the refresh is skipped and only the cached balance is shown.
	if (Utils.isOnline(this)) {

	    SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

	    Request.addProperty("sUser", "YOUR_SERVICE_USER");
	    Request.addProperty("sPass", "YOUR_SERVICE_PASSWORD");
	    Request.addProperty("id_tessera", sNumeroTessera);

	    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
		    SoapEnvelope.VER11);
	    // Enables ksoap2's .NET compatibility mode, matching the .asmx endpoint.
	    soapEnvelope.dotNet = true;
	    soapEnvelope.setOutputSoapObject(Request);

	    AndroidHttpTransport aht = new AndroidHttpTransport(URL);

	    try {

		// The response is read as a single string primitive holding JSON text.
		Utils.callSoap(aht, SOAP_ACTION, soapEnvelope);
		SoapPrimitive resultString = (SoapPrimitive) soapEnvelope
			.getResponse();
		if (resultString instanceof SoapPrimitive) {
		    jString = resultString.toString();
		}

		// Expected shape is {"menu":{"ut":[{"U1":number,"U2":points}]}}; a parse failure jumps to
		// the outer catch before anything is written.
		jObject = new JSONObject(jString);

		JSONObject menu = jObject.getJSONObject("menu");
		JSONArray menuitemArray = menu.getJSONArray("ut");

		try {

		    // Deleting before inserting keeps at most one lastupdateinfo row per card.
		    App.myDB.getWritableDatabase().execSQL(
			    "DELETE FROM lastupdateinfo WHERE tipo = 'tessera' AND valore = ?;",
			    new Object[] { sNumeroTessera });

		    // Aggiorno la data dell'ultima modifica
			sDtUltimoAgg = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date());
		  
		    		    
		    
		    App.myDB.getWritableDatabase().execSQL(
			    "INSERT INTO lastupdateinfo(tipo, valore, data) VALUES ("
				    + "'tessera', ?, ?);",
			    new Object[] { sNumeroTessera, sDtUltimoAgg });

		    App.myDB.close();
		    
		    // The app's version name is recorded with the time of the fetch.
		    PackageInfo pInfo = this.getPackageManager().getPackageInfo(
				getPackageName(), 0);
			String versSistema = pInfo.versionName;

			String DataCorrente = new SimpleDateFormat("yyyy-MM-dd")
					.format(new Date()); // Data
			String OraCorrente = new SimpleDateFormat("HH:mm:ss")
					.format(new Date()); // Ora
			// Joins date and time with a T, giving the pattern yyyy-MM-ddTHH:mm:ss in local time
			// with no zone.
			String DataOraCorrente = DataCorrente + "T" + OraCorrente;

			
			// Upsert keyed by S2: an existing row gets new version and timestamp, a new row gets
			// S3 as an empty string.
			if (Utils.idInDb(App.myDB.getReadableDatabase(), "sistema", "S2", sNumeroTessera))
				App.myDB.getWritableDatabase().execSQL(
						"UPDATE sistema SET S4 = ?, S5 = ? WHERE S2 = ?;",
						new Object[] { versSistema, DataOraCorrente,
								sNumeroTessera });

			else
				App.myDB.getWritableDatabase().execSQL(
						"INSERT INTO sistema(S2,S3,S4,S5) VALUES (?,'',?,?);",
						new Object[] { sNumeroTessera, versSistema,
								DataOraCorrente });

			App.myDB.close();
		    
		    JSONObject jobj = null;
		    // Only the first entry is used; an empty array throws into the inner catch after
		    // lastupdateinfo and sistema have already been written.
		    jobj = menuitemArray.getJSONObject(0);
		    idTessera = jobj.getString("U1").toString();
		    idTessera = idTessera.replace("'", "\'");

		    punti = jobj.getString("U2").toString();
		    punti = punti.replace("'", "\'");
		    
		    Object[] sqlArgs;
		     // Chooses UPDATE or INSERT so puntifedelta keeps one row per card number from U1.
		     if (tesseraInDb(idTessera)) {

			sql = "UPDATE puntifedelta SET " + "idtessera = ?,"
				+ "punti = ?" + " WHERE idtessera = ?; ";
			sqlArgs = new Object[] { idTessera, punti, idTessera };

		     } else {
			sql = "INSERT INTO puntifedelta(idtessera, punti) VALUES ("
				+ "?," + "?);"; 
			sqlArgs = new Object[] { idTessera, punti };
		     }
		     
		     App.myDB.getWritableDatabase().execSQL(sql, sqlArgs);

		 
		} catch (Exception e) {
		    e.printStackTrace();
		}

	    } catch (Exception e) {
		e.printStackTrace();
	    }

	}
	
	
	String[] puntiColumns = { "punti" };

	// The read-back uses the typed number, so a fresh balance shows only when U1 equals it;
	// otherwise an older cached row, or the no-card message, is shown.
	Cursor cPunti = App.myDB.getReadableDatabase().query("puntifedelta",
		puntiColumns, "idtessera = ?", new String[] { sNumeroTessera }, null,
		null, null, null);
	
	
	
	// Resetting the text also fires the text watcher, which re-runs enableLeggi.
	etxTessera.setText(sNumeroTessera);

	// A row means a balance exists: the result block is shown and this number becomes the one
	// restored on the next start.
	if (cPunti.moveToFirst()) {
	    punti = cPunti.getString(0);

	    txtPunti.setText(punti + "");
	    txtUltimoAgg.setText("Ultimo aggiornamento: " + sDtUltimoAgg);

	    txtPuntiDescr.setVisibility(View.VISIBLE);
	    txtPunti.setVisibility(View.VISIBLE);
	    txtUltimoAgg.setVisibility(View.VISIBLE);
	    txtNoTessera.setVisibility(View.GONE);
	    btnVerificaPremi.setVisibility(View.VISIBLE);
	    
	    
	    SharedPreferences.Editor editor = ctx.getSharedPreferences(Utils.VARS_NAME,
				Context.MODE_PRIVATE).edit();

	    editor.putString("NumeroTessera", sNumeroTessera);
	    editor.commit();

	} else {
	    // No cached row for the number: only the no-card message remains, and the prizes button is
	    // hidden.
	    txtPuntiDescr.setVisibility(View.GONE);
	    txtPunti.setVisibility(View.GONE);
	    txtUltimoAgg.setVisibility(View.GONE);
	    txtNoTessera.setVisibility(View.VISIBLE);
	    btnVerificaPremi.setVisibility(View.GONE);
	    
	}
		
	cPunti.close();
	App.myDB.close();
    }

    public void hideSoftInput() {
	// Hides the on-screen keyboard using the window token of the currently focused view.
	InputMethodManager inputManager = (InputMethodManager) this
		.getSystemService(Context.INPUT_METHOD_SERVICE);

	inputManager.hideSoftInputFromWindow(this.getCurrentFocus()
		.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

}
