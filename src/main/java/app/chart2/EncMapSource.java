/*
 * Loads an S-57 electronic chart, either a single cell or a .031 catalog, from a file path or a
 * content: document URI, and stores its bounds, center, name and timestamp in public fields. For a
 * catalog it also opens each listed .000 cell to read its bounds and writes a JSON index of all
 * members beside the catalog, or in the app cache if that write fails. The getters report these
 * fields to MapOverlay callers, and the draw methods do nothing. openChart keeps readers open in
 * openReaders until closeCharts releases them.
 */
package app.chart2;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.MapOverlay;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.log.GeoPoint;
import app.log.Log2;
import app.track.MapManager;
import app.tilecache.DrawParams;
import map.projection.MapProjection;
import map.projection.TileProjection;
import chart.s57.S57FileReader;
import app.files.FileUtils;
import app.paths.AppPaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EncMapSource extends MapOverlay
{
  /**
   * Filled only by openChart, and each reader stays loaded until closeCharts; load never adds to
   * this list.
   */
  public final ArrayList<S57FileReader> openReaders = new ArrayList<>();
  public double centerLat;
  public double centerLon;
  public String fileName;
  public String filePath;
  public long lastModified;
  public double north;
  public double east;
  public double south;
  public double west;
  /**
   * Centered and zoomed by each successful load; getProjection returns it and getMetersPerPixel
   * reads its metersPerPixel.
   */
  public final TileProjection chart = new TileProjection(13);
  /**
   * Each successful load resets minZoom and maxZoom to 6 and 22; tileX and tileY hold only what
   * setTile or setTileFromPoint stored.
   */
  public int minZoom = 6, maxZoom = 22, tileX, tileY;
  /**
   * Overwritten by the chart description of each catalog member that has a non-empty one, so the
   * last such member wins.
   */
  public String format = "S57";

  @Override
  public final boolean load(String pFile)
  {
    // The finally block releases this reader on every path, so after load only the copied bounds
    // and metadata remain, not an open chart.
    S57FileReader reader = new S57FileReader();
    boolean bOk = true;

    try
    {
      // A .031 name is handled as a catalog; any other name is loaded as a single chart cell.
      if (pFile.endsWith(".031"))
      {
        List<String> chartfileNames = null;
        List<File> files = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        // For a "tmp.031" name no catalog is parsed; the directory is scanned instead, and its
        // .000 cells become the chart list.
        if (pFile.endsWith("tmp.031"))
        {
          if (pFile.startsWith("content:"))
          {
            chartfileNames = new ArrayList<String>();
            Uri tree =  Uri.parse(pFile.substring(0, pFile.lastIndexOf("/")));
            DocumentFile documentTree = DocumentFile.fromTreeUri(AFTrack.getContext(), tree);
            DocumentFile[] docFiles = documentTree.listFiles();
            // If listFiles returns null, chartfileNames stays empty, and fileName and lastModified
            // are left unchanged.
            if (docFiles != null)
            {
              for (DocumentFile file : docFiles)
              {
                if (file.getName().endsWith(".000"))
                {
                  chartfileNames.add(file.getName());
                }
              }
              fileName = documentTree.getName();
              lastModified = documentTree.lastModified();
            }
          }
          else
          {
            File file = new File(pFile);
            files.addAll(Arrays.asList(file.getParentFile().listFiles()));
            chartfileNames = new ArrayList<String>();
            for (Iterator<File> iterator = files.iterator(); iterator.hasNext();)
            {
              file = iterator.next();
              // .000 Datei finden
              if (file.getName().endsWith(".000"))
              {
                // .000 Datei merken für catalog
                chartfileNames.add(file.getName());
              }
            }
            // After the loop, file is the last entry listed, whose parent is the scanned
            // directory, so that folder's name becomes fileName.
            fileName = file.getParentFile().getName();
            lastModified = file.getParentFile().lastModified();
          }
        }
        else
        {
          if (pFile.startsWith("content:"))
          {
            Uri tree = Uri.parse(pFile.substring(0, pFile.lastIndexOf("/")));
            DocumentFile documentTree = DocumentFile.fromTreeUri(AFTrack.getContext(), tree);
            if (documentTree.isDirectory())
            {
              // An existing CATALOG.031.json is deleted before reading, so the index is always
              // rebuilt below.
              DocumentFile del = documentTree.findFile("CATALOG.031.json");
              if (del != null && del.exists())
                del.delete();
              DocumentFile docFile = documentTree.findFile("CATALOG.031");
              if (!docFile.canRead())
                bOk = false;
              else
              {
                Bundle args = new Bundle();
                args.putString("file" , docFile.getUri().toString());
                // The directory URI is passed along with the catalog URI under "dir".
                args.putString("dir" , pFile.substring(0, pFile.lastIndexOf("/")));
                bOk = reader.loadChart(args, true);
              }
            }
          }
          else
          {
            Bundle args = new Bundle();
            args.putString("file" , pFile);
            bOk = reader.loadChart(args, true);
          }
        }
        // A failed catalog or cell read leaves bOk false and ends at return false.
        if (bOk)
        {
          Log2.info("ENCMap","checkMapFilename openFile " + (System.currentTimeMillis() - startTime) + "ms");

          // create json index file
          if (pFile.endsWith(".031"))
          {
            boolean useSAFFiles = false;
            Map<String, Uri> docUriMap = new HashMap<>();
            String title;
            DocumentFile documentTree = null;
            File file = null;
            Uri dirUri = null;
            if (pFile.startsWith("content:"))
            {
              useSAFFiles = true;
              dirUri = Uri.parse(pFile.substring(0, pFile.lastIndexOf("/")));
              documentTree = DocumentFile.fromTreeUri(AFTrack.getContext(), dirUri);
              // The map is used below to look up each member's document URI by its name; below
              // Lollipop it stays empty.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                docUriMap = FileUtils.listDocumentUris(AFTrack.getContext(), dirUri.toString());
              title = documentTree.getName();
              fileName = title;
            }
            else
            {
              file = new File(pFile);
              // Reduces the parent path to its last segment, e.g. "/sdcard/enc/US5/CATALOG.031"
              // gives "US5".
              title = file.getParent();
              title = title.substring(title.lastIndexOf('/') + 1);
              fileName = title;
            }
            JSONArray array = new JSONArray();
            // Names the reader collected from the catalog take precedence over the names from the
            // directory scan.
            if (reader.getKeyNames() != null)
              chartfileNames = reader.getKeyNames();
            if (chartfileNames != null && chartfileNames.size() > 0)
            {
              reader.clearKeyNames();
              for (Iterator<String> iterator = chartfileNames.iterator(); iterator.hasNext();)
              {
                title = iterator.next();
                String ext;
                Bundle args = new Bundle();
                if (useSAFFiles)
                {
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    ext = null;
                  else
                  {
                    com.google.android.gms.common.Api21Compat.treeDocumentId(dirUri);
                    Uri docUri = docUriMap.get(title);
                    DocumentFile docFile = DocumentFile.fromSingleUri(AFTrack.getContext(), docUri);
                    // A member that is absent from the directory is skipped, so it gets neither a
                    // JSON entry nor a record.
                    if (docFile == null || !docFile.exists())
                      continue;
                    ext = docFile.getUri().toString();
                    args.putString("file", docFile.getUri().toString());
                  }
                }
                else
                {
                  File file2 = new File(file.getParentFile(), title);
                  if (!file2.exists())
                    continue;
                  ext = file2.getAbsolutePath();
                  args.putString("file" , file2.getAbsolutePath());
                }
                // Only .000 cells are opened to read their bounds; any other listed file gets a
                // name-only entry whose desc is the text after the last slash.
                if (title.endsWith(".000"))
                {
                  // Each cell gets its own short-lived reader, released right after use, so at
                  // most one member is open at a time.
                  S57FileReader tmpReader = new S57FileReader();
                  if (tmpReader.loadChart(args, true))
                  {
                    // Top and bottom hold latitudes and left and right hold longitudes, which is
                    // how they are stored as lat0/lat1 and lon0/lon1.
                    RectF bounds = new RectF();
                    tmpReader.fillBounds(bounds);
                    if (tmpReader.getChartDescription().length() > 0)
                      format = tmpReader.getChartDescription();
                    JSONObject jsonObject = new JSONObject();
                    try
                    {
                      jsonObject.put("name", ext);
                      jsonObject.put("desc", tmpReader.getChartName());
                      jsonObject.put("lat0", bounds.top);
                      jsonObject.put("lon0", bounds.left);
                      jsonObject.put("lat1", bounds.bottom);
                      jsonObject.put("lon1", bounds.right);
                      // The edition date is stored under "scale" and, cast to int, passed to
                      // addRecord together with the bounds as strings.
                      jsonObject.put("scale", tmpReader.getEditionDate());
                      array.put(jsonObject);
                      reader.addRecord(ext, "" + bounds.top, "" + bounds.bottom, "" + bounds.left, "" + bounds.right, (int) tmpReader.getEditionDate());
                    }
                    catch (JSONException e)
                    {
                      // A JSON error drops only this member's entry; the loop goes on with the
                      // next name.
                      e.printStackTrace();
                    }
                  }
                  tmpReader.clearCollections();
                  tmpReader.releaseChart();
                }
                else
                {
                  JSONObject jsonObject = new JSONObject();
                  try
                  {
                    jsonObject.put("name", ext.toString());
                    jsonObject.put("desc", ext.toString().substring(ext.toString().lastIndexOf("/")+1));
                    array.put(jsonObject);
                  }
                  catch (JSONException e)
                  {
                    e.printStackTrace();
                  }
                }
              }
              array.toString();
              if (useSAFFiles)
              {
                // The index is named after the catalog file plus ".json", e.g. "CATALOG.031.json";
                // any existing copy is deleted so the new file replaces it.
                DocumentFile jsonFile = documentTree.findFile(pFile.substring(pFile.lastIndexOf("/")+1) + ".json");
                if (jsonFile != null && jsonFile.exists())
                  jsonFile.delete();
                jsonFile = documentTree.createFile("text/json", pFile.substring(pFile.lastIndexOf("/")+1) + ".json");
                if (jsonFile != null && jsonFile.canWrite())
                  FileUtils.writeText(AFTrack.getContext(), jsonFile.getUri(), array.toString());
              }
              else
              {
                try
                {
                  FileWriter writer = null;
                  try
                  {
                    // The index is written beside the catalog first; if that cannot be opened, it
                    // goes to the app cache dir under the folder name, e.g.
                    // cacheDir/US5/CATALOG.031.json.
                    writer = new FileWriter(file.getAbsoluteFile() + ".json");
                  }
                  catch (IOException e)
                  {
                    File inDir = new File(AppPaths.cacheDir, file.getParentFile().getName());
                    inDir.mkdirs();
                    inDir = new File(AppPaths.cacheDir, file.getParentFile().getName() + "/" + file.getName() + ".json");
                    writer = new FileWriter(inDir.getAbsoluteFile());
                  }
                  writer.write(array.toString());
                  writer.flush();
                  writer.close();
                }
                catch (IOException e)
                {
                  // A failed write is only logged, and load still goes on to return true.
                  Log.e("Exception", "File write failed: " + e.toString());
                }
              }
            }
            else
            {
              // the catalog lists no chart files
              return false;
            }
          }

          // These remaining steps are the same as in the single-cell branch below.
          filePath = pFile;
          long start = System.currentTimeMillis();
          Log2.info("ENCMap","scanGeoData " + (System.currentTimeMillis() - start) + "ms");
          RectF bounds = new RectF();
          reader.fillBounds(bounds);
          west = bounds.left;
          east = bounds.right;
          south = bounds.bottom;
          north = bounds.top;
          // The center is the midpoint of the bounds, e.g. north 54 and south 53 give centerLat
          // 53.5.
          centerLat = north - ((north - south) / 2.0);
          centerLon = west + ((east - west) / 2.0);
          // The initial zoom is derived from the reader's edition date through
          // MapManager.zoomForScale.
          int scale = MapManager.zoomForScale(reader.getEditionDate());
          minZoom = 6;
          maxZoom = 22;
          // The center is passed in microdegrees, e.g. 53.5 becomes 53500000; the int cast
          // truncates toward zero.
          chart.setCenterAndZoom((int) (centerLat * 1E6), (int) (centerLon * 1E6), scale);
          return true;

        }
      }
      else
      {
        long startTime = System.currentTimeMillis();
        Bundle args = new Bundle();
        args.putString("file" , pFile);
        bOk = reader.loadChart(args, true);
        if (bOk)
        {
          // Name and timestamp come from the File for a plain path and from the DocumentFile for a
          // content: URI.
          if (!pFile.startsWith("content:"))
          {
            File file = new File(pFile);
            fileName = file.getName();
            lastModified = file.lastModified();
          }
          else
          {
            DocumentFile docFile = DocumentFile.fromSingleUri(AFTrack.getContext(), Uri.parse(pFile));
            docFile.canRead();
            docFile.canWrite();
            lastModified = docFile.lastModified();
            fileName = docFile.getName();
          }
          Log2.info("ENCMap","checkMapFilename openFile " + (System.currentTimeMillis() - startTime) + "ms");

          filePath = pFile;
          long start = System.currentTimeMillis();
          Log2.info("ENCMap","scanGeoData " + (System.currentTimeMillis() - start) + "ms");
          RectF bounds = new RectF();
          reader.fillBounds(bounds);
          west = bounds.left;
          east = bounds.right;
          south = bounds.bottom;
          north = bounds.top;
          centerLat = north - ((north - south) / 2.0);
          centerLon = west + ((east - west) / 2.0);
          int scale = MapManager.zoomForScale(reader.getEditionDate());
          minZoom = 6;
          maxZoom = 22;
          chart.setCenterAndZoom((int) (centerLat * 1E6), (int) (centerLon * 1E6), scale);
          return true;

        }
      }
      // Reached when the catalog or cell read failed in either branch.
      return false;
    }
    catch (Exception e)
    {
      // Any exception is printed and reported as false; the finally block still releases the
      // reader.
      e.printStackTrace();
      return false;
    }
    finally
    {
      // Runs after return true as well, so no reader from load stays open.
      reader.clearCollections();
      reader.releaseChart();
    }
  }

  @Override
  public final void prepareDraw(DrawParams params)
  {
  }

  @Override
  public final void draw(Canvas canvas)
  {


  }

  @Override
  public final void resize(int pWidth, int pHeight)
  {
  }

  @Override
  public final void scroll(int pDx, int pDy)
  {
  }

  @Override
  public final void closeCharts()
  {
    // Releases each reader but leaves it in openReaders.
    for (Iterator<S57FileReader> iterator = openReaders.iterator(); iterator.hasNext();)
    {
      S57FileReader reader = iterator.next();
      reader.releaseChart();
    }
  }

  @Override
  public final double getMetersPerPixel()
  {
    return chart.metersPerPixel;
  }

  @Override
  public final int adjustZoom(int pZoom)
  {
    // The zoom is returned unchanged; it is not clamped to minZoom or maxZoom.
    return pZoom;
  }

  @Override
  public final int getCenterLatE6()
  {
    // The E6 getters scale degrees by 1e6 and truncate to int, e.g. 53.5 gives 53500000.
    return (int) (centerLat * 1E6);
  }

  @Override
  public final int getCenterLonE6()
  {
    return (int) (centerLon * 1E6);
  }

  /**
   * Return information about the map format.
   *
   * @return The name of the map format.
   */
  @Override
  public final String getFormat()
  {
    return format;
  }

  @Override
  public final long getLastModified()
  {
    return lastModified;
  }

  @Override
  public final String getFilePath()
  {
    return filePath;
  }

  @Override
  public final GeoPoint getTilePoint()
  {
    return new GeoPoint(tileX, tileY);
  }

  @Override
  public final int getTileX()
  {
    return tileX;
  }

  @Override
  public final int getTileY()
  {
    return tileY;
  }

  @Override
  public final void setTileFromPoint(GeoPoint pPoint)
  {
    // The point's latE6 is stored in tileX and its lonE6 in tileY, so getTilePoint rebuilds the
    // same point.
    tileX = pPoint.latE6;
    tileY = pPoint.lonE6;
  }

  @Override
  public final void setTile(int pTileX, int pTileY)
  {
    tileX = pTileX;
    tileY = pTileY;
  }

  @Override
  public final String getFileName()
  {
    return fileName;
  }

  @Override
  public final int getNorthE6()
  {
    return (int) (north * 1E6);
  }

  @Override
  public final int getEastE6()
  {
    return (int) (east * 1E6);
  }

  @Override
  public final int getMaxZoom()
  {
    return maxZoom;
  }

  @Override
  public final int getSouthE6()
  {
    return (int) (south * 1E6);
  }

  @Override
  public final int getWestE6()
  {
    return (int) (west * 1E6);
  }

  @Override
  public final int getMinZoom()
  {
    return minZoom;
  }

  @Override
  public final MapProjection getProjection()
  {
    return chart;
  }

  @Override
  public final boolean openChart(String pFileName)
  {
    S57FileReader reader = new S57FileReader();
    Bundle args = new Bundle();
    args.putString("file" , pFileName);
    File file = new File(pFileName);
    // Unlike load, this passes false to loadChart and keeps the reader open in openReaders on
    // success; on failure it is released at once.
    if (reader.loadChart(args, false))
    {
      fileName = file.getName();
      filePath = pFileName;
      lastModified = file.lastModified();
      openReaders.add(reader);
      return true;
    }
    reader.releaseChart();
    return false;
  }

  @Override
  public final void setFileName(String pFileName)
  {
    fileName = pFileName;
  }

}
