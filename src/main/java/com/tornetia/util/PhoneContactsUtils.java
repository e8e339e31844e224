/*
 * Works out which phone contacts have changed since the last sync. It compares each contact's
 * hashCode with a stored list of (ref, hash) pairs kept in the private file pcontacts.dat, which
 * is tagged with the user id. The constructor loads that list. getChanges returns added and
 * changed contacts plus a deletion marker for each ref that has disappeared, then saves the new
 * pairs in place of the old ones.
 */
package com.tornetia.util;

import android.content.Context;

import com.tornetia.db.Contact;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PhoneContactsUtils {

	private Context context;
	private static final String FILENAME="pcontacts.dat";
	private int userid;
	/**
	 * The array is flat: ref at even indexes and hash at odd ones, so {5, 99, 7, 12} means ref 5
	 * has hash 99 and ref 7 has hash 12.
	 */
	private long[] hashes;

	
	public PhoneContactsUtils(Context c, String userid) {
		context=c;
		// A user id that does not parse as an integer leaves 0 in place, and that value is used to
		// tag the file.
		this.userid=0;
		try {
			this.userid=Integer.parseInt(userid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		hashes=loadContactsHashes();
	}
	
	/**
	 * This is true when nothing was stored: on the first run, after a read error, or when the file
	 * belongs to another user id.
	 */
	public boolean isCompleteReplacement(){
		return (hashes.length==0);
	}
	
	public ArrayList<Contact> getChanges(ArrayList<Contact> currentContacts){
		// Each contact takes two slots, its ref followed by its hash.
		long [] newHashes = new long[currentContacts.size()*2];
		
		ArrayList<Contact> changes=new ArrayList<Contact>();
		HashMap<Long,Long> refToHash=new HashMap<Long, Long>();
		int i=0;
        int b=0;
		int j=hashes.length;
        while(i<j){
			// If a ref appears twice, the later pair overwrites the earlier one in the map.
			refToHash.put(hashes[b], hashes[b+1]);
            i+=2;
            b+=2;
		}
		int k=0;
		int curcontactslength=currentContacts.size();
		for(int h=0; h<curcontactslength; h++){
			Contact cont=currentContacts.get(h);
			long oldhash;
			long ref = cont.ref;
			long curhash=cont.hashCode();
			newHashes[k++]=ref;
			newHashes[k++]=curhash;
			Long storedHash=refToHash.get(ref);
			if(storedHash==null){
				changes.add(cont);
				continue;
			}else{
				oldhash=storedHash.longValue();
			}
			if(oldhash!=curhash){
				changes.add(cont);
			}
			// Matched refs are removed from the map, so whatever is left afterwards are refs that
			// no longer exist.
			refToHash.remove(ref);
		}
		Set<Long> deletedRefs=refToHash.keySet();
		for(Long deletedRef:deletedRefs){
			Contact delCont=new Contact();
			delCont.ref = deletedRef;
			delCont.isdeleted = true;
			changes.add(delCont);
		}
		
		// The stored state is replaced on every call, so a change is reported by one call only.
		saveContactsHashes(newHashes);
		hashes=newHashes;
		
		return changes;
	}
	
	private long[] loadContactsHashes(){
		long[] loaded_hashes=new long[0];
		try (FileInputStream fis=context.openFileInput(FILENAME)) {
			
			DataInputStream dis=new DataInputStream(fis);
			
			// A file written for a different user id is ignored and an empty array is returned.
			if(dis.readInt()==userid){
				int hashes_size=dis.readInt();
				int e=0;
				loaded_hashes=new long[hashes_size];
				while(e<hashes_size){
					loaded_hashes[e++]=dis.readLong();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			loaded_hashes=new long[0];
		}
		
		return loaded_hashes;
	}
	
	private boolean saveContactsHashes(long[] newHashes){
		try{
			FileOutputStream fos=context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			DataOutputStream dos=new DataOutputStream(fos);
			dos.writeInt(userid);
			dos.writeInt(newHashes.length);

			int a=0;
			int b=newHashes.length;
			while(a<b){
				dos.writeLong(newHashes[a++]);
			}
			fos.close();
		}catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
