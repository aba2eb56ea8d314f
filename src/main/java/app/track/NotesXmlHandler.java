/*
 * SAX handler that builds OsmNote objects from a notes document. An osm element starts a new notes
 * list, each note element appends a note with its lat and lon attributes, and html and
 * date_created elements fill that note from buffered text. The list and current note are static,
 * so they are shared across handler instances and outlive the parse.
 */
package app.track;

import java.util.concurrent.CopyOnWriteArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses OpenStreetMap notes from an XML document
 */
public final class NotesXmlHandler extends DefaultHandler {
	public final StringBuilder textBuffer = new StringBuilder(256);
	public Boolean collecting;
	public String lastValue = null;

	public static OsmNote currentNote;
	/**
	 * Created by an osm element, which must come before any note element because notes.add runs
	 * against it.
	 */
	public static CopyOnWriteArrayList notes;

	public NotesXmlHandler() {
		collecting = false;
	}

	@Override
	public void characters(char[] chars, int start, int length) {
		if (collecting) {
			String text = new String(chars, start, length);

			lastValue = text;
			textBuffer.append(text);
		}
	}

	@Override
	public void endElement(String uri, String localName, String tag) {
		// Text after a closing tag, such as whitespace between elements, is ignored until the next
		// start tag.
		collecting = false;

		if (tag.equalsIgnoreCase("id")) {
			currentNote.getClass();
		} else if (tag.equalsIgnoreCase("comment")) {
		} else if (tag.equalsIgnoreCase("html")) {
			currentNote.htmlLines.add(textBuffer.toString());
		} else if (tag.equalsIgnoreCase("text")) {
		} else if (tag.equalsIgnoreCase("date_created")) {
			currentNote.date = textBuffer.toString();
		}
	}

    @Override
	public void startElement(String nsUri, String localName, String tag, Attributes attributes) {
		collecting = true;
		// Clearing at every start tag means the text saved at an end tag is only what followed the
		// most recent start tag.
		textBuffer.setLength(0);

		if (tag.equals("osm")) {
			notes = new CopyOnWriteArrayList();
		} else if (tag.equals("note")) {
			currentNote = new OsmNote();
			
			notes.add(currentNote);
			String str = attributes.getValue("lat");
			// A missing lat or lon attribute makes parseDouble throw.
			currentNote.latitude = Double.parseDouble(str);
			str = attributes.getValue("lon");
			currentNote.longitude = Double.parseDouble(str);
		} else if (tag.equals("comments")) {
		}
	}
}
