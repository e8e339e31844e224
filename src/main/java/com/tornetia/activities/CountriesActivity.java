/*
 * Loads the countries from the prefs' phone codes table into a list whose adapter filter narrows
 * the rows as text is typed. The activity ends on a tap, handing the chosen row's two code fields
 * back to the screen that started it.
 */
package com.tornetia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.tornetia.PhoneCodes2;
import com.tornetia.R;
import com.tornetia.adapters.CountriesAdapter;

import org.json.JSONArray;

/**
 * Lists the countries of the phone codes table, filtered by the typed name. A tap returns the
 * country's phone code as "countryCode" and its letter code as "code" (ThisMobileActivity).
 */
public class CountriesActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

	private CountriesAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countries);

		JSONArray countries = getPrefs().getCodes2().getCountries();
		adapter = new CountriesAdapter(this, countries);
		adapter.setCountries(countries);

		ListView list = (ListView) findViewById(R.id.countries_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		EditText filter = (EditText) findViewById(R.id.countries_filter);
		filter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit passes the whole current text to the adapter's filter, so only this
				// callback of the watcher does any work.
				adapter.getFilter().filter(s.toString());
			}
		});

		helper.updateActivityTitle(R.string.countries_title);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position counts rows as the filtered list currently shows them, so the item comes
		// from the adapter and not from the full countries array.
		JSONArray country = adapter.getItem(position);
		Intent data = new Intent();
		data.putExtra("countryCode", country.optString(PhoneCodes2.CountryPhoneCodeIdx));
		data.putExtra("code", country.optString(PhoneCodes2.CountryCodeIdx));
		// The result is set before finish so the caller receives it in onActivityResult.
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
