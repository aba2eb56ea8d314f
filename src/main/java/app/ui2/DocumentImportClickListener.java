package app.ui2;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import app.log.Log2;
import app.paths.AppPaths;
import app.track.MapManager;
import de.dortetia.aftrack.AFTrack;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;

/**
 * Answer to "move the map into the app's map folder?" for a map document picked outside it: kind
 * 1 copies the document into the map folder, kind 0 moves it there (the document is deleted
 * afterwards). The copy is then added as a map.
 */
public final class DocumentImportClickListener implements DialogInterface.OnClickListener {
	public final DocumentFile file;
	public final String name;
	public final DocumentFile dir;
	public final int kind;

	public DocumentImportClickListener(DocumentFile file, String name, DocumentFile dir, int kind) {
		this.file = file;
		this.name = name;
		this.dir = dir;
		this.kind = kind;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		File target = new File(AppPaths.mapDir, name);
		target.getParentFile().mkdirs();
		Uri source = file.getUri();
		try (InputStream in = AFTrack.getAppContext().getContentResolver().openInputStream(source);
				OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			Log2.error("AFTrack", "map import " + name, e);
			target.delete();
			return;
		}
		if (kind == 0) {
			file.delete();
		}
		MapManager.addFile(target.getAbsolutePath());
		dialog.dismiss();
	}
}
