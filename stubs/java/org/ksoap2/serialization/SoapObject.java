// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject: a request (method name,
// namespace and its properties in insertion order).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	final String namespace;
	final String name;
	final List<String> nomi = new ArrayList<String>();
	final List<Object> valori = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		nomi.add(name);
		valori.add(value);
		return this;
	}
}
