package com.syvinia.craiinforma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class TextViewCrai extends TextView {
	private static final String TAG = "TextView";

	/**
	 * This constructor applies no custom font, so the default typeface stays.
	 */
	public TextViewCrai(Context context) {
		super(context);
	}

	public TextViewCrai(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public TextViewCrai(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	/**
	 * Set custom font
	 * @param ctx context
	 * @param attrs view attributes
	 */
	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.TextViewCrai);
		// A null or empty value falls back to the regular font.
		String customFont = typedArray.getString(R.styleable.TextViewCrai_customFont);

		if(customFont!=null && !customFont.isEmpty()){
			setCustomFont(ctx, customFont);
		}
		else{
			setCustomFont(ctx, "");
		}

		// Required after obtainStyledAttributes.
		typedArray.recycle();
	}

	/**
	 * Set font from assets, default font if asset is empty
	 * @param ctx context
	 * @param asset font asset path
	 * @return true if the font was set
	 */
	public boolean setCustomFont(Context ctx, String asset) {
		// If loading fails, the typeface stays unchanged and false is returned.
		Typeface tf = null;

		try {
			// An empty path means fonts/CRAI_regular.ttf.
			if(asset.isEmpty()){
				tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/CRAI_regular.ttf");
			}
			else{
				tf = Typeface.createFromAsset(ctx.getAssets(), asset);
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not get typeface: " + e.getMessage());
			return false;
		}

		setTypeface(tf);

		return true;
	}
}
