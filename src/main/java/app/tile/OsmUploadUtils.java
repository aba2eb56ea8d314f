/*
 * Helpers for uploading a GPX file to the OpenStreetMap trace API: a login dialog that prefills
 * stored credentials, a Basic-auth encoder, and writers for multipart/form-data parts. UploadTask
 * drives the upload. It encodes user:password with base64Encode, writes one file part with
 * writeFilePart and several text fields with writeFormField, then writes the closing delimiter
 * itself. The delimiter string written here must match the boundary that UploadTask declares in
 * its Content-Type header. dateFormat supplies the date suffix for track names.
 */
package app.tile;

import util.TileMath;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import app.ui.MapLanguageClickListener;

import de.dortetia.aftrack.lite.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class OsmUploadUtils extends BroadcastReceiver {
	static {
		new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	}

	/**
	 * Yields a space followed by eight digits, year then month then day. SimpleDateFormat is not
	 * thread-safe, so formatting on this shared instance is synchronized.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(" yyyyMMdd") {
		// DateFormat.format(Date), which UploadTask calls, delegates to this three-argument
		// overload, so locking here also serializes those calls.
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};

	/**
	 * Inflates the login layout and prefills both fields from the "osm_upload" preferences. The
	 * positive button hands both fields, the upload path and the preferences to
	 * UploadDialogListener, which handles the rest.
	 */
	public static void showLoginDialog(final FragmentActivity activity, final String path) {
		final LayoutInflater inflater = LayoutInflater.from(activity);
		final View layout = inflater.inflate(R.layout.dialog_login, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setTitle(R.string.osmupload);
	    builder.setView(layout);
	    builder.create();
	    final EditText user_name = (EditText)layout.findViewById(R.id.name_edit);
	    final EditText user_pwd = (EditText)layout.findViewById(R.id.pwd_edit);
	    final CheckBox show_pwd = (CheckBox)layout.findViewById(R.id.showpwd);
	    show_pwd.setOnClickListener(new PasswordToggleListener(user_pwd, 0));
	    // Stored values are passed through TileMath.decode only when non-empty, so a first
	    // run shows blank fields.
	    final SharedPreferences preferences = activity.getSharedPreferences("osm_upload", Context.MODE_PRIVATE);
    	String u_name = preferences.getString("user_name", "");
   		user_name.setText(u_name.length() > 0 ? TileMath.decode(u_name) : u_name);
    	String u_pwd = preferences.getString("user_pwd", "");
   		user_pwd.setText(u_pwd.length() > 0 ? TileMath.decode(u_pwd) : u_pwd);
	    builder.setPositiveButton(R.string.ok, new UploadDialogListener(user_name, user_pwd, path, preferences, 0));
	    builder.setNegativeButton(R.string.cancel, new MapLanguageClickListener(8));
	    builder.show();
	}

    /**
     * Standard Base64 with '=' padding, taking each char directly as one 8-bit value. For example
     * "Ma" gives 77 and 97: 77>>2=19 is 'T', (77&3)<<4 | 97>>4 = 16|6 = 22 is 'W', (97&0xf)<<2 = 4
     * is 'E', and the missing third byte yields "=", so the result is "TWE=". Empty input returns
     * an empty string.
     */
    public static String base64Encode(String text) {
        StringBuilder res = new StringBuilder();
        String alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        // Rounds up to whole three-char groups, so a length of 4 gives 2 groups and 8 output
        // chars.
        for(int i = 0; i < (text.length() + 2) / 3; i++) {
            String part = text.substring(i * 3, i * 3 + Math.min(3, text.length() - i * 3));
            res.append(alpha.charAt(part.charAt(0) >> 2));
            res.append(alpha.charAt(((part.charAt(0) & 3) << 4) | (part.length() == 1 ? 0 : ((part.charAt(1) & 0xf0) >> 4))));
            // A group of one char pads both trailing positions with '='. A group of two pads only
            // the last position.
            res.append(part.length() > 1 ? alpha.charAt(((part.charAt(1) & 0xf) << 2) | (part.length() == 2 ? 0 : ((part.charAt(2) & 0xc0) >> 6))) : '=');
            res.append(part.length() > 2 ? alpha.charAt(part.charAt(2) & 0x3f) : '=');
        }
        return res.toString();
    }

    /**
     * Writes one form part named "file", with the given file name in its header, and copies every
     * byte of fis as the part body. The caller must still write the closing delimiter after the
     * last part.
     */
    public static void writeFilePart(DataOutputStream fos, ByteArrayInputStream fis, String fileName) throws IOException {
        fos.writeBytes("------------------------------d10f7aa230e8\r\n");
        fos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n");
        fos.writeBytes("Content-Type: application/octet-stream\r\n");
        fos.writeBytes("\r\n");
        byte[] buf = new byte[65535];
        int len;
        InputStream is = new BufferedInputStream(fis);
        // read returns -1 only at end of stream, so every chunk, even a short final one, is
        // written.
        while ((len = is.read(buf)) >= 0) {
            fos.write(buf, 0, len);
            fos.flush();
        }
        // Closing the buffered wrapper also closes fis.
        is.close();
        // Ends the part body so that the next delimiter starts on its own line.
        fos.writeBytes("\r\n");
    }

    /**
     * Writes one text part. key and value go out unescaped, and DataOutputStream.writeBytes keeps
     * only the low eight bits of each char, so text outside Latin-1 reaches the server altered.
     */
    public static void writeFormField(DataOutputStream fos, String key, String value) throws IOException {
        fos.writeBytes("------------------------------d10f7aa230e8\r\n");
        fos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
        fos.writeBytes("\r\n");
        fos.writeBytes(value + "\r\n");
    }
}
