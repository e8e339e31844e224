/*
 * Detects which contacts changed since the last call for one user. At construction, a flat long
 * array of ref and hashCode pairs is loaded from a private file. getChanges compares that array
 * with a fresh list, then replaces it on disk and in memory, so the next call diffs against this
 * list. A stored user id that differs from this one, or an unreadable file, gives an empty
 * baseline.
 */
package com.tornetia;

import android.content.Context;

import com.tornetia.db.Contact;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PhoneContactsUtils {
	private static final String FILENAME = "pcontacts.dat";

	private Context context;
	/**
	 * Laid out as [ref0, hash0, ref1, hash1, …], twice as long as the number of contacts.
	 */
	private long[] hashes;
	private int userid;
	
	public PhoneContactsUtils(Context context, int userid) {
		this.context = context;
		this.userid = userid;
		hashes = loadContactsHashes();
	}
	
	/**
	 * True when there is no baseline, so every contact in the next getChanges is reported as
	 * changed.
	 */
	public boolean isCompleteReplacement() {
		return hashes.length==0;
	}
	
	/**
	 * Example: stored {5→h1, 7→h2}, new list ref 5 with h1 and ref 9; 9 is new, 5 is unchanged,
	 * and a deleted Contact with ref 7 is added, giving [9, deleted 7].
	 */
	public ArrayList<Contact> getChanges(ArrayList<Contact> arr) {
		// convert array to long[]
		long[] newHashes = new long[arr.size()*2];
		ArrayList<Contact> changes = new ArrayList<Contact>();
		// get hashes from memory
		HashMap<Long, Long> idToHash = new HashMap<Long, Long>();
		for(int i=0,len=hashes.length;i<len;i+=2) {
			idToHash.put(hashes[i],hashes[i+1]);
		}
		// detect changed records
		for(int i=0,len=arr.size(),j=0;i<len;i++) {
			Contact c = arr.get(i);
			long id = c.ref;
			long newHash = c.hashCode();
			newHashes[j++] = id;
			newHashes[j++] = newHash;
			Long oldHash = idToHash.get(id);
			if (oldHash==null) {
				changes.add(c);
			} else {
				if (oldHash != newHash) {
					changes.add(c);
				}
				// After this, idToHash holds only refs missing from the new list, which the next
				// loop reports as deleted.
				idToHash.remove(id);
			}
		}
		// detect removed records
		for(Long id:idToHash.keySet()) {
			Contact c = new Contact();
			c.ref = id;
			c.isdeleted = true;
			changes.add(c);
		}
		// save hashes to disk
		saveContactsHashes(newHashes);
		hashes = newHashes;
		return changes;
	}


	private long[] loadContactsHashes() {
		long[] hashes;
		try (FileInputStream fis = this.context.openFileInput(FILENAME)) {
			DataInputStream dis = new DataInputStream(fis);
			// The file starts with the user id, then the array length, then the longs.
			int userid = dis.readInt();			
			if (userid == this.userid) {
				int len = dis.readInt();
				hashes = new long[len];
				for(int i=0;i<len;i++) {
					hashes[i] = dis.readLong();
				}
			} else {
				hashes = new long[0];
			}
		} catch (IOException e) {
			e.printStackTrace();
			hashes = new long[0];
		}
		return hashes;
	}
	
	private boolean saveContactsHashes(long[] hashes) {
		try {
			FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeInt(this.userid);
			dos.writeInt(hashes.length);
			for(long v:hashes) {
				dos.writeLong(v);
			}
			fos.close();
			return true;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
