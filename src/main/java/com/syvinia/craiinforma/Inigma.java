/*
 * Hosts a camera barcode scanner from the scanning SDK and turns a decoded code into a database
 * lookup. onCreate keeps the screen on, creates the shared App.myDB helper if needed, registers
 * this activity as the SDK observer, asks for a licence when none is valid and starts scanning.
 * Scan swaps the content view for the SDK's preview group with an AimView overlay, while Stop,
 * AcquireLicense and RevokeLicense inflate R.layout.inigma again and must re-find the AppView. SDK
 * callbacks are posted to the UI thread. A decode stops scanning and opens StatoProd or Vino, or
 * shows a dialog whose OK scans again.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.welvavik.products.inigma_sdk_pro.sdk_pro.SDK;

public class Inigma extends Activity implements SDK.Observer
{
/**
 * Set by the constructor to the most recently created instance and returned by GetApp.
 */
static Inigma This = null;
public Inigma(){This=this;}

/**
 * Consecutive ids from Menu.FIRST, shared by the menu add, prepare and select methods.
 */
private static final int SCAN_ID = Menu.FIRST;
private static final int STOP_ID = Menu.FIRST+1;
private static final int ACQUIRE_ID = Menu.FIRST+2;
private static final int REVOKE_ID = Menu.FIRST+3;
 
AppView view = null;
SDK sdk = null;
AimView aimview = null;
/**
 * Set by AcquireLicense and cleared after every OnError callback. While true it hides the Acquire
 * item and lets Error_NoError report a licence.
 */
boolean AcquiringLicense = false;

private final Context ctx=this;

@Override public void onCreate(Bundle savedInstanceState)
{
   super.onCreate(savedInstanceState);
          
          this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

   setContentView(R.layout.inigma);
   // The helper is shared through App and is created only once; OnDecode closes it after each
   // lookup.
   if (App.myDB == null) {App.myDB = new SQLiteDBHelper(ctx);}
   view = (AppView) findViewById(R.id.AppView);
   sdk = new SDK(this,this);
   // Scanning is started even while a licence request is pending.
   if (!sdk.IsLicenseValid())
    AcquireLicense();
   Scan();
}
   

@Override public void onResume()
{
   super.onResume();
   // Runs after onCreate on first start as well, and again when StatoProd or Vino return, so
   // scanning resumes.
   Scan();      
}
   
@Override public void onDestroy()
{
   if (sdk != null)
    sdk.Close();
   super.onDestroy();
}
   
@Override public void onAttachedToWindow()
{
   super.onAttachedToWindow();
}
   
@Override public boolean onCreateOptionsMenu(Menu menu)
{
   super.onCreateOptionsMenu(menu);
   menu.add(0,SCAN_ID,0,R.string.Scan).setShortcut('0','s');
   menu.add(0,STOP_ID,0,R.string.Stop).setShortcut('1','x');
   menu.add(0,ACQUIRE_ID,0,R.string.Acquire).setShortcut('2','a');
   menu.add(0,REVOKE_ID,0,R.string.Revoke).setShortcut('3','r');
   return true;
}

@Override public boolean onPrepareOptionsMenu(Menu menu)
{
   super.onPrepareOptionsMenu(menu);
   // Scan needs a valid or temporarily valid licence, Stop shows only while scanning, and Acquire
   // and Revoke are offered only when idle.
   menu.findItem(SCAN_ID).setVisible(!sdk.IsScanning() && (sdk.IsLicenseValid() || sdk.IsLicenseTemporarilyValid()));
   menu.findItem(STOP_ID).setVisible(sdk.IsScanning());
   menu.findItem(ACQUIRE_ID).setVisible(!sdk.IsScanning() && !sdk.IsLicenseValid() && !AcquiringLicense);
   menu.findItem(REVOKE_ID).setVisible(!sdk.IsScanning() && sdk.IsLicenseValid());
   return true;
}
   
@Override public boolean onOptionsItemSelected(MenuItem item) 
{
   boolean res = true;
   switch (item.getItemId())
   {
    case SCAN_ID: Scan(); break;
    case STOP_ID: Stop(); break;
    case ACQUIRE_ID: AcquireLicense(); break;
    case REVOKE_ID: RevokeLicense(); break;
    // Ids not created here fall through to the Activity default.
    default: res = super.onOptionsItemSelected(item);
   }
   return res;
}
   
