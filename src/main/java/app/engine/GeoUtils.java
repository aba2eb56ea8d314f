package app.engine;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import app.paths.AppPaths;

/**
 * Ground elevation from the SRTM height files (.hgt or .hgt.zip, as used for hill shading) in
 * AppPaths.hillShadingDir. Each 1x1 degree file is read once and kept in cache under its name.
 */
public final class GeoUtils {
    /** File name ("N47E008") to its samples, or to an empty array when the file is missing. */
    public static final HashMap cache = new HashMap();

    /**
     * @return the elevation in metres at the point, NaN when no height file covers it or the
     * samples there are voids
     */
    public static double getElevation(double latitude, double longitude) {
        int latBase = (int) Math.floor(latitude);
        int lonBase = (int) Math.floor(longitude);
        String name = String.format(Locale.US, "%s%02d%s%03d", latBase < 0 ? "S" : "N", Math.abs(latBase),
                lonBase < 0 ? "W" : "E", Math.abs(lonBase));
        short[] samples;
        synchronized (cache) {
            samples = (short[]) cache.get(name);
            if (samples == null) {
                samples = readTile(name);
                cache.put(name, samples);
            }
        }
        int size = (int) Math.round(Math.sqrt(samples.length));
        if (size < 2) {
            return Double.NaN;
        }
        // Rows run from the north edge to the south edge, columns from west to east.
        double row = (latBase + 1 - latitude) * (size - 1);
        double col = (longitude - lonBase) * (size - 1);
        int r0 = Math.min((int) row, size - 2);
        int c0 = Math.min((int) col, size - 2);
        double fr = row - r0;
        double fc = col - c0;
        int h00 = samples[r0 * size + c0];
        int h01 = samples[r0 * size + c0 + 1];
        int h10 = samples[(r0 + 1) * size + c0];
        int h11 = samples[(r0 + 1) * size + c0 + 1];
        if (h00 == Short.MIN_VALUE || h01 == Short.MIN_VALUE || h10 == Short.MIN_VALUE || h11 == Short.MIN_VALUE) {
            return Double.NaN;
        }
        double top = h00 + (h01 - h00) * fc;
        double bottom = h10 + (h11 - h10) * fc;
        return top + (bottom - top) * fr;
    }

    private static short[] readTile(String name) {
        File hgt = new File(AppPaths.hillShadingDir, name + ".hgt");
        File zip = new File(AppPaths.hillShadingDir, name + ".hgt.zip");
        if (!zip.exists()) {
            zip = new File(AppPaths.hillShadingDir, name + ".zip");
        }
        try {
            if (hgt.exists()) {
                try (InputStream in = new FileInputStream(hgt)) {
                    return readSamples(in, hgt.length());
                }
            }
            if (zip.exists()) {
                try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                    if (in.getNextEntry() != null) {
                        return readSamples(in, -1);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new short[0];
    }

    /**
     * Reads big-endian 16 bit samples; with an unknown length the stream is read to its end.
     */
    private static short[] readSamples(InputStream in, long length) throws IOException {
        byte[] data;
        if (length >= 0) {
            data = new byte[(int) length];
            new DataInputStream(in).readFully(data);
        } else {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        }
        short[] samples = new short[data.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (((data[2 * i] & 0xff) << 8) | (data[2 * i + 1] & 0xff));
        }
        return samples;
    }
}
