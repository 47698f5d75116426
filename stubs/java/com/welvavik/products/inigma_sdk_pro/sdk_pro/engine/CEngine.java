// Stand-in for the SDK's decoding and licensing engine, a proprietary decoder that cannot be had.
// Decoding is done by com.google.zxing:core. The licence check stays in force: there is never a
// licence, so Start always refuses and a scan never begins.
package com.welvavik.products.inigma_sdk_pro.sdk_pro.engine;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CEngine
{
	public interface Observer
	{
		void OnDecodingResults(int type, int mode, byte [] content);
	}
	
	// engine flag bits, their zxing formats and the engine types reported for them
	// (MicroQR, 0x400, has no zxing reader)
	static final int [] FLAGS = { 0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0200, 0x0200 };
	static final BarcodeFormat [] FORMATS = { BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_8,
		BarcodeFormat.EAN_13, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.PDF_417,
		BarcodeFormat.CODABAR, BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED };
	static final int [] TYPES = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10 };
	
	static final String LICENSE_REQUEST_URL = "http://license.example/License/Request";
	
	Observer observer;
	int flags = 0;
	
	public CEngine(Activity activity, Observer observer)
	{
		this.observer = observer;
	}
	
	/**
	 * There is no key: nothing is accepted.
	 */
	public boolean SetLicense(byte [] data)
	{
		return false;
	}
	
	/**
	 * 0: no licence.
	 */
	public int CheckLicense()
	{
		return 0;
	}
	
	public String GetLicenseRequestData()
	{
		return LICENSE_REQUEST_URL;
	}
	
	public void RevokeLicense()
	{
	}
	
	/**
	 * The flags are kept for DecodeSymbol, but without a licence the engine does not start.
	 */
	public boolean Start(int flags)
	{
		this.flags = flags;
		return false;
	}
	
	public void Stop()
	{
	}
	
	public void Destroy()
	{
	}
	
	/**
	 * The 2of5 parameters (16 checksum digit, 17/18 min/max length) are not used by the zxing
	 * decoder.
	 */
	public void SetParameters(int id, int value)
	{
	}
	
	/**
	 * Decodes the luminance plane (the first w*h bytes of the NV21/NV16 frame) with the
	 * symbologies of the last Start, or all of them if none were given, and reports once: type 0
	 * with null content when nothing was found, else the engine type and the text.
	 */
	public boolean DecodeSymbol(byte [] frame, int w, int h)
	{
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		for (int i = 0; i < FLAGS.length; i++)
			if ((flags & FLAGS[i]) != 0)
				formats.add(FORMATS[i]);
		if (formats.isEmpty())
			for (int i = 0; i < FORMATS.length; i++)
				formats.add(FORMATS[i]);
		
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		
		int type = 0;
		byte [] content = null;
		try
		{
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, w, h, 0, 0, w, h, false);
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			
			for (int i = 0; i < FORMATS.length; i++)
				if (FORMATS[i] == result.getBarcodeFormat())
					type = TYPES[i];
			content = result.getText().getBytes();
		}
		catch (ReaderException e)
		{
		}
		
		observer.OnDecodingResults(type, 0, content);
		return true;
	}
}
