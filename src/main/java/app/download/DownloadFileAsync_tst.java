/*
 * Runs one theme download on a background thread. doInBackground turns the link into an http(s)
 * address and saves the response body in AppPaths.themeDir under the last path segment. A .zip is
 * unpacked there and the archive deleted. onPostExecute then shows the resulting path, or a
 * failure message when null came back.
 */
package app.download;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.log.Log2;
import app.paths.AppPaths;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a render theme or action archive given by a theme link (mf-theme:, orux-mf-theme:,
 * locus-actions:, bikecomputer-mf-theme:, backcountrynav-action: or a plain http(s) link) into
 * the theme folder and unpacks it there into a folder named after the archive.
 */
public final class DownloadFileAsync_tst extends AsyncTask<String, Integer, String> {

	public final Context context;

	public DownloadFileAsync_tst(Context context) {
		this.context = context;
	}

	/**
	 * The http(s) address of a theme link: "locus-actions://https/host/a.zip" and
	 * "mf-theme:https://host/a.zip" both give "https://host/a.zip"; without a scheme https is
	 * taken.
	 */
	public static String toHttpUrl(String link) {
		String url = link;
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			int colon = url.indexOf(':');
			if (colon >= 0) {
				url = url.substring(colon + 1);
			}
			while (url.startsWith("/")) {
				url = url.substring(1);
			}
			if (url.startsWith("http/") || url.startsWith("https/")) {
				url = url.replaceFirst("/", "://");
			} else if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "https://" + url;
			}
		}
		return url;
	}

	@Override
	public final String doInBackground(String... links) {
		String url = toHttpUrl(links[0]);
		String name = url.substring(url.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		File dir = new File(AppPaths.themeDir);
		dir.mkdirs();
		File file = new File(dir, name);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("User-Agent", "AFTrack");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Any status other than 200 is logged and ends the task with null before any file is
			// created.
			if (connection.getResponseCode() != 200) {
				Log2.i("AFTrack", "theme download " + url + " status " + connection.getResponseCode());
				return null;
			}
			try (InputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
					OutputStream out = new FileOutputStream(file)) {
				copy(in, out);
			}
			// The extension test ignores case, and the folder name drops the last four characters:
			// "Sea.ZIP" unpacks into folder "Sea", and the archive is deleted afterwards.
			if (name.toLowerCase().endsWith(".zip")) {
				File target = new File(dir, name.substring(0, name.length() - 4));
				unzip(file, target);
				file.delete();
				return target.getAbsolutePath();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log2.error("AFTrack", "theme download " + url, e);
			// On a read, write or unpack error the downloaded file is removed; files already
			// unpacked stay where they are.
			file.delete();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public final void onPostExecute(String path) {
		Toast.makeText(context, path != null ? path : "Download problem, nothing saved", Toast.LENGTH_LONG).show();
	}

	public static void unzip(File zip, File target) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			String base = target.getCanonicalPath() + File.separator;
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				File out = new File(target, entry.getName());
				// Entries whose canonical path does not lie under target, such as names containing
				// "../", are skipped rather than written.
				if (!out.getCanonicalPath().startsWith(base)) {
					continue;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					copy(in, os);
				}
			}
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		// In unzip the stream is a ZipInputStream, whose read returns -1 at the end of the current
		// entry, so each call writes exactly one entry.
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
	}
}
