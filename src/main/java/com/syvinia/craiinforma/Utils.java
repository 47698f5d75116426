/*
 * Static helpers shared by the app's screens: reading JSON fields with defaults, showing or hiding
 * views, setting fonts, checking connectivity and Google Play Services, making SOAP and HTTP
 * calls, converting bitmaps to and from Base64, and working out a map zoom level. The class
 * extends Application but keeps no instance state, only string constants read by other classes.
 * checkCedi chains the rest: it checks connectivity, asks MyLocation for a position, and hands the
 * result to GetAddressTask from the gotLocation callback.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.PagerTitleStrip;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class Utils extends Application {
	public static final String VARS_NAME = "CraiInformaVars";
	public static final String IMMAGINI_NAME = "ImmaginiVars";
	public static final String TESSERE_NAME = "TessereVars";
	public static final String PREMI_NAME = "PremiVars";
	public static final String VARS_CEDI = "CediVars";
	public static final String sCatalogoPremiImgUrl = "http://www.catalogue.example/Img_cat_app/";
	
	//flag impostazione viniProduttori
	public static final Boolean cfgbViniProduttori = true;

	
	/**
	 * Returns 0 both when the field is absent and when its value can't be read as an int; for
	 * example {"n":"abc"} makes getInt throw, the exception is printed and 0 is returned.
	 */
	public static Integer getJsonInt(JSONObject jsonObj, String field) {
		Integer rInt = 0;
		if (jsonObj.has(field)) {
			try {
				rInt = jsonObj.getInt(field);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rInt;
	}
	
	/**
	 * Returns the field's value trimmed, or sDefault when the field is absent or unreadable. If
	 * the result is empty, bOutByVoidEmpty picks the outcome: true gives "", false gives sDefault;
	 * for example a field of "  " with default "n/d" and false returns "n/d". sDefault must be
	 * non-null when the field may be missing, since its length is read.
	 */
	public static String getJsonStr(JSONObject jsonObj, String field, String sDefault, boolean bOutByVoidEmpty) {
		String retStr = sDefault;
		if (jsonObj.has(field)) {
			try {
				retStr = jsonObj.getString(field).toString();
				retStr = retStr.replace("'", "'");
				retStr = retStr.trim();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (retStr.length() == 0)
			if (bOutByVoidEmpty == true)
				retStr = "";
			else
				retStr = sDefault;
		return retStr;
	}
	
	/**
	 * Same as the four-argument form with bOutByVoidEmpty false, so an empty value falls back to
	 * sDefault.
	 */
	public static String getJsonStr(JSONObject jsonObj, String field, String sDefault) {
		return getJsonStr(jsonObj, field, sDefault, false);
	}
	
	public static int getIntFromBoolean(boolean b)
	{
		return (b ? 1 : 0);
	}
	
	/**
	 * sText must be non-null. A non-empty text is set and both the text view and its container are
	 * shown; an empty one hides both, leaving the old text in place.
	 */
	public static void setTextView(View v, int nViewID, String sText, int nIDContainer) {

		TextView txt = (TextView) v.findViewById(nViewID);         
		if (sText.length() > 0) 
		{
			txt.setText(sText); 
			
			v.findViewById(nIDContainer).setVisibility(View.VISIBLE);
			v.findViewById(nViewID).setVisibility(View.VISIBLE);
		} 
		else 
		{
			v.findViewById(nIDContainer).setVisibility(View.GONE);
			v.findViewById(nViewID).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * True only when there is an active network and it reports itself connected; no active network
	 * gives false.
	 */
	public static boolean isOnline(Context ctx) {
		 ConnectivityManager cm = 
		 (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo netInfo = cm.getActiveNetworkInfo();
		 if (netInfo != null && netInfo.isConnected()) {
		     return true;
		 }
		 return false;
	}
	
	/**
	 * Makes the SOAP call on a worker thread and waits for it: Android refuses network I/O on the
	 * UI thread. The call's exception, if any, is thrown here.
	 */
	public static void callSoap(final AndroidHttpTransport aht, final String soapAction, final SoapEnvelope envelope) throws Exception {
		// A one-element array lets the worker hand its exception back, since the anonymous thread
		// can only capture final locals.
		final Exception[] errore = new Exception[1];
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					aht.call(soapAction, envelope);
				} catch (Exception e) {
					errore[0] = e;
				}
			}
		};
		thread.start();
		thread.join();
		// join() makes the worker's write to errore[0] visible here, so the check reads the value
		// the worker stored.
		if (errore[0] != null)
			throw errore[0];
	}
	
	public static void showWarningDialog(Context context, String sMsg)
	{
		AlertDialog.Builder miaAlert = new AlertDialog.Builder(context);
		miaAlert.setTitle("ATTENZIONE");
		miaAlert.setMessage(sMsg);
		miaAlert.setIcon(R.drawable.alerts_and_states_warning);
		miaAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
								});
			    	
		AlertDialog alert = miaAlert.create();
		alert.show();		
	}
	
	/**
	 * True only for a non-null, non-empty string: null and "" both give false.
	 */
	public static boolean bindString(String sData)
	{
		if (sData != null && !sData.isEmpty())
			return true;
		else
			return false;
	}
	
	/**
	 * Maps null and "" to "", so callers never get null back.
	 */
	public static String getStringDef(String str)
	{
		return TextUtils.isEmpty(str) ? "" : str;
	}
	
	public static boolean idInDb(SQLiteDatabase db, String sTabName, String sID, String sValue) {  
	    // check if a row with sID = sValue exists in the sTabName table
		String[] columns = new String[] {sID};
    	// Only sValue is bound as a parameter; sTabName and sID are spliced into the SQL, so they
    	// must be valid table and column names. The cursor is closed on both paths, while db stays
    	// open for the caller.
    	Cursor c = db.query(sTabName, columns, sID + " = ?", new String[] {sValue}, null, null, null, null);
    	boolean retVal = false;
    	if (c.moveToFirst()) {
    		retVal = true;
    		c.close();
    	}
    	else {
    		c.close();
    		retVal = false;
    	}
    	return retVal;
	}   	
	
	public static void showPdf(Context ctx, Uri uriPDF)
	{
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(uriPDF, "application/pdf");
		pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Checking for a handler first shows the dialog instead of letting startActivity throw;
		// the catch below still covers a handler that vanishes in between.
		List<ResolveInfo> resolved = ctx.getPackageManager().queryIntentActivities(pdfIntent, 0);
		
		if (resolved == null || resolved.size() <= 0)
		{
			showWarningDialog(ctx, "Nessuna applicazione disponibile può aprire il pdf. Installarne una.");
		}
		else
		{
			try {
				ctx.startActivity(pdfIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				showWarningDialog(ctx, "Nessuna applicazione disponibile può aprire il pdf. Installarne una.");
			}
		}
	}
	
    /**
     * Scales by the display density and adds 0.5 without rounding: 10 dp at density 1.5 gives
     * 15.5.
     */
    public static float dp2px(int dip, Context context) {
    	
        float scale = context.getResources().getDisplayMetrics().density;
        return dip * scale + 0.5f;
    }
    
    public static void msg(Context context, String msg){
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show() ;
    }
    
	public static void setFont(TextView txtV, String fontName, Context ctx){
	    Typeface type = Typeface.createFromAsset(ctx.getAssets(),"fonts/" + fontName + ".ttf");  
	    txtV.setTypeface(type);  
	}	    	
	
    /**
     * Objects that are none of the three view types are skipped silently.
     */
    public static void setFontMultiple(Typeface tf, Object ... params) {
        for (Object tv : params) {
            if (tv instanceof TextView) {
            	((TextView)tv).setTypeface(tf);
            }
            else if (tv instanceof Button) {
            	((Button)tv).setTypeface(tf);
            }
            else if (tv instanceof PagerTitleStrip) {
            	// The strip is a view group: its titles are the TextViews it holds.
            	for (int i = 0; i < ((PagerTitleStrip)tv).getChildCount(); i++)
            		setFontMultiple(tf, ((PagerTitleStrip)tv).getChildAt(i));
            }
        }
    }	 


    //per convertire i dp in pixel
    public static float convertDpToPixel(float dp, Context context){
        // Scales by densityDpi over the 160 dpi baseline, with no rounding: 10 dp at 240 dpi gives
        // 15 px.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    
	/**
	 * nQuality is the JPEG quality from 0 to 100; Base64.DEFAULT wraps the output with line
	 * breaks, and the whole string is written to the debug log.
	 */
	public static String encodeTobase64(Bitmap image, int nQuality)
	{
		Bitmap immagex = image;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		immagex.compress(Bitmap.CompressFormat.JPEG, nQuality, baos);
		byte[] b = baos.toByteArray();
		String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);

		Log.d("encodeTobase64",imageEncoded);
		return imageEncoded;
	}	
	
	
	public static Bitmap decodeBase64(String input)
	{
		// BitmapFactory returns null when the bytes are not a decodable image.
		byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}
	
	
	/**
	 * Returns the text after the last slash: "img/a.png" gives "a.png". With no slash, or with a
	 * slash only at index 0 such as "/a.png", the whole path is returned; a trailing slash gives
	 * "".
	 */
	public static String getFileName(String sPath)
	{
		int nLastSlashPosition = sPath.lastIndexOf('/');
		String sRet;
		if (nLastSlashPosition > 0)
		{
			sRet = sPath.substring(nLastSlashPosition + 1);
		}
		else
		{
			sRet = sPath;
		}
		
		return sRet;
	}
	
	/**
	 * Returns a value from min to min+max-1: min 5, max 10 gives 5 to 14. max must be positive or
	 * nextInt throws.
	 */
	public static int randomIntRange(Random r, int min, int max)
	{
		return r.nextInt(max) + min;
	}	

	/**
	 * Turns degrees into millionths of a degree, truncated toward zero: 45.1234567 gives 45123456.
	 */
	public static int getIntCoordinate(double dCoordinate)
	{
		return (int) (dCoordinate*1e6);
	}
	
	/**
	 * Starts from the metres per pixel of a 256-pixel world tile and halves it, one zoom step at a
	 * time, until the screen width covers no more than nMetersRadius. For a 480-pixel screen and
	 * 1000 m: 156543 m/px times 480 is about 75.1 million m, and 17 halvings bring that to about
	 * 573 m, giving zoom 18.
	 */
	public static int calculateZoomLevel(Activity act, int nMetersRadius)
	{
		Display display = act.getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		display.getHeight();
		double equatorLength = 40075004; // in meters
		double widthInPixels = width;
		double metersPerPixel = equatorLength / 256;
		int zoomLevel = 1;
		while((metersPerPixel*widthInPixels)>nMetersRadius) {
				metersPerPixel /= 2;
				++zoomLevel;
		}
		Log.d("Cerca Punto Vendita", "zoom level = "+zoomLevel);

		return zoomLevel;			
	}		
	

	/**
	 * Does blocking network I/O on the calling thread, so it must run off the UI thread (see
	 * callSoap). On a network or parse failure the errors are swallowed and an empty JSONObject is
	 * returned, never null.
	 */
	public static JSONObject getAddressInfo(String sRequest)
	{
		HttpGet httpGet = new HttpGet(sRequest);
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder stringBuilder = new StringBuilder();

		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			// Google answers in UTF-8, and names may have accents.
			InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
			int b;
			// Reads one char at a time and appends it until the reader returns -1 at end of
			// stream.
			while ((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			// Closes the connection, and with it the response stream.
			client.getConnectionManager().shutdown();
		}
		
		JSONObject jsonObject = new JSONObject();		
		try {
			jsonObject = new JSONObject(stringBuilder.toString());
			Log.d("Google Geocoding Response", stringBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	/**
	 * Encodes only spaces: "Via Roma 1" gives "Via%20Roma%201"; every other character is left as
	 * is.
	 */
	public static String strToUrl(String str)
	{
		return str.replace(" ", "%20");
	}
	
	/**
	 * Returns true only for SUCCESS. For missing, outdated or disabled services it shows the
	 * library's error dialog with request code 1 and returns false; any other code returns false
	 * with no dialog.
	 */
	public static boolean checkGooglePlayServices(Activity activity)
	{
		int resultCode;
		boolean bRet = false;
		
        //verifica preventiva su Google Play Services
		resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
        
        if (resultCode == ConnectionResult.SUCCESS)
        {
        	//Play Services ok
        	bRet = true;
        }
        else if (resultCode == ConnectionResult.SERVICE_MISSING || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || resultCode == ConnectionResult.SERVICE_DISABLED)
        {
        	//Play Services KO: proviamo a reinstallare Google Play Services
        	Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 1);
        	dialog.show();
        }
        
        return bRet;        	
	}
	
	/**
	 * Alpha 0 leaves the icon untouched, while alpha 200 white over the icon makes a disabled
	 * button look faded; call it again after each change of the enabled state.
	 */
	public static void setColorWhenDisabled(ImageButton imb)
	{
        if (imb.isEnabled())
        	imb.setColorFilter(Color.argb(0, 255, 255, 255)); //0 con enabled
        else
        	imb.setColorFilter(Color.argb(200, 255, 255, 255)); //200 con disabled
	}
	
	
	/**
	 * When offline only the warning is shown. When online, MyLocation reports the position through
	 * gotLocation, and only then is GetAddressTask started with ctx and actCaller.
	 */
	public static void checkCedi(final Context ctx, final Activity actCaller)
	{
		if (Utils.isOnline(ctx))
		{
	    	MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
	        	@Override
	        	public void gotLocation(Location location){
	        		// resolve the address in the background
	        		new GetAddressTask(ctx, actCaller).execute(location);
	        	}
	    	};
	    	MyLocation myLocation = new MyLocation();
	    	myLocation.getLocation(ctx, locationResult);
		}
		else
		{
			showWarningDialog(ctx, "Nessuna connessione presente. Impossibile verificare le abilitazioni per la provincia corrente.");
		}		
	}
}
