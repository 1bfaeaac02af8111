/*
 * Lists countries by name for a fast-scroll view. The constructor always places the United States
 * entry first, and addItem refuses it afterwards, so it appears once. Fast scrolling is turned on
 * but alphabet jumping is not: letters come from country names, while the alpha index and top
 * offset are fixed at 0.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.ArrayListBaseAdapter;
import com.motorola.cmp.common.model.Country;
import com.motorola.cmp.views.FastScrollView;

public class CountryAdapter extends ArrayListBaseAdapter<Country> implements
		FastScrollView.FastScrollableAdapter {

	private static class ViewHolder {
		public final TextView country;

		public ViewHolder(TextView e) {
			country = e;
		}
	}

	public CountryAdapter(Context ctx, Handler uiHandler) {
		super(ctx, uiHandler);

		// Added through super.addItem because this class's own addItem drops any country with code
		// "US".
		String US = "US";
		String imageUrlSmall = "http://flags.example/wiki/images/wImages/community-flags/countries/united-states.jpg";
		Country usCountry = new Country(US, "United States", imageUrlSmall);
		super.addItem(usCountry);
	}

	// the US entry is added once in the constructor, so skip it here
	@Override
	public void addItem(Country c) {
		if(!c.countryCode.equals("US")){
			super.addItem(c);
		}
	}

	@Override
	public boolean useFastScroller() {
		return true;
	}

	@Override
	public char getFirstLetter(int pos) {
		// Position 0 is the United States entry, which sits first rather than in name order, so it
		// reports 'A' instead of its own initial.
		if (pos == 0) {
			return 'A';
		}

		Country c = mArray.get(pos);
		if (c != null) {
			return c.name.charAt(0);
		}

		return 'A';
	}

	@Override
	public int getAlphaIndex(char ltr) {
		return 0;
	}

	@Override
	public int getTopOffset() {
		return 0;
	}

	@Override
	public boolean supportsAlphaJumping() {
		return false;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A recycled row already carries its holder in its tag; only a freshly inflated row builds
		// a new one.
		LinearLayout ll = (LinearLayout) v;
		ViewHolder holder = null;

		if (ll == null) {
			ll = (LinearLayout) mInflater.inflate(R.layout.country_row, parent,
					false);
			holder = new ViewHolder((TextView) ll.findViewById(R.id.country));
			ll.setTag(holder);
		}

		if (holder == null) {
			holder = (ViewHolder) ll.getTag();
		}

		Country c = mArray.get(position);
		holder.country.setText(c.name);

		return ll;
	}
	
	public Country[] getDataArray() {
		// Copies the current entries, US entry first, into a new array in list order.
		Country[] r = mArray.toArray(new Country[mArray.size()]);

		return r;
	}
}
