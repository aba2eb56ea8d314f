/*
 * Opens a zip archive named by a filesystem path or a content: URI and serves its entries as
 * streams or decoded bitmaps. A path is read through a random-access ZipFile and a content URI
 * through a sequential ZipInputStream; after a successful open only one of the two is set. The
 * status field gates access: openEntry returns null unless status is 1, which open and the content
 * branch of the constructor set on success and close resets to -1. loadBitmap appends the
 * extension found by detectExtension to a name, fetches that entry through openEntry and decodes
 * it.
 */
package app.map3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Messenger;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.aftrack.AFTrack;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.ui.WorkerThread;

import app.log.Log2;

import util.StringUtils;

/**
 * Source for Zip files, read either from the file system
 * or from a content URI.
 */
public final class ZipSource {

    /**
     * Wraps the handler passed to the constructor; the no-argument constructor leaves it null.
     */
    public Messenger messenger;

    /**
     * Holds the path or content URI string; in stream mode openEntry parses it again to reopen the
     * archive.
     */
    public String source;

    /**
     * Set only for filesystem sources.
     */
    public File file;

    /**
     * Random-access handle for filesystem sources, set by open; it stays null for content URIs.
     */
    public ZipFile zipFile;

    /**
     * Sequential reader for content URIs; open clears it once a ZipFile has been opened.
     */
    public ZipInputStream zipStream;

    /**
     * Started by the constructor with this instance for filesystem paths and for unreadable
     * content URIs. close interrupts it while it is alive.
     */
    public WorkerThread loaderThread;

    public String fileName = "None";

    /**
     * Includes the leading dot. loadBitmap appends it to entry names, and detectExtension replaces
     * it only when it finds a matching entry.
     */
    public String extension = ".png";

    /* Status of the ZipSource
     * 0  - nothing done yes
     * -1 - nothing done yes (default)
     * 1  - opened succesful
     * 2  - trouble opening zip
    */
    public int status = -1;

    /**
     * Leaves status at -1, so openEntry returns null until open succeeds.
     */
    public ZipSource() {
    }

    /**
     * @param handler handler wrapped in the messenger
     * @param source  zip file to open
    */
    public ZipSource(final Handler handler, final String source) {
        this.messenger = new Messenger(handler);

        this.source = source;

        // The content: prefix selects reading through a ContentResolver; anything else is treated
        // as a file path.
        if (source.startsWith("content:")) {

            Uri uuri = Uri.parse(source);
            DocumentFile def_doc = DocumentFile.fromSingleUri(AFTrack.getAppContext(), uuri);

            if (def_doc.canRead()) {
                // field shows the filename
                this.fileName = def_doc.getName();
                //  open source
                InputStream i;
                try {
                    i = AFTrack.getAppContext().getContentResolver().openInputStream(def_doc.getUri());
                    BufferedInputStream bufi = new BufferedInputStream(i);

                    zipStream = new ZipInputStream(bufi);

                    zipFile = null; // Not used
                    status = 1;

                    // This consumes entries from zipStream. That does no harm, because openEntry
                    // reopens the stream from source before every lookup.
                    detectExtension(); // sets this.extension

                } catch (final java.io.IOException e) {
                    Log2.error("UnZip", "UnZip error: " + e.getMessage(), e);
                    e.printStackTrace();
                    status = -1;
                    return;
                }
                return;
            }

        } else {
            // The archive is not opened here for a path, so status stays -1 until open is called.
            this.file = new File(source);

            final File cacheDir = new File("com/example/tracker/cache");

            // field shows the filename
            this.fileName = file.getName();

            if (!file.exists()) {
                status = -1;
                return;
            }
        }

        // Reached for existing files and for content URIs that cannot be read; a readable content
        // URI has already returned without starting a thread.
        loaderThread = new WorkerThread(7, this);

        loaderThread.start();
    }

