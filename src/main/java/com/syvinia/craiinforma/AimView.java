/*
 * Draws a camera aiming overlay: a white outlined frame centred horizontally inside the preview
 * rectangle, plus a red horizontal line across that frame at the preview's vertical centre. The
 * owner must call SetPreviewRect once the preview area is known and whenever it changes; until
 * then previewRect is empty and both shapes collapse to a point at the origin.
 */
package com.syvinia.craiinforma;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Mirino disegnato sopra l'anteprima della fotocamera: una cornice e una linea rossa orizzontale
 * al centro dell'area di anteprima. Il resto è trasparente.
 */
public class AimView extends View {

	/**
	 * Filled with set, so the caller keeps ownership of the Rect it passes in.
	 */
	private Rect previewRect = new Rect();
	private Paint paintCornice = new Paint();
	private Paint paintLinea = new Paint();

	public AimView(Context context) {
		super(context);
		paintCornice.setColor(Color.WHITE);
		paintCornice.setStyle(Paint.Style.STROKE);
		paintCornice.setStrokeWidth(4);
		paintLinea.setColor(Color.RED);
		paintLinea.setStrokeWidth(3);
	}

	public void SetPreviewRect(Rect rect) {
		previewRect.set(rect);
		// invalidate schedules onDraw so the overlay follows the new rectangle.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Cornice al centro dell'anteprima: 80% della larghezza, 40% dell'altezza
		int w = previewRect.width();
		int h = previewRect.height();
		// Example: a preview of (0,0,1000,500) gives left 100, right 900, top 150, bottom 350,
		// with the line at y 250; integer division truncates odd sizes.
		int left = previewRect.left + w / 10;
		int right = previewRect.right - w / 10;
		int top = previewRect.top + h * 3 / 10;
		int bottom = previewRect.bottom - h * 3 / 10;
		canvas.drawRect(left, top, right, bottom, paintCornice);
		int y = previewRect.centerY();
		canvas.drawLine(left, y, right, y, paintLinea);
	}
}
