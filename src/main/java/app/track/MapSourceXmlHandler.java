/*
 * Reads map source definitions from XML elements named map or wms, with case ignored, and acts in
 * one of three modes fixed by the constructor. It can fill the single source at a target position,
 * append a new tile source for every element to a list, or append only each element's label to a
 * list of names. Each constructor sets only one of source, sources and names, and startElement
 * tests them in that order. Map and wms elements are counted together in document order in every
 * mode. Other elements only reach the default handler.
 */
package app.track;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.map4.WmsTileSource;
import app.tilecache.DrawParams;
import app.tilecache.OsmTileSource;

public final class MapSourceXmlHandler extends DefaultHandler {
  public ArrayList sources;
  public DrawParams source;
  /**
   * Zero-based position among map and wms elements counted together: with targetIndex 2, the third
   * such element is used, whichever kind it is.
   */
  public int targetIndex = 0;
  /**
   * Count of map and wms elements seen so far. It advances before any mode test, so every mode
   * numbers elements the same way.
   */
  public int currentIndex = 0;
  public final ArrayList names;

  /**
   * In single-source mode a map match is written into the given object. A wms match replaces
   * this.source, so callers must read the field after parsing.
   */
  public MapSourceXmlHandler(DrawParams source, int mapIndex) {
    this.source = source;
    this.targetIndex = mapIndex;
    this.sources = null;
    this.names = null;
  }
  
  public MapSourceXmlHandler(ArrayList sources){
    this.sources = sources;
    this.source = null;
    this.targetIndex = 0;
    this.names = null;
  }

