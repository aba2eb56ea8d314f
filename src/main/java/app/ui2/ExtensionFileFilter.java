/*
 * Decides which files a file chooser lists as maps by matching lower-cased file names against
 * space-separated extension lists from AppPaths. Mode 0 uses the map extensions and any other mode
 * the import extensions. Either way the S-57 extensions are added only when the plugin package can
 * be loaded. Directories and hidden files are always rejected.
 */
package app.ui2;

import android.content.Context;
import android.content.pm.PackageManager;

import de.dortetia.aftrack.AFTrack;
import app.paths.AppPaths;

import java.io.File;
import java.io.FileFilter;

public final class ExtensionFileFilter implements FileFilter {
    /**
     * Rebuilt on every accept call, so the value set by the constructor is replaced before it is
     * used.
     */
    public String[] extensions;
    /**
     * 0 selects the map extension list; every other value selects the import list.
     */
    public final int mode;

    public ExtensionFileFilter(int mode) {
        this.mode = mode;
        if (mode != 1) {
            extensions = AppPaths.mapExtensions.split(" ");
        } else {
            extensions = null;
        }
    }

    @Override
    public final boolean accept(File file) {
        boolean result = false;
        // Stays null when the plugin package cannot be loaded, which drops the S-57 extensions.
        Context context = null;
        switch (this.mode) {
            case 0: {
                if (!file.isDirectory() && !file.isHidden()) {
                    try {
                        // The package is probed on each call; only whether a context comes back is
                        // used.
                        context = AFTrack.getInstance().createPackageContext("com.example.tracker.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    String mapExtensions = AppPaths.mapExtensions;
                    String s57Extensions = AppPaths.s57Extensions;
                    if (context == null) {
                        s57Extensions = "";
                    }
                    // The two strings are joined without a separator, so one of them must supply
                    // the space. Otherwise their edge tokens fuse: "a b" + "c" splits into "a" and
                    // "bc".
                    // An empty token, produced by two adjacent spaces, would match every name,
                    // because endsWith("") is always true.
                    extensions = (mapExtensions + s57Extensions).split(" ");
                    // Only the name is lower-cased, so an extension token with capitals never
                    // matches.
                    String name = file.getName().toLowerCase();
                    int length = extensions.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        // This is a suffix test, not a split on the dot: with token "gpx", both
                        // "route.gpx" and "routegpx" pass.
                        if (name.endsWith(extensions[i])) {
                            result = true;
                            break;
                        }
                        i++;
                    }
                }
                break;
            }
            default: {
                if (!file.isDirectory() && !file.isHidden()) {
                    try {
                        context = AFTrack.getInstance().createPackageContext("com.example.tracker.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    String importExtensions = AppPaths.mapImportExtensions;
                    String s57Extensions = AppPaths.s57Extensions;
                    if (context == null) {
                        s57Extensions = "";
                    }
                    // The same joining rules as in mode 0 apply to these two strings.
                    extensions = (importExtensions + s57Extensions).split(" ");
                    String name = file.getName().toLowerCase();
                    int i = 0;
                    int length = extensions.length;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        if (name.endsWith(extensions[i])) {
                            result = true;
                            break;
                        }
                        i++;
                    }
                }
                break;
            }
        }
        return result;
    }
}
