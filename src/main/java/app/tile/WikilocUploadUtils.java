/*
 * Helpers for Wikiloc uploads, parallel to OsmUploadUtils. UploadTask uses dateFormat for the
 * track name suffix and base64Encode for the Basic auth header. It calls writeFilePart for the GPX
 * bytes under the form name gpsDataFile and writeFormField for the remaining text fields. The
 * delimiter lines written here must match the boundary in UploadTask's Content-Type header, and
 * the caller writes the closing delimiter after the last part.
 */
package app.tile;

import android.content.BroadcastReceiver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class WikilocUploadUtils extends BroadcastReceiver {
	static {
		new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	}

	/**
	 * Yields a space followed by eight date digits. It is shared, so formatting is synchronized.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(" yyyyMMdd") {
		// DateFormat.format(Date) goes through this overload, so locking here serializes every
		// call from UploadTask.
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};

    /**
     * Standard padded Base64 that takes each char as one byte value. For example "a:b" becomes
     * "YTpi", and a lone "a" becomes "YQ==". Empty input returns an empty string.
     */
    public static String base64Encode(String text) {
        StringBuilder res = new StringBuilder();
        String alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for(int i = 0; i < (text.length() + 2) / 3; i++) {
            String part = text.substring(i * 3, i * 3 + Math.min(3, text.length() - i * 3));
            res.append(alpha.charAt(part.charAt(0) >> 2));
            res.append(alpha.charAt(((part.charAt(0) & 3) << 4) | (part.length() == 1 ? 0 : ((part.charAt(1) & 0xf0) >> 4))));
            res.append(part.length() > 1 ? alpha.charAt(((part.charAt(1) & 0xf) << 2) | (part.length() == 2 ? 0 : ((part.charAt(2) & 0xc0) >> 6))) : '=');
            res.append(part.length() > 2 ? alpha.charAt(part.charAt(2) & 0x3f) : '=');
        }
        return res.toString();
    }

    /**
     * Writes the file part under the form name gpsDataFile. Headers go out through writeBytes, so
     * fileName keeps only the low byte of each char.
     */
    public static void writeFilePart(DataOutputStream fos, ByteArrayInputStream fis, String fileName) throws IOException {
        fos.writeBytes("------------------------------d10f7aa230e8\r\n");
        fos.writeBytes("Content-Disposition: form-data; name=\"gpsDataFile\"; filename=\"" + fileName + "\"\r\n");
        fos.writeBytes("Content-Type: application/octet-stream\r\n");
        fos.writeBytes("\r\n");
        byte[] buf = new byte[65535];
        int len;
        InputStream is = new BufferedInputStream(fis);
        // Copies until read returns -1, flushing each chunk of up to 65535 bytes. Closing the
        // wrapper afterwards also closes fis.
        while ((len = is.read(buf)) >= 0) {
            fos.write(buf, 0, len);
            fos.flush();
        }
        is.close();
        fos.writeBytes("\r\n");
   }

    /**
     * Writes one text part, with key and value unescaped. A value containing the delimiter line
     * would break the body.
     */
    public static void writeFormField(DataOutputStream fos, String key, String value) throws IOException {
        fos.writeBytes("------------------------------d10f7aa230e8\r\n");
        fos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
        fos.writeBytes("\r\n");
        fos.writeBytes(value + "\r\n");
    }
}
