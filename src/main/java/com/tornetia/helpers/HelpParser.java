package com.tornetia.helpers;

import android.util.Xml;

import com.tornetia.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Stack;

/**
 * Reads the help tree of R.raw.help: nested doc, group and item elements with title and url
 * attributes, an element's text being its content. The outermost element is the root.
 */
public class HelpParser {
	private static final String TAG = "HelpP";

	/**
	 * On a parse error the tree read so far is returned.
	 */
	public HelpItem parse(InputStream in) {
		HelpItem root = new HelpItem(HelpItem.DOC);
		Stack<HelpItem> open = new Stack<HelpItem>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					int type = HelpItem.TAG_DOC.equals(tag) ? HelpItem.DOC : HelpItem.TAG_GROUP.equals(tag) ? HelpItem.GROUP : HelpItem.ITEM;
					HelpItem item = new HelpItem(type, parser.getAttributeValue(null, HelpItem.ATTR_TITLE),
							parser.getAttributeValue(null, HelpItem.ATTR_URL));
					if (open.isEmpty()) {
						root = item;
					} else {
						open.peek().appendChild(item);
					}
					open.push(item);
				} else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
					open.peek().content += parser.getText();
				} else if (event == XmlPullParser.END_TAG) {
					// The text loses the indentation of the XML but keeps its line breaks.
					HelpItem item = open.pop();
					item.content = item.content.trim().replaceAll("[ \\t]*\\n[ \\t]*", "\n");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse help: " + e);
		}
		return root;
	}
}
