/*
 * Shows the prize catalogue covers as swipeable pages in a ViewPager that is built in code and
 * added to pager_container. Each page is inflated from catalogo_copertina and filled by position
 * from the two parallel arrays. Tapping any page opens CatalogoPremi.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Copertine dei cataloghi premi, una per pagina. Un tocco su una copertina apre CatalogoPremi.
 */
public class Cataloghi extends Activity {

	/**
	 * Parallel arrays: index i of copertine pairs with index i of descrizioni, and getCount uses
	 * the length of copertine, so descrizioni needs at least as many entries.
	 */
	private static final int[] copertine = { R.drawable.catalogo_margherita_copertina, R.drawable.catalogo_tavoladautore_copertina };
	private static final String[] descrizioni = { "Catalogo Margherita", "Catalogo Tavola d'autore" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cataloghi);

		ViewPager pager = new ViewPager(this);
		((FrameLayout) findViewById(R.id.pager_container)).addView(pager);
		pager.setAdapter(new android.support.v4.view.PagerAdapter() {
			@Override
			public int getCount() {
				return copertine.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View copertina = getLayoutInflater().inflate(R.layout.catalogo_copertina, container, false);
				((ImageView) copertina.findViewById(R.id.imvCatalogoCopertina)).setImageResource(copertine[position]);
				((TextView) copertina.findViewById(R.id.txtCatalogoDescrizione)).setText(descrizioni[position]);
				copertina.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The intent carries no extra, so every cover opens the same CatalogoPremi
						// screen whatever its position.
						startActivity(new Intent(Cataloghi.this, CatalogoPremi.class));
					}
				});
				// The adapter must add the page to the container itself; the view it returns is
				// also the key that isViewFromObject matches and destroyItem removes.
				container.addView(copertina);
				return copertina;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
	}
}
