/*
 * File filter whose mode picks the rule: mode 0 accepts visible non-directory files whose
 * lowercased name starts with one of the prefixes in data, mode 1 accepts any visible entry, and
 * other modes accept only visible directories.
 */
package app.ui2;

import android.app.ListActivity;

import java.io.File;
import java.io.FileFilter;

public final class FileModeFilter implements FileFilter
{

	public final int mode;
	public final Object data;

	public FileModeFilter() {
		this.mode = 0;
		// The no-argument form filters on the single prefix "log.txt".
		this.data = new String[] { "log.txt" };
	}

	public FileModeFilter(ListActivity aftrackFileDialog, int modeview) {
		this.mode = modeview;
		this.data = aftrackFileDialog;
	}

	@Override
	public boolean accept(File file) 
	{
		switch (mode) {
		case 0:
			/* no directories and no hidden files */
			if (file.isDirectory() || file.isHidden())
				return false;
	
			String fn = file.getName().toLowerCase();
			/* prefix filter */
			String[] filter = (String[])data;	        
	        for (String str: filter) {
	        	if (fn.startsWith(str)) {
	        		return true;
	        	}
	        }
	        return false;
        case 1:
        	return !file.isHidden();
        default:
        	return file.isDirectory() && !file.isHidden();
		}
	}
}
