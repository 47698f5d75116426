/*
 * A text view in the scan screen's layout through which Inigma shows its status messages by
 * calling SetText.
 */
package com.syvinia.craiinforma;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Riga di stato della schermata di scansione (layout inigma): mostra i messaggi di Inigma.
 */
public class AppView extends TextView {

	public AppView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// "" cancella il messaggio
	public void SetText(String text) {
		setText(text);
	}
}
