/*
 * Holds a single wrapper that cancels a camera's pending autofocus.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import android.hardware.Camera;

public class CCamera5
{
	/**
	 * API 5. The caller catches any failure.
	 */
	public static void CancelAutoFocus(Camera camera)
	{
		camera.cancelAutoFocus();
	}
}