void Scan()
{
   closeOptionsMenu();
   view.SetText("");
   
   WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
   Display d = wm.getDefaultDisplay();
   int w = d.getWidth();
   int h = d.getHeight();
   // The preview covers the whole display in pixels; for example, a 480x800 display gives
   // Rect(0,0,480,800).
   Rect previewrect = new Rect(0,0,w,h);
   
   // The symbologies are OR-ed bit flags. A null result means scanning did not start, and the
   // layout is then left in place.
   ViewGroup sdkviewgroup = sdk.StartScanning(previewrect,SDK.Decode_EAN8|SDK.Decode_EAN13|SDK.Decode_EAN128|SDK.Decode_EAN39,SDK.Flash_Off,45);
   if (sdkviewgroup != null)
   {
    int maxzoom = sdk.GetMaxZoom();
    // Integer division, so a maximum zoom of 5 gives 2.
    sdk.Zoom(maxzoom/2);
    aimview = new AimView(this);
    aimview.SetPreviewRect(previewrect);
    sdkviewgroup.addView(aimview);
    aimview.setVisibility(View.VISIBLE);
    // The inflated layout is replaced here, so later code must reinflate it before using view.
    setContentView(sdkviewgroup);
   }
}
   
void Stop()
{
   sdk.Stop();
   if (aimview != null)
    aimview.setVisibility(View.GONE);
   closeOptionsMenu();
   // Reinflating creates a new AppView, so the old reference is replaced on the next line.
   setContentView(R.layout.inigma);
   view = (AppView) findViewById(R.id.AppView);
   view.SetText("");
}
   
void AcquireLicense()
{
   AcquiringLicense = true;
   sdk.AcquireLicense();
   closeOptionsMenu();
   setContentView(R.layout.inigma);
   view = (AppView) findViewById(R.id.AppView);
   view.SetText("");
}

void RevokeLicense()
{
   sdk.RevokeLicense();
   closeOptionsMenu();
   setContentView(R.layout.inigma);
   view = (AppView) findViewById(R.id.AppView);
   view.SetText("");
}

/**
 * Posted with runOnUiThread because it changes views and shows dialogs.
 */
