/*
 * Runs a barcode scanning session on Android and keeps the engine's license current. StartScanning
 * checks permissions and the license, then Start builds a preview layout and camera, starts the
 * engine and arms the static watchdog. Camera frames go through HandleFrame to the engine, and
 * OnDecodingResults either requests another frame or stops the scan and passes the mapped symbol
 * to the observer. License data is fetched with CHttp, handed to the engine in HttpResults and
 * saved to a file that the constructor loads. Scan and request state is guarded by the static sync
 * lock, which CHttp also takes, and Error stops the session before reporting.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvavik.products.inigma_sdk_pro.sdk_pro.engine.CEngine;

public class SDK implements CCamera.Observer, PreviewView.Observer, CHttp.Observer, CEngine.Observer, WatchDog.Observer
{
	/**
	 * Callers combine these public decode flags into a bitmask; Start translates each bit to the
	 * engine's own bit, which differs for most of them.
	 */
	public static final int Decode_EAN8        	  = 0x00001;
	public static final int Decode_EAN13          = 0x00002;
	public static final int Decode_EAN128         = 0x00004;
	public static final int Decode_QR       	  = 0x00008;
	public static final int Decode_DataMatrix     = 0x00010;
	public static final int Decode_EAN39      	  = 0x00020;
	public static final int Decode_PDF       	  = 0x00040;
	public static final int Decode_NW7       	  = 0x00080;
	public static final int Decode_I2OF5       	  = 0x00100;
	public static final int Decode_GS1       	  = 0x00200;
	public static final int Decode_MICRO_QR       = 0x00400;
	public static final int Decode_BlackOnWhite   = 0x01000;
	
	public static final int Flash_Off             = 0;
	public static final int Flash_On              = 1;
	public static final int Flash_Auto            = 2;
	
	/**
	 * Shared by every SDK instance and by CHttp's worker threads, so result callbacks and public
	 * calls do not interleave on the scan and request state.
	 */
	public static Object sync = new Object();
	
	/**
	 * Because it is static, one watchdog serves all instances; Start arms it with the scan timeout
	 * and Stop disarms it.
	 */
	static WatchDog wd = new WatchDog();
	 
	Activity activity = null;
	FrameLayout layout = null;
	PreviewView preview = null;
	private Observer observer;
	
	/**
	 * True from Http until HttpResults or Stop clears it; while it is set, StartScanning refuses
	 * with an API error and Http ignores new requests.
	 */
	boolean httpinprogress = false;
	
	final String LICENSE_FILE_NAME = "licensekey.dat";
	
	/**
	 * Replaced by the caller's timeout each time the engine starts successfully.
	 */
	int m_nTimeoutInSeconds = 45;

	CHttp http = null;
	CEngine m_pEngine = null;
	boolean m_bScanning = false;
	CCamera m_pCamera = null; 

	/**
	 * Loads any saved license file and hands it to the engine at once, so CheckLicense reflects an
	 * earlier acquired license before the first scan.
	 */
	public SDK(Activity activity, Observer observer) 
	{
		this.activity = activity;
		this.observer = observer;
		
		m_pEngine = new CEngine(activity, this);
		
		byte [] licensedata = LoadLicense();
		
		m_pEngine.SetLicense(licensedata);
	}
	
    /**
     * Ends any scan or request, then drops the activity and observer and destroys the engine,
     * leaving m_pEngine null.
     */
    public void Close()
    {
    	Stop();
    	
    	activity = null;
    	observer = null;
    	
    	if (m_pEngine != null)
    	{
    		m_pEngine.Destroy();
    		m_pEngine = null;
    	}	
    }
    
    public boolean IsScanning()
    {
    	synchronized (sync) 
        {
    		return m_bScanning;
    	}
    }

    /**
     * Returns the layout holding the preview for the caller to place on screen, or null when the
     * scan did not start, in which case the observer receives the reason through OnError. All
     * checks and the start run under sync.
     */
    public ViewGroup StartScanning(Rect rect, int DecodingFlags, int FlashMode, int TimeoutInSeconds)
    {	  
    	FrameLayout layout = null;
    	
    	synchronized (sync) 
        {
    		try 
    		{
    			if (m_bScanning || httpinprogress) 
    			{
    				Error(Observer.Error_APIError);
    				return layout;
    			}
    			
    			if (CheckPermissions() == false)
    			{
    				Error(Observer.Error_SecurityError);
    				return layout;
    			}
    			
    			// 0: no valid license, 1: license valid only temporarily
    			switch (m_pEngine.CheckLicense())
    			{
	    			// A missing license starts a request and refuses the scan; a temporary one
	    			// (case 1) starts a renewal in the background and lets the scan go on; any
	    			// other result, such as 2 for a full license, goes straight to Start.
	    			case 0:
	    			{
	    				AcquireLicense();
	    				Error(Observer.Error_LicenseNotAcquired);
	        			return layout;
	    			}
	    			
	    			case 1:
	    			{
	    				AcquireLicense();
	    				break;
	    			}
    			}
    			
    			Start(rect, DecodingFlags, FlashMode, TimeoutInSeconds);
    			
    			// Start sets this.layout to null when the engine refuses to start, so a null
    			// return covers that case too.
    			layout = this.layout;
    		}
    		catch (Throwable e)
    		{
    			Log.e("Inigma SDK", String.valueOf(e.getMessage()));
    			Error(Observer.Error_GeneralError);
    		}
    		
    		return layout;
    	}
    }
    
    /**
     * All three permissions must be granted; if any one is missing, StartScanning reports a
     * security error.
     */
    boolean CheckPermissions()
    {
    	boolean hw =     activity.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		boolean internet =  activity.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET)      == PackageManager.PERMISSION_GRANTED;
		boolean camera =    activity.checkCallingOrSelfPermission(android.Manifest.permission.CAMERA)        == PackageManager.PERMISSION_GRANTED;
   	  
		return hw && internet && camera;	
    }
    
    /**
     * Maps public flags to engine flags, e.g. Decode_QR|Decode_EAN13 = 0x0A becomes 0x0001|0x0008
     * = 0x0009. Only when the engine accepts them are the layout, preview and watchdog set up and
     * m_bScanning set.
     */
    void Start(Rect rect, int DecodingFlags, int FlashMode, int TimeoutInSeconds)
    { 
   		int flags = 0;

   		// translate public decode flags into engine flags
   		if ((DecodingFlags & Decode_EAN8)   != 0)  flags |= 0x0004;
   		if ((DecodingFlags & Decode_EAN13)  != 0)  flags |= 0x0008;
   		if ((DecodingFlags & Decode_EAN128) != 0)  flags |= 0x0010;
   		if ((DecodingFlags & Decode_QR)     != 0)  flags |= 0x0001;
   		if ((DecodingFlags & Decode_DataMatrix) != 0)  flags |= 0x0002;
   		if ((DecodingFlags & Decode_EAN39)  != 0)  flags |= 0x0020;
   		if ((DecodingFlags & Decode_PDF)    != 0)  flags |= 0x0040;
   		if ((DecodingFlags & Decode_NW7)    != 0)  flags |= 0x0080;
   		if ((DecodingFlags & Decode_I2OF5)    != 0)  flags |= 0x0100;
   		if ((DecodingFlags & Decode_GS1)      != 0)  flags |= 0x0200;
   		if ((DecodingFlags & Decode_MICRO_QR) != 0)  flags |= 0x0400;
   		if ((DecodingFlags & Decode_BlackOnWhite) != 0) flags |= 0x8000;
   			
   		if (m_pEngine.Start(flags))
   		{
   			m_nTimeoutInSeconds = TimeoutInSeconds;
   			
   			// LayoutStart must come first because StartPreview's runnable uses the preview and
   			// camera it creates.
   			LayoutStart(rect);
   			StartPreview(FlashMode);
   			wd.Start(m_nTimeoutInSeconds, this);
	    	
   			m_bScanning = true;
   		}
   		else
   		{
			// No layout from an earlier scan goes back to StartScanning's caller.
			layout = null;
			Error(Observer.Error_LicenseNotAcquired);
   		}
    }
    
    /**
     * Can be called when nothing is running, and every exception is swallowed. It cancels the
     * watchdog, preview, pending license request and engine, and clears both busy flags.
     */
    public void Stop()
    {
    	try 
    	{
	    	synchronized (sync) 
	        {        	
	    		m_bScanning = false;
	    		
	    		wd.Stop();
	    		StopPreview();
	    		
	    		// CHttp.Stop clears its thread ids, so a download still running will not reach
	    		// HttpResults later.
	    		if (http != null)
	    		{
	    			http.Stop();
	    			http = null;
	    		}
	    		
	    		m_pEngine.Stop();
	    		
	    		httpinprogress = false;
	    	}
    	}
    	catch (Throwable e)
    	{
    		
    	}
    	
    	System.gc();
    }
    
    /**
     * When no scan is running the observer gets an API error, yet a camera left from an earlier
     * scan still receives the focus request.
     */
    public void AutoFocus()
    {
		synchronized (sync) 
		{
    		if (!m_bScanning)
    		{
    			Error(Observer.Error_APIError);
    		}
			if (m_pCamera != null)
				m_pCamera.PerformAutoFocus();
		}
    }
    
    /**
     * Stays 0 until a scan has created a camera.
     */
    public int GetMaxZoom()
    {
    	int res = 0;
    	
    	synchronized (sync) 
        {
    		if (m_pCamera != null)
    			res = m_pCamera.GetMaxZoom();
    		
    		return res;
    	}	
    }
    
    public void Zoom(int zoom)
    {
    	synchronized (sync) 
        {
    		if (!m_bScanning)
    		{
    			Error(Observer.Error_APIError);
    		}
    		
    		if (m_pCamera != null)
    			m_pCamera.Zoom(zoom);
    	}
    }
    
    /**
     * The engine supplies the string that Http uses as the request URL; nothing is sent if a
     * request is already in progress.
     */
    public void AcquireLicense()
    {
    	synchronized (sync) 
        {
    		String request = m_pEngine.GetLicenseRequestData();
    		
    		Http(request);
    	}	
    }
    
    public void RevokeLicense()
    {
    	synchronized (sync) 
        {
    		m_pEngine.RevokeLicense();
    		SaveLicense(null);
    	}
    }
    
    /**
     * CheckLicense returns 2 for a full license and 1 for a temporary one.
     */
    public boolean IsLicenseValid()
    {
    	synchronized (sync) 
        {
    		return m_pEngine.CheckLicense() == 2;
    	}
    }
    
    public boolean IsLicenseTemporarilyValid()
    {
    	synchronized (sync) 
        {
    		return m_pEngine.CheckLicense() == 1;
    	}	
    }
    
    /**
     * Runs later on the UI thread, so the camera starts after Start has returned; failures there
     * are swallowed and produce no error.
     */
    void StartPreview(final int FlashMode)
    {
    	Runnable r = new Runnable() {public void run() {
    		
            try
            {
		        if (preview != null)
		        {
		        	preview.setVisibility(View.VISIBLE);
		        	
		       	   if (m_pCamera != null)
		           {
		       		   m_pCamera.SetFlashMode(FlashMode);
		       		   m_pCamera.Start();
		           }
		        }
            } 
            catch (Throwable e)
            {
            }   		
    		
    		} };
    	
    	activity.runOnUiThread(r);
    }
    
    /**
     * Posted to the UI thread like StartPreview, so the camera can still be running briefly after
     * Stop returns.
     */
    void StopPreview()
    {
    	Runnable r = new Runnable() {public void run() {
    		
            try
            {
			   if (m_pCamera != null)
			   {
				   m_pCamera.Stop();
			   }
			   
		       if (preview != null)
		       {
		           preview.setVisibility(View.GONE);   
			   }
            }
		       catch (Throwable e)
		      {
		      }
    		
    		} };
    		
    	activity.runOnUiThread(r);
    }
    
    /**
     * Each scan creates a fresh layout, preview and camera, replacing those of the previous scan.
     */
    void LayoutStart(Rect previewrect)
    {
    	layout = new FrameLayout(activity);
     	preview = new PreviewView(activity, this);
    	layout.addView(preview);
    	
    	m_pCamera = new CCamera(this);
    	m_pCamera.SetPreviewRect(previewrect);
    }
    
    public int Version()
    {
        synchronized (sync) 
        {
        	return 322;
        }
    }
    
    public enum DecodeParameters
    {	
    	TWO_OF_5_CHECKSUM_DIGIT,
    	TWO_OF_5_MIN_CODELENGTH,
    	TWO_OF_5_MAX_CODELENGTH	
    }
    
    /**
     * Each parameter maps to an engine id from 16 to 18, and the value is passed on unchanged.
     */
    public void SetParameters(DecodeParameters param, int value)
    {
        synchronized (sync) 
        {
        	int engineparam = 0;
        	
        	switch (param)
        	{
        		case TWO_OF_5_CHECKSUM_DIGIT:       engineparam = 16; break;
        		case TWO_OF_5_MIN_CODELENGTH:       engineparam = 17; break;
        		case TWO_OF_5_MAX_CODELENGTH:       engineparam = 18; break;
        	}
        	
        	m_pEngine.SetParameters(engineparam, value);
        }
    }
    
    /**
     * A type of 0 or missing content means no symbol was found in this frame, so the camera is
     * asked for another and the scan goes on. Otherwise the scan is stopped and the result is
     * mapped on a new thread, e.g. engine type 1 becomes Type_QR (4), an unlisted type becomes
     * Type_Unknown, and mode 0 or any unlisted mode becomes Mode_NOFUNC.
     */
    @Override
	public void OnDecodingResults(final int type, final int mode, final byte [] content) 
    {
    	if (type == 0 || content == null)
    	{
    		if (m_pCamera != null)
    			 m_pCamera.ObtainFrame();
    		
    		return;
    	}
    	
    	Stop();
    	
    	new Thread() { public void run() 
    	{    	
          try 
          {
			  // translate engine symbol types into public types
			  int decodedtype; 
			  switch (type)
			  {
				  case 1:   decodedtype = Observer.Type_QR;           break;
				  case 2:   decodedtype = Observer.Type_DataMatrix;   break;
				  case 3:   decodedtype = Observer.Type_EAN8;         break;
				  case 4:   decodedtype = Observer.Type_EAN13;        break;
				  case 5:   decodedtype = Observer.Type_EAN128;       break;
				  case 6:   decodedtype = Observer.Type_EAN39;        break;
				  case 7:   decodedtype = Observer.Type_PDF417;       break;
			      case 8:   decodedtype = Observer.Type_NW7;          break;
			      case 9:   decodedtype = Observer.Type_I2OF5;        break;
			      case 10:  decodedtype = Observer.Type_GS1;          break;
			      case 11:  decodedtype = Observer.Type_MICRO_QR;     break;
				  
			  	  default: decodedtype = Observer.Type_Unknown;
			  }
			  
			  int decodedmode; 
			  switch (mode)
			  {
				  case 1:    decodedmode = Observer.Mode_FUNC1; break;
				  case 2:    decodedmode = Observer.Mode_FUNC2; break;
				  
				  default: decodedmode = Observer.Mode_NOFUNC;
			  }

			  observer.OnDecode(decodedtype, decodedmode, content);
    	  } 
          catch (Throwable e)
          {
    	  }
    	  } }.start();
	}
    
    /**
     * A watchdog expiry reports a timeout only if the scan is still running, so a timeout that
     * races with a decode or with Stop is dropped.
     */
    @Override
	public void OnTimeout() 
    {
        synchronized (sync) 
        {
    		if (m_bScanning)
    		{
    			Error(Observer.Error_ScaningTimeouted);
    		}
    	}
	}

    /**
     * Not synchronized itself; AcquireLicense calls it under sync. The CHttp reports back through
     * HttpResults, with null data after a failure or after its own timeout.
     */
    public void Http(String url)
    {
		if (!httpinprogress)
		{
			http = new CHttp(this);
			httpinprogress = true;
			http.Request(url);
		}
    }
    
	/**
	 * Runs on a CHttp thread that already holds sync. Results are ignored once Stop has cleared
	 * httpinprogress. An accepted license is saved for the next construction. The observer hears
	 * the outcome, failure or NoError, only when no scan is running, so a background renewal
	 * during a scan stays silent.
	 */
	@Override
	public void HttpResults(byte [] data) 
	{
		try
		{
		    synchronized (sync) 
		    {
		    	if (httpinprogress)
		    	{
		    		if (http != null)
		    		{
		    			http.Stop();
		    			http = null;
		    		}
		    		
		    		httpinprogress = false;
		    		
		    		if (m_pEngine.SetLicense(data) == false)    
		    		{
		    			if (!m_bScanning)
		    				Error(Observer.Error_LicenseNotAcquired);
		    		}
		    		else
		    		{
		    			SaveLicense(data);
		    			
		    			if (!m_bScanning)
		    				Error(Observer.Error_NoError);
		    		}
		    	}
		    }
		}
		catch (Throwable e)
		{
			if (!IsScanning())
				Error(Observer.Error_GeneralError);
		}
	}
	
	/**
	 * Each error ends the scan and any license request first. OnError runs on a new thread, so the
	 * observer is not called with sync held; any exception it throws, including one from a null
	 * observer after Close, is swallowed.
	 */
	void Error(final int code)
	{
		Stop();
		
    	new Thread() { public void run() 
    	{   		
	      try 
	      {
	    	  observer.OnError(code);
	      } 
	      catch (Throwable e)
	      {
	      }
    	} }.start();
	}
	
	/**
	 * Read in the constructor, and written after each accepted license, or with null by
	 * RevokeLicense.
	 */
	byte [] LoadLicense()
	{
		return CFile.Load(activity, LICENSE_FILE_NAME);
	}
	
	void SaveLicense(byte [] data)
	{
		CFile.Save(activity, LICENSE_FILE_NAME, data);
	}
	
	/**
	 * Each time the surface changes, its holder and size go to the camera.
	 */
	@Override
	public void OnSurfaceChanged(SurfaceHolder holder, int width, int height) 
	{
		if (m_pCamera != null)
			m_pCamera.SurfaceCreated(holder, width, height);
	}

	@Override
	public void OnSurfaceDestroyed() 
	{
		if (m_pCamera != null)
			m_pCamera.SurfaceDestroyed();
	}
	
	/**
	 * Unlike SetPreviewRect, this changes visibility on the calling thread.
	 */
	@Override
	public void SetPreviewMode(boolean previewmode)
	{
		if (preview != null)
		{
			preview.setVisibility( previewmode ? View.VISIBLE : View.GONE );
		}	
	}
	
	@Override
	public void SetPreviewRect(final Rect rect)
	{
    	Runnable r = new Runnable() {public void run() {
    		
	        try
	        {
	        	if (preview != null)
	        		preview.layout(rect.left, rect.top, rect.right, rect.bottom);
	        }
	        catch (Throwable e)
	        {
	        }
    	} };
    	
    	activity.runOnUiThread(r);
	}
	
	@Override
	public boolean IsActive()
	{
		return (preview != null) ? preview.isShown() : false;
	}

	/**
	 * Camera error and busy events both report that the camera cannot be opened, which also stops
	 * the scan; a ready image starts decoding.
	 */
	@Override
	public void OnCameraEvent(int event) 
	{
		switch (event)
		{
			case CCamera.EVENT_ERROR: Error(Observer.Error_CameraCanNotBeOpened); break;
			case CCamera.EVENT_BUSY: Error(Observer.Error_CameraCanNotBeOpened); break;
			case CCamera.EVENT_SCAN_IMAGE_READY: HandleFrame(); break;
		}
	}
	
	/**
	 * Reads the current frame and preview size under sync and passes them to the engine; a false
	 * result stops the camera and reports a general error, which ends the scan.
	 */
	void HandleFrame()
	{
        synchronized (sync) 
        {
        	if ((m_pCamera != null) && (m_pEngine != null))
			{
	    		byte [] framedata = m_pCamera.GetFrameData();

	    		int pw = m_pCamera.GetPreviewWidth();
	    		int ph = m_pCamera.GetPreviewHeight();

	    		if (m_pEngine.DecodeSymbol(framedata, pw, ph) == false)
	    		{
					if (m_pCamera != null)
						m_pCamera.Stop();

	    			Error(Observer.Error_GeneralError);
	    		}	
			}
        }
	}
	
	/**
	 * The type codes here are numbered differently from the engine's, and error codes are zero for
	 * success and negative otherwise. SDK delivers OnDecode and OnError on new threads, never on
	 * the caller's thread.
	 */
	public interface Observer
    { 
		public static final int Mode_NOFUNC         = 0;
		public static final int Mode_FUNC1          = 1;
		public static final int Mode_FUNC2          = 2;
		
		public static final int Type_Unknown     = 0;
		public static final int Type_EAN8        = 1;
		public static final int Type_EAN13       = 2;
		public static final int Type_EAN128      = 3;
		public static final int Type_QR          = 4;
		public static final int Type_DataMatrix  = 5;
		public static final int Type_EAN39       = 6;
		public static final int Type_PDF417      = 7;
		public static final int Type_NW7         = 8;
		public static final int Type_I2OF5       = 9;
		public static final int Type_GS1         = 10;
		public static final int Type_MICRO_QR    = 11;
		
		public static final int Error_NoError                = 0;  //no error, everything is ok
		public static final int Error_CameraCanNotBeOpened   = -1; //camera can not be opened(some other software is using camera maybe or camera is not available)
		public static final int Error_ScaningTimeouted       = -2; //scanning timeout(scanning did not return recognized symbol in given time limit)
		public static final int Error_LicenseNotAcquired     = -3; //license is not acquired
		public static final int Error_SecurityError          = -4; //security violation(prerequisites that are necessary for successful work are not meet)
		public static final int Error_GeneralError           = -5; //general error
		public static final int Error_APIError               = -6; //api is not used in correct way
		
		void OnDecode(int type, int mode, byte [] content);
		void OnError(int code);
	}
}
