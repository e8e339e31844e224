/*
 * Tree node with a type of DOC, GROUP or ITEM, a title, a url, content text, and an ordered list
 * of child nodes. Children are added with appendChild and read back by index, and getChildTitles
 * returns their titles as an array.
 */
package com.tornetia.helpers;

import java.util.Vector;

public class HelpItem {
	public static final String TAG_ITEM = "item";
	public static final String TAG_DOC = "doc";
	public static final String TAG_GROUP = "group";
	public static final String ATTR_TITLE = "title";
	public static final String ATTR_URL = "url";
	public static final int DOC = 1;
	public static final int GROUP = 2;
	public static final int ITEM = 3;

	public int type;
	public String title;
	public String url;
	public String content = "";

	/**
	 * Starts as a shared empty Vector; appendChild swaps in a new Vector before the first add, so
	 * the shared one is never filled.
	 */
	private Vector children = EMPTY_VECTOR;
	private static final Vector EMPTY_VECTOR = new Vector();

	private String[] childTitles = EMPTY_STRING_ARRAY;
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	public HelpItem() {
		this(ITEM);
	}

	public HelpItem(int type) {
		this(type, "", "");
	}

	public HelpItem(int type, String title, String url) {
		this.type = type;
		// A null title or url is stored as "", so toString and getChildTitles never see null here.
		this.title = title == null ? "" : title;
		this.url = url == null ? "" : url;
	}

	public int getChildCount() {
		return children.size();
	}

	public HelpItem getChild(int idx) {
		// An index outside 0 to count minus one gives null instead of throwing.
		return (idx >= 0 && idx< children.size()) ? (HelpItem) children.elementAt(idx):null;
	}

	public void appendChild(HelpItem child) {
		if (children == EMPTY_VECTOR) {
			children = new Vector();
		}
		children.add(child);
	}

	public String[] getChildTitles() {
		// Rebuild the cached titles whenever the child count has changed.
		int count = getChildCount();
		if (childTitles.length != count) {
			childTitles = new String[count];
			for (int i = 0; i < count; ++i) {
				HelpItem item = getChild(i);
				childTitles[i] = item == null ? "" : item.title;
			}
		}
		// The returned array is the cached field itself, not a copy.
		return childTitles;
	}

	public String toString() {
		return "HelpItem type=" + type + " title='" + title + "' url='"
				+ url + "' childCount=" + getChildCount();
	}

}
