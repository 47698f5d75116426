/*
 * Drives the legacy camera for a barcode-style scanner. A one-time probe picks a preview size and
 * a maximum zoom. Start opens the camera onto the preview surface, or waits until SurfaceCreated
 * supplies one; failed opens are retried every half second until five have failed. Camera
 * callbacks only post Handler messages, so the follow-up work runs in handleMessage, and a burst
 * of one message kind collapses into a single call. Frames arrive one at a time through one-shot
 * preview callbacks and are announced to the Observer, while autofocus reruns two seconds after
 * each round completes until Stop.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.syvinia.craiinforma.Inigma;

import java.util.List;

public class CCamera extends Handler implements Camera.PreviewCallback, Camera.ErrorCallback, Camera.AutoFocusCallback {
		
	/**
	 * Event codes passed to Observer.OnCameraEvent; of these the class itself sends EVENT_READY,
	 * EVENT_ERROR, EVENT_SCAN_IMAGE_READY and EVENT_CLOSE.
	 */
	public static final int EVENT_NONE = 0;
	public static final int EVENT_READY = 1;
	public static final int EVENT_ERROR = 2;
	public static final int EVENT_BUSY = 3;
	public static final int EVENT_SCAN_IMAGE_READY = 4;
	public static final int EVENT_CANCEL = 5;
	public static final int EVENT_SNAPSHOT_DONE = 6;
	public static final int EVENT_SNAPSHOT_IMAGE_READY = 7;
	public static final int EVENT_CLOSE = 8;
	
	/**
	 * Callback target given to the constructor; IsActive decides whether a new surface completes a
	 * pending open, and SetPreviewMode/SetPreviewRect are told when preview starts and stops.
	 */
	public interface Observer
	{
		public void OnCameraEvent(int camera_event);
		public boolean IsActive();
		public void SetPreviewRect(Rect rect);
		public void SetPreviewMode(boolean on);
	}
	
	/**
	 * Width/height pair for the chosen preview size; both stay 0 if the probe in CalcCameraSize
	 * throws before storing a result.
	 */
	class Size
	{
		int m_nW;
		int m_nH;
		
		public Size()
		{
			m_nW = 0;
			m_nH = 0;
		}
	}
	
	/**
	 * With 640 it forms the pixel floor 640*480 = 307200 that decides which display multiples
	 * CalcCameraSize searches.
	 */
	static final int PREVIEW_SIZE_LIMIT = 480;
	
	Camera m_Camera;
	
	Observer observer;
	
	Rect m_rectView;
	
	/**
	 * m_bActive is set only by a successful Start and cleared by Stop; m_bFirstFrame means the
	 * ready event and first autofocus are still due; m_bOpenPending means Start ran before a
	 * surface existed and OpenRetry should open later.
	 */
	boolean m_bActive;
	boolean m_bFirstFrame;
	boolean m_bOpenPending;
	boolean m_bClosePending;
	/**
	 * Blocks a second autoFocus call while one is outstanding; cleared in HandleAutoFocus, on an
	 * autoFocus exception and in Stop.
	 */
	boolean m_bAutoFocusInProgress;
	SurfaceHolder m_pHolder;
	
	static final int MAX_OPEN_RETRIES = 5;
	
	/**
	 * Failed opens since the last SurfaceCreated or SurfaceDestroyed; reaching MAX_OPEN_RETRIES
	 * reports an error instead of retrying.
	 */
	int m_nOpenRetries;
	
	/**
	 * Message ids for handleMessage; Stop removes every one of them so no queued work runs against
	 * a released camera.
	 */
	private static final int PERFORM_AUTO_FOCUS_MSG = 4;
	private static final int AUTO_FOCUS_MSG = 0;
	private static final int PREVIEW_FRAME_MSG = 1;
	private static final int ERROR_MSG = 2;
	private static final int OPEN_RETRY_MSG = 5;
	
	/**
	 * Delays in milliseconds: first autofocus after the first frame, the pause between autofocus
	 * rounds, and the gap between open attempts.
	 */
	final int PERFORM_INITIAL_AUTO_FOCUS_TIME = 100;
	final int PERFORM_AUTO_FOCUS_TIME = 2000;
	final int OPEN_RETRY_TIME = 500;
	
	/**
	 * m_nMaxZoom is in the units DoZoom sends; on the pre-Froyo path it is the parsed max-zoom
	 * string times 10.
	 */
	int m_nFlashMode;
	int m_nMaxZoom;
	
	static final int LANDSCAPE = 1;
	static final int PORTRAIT = 2;
	
	Size m_PreviewSize;//reserved for supported valid resolution of camera
	
	/**
	 * Last preview buffer and its size, written in onPreviewFrame and read through GetFrameData
	 * and GetPreviewWidth/GetPreviewHeight.
	 */
	byte[] framedata;
	int framewidth,frameheight;
		
	/**
	 * Requested zoom; 0 asks DoZoom for its default.
	 */
	int m_Zoom;
	
	public CCamera(Observer obs)
	{
		super();
		
		m_Camera = null;
		observer = null;
		m_rectView = null;
		m_bActive = false;
		m_bFirstFrame = false;
		m_bOpenPending = false;
		m_bClosePending = false;
		m_bAutoFocusInProgress = false;
		m_pHolder = null;
		m_nOpenRetries = 0;
		m_nFlashMode = SDK.Flash_Off;
		m_nMaxZoom = 0;
		m_PreviewSize = null;
		
		framedata = null;
		framewidth = 0;
		frameheight = 0;
		m_Zoom = 0;
		
		observer = obs;
		
		// Opens the camera briefly to probe it; if that fails the size stays 0x0 and the maximum
		// zoom 0.
		CalcCameraSize();
	}
	
	/**
	 * Judges by the preview rectangle's shape, so SetPreviewRect must have been called first; a
	 * square rectangle counts as PORTRAIT.
	 */
	int GetDeviceOrientetion()
	{
		Rect r = m_rectView;
		if (r.width()>r.height()) return LANDSCAPE;
		return PORTRAIT;
	}
	
	public boolean Start()//Preview Mode only
	{
		try
		{
			boolean needsrestart = false;

			synchronized (SDK.sync) {
				m_bClosePending = false;
				
				// Before Froyo, with no surface yet, an open retry is also scheduled rather than
				// waiting only for SurfaceCreated, and the preview rectangle is passed only once a
				// surface exists.
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO) needsrestart = true;
				
				if (!needsrestart) {
					observer.SetPreviewMode(true);
					observer.SetPreviewRect(m_rectView);
				}
			// No surface yet: record the request and report success; SurfaceCreated or the retry
			// message calls OpenRetry, which reruns Start.
			if (m_pHolder==null)
				{
					m_bOpenPending = true;
					
					if (needsrestart) {
						sendMessageDelayed(obtainMessage(OPEN_RETRY_MSG), OPEN_RETRY_TIME);
						observer.SetPreviewMode(true);
					}
					return true;
				} else {
					if (needsrestart) {
						observer.SetPreviewMode(true);
						observer.SetPreviewRect(m_rectView);
					}
				}
				// A failed open below leaves this false through Stop, and OpenRetry sets it again
				// to keep retrying.
				m_bOpenPending = false;
			}
			
			// Already open: a repeated Start keeps the existing camera.
			if (m_bActive) return true;
			
			m_Camera = Camera.open();
			m_Camera.setErrorCallback(this);
			
			m_Camera.setPreviewDisplay(m_pHolder);
			setCameraParameters();
			// Preview must run before the one-shot callback is armed; the first delivered frame
			// leads to EVENT_READY in HanldePreviewFrame.
			m_Camera.startPreview();
			m_Camera.setOneShotPreviewCallback(this);
			
			m_bFirstFrame = true;
			m_bActive = true;
		} catch (Throwable t)
		{
			// Any failure while opening releases whatever was acquired; m_bActive is then false,
			// so Start returns false.
			Stop();
		}
		
		return m_bActive;
	}
	public void SetFlashMode(int FlashMode)
	{
		m_nFlashMode = FlashMode;
	}
	/**
	 * Each setting sits in its own try, so a rejected preview size does not stop the NV21 format,
	 * flash, zoom and frame rate from being applied.
	 */
	private void setCameraParameters()
	{
		Camera.Parameters parameters = m_Camera.getParameters();
		try
		{
			parameters.setPreviewSize(m_PreviewSize.m_nW,m_PreviewSize.m_nH);
			m_Camera.setParameters(parameters);
		}
		catch (Throwable t){};
		
        try
        {
			 parameters = m_Camera.getParameters();
		     parameters.setPreviewFormat(ImageFormat.NV21);//kind of yuv, YCbCr
		     m_Camera.setParameters(parameters);
        }
        catch (Throwable t){};
         
        Flash(m_nFlashMode);
        DoZoom();

        //default preview frame rate of 15 fps
        setCameraParameter("preview-frame-rate", "15");
        
        boolean setcamera = false;
		
        try
		{
       		// Typed orientation API on Froyo and later; if it is unavailable or fails, the raw
       		// string keys below are used, and those only before Honeycomb.
       		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) setcamera = CCamera8.SetOrientation(m_Camera);
		} 
		catch (Throwable t)
       	{
    	}
		if (!setcamera)
		{
			int ori = GetDeviceOrientetion();
			switch (ori)
			{
			case CCamera.PORTRAIT: 
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
					setCameraParameter("orientation", "portrait");
					setCameraParameter("rotation", "90");
				}
				break;
			default: //LANDSCAPE
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
					setCameraParameter("orientation", "landscape");
					setCameraParameter("rotation", "0");
				}
				break;
			}
		}
	}
	
	/**
	 * Read-modify-write of one raw key; returns false on any exception, including when m_Camera is
	 * null.
	 */
	private boolean setCameraParameter(String param,String value)
	{
		boolean result = false;
		try
		{
			Camera.Parameters parameters = m_Camera.getParameters();
			parameters.set(param, value);
			m_Camera.setParameters(parameters);
			result = true;
		} catch (Throwable t) {}
		return result;
	}

	private boolean setCameraParameter(String param,int value)
	{
		boolean result = false;
		try
		{
			Camera.Parameters parameters = m_Camera.getParameters();
			parameters.set(param, value);
			m_Camera.setParameters(parameters);
			result = true;
		} catch (Throwable t) {}
		return result;
	}
	
	/**
	 * Surface now usable: resets the retry count and, if the observer is active, completes a Start
	 * that was waiting for it.
	 */
	public void SurfaceCreated(SurfaceHolder holder, int width, int height)
	{
		m_pHolder = holder;
		m_nOpenRetries = 0;
		if (observer.IsActive()) OpenRetry();
	}
	
	/**
	 * Does nothing unless a Start is pending. Example: with MAX_OPEN_RETRIES 5, failures one to
	 * four each schedule another attempt after OPEN_RETRY_TIME, and the fifth raises EVENT_ERROR
	 * instead.
	 */
	void OpenRetry()
	{
		try
		{
			if (m_bOpenPending && !Start())
			{
				// Stop cleared these when Start failed; restore the pending request so the next
				// retry runs Start again.
				m_bOpenPending = true;
				m_bClosePending = false;
				m_nOpenRetries++;
				if (m_nOpenRetries>=MAX_OPEN_RETRIES) OnCameraError(); else sendMessageDelayed(obtainMessage(OPEN_RETRY_MSG), OPEN_RETRY_TIME);
			}
		} catch (Throwable t)
		{
			OnCameraError();
		}
	}
	
	/**
	 * Releases the camera first, then forgets the surface so a later Start waits for
	 * SurfaceCreated.
	 */
	public void SurfaceDestroyed()
	{
		Stop();
		m_pHolder = null;
		m_nOpenRetries = 0;
	}
	
	/**
	 * Repeatable: with no camera open it only resets flags and queued messages and sends no
	 * EVENT_CLOSE.
	 */
	public void Stop()//Preview Mode only
	{
		boolean sendclose = false;
		try
		{
			synchronized (SDK.sync) {
				  observer.SetPreviewMode(false);
				  
				  // Drop every queued message kind so no focus, frame, error or retry handler runs
				  // after release.
				  removeMessages(AUTO_FOCUS_MSG);
				  removeMessages(PREVIEW_FRAME_MSG);
				  removeMessages(ERROR_MSG);
				  removeMessages(OPEN_RETRY_MSG);
				  removeMessages(PERFORM_AUTO_FOCUS_MSG);
				  
				  m_bOpenPending = false;
				  m_bFirstFrame = false;
				  m_bActive = false;
				  m_bClosePending = false;
				  if (m_Camera!=null) 
				  {
					  // Cancel focus, stop preview and release each have their own try, so one
					  // failure cannot skip the release.
					  try
					  {
						if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ECLAIR) CCamera5.CancelAutoFocus(m_Camera);
					  } catch (Throwable t2) {}
					  try
					  {
						  m_Camera.stopPreview();
					  }
					  catch (Throwable t2){}
					  try
					  {
						  m_Camera.release();
					  }
					  catch (Throwable t2){}
					  m_Camera = null;
					  m_bAutoFocusInProgress = false;
					  sendclose = true;
				  }
			}
		} catch (Throwable t)
		{
			return;
		}
		
		// Outside the synchronized block, and only when a camera was actually released by this
		// call.
		if (observer != null && sendclose) observer.OnCameraEvent(EVENT_CLOSE);
	}
	
	public void SetPreviewRect(Rect rectView)
	{
		// Stores a copy, so later changes to the caller's Rect do not affect it.
		m_rectView = new Rect(rectView);
	}
	
	/**
	 * Replaces any scheduled focus round with one that runs on the next message pass.
	 */
	public void DoAutoFocus()
	{
		removeMessages(PERFORM_AUTO_FOCUS_MSG);
		sendMessage(obtainMessage(PERFORM_AUTO_FOCUS_MSG));
	}
	
	/**
	 * Skipped while a focus is outstanding or the camera is stopped, so overlapping requests
	 * coalesce; the flash setting is reapplied after the focus starts.
	 */
	public void PerformAutoFocus()//Preview Mode only
	{
		synchronized(SDK.sync)
		{
			try
			{
				if (m_bActive && !m_bAutoFocusInProgress && !m_bClosePending)
				{
					m_bAutoFocusInProgress = true;
					m_Camera.autoFocus(this);
					Flash(m_nFlashMode);
				}
			} catch (Throwable t)
			{
				m_bAutoFocusInProgress = false;
			}
		}
	}
	/**
	 * Camera callback: defers the bookkeeping to HandleAutoFocus through AUTO_FOCUS_MSG; success
	 * is ignored, so a failed focus still schedules the next round.
	 */
	public void onAutoFocus(boolean success, Camera camera) 
	{
		sendMessage(obtainMessage(AUTO_FOCUS_MSG));
		Flash(m_nFlashMode);
		System.gc();
	}
	
	void HandleAutoFocus()
	{
		synchronized(SDK.sync) 
		{
			m_bAutoFocusInProgress = false;
			// Each completed round schedules the next one PERFORM_AUTO_FOCUS_TIME later, unless a
			// close is pending, in which case the camera is stopped instead.
			if (m_bClosePending) Stop(); else 
				sendMessageDelayed(obtainMessage(PERFORM_AUTO_FOCUS_MSG), PERFORM_AUTO_FOCUS_TIME);
		}
	}
	
	/**
	 * Only reports EVENT_ERROR; callers such as HandleError call Stop themselves.
	 */
	public void OnCameraError()
	{
		synchronized (SDK.sync) {
			if (observer!=null) observer.OnCameraEvent(EVENT_ERROR);
		}
	}
	
	/**
	 * Runs once per instance: the result is cached in m_PreviewSize and later calls return at
	 * once.
	 */
	void CalcCameraSize()
	{
		
		if (m_PreviewSize!=null) return;
		
		synchronized(SDK.sync)
		{
			m_PreviewSize = new Size();
			
			Camera camera = null;
			
			try
			{
				
				camera = Camera.open();
				
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size sz = parameters.getPreviewSize();
				
				Display display = ((WindowManager)Inigma.GetApp().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
				int dw = display.getWidth();
				int dh = display.getHeight();
				
				boolean mylandscape = false;
		        
		        // True when the display and the camera's default size are oriented differently;
		        // matching then compares a size's width with the display height and its height
		        // with the display width.
		        if (dw>dh && sz.width<sz.height) mylandscape = true;
		        if (dw<dh && sz.width>sz.height) mylandscape = true;
				
				sz.width  &= ~3; // make width and height divisible by 4 (for easier decoding)
				
				boolean found = false;
				
				List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
				
				// Doubles factor until the scaled display covers 640x480 pixels; example: a
				// 320x240 display gives 76800 < 307200, so factor becomes 2 and 640x480, then
				// 320x240, are tried.
				int factor=1;
				while (dw*dh*factor*factor<640*PREVIEW_SIZE_LIMIT) factor<<=1;
				
				// First pass: a size exactly equal to the display scaled by factor, trying factor,
				// factor/2 and so on down to 1.
				while (!found && factor>0)
				{
					for (int i=0; i<sizes.size(); i++)
					{
						Camera.Size size = sizes.get(i);
						// Sizes whose width is not a multiple of 4 are skipped in every pass.
						if ((size.width&3)!=0) continue;
						if (mylandscape)
						{
							if (size.width==dh*factor && size.height==dw*factor)
							{
								found = true;
								sz.width  = size.width;
								sz.height = size.height;
								break;
							}
						} else
						{
							if (size.width==dw*factor && size.height==dh*factor)
							{
								found = true;
								sz.width  = size.width;
								sz.height = size.height;
								break;
							}
						}
					}
					factor>>=1;
				}
				//if specific resolution value is failed
				if (!found)
				{
					// Second pass: integer percentages truncate, so 0 means under 1% off either
					// way; accepts one side within that and the other up to 6% larger, e.g.
					// display 800x480 and size 800x512 give deltaw 0 and deltah 3200/480 = 6.
					for (int i=0; i<sizes.size(); i++)
					{
						Camera.Size size = sizes.get(i);
						if ((size.width&3)!=0) continue;
						
						int deltaw,deltah;
						
						if (mylandscape)
						{
							deltaw = 100*(size.height-dw)/dw;
							deltah = 100*(size.width-dh)/dh;
						} else
						{
							deltaw = 100*(size.width-dw)/dw;
							deltah = 100*(size.height-dh)/dh;
						}
						if (deltaw==0 && deltah<7 && deltah>=0 || deltah==0 && deltaw<7 && deltaw>=0)
						{
							found = true;
							if (mylandscape)
							{
								sz.width  = size.width;
								sz.height = size.height;
							} else
							{
								sz.width  = size.width;
								sz.height = size.height;
							}
							break;
						}
					}
				}
				//if calculated resolution value is either failed 
				if (!found)
				{
					// Third pass, the mirror case: one side up to 6% smaller, e.g. display 800x480
					// and size 800x450 give deltah 100*30/480 = 6, accepted.
					for (int i=0; i<sizes.size(); i++)
					{
						Camera.Size size = sizes.get(i);
						if ((size.width&3)!=0) continue;
						
						int deltaw,deltah;
						
						if (mylandscape)
						{
							deltaw = 100*(dw-size.height)/dw;
							deltah = 100*(dh-size.width)/dh;
						} else
						{
							deltaw = 100*(dw-size.width)/dw;
							deltah = 100*(dh-size.height)/dh;
						}
						if (deltaw==0 && deltah<7 && deltah>=0 || deltah==0 && deltaw<7 && deltaw>=0)
						{
							found = true;
							if (mylandscape)
							{
								sz.width  = size.width;
								sz.height = size.height;
							} else
							{
								sz.width  = size.width;
								sz.height = size.height;
							}
							break;
						}
					}
				}
				
				// Last resort on Eclair and later: starting from the camera default, takes each
				// size that fits within the display and is at least as large on both sides, so the
				// result only grows from the default.
				if (!found && Build.VERSION.SDK_INT>=Build.VERSION_CODES.ECLAIR)
				{
					for (int i=0; i<sizes.size(); i++)
					{
						Camera.Size size = sizes.get(i);
						
						if ((size.width&3)!=0) continue;
						if (mylandscape)
						{
							if (size.width>dh || size.height>dw) continue;
							if (size.width>=sz.width && size.height>=sz.height)
							{
								sz.width  = size.width;
								sz.height = size.height;
							}
						} else
						{
							if (size.width>dw || size.height>dh) continue;
							if (size.width>=sz.width && size.height>=sz.height)
							{
								sz.width  = size.width;
								sz.height = size.height;
							}
						}
					}
				}
				
				m_PreviewSize.m_nW = sz.width;
				m_PreviewSize.m_nH = sz.height;
				
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)
				{
					m_nMaxZoom = CCamera8.GetMaxZoom(camera);
				} else
				{
					// Before Froyo the maximum comes from raw string keys scaled by 10; example:
					// "4.0" becomes 40.
					String maxZoomString = parameters.get("max-zoom");
	                if (maxZoomString==null) maxZoomString = parameters.get("max-zoom-value");
	                if (maxZoomString!=null) 
	                {
	                	try
	                	{
	                		m_nMaxZoom = (int)(10*Double.parseDouble(maxZoomString));
	                	} catch (Throwable t) {}
	                }
				}
				
			} catch (Throwable t) {}

			// Released whether or not the probe succeeded, so Start can open the camera again.
			if (camera!=null) camera.release();
		}
	}
	
	
	/**
	 * Wrong format, empty data or any exception counts as a camera error and stops an active
	 * camera; otherwise the buffer and its size are kept and PREVIEW_FRAME_MSG is posted.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) 
	{
		try {
			
			int format = camera.getParameters().getPreviewFormat();
			if (format!=ImageFormat.NV21 && format!=ImageFormat.NV16) {
				if (m_bActive && !m_bClosePending)
				{
					OnCameraError();
					Stop();
				}
				return;
			}
			
			if (data==null || data.length==0) {
				if (m_bActive && !m_bClosePending)
				{
					OnCameraError();
					Stop();
				}
				return;
			}
			
			if (!m_bActive || m_bClosePending) return;
			
			// Keeps the reference to the camera's buffer, not a copy.
			framedata = data;
			
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size sz = parameters.getPreviewSize();
			
			framewidth = sz.width;
			frameheight= sz.height;

			sendMessage(obtainMessage(PREVIEW_FRAME_MSG));
			
		} catch (Throwable t2) {
			if (m_bActive && !m_bClosePending)
			{
				OnCameraError();
				Stop();
			}
		}
	}
	
	public byte[] GetFrameData()
	{
		return framedata;
	}
	
	/**
	 * Each call requests one further frame; one-shot callbacks deliver nothing more until it is
	 * called again.
	 */
	public void ObtainFrame()
	{
		try
		{
			if (m_Camera!=null && m_bActive && !m_bClosePending) m_Camera.setOneShotPreviewCallback(this);
		} catch (Throwable t) {}
	}
	
	/**
	 * The first frame after Start sends EVENT_READY and schedules the first focus 100 ms later;
	 * every frame, the first included, then sends EVENT_SCAN_IMAGE_READY.
	 */
	void HanldePreviewFrame()
	{
		if (!m_bActive || m_bClosePending) return;
		
		try
		{
			if (m_bFirstFrame)
			{
				m_bFirstFrame = false;
				if (observer!=null && m_bActive && !m_bClosePending) observer.OnCameraEvent(EVENT_READY);//signals that camera is ready to use, from now on we can use camera functions
				sendMessageDelayed(obtainMessage(PERFORM_AUTO_FOCUS_MSG), PERFORM_INITIAL_AUTO_FOCUS_TIME);//perform auto focus
			}
			if (observer!=null)observer.OnCameraEvent(EVENT_SCAN_IMAGE_READY); //signals that a preview frame is available for processing

		} catch (Throwable t) {}
	}
	
	/**
	 * Camera error callback; only posts ERROR_MSG so the error is handled from handleMessage.
	 */
	public void onError(int error, Camera camera) 
	{
		sendMessage(obtainMessage(ERROR_MSG));
	}
	
	/**
	 * Ignored once the camera is stopped, so an error arriving after Stop raises no second event.
	 */
	void HandleError()
	{
		if (!m_bActive || m_bClosePending) return;
		
		OnCameraError();
		Stop();
	}
	
	/**
	 * Each case first removes further queued messages with the same id, so a burst of posts runs
	 * its handler once.
	 */
	public void handleMessage(Message msg) {

		switch (msg.what) 
		{
			case AUTO_FOCUS_MSG: 
				removeMessages(AUTO_FOCUS_MSG);
				HandleAutoFocus();
				return;

			case OPEN_RETRY_MSG: 
				removeMessages(OPEN_RETRY_MSG);
				OpenRetry();
				return;

			case PERFORM_AUTO_FOCUS_MSG: 
				removeMessages(PERFORM_AUTO_FOCUS_MSG);
				PerformAutoFocus();
				return;

				
			case PREVIEW_FRAME_MSG: 
				removeMessages(PREVIEW_FRAME_MSG);
				HanldePreviewFrame();
				return;

			case ERROR_MSG: 
				removeMessages(ERROR_MSG);
				HandleError();
				return;
		}
		
		super.handleMessage(msg);
	}

	/**
	 * Flash_On keeps the torch on, Flash_Auto is auto, and any other value turns the flash off.
	 */
	public void Flash(int mode)
	{
		// Raw string keys are written first, and the flash-value key is written only on the off
		// path.
		switch (mode)
		{
			default://Off
				setCameraParameter("flash-value", 2);
				setCameraParameter("flash-mode","off");
				break;
				
			case SDK.Flash_On:
				setCameraParameter("flash-mode","torch");
				break;
				
			case SDK.Flash_Auto:
				setCameraParameter("flash-mode","auto");
				break;					
		}
		try
		{
			// On Froyo and later the typed flash API is also applied, from m_nFlashMode.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) CCamera8.SetFlashMode(m_Camera, m_nFlashMode);
		} catch (Throwable t) {}
	}
	
	public int GetMaxZoom()
	{
		return m_nMaxZoom;
	}
	
	public void Zoom(int zoom)
	{
		m_Zoom = zoom;
		DoZoom();
	}
	/**
	 * A zero zoom takes the maximum capped at 20, then the value is clamped to m_nMaxZoom with a
	 * floor of 1; example: max 30 gives 20 for request 0 and 30 for request 50, and max 0 gives 1.
	 */
	void DoZoom()
	{
		try
		{
			if (m_Zoom==0) 
			{
				m_Zoom = m_nMaxZoom;
				if (m_Zoom>20) m_Zoom=20;
			}
			
			if (m_Zoom>m_nMaxZoom) m_Zoom = m_nMaxZoom;
			if (m_Zoom<1) m_Zoom = 1;
			
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)
			{
				CCamera8.Zoom(m_Camera, m_Zoom);
			} else
			{
				// Some raw keys take a decimal factor and one takes the raw value; example: m_Zoom
				// 20 is written as "2.0" and as "20".
				setCameraParameter("zoom", String.valueOf(m_Zoom/10.d));
				setCameraParameter("taking-picture-zoom", String.valueOf(m_Zoom));
				setCameraParameter("digi-zoom", String.valueOf(m_Zoom/10.d));
				setCameraParameter("zoom-value", String.valueOf(m_Zoom/10.d));
			}
		} catch (Throwable t) {}
	}
	
	/**
	 * Size of the last delivered frame, 0 before any frame arrives.
	 */
	public int GetPreviewWidth()
	{
		return framewidth;
	}

	public int GetPreviewHeight()
	{
		return frameheight;
	}

}
