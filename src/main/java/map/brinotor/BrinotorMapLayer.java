package map.brinotor;

import android.graphics.Canvas;

import com.brinotor.android.nms.core.JNIHelper;

import de.dortetia.aftrack.display.views.MapOverlay;

import java.io.File;

/**
 * A chart set of the chart SDK as a map entry. The SDK's own map view draws the charts, so this
 * layer only opens the chart file for the map list; it opens nothing while the SDK is not
 * initialized.
 */
public final class BrinotorMapLayer extends MapOverlay {

	public String path;
	public String name = "";
	public long lastModified;

	@Override
	public final boolean openFile(String path) {
		if (!JNIHelper.isInitialized() || path == null) {
			return false;
		}
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		this.path = path;
		this.name = file.getName();
		this.lastModified = file.lastModified();
		return true;
	}

	@Override
	public final void draw(Canvas canvas) {
		// drawn by the SDK's map view
	}

	@Override
	public final String getFilePath() {
		return path;
	}

	@Override
	public final String getFileName() {
		return name;
	}

	@Override
	public final long getLastModified() {
		return lastModified;
	}
}
