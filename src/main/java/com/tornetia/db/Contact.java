/*
 * Models a contact with id, name, hasznums count, and a list of ContactItem entries. A Contact is
 * built from server JSON, which also carries ref and isdeleted, or from a database cursor, which
 * carries only id, name, hasznums and the items stored as JSON text. toJson and toDb write it out
 * again, and ContactItem does the per-item conversion.
 */
package com.tornetia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact {

	public Contact() {

	}
    
    /**
     * ref and isdeleted are read only here. update() then fills name, hasznums and items.
     */
    public Contact(JSONObject object) {
		    id = object.optLong("id");  
			ref = object.optLong("ref");
			isdeleted = object.optInt("isdeleted") != 0;
			update(object);
	}

	/**
	 * Items are appended to the current list, not replaced. A missing "items" array leaves the
	 * list unchanged. Always returns true.
	 */
	public boolean update(JSONObject object) {		
		name = object.optString("name", "");
	    hasznums = object.optInt("hasznums", 0);
	    JSONArray itemsArray = object.optJSONArray("items");
	    parseItems(itemsArray);
	    return true;
	}
	    
	/**
	 * ORs together the caps found in namesCAP for the values of phone and IM/VoIP items. Email
	 * items and values missing from the map add nothing. Example: 0x02 and 0x20 give 0x22.
	 */
	public int findBestCaps(HashMap<String, Integer> namesCAP) {
		int bestCaps=0;
		// caps of all phone and VoIP items are combined
		for (ContactItem ci :items)
		{
			if((ci.isPhone() || ci.isVoip())){
				Integer caps = namesCAP.get(ci.value);
				if(caps != null) bestCaps |= caps;
			}
		}
		return bestCaps;
	}
	
	/**
	 * finds if the contact has a certain number
	 * @param kind - kind of number, see ContactItem.KIND_*
	 * @return true if number found
	 */
	public boolean hasKind(int kind) {
		boolean found = false;
		for (ContactItem ci : items)
		{
			if (ci.isKind(kind))
			{
				found = true;
				break;
			}
		}
		return found;
	}
	
    public void appendItem(int kind, int type, String value, int caps)
    {
    	ContactItem ci = new ContactItem(kind, type, value, caps);
    	items.add(ci);
    }
    
    public void parseItems(JSONArray items)
    {
    	if (items==null)
    		return;
    	
    	// Entries are added in array order after any items already present.
    	final int n = items.length ();
        for (int i = 0; i < n; i++)
        {
        	ContactItem ci = ContactItem.createFromJson(items.optJSONObject(i));
        	if (ci != null)
        	{
        		this.items.add(ci);
        	}
        }
    }

	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + hasznums;        
        result = prime * result + (isdeleted ? 1 : 0);
        result = prime * result + items.hashCode();
        return result;
    }

	/**
	 * Fills the caller's object. On a JSONException the keys already put stay, and the partly
	 * filled object is returned.
	 */
	public JSONObject toJson(JSONObject result)
	{
		try
		{
			result.put("id", id);			
			result.put("name", name);
			result.put("hasznums", hasznums);
			result.put("ref", ref);
			result.put("isdeleted", isdeleted?1:0);
			result.put("items", getItemsAsJsonArray());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	private JSONArray getItemsAsJsonArray()
	{
		JSONArray result = new JSONArray ();
		// Items whose toJson returns null are left out of the array.
		for (ContactItem ci : items)
		{
			JSONObject jo = ci.toJson ();
			if (jo!=null)
				result.put(jo);
		}
		
		return result;
	}
	
	/**
	 * ref and isdeleted are not written, so a contact reloaded through createFromCursor has ref 0
	 * and isdeleted false.
	 */
	public ContentValues toDb(ContentValues result)
	{
		result.put(Contacts.ID, id);
		result.put(Contacts.NAME, name);
		result.put(Contacts.HASZNUMS, hasznums);
		result.put(Contacts.ITEMS, getItemsAsJsonArray().toString());
		
		return result;
	}
	
	public static final Contact createFromCursor(Cursor cursor)
	{
		Contact contact = new Contact();
		contact.id = cursor.getLong(cursor.getColumnIndex(Contacts.ID));
		contact.name = cursor.getString(cursor.getColumnIndex(Contacts.NAME));
		contact.hasznums = cursor.getInt(cursor.getColumnIndex(Contacts.HASZNUMS));
		String itemsString= cursor.getString(cursor.getColumnIndex(Contacts.ITEMS));
		
		try
		{
			// If the stored items text cannot be parsed, the whole contact is discarded and null
			// is returned.
			contact.parseItems(new JSONArray(itemsString));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		
		return contact;
	}
	
	
	public long id;
	
	public String name = "";
	
	public int hasznums = 0;
	
    public long ref;
    public boolean isdeleted = false;

    
    public ArrayList<ContactItem> items = new ArrayList<ContactItem>();    

    /**
     * Column names for the contacts table. REF and ISDELETED are declared here even though toDb
     * does not write them.
     */
    public static final class Contacts implements BaseColumns
	{
		private Contacts() { }

		public static final Uri CONTENT_URI = Uri.parse("content://com.tornetia.db.TornetiaContentProvider/contacts");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tornetia.contact";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tornetia.contact";
	
		public static final String _ID = "_id";
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String HASZNUMS = "hasznums";
		public static final String ITEMS = "items";
		public static final String REF = "ref";
		public static final String ISDELETED = "isdeleted";
		
	}
}
