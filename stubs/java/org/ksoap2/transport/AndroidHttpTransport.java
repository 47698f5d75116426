// Stand-in for ksoap2-android's org.ksoap2.transport.AndroidHttpTransport: posts a SOAP 1.1
// envelope over HttpURLConnection (http or https) and reads the reply into it.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dalvik.system.BlockGuard;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

/**
 * Posts the envelope's UTF-8 XML as a fixed-length body with a quoted SOAPAction header, and
 * parses any reply below status 400 into the envelope. Each call opens its own connection and
 * disconnects it before returning.
 */
public class AndroidHttpTransport {

	private final String url;

	public AndroidHttpTransport(String url) {
		this.url = url;
	}

	/**
	 * Throws SoapFault (an IOException carrying the faultstring) on a SOAP Fault, and a plain
	 * IOException on an HTTP error status without a fault.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		// as Android's sockets do: a thread whose StrictMode policy forbids network I/O (the UI thread
		// of an app that targets API 11 or later) gets NetworkOnMainThreadException
		BlockGuard.getThreadPolicy().onNetwork();
		byte[] richiesta = envelope.toXml().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			conn.setFixedLengthStreamingMode(richiesta.length);
			OutputStream out = conn.getOutputStream();
			out.write(richiesta);
			out.close();

			int status = conn.getResponseCode();
			if (status < 400) {
				InputStream in = conn.getInputStream();
				try {
					envelope.parse(in);
				} finally {
					in.close();
				}
				return;
			}
			// An error status: a .NET service sends its soap:Fault with HTTP 500.
			InputStream err = conn.getErrorStream();
			if (err != null) {
				try {
					envelope.parse(err);
				} catch (SoapFault e) {
					throw e;
				} catch (IOException e) {
					// not an envelope: reported as the HTTP error below
				} finally {
					err.close();
				}
			}
			throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
		} finally {
			conn.disconnect();
		}
	}
}
