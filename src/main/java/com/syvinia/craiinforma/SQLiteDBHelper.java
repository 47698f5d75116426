/*
 * Creates and versions the app's local SQLite file. onCreate builds the full version-2 schema,
 * onUpgrade adds only the version-2 tables to a version-1 file, and onOpen records in
 * App.bNuovaVersione whether the file is at the current version. The constructor opens the
 * database at once, so all these callbacks have run before it returns. close is overridden to do
 * nothing, which keeps a single connection open for the whole app.
 */
package com.syvinia.craiinforma;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database JADB.db condiviso da tutta l'app (App.myDB). Le tabelle listeSpesaProdotti, puntifedelta
 * e marchi le crea il codice che le usa.
 */
public class SQLiteDBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "JADB.db";
	// Versione 2: nuova versione del DB, con vini, produttorivini e cedi
	public static final int DATABASE_VERSION = 2;

	public SQLiteDBHelper(Context context) {
		// A null CursorFactory makes queries use the default cursor.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Apro subito il DB: App.updateMenu legge bNuovaVersione subito dopo il costruttore
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// One bookkeeping row per data kind, each starting at 1970-01-01 with valore left NULL;
		// the tests move the 'prod' date forward to get a partial product update.
		db.execSQL("CREATE TABLE lastupdateinfo (tipo TEXT, valore TEXT, data TEXT);");
		db.execSQL("INSERT INTO lastupdateinfo(tipo, data) VALUES ('pdv', '1970-01-01');");
		db.execSQL("INSERT INTO lastupdateinfo(tipo, data) VALUES ('prod', '1970-01-01');");
		db.execSQL("INSERT INTO lastupdateinfo(tipo, data) VALUES ('premi', '1970-01-01');");
		db.execSQL("CREATE TABLE puntivendita (_id INTEGER PRIMARY KEY, id INTEGER, ragione_sociale TEXT, indirizzo TEXT, " +
				"citta TEXT, cap TEXT, provincia TEXT, regione TEXT, telefono TEXT, fax TEXT, email TEXT, link_volantino TEXT, " +
				"latitudine INTEGER, longitudine INTEGER);");
		db.execSQL("CREATE TABLE puntivenditadett (idpdv INTEGER, datlastupd TEXT, lun TEXT, mar TEXT, mer TEXT, gio TEXT, " +
				"ven TEXT, sab TEXT, dom TEXT, bancomat INTEGER, carta_credito INTEGER, parcheggio INTEGER, buoni_pasto INTEGER, " +
				"consegna_domicilio INTEGER, e_commerce INTEGER, sviluppo_foto INTEGER, toteminf INTEGER, pescheria INTEGER, " +
				"macelleria INTEGER, ortofrutta INTEGER, pane_fresco INTEGER, salumi_formaggi INTEGER, gastronomia_servita INTEGER, " +
				"edicola INTEGER, giocattoli INTEGER, tabacchi INTEGER, casalinghi INTEGER, ecopoint INTEGER);");
		db.execSQL("CREATE TABLE prodotti (_id INTEGER PRIMARY KEY, P2 INTEGER, P3 TEXT, P4 TEXT, P5 TEXT, P6 TEXT, P7 TEXT, " +
				"P8 INTEGER, P9 INTEGER);");
		db.execSQL("CREATE TABLE allergeni (A2 INTEGER, A3 TEXT);");
		db.execSQL("CREATE TABLE profili (U2 INTEGER, U3 TEXT, U4 INTEGER, U5 TEXT, U6 TEXT);");
		db.execSQL("CREATE TABLE prodprof (R2 INTEGER, R3 TEXT);");
		db.execSQL("CREATE TABLE sistema (S2 TEXT, S3 TEXT, S4 TEXT, S5 TEXT);");
		db.execSQL("CREATE TABLE carrello (C2 TEXT, C3 TEXT, C4 INTEGER, C5 TEXT);");
		db.execSQL("CREATE TABLE premi (_id INTEGER PRIMARY KEY, id INTEGER, nome TEXT, immagine TEXT, descrizione_breve TEXT, " +
				"descrizione_estesa TEXT, punti INTEGER, punti_con_euro INTEGER, euro TEXT, fornitore TEXT, url TEXT, " +
				"categoria_id INTEGER, categoria TEXT);");
		// A fresh install runs the same helper as an upgrade, so both paths end with identical
		// version-2 tables and the same extra lastupdateinfo rows.
		creaTabelleNuovaVersione(db);
	}

	/**
	 * Each step is guarded by the version it starts from, so a file at any older version receives
	 * every step it lacks.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dalla versione 1 alla 2 si aggiungono solo le tabelle nuove
		if (oldVersion < 2)
			creaTabelleNuovaVersione(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// After onCreate or onUpgrade the file reports DATABASE_VERSION, so the flag is true once
		// opening has succeeded.
		App.bNuovaVersione = (db.getVersion() == DATABASE_VERSION);
	}

	// No-op: UpdateTask chiude dal suo thread mentre le schermate (e le sue stesse transazioni) usano
	// ancora il DB e le chiamate get/close non sono accoppiate, quindi resta aperta una sola connessione.
	@Override
	public synchronized void close() {
	}

	/**
	 * Uses plain CREATE TABLE without IF NOT EXISTS, so it must run only once per file; a second
	 * run fails on the existing vini table.
	 */
	private void creaTabelleNuovaVersione(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE vini (ean TEXT, denominazione TEXT, zona TEXT, uvaggio TEXT, caratteristiche TEXT, " +
				"abbinamento TEXT, temperatura TEXT, colore TEXT, idproduttore INTEGER);");
		db.execSQL("CREATE TABLE produttorivini (id INTEGER, ragione_sociale TEXT, indirizzo TEXT, citta TEXT, cap TEXT, " +
				"provincia TEXT, regione TEXT, telefono TEXT, fax TEXT, email TEXT, sito_internet TEXT);");
		db.execSQL("CREATE TABLE cedi (id TEXT, ragione_sociale TEXT, regione TEXT, provincia_estesa TEXT, provincia_sigla TEXT, " +
				"vini INTEGER, ricette INTEGER, carne INTEGER, viaggi INTEGER, lista_spesa_integrata INTEGER);");
		db.execSQL("INSERT INTO lastupdateinfo(tipo, data) VALUES ('vini', '1970-01-01');");
		db.execSQL("INSERT INTO lastupdateinfo(tipo, data) VALUES ('produttorivini', '1970-01-01');");
		db.execSQL("INSERT INTO lastupdateinfo(tipo, data) VALUES ('cedi', '1970-01-01');");
	}
}