  /**
   * In names mode each element adds only its label, and wms labels get a suffix.
   */
  public MapSourceXmlHandler(ArrayList list, int i) {
    this.sources = null;
    this.names = list;
    this.source = null;
    this.targetIndex = 0;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    DrawParams source;
    int index;

    // localName is filled in only by a namespace-aware parser, so qName stands in for it
    // otherwise; names are compared ignoring case.
    String element = localName != null && localName.length() > 0 ? localName : qName;
    if (element.equalsIgnoreCase("map")) {
      index = this.currentIndex;
      this.currentIndex = index + 1;
      // The local copy only serves the null test; the assignments below go through this.source.
      if ((source = this.source) != null) {
        if (index == this.targetIndex) {
          this.source.displayName = atts.getValue("label");
          this.source.pathTemplate = atts.getValue("path");
          // A host value such as "a,b,c" gives three hosts and hostCount 3. A missing host
          // attribute makes split fail on null, and a missing or non-numeric zoom value makes
          // parseInt throw NumberFormatException, which ends the parse.
          this.source.hosts = atts.getValue("host").split(",");
          this.source.hostCount = this.source.hosts.length;
          this.source.minZoom = Integer.parseInt(atts.getValue("minzoom"));
          this.source.maxZoom = Integer.parseInt(atts.getValue("maxzoom"));
          this.source.fileExtension = atts.getValue("filetype");
          // In single-source mode the id defaults to an empty string, while list mode below
          // defaults it to "cache".
          this.source.id = "";
          if (atts.getIndex("cache") > -1) {
            this.source.id = atts.getValue("cache");
          }
          // The provider is "OSM" unless a cr attribute is present.
          this.source.provider = "OSM";
          if (atts.getIndex("cr") > -1) {
            this.source.provider = atts.getValue("cr");
          }
          if (atts.getIndex("http") > -1) {
            this.source.httpHeader = atts.getValue("http");
          }
          if (atts.getIndex("user-agent") > -1) {
            this.source.userAgent = atts.getValue("user-agent");
          }
          if (atts.getIndex("referer") > -1) {
            this.source.referer = atts.getValue("referer");
          }
        }
      } else if(sources != null) {
        // List mode builds a fresh entry for every map element, so the list keeps document order
        // and keeps duplicates.
        OsmTileSource osm = new OsmTileSource();
        osm.displayName = atts.getValue("label");
        osm.pathTemplate = atts.getValue("path");
        osm.hosts = atts.getValue("host").split(",");
        osm.hostCount = osm.hosts.length;
        osm.minZoom = Integer.parseInt(atts.getValue("minzoom"));
        osm.maxZoom = Integer.parseInt(atts.getValue("maxzoom"));
        osm.fileExtension = atts.getValue("filetype");
        // List entries take "cache" as their id when no cache attribute is given.
        osm.id = "cache";
        if (atts.getIndex("cache") > -1) {
          osm.id = atts.getValue("cache");
        }
        osm.provider = "OSM";
        if (atts.getIndex("cr") > -1) {
          osm.provider = atts.getValue("cr");
        }
        if (atts.getIndex("http") > -1) {
          osm.httpHeader = atts.getValue("http");
        }
        if (atts.getIndex("user-agent") > -1) {
          osm.userAgent = atts.getValue("user-agent");
        }
        if (atts.getIndex("referer") > -1) {
          osm.referer = atts.getValue("referer");
        }
        this.sources.add(osm);
      } else if (this.names != null) {
        String label = atts.getValue("label");
        this.names.add(label);
      }
    } else if (element.equalsIgnoreCase("wms")) {
      index = this.currentIndex;
      this.currentIndex = index + 1;
      if ((source = this.source) != null) {
        if (index == this.targetIndex) {
          // A matching wms element replaces the caller's object with a new WmsTileSource, so
          // nothing already set on the old object carries over.
          this.source = new WmsTileSource();

          // The " (wms)" suffix marks wms labels in all three modes.
          this.source.displayName = atts.getValue("label") + " (wms)";
          this.source.pathTemplate = atts.getValue("path");
          this.source.hosts = atts.getValue("host").split(",");
          this.source.hostCount = this.source.hosts.length;
          this.source.minZoom = Integer.parseInt(atts.getValue("minzoom"));
          this.source.maxZoom = Integer.parseInt(atts.getValue("maxzoom"));
          this.source.fileExtension = atts.getValue("filetype");
          this.source.id = "";
          if (atts.getIndex("cache") > -1) {
            this.source.id = atts.getValue("cache");
          }
          this.source.provider = "OSM";
          if (atts.getIndex("cr") > -1) {
            this.source.provider = atts.getValue("cr");
          }
          if (atts.getIndex("http") > -1) {
            this.source.httpHeader = atts.getValue("http");
          }
          if (atts.getIndex("user-agent") > -1) {
            this.source.userAgent = atts.getValue("user-agent");
          }
          if (atts.getIndex("referer") > -1) {
            this.source.referer = atts.getValue("referer");
          }
        }
      } else if(sources != null){
        WmsTileSource osm = new WmsTileSource();
        osm.displayName = atts.getValue("label") + " (wms)";
        osm.pathTemplate = atts.getValue("path");
        osm.hosts = atts.getValue("host").split(",");
        osm.hostCount = osm.hosts.length;
        osm.minZoom = Integer.parseInt(atts.getValue("minzoom"));
        osm.maxZoom = Integer.parseInt(atts.getValue("maxzoom"));
        osm.fileExtension = atts.getValue("filetype");
        osm.id = "cache";
        if (atts.getIndex("cache") > -1) {
          osm.id = atts.getValue("cache");
        }
        osm.provider = "OSM";
        if (atts.getIndex("cr") > -1) {
          osm.provider = atts.getValue("cr");
        }
        if (atts.getIndex("http") > -1) {
          osm.httpHeader = atts.getValue("http");
        }
        if (atts.getIndex("user-agent") > -1) {
          osm.userAgent = atts.getValue("user-agent");
        }
        if (atts.getIndex("referer") > -1) {
          osm.referer = atts.getValue("referer");
        }
        this.sources.add(osm);
      } else if (this.names != null) {
        String label = atts.getValue("label") + " (wms)";
        this.names.add(label);
      }      
    }
    // Every element, matched or not, is then passed to the default handler.
    super.startElement(uri, localName, qName, atts);
  }
}
