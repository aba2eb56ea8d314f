package app.ui2;

import android.content.Context;
import android.content.pm.PackageManager;

import de.dortetia.aftrack.AFTrack;
import app.paths.AppPaths;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts non-hidden regular files whose lowercased name ends in one of the configured extensions.
 */
public final class ExtensionFileFilter implements FileFilter {
    public String[] extensions;
    public final int mode;

    public ExtensionFileFilter(int i) {
        mode = i;
        // Mode 1 starts without a list, but accept rebuilds extensions on every call in all modes.
        if (i != 1) {
            String[] split = AppPaths.mapExtensions.split(" ");
            extensions = split;
        } else {
            extensions = null;
        }
    }

    @Override
    public final boolean accept(File file) {
        boolean result = false;
        int mode = this.mode;
        String str = "";
        Context context = null;
        switch (mode) {
            case 0: {
                if (!file.isDirectory() && !file.isHidden()) {
                    try {
                        // If this package context cannot be created, the s57 extensions are left
                        // out of the list.
                        context = AFTrack.getInstance().createPackageContext("com.example.tracker.mapplugin.s57", 3);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    String str2 = AppPaths.mapExtensions;
                    String str3 = AppPaths.s57Extensions;
                    if (context == null) {
                        str3 = str;
                    }
                    // The two strings are joined without a separator, so one of them must supply
                    // the space. Otherwise their edge tokens fuse: "a b" + "c" splits into "a" and
                    // "bc".
                    String str4 = str2 + str3;
                    // An empty token, produced by two adjacent spaces, would match every name,
                    // because endsWith("") is always true.
                    String[] split = str4.split(" ");
                    extensions = split;
                    // Only the file name is lowercased, so the extension strings must be lowercase
                    // to match.
                    String lowerCase = file.getName().toLowerCase();
                    String[] extensions = this.extensions;
                    int length = extensions.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        if (lowerCase.endsWith(extensions[i])) {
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
                        context = AFTrack.getInstance().createPackageContext("com.example.tracker.mapplugin.s57", 3);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    // Other modes check against the import extension list instead of the map list.
                    String str5 = AppPaths.mapImportExtensions;
                    String str6 = AppPaths.s57Extensions;
                    if (context == null) {
                        str6 = str;
                    }
                    String str7 = str5 + str6;
                    String[] split = str7.split(" ");
                    extensions = split;
                    String lowerCase = file.getName().toLowerCase();
                    String[] extensions = this.extensions;
                    int i = 0;
                    int length = extensions.length;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        if (lowerCase.endsWith(extensions[i])) {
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
