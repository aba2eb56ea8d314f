/*
 * Runs one file job on its own thread, picked by taskType: parsing an overlay-list XML file into a
 * string list, importing KML or GPX areas, copying a picked route file to a temp file and
 * detecting KML, importing a route file by its extension, or importing a waypoint file. Any other
 * type loads icons from a directory into a BitmapCache. input carries the file, intent, URI or
 * path; owner is the object the job fills or whose activity it uses; handler receives the outcome.
 * Most jobs send result as the message's what. The route-copy job instead sends message 100 with
 * the temp file's path as obj.
 */
package app.track;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.aftrack.AFTrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.files.FileUtils;
import app.log.BitmapCache;
import app.log.Log2;
import app.ui.TrackHandler;
import app.ui2.AreaListFragment;
import app.ui2.RouteListFragment;
import app.util.ResultHolder;

public final class FileLoaderThread extends Thread {
    public final Object input; // typically a file
    public final Handler handler;
    public final Object owner;
    public final int taskType;
    /**
     * Starts at 0 and stays 0 when no extension matches or an import throws before returning,
     * because the catch blocks leave it unchanged.
     */
    public int result = 0;

    /**
     * The TrackHandler is stored in the Handler field and receives the completion message.
     */
    public FileLoaderThread(File in, ArrayList<String> list, TrackHandler trackHandler) {
        // xml file parser for overlay list
        // input: xml-file
        // handler: messages to gui
        // owner: update string list
        super("OvlListParser-Thread");
        taskType = 0;
        input = in;
        owner = list;
        handler = trackHandler;
    }

