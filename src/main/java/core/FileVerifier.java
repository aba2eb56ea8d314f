package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Checks a downloaded routing data file before it replaces the old one: it must exist, be
 * readable to its end and hold data.
 */
public final class FileVerifier {

    public static void verify(File file) throws IOException {
        long length = file.length();
        if (!file.isFile() || length == 0) {
            throw new IOException("File is empty or missing: " + file);
        }
        long read = 0;
        byte[] buffer = new byte[65536];
        try (FileInputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                read += n;
            }
        }
        if (read != length) {
            throw new IOException("File is incomplete: " + file);
        }
    }
}
