/*
 * SAX handler that flattens a polar XML file into strings for PolarData.load. It collects the
 * header attributes, the speeds element's sail, an angle string gathering each wind element's
 * angle attribute followed by a space, and a wind string gathering each wind element's trimmed
 * text followed by ';'. getField hands these out after load, and save reuses document for output.
 */
package polar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class PolarXmlHandler
		extends DefaultHandler
{
	/**
	 * Filled by PolarData.save for writing; parsing does not set it.
	 */
	public Document document;

	public String	speeds;
	
	public String	sail;

	public String boatname;

	public String angle;

	public String version;

	public String 	wind;

	public final StringBuilder text = new StringBuilder(256);

	public PolarXmlHandler()
	{
	}

	/**
	 * angle and wind are trimmed, other fields are returned raw, and unknown names give null;
	 * asking for angle or wind before any load fails on null.
	 */
	public final String getField(String field)
	{
		String value;
		if (field.equals("windspeed"))
		{
			value = speeds;
		} else if (field.equals("angle"))
		{
			value = angle.trim();
		} else if (field.equals("wind"))
		{
			value = wind.trim();
		} else if (field.equals("version"))
		{
			value = version;
		} else if (field.equals("name"))
		{
			value = boatname;
		} else if (field.equals("sail"))
		{
			value = sail;
		}
		else
		{
			value = null;
		}
		return value;
	}

	public final void load(	String path	)		throws IOException, ParserConfigurationException, SAXException
	{
		// A missing file returns without touching any field. Only angle and wind are reset, so
		// header values from an earlier load survive a file that lacks them.
		File f = new File(path);
		if (f.exists())
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespaces off, the qualified name passed to the callbacks is the raw tag
			// compared below.
			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException | SAXException e)
			{
				// Parser without support for these features
			}
			SAXParser saxParser = factory.newSAXParser();
			InputSource xml = new InputSource(new FileInputStream(f));
			angle = "";
			wind = "";
			saxParser.parse(xml, this);
		}
	}

	/**
	 * SAX may deliver one element's text in several chunks, so the chunks are appended.
	 */
	@Override
	public final void characters(char[] ch, int offset, int length)
	{
		String chars = new String(ch, offset, length);
		text.append(chars);
	}

	/**
	 * Text is cleared at every start and end tag, so a wind element without children contributes
	 * just its own content.
	 */
	@Override
	public final void endElement(String uri, String localName, String name)
	{
				if (name.equals("speeds"))
		{
		}
				else		if (name.equals("wind"))
		{
			wind += text.toString().trim() + ";";
		}
		text.setLength(0);
	}

	@Override
	public final void setDocumentLocator(Locator locator)
	{
	}

	@Override
	public final void startElement(String uri, String localName, String name, Attributes attributes)
	{

		if (name.equals("header"))
		{
			version = attributes.getValue("version");
			boatname 	= attributes.getValue("name");
			speeds = attributes.getValue("windspeed");
		}
		else
		if (name.equals("wind"))
		{
			angle += attributes.getValue("angle") + " ";
		}	
		else 
		if (name.equals("speeds"))
		{
			// A speeds element discards the rows gathered so far, so only the last speeds block
			// survives.
			wind = "";
			angle = "";
			sail = attributes.getValue("sail");
		}	

		text.setLength(0);
	}
}
