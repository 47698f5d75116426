// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: writes a
// SoapObject as the method element and gives back the first result as a SoapPrimitive.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

/**
 * Writes bodyOut's name/value pairs as the method element, and reads back only the text of the
 * first result.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	/** .NET style: the property elements are in the method's namespace. */
	public boolean dotNet;

	private SoapObject bodyOut;

	/**
	 * The version is ignored here; ksoap2 chooses the envelope namespaces from it.
	 */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = (SoapObject) soapObject;
	}

	/** The first child of the METHODResponse element (METHODResult); null before a reply. */
	public Object getResponse() {
		Element result = bodyIn == null ? null : firstElement(bodyIn);
		return result == null ? null : new SoapPrimitive(result.getTextContent());
	}

	@Override
	protected void writeBody(StringBuilder sb) {
		String p = dotNet ? "n0:" : "";
		sb.append("<n0:").append(bodyOut.name).append(" xmlns:n0=\"").append(escape(bodyOut.namespace)).append("\">");
		for (int i = 0; i < bodyOut.nomi.size(); i++) {
			Object v = bodyOut.valori.get(i);
			String n = bodyOut.nomi.get(i);
			sb.append('<').append(p).append(n).append('>');
			sb.append(v == null ? "" : escape(v.toString()));
			sb.append("</").append(p).append(n).append('>');
		}
		sb.append("</n0:").append(bodyOut.name).append('>');
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
