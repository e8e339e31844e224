/*
 * Holds one contact entry (phone number, IM/VoIP address or email) as a kind, a type, a value and
 * caps bit flags. The display helpers derive the shown text and label from kind and value. IM/VoIP
 * values carry a three-letter network prefix and a colon. toJson and createFromJson round-trip the
 * four stored fields under fixed keys. valueText is not serialized.
 */
package com.tornetia.db;

import com.tornetia.Data;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactItem
{    
    /**
     * Each prefix is four characters long, which is why getValueText strips exactly four from
     * IM/VoIP values.
     */
    public static final String PREFIX_SIP = "sip:";
    public static final String PREFIX_GTALK = "gtk:";
    public static final String PREFIX_SKYPE = "sky:";

	public static final int KIND_PHONE = 1;
	public static final int KIND_IMVOIP = 2;
	public static final int KIND_EMAIL = 3;
	
	public static final int TYPE_HOME = 1;
	public static final int TYPE_MOBILE = 2;
	public static final int TYPE_WORK = 3;
	public static final int TYPE_OTHER = 4;
	public static final int TYPE_CUSTOM = 5;
    
    /**
     * Bit flags meant to be ORed together, as Contact.findBestCaps does.
     */
    public static final int CAPS_UNKNOWN     = 0x0000;
    public static final int CAPS_USER 		 = 0x0002;
    public static final int CAPS_PUSH_MESSAGING = 0x0010;
    public static final int CAPS_SIP_CALLING = 0x0020;
    
    public ContactItem(int _ckind, int _ctype, String _value, int _caps)
	{
    	ckind = _ckind;
		ctype = _ctype;
		value = _value;
		caps = _caps;	
	}
    
    /**
     * Copies valueText as well, which the JSON round trip does not keep.
     */
    public ContactItem(ContactItem other)
    {
    	ckind = other.ckind;
		ctype = other.ctype;
		value = other.value;	
		valueText = other.valueText;
		caps = other.caps;
    }
    
    public final boolean isKind(int kind)
    {
    	return (kind == ckind);
    }
    
    public final boolean isMobile()  
    {
    	return ((ckind == KIND_PHONE) && (ctype == TYPE_MOBILE));
    }
    
    public final boolean isPhone()
    {
    	return (ckind == KIND_PHONE);
    }
    
    public final boolean isEmail()
    {
    	return (ckind == KIND_EMAIL);
    }
    
    public final boolean isVoip()
    {
    	return (ckind == KIND_IMVOIP);
    }
    
    public String getValueText()
    {
    	if (valueText != "")
    		return valueText;
    	else
    	{
	    	// The fallback text adds "+" to phone numbers and drops the prefix from IM/VoIP
	    	// values, so "sip:bob" shows as "bob". An IM/VoIP value shorter than four characters
	    	// and an email are shown unchanged.
	    	if (ckind == KIND_PHONE)
	    	{
	    		return ("+"+value);
	    	}
	    	else
	    	if ((ckind == KIND_IMVOIP) && (value.length() >= 4))
	    	{
	    		// strip the 4-character network prefix
	    		return (value.substring(4)); 
	    	}
	    	else
	    		return value;
    	}
    }
    
    public String getValueForDialer()
    {
    	// Unlike getValueText, an IM/VoIP value keeps its prefix here, so "sip:bob" is passed on
    	// whole.
    	if (isPhone())
    		return ("+" + value);
    	else
    		return value;
    }
    
    public String getTypeText()
    {
        if (ckind == KIND_PHONE)
        {
        	// TYPE_OTHER, TYPE_CUSTOM and any unknown type get the generic phone label.
        	switch (ctype)
    		{
			case TYPE_HOME:
				return Data.contactItemLabelHomePhone;

			case TYPE_MOBILE:
				return Data.contactItemLabelMobile;

			case TYPE_WORK:
				return Data.contactItemLabelWorkPhone;
			default:
				return Data.contactItemLabelPhone;
        	}
        }
        else
        if ((ckind == KIND_IMVOIP) && (value.length() >= 4))
        {
        	// An unrecognised prefix, a short value and an email all fall through to the unknown
        	// label.
        	if (value.startsWith(PREFIX_GTALK))
        		return "GTalk";
        	else
        	if (value.startsWith(PREFIX_SIP))
        		return "SIP";
        	else
        	if (value.startsWith(PREFIX_SKYPE))
        		return "Skype"; 
        }

        return Data.contactItemLabelUnknown;    	
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 17;
        result = prime * result + ckind;
        result = prime * result + ctype;
        result = prime * result + caps;
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }
    
    public JSONObject toJson()
    {
    	JSONObject result = new JSONObject ();
    	try
		{
			result.put(KIND, ckind);
			result.put(TYPE, ctype);
			result.put(VALUE, value);
			result.put(CAPS, caps);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			result = null;
		}

		return result;    	
    }
    
    /**
     * Missing keys give 0 for the int fields and "" for value. Kind 0 matches no KIND_* constant,
     * so such an item is neither phone, VoIP nor email.
     */
    public static ContactItem createFromJson(JSONObject object)
    {
    	ContactItem item = new ContactItem (
    			object.optInt(KIND),
    			object.optInt(TYPE),
    			object.optString(VALUE),
    			object.optInt(CAPS)        			        			
    			);
    	
    	return item;    	
    }
    
    public int ckind;
	public int ctype;
	public String value;
	/**
	 * Not part of the JSON form, so an item rebuilt by createFromJson starts with this default.
	 */
	public String valueText = "";

	public int caps;
	
	private static final String KIND = "kind";
	private static final String TYPE = "type";
	private static final String VALUE = "value";
	private static final String CAPS = "caps";    

}
