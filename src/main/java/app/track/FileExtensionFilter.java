/*
 * Decides which files a listing shows, by lowercase file-name suffix. Directories always pass. The
 * no-argument form matches against a space-separated list from AppPaths that is rebuilt on every
 * call. The array form matches against a sorted set of dot-prefixed suffixes fixed at
 * construction. extensions holds a String[] or a TreeSet accordingly, and mode selects which one
 * accept reads.
 */
package app.track;

import android.content.Context;
import android.content.pm.PackageManager;

import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

public final class FileExtensionFilter implements FileFilter {
    public Object extensions;
    public final int mode;

    public FileExtensionFilter() {
    	this.mode=0;
    	this.extensions=null;
    }
    
    /**
     * Example: {" GPX", "kml", "kml", ""} becomes {".gpx", ".kml"}, since the set drops duplicates
     * and a blank entry turns into a lone "." that is removed below.
     */
    public FileExtensionFilter(String[] p_ex) {
    	this.mode=1;
        Iterator<String> v_iterator = Arrays.asList(p_ex).iterator();
    	this.extensions=new TreeSet<String>();
    	
        while (v_iterator.hasNext()) {
        	((TreeSet<String>)this.extensions).add("." + v_iterator.next().toLowerCase().trim());
        }
        ((TreeSet<String>)this.extensions).remove(".");
    }
    

    @Override
	public final boolean accept(File p_file) {
        switch(this.mode){
        	case 0:
        		if (!p_file.isDirectory()) {
        			if (!p_file.isHidden()) {
                String[] v_extensions;
                Context v_context = null;
                try {
                    v_context = (AFTrack.getAppContext()).createPackageContext("org.example.tracker.mapplugin.s57"
                            , Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {}
                // the additional extensions are only accepted when the chart plugin is installed
                this.extensions = (AppPaths.mapExtensions + (v_context != null ? AppPaths.s57Extensions : "")).split(" ");
                // Suffixes are compared against the lowercased name, so "Chart.MAP" matches a
                // ".map" entry.
                String v_lfile = p_file.getName().toLowerCase();
                v_extensions = (String[]) this.extensions;
                for (String str : v_extensions) {
                    if (v_lfile.endsWith(str)) {
                        return true;
                    }
                }
        			}
        			return false;
        		}
        		return true;
        	default:
        		// An empty set accepts every file, hidden ones included; otherwise hidden files
        		// and files with no matching suffix are rejected.
        		if (((TreeSet<String>)this.extensions).size() != 0 && !p_file.isDirectory()) {
        	        if (!p_file.isHidden()) {
        	            Iterator<String> v_iterator = ((TreeSet<String>)this.extensions).iterator();
        	            while (v_iterator.hasNext()) {
        	                if (p_file.getName().toLowerCase().endsWith((String) v_iterator.next())) {
        	                    return true;
        	                }
        	            }
        	        }
        	        return false;
        	    }
        	    return true;
        }
    }
}
