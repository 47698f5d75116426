/*
 * Static helpers that set display orientation, flash mode and zoom through the typed camera
 * parameter API, each taking the Camera to act on. CCamera calls the ones it uses only behind a
 * Froyo-or-later check. Every helper catches its own exceptions and returns false or 0, or leaves
 * the setting as it was.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.syvinia.craiinforma.Inigma;

public class CCamera8 extends CCamera5
{
	
	/**
	 * Maps display rotation and shape to preview degrees and a label, e.g. ROTATION_0 at 480x800
	 * gives 90 and "portrait", ROTATION_90 at 800x480 gives 0 and "landscape"; returns false when
	 * no window manager or display exists or something throws.
	 */
	public static boolean SetOrientation(Camera camera)
	{
		try
		{
			WindowManager manager = (WindowManager) Inigma.GetApp().getSystemService(Context.WINDOW_SERVICE);
			if (manager==null) return false;
			Display display = manager.getDefaultDisplay(); 
			if (display==null) return false;
			
			String rotationstring = "";
			String orientation = "landscape";
			int rotation = 0;
			int w = display.getWidth();
			int h = display.getHeight();
			switch (display.getRotation())
			{
			case Surface.ROTATION_0:
				if (w<h) {rotation = 90; orientation = "portrait";} else rotation = 0;
				break;
			case Surface.ROTATION_90:
				if (w>h) {rotation = 0; orientation = "landscape";} else {rotation = 270; orientation = "portrait";}
				break;
			case Surface.ROTATION_180:
				if (w<h) {rotation = 270; orientation = "portrait";} else {rotation = 180; orientation = "landscape";}		
				break;
			case Surface.ROTATION_270:
				if (w>h) {rotation = 180; orientation = "landscape";} else {rotation = 90; orientation = "portrait";}		
				break;
			default:
				if (w<h) {rotation = 90; orientation = "portrait";} else rotation = 0;
				break;
			}
			rotationstring = rotationstring + rotation;
			// Rotation is applied through the typed call, then the same values are written as raw
			// rotation and orientation keys, whose failures are only logged.
			camera.setDisplayOrientation(rotation);
			setCameraParameter(camera,"rotation", rotationstring);
			setCameraParameter(camera,"orientation", orientation);
		
			return true;
		} catch (Throwable t) {return false;}
	}
	/**
	 * Read-modify-write of one raw key; a failure is printed to standard output and reported as
	 * false.
	 */
	private static boolean setCameraParameter(Camera camera,String param,String value)
	{
		boolean result = false;
		try
		{
			Camera.Parameters parameters = camera.getParameters();
			parameters.set(param, value);
			camera.setParameters(parameters);
			result = true;
		} catch (Throwable t) 
		{
			System.out.println("setCameraParameter("+param+","+value+"): "+t.toString());
		}
		return result;
	}
	
	/**
	 * Same mapping as CCamera.Flash: Flash_On torch, Flash_Auto auto, any other value off.
	 */
	public static void SetFlashMode(Camera camera, int flashmode)
	{
		try
		{
			String fm;
			switch (flashmode)
			{
				case SDK.Flash_On:	fm=Camera.Parameters.FLASH_MODE_TORCH;break;
				case SDK.Flash_Auto:	fm=Camera.Parameters.FLASH_MODE_AUTO;break;
				default:fm=Camera.Parameters.FLASH_MODE_OFF;
			}
			
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(fm);
			camera.setParameters(parameters);
		} catch (Throwable t) {}
	}
	
	public static boolean IsZoomSupported(Camera camera)
	{
		boolean res = false;
		try
		{
			Camera.Parameters parameters = camera.getParameters();
			res = parameters.isZoomSupported();
		} catch (Throwable t) {}
		return res;
	}
	
	/**
	 * Returns 0 on failure, which DoZoom turns into a zoom of 1.
	 */
	public static int GetMaxZoom(Camera camera)
	{
		int res = 0;
		try
		{
			Camera.Parameters parameters = camera.getParameters();
			res = parameters.getMaxZoom();
		} catch (Throwable t) {}
		return res;
	}
	
	/**
	 * Exceptions are swallowed, leaving the camera's zoom as it was.
	 */
	public static void Zoom(Camera camera,int zoom)
	{
		try
		{
			Camera.Parameters parameters = camera.getParameters();
			parameters.setZoom(zoom);
			camera.setParameters(parameters);
		} catch (Throwable t) {}
	}
	
	/**
	 * Current zoom index, or 0 on failure.
	 */
	public static int GetZoom(Camera camera)
	{
		int res = 0;
		try
		{
			Camera.Parameters parameters = camera.getParameters();
			res = parameters.getZoom();
		} catch (Throwable t) {}
		return res;
	}
}
