/*
 * Node of a help content tree: a type (DOC, GROUP or ITEM), title, url, content and an ordered
 * list of child nodes. Children and the titles array start as shared empty singletons and get
 * their own storage only when needed. getChildTitles caches an array of child titles for list
 * adapters.
 */
package com.tornetia;

import java.util.Vector;

public class HelpItem {
	
	public static final String TAG_DOC = "doc";
	public static final String TAG_GROUP = "group";
	public static final String TAG_ITEM = "item";
	public static final String ATTR_TITLE = "title";
	public static final String ATTR_URL = "url";
	
	/**
	 * Shared by all nodes; appendChild swaps in a node's own Vector before the first add, so this
	 * one is never modified here.
	 */
	private static final Vector EMPTY_VECTOR = new Vector();
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	
	public static final int DOC = 1;
	public static final int GROUP = 2;
	public static final int ITEM = 3;
	public int type = ITEM;
	public String title = "";
	public String url = "";
	public String content = "";
	
	private Vector children = EMPTY_VECTOR;
	private String[] childTitles = EMPTY_STRING_ARRAY;
	
	public HelpItem() {
		
	}
	
	public HelpItem(int type, String title, String url) {
		this.type = type;
		// Null title or url becomes "", so callers can test them without a null check.
		this.title = title != null? title : "";
		this.url = url != null? url : "";
	}
	
	public HelpItem(int type) {
		this(type, "", "");
	}
	
	public int getChildCount() {
		return children.size();
	}
	
	public HelpItem getChild(int idx) {
		// An index outside 0..size-1 returns null instead of throwing.
		return idx >= 0 && idx < children.size() ? (HelpItem)children.elementAt(idx) : null;
	}
	
	public void appendChild(HelpItem item) {
		if (children == EMPTY_VECTOR) {
			children = new Vector();
		}
		children.add(item);
	}
	
	public String[] getChildTitles() {
		int len = getChildCount();
		// The cache is rebuilt only when the child count differs from its length: with 3 children
		// the first call builds a 3-slot array, and appending a fourth makes the next call
		// rebuild. With no children the shared empty array is returned.
		if (childTitles.length != len) {
			childTitles = new String[len];
			for (int i = 0; i < len; i++) {
				HelpItem item = getChild(i);
				childTitles[i] = item != null ? item.title : "";
			}
		}
		return childTitles;
	}

	@Override
	public String toString() {
		return "HelpItem type="+type+" title='"+title+"' url='"+url+"' childCount="+getChildCount();
	}
	
}
