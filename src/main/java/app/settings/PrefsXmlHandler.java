/*
 * SAX handler that writes entries from a preferences XML file into the given SharedPreferences.
 * startElement clears the text buffer and remembers the entry's name attribute, and characters
 * collects the element text. endElement then stores that text under the remembered name, using the
 * type given by the element name, such as java.lang.Integer. Each stored entry is applied on its
 * own, so entries written before a failure stay saved.
 */
package app.settings;

import android.content.SharedPreferences;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.log.Log2;

public final class PrefsXmlHandler extends DefaultHandler {
    public final SharedPreferences prefs;

    public String currentName;
    public final StringBuilder textBuffer = new StringBuilder(256);

    public PrefsXmlHandler(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * SAX may deliver one element's text in several pieces, so each piece is appended rather than
     * assigned.
     */
    public void characters(char[] ch, int start, int length) {
        String val = new String(ch, start, length);
        textBuffer.append(val);
    }

    public void endElement(String uri, String localName, String name) {
        SharedPreferences.Editor e;
        String val;
        if (name.equals("java.lang.String")) {
            // These directory and theme keys are never imported, so the device keeps its own
            // values for them.
            if (currentName.equals("layouttheme")
                    || currentName.equals("mapimportdir")
                    || currentName.equals("importdir")
                    || currentName.equals("layoutimportdir")
                    || currentName.equals("layouttheme")) return;
            e = prefs.edit().putString(currentName, textBuffer.toString().trim());
        } else if (name.equals("java.lang.Boolean")) {
            // Any trimmed text other than exactly "true" is stored as false.
            e = prefs.edit().putBoolean(currentName, textBuffer.toString().trim().equals("true"));
        } else if (name.equals("java.lang.Float")) {
            val = textBuffer.toString().trim();
            // A malformed number throws NumberFormatException out of the handler and ends the
            // parse; entries applied before it stay saved.
            e = prefs.edit().putFloat(currentName, Float.parseFloat(val));
        } else if (name.equals("java.lang.Integer")) {
            val = textBuffer.toString().trim();
            e = prefs.edit().putInt(currentName, Integer.parseInt(val));
        } else if (name.equals("java.lang.Long")) {
            val = textBuffer.toString().trim();
            e = prefs.edit().putLong(currentName, Long.parseLong(val));
        } else if (name.equals("map")) {
            // The closing map tag carries no value to store.
            return;
        } else {
            // Unrecognized element types are only logged and write nothing.
            Log2.i("AFTrack-Lite", "unknown pref " + currentName);
            return;
        }
        e.apply();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        textBuffer.setLength(0);
        // Skipping the map root stops its missing name attribute from overwriting currentName.
        if (!localName.equalsIgnoreCase("map")) {
            currentName = attributes.getValue("name");
        }
        super.startElement(uri, localName, name, attributes);
    }
}
