/*
 * Lists up to five stored profiles, each with a name, its allergens and its ingredients. onCreate
 * walks the rows of the "profili" table, fills the numbered views for profiles 1 to 5, and stops
 * once the cursor reaches the last row. The allergen column holds a decimal number;
 * binario_allergeni turns its set bits into names from the "allergeni" table, with one query per
 * set bit. After the cursor and App.myDB are closed, profileVisibility hides the row and separator
 * of any profile whose name view reads "Non Presente".
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TableRow;
import android.widget.TextView;

public class Profili extends Activity {
	private static final String DATABASE_NAME = "JADB.db";

	/**
	 * Set to 1 once the cursor sits on the last row; every following profile block is then
	 * skipped.
	 */
	Integer fine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profili);

		TextView tvnnomeprof1 = (TextView) findViewById(R.id.txtnomeprof1);
		TextView tvnnomeprof2 = (TextView) findViewById(R.id.txtnomeprof2);
		TextView tvnnomeprof3 = (TextView) findViewById(R.id.txtnomeprof3);
		TextView tvnnomeprof4 = (TextView) findViewById(R.id.txtnomeprof4);
		TextView tvnnomeprof5 = (TextView) findViewById(R.id.txtnomeprof5);

		TableRow tbrProfilo1 = (TableRow) findViewById(R.id.tbrProfilo1);
		TableRow tbrProfilo2 = (TableRow) findViewById(R.id.tbrProfilo2);
		TableRow tbrProfilo3 = (TableRow) findViewById(R.id.tbrProfilo3);
		TableRow tbrProfilo4 = (TableRow) findViewById(R.id.tbrProfilo4);
		TableRow tbrProfilo5 = (TableRow) findViewById(R.id.tbrProfilo5);

		View vProfilo1 = findViewById(R.id.vProfilo1);
		View vProfilo2 = findViewById(R.id.vProfilo2);
		View vProfilo3 = findViewById(R.id.vProfilo3);
		View vProfilo4 = findViewById(R.id.vProfilo4);
		View vProfilo5 = findViewById(R.id.vProfilo5);

		fine = 0;

		// Opens, creating it if missing, the private database file JADB.db and closes it at once;
		// the queries themselves go through App.myDB.
		openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null).close();

		// Profilo1
		String[] resultColumnsProfili = new String[] { "U3", "U4", "U5" };
        // No filter or ordering, so profiles appear in whatever order SQLite returns the rows.
        Cursor allRowsProfili = App.myDB.getReadableDatabase().query("profili", resultColumnsProfili, null, null, null, null, null, null);
		// The result of moveToFirst is not checked, so the table must hold at least one row for
		// the reads below.
		allRowsProfili.moveToFirst();

		Integer nome_profilo1 = allRowsProfili.getColumnIndex("U3");
		tvnnomeprof1.setText(" " + allRowsProfili.getString(nome_profilo1));

		Integer allergeni_profilo1 = allRowsProfili.getColumnIndex("U4");
		TextView tvnallergeniprof1 = (TextView) findViewById(R.id.txtallergeni1);
		String allergenidecim1 = (allRowsProfili.getString(allergeni_profilo1));// stringa decimale degli allergeni
		// The column is parsed as a decimal int and rewritten in binary, so 5 becomes "101". A
		// non-numeric or NULL value makes parseInt throw.
		String allergenibin1 = Integer.toBinaryString(Integer.parseInt(allergenidecim1));	

		Spannable spStr = new SpannableString(" ALLERGENI: " + binario_allergeni(allergenibin1));
		// Index 0 is the leading space, so the span from 1 to 11 (end exclusive) colours exactly
		// "ALLERGENI:".
		spStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 1,
				11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvnallergeniprof1.setText(spStr);


		Integer ingredienti_profilo1 = allRowsProfili.getColumnIndex("U5");
		TextView tvningredientiprof1 = (TextView) findViewById(R.id.txtingredienti1);
		Spannable spStr1 = new SpannableString(" INGREDIENTI: "
				+ allRowsProfili.getString(ingredienti_profilo1) + "\n");
		// Here the span from 1 to 13 covers "INGREDIENTI:", the twelve characters after the
		// leading space.
		spStr1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 1,
				13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvningredientiprof1.setText(spStr1);

		// With a single row, fine becomes 1 here and profiles 2 to 5 keep their layout text.
		if (allRowsProfili.isLast()) {
			fine = 1;
		}

		// Profilo2
		if (fine == 0) {
			// Each later block repeats profile 1's steps on the next row and writes into its own
			// numbered views.
			allRowsProfili.moveToNext();

			Integer nome_profilo2 = allRowsProfili.getColumnIndex("U3");
			tvnnomeprof2.setText(" " + allRowsProfili.getString(nome_profilo2));

			Integer allergeni_profilo2 = allRowsProfili.getColumnIndex("U4");
			TextView tvnallergeniprof2 = (TextView) findViewById(R.id.txtallergeni2);

			String allergenibin2 = Integer.toBinaryString(Integer.parseInt(allRowsProfili.getString(allergeni_profilo2)));

			Spannable spStr2 = new SpannableString(" ALLERGENI: " + binario_allergeni(allergenibin2));
			spStr2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 1,
					11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvnallergeniprof2.setText(spStr2);

			Integer ingredienti_profilo2 = allRowsProfili.getColumnIndex("U5");
			TextView tvningredientiprof2 = (TextView) findViewById(R.id.txtingredienti2);
			Spannable spStr3 = new SpannableString(" INGREDIENTI: "
					+ allRowsProfili.getString(ingredienti_profilo2) + "\n");
			spStr3.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.red)), 1, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvningredientiprof2.setText(spStr3);
		}

		// Checked again after every block, so with three rows the blocks for profiles 2 and 3 run
		// while 4 and 5 are skipped.
		if (allRowsProfili.isLast()) {
			fine = 1;
		}

		// Profilo3
		if (fine == 0) {
			allRowsProfili.moveToNext();

			Integer nome_profilo3 = allRowsProfili.getColumnIndex("U3");
			tvnnomeprof3.setText(" " + allRowsProfili.getString(nome_profilo3));

			Integer allergeni_profilo3 = allRowsProfili.getColumnIndex("U4");
			TextView tvnallergeniprof3 = (TextView) findViewById(R.id.txtallergeni3);
			String allergenibin3 = Integer.toBinaryString(Integer.parseInt(allRowsProfili.getString(allergeni_profilo3)));

			Spannable spStr2 = new SpannableString(" ALLERGENI: " + binario_allergeni(allergenibin3));
			spStr2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 1,
					11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvnallergeniprof3.setText(spStr2);

			Integer ingredienti_profilo3 = allRowsProfili.getColumnIndex("U5");
			TextView tvningredientiprof3 = (TextView) findViewById(R.id.txtingredienti3);
			Spannable spStr3 = new SpannableString(" INGREDIENTI: "
					+ allRowsProfili.getString(ingredienti_profilo3) + "\n");
			spStr3.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.red)), 1, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvningredientiprof3.setText(spStr3);
		}

		if (allRowsProfili.isLast()) {
			fine = 1;
		}

		// Profilo4
		if (fine == 0) {
			allRowsProfili.moveToNext();

			Integer nome_profilo4 = allRowsProfili.getColumnIndex("U3");
			tvnnomeprof4.setText(" " + allRowsProfili.getString(nome_profilo4));

			Integer allergeni_profilo4 = allRowsProfili.getColumnIndex("U4");
			TextView tvnallergeniprof4 = (TextView) findViewById(R.id.txtallergeni4);
			String allergenibin4 = Integer.toBinaryString(Integer.parseInt(allRowsProfili.getString(allergeni_profilo4)));

			Spannable spStr2 = new SpannableString(" ALLERGENI: " + binario_allergeni(allergenibin4));
			spStr2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 1,
					11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvnallergeniprof4.setText(spStr2);

			Integer ingredienti_profilo4 = allRowsProfili.getColumnIndex("U5");
			TextView tvningredientiprof4 = (TextView) findViewById(R.id.txtingredienti4);
			Spannable spStr3 = new SpannableString(" INGREDIENTI: "
					+ allRowsProfili.getString(ingredienti_profilo4) + "\n");
			spStr3.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.red)), 1, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvningredientiprof4.setText(spStr3);
		}

		if (allRowsProfili.isLast()) {
			fine = 1;
		}

		// Profilo5
		if (fine == 0) {
			allRowsProfili.moveToNext();

			Integer nome_profilo5 = allRowsProfili.getColumnIndex("U3");
			tvnnomeprof5.setText(" " + allRowsProfili.getString(nome_profilo5));

			Integer allergeni_profilo5 = allRowsProfili.getColumnIndex("U4");
			TextView tvnallergeniprof5 = (TextView) findViewById(R.id.txtallergeni5);
			String allergenibin5 = Integer.toBinaryString(Integer.parseInt(allRowsProfili.getString(allergeni_profilo5)));

			Spannable spStr2 = new SpannableString(" ALLERGENI: " + binario_allergeni(allergenibin5));
			spStr2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 1,
					11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvnallergeniprof5.setText(spStr2);

			Integer ingredienti_profilo5 = allRowsProfili.getColumnIndex("U5");
			TextView tvningredientiprof5 = (TextView) findViewById(R.id.txtingredienti5);
			Spannable spStr3 = new SpannableString(" INGREDIENTI: "
					+ allRowsProfili.getString(ingredienti_profilo5) + "\n");
			spStr3.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.red)), 1, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvningredientiprof5.setText(spStr3);


		}

		// Rows past the fifth are never read.
		allRowsProfili.close();
		App.myDB.close();

		// Runs after all the blocks, so it sees both the filled names and the views left
		// untouched.
		profileVisibility(tvnnomeprof1, tbrProfilo1, vProfilo1);
		profileVisibility(tvnnomeprof2, tbrProfilo2, vProfilo2);
		profileVisibility(tvnnomeprof3, tbrProfilo3, vProfilo3);
		profileVisibility(tvnnomeprof4, tbrProfilo4, vProfilo4);
		profileVisibility(tvnnomeprof5, tbrProfilo5, vProfilo5);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 2, 0, "About")
				.setIcon(R.drawable.about)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								Intent intent = new Intent(Profili.this,
										Info.class);
								startActivity(intent);
								// Returning false leaves the click unconsumed, so it also reaches
								// the usual menu handling after Info is started.
								return false;
							}
						});

		return true;
	}
    
	/**
	 * Returns the characters from initIndex up to, but not including, endIndex.
	 */
	private String getSubstring(CharSequence s, int initIndex, int endIndex){
		return s.subSequence(initIndex, endIndex).toString();
	}
	
	// Ogni bit a 1 (dal meno significativo) indica l'allergene con A2 uguale alla sua posizione
	private String binario_allergeni(CharSequence nbin) {

		String result = "";

        int i;

        // i counts from the right, so i = 1 reads the last character (the lowest bit) and looks up
        // allergen id i - 1. For "101", ids 0 and 2 are queried and each name found is appended
        // followed by "; ".
        for (i = 1; i < nbin.length() + 1; i++) {
        	String bit = getSubstring(nbin, nbin.length() - i, nbin.length() - i + 1);

                if (bit.equals("1")) {
                    openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null).close();
                    String[] resultColumns = new String[] { "A2", "A3" };
                    Integer num = i-1;
                    Cursor allRowsAllergeni = App.myDB.getReadableDatabase().query("allergeni", resultColumns, "A2=" + num.toString(), null, null, null, null, null);

                    // A name is appended only when exactly one row has that A2 value; zero or
                    // several matches add nothing.
                    Integer cindexAll = allRowsAllergeni.getCount();
					if (cindexAll == 1) {
                       allRowsAllergeni.moveToFirst();
                       // Column index 1 is A3, the second of the requested columns.
                       result = result + allRowsAllergeni.getString(1) + "; ";
					}
					allRowsAllergeni.close();
                }
        }
        // Empty when no bit is set, so a stored 0 shows only the label.
        return result;
 }
	
	private void profileVisibility(TextView txt, TableRow tbr, View v) {
		// The comparison is exact and case-sensitive; any other text leaves the row and separator
		// visible.
		if (txt.getText().equals("Non Presente")) {
			tbr.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
		} else {
			tbr.setVisibility(View.VISIBLE);
			v.setVisibility(View.VISIBLE);
		}

	}

}
