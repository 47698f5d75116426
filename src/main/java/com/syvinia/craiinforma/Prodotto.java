/*
 * Holds one product's id, name, EAN code and two flags, with plain getters and setters and no
 * validation.
 */
package com.syvinia.craiinforma;

public class Prodotto {
	
	/**
	 * Defaults are 0, empty strings and false, so a freshly built instance returns no null from
	 * its getters.
	 */
	private long iIdProd = 0;
	private String sNome = "";
	private String sEan = "";;
	private boolean bNelCarrello = false;
	private boolean bSuggerimento = false;
	
	//costruttore
	public Prodotto(){}
	
	public String getsNome() {
		return sNome;
	}
	public void setsNome(String sNome) {
		this.sNome = sNome;
	}
	public boolean getbNelCarrello() {
		return bNelCarrello;
	}
	public void setbNelCarrello(boolean bNelCarrello) {
		this.bNelCarrello = bNelCarrello;
	}
	public long getiIdProd() {
		return iIdProd;
	}
	public void setiIdProd(long iIdProd) {
		this.iIdProd = iIdProd;
	}
	public String getsEan() {
		return sEan;
	}
	public void setsEan(String sEan) {
		this.sEan = sEan;
	}
	public boolean getbSuggerimento() {
		return bSuggerimento;
	}
	public void setbSuggerimento(boolean bSuggerimento) {
		this.bSuggerimento = bSuggerimento;
	}
	
	
}
