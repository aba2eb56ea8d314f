/*
 * Carries the settings chosen in an export file dialog and starts a track export. Kind 0 wraps a
 * TrackListFragment and drives the export, while kind 1 only holds three numbers and a selected
 * index for toString. applySettings maps the chosen format to a file ending and an export code,
 * then picks a destination path or document URI. It then shows a blocking progress dialog and
 * starts an ExportThread with an ExportResultHandler.
 */
package app.ui2;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.paths.AppPaths;
import app.settings.MapPreferencesFragment;
import util.StringUtils;

import java.io.File;

public final class ExportAction implements ConfigListener {
	
	public final int kind;
	// kind 0: the TrackListFragment, kind 1: a buffer of three values
	public final Object owner;
	public int selectedIndex = 0;
	public boolean withIgc = false;
	
	public ExportAction(TrackListFragment activity, boolean includeIgc, int selected) {
		this.kind = 0;
		this.owner = activity;
		this.withIgc  = includeIgc;
		this.selectedIndex  = selected;
	}	
	
	
	public ExportAction() {
		this.kind = 1;
		 double[] da=new double[3];
		owner = da;
			
		
		for(int i=0;i<3;i++) {
			da[i]=0;
		}
		
	}
	
	@Override
	public void applySettings(String fileName, boolean all, boolean area, boolean filterEnabled, boolean sparse, int sparseType, int selectedType) {
		// Only valid for kind 0; the cast throws ClassCastException when owner is the kind 1
		// array.
		TrackListFragment activity = (TrackListFragment) owner;

		activity.getActivity().removeDialog(R.layout.file_dialog);
		String ending = ".tcx";
		int compress = 0;
		
		// The export code follows selectedType except where IGC is absent from the list: then type
		// 4 gives TCX code 5 and type 5 gives JSON code 6.
		switch (selectedType) {
			case 0 :
				ending = ".gpx";
				compress = 0;
				break;
			case 1 :
				ending = ".kml";
				compress = 1;
				break;
			case 2 :
				ending = ".kml.txt";
				compress = 2;
				break;
			case 3 :
				ending = ".ovl";
				compress = 3;
				break;
			case 4 :
				ending = withIgc ? ".igc" : ".tcx";
				compress = withIgc ? 4 : 5;
				break;
			// With IGC on, the list has IGC at 4 and TCX at 5; the ending stays ".tcx" from its initial value.
			// Without IGC this falls through to JSON.
			case 5 :
				if (withIgc) {
					compress = 5;
					break;
				}
			case 6 :
				ending = ".json";
				compress = 6;
				break;
			default :
				ending = "";
				compress = 0;
				break;
		}
		fileName = StringUtils.ensureExtension(fileName, ending);

		int filter = 0;
		// all wins over area; when neither is set, filter stays 0.
		if (all) filter = 1;
		else if (area) filter = 2;

		String fullPath = "";
		if (AppPaths.scopedStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Uri se = MapPreferencesFragment.getExportDirectory(AFTrack.getAppContext());

			File file = new File(se.toString());
			
			// If the export URI's string works as a writable file path it is used directly;
			// otherwise access goes through the document tree of that URI.
			if (file.canWrite()) {
				fullPath = StringUtils.concat(file.getAbsolutePath() , "/" , fileName);
			} else {
				DocumentFile df = DocumentFile.fromTreeUri(activity.getActivity(), se);

				// Without write access the user is told and offered the settings screen through
				// SettingsLauncher kind 3, and nothing is exported.
				if (!df.canWrite()) {
					new AlertDialog.Builder(activity.getActivity())
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(activity.getString(R.string.no_export_directory))
					.setPositiveButton(R.string.ok,
						new SettingsLauncher(3, this))
					.setNegativeButton(R.string.cancel, null)
					.create()
					.show();
					return;
				}
				// An existing document with the same name is deleted first, and fullPath then
				// becomes the content URI of the newly created document rather than a file path.
				DocumentFile de = df.findFile(fileName);

				if (de != null) {
					de.delete();

				}
				DocumentFile parentDocument = DocumentFile.fromTreeUri(AFTrack.getAppContext(),se);
				DocumentFile df2 = parentDocument.createFile("",fileName);

				fullPath = df2.getUri().toString();
			}
		} else {
			StringBuilder path=new StringBuilder();
			// fileName is appended with no separator, so exportDir must already end with one.
			path.append(AppPaths.exportDir).append(fileName);
			fullPath = path.toString();
		}

		OrientationLockProgressDialog dialog = new OrientationLockProgressDialog(activity.getActivity());
		dialog.setMessage(activity.getResources().getText(R.string.waiting_while_loading));
		dialog.setIndeterminate(true);
		// Not cancelable; the dialog is handed to ExportResultHandler along with the sparse
		// settings and the path.
		dialog.setCancelable(false);
		dialog.show();
		
		new ExportThread(this, compress, filter, fullPath, new ExportResultHandler(this, dialog, sparse, sparseType, fullPath,2), 1).start();
	}

	@Override
	public void onReset() {
		TrackListFragment activity = (TrackListFragment) owner;
		activity.getActivity().removeDialog(R.layout.file_dialog);
	}

	@Override
	public String toString() {
		switch (kind) {
		case 1 :
			// Example: three zero values with selectedIndex 1 and withIgc false print "Full:
			// false" on one line, then "[0.0] <<0.0>> [0.0] ".
			StringBuffer formattedString = new StringBuffer("Full: "+this.withIgc+"\n");
			for (int i = 0; i < ((double[])owner).length; ++i) {
				formattedString.append(i == selectedIndex ? "<<" : "[");
				formattedString.append(((double[])owner)[i]);
				formattedString.append(i == selectedIndex ? ">> " : "] ");
			}
			return formattedString.toString();
		}
		return super.toString();
	}
	

}
