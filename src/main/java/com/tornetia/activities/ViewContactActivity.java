package com.tornetia.activities;

import android.os.Bundle;

import com.tornetia.R;
import com.tornetia.fragments.ViewContactFragment;

/**
 * Hosts ViewContactFragment, which reads the contact id from this activity's intent
 * (App.showViewVContact) and binds the credit bar of this activity's layout.
 */
public class ViewContactActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_contact);

		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, newFragment()).commit();
		}
	}

	protected ViewContactFragment newFragment() {
		return new ViewContactFragment();
	}
}
