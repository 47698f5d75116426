/*
 * A SurfaceView that passes its surface lifecycle to an Observer given at construction. Every size
 * or format change hands on the holder and the new size, and destruction is reported so the camera
 * can stop.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera preview surface. Its life goes to the observer: a changed surface opens the camera,
 * a destroyed one stops it.
 */
public class PreviewView extends SurfaceView implements SurfaceHolder.Callback
{
	public interface Observer
	{
		void OnSurfaceChanged(SurfaceHolder holder, int width, int height);
		void OnSurfaceDestroyed();
	}
	
	/**
	 * Never null-checked in the callbacks, so the constructor's observer must not be null.
	 */
	Observer observer;
	
	public PreviewView(Context context, Observer observer)
	{
		super(context);
		
		this.observer = observer;
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// needed by the camera preview before API 11
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Left empty because surfaceChanged always follows creation and carries the size the observer
	 * needs.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		observer.OnSurfaceChanged(holder, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		observer.OnSurfaceDestroyed();
	}
}
