/*
 * Holds one waypoint group and its content URI; the constructor sets defaults, among them id -1
 * and an icon file in the app data directory.
 */
package app.track;

import android.net.Uri;

import app.paths.AppPaths;

import util.StringUtils;

public final class WayGroup
{
	public static final Uri CONTENT_URI = Uri.parse("content://org.example.trackapp.lite/waygrps");
	public long groupId;
	public String name;
	public String iconPath;
	public int    sortOrder;
	public double size;
	
	public WayGroup()
	{
		groupId		= -1;
		name		= "Wpt Group";
		iconPath	= StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "pointer1.png");
		sortOrder	= 1;
		size 		= 50.;
	}
	
	
}
