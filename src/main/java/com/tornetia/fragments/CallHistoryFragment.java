/*
 * Lists the call log, newest first, by loading the Call.Calls content provider through a
 * CursorLoader into a RecyclerView adapter. Loading starts in onCreateView and is forced again on
 * resume and whenever the list gains focus. Each finished load swaps the cursor, toggles the
 * empty-state layout and invalidates the menu. The menu offers to clear the history only while
 * rows exist, and a tap opens the tapped call by its "_id".
 */
package com.tornetia.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornetia.App;
import com.tornetia.CommCallback;
import com.tornetia.R;
import com.tornetia.activities.BaseFragmentActivity;
import com.tornetia.adapters.CallHistoryAdapter;
import com.tornetia.db.Call;
import com.tornetia.listeners.RecyclerItemClickListener;

public class CallHistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    private CallHistoryAdapter adapter;
    private final static int CALL_LOG_LIST_LOADER = 1;
    private static final String[] PROJECTION = { "_id", "id", "dest", "stamp", "mins", "cost", "status" };

    /**
     * This field is separate from BaseFragment's field of the same name. It is set in onCreateView
     * before the adapter is built, because getAdapter passes it to the adapter.
     */
    private App app;

    public static CallHistoryFragment newInstance() {
        return new CallHistoryFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks the server for changes each time the fragment starts, and this fragment receives
        // the reply.
        getComm().queryGetChanges(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_call_history, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.callHistoryRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        onListItemClick(position);
                    }
                })
        );

        app = (App)getActivity().getApplication();
        getLoaderManager().initLoader(CALL_LOG_LIST_LOADER, null, this);
        // getAdapter runs here, after app is set, and fills the adapter field that onLoadFinished
        // and onListItemClick read directly.
        recyclerView.setAdapter(getAdapter());

        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Regaining focus reloads the list, so that rows changed elsewhere show up.
                    getLoaderManager().getLoader(CALL_LOG_LIST_LOADER).forceLoad();
                }
            }
        });

        return view;
    }

    /**
     * Builds the adapter lazily, once, with no cursor; rows arrive later through swapCursor.
     */
    CallHistoryAdapter getAdapter() {
        if (adapter == null) {
            adapter = new CallHistoryAdapter(getActivity(), null, true, app);
        }
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        //	force reload, so that any status updates to call items could show
        getLoaderManager().getLoader(CALL_LOG_LIST_LOADER).forceLoad();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items go onto the activity toolbar's menu, not onto the menu passed in. The clear entry
        // is added only when the adapter has rows, and this check runs again because
        // onLoadFinished invalidates the menu.
        Menu toolbarMenu = getToolbar().getMenu();
        if (getAdapter().getItemCount() > 0) {
            // Delete call history
            toolbarMenu.add(0, MENU_DELETE_ALL_CALLS, 0, R.string.clear_calls).setIcon(android.R.drawable.ic_menu_delete);
        }
        super.onCreateOptionsMenu(toolbarMenu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case MENU_DELETE_ALL_CALLS:
                // Clear call history
                app.getData().deleteAllCallsFromDb();
                // After wiping the local rows, sends the reset time to the server under
                // "log_reset" as seconds since the epoch (milliseconds divided by 1000).
                // CommCallback.EMPTY ignores the reply.
                app.getComm().queryUpdateProfilePref("log_reset", String.valueOf(System.currentTimeMillis() / 1000), CommCallback.EMPTY);
                break;

            case MENU_CALL_MODE:
                ((BaseFragmentActivity)getActivity()).showCallModeDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onListItemClick(int position) {
        // Negative positions are ignored. Otherwise the cursor row at that position gives the
        // database "_id", which identifies the call to open.
        if (position >= 0) {

            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            int id = cursor.getInt(cursor.getColumnIndex("_id"));

            App app = (App)getActivity().getApplication();
            app.showCallHistoryItem(getActivity(), id);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Fetches only the listed columns, sorted by "stamp" descending so the newest call comes
        // first.
        return new CursorLoader(getActivity(), Call.Calls.CONTENT_URI, PROJECTION, null, null, "stamp DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // The empty-state layout is shown only when the swapped cursor has no rows.
        if (adapter.getItemCount() == 0) {
            LinearLayout emptyLayout = getView().findViewById(R.id.empty_chat_area);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            LinearLayout emptyLayout = getView().findViewById(R.id.empty_chat_area);
            emptyLayout.setVisibility(View.GONE);
        }
        // Rebuilding the menu lets onCreateOptionsMenu add or drop the clear entry for the new row
        // count.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor when the loader resets.
        adapter.swapCursor(null);
    }

}