@Override public void OnDecode(final int type, final int mode, final byte[] content)
{
   Runnable r = new Runnable()
   {
    @Override public void run()
    {
     // Stopping first restores the layout, so dialogs and text appear over it and not over the
     // preview.
     Stop();
     
     String tp = "";
     // A type not listed leaves tp empty.
     switch (type)
     {
      case Type_EAN8: tp = "EAN8"; break;
      case Type_EAN13: tp = "EAN13"; break;
      case Type_EAN128: tp = "EAN128"; break;
      case Type_QR: tp = "QR"; break;
      case Type_DataMatrix: tp = "DataMatrix"; break;
      case Type_EAN39: tp = "EAN39"; break;
      case Type_PDF417: tp = "PDF"; break;
      case Type_NW7: tp = "NW7"; break;
      case Type_I2OF5: tp = "I2OF5"; break;
      case Type_GS1: tp = "GS1"; break;
      case Type_MICRO_QR: tp = "MICRO_QR"; break;
     }
     
     String md = null;
     switch (mode)
     {
      case Mode_FUNC1: md = "Func1"; break;
      case Mode_FUNC2: md = "Func2"; break;
     }
     
     // Decoded with the platform default charset, and this text is the database key.
     String decoded = new String(content);
     String rawcontent = Raw2String(content);
     String label;
     // For bytes {49,50,51} read as EAN8 with no mode, label is "123 (EAN8) [49 50 51]".
     if (md == null)
      label = decoded+" ("+tp+")"+" ["+rawcontent+"]";
     else
      label = decoded+" ("+tp+":"+md+")"+" ["+rawcontent+"]";
     
     //In base all'attività da cui si è acceduto allo Scanner (TrackAll o Cantina)
     //cerca il codice scannerizzato nel db e apre la scheda corrispondente
     if (getIntent().getExtras() != null) {
     	Bundle bundle = getIntent().getExtras();
     	// The caller's NomeActivity extra chooses the table: TrackAll matches prodotti.P3, and
     	// Cantina matches vini.ean.
     	if (bundle.getString("NomeActivity").equals("TrackAll")) {

     		String[] resultColumns = new String[] {"P3", "P4"};
     		Cursor allRows = App.myDB.getReadableDatabase().query("prodotti", resultColumns, "P3=?", new String[] {decoded}, null, null, null, null);
     		// Only the row count is used; the selected columns are not read.
     		Integer cindex = allRows.getCount();
     		//chiudiamo la connessione con il db
     		App.myDB.close();
     		allRows.close();
     		// No match shows a dialog that cannot be dismissed, and its OK starts a new scan.
     		if(cindex == 0) {
     			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

     			builder.setTitle("ATTENZIONE");
     			builder.setIcon(R.drawable.alerts_and_states_warning);
     			builder.setMessage("Prodotto non trovato!");
     			builder.setCancelable(false);

     			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
     				Scan();
     			}
     			});

     			builder.show();
     			
     		} else { 
     			Intent intent = new Intent(getApplicationContext(), StatoProd.class);
     			final String pkg = Inigma.this.getPackageName();
     			// StatoProd receives the code under the package name followed by ".myString".
     			intent.putExtra(pkg+".myString", decoded);
     			startActivity(intent);
     		}
     	} else if (bundle.getString("NomeActivity").equals("Cantina")) {

     		String[] resultColumns = new String[] {"denominazione"};
     		Cursor allRows = App.myDB.getReadableDatabase().query("vini", resultColumns, "ean = ?", new String[] {decoded}, null, null, null, null);
     		Integer cindex = allRows.getCount();
     		//chiudiamo la connessione con il db
     		App.myDB.close();
     		allRows.close();
     		if(cindex == 0) {
     			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

     			builder.setTitle("ATTENZIONE");
     			builder.setIcon(R.drawable.alerts_and_states_warning);
     			builder.setMessage("Vino non trovato!");
     			builder.setCancelable(false);

     			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
     				Scan();
     			}
     			});

     			builder.show();
     		} else {
     			Intent intent = new Intent(getApplicationContext(), Vino.class);
     			// Vino receives the code under the key "Vino".
     			intent.putExtra("Vino", decoded);
     			startActivity(intent);
     		}
     	}
     }
     
    }
   };
   runOnUiThread(r);
}
   
@Override public void OnError(final int code)
{
   Runnable r = new Runnable()
   {
    int error = code;
    @Override public void run()
    {
     String tp = "";
     // Stop reinflates the layout so view is current before SetText below.
     Stop();
     switch (error)
     {
      // API errors and timeouts restart scanning at once. The other errors leave the layout
      // showing the message.
      case Error_APIError:
        tp = "Premere \"Scansione\".";
        Scan();
        break;
      case Error_GeneralError:
        tp = "Errore. Riavviare il lettore.";
        break;
      case Error_LicenseNotAcquired:
        tp = "Licenza non acquisita. Connettersi ad internet e premere \"Acquisire licenza\".";
        break;
      case Error_ScaningTimeouted:
        tp = "Timeout scansione scaduto. Premere \"Scansione\".";
        Scan();
        break;
      case Error_CameraCanNotBeOpened:
        tp = "ATTENZIONE! Impossibile accedere alla fotocamera.";
        break;
      // Also reached when a licence request completes. The text then says so, and scanning
      // restarts.
      case Error_NoError: 
        if (AcquiringLicense)
         tp = "Licenza acquisita.";
        Scan();
        break;
     }
     view.SetText(tp);
     AcquiringLicense = false;
    }
   };
   runOnUiThread(r);
}
   
/**
 * Writes each byte as a signed decimal, separated by spaces: {65,-1} gives "65 -1", and an empty
 * array gives "".
 */
String Raw2String(byte[] raw)
{
   String res = new String();
   for (int i=0;i<raw.length;i++)
   {
    if (i > 0)
     res+=" ";
    res+=raw[i];
   }
   return res;
}
   
public void AutoFocus()
{
   // Does nothing if the SDK has not been created yet.
   if (sdk != null)
    sdk.AutoFocus(); 
}

public static Inigma GetApp(){return This;}

}
