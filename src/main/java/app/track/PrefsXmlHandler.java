/*
 * SAX handler that copies boolean and string entries from a SharedPreferences-style XML file into
 * the given preferences, writing each value with its own edit and apply. Booleans are written at
 * their start tag from the value attribute. Strings are buffered between tags and written at the
 * closing tag, only while inside a map element.
 */
package app.track;

import android.content.SharedPreferences;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Imports preference values from a SharedPreferences XML file
 */
public final class PrefsXmlHandler extends DefaultHandler {
	public static final int STATE_NONE = 0;
	public final StringBuilder textBuffer = new StringBuilder(256);
	public final SharedPreferences prefs;
	public boolean inMap;
	public boolean collectingText = true;
	public String prefKey = "";

	public PrefsXmlHandler(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	@Override
	public void characters(char[] chars, int start, int length) {
		String text;

		if (!collectingText) {
			return;
		}
		text = new String(chars, start, length);
		textBuffer.append(text);
	}

    @Override
    public void endElement(String nsUri, String localName, String tag) {
    	if (!inMap) {
    		return;
    	}
    	if (localName.equals("string")) {
    		// Empty text or an empty key writes nothing; surrounding whitespace is trimmed.
    		if (textBuffer.length() > 0 && prefKey.length() > 0) {
				String text = textBuffer.toString().trim();

				prefs.edit().putString(prefKey, text).apply();
    		}
    	} else if (localName.equals("map")) {
    		inMap = false;
    	}
		textBuffer.setLength(0);
	}

    @Override
	public void startElement(String uri, String localName, String tag, Attributes attributes) {
    	textBuffer.setLength(0);
    	// Text is collected only inside string elements; every other start tag turns collection
    	// off. Matching uses localName, not the qualified tag.
    	collectingText = false;
    	if (localName.equals("map")) {
    		inMap = true;
    	} else if (localName.equals("boolean")) {
    		String key = attributes.getValue("name");
    		String str = attributes.getValue("value");
    		// Any value containing true counts as true, and a missing value attribute makes
    		// contains throw. Unlike strings, booleans are written even outside a map element.
    		boolean val = str.contains("true");

    		prefs.edit().putBoolean(key, val).apply();
    	} else if (localName.equals("string")) {
    		prefKey = attributes.getValue("name");
    		collectingText = true;
    	}
	}
}
