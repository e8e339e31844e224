/*
 * Shows one of two contact lists in a single RecyclerView, the phone's address book or the app's
 * own contacts table, and lets the user search it, open a contact, or pick phone contacts and
 * invite them by SMS. onCreateView builds the view and sets up the phone list once READ_CONTACTS
 * is granted, either at once or later through onRequestPermissionsResult. setListAdapter and
 * setVoxListAdapter each install an adapter with a name-prefix filter query and wire its taps to
 * onListItemClick. isVoxContactsSelected records which list is showing, so search text and the
 * bottom-sheet choice act on the matching adapter; invite mode works only on the phone adapter.
 */
package com.tornetia.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cocosw.bottomsheet.BottomSheet;
import com.tornetia.Analytics;
import com.tornetia.App;
import com.tornetia.R;
import com.tornetia.activities.BaseFragmentActivity;
import com.tornetia.activities.UserActivity;
import com.tornetia.adapters.PhoneContactsAdapter;
import com.tornetia.adapters.TornetiaContactsAdapter;
import com.tornetia.db.Contact;
import com.tornetia.helpers.ContactsHelper;
import com.tornetia.listeners.RecyclerItemClickListener;
import com.tornetia.util.Log;
import com.tornetia.util.Utils;

import java.util.List;

public class ContactsFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "ContactsFragment";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so that
     * only this request's grant leads to onContactsPermissionGranted.
     */
    private static final int READ_CONTACTS_PERM_REQUEST_CODE = 1;
    private RecyclerView mRecListView;
    private LinearLayout mInviteLayout;
	private EditText mInputSearch;
	private PhoneContactsAdapter mPhAdapter;
    private TornetiaContactsAdapter mVoxAdapter;
	/**
	 * True while the phone adapter shows checkboxes and the invite bar is visible;
	 * onInviteContacts flips it on each call.
	 */
	private boolean isInInviteMode;
  	private ContactsHelper contactHelper;
  	private Drawable mFabIcon;
    /**
     * Touch listener used only by the app-contacts list. It is kept in a field so it can be
     * removed before a new one is added or before the phone list takes over.
     */
    private RecyclerItemClickListener mItemClickListener;

  	/**
  	 * False (the default) means the phone list is showing. updateFilter reads it to decide which
  	 * adapter receives the search text.
  	 */
  	private boolean isVoxContactsSelected;
  	
  	private CheckBox mSelectAll;
  	private Button mSendSms;
    
    public static ContactsFragment newInstance() {
    	return new ContactsFragment();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_contacts, container, false);
        mRecListView = (RecyclerView) view.findViewById(R.id.listview);
		contactHelper = app.getContactsHelper();

        mRecListView.setLayoutManager(new LinearLayoutManager(getActivity()));

		mSendSms = (Button)view.findViewById(R.id.send_sms);
		mSendSms.setOnClickListener(mOnSendSmsClick);

		mInviteLayout = (LinearLayout)view.findViewById(R.id.invite_layout);		
		mSelectAll = (CheckBox)view.findViewById(R.id.select_all);
		mSelectAll.setTag(false);
		mSelectAll.setOnCheckedChangeListener(mOnSelectAllClick);
		view.findViewById(R.id.invite_layout).setOnClickListener(this);
		
		mInputSearch = (EditText)view.findViewById(R.id.inputSearch);
		mInputSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Each edit refilters with the field's whole current text, not just the changed
				// characters.
				updateFilter(text);
			}
			
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable editable) {}
		});

        // Check if the READ_CONTACTS permission has been granted
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // If not, request it before continuing.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                    READ_CONTACTS_PERM_REQUEST_CODE);
        } else {
            // If it has, move on!
            onContactsPermissionGranted();
        }

        return view;
    }

    /**
     * Apply filter to the current displayed list
     * @param filterText text to filter by
     */
    private void updateFilter(CharSequence filterText){
    	// Only the adapter of the list on screen is filtered. A null adapter is skipped, so before
    	// the phone list has been set up, for example while the permission is still pending,
    	// typing changes nothing.
    	if(!isVoxContactsSelected){
			if(mPhAdapter != null){
				mPhAdapter.getFilter().filter(filterText.toString());
			}
		}else{
			if(mVoxAdapter != null){
				mVoxAdapter.getFilter().filter(filterText.toString());
			}
		}
    }

    @Override
    protected void updateFAB() {
        if (mFabIcon == null) {
            mFabIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_people);
        }
        mFAB.setImageDrawable(mFabIcon);
        mFAB.setVisibility(View.VISIBLE);
        mFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BottomSheet.Builder(getActivity())
                        .title(R.string.contacts_bs_title)  // String resource
                        .sheet(R.menu.contacts_bs_menu)     // Menu resource
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                UserActivity activity = (UserActivity) getActivity();
                                switch (which) {
                                    case R.id.phoneContactsOption:
                                        // The flag is set before updateFilter so the current
                                        // search text goes to the phone adapter. The list is
                                        // rebuilt only when READ_CONTACTS is held. Without it, the
                                        // filter call still runs but does nothing if no phone
                                        // adapter exists.
                                        isVoxContactsSelected = false;
                                        Editable etext = mInputSearch.getText();
                                        if (ContextCompat.checkSelfPermission(getActivity(),
                                                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                            contactHelper.setupListActivity(ContactsFragment.this, etext);
                                        }
                                        updateFilter(etext);
                                        break;
                                    case R.id.tornetiaContactsOption:
                                        // Same steps for the app's own list: rebuild it with the
                                        // current search text, switch the flag, then reapply the
                                        // filter to the new adapter.
                                        etext = mInputSearch.getText();
                                        contactHelper.setupVoxListActivity(ContactsFragment.this, etext);
                                        isVoxContactsSelected = true;
                                        updateFilter(etext);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }) // show a bottom sheet
                        .show();
            }
        });
    }

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When the tab is no longer visible, the keyboard opened for the search field is hidden.
		// mInputSearch is null until the view has been created.
		if(!isVisibleToUser){
			if(mInputSearch != null){
				Utils.hideVirtualKeyboard(mInputSearch, getActivity());
			}			
		}
	}
	

    
	@Override
	public void onResume() {
		super.onResume();	
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Leaving the fragment turns off the chooser and clears the checked contacts on the phone
    	// adapter, if it exists.
    	if(mPhAdapter != null){
            mPhAdapter.setChooserEnabled(false);
            mPhAdapter.removeCheckedItemIDs();
        }
    }
    
    public void onListItemClick(int position) {
    	Analytics.logEvent("pcontact");
		// The adapter type decides which cursor is read. For the app's list, the "id" column is
		// the contact id passed to showViewVContact. For the phone list, the helper builds a
		// Contact from the row and stores it on the App, and the view is opened with the
		// INTENT_EXTRA_ITEM_ID_PHONE_CONTACT marker in place of an id.
		if(mRecListView.getAdapter() instanceof TornetiaContactsAdapter){
			Cursor cursor = ((TornetiaContactsAdapter)mRecListView.getAdapter()).getCursor();		
			// The shared cursor is moved to the tapped row before any column is read. Reads would
			// otherwise come from whatever row it was last on.
			cursor.moveToPosition(position);
			
			int _id = cursor.getInt(cursor.getColumnIndex("_id"));
			long contactId = cursor.getLong(cursor.getColumnIndex("id"));
			Log.v(TAG, "click: pos=" + position + " uniq=" + contactId + " _id=" + _id);
			getApplication().showViewVContact(getActivity(), contactId);
		}else{
			Cursor cursor = ((PhoneContactsAdapter)mRecListView.getAdapter()).getCursor();
            cursor.moveToPosition(position);
            Contact selectedContact = contactHelper.onItemSelected(this, cursor, cursor.getPosition());
            getApplication().selectedPhoneContact = selectedContact;
			getApplication().showViewVContact(getActivity(), App.INTENT_EXTRA_ITEM_ID_PHONE_CONTACT);	
		}
    }
    
    private App getApplication() {
		return (App)getActivity().getApplication();
	}
    
   /**
    * After setting the listadapter this method adds item click handlers
    * @param listAdapter {@link PhoneContactsAdapter}
    */
    public void setListAdapter(PhoneContactsAdapter listAdapter){

        listAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Keeps only address-book contacts that have a phone number and whose display name
                // starts with the typed text. For example, "Ann" becomes the argument "Ann%",
                // which matches "Anna" and "Annette". Results are sorted by display name.
                String where = "has_phone_number > 0 AND display_name LIKE ?";

                return getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, ContactsHelper.PROJECTION,
                        where, new String[]{constraint + "%"}, "display_name");
            }
        });
        mRecListView.setAdapter(listAdapter);
        mPhAdapter = listAdapter;
        // The phone adapter reports taps through its own callback, so the app-list touch listener
        // is detached. Only that callback then reaches onListItemClick.
        mRecListView.removeOnItemTouchListener(mItemClickListener);
        mPhAdapter.setItemClickCallback(new PhoneContactsAdapter.ItemClickCallback() {
            @Override
            public void onItemClicked(int pos) {
                onListItemClick(pos);
            }
        });
    }
    
    public void setVoxListAdapter(TornetiaContactsAdapter listAdapter){
		listAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Prefix match on the app contacts' name column, with all columns returned and
				// results sorted by name ascending. Typing "Bo" gives the argument "Bo%".
				String where = "name" + 
									" LIKE ?";
				return getActivity().getContentResolver().query(Contact.Contacts.CONTENT_URI, null,
						where, new String[]{constraint + "%"}, "name" + " ASC");
			}
		});
        mRecListView.setAdapter(listAdapter);
        mVoxAdapter = listAdapter;
        // Kept in a field so setListAdapter can detach it when switching to phone contacts, and
        // so a repeated choice of this list does not add a second one.
        mRecListView.removeOnItemTouchListener(mItemClickListener);
        mItemClickListener = new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onListItemClick(position);
            }
        });
        mRecListView.addOnItemTouchListener(mItemClickListener);
    }
	

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are added to the toolbar's menu rather than the menu passed in. The search item is
        // always shown as an action.
        menu = getToolbar().getMenu();

        MenuItem searchMenu = menu.add(Menu.NONE, MENU_CONTACTS_SEARCH, Menu.NONE, getString(R.string.menu_all_contacts)).setIcon(R.drawable.ic_search);
        MenuItemCompat.setShowAsAction(searchMenu, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CONTACTS_SEARCH:
			// The argument is whether the field is currently visible, so each press toggles it:
			// shown becomes hidden and cleared, hidden becomes shown.
			changeSearchFieldVisibility(mInputSearch.getVisibility() == View.VISIBLE);	
			break;
            case MENU_CALL_MODE:
            ((BaseFragmentActivity)getActivity()).showCallModeDialog();
            break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void changeSearchFieldVisibility(boolean isShown){
		if(isShown){
			mInputSearch.setVisibility(View.GONE);
			// Clearing the text fires the TextWatcher when the field held text, which refilters
			// with an empty prefix, "%", so the whole list comes back.
			mInputSearch.setText("");
		}else{
			mInputSearch.setVisibility(View.VISIBLE);
		}
	}
	
	public void onInviteContacts(){
		// mPhAdapter must already be set, which requires the phone list to have been set up.
		// Leaving invite mode clears every checked id and unticks Select all, so the next entry
		// starts empty.
		if(!isInInviteMode){
			mPhAdapter.setChooserEnabled(true);
			mPhAdapter.notifyDataSetChanged();
			mInviteLayout.setVisibility(View.VISIBLE);
			isInInviteMode = true;
		}else{
			mPhAdapter.setChooserEnabled(false);
			mPhAdapter.removeCheckedItemIDs();
			mPhAdapter.notifyDataSetChanged();
			mInviteLayout.setVisibility(View.GONE);
			isInInviteMode = false;
			// If the box was ticked, this fires mOnSelectAllClick with false, which clears the
			// checked ids a second time with no further effect.
			mSelectAll.setChecked(false);
		}
	}

	CompoundButton.OnCheckedChangeListener mOnSelectAllClick = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// Unticking clears every checked contact but leaves invite mode and its checkboxes in
			// place. Ticking checks all contacts in the phone adapter.
			if(!isChecked){// remove selected item ids but do not exit from invite mode
				mPhAdapter.removeCheckedItemIDs();
				mPhAdapter.notifyDataSetChanged();
			}else{	//select all items
				mPhAdapter.checkAllContacts();
				mPhAdapter.notifyDataSetChanged();
			}
		}
	};

	View.OnClickListener mOnSendSmsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The helper turns the checked contact ids into phone numbers, and all of them go into
			// one SMS composer.
			List<String> contacts = contactHelper.getContactsNumbersByIDs(getActivity(), getPrefs(), mPhAdapter.getCheckedItemIDs());
			sendSMS(contacts);
		}
	};
	
	private void sendSMS(List<String> numbers){
		String domain = "http://get.tornetia.com";
		// The message text comes from a string resource formatted with the domain. It is sent as
		// the sms_body extra on a VIEW intent whose data is the built sms: URI.
		String msg = getString(R.string.sms_text, domain);
		
		StringBuilder sb = new StringBuilder();
		sb.append("sms:");
		for (int i = 0; i < numbers.size(); i++) {
			sb.append(" + ");
			sb.append(numbers.get(i));
			sb.append(" ,");
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setType("vnd.android-dir/mms-sms");
		i.setData(Uri.parse(sb.toString()));
		i.putExtra("sms_body", msg);
		startActivity(i);
	}

	View.OnClickListener mGetMinutesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			helper.showAddCredit();
		}
	};
	

	@Override
	public void onClick(View v) {
		v.getId();
	}

    /**
     * Builds the phone list with no filter text, then tells the hosting UserActivity that the
     * permission is available.
     */
    public void onContactsPermissionGranted() {
        contactHelper.setupListActivity(ContactsFragment.this, null);
        ((UserActivity)getActivity()).onContactsPermissionGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_CONTACTS_PERM_REQUEST_CODE: {
                // Only the first result is checked because a single permission was requested. An
                // empty result, such as a cancelled dialog, or a denial leaves the phone list
                // unset.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onContactsPermissionGranted();
                }
                break;
            }
        }
    }
}
