package com.dalmeria.studio.data;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

/**
 * An element of a parsed XML document, with its child elements and its text. Attributes are not
 * kept. Paths are element names separated by "/", relative to this node: "root/meta/ip". Along a
 * path the first element of each name is taken; only getChildren and toRecordSet take every
 * element that matches the last name.
 */
public class XMLNode {

	private String mName;
	private final StringBuilder mText = new StringBuilder();
	private final ArrayList<XMLNode> mChildren = new ArrayList<XMLNode>();

	public XMLNode() {
	}

	private XMLNode(String name) {
		mName = name;
	}

	/**
	 * Returns null when no element lies at the path.
	 */
	public XMLNode getChild(String path) {
		XMLNode node = this;
		for (String name : path.split("/")) {
			XMLNode found = null;
			for (XMLNode child : node.mChildren) {
				if (child.mName.equals(name)) {
					found = child;
					break;
				}
			}
			if (found == null) return null;
			node = found;
		}
		return node;
	}

	/**
	 * Every element named as the last part of the path, under the first element of the path before
	 * it; an empty list when there is none.
	 */
	public ArrayList<XMLNode> getChildren(String path) {
		ArrayList<XMLNode> result = new ArrayList<XMLNode>();
		int slash = path.lastIndexOf('/');
		XMLNode parent = slash < 0 ? this : getChild(path.substring(0, slash));
		if (parent != null) {
			String name = path.substring(slash + 1);
			for (XMLNode child : parent.mChildren) {
				if (child.mName.equals(name)) result.add(child);
			}
		}
		return result;
	}

	/**
	 * The trimmed text of the element at the path, or null when there is none.
	 */
	public String read(String path) {
		XMLNode node = getChild(path);
		return node != null ? node.getText() : null;
	}

	/**
	 * The text at the path as a number; 0 when there is none or it is not a whole number.
	 */
	public int readAsInt(String path) {
		try {
			return Integer.parseInt(read(path));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The child elements as fields: an element without children gives its text, one with children
	 * a nested Record, and a name that repeats a RecordSet of those, in document order.
	 */
	public Record toRecord() {
		Record record = new Record();
		for (XMLNode child : mChildren) {
			Object value = child.mChildren.isEmpty() ? child.getText() : child.toRecord();
			Object previous = record.getObject(child.mName);
			if (previous == null) {
				record.put(child.mName, value);
			} else if (previous instanceof RecordSet) {
				((RecordSet) previous).add(asRecord(value));
			} else {
				record.put(child.mName, new RecordSet(asRecord(previous), asRecord(value)));
			}
		}
		return record;
	}

	/**
	 * Returns null when no element lies at the path.
	 */
	public Record toRecord(String path) {
		XMLNode node = getChild(path);
		return node != null ? node.toRecord() : null;
	}

	/**
	 * One Record for each element that getChildren finds; an empty set when there is none.
	 */
	public RecordSet toRecordSet(String path) {
		RecordSet records = new RecordSet();
		for (XMLNode node : getChildren(path)) {
			records.add(node.toRecord());
		}
		return records;
	}

	private String getText() {
		return mText.toString().trim();
	}

	private static Record asRecord(Object value) {
		return value instanceof Record ? (Record) value : new Record();
	}

	/**
	 * Reads a whole document. The node it returns stands for the document, and the document's own
	 * element is its child, so paths start with that element's name.
	 */
	public class PullHandler {

		public XMLNode parse(InputStream input) throws IOException, DataFormatException {
			XMLNode document = new XMLNode();
			ArrayList<XMLNode> open = new ArrayList<XMLNode>();
			open.add(document);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(input, null);
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					XMLNode current = open.get(open.size() - 1);
					if (event == XmlPullParser.START_TAG) {
						XMLNode child = new XMLNode(parser.getName());
						current.mChildren.add(child);
						open.add(child);
					} else if (event == XmlPullParser.END_TAG) {
						open.remove(open.size() - 1);
					} else if (event == XmlPullParser.TEXT) {
						current.mText.append(parser.getText());
					}
				}
			} catch (XmlPullParserException e) {
				throw (DataFormatException) new DataFormatException(e.getMessage()).initCause(e);
			}
			if (document.mChildren.isEmpty()) throw new DataFormatException("The document has no element");
			return document;
		}
	}
}