    public FileLoaderThread(Object owner, Object input, Handler handler, int taskType) {
        // input: intent, uri, path or directory
        // handler: messages to gui
        // owner: instance to work with
        this.taskType = taskType;
        this.owner = owner;
        this.input = input;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // Used only by the route-copy job to count sniffed lines.
        int lineCount;
        switch (taskType) {
            case 0:
                // read xml
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Parsers that reject the entity features throw; this is ignored and parsing
                // continues with default settings.
                try {
                    // no external entities
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // feature not supported by this parser
                }
                try {
                    SAXParser sp = spf.newSAXParser();
                    if (sp != null) {
                        // create content list from *.xml files
                        InputStream fileIn = new FileInputStream((File)input);
                        try {
                            ArrayList<String> list = (ArrayList<String>) owner;
                            // The handler appends straight into the owner list. A parse failure is
                            // only logged, and the handler still receives result 0.
                            sp.parse(fileIn, new MapSourceXmlHandler(list, 0));
                        } finally {
                            fileIn.close();
                        }
                    }
                } catch (Exception e) {
                    //parsing error
                    Log2.i("AFTrack-Lite", "SAXParser: " + e);
                }
                handler.sendEmptyMessage(result);
                break;
            case 1:
                Intent importInfo = (Intent) input;

                // import kml as track (AFTrack)
                if (importInfo.hasExtra("RESULT_PATH")) {
                    try {
                        // from FileChooser
                        File kmlFile = new File(importInfo.getExtras().getString("RESULT_PATH"));
                        String kmlName = kmlFile.getPath();
                        String gDirPath = kmlFile.getParentFile().getPath();
                        FileUtils.saveImportDirectory(AFTrack.getAppContext(), gDirPath);

                        if (kmlName.toLowerCase().endsWith(".kml") || kmlName.toLowerCase().endsWith(".kml.txt")) {
                            result = AreaManager.importKml(AreaListFragment.formatMode, kmlName);
                        } else if (kmlName.toLowerCase().endsWith(".gpx")) {
                            result = AreaManager.importGpx(AreaListFragment.formatMode, kmlName);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // copy content to temp dir now
                    Uri data = importInfo.getData();
                    // A picked URI is first copied to a temp file that keeps the text after the
                    // last dot as its extension. Example: track.gpx gives gpx, while a name with
                    // no dot such as route gives route, because lastIndexOf returns -1.
                    DocumentFile pickedFile = DocumentFile.fromSingleUri(((AreaListFragment)owner).getActivity(), data);
                    String contentType = pickedFile.getType();
                    String fileName = pickedFile.getName();
                    int cut = fileName.lastIndexOf(".");
                    String fileExtension = fileName.substring(cut + 1);

                    // create temp copy
                    ResultHolder tempCopy = FileUtils.copyToTempFile(data, fileExtension);

                    String kmlName = (String) tempCopy.value;
                    // These tests match the suffix without a leading dot, and the temp copy's path
                    // is passed to the importer.
                    if (pickedFile.getName().toLowerCase().endsWith("kml") || pickedFile.getName().toLowerCase().endsWith("kml.txt")) {
                        result = AreaManager.importKml(AreaListFragment.formatMode, kmlName);
                    } else if (pickedFile.getName().toLowerCase().endsWith("gpx")) {
                        result = AreaManager.importGpx(AreaListFragment.formatMode, kmlName);
                    }
                }
                handler.sendEmptyMessage(result);
                break;
            case 2:
                // import kml for routeListFragment: check string, then open file dialog
                try {
                    // The whole content is copied line by line into temp.<extension> in the app's
                    // external files directory, ending every line with a newline.
                    DocumentFile pickedFile = DocumentFile.fromSingleUri(((RouteListFragment)owner).getActivity(), (Uri) input);
                    String contentType = pickedFile.getType();
                    String fileName = pickedFile.getName();
                    int cut = fileName.lastIndexOf(".");
                    String fileExtension = fileName.substring(cut + 1);

                    // test content
                    InputStream reader = ((RouteListFragment)owner).getActivity().getContentResolver().openInputStream((Uri) input);
                    BufferedReader buf = new BufferedReader(new InputStreamReader(reader));
                    String line;
                    File temp = new File(((RouteListFragment) owner).getActivity().getExternalFilesDir(null).getAbsolutePath(), "temp." + fileExtension);
                    try {
                        FileOutputStream chopStream = new FileOutputStream(temp);
                        try {
                            while ((line = buf.readLine()) != null) {
                                String feedLine = line + "\n";
                                chopStream.write(feedLine.getBytes());
                            }
                        } finally {
                            chopStream.close();
                        }
                    } finally {
                        reader.close();
                    }

                    // catch only few lines
                    buf = new BufferedReader(new FileReader(temp));
                    String firstLines = "";
                    lineCount = 0;
                    try {
                        while (firstLines != null && lineCount < 3) {
                            firstLines += buf.readLine();
                            firstLines += "\n";
                            lineCount++;
                        }
                        firstLines += buf.readLine();
                    } finally {
                        buf.close();
                    }

                    // distinct content
                    if (firstLines.toLowerCase().contains("<kml")) {
                        // parse local here
                        File kmlFormatTemp = new File(((RouteListFragment) owner).getActivity().getExternalFilesDir(null).getAbsolutePath(), "temp.kml");
                        temp.renameTo(kmlFormatTemp);
                        temp = new File(((RouteListFragment) owner).getActivity().getExternalFilesDir(null).getAbsolutePath(), "temp.kml");
                    }

                    // Message 100 is sent with the absolute path only when a handler is set and
                    // the file is readable. On IO errors the stack trace is printed and no message
                    // is sent.
                    if (handler != null && temp.canRead()) {
                        // load for result
                        Message msg = handler.obtainMessage(100, temp.getAbsolutePath());
                        handler.sendMessage(msg);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                // import file from string
                try {
                    // A bare name has no parent, so getParentFile returns null and getPath throws.
                    // The catch then leaves result 0 and message 0 is sent.
                    File kmlFile = new File((String)input);
                    String kmlName = kmlFile.getPath();
                    String gDirPath = kmlFile.getParentFile().getPath();
                    FileUtils.saveImportDirectory(((RouteListFragment)owner).getActivity(), gDirPath);

                    // file loader with format autodetect
                    long timeStart = System.currentTimeMillis();
                    // Dispatches on the lower-cased extension: .gpx, .kml or .kml.txt, .tcx, .igc,
                    // .geojson or .json. Any other name leaves result 0.
                    if (kmlName.toLowerCase().endsWith(".gpx")) {
                        result = RouteManager.importGpx(kmlName);
                    } else if (kmlName.toLowerCase().endsWith(".kml") || kmlName.toLowerCase().endsWith(".kml.txt")) {
                        result = RouteManager.importKml(kmlName);
                    } else if (kmlName.toLowerCase().endsWith(".tcx")) {
                        result = RouteManager.importTcx(kmlName);
                    } else if (kmlName.toLowerCase().endsWith(".igc")) {
                        result = RouteManager.importIgc(kmlName);
                    } else if (kmlName.toLowerCase().endsWith(".geojson") || kmlName.toLowerCase().endsWith(".json")) {
                        result = RouteManager.importGeoJson(kmlName);
                    }
                    long timeStop = System.currentTimeMillis();
                } catch (Exception e) {
                }
                handler.sendEmptyMessage(result);
                break;
            case 4:
                // import kml as waypoint (AFTrack)
                try {
                    if (((Intent)input).hasExtra("RESULT_PATH")) {
                        // from FileChooser
                        File kmlFile = new File(((Intent)input).getExtras().getString("RESULT_PATH"));
                        String kmlName = kmlFile.getPath();
                        // The extension is the text after the last dot; for example, /x/a.kml
                        // gives kml. It is passed to importTrackFile together with the full path.
                        int cut = kmlName.lastIndexOf('.');
                        String kmlModel = kmlName.substring(0, cut);

                        // Check format
                        String extension = kmlName.substring(cut+1);

                        if (kmlName.startsWith("content:")) {
                            DocumentFile pickedFile = DocumentFile.fromSingleUri(AFTrack.getAppContext(), Uri.parse(kmlName));
                            String fileName = pickedFile.getName();
                        } else {
                            String fileName = new File(kmlName).getName();
                        }

                        result = WaypointManager.importTrackFile(kmlName, extension);
                    } else {
                        // Without a file path, the intent's URI is imported directly by
                        // WaypointManager.
                        Uri data = ((Intent)input).getData();

                        result = WaypointManager.importTrackFromUri(data);
                    }
                } catch (Exception e) {
                }
                handler.sendEmptyMessage(result);
                break;
            default:
                // Any other type treats owner as a BitmapCache and input as the directory to load.
                // The handler then receives result 0.
                BitmapCache iconCache = (BitmapCache)owner;
                iconCache.loadDirectory((File)input);

                // notify gui
                handler.sendEmptyMessage(result);
        }
    }
}