    /**
     * Open the zipfile
     * Returns 1 on success, 0 on error, or the current
     * status if the file does not exist.
    */
    public final int open(final String source) {

        this.source = source;

        // Reset first, so an unreadable URI or a missing file returns this -1 unchanged.
        status = -1;

        if (source.startsWith("content:")) {

            Uri uuri = Uri.parse(source);
            DocumentFile def_doc = DocumentFile.fromSingleUri(AFTrack.getAppContext(), uuri);

            if (def_doc.canRead()) {
                // field shows the filename
                this.fileName = def_doc.getName();
                //  open source
                InputStream i;
                try {
                    i = AFTrack.getAppContext().getContentResolver().openInputStream(def_doc.getUri());
                    BufferedInputStream bufi = new BufferedInputStream(i);

                    zipStream = new ZipInputStream(bufi);

                    zipFile = null; // Not used
                    // Success falls through to return 1. Unlike the constructor, this path does
                    // not call detectExtension, so extension keeps its current value.
                    status = 1;
                } catch (final java.io.FileNotFoundException fe) {
                    Log2.error("UnZip", "UnZip error: " + fe.getMessage(), fe);
                    status = 2;
                    return 0;
                }
            } else {
                return status;
            }

        } else try {
            this.file = new File(source);

            final File cacheDir = new File("com/example/tracker/cache");

            // field shows the filename
            this.fileName = file.getName();

            if (!file.exists()) {
                return status;
            }
            // The value 0 marks the attempt in progress; it becomes 1 only after the ZipFile
            // constructor returns.
            status = 0;

            // We are going to read entries randomly.
            zipFile = new ZipFile(this.file, ZipFile.OPEN_READ);
            zipStream = null;
            status = 1;

        } catch (final ZipException e) {
            Log2.error("UnZip", "UnZip error: " + e.getMessage(), e);
            // If the ZipFile constructor threw, the field still holds whatever handle an earlier
            // open left behind, and that handle is what gets closed.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (final IOException e1) {
                }
            }
            status = 2;
            return 0;
        } catch (final java.lang.OutOfMemoryError e) {

            Log2.error("UnZip", "OoM UnZip error: " + e.getMessage(), e);
            // The explicit collection request runs only below API level 21.
            if (Build.VERSION.SDK_INT < 21) {
                System.gc();
            }

            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (final IOException e1) {
                }
            }
            status = 2;
            return 0;
        } catch (final java.io.IOException e) {
            Log2.error("UnZip", "UnZip error: " + e.getMessage(), e);
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (final IOException e1) {
                }
            }
            status = 2;
            return 0;
        } catch (final Exception e) {
            Log2.error("UnZip", "UnZip error: " + e.getMessage(), e);
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (final IOException e1) {
                }
            }
            status = 2;
            return 0;
        }
        return 1;
    }

    /**
     * Detect extension of first image file in zip
    */
    public String detectExtension() {

        // Picks the first non-directory entry whose name contains a dot and whose suffix is not
        // .txt, .xml, .html or .DS_Store, compared case-insensitively. The suffix keeps its dot,
        // so "10/5/7.jpg" gives ".jpg". If nothing matches, the previous extension stays.
        if (zipFile != null) {
            java.util.Enumeration<? extends ZipEntry> entries = zipFile.entries();

            ZipEntry entry;

            /* Search the first file whose extension is not
               a text or markup one.
            */
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();

                if (entry.isDirectory()) {
                    continue;
                }

                String entryName = entry.getName();
                if (entryName.lastIndexOf(".") < 0) {
                    continue;
                }
                String extension0 = entryName.substring(entryName.lastIndexOf("."));

                if (extension0.equalsIgnoreCase(".txt")
                        || extension0.equalsIgnoreCase(".xml")
                        || extension0.equalsIgnoreCase(".html")
                        || extension0.equalsIgnoreCase(".DS_Store")) {

                    continue;
                }

                this.extension = extension0;
                break;
            }

        } else {
            try {
                // Advances the shared stream. An IOException is only printed and leaves extension
                // unchanged.
                for (ZipEntry entryz = zipStream.getNextEntry(); entryz != null; entryz = zipStream.getNextEntry()) {
                    if (entryz.isDirectory()) {
                        continue;
                    }

                    Log2.i("zip field", entryz.getName());

                    String entryName = entryz.getName();
                    if (entryName.lastIndexOf(".") < 0) {
                        continue;
                    }
                    String extension0 = entryName.substring(entryName.lastIndexOf("."));

                    if (extension0.equalsIgnoreCase(".txt")
                            || extension0.equalsIgnoreCase(".xml")
                            || extension0.equalsIgnoreCase(".html")
                            || extension0.equalsIgnoreCase(".DS_Store")) {

                        continue;
                    }

                    this.extension = extension0;
                    break;
                }

            } catch (java.io.IOException io) {
                io.printStackTrace();
            }
        }

        return this.extension;
    }

    /**
     * Close source
    */
    public final void close() {

        // Set before anything else, so any later openEntry returns null instead of touching
        // handles that are being closed.
        status = -1;

        if (loaderThread != null && loaderThread.isAlive()) {
            loaderThread.interrupt();
        }

        try {
            // Entering and leaving the monitor waits for any openEntry call that holds it to
            // finish before the handles are closed.
            synchronized (this) {
            }

            if (zipFile != null) {
                zipFile.close();
            }

            if (zipStream != null) {
                zipStream.close();
            }

        } catch (final java.io.IOException e) {
            Log2.error("UnZip", "UnZip io error: " + e.getMessage(), e);
        } catch (final Exception e) {
            Log2.error("UnZip", "UnZip error: " + e.getMessage(), e);
        }
    }


    /**
     * @param name    filename to retrieve
    */
    public final synchronized java.io.InputStream openEntry(final String name) {

        if (status != 1) {
            return null;
        }

        try { // Code for both filesystem zip and SAF zip files

            ZipEntry entry = null;

            if (zipFile != null) {
              entry = zipFile.getEntry(name);

            } else if (zipStream != null) {
                // A ZipInputStream cannot rewind, so each lookup closes it, reopens the URI and
                // scans from the first entry. Names must match exactly.
                zipStream.close();

                InputStream i = AFTrack.getAppContext().getContentResolver().openInputStream(Uri.parse(this.source));
                BufferedInputStream bufi = new BufferedInputStream(i);

                zipStream = new ZipInputStream(bufi);
                while ((entry = zipStream.getNextEntry()) != null) {

                    if (entry.isDirectory() || !entry.getName().equals(name)) {
                        continue;
                    }

                    // SAF zip stream: copy the entry into memory.
                    // Read from Zip stream to uncompressed byte stream until the end of the entry
                    ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
                    // Copies the entry into memory in 1024-byte chunks. read returns -1 at the end
                    // of the current entry, not at the end of the archive.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = zipStream.read(buffer)) != -1) {
                        byteArrayOut.write(buffer, 0, len);
                    }
                    byteArrayOut.close();
                    zipStream.closeEntry();

                    return new ByteArrayInputStream(byteArrayOut.toByteArray());
                }
            }

            java.io.InputStream is = null;
            // Only the ZipFile branch arrives here with a non-null entry, because the stream loop
            // ends with null when no entry matches. A missing name or an absent handle therefore
            // returns null.
            if (entry != null) {
                is = zipFile.getInputStream(entry);
            }

            return is;
        } catch (final java.io.IOException e) {
            Log2.error("UnZip", "Error getting zip stream: " + name, e);
        } catch (final IllegalStateException e) {
            Log2.i("UnZip", "State Error getting zip stream: " + name);
        } catch (final Exception e) {
            Log2.error("UnZip", "Other Error getting zip stream: " + name, e);
        }
        // Reached only after an exception; callers see every such failure as null.
        return null;
    } // Close openEntry

    /**
     * @param name  filename to load
    */
    public final android.graphics.Bitmap loadBitmap(final String name) {

        // For example, "12/2200/1343" with extension ".png" becomes the entry name
        // "12/2200/1343.png".
        String mapName = StringUtils.builderOf(name).append(this.extension).toString();

        java.io.InputStream inputStream = openEntry(mapName);
        if (inputStream == null) {
            return null;
        }

        // Load native Bitmap
        Bitmap bitmap = null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inDither = false;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        // RGB_565 stores two bytes per pixel and no alpha; inTempStorage gives the decoder a 16 KB
        // scratch buffer.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        try {
            // decodeStream returns null for data it cannot decode, and that null is what the
            // caller receives.
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);

        } catch (Exception e) {
            Log2.error("UnZip", "Error decoding zip: ", e);
            return null;

        } catch (OutOfMemoryError ex3) {
            Log2.i("UnZip", "OutOfMemoryError decoding zip ");
            if (Build.VERSION.SDK_INT < 21) {
                System.gc();
            }
            return null;
        } finally {
            // The finally block closes the entry stream on every path, including the early returns
            // from the catch blocks.
            try {
                inputStream.close();
            } catch (final IOException e) {
            }
        }

        if (bitmap == null) {
          return null;
        }

        return bitmap;
    } // close loadBitmap

} // close class
