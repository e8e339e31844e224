package com.tornetia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cocosw.bottomsheet.BottomSheet;
import com.tornetia.R;
import com.tornetia.SmsObserver;
import com.tornetia.activities.UserActivity;
import com.tornetia.adapters.ChatsAdapter;
import com.tornetia.db.Message;
import com.tornetia.db.MessageObserver;
import com.tornetia.listeners.RecyclerItemClickListener;

/**
 * Conversation list with one row per thread. It also acts as the message observer, so the list
 * refreshes when new messages arrive while the fragment exists.
 */
public class ChatsFragment extends BaseFragment implements
		MessageObserver {
	private static final String TAG = "Chats";
	private static final int SMS_LIST_LOADER = 1;
	/**
	 * onListItemClick reads the "other" column by name, so it must stay in this projection.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id", "state",
			"channel", "me",
			"other", "content",
			"incoming", "created",
			"data" };

	
	private static final int SMS_DEST_TYPE_DIALER = 0;
	private static final int SMS_DEST_TYPE_CONTACTS = 1;
	
	private RecyclerView mRecyclerView;
	private ChatsAdapter adapter;
	private Drawable mFabIcon;
	private SmsObserver smsObserver;

	public static ChatsFragment newInstance() {
		return new ChatsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Copies the phone's SMS into the messages table for as long as the chats tab exists.
		smsObserver = new SmsObserver(new Handler(), app);
		smsObserver.register();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chats, null);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.chats_list_recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		ContentResolver cr = getActivity().getContentResolver();
		// Uses the distinct-other URI so each thread appears once. Sorting by created DESC puts
		// the most recent thread at the top.
		Cursor cur = cr.query(Message.Messages.CONTENT_URI_DISTINCT_OTHER,
				PROJECTION, null, null, "created DESC");
		adapter = new ChatsAdapter(getActivity(), cur, app);
		mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				onListItemClick(position);
			}
		}));
		mRecyclerView.setAdapter(adapter);
		
		// Every full data change re-runs the empty-state check and the menu refresh. That includes
		// the requery and notify calls in this class.
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				checkForEmptyList();
			}
		});

		// Registered when the view is created and removed in onDestroy.
		app.getData().setMessageObserver(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		checkForEmptyList();
		// Picks up changes made while paused. The stale empty-state check above is corrected once
		// notifyDataSetChanged triggers the observer.
		adapter.getCursor().requery();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void updateFAB() {
		if (mFabIcon == null) {
			mFabIcon = ContextCompat.getDrawable(getActivity(), com.tornetia.R.drawable.ic_create);
		}
		mFAB.setImageDrawable(mFabIcon);
		mFAB.setVisibility(View.VISIBLE);
        mFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				new BottomSheet.Builder(getActivity())
						.title(R.string.new_sms_dest_title)  // String resource
						.sheet(R.menu.chats_bs_menu)         // Menu resource
						.listener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								UserActivity activity = (UserActivity) getActivity();
								switch (which) {
									case R.id.newSmsContactsOption:
										activity.startFragment(UserActivity.TAB_CONTACTS);
										break;
									case R.id.newSmsDialerOption:
										activity.startFragment(UserActivity.TAB_DIALER);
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

	/**
	 * Opens the chat with the contact at the given position, prefixing the
	 * number with '+' when it is missing.
	 */
	public void onListItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			Cursor cursor = adapter.getCursor();			
			cursor.moveToPosition(position);			
			String dest = cursor.getString(cursor.getColumnIndex("other"));
			
			// "15551234567" becomes "+15551234567". An empty value, or one already starting with
			// '+', is passed unchanged.
			if(dest.length() > 0 && dest.charAt(0) != '+'){
				dest = '+' + dest;
			}
			app.showChat(getActivity(), dest);	
		}
	}

	/**
	 * Runs from the confirmation dialog. The requery and notify also update the empty view and the
	 * menu through the data observer.
	 */
	private void onConfirmDialogApproved() {
		app.getData().deleteAllMessagesFromDb();
		adapter.getCursor().requery();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Items go into the toolbar menu, not the menu passed in.
		menu = getToolbar().getMenu();
		
		// Delete-all is offered only when there is at least one thread. checkForEmptyList
		// invalidates the menu, so this re-runs whenever the count changes. The id must match
		// onOptionsItemSelected.
		if (adapter.getCount() > 0)  {
			menu.add(0, MENU_DELETE_ALL_SMS, 0, R.string.chats_delete_all_threads).setIcon(android.R.drawable.ic_menu_delete);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE_ALL_SMS:
			// DIALOG_CONFIRM is the only id AlertDialogFragment builds a dialog for.
			showDialog(DIALOG_CONFIRM);
			break;
		default:
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The cursor queried in onCreateView is closed with its view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adapter.getCursor().close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		app.getData().removeMessageObserver(this);
		smsObserver.unregister();
	}

	private void showDialog(int id) {
        DialogFragment df = AlertDialogFragment.newInstance(id, this);
        // Show the dialog.
        df.show(getFragmentManager(), "dialog");
	}

	/**
	 * Builds the dialog chosen by the "id" argument. The fragment to call back is its target
	 * fragment, which the fragment manager restores with the dialog.
	 */
	public static class AlertDialogFragment extends DialogFragment {
        public static AlertDialogFragment newInstance(int id, ChatsFragment fragment) {
            AlertDialogFragment frag = new AlertDialogFragment();
            frag.setTargetFragment(fragment, 0);
            Bundle args = new Bundle();
            args.putInt("id", id);
            frag.setArguments(args);
            return frag;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	Dialog dialog = null;
            switch (getArguments().getInt("id")) {
                case DIALOG_CONFIRM:
                	dialog = new AlertDialog.Builder(getActivity())
	            								   .setTitle(R.string.confirm_delete_all_threads_title)
                				                   .setMessage(R.string.confirm_delete_all_threads_text)
                				                   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                				                       public void onClick(DialogInterface dialog, int whichButton) {
                				                    	   ((ChatsFragment) getTargetFragment()).onConfirmDialogApproved();
                				                       }
                				                   })
                				                    .setNegativeButton(android.R.string.no, null).create();
                break;
                default:
            }
            // Null for any id other than DIALOG_CONFIRM.
            return dialog;
        }
    }

	/**
	 * Needs both an attached view and an activity.
	 */
	public void checkForEmptyList() {
		// if no items - show our empty list image else hide 
		if(adapter.getCount() == 0){
			getView().findViewById(R.id.empty_chat_area).setVisibility(View.VISIBLE);
		}else{
			getView().findViewById(R.id.empty_chat_area).setVisibility(View.GONE);
		}
		getActivity().supportInvalidateOptionsMenu();   // refresh the delete-all menu option
	}

	@Override
	public void onNewMessage() {
		// The refresh is posted to the UI thread. It is skipped while there is no adapter, cursor
		// or view.
		getUiThreadRunner().runOnUiThread(new Runnable() {
            @Override
            public void run() {
           	 if (adapter != null && adapter.getCursor() != null && getView() != null) {
        		adapter.getCursor().requery();
        		adapter.notifyDataSetChanged();
    		}
            }
        });
	}
}
