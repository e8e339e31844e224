/*
 * Lists the contacts from the Contact.Contacts provider sorted by name, with a badge per row
 * derived from each contact's capability flags. onCreate caches the cursor's column positions, and
 * the badge binder and the click and context-menu handlers all reuse them to read the "id" value,
 * which is the key passed on for viewing, editing and deleting. Opening a contact and creating a
 * new one go through App methods. Deletion goes to a UserActivity found by climbing the activity
 * parent chain.
 */
package com.tornetia;

import android.app.Activity;
import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tornetia.db.Contact;
import com.tornetia.db.ContactItem;

public class TornetiaContactsActivity extends ListActivity
   implements AdapterView.OnItemClickListener, Constants
{
   private static final String TAG = "VCA";

   /**
    * SimpleCursorAdapter requires the "_id" column, while "id" is the key every handler passes on;
    * positions are looked up by name, so the order here does not matter.
    */
   private static final String PROJECTION[] = {
      "_id", "id", "name"
   };
   private Cursor c;
   /**
    * These three indexes are read once from the query cursor and reused on the cursors returned by
    * getItemAtPosition, which walk the same result set.
    */
   private int idPos;
   private int idPosForeign;
   private int namePos;

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      getListView().setOnItemClickListener( this );
      getListView().setFastScrollEnabled( true );
      registerForContextMenu( getListView() );

      c = managedQuery( Contact.Contacts.CONTENT_URI, PROJECTION, null, null, "name ASC" );
      startManagingCursor( c );

      idPos = c.getColumnIndex( "_id" );
      idPosForeign = c.getColumnIndex( "id" );
      namePos = c.getColumnIndex( "name" );

      // Binds "name" to text1 and "id" to badge_text; the binder below replaces the raw "id" text
      // with the badge.
      AlphaCursorAdapter adapter = new AlphaCursorAdapter(
         this,
         R.layout.list_item_1_avatar_badge,
         c,
         new String[]{ "name", "id" },
         new int[]{ R.id.text1, R.id.badge_text }, namePos
      );

      /* show the "free" badge if the contact has capability flag 0x10 */
      adapter.setViewBinder( new SimpleCursorAdapter.ViewBinder()
      {
         // Returning false for every column except "id" leaves the default SimpleCursorAdapter
         // binding in place, so the name is still set as plain text.
         @Override
         public boolean setViewValue( View view, Cursor cursor, int column )
         {
            boolean isSet=false;
            if ( column == idPosForeign )
            {
               int uniq = cursor.getInt( idPosForeign );
               // Capabilities come from the App's data by the contact's "id" value, not from the
               // cursor.
               int caps = ((App) getApplication()).getData().getCapsForVContact(uniq);
               TextView v = (TextView) view;

               boolean isTornetiaUser = (caps & ContactItem.CAPS_PUSH_MESSAGING) != 0;
               // Setting an empty string when the flag is absent is needed because list rows are
               // recycled; without it a reused view would keep another contact's badge.
               v.setText( isTornetiaUser ? (" "+getString(R.string.free)+" ") : "" );

               isSet=true;
            }
            return isSet;
         }
      } );

      this.setListAdapter( adapter );

      ListView lv = getListView();

      // Turn on the fast scroller for the list
      lv.setFastScrollEnabled( true );

      // Turn on the text filter for the list.
      lv.setTextFilterEnabled( true );
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu )
   {
      menu
         .add( 0, MENU_ADD_CONTACT, 0, R.string.contacts_menu_new_contact )
         .setIcon( android.R.drawable.ic_menu_add );
      return super.onCreateOptionsMenu( menu );
   }

   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      switch ( item.getItemId() )
      {
      case MENU_ADD_CONTACT:
      {
         final App app = (App) getApplication();
         app.showEditVContact( getUserActivity(), -1 ); // uniq=-1 creates new contact
         break;
      }
      }
      // The base implementation is called even after handling the item, so the result comes from
      // super.
      return super.onOptionsItemSelected( item );
   }

   @Override
   public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
   {
      super.onCreateContextMenu( menu, v, menuInfo );
      menu.add( 0, MENU_EDIT_CONTACT, 0, R.string.contacts_menu_edit_contact );
      menu.add( 0, MENU_DELETE_CONTACT, 0, R.string.contacts_menu_delete_contact );
   }

   @Override
   public boolean onContextItemSelected( MenuItem item )
   {
      boolean result = false;

      AdapterView.AdapterContextMenuInfo info = ( AdapterView.AdapterContextMenuInfo ) item.getMenuInfo();
      int pos = info.position;

      ListView list = getListView();
      // getItemAtPosition returns the adapter's cursor already moved to the long-pressed row.
      Cursor c = (Cursor) list.getItemAtPosition( pos );
      int cid = c.getInt( idPos );
      // Only the "id" value is used by the actions; "_id" is read just for the log.
      int cidForeign = c.getInt( idPosForeign );

      Log.v( TAG, "context menu: pos=" + pos + " uniq=" + cidForeign + " _id=" + cid );

      switch ( item.getItemId() )
      {
      case MENU_EDIT_CONTACT:
      {
         final App app = (App) getApplication();
         app.showEditVContact( getUserActivity(), cidForeign );
         result = true;
         break;
      }
      case MENU_DELETE_CONTACT:
      {
         deleteContactByUniq(cidForeign);
         result=true;
         break;
      }
      default:
         result = super.onContextItemSelected( item );
      }

      return result;
   }

   public void onItemClick( AdapterView parent, View view, int pos, long id )
   {
      Log.v( TAG, "itemClicked AdapterView=" + parent );
      // A negative position means the click fell outside the list rows.
      if ( pos < 0 ) return; // outside of list

      Cursor c = (Cursor) parent.getItemAtPosition( pos );
      int cid = c.getInt( idPos );
      int cidForeign = c.getInt( idPosForeign );

      Log.v( TAG, "click: pos=" + pos + " uniq=" + cidForeign + " _id=" + cid );

      App a = (App) getApplication();
      a.showViewVContact( getUserActivity(), cidForeign );
   }

   private void deleteContactByUniq( int uniq )
   {
      Activity a = getUserActivity();

      Log.v( TAG, "del req: uniq=" + uniq );

      // If the resolved activity is not a UserActivity, the delete request is dropped without
      // notice.
      if( a instanceof UserActivity )
      {
         ((UserActivity) a).requestDeleteContact( uniq );
      }
   }

   /**
    * Checks the direct parent first; if it is not a UserActivity, the grandparent is returned
    * unchecked, so a contacts tab nested one host deeper still reaches it.
    */
   private Activity getUserActivity()
   {
      Activity a = getParent();
      if( ! (a instanceof UserActivity) )
      {
         a = a.getParent();
      }

      return a;
   }
}
