/*
 * Lists countries with flag, name and dialling code under letter headers, and filters them by name
 * prefix. setCountries builds a full list in which each entry also records the first letter of the
 * entry before it. getView compares that letter with the entry's own name to decide whether to
 * show a header. The filter narrows the full list into the displayed one on a worker thread and
 * publishes it on the UI thread, and until setCountries is called the displayed list is empty.
 */
package com.tornetia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornetia.R;
import com.tornetia.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each country is a JSONArray of code, phone code and name. setCountries appends the previous
 * entry's first letter, which is read at PrevItemFirstLetterIdx, so input arrays are expected to
 * hold four entries.
 */
public class CountriesAdapter extends BaseAdapter implements Filterable {
	private static final String TAG = "CountriesAdapter";

	// country array indexes
	private static final int CountryCodeIdx = 0; // country code
	private static final int CountryPhoneCodeIdx = 1;
	private static final int CountryNameIdx = 2;
	// additional indexes
	private static final int PrevItemFirstLetterIdx = 4;

	private Context mContext;
	private LayoutInflater mInflater;
	private JSONArray countries;
	private JSONArray allCountries;

	public CountriesAdapter(Context ctx, JSONArray list) {
		mContext = ctx;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return countries != null ? countries.length() : 0;
	}

	@Override
	public long getItemId(int pos) {
		return 0L;
	}

	@Override
	public JSONArray getItem(int pos) {
		try {
			// An index outside the array throws JSONException, which is logged and gives null, and
			// getView then returns the row without binding it.
			return countries != null ? (JSONArray) countries.get(pos) : null;
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		if (convertView == null) {
			view = mInflater.inflate(R.layout.country_item, parent, false);
		} else {
			view = convertView;
		}

		final JSONArray country = getItem(position);
		if (country != null) {
			final String name = country.optString(CountryNameIdx);
			final String code = "+" + country.optString(CountryPhoneCodeIdx);
			final String prevItemFirstLetter = country
					.optString(PrevItemFirstLetterIdx);
			// Flag drawables are named x_ plus the country code, lowercased with Locale.US so the
			// resource name does not change with the device language; a missing drawable gives id
			// 0 and a transparent image.
			final String flagRes = "x_" + country.optString(CountryCodeIdx);

			final RelativeLayout letterSection = (RelativeLayout) view
					.findViewById(R.id.letter_section);
			final TextView letter = (TextView) view.findViewById(R.id.letter);
			final TextView countryName = (TextView) view
					.findViewById(R.id.country_name);
			final TextView countryCode = (TextView) view
					.findViewById(R.id.country_code);
			final ImageView flag = (ImageView) view.findViewById(R.id.flag);

			// get the drawable id for the flag
			int resID = mContext.getResources().getIdentifier(
					flagRes.toLowerCase(Locale.US), "drawable",
					mContext.getPackageName());
			if (resID != 0)
				flag.setImageResource(resID);
			else
				flag.setImageResource(android.R.color.transparent);

			// check if first letter has changed, if so display the curr letter
			if (!name.startsWith(prevItemFirstLetter)) {
				// Example: Algeria after Albania carries A and hides the header, while Bahamas
				// after Azerbaijan carries A and shows a B header; the first entry carries a dash,
				// so it gets a header.
				letterSection.setVisibility(View.VISIBLE);
				letter.setText(name.substring(0, 1));
			} else {
				letterSection.setVisibility(View.GONE);
			}
			countryName.setText(name);
			countryCode.setText(code);

			TextView countryCodeTv = (TextView) view.findViewById(R.id.code);
			countryCodeTv.setText(country.optString(CountryCodeIdx));
		}
		return view;
	}

	/**
	 * Go through countries and dynamically add missing value (first letter)
	 * 
	 * @param countries
	 *            countries list
	 */
	public void setCountries(JSONArray countries) {
		// Each entry is rebuilt from its string form, so the letter is appended to a copy and the
		// caller's arrays are left unchanged.
		allCountries = new JSONArray();
		JSONArray country = null;
		for (int i = 0; i < countries.length(); i++) {
			try {
				if (i == 0) {
					country = new JSONArray(countries.get(i).toString());
					country.put("-");
				} else if (i > 0) {
					// The letter comes from the previous input entry; an entry that fails with
					// JSONException is logged and left out, yet the entry after it still takes its
					// letter.
					String firstLetter = countries.getJSONArray(i - 1)
							.getString(CountryNameIdx).substring(0, 1);
					country = new JSONArray(countries.get(i).toString());
					country.put(firstLetter);
				}
				allCountries.put(country);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
		// The full list becomes the displayed list, dropping any filter applied before.
		this.countries = allCountries;
	}

	@Override
	public Filter getFilter() {
		Filter countryFilter = new Filter() {
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread with the array built in performFiltering, replacing what
				// getView reads.
				countries = (JSONArray) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				JSONArray filteredResults = getFilteredResults(constraint
						.toString());
				FilterResults results = new FilterResults();
				results.values = filteredResults;
				return results;
			}
		};

		return countryFilter;
	}

	private JSONArray getFilteredResults(String constraint) {
		JSONArray filteredArr = new JSONArray();

		try {
			// An empty constraint returns the full list itself; otherwise names match by
			// case-insensitive prefix, so ge matches Germany but not Algeria.
			if ("".equals(constraint))
				filteredArr = allCountries;
			else {
				JSONArray country;
				for (int i = 0; i < allCountries.length(); i++) {
					country = (JSONArray) allCountries.get(i);
					if (country.optString(CountryNameIdx)
							.toLowerCase(Locale.getDefault())
							.startsWith(
									constraint
											.toLowerCase(Locale.getDefault()))) {
						filteredArr.put(country);
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return filteredArr;
	}
}
