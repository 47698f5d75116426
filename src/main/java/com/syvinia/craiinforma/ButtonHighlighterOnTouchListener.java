package com.syvinia.craiinforma;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class ButtonHighlighterOnTouchListener implements View.OnTouchListener{
	
	//this is the image button object you want to highlight
	final ImageButton	iButton;

	//you need this constructor to initialize your imageButton object
	public ButtonHighlighterOnTouchListener( ImageButton iButton ) 
	{
	    this.iButton = iButton;
	}

	//this method will be called once your image is touched
	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
	    if ( event.getAction() == MotionEvent.ACTION_DOWN ) 
	    {
	    	// A semi-transparent white overlay while the button is pressed; alpha 0 on release or
	    	// cancel removes it.
	    	iButton.setColorFilter(Color.argb(155, 255, 255, 255));
	    } 
	    else if (	( event.getAction() == MotionEvent.ACTION_UP ) || 
	    			( event.getAction() == MotionEvent.ACTION_CANCEL )	) 
	    {
	    	iButton.setColorFilter(Color.argb(0, 255, 255, 255));
	    }

	    // Returning false leaves the event unconsumed, so the button's own click handling still
	    // runs.
	    return false;
	}
}
