/*
 * Holds one card's owner name and number as strings, both starting empty, through plain getters
 * and setters.
 */
package com.syvinia.craiinforma;

public class Tessera {
	private String sNomeProprietario = "";
	private String sNumero = "";
	public String getsNomeProprietario() {
		return sNomeProprietario;
	}
	public void setsNomeProprietario(String sNomeProprietario) {
		this.sNomeProprietario = sNomeProprietario;
	}
	public String getsNumero() {
		return sNumero;
	}
	public void setsNumero(String sNumero) {
		this.sNumero = sNumero;
	}



}
