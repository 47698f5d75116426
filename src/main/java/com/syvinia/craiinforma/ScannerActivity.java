/*
 * Provides the scanner base activity with this app's layout, preview and viewfinder views, and
 * beep sound resources.
 */
package com.syvinia.craiinforma;

import com.biggu.barcodescanner.client.android.CaptureActivity;

public class ScannerActivity extends CaptureActivity{

	@Override
	public int get_R_id_preview_view() {
		return R.id.preview_view;
	}

	@Override
	public int get_R_id_viewfinder_view() {
		return R.id.viewfinder_view;
	}

	@Override
	public int get_R_layout_scanner() {
		return R.layout.scanner;
	}

	@Override
	public int get_R_raw_beep() {
		return R.raw.beep;
	}

}
