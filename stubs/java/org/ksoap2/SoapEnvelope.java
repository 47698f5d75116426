// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope: a SOAP 1.1 envelope that writes the
// request body and reads the reply body (only what the app's callers use).
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SoapEnvelope {

	public static final int VER11 = 110;

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** First element of the reply Body (the METHODResponse element), set by parse(). */
	protected Element bodyIn;

	/** Writes the content of soap:Body. */
	protected abstract void writeBody(StringBuilder sb);

	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		writeBody(sb);
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/** Reads a reply envelope; a soap:Fault is thrown as a SoapFault. */
	public void parse(InputStream in) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler()); // errors are thrown, not printed
			doc = b.parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		bodyIn = null;
		Node body = doc.getElementsByTagNameNS(ENV, "Body").item(0);
		Element first = body == null ? null : firstElement(body);
		if (first != null && ENV.equals(first.getNamespaceURI()) && "Fault".equals(first.getLocalName())) {
			Node fs = first.getElementsByTagName("faultstring").item(0);
			// Thrown from parse here. ksoap2's serialization envelope keeps a fault in bodyIn and
			// throws it from getResponse.
			throw new SoapFault(fs == null ? "" : fs.getTextContent());
		}
		bodyIn = first;
	}

	protected static Element firstElement(Node n) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				return (Element) c;
		return null;
	}
}
