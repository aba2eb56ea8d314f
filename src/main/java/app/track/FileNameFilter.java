/*
 * Filters directory listings by kind: directories, hidden or not, always pass, hidden files never
 * do, and other files pass only when their lowercased name fits the kind's rule. Kind 0 needs a
 * name starting with "ltm" and ending with "mrk", kind 1 a name ending with "installdata.txt", and
 * any other kind a name ending with "filedatabase.nvdb".
 */
package app.track;

import java.io.File;
import java.io.FileFilter;

/** 
 *  Accepts directories and visible files whose name matches the pattern
 *  selected by the kind.
 */
public final class FileNameFilter implements FileFilter {

    /**
     * Fixed at construction; selects which name rule accept applies.
     */
    public final int kind;

    public FileNameFilter(int kindMode) {
        this.kind = kindMode;
    }

    @Override
    public final boolean accept(File file) {
        boolean result = true;
        switch (kind) {
            case 0:
                if (!file.isDirectory()) {
                    result = false;

                    if (!file.isHidden()) {
                        // Lowercasing makes the match ignore case, so "LTM01.MRK" passes kind 0.
                        String name = file.getName().toLowerCase();

                        if (name.startsWith("ltm")
                                && name.endsWith("mrk")) {
                            result = true;
                        }
                    }

                }
                break;

            case 1:
                if (!file.isDirectory()) {
                    result = false;

                    if (!file.isHidden()) {
                        String name = file.getName().toLowerCase();

                        if (name.endsWith("installdata.txt")) {
                            result = true;
                        }
                    }
                }
                break;
            default:
                if (!file.isDirectory()) {
                    result = false;

                    if (!file.isHidden()) {
                        String name = file.getName().toLowerCase();

                        if (name.endsWith("filedatabase.nvdb")) {
                            result = true;
                        }
                    }
                }
                break;

        }
        return result;
    }
}
